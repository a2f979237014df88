/*
 * Reads delimited text files into rows or flat lists, using EdbCKEncoding for the encoding and
 * Apache Commons CSV for the final parse. The separator comes from get_splitter and stray quotes
 * are repaired by reviseCSVfmt before CSVParser runs. readCSV instead returns logical lines
 * without parsing them.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class EdbCSV{


	public EdbCSV() {};

	static String SPLIT_PATTERN="\t,;:|";
	/**
	 * Though an instance method, this replaces the static pattern used by every later call in the
	 * class.
	 */
	public void set_splitter(final String s_pattern){
		SPLIT_PATTERN=s_pattern;
	}
    /**
     * Keeps the most frequent candidate, with the first winning ties, and uses it only if it
     * occurs more than once and at least as often as newlines; otherwise it returns a comma. For
     * a\tb\tc\nd\te\tf\n, 4 tabs against 2 newlines give a tab, while a;b gives a comma.
     */
    static char get_splitter(final String s_pattern,final String str){
            int maxmatch=0,match=0;
            char retsp=',';
            Pattern pattern;
            Matcher matcher;
            int nlf=0;
            for(int i=0;i<str.length();i++)if(str.charAt(i)=='\n')nlf++;
            for(int i=0;i<s_pattern.length();i++){
                    pattern = Pattern.compile("["+s_pattern.charAt(i)+"]");
                    matcher=pattern.matcher(str);
                    match=0;
                    while(matcher.find()){
                            match++;
                    }
                    if(match>maxmatch){
                            maxmatch=match;
                            retsp=s_pattern.charAt(i);
                    }
            }
            if(maxmatch>1&&maxmatch>=nlf)return retsp;
            else return ',';
    }
    private static boolean checkCSVfmt(String body){
		int ndq=0;//num of quotation mark
		for(int i=0;i<body.length();i++) if(body.charAt(i)=='"') ndq++;
		if(ndq%2==0)return true;
		else return false;
    }
    /**
     * Doubles each quote whose previous character is neither the separator nor a quote, and whose
     * next character is neither a quote, a newline nor the separator, unless it ends the text;
     * with a comma, a"b becomes a""b. If the quote count is still odd, each line is rebuilt field
     * by field, closing or opening the field's quote and writing the separator after every field,
     * the last one included.
     */
    private static String reviseCSVfmt(String body,final char sp){
    	StringBuffer sb = new StringBuffer();
		for (int i = 0; i < body.length(); i++) {
			sb.append(body.charAt(i));
			if (body.charAt(i) != '"')
				continue;
			//first,
			if ( !(i > 0 && body.charAt(i - 1) == sp) && 
					//first,,,
					!(i > 0 && body.charAt(i - 1) == '"') && 
					//first""
					!(i < body.length() - 1 && body.charAt(i + 1) == '"') && 
					//first\n
					!(i < body.length() - 1 && body.charAt(i + 1) == '\n') && 
					//,,,last
					!(i < body.length() - 1 && body.charAt(i + 1) == sp) && 
					i != body.length() - 1) {
				sb.append("\"");
			}
			
		}
		if (checkCSVfmt(sb.toString()) == false) {
			String str = sb.toString();
			sb = new StringBuffer();
			String[] lines = str.split("\\Q" + '\n');
			for (int i = 0; i < lines.length; i++) {
				String[] ss = lines[i].split(Pattern.quote(String.valueOf(sp)));
				for (int ii = 0; ii < ss.length; ii++) {
					if (ss[ii].startsWith("\"")) {
						sb.append(ss[ii]);
						if (ss[ii].endsWith("\"") == false)
							sb.append("\"");
					} else {
						if (ss[ii].endsWith("\"")) {
							sb.append("\"");
						}
						sb.append(ss[ii]);
					}
					sb.append(sp);
				}
				sb.append('\n');
			}
		}
		return sb.toString();
    }
    
    /**
     * ファイルを読み込む
     * ",",改行のみの,ファイルが読み込まれる
     */
    public static ArrayList readCSV(File file){
    	ArrayList list=new ArrayList();
    	EdbCKEncoding enc=new EdbCKEncoding(file);	
    	if(enc.getEncoding() == null || enc.getEncoding().equals("null") ) return null;
    	System.out.println(file.getPath()+": "+enc.getEncoding());
    	try{
			String text="",line="";
			InputStreamReader fis=new InputStreamReader(new FileInputStream(file.getPath()),enc.getEncoding());
			BufferedReader br=new BufferedReader(fis);
			while((text=br.readLine())!=null){
				line+=(text);
				int ndq=0;//num of quotation mark
				for(int i=0;i<line.length();i++) if(line.charAt(i)=='"') ndq++;
				if(ndq%2==0 ){
					list.add(line);
					line="";
				}else {
					line+="\n"; 
				}
			}
			br.close();
			fis.close();
    	}catch(Exception ex){ex.printStackTrace(); }
    	return list;
    }
    
