/*
 * Turns a delimited text file into rows of fields. The file is decoded with the encoding
 * EdbCKEncoding reports, the separator is guessed by counting each candidate in SPLIT_PATTERN, and
 * unbalanced double quotes are repaired by reviseCSVfmt. Commons-csv CSVParser then splits the
 * text into a String[][] or a list. The File entry points read the text and call the String entry
 * points, which detect the separator and repair quotes again. readCSV only joins physical lines
 * into records with an even quote count.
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

import org.apache.commons.csv.CSVParser;

public class EdbCSV {
	/**
	 * Static, so set_splitter on any instance changes the candidates used by every later parse.
	 */
	static String SPLIT_PATTERN="\t,;:|、";

	public void set_splitter(String s_pattern){
		SPLIT_PATTERN=s_pattern;
    }
	/**
	 * Picks the candidate with the most occurrences. It falls back to ',' when the best count is
	 * at most 1 or below the newline count. For example, 3 lines with 2 semicolons in total
	 * give ','.
	 */
	static char get_splitter(String s_pattern, String str){
		int maxmatch=0;
		char retsp=',';

		int nlf=0;
		for(int i=0;i<str.length();i++){
			if(str.charAt(i)=='\n') nlf++;
		}
		for(int i=0;i<s_pattern.length();i++){
  		    // Only a strictly larger count replaces the current choice, so on a tie the earlier
  		    // candidate wins.
  		    Pattern pattern = Pattern.compile("["+s_pattern.charAt(i)+"]");
  		    Matcher matcher = pattern.matcher(str);
  		    int match=0;
  		    while(matcher.find()) match++;
  		    if(match > maxmatch){
  		    	maxmatch=match;
  		    	retsp=s_pattern.charAt(i);
  		    }
		}
		// Roughly one separator per line is required: "a;b\nc;d\n" has 2 semicolons and 2
		// newlines, so ';' is kept, while "a;b\nc\n" has 1 and gives ','.
		if(maxmatch <= 1 || maxmatch < nlf) return ',';

		return retsp;
	}

	/**
	 * Only the count of double quotes is checked, not where they sit; zero counts as balanced.
	 */
	private static boolean checkCSVfmt(String body){
		int ndq=0;
		for(int i=0;i<body.length();i++){
			if(body.charAt(i)=='\"') ndq++;
		}
		if(ndq % 2 == 0) return true;
		return false;
	}

	/**
	 * The first pass doubles each quote not next to a separator, a newline or another quote and
	 * not at the very end, so with ',' the text a,b"c,d becomes a,b""c,d.
	 */
	private static String reviseCSVfmt(String body, char sp){
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<body.length();i++){
			sb.append(body.charAt(i));
			if(body.charAt(i)=='\"' &&
			   !(i>0 && body.charAt(i-1)==sp) && !(i>0 && body.charAt(i-1)=='\"') &&
			   !(i<body.length()-1 && body.charAt(i+1)=='\"') &&
			   !(i<body.length()-1 && body.charAt(i+1)=='\n') &&
			   !(i<body.length()-1 && body.charAt(i+1)==sp) &&
			   i!=body.length()-1
			  ){
				sb.append("\"");
			}
		}
		// When the count is still odd, each line is rebuilt field by field: "abc becomes "abc" and
		// abc" becomes "abc", and every field, the last too, is followed by the separator.
		if(!checkCSVfmt(sb.toString())){
			String str=sb.toString();
			sb=new StringBuffer();
			// String.split drops trailing empty pieces, so the empty tail after the final newline
			// adds no row.
			String[] str_arr=str.split("\\Q\n");
			for(int i=0;i<str_arr.length;i++){
				// The separator is quoted, so a regex metacharacter (for example '|') is split
				// literally.
				String[] s_arr=str_arr[i].split(Pattern.quote(String.valueOf(sp)));
				for(int ii=0;ii<s_arr.length;ii++){
					if(s_arr[ii].startsWith("\"")){
						sb.append(s_arr[ii]);
						if(!s_arr[ii].endsWith("\"")) sb.append("\"");
					}else{
						if(s_arr[ii].endsWith("\"")) sb.append("\"");
						sb.append(s_arr[ii]);
					}
					sb.append(sp);
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/** method to read csv
	 *
	 *@param		File file: CSV file
	 *@return		ArrayList : buffered records
	 */
	public static ArrayList readCSV(File file) {
		ArrayList v=new ArrayList();
		EdbCKEncoding enc= new EdbCKEncoding(file);
		// No detected encoding gives null, unlike an empty file, which gives an empty list.
		if(enc.getEncoding()==null || enc.getEncoding().equals("null")) return null;
		System.out.println(file.getPath()+": "+enc.getEncoding());
		try{
			String str="";
			String line="";
			FileInputStream fis = new FileInputStream(file.getPath());
			InputStreamReader fisr= new InputStreamReader(fis,enc.getEncoding());
			BufferedReader br=new BufferedReader(fisr);
			// Lines are joined, with the break put back, until the quote count is even: a,"b and
			// c",d become the one record a,"b\nc",d. A record still open at end of file is not
			// added.
			while((str=br.readLine())!=null){ // 一行ずつ読み込む
				line+=str;
				int ndq=0;
				for(int i=0;i<line.length();i++){
					if(line.charAt(i)=='\"') ndq++;
				}
				if(ndq % 2 == 0){
					v.add(line);
					line="";
				}else line+="\n";
			}
			br.close();
			fisr.close();
			fis.close();
		}catch(Exception ex){
				ex.printStackTrace();
		}
		return v;
	}

	/**
	 * method to parse CSV file
	 *@param	File file: CSV file
	 *@return	String[i][j]
	 */
	public static String[][] parse(File file){
		StringBuffer sb=new StringBuffer();
		EdbCKEncoding enc= new EdbCKEncoding(file);
		if(enc.getEncoding().equals("null")){
			System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい。");
			return null;
		}
		System.out.println("\nInput File Encoding: "+enc.getEncoding());
		try{
			FileInputStream fis = new FileInputStream(file.getPath());
			InputStreamReader isr=new InputStreamReader(fis,enc.getEncoding());
			BufferedReader br=new BufferedReader(isr);
			String str;
			while((str=br.readLine())!=null){	// 一行ずつ読み込む
				// readLine strips any "\r\n", "\r" or "\n", so the text holds only '\n' breaks and
				// ends with one.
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
		return parsetostring(body);
	}

	/**
	 * method to parse CSV file
	 *@param	File file: CSV file
	 *@return	ArrayList of records
	 */
	public static ArrayList parsetoarray(File file){
		StringBuffer sb=new StringBuffer();
		EdbCKEncoding enc= new EdbCKEncoding(file);
		if(enc.getEncoding().equals("null")){
			System.err.println("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい。");
			return null;
		}
		System.out.println("\nInput File Encoding: "+enc.getEncoding());
		try{
			FileInputStream fis = new FileInputStream(file.getPath());
			InputStreamReader isr=new InputStreamReader(fis,enc.getEncoding());
			BufferedReader br=new BufferedReader(isr);
			String str;
			while((str=br.readLine())!=null){	// 一行ずつ読み込む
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
	 * Returns null on empty input or on any parse failure. Tab separators are turned into commas
	 * before parsing when the text has no comma.
	 */
	public static String[][]parsetostring(String body){
		if(body==null || body.equals("")) return null;
		try{
			String[][] contents=null;
			char sp=get_splitter(SPLIT_PATTERN,body);
			// "a\tb\nc\td\n" has 2 tabs and 2 newlines, so '\t' wins; with no comma present it
			// becomes "a,b\nc,d\n" and is parsed with ','.
			if(sp=='\t'&&body.indexOf(',')<0){
				body=body.replaceAll("\\Q\t", ",");
				sp=',';
			}
			// "\r\n" is replaced first so that a two-character break becomes one '\n', not two.
			body=body.replaceAll("\\Q\r\n","\n");
			body=body.replaceAll("\\Q\r","\n");
			body=reviseCSVfmt(body,sp);

			CSVParser csvp=new CSVParser(new StringReader(body),sp,'\"','\0');
			contents=csvp.getAllValues();
			return contents;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	public static ArrayList parsetoarray(String body){
		// Null or empty text gives an empty list here, whereas parsetostring gives null.
		if(body==null || body.equals("")) return new ArrayList();
		char sp=get_splitter(SPLIT_PATTERN,body);
		return parsetoarray(body,sp);
	}
	public static ArrayList parsetoarray(String body, char sp){
		// Any failure, a null body included, is printed and yields an empty list.
		try{
			body=body.replaceAll("\\Q\r\n","\n");
			body=body.replaceAll("\\Q\r","\n");
			body=reviseCSVfmt(body,sp);

			CSVParser csvp=new CSVParser(new StringReader(body),sp,'\"','\0');
			return csvp.getAllList();
		}catch(IOException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return new ArrayList();
	}

	static public void saveCSV(File f,String[][] strarray){
	}
}
