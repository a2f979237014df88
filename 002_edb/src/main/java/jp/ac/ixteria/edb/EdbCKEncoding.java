package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.swing.JOptionPane;

/**
 * ファイルの文字コード判定
  */

public class EdbCKEncoding{
	String enc ="";
	String decbody="";  //string that can convert into UTF-8.
	/**
	 * Order matters: getEncoding returns the first charset that round-trips, so earlier entries
	 * win ties.
	 */
	String[] charset={"ISO2022JP","EUC-JP","SJIS","MS932","UTF-8","UTF-16","UTF-16LE","UTF-16BE","JIS0201"};
	/**
	 * Constructor<br>
	 * @param file : File<br>
	 * get body from File and get encoding charset from it
	 */
	public EdbCKEncoding(File file){
		byte[] body = getByte(file);
		if(body==null){
			enc=null;
		}else{
			enc=getEncoding(body);
		}
	}
	/**
	 * Constructor<br>
	 * @param body : Array of byte<br>
	 * get encoding charset from Array of byte
	 */
	public EdbCKEncoding(byte[] body){
		
		enc=getEncoding(body);
	}

	/**
	 * get method<br>
	 * @return encoding charset String
	 */
	public String getEncoding(){
		return enc;
	}
	/**
	 * get method<br>
	 * @return reencoded string
	 */
	public String getString(){
		return decbody;
	}
	/**
	 * get array of byte from the input File<br>
	 * reads the first 8 KiB, cut after the last line break in it if any
	 * @param	file			input File
	 */
	byte[] getByte(File file){
		int i=0;
		int rsize=0;
		// Only the first 8 KiB are examined; a single read may return fewer bytes.
		byte[] buffer = new byte[8*1024];
		byte[] body = null;
		boolean  lineend=false;

		try{
			FileInputStream fin=new FileInputStream(file.getPath());
			rsize=fin.read(buffer);
			// An empty file gives null here, which getEncoding reports as "null".
			if(rsize < 0 ){
				fin.close();
				return body;
			}
			for(i=0;i<rsize;i++){
				if((buffer[i]==0x0D)||(buffer[i]==0x0A)){
					lineend=true;
					break;
				}
			}
			// Cutting back to the last CR or LF keeps a multibyte character split at the 8 KiB
			// edge out of the check. With no line break at all, the whole read is kept.
			if(lineend){
				while((rsize>0)&&((buffer[rsize-1]!=0x0D)&&(buffer[rsize-1]!=0x0A))){
					rsize--;
				}
			}
			body=new byte[rsize];
			for(i=0;i<rsize;i++){
				body[i]=buffer[i];
			}
			fin.close();
			return body;
		}catch(FileNotFoundException ex){
			JOptionPane.showMessageDialog(null,"ファイルが見つからないか使用中です。");
			return null;
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Compare each other<br>Arrays of byte
	 * return true if they are same over the length of the shorter one.
	 */
	boolean compare_array(byte[] diff1,byte[] diff2 ){
		int i;
		int len1=diff1.length;
		int len2=diff2.length;
		int len;
		if(len1>len2){
			len=len2;
		}else{
			len=len1;
		}
		for(i=0;i<len;i++){
			if(diff1[i]!=diff2[i]){
				break;
			}
		}
		// Only the shorter length is compared, so an empty array matches anything.
		if(i==len){
			return true;
		}
		return false;
	}
	/**
	 * <pre>check arrays of byte body is English or not
	 * return false if a byte is neither English text nor LF, CR or tab</pre>
	 */
	boolean isAscii( byte[]	 body){
		for(int i=0;i < body.length;i++){
			if(!EdbText.isEnglish(body[i])&&(body[i]!=0x0A)&&(body[i]!=0x0D)&&(body[i]!=0x09)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Get encoding Charset from array of byte.
	 * If body is null, return "null".
	 * If body is ASCII, return "ASCII".
	 * Else, detect encoding charset in order of charset[]
	 */
	String getEncoding(byte[] body){
		int i=0;
		String st;
		byte[] body2;
		ByteBuffer bb;
		if(body==null){
			return "null";
		}
		// Pure ASCII text, including empty input, is reported as "ASCII" before any charset is
		// tried.
		if(isAscii(body)){
			decbody=new String(body);
			return "ASCII";

		}
		for(i=0;i<charset.length;i++){
			try{
				// First pass: decode with the platform default, then re-encode in each candidate.
				// A match means the default decoding is consistent with that charset.
				st=new String(body);
				//再コード化
				body2=st.getBytes(charset[i]);
				if(compare_array(body,body2)){
					bb=ByteBuffer.wrap(body2);
					decbody=Charset.forName(charset[i]).decode(bb).toString();
					// A JIS0201 match is treated as undetermined and reported as "null", though
					// decbody is still set.
					if(charset[i].equals("JIS0201")){
						return "null";
					}else{
						return charset[i];
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Second pass: decode and re-encode with the same candidate. A byte-identical round trip
		// accepts that charset.
		for(i=0;i<charset.length;i++){
			try{
				st=new String(body,charset[i]);
				body2=st.getBytes(charset[i]);
				if(compare_array(body,body2)){
					bb=ByteBuffer.wrap(body2);
					decbody=Charset.forName(charset[i]).decode(bb).toString();
					if(charset[i].equals("JIS0201")){
						return "null";
					}else{
						return charset[i];
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		// When no charset round-trips, the result is "null" and decbody keeps its earlier value.
		return "null";
	}


}
