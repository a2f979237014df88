/*
 * Guesses the character encoding of a file or byte array and keeps the decoded text for getString.
 * The File constructor samples the file's start, then getEncoding tries ASCII and each charset
 * name in order. It returns the first match, or the string null when nothing matches; a file that
 * cannot be read leaves a Java null instead.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class EdbCKEncoding {
    String enc="", decbody="";
    String[] charset = {"ISO2022JP","EUC-JP","SJIS","MS932","UTF-8","UTF-16", "UTF-16LE", "UTF-16BE", "JIS0201" };

    public EdbCKEncoding(File file){
		byte[] body=getByte(file);
		if(body==null)enc=null;else enc=getEncoding(body);
    }
    public EdbCKEncoding(byte[] body) {
        enc = getEncoding(body);
    }

    public String getEncoding() { return(enc);}
    public String getString() { return(decbody);}
    
    byte[] getByte(File file){
	byte[] body=null;
	try{
		FileInputStream fin=new FileInputStream(file.getPath());
	    byte[]buffer=new byte[8192];
	    // Only one read of up to 8192 bytes is made, so longer files are judged by their start.
	    int rsize=fin.read(buffer);
	    if(rsize<0)return body;

	    //check EOL
	    boolean hasline=false;
	    for(int i=0;i<rsize;i++)
	    	if(buffer[i]=='\r'||buffer[i]=='\n'){
		    	hasline=true;
		    	break;
	    }
	    // When the sample holds any line break, bytes after the last CR or LF are dropped so a
	    // partly read line is not tested.
	    if(hasline) for (;rsize>0;rsize--) {
	    	if (buffer[rsize-1]=='\r' || buffer[rsize-1]=='\n') break;//得られた最終行
	    }
		body=new byte[rsize];
		for(int i=0;i<rsize;i++) body[i]=buffer[i];
		fin.close();
    }
    catch(FileNotFoundException ex){
    	EDB.notifyMessage("ファイルが見つからないか使用中です。");	
    	return null;
    }
   catch(Exception ex) { ex.printStackTrace(); return null;}
	return body;
    }
    
    /**
     * Compares only the first min(length) bytes, so {1,2} and {1,2,3} count as equal and an empty
     * array matches anything.
     */
    boolean compare_array(byte[]diff1,byte[]diff2){
    	int len=( diff1.length>diff2.length )?diff2.length:diff1.length;
    	int i=0;
    	for(;i<len;i++){
    		if(diff1[i]!=diff2[i]) break;
    	}
        return i==len;
    }
    
    boolean isAscii(byte[]body){
    	for(int i=0;i<body.length;i++){
    		if( EdbText.isEnglish(body[i])==false && body[i]!='\n' && body[i]!='\r' && body[i]!='\t') return false;
    	}
    	return true;
    }

    String getEncoding(byte[] body) {
    	if(body==null) return "null";
        //check ascii
        if(isAscii(body)){
        	decbody=new String(body);
        	return "ASCII";
        }
    	// This pass decodes with the platform default charset and re-encodes with each candidate;
    	// the pass below decodes and re-encodes with the candidate itself.
    	for (int i = 0; i < charset.length; ++i) {
    		try{
    			String text=new String(body);
	    		byte[] body2 = text.getBytes(charset[i]);
	        	if(compare_array(body,body2)==false) continue;
	            ByteBuffer bb = ByteBuffer.wrap(body2);
	            decbody = Charset.forName(charset[i]).decode(bb).toString();
	            // A JIS0201 match is reported as the string null, the same value returned when
	            // nothing matches.
	            if (charset[i].equals("JIS0201")) return "null";
	            return charset[i];
			}catch(Exception e){e.printStackTrace();}
	    }
        //再逆転を試み
    	for (int i = 0; i < charset.length; ++i) {
    		try{
    			String text=new String(body,charset[i]);
	    		byte[] body2 = text.getBytes(charset[i]);
	        	if(compare_array(body,body2)==false) continue;
	            ByteBuffer bb = ByteBuffer.wrap(body2);
	            decbody = Charset.forName(charset[i]).decode(bb).toString();
	            if (charset[i].equals("JIS0201")) return "null";
	            return charset[i];
			}catch(Exception e){e.printStackTrace();}
	    }
        return "null";
    }
}