/**
 * 
 * ファイルをCSVとして読み込む
 * 
 */	
    public static String []  []  parse(File file){
    	StringBuffer sb = new StringBuffer();
    	EdbCKEncoding enc=new EdbCKEncoding(file);	
    	if(enc.getEncoding() == null || enc.getEncoding().equals("null")){
    		System.err.println("文字コードが対応していません\r\n"+"EUC/SJIS/UTF-8等 に変換して下さい。");
    		return (String [] []) null;
    	}
    	System.out.println("\nInput File Encoding: "+enc.getEncoding());
    	try{
			FileInputStream fis=new FileInputStream(file.getPath());		
			InputStreamReader isr = new InputStreamReader(fis,enc.getEncoding());
			BufferedReader br = new BufferedReader(isr);
			String str;
			while((str=br.readLine())!=null){
				sb.append(str); 
				sb.append("\n"); 
			}
			br.close();
			isr.close();
			fis.close();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return (String[][])null;
    	}
    	String body=sb.toString();
    	char sp=get_splitter(SPLIT_PATTERN,body);
		body=reviseCSVfmt(body,sp);
        return parsetostring(body);
    }
    
    /**
     * 
     * ファイルをArrayListとして読み込む
     * 
     */	
    public static ArrayList parsetoarray(File file){
    	StringBuffer sb = new StringBuffer();
    	EdbCKEncoding enc=new EdbCKEncoding(file);	
    	if(enc.getEncoding() == null || enc.getEncoding().equals("null")){
    		System.err.println("文字コードが対応していません\r\n"+"EUC/SJIS/UTF-8等 に変換して下さい。");
    		return null;
    	}
    	System.out.println("\nInput File Encoding: "+enc.getEncoding());
    	try{
			FileInputStream fis=new FileInputStream(file.getPath());		
			InputStreamReader isr = new InputStreamReader(fis,enc.getEncoding());
			BufferedReader br = new BufferedReader(isr);
			String str;
			while((str=br.readLine())!=null){
				sb.append(str); 
				sb.append("\n"); 
			}
			br.close();
			isr.close();
			fis.close();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    	String body=sb.toString();
    	char sp=get_splitter(SPLIT_PATTERN,body);
    	
		body=reviseCSVfmt(body,sp);
        return parsetoarray(body);
        
    }

    /**
     * Returns null for null or empty input, and also when parsing throws, because contents is set
     * only on success. Tab-separated text with no comma anywhere is converted to commas first.
     */
    public static String [] [] parsetostring(String body){
        if (body==null||body.equals("")) return (String [] [] ) null;
		String [] []contents=null;
		try{
			char sp=get_splitter(SPLIT_PATTERN,body);
			if(sp=='\t'&&body.indexOf(',')<0){body=body.replaceAll("\\Q"+'\t',",");sp=',';}
            // CRLF must be replaced before lone CR, or each CRLF would turn into two newlines.
            body=body.replaceAll("\\Q"+'\r'+'\n',"\n");
            body=body.replaceAll("\\Q"+'\r',"\n");
    		body=reviseCSVfmt(body,sp);
            CSVParser csvp=new CSVParser(new StringReader(body),csvFormat(sp));
            contents=csvp.getRecords().stream().map(CSVRecord::values).toArray(String[][]::new);
        }catch(Exception ex){ex.printStackTrace();}
        return contents;
    }

    public static ArrayList parsetoarray(String body){
        if (body==null||body.equals(""))return new ArrayList();
        char sp=get_splitter(SPLIT_PATTERN,body);
        return parsetoarray(body,sp);
    }
    /**
     * Flattens every record into one list, so row boundaries are lost: a,b\nc,d gives [a, b, c,
     * d]. Any exception yields an empty list.
     */
    public static ArrayList parsetoarray(String body,final char sp){
        try{
                body=body.replaceAll("\\Q"+'\r'+'\n',"\n");
                body=body.replaceAll("\\Q"+'\r',"\n");
    			body=reviseCSVfmt(body,sp);
                CSVParser csvp=new CSVParser(new StringReader(body),csvFormat(sp));
                ArrayList list=new ArrayList();
                for(CSVRecord r:csvp) list.addAll(r.toList());
                return list;
                        
        }catch(IOException ex){ex.printStackTrace();}
        catch(Exception ex){ex.printStackTrace();}
        
        return new ArrayList();
    }
    
    private static CSVFormat csvFormat(char sp){
        return CSVFormat.DEFAULT.builder().setDelimiter(sp).setQuote('"').get();
    }

    static public void saveCSV(File file,String [][] contents){
    }
}
