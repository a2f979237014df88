/*
 * Builds rich text in a Swing DefaultStyledDocument and turns it into RTF only at the end. Every
 * output hook inserts text at the end of the document with now_style, a single mutable style whose
 * bold, italic, underline, script and color settings are switched on and off around text. Nothing
 * reaches the engine's own output until enginePutDocumentTrailer writes the whole document through
 * RTFEditorKit and appends it, so that call must come after all content.
 */
package jp.ac.ixteria.edb.doc;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.rtf.RTFEditorKit;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbText;

//------------------------------------------------------------------
// RTF
//------------------------------------------------------------------
public class RTF extends EdbDocSpi {
  //--- DML名
  public String engineGetDML(){
    return "RTF";
  }
  /**
   * Next number for an ordered list item; reset to 1 when a list begins or ends and raised by
   * engineListingItemEnd.
   */
  int counter=0;
  /**
   * Whether the current list is ordered, taken from the flag passed to engineListingBegin.
   */
  boolean b_listing=false;
  StyleContext sc= new StyleContext();
  DefaultStyledDocument doc ;
  /**
   * The one style used for every insertion; the set methods below change it in place, so a setting
   * stays on until it is cleared.
   */
  Style now_style = sc.addStyle("normal", null);

  public RTF (){
    sc.addStyle("bold", null);
    sc.addStyle("italic", null);
    sc.addStyle("underline", null);

    // The base font family is set on now_style before the document is created from the same
    // context.
    StyleConstants.setFontFamily(now_style,"serif");
    doc = new DefaultStyledDocument(sc);
  }

  private void setUnderline(boolean v){
    StyleConstants.setUnderline(now_style,v);
  }
  private void setItalic(boolean v){
    StyleConstants.setItalic(now_style,v);
  }
  private void setBold(boolean v){
    StyleConstants.setBold(now_style,v);
  }
  private void setSup(boolean v){
    if(v)
      StyleConstants.setSuperscript(now_style,true);
    else
      StyleConstants.setSuperscript(now_style,false);
  }
  private void setSub(boolean v){
    if(v)
      StyleConstants.setSubscript(now_style,true);
    else
      StyleConstants.setSubscript(now_style,false);
  }
  private void rtfputs(String s){
    try {
      // Inserting at the current length appends, so text appears in call order.
      doc.insertString(doc.getLength(),s,now_style);
    } catch (BadLocationException e) { 
    }
  }

  //--- 数式モード開始時処理
  public void engineMathEnter(){
    setItalic(true);
  }
  //--- 数式モード終了時処理
  public void engineMathLeave(){
    setItalic(false);
  }

  //--- 普通の文字を出力
  public void enginePutc(char c){
    // Characters are inserted without escaping; braces and backslashes are plain document text
    // until RTFEditorKit writes the file.
    rtfputs(String.valueOf(c));
    lastc=c;
  }

  //--- テキスト文字を出力
  public void engineTextPutc(char c){
    rtfputs(String.valueOf(c));
  }

  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  public void engineTextParse(char cmd,String s){
    // Each formatting command sets a style flag, inserts the argument and clears the flag, so that
    // flag is off afterward even if it was on before. P writes an underlined picture-browse
    // address followed by the id, and D drops its argument.
    if(cmd=='{'||cmd=='}'||cmd=='\\')rtfputs(String.valueOf(cmd));
    else if(cmd=='L')rtfputs("\n");
    else if(!EdbText.isValid(s));
    else{
      int msave=mathMode();
      if(cmd=='C')rtfputs(edbtext.ccNameToText(s));
      else if(cmd=='M'){
        setItalic(true);
        rtfputs(s);
        setItalic(false);
      }
      else if(cmd=='_'){
        setSub(true);
        rtfputs(s);
        setSub(false);
      }
      else if(cmd=='^'){
        setSup(true);
        rtfputs(s);
        setSup(false);
      }
      else if(cmd=='P'){
        setUnderline(true);
        rtfputs("https://edb.example/cgi-bin/edb_browse?ACT=PICTURE&EID=");
        rtfputs(s);
        setUnderline(false);
      }
      else if(cmd=='N'){
        setItalic(true);
        rtfputs(s);
        setItalic(false);
      }
      else if(cmd=='D');
      else if(cmd=='I')rtfputs(s);
    }
  }

  //--- コメントの出力
  public void enginePutComment(String s){
    rtfputs("# ");
    rtfputs(s);
    rtfputs("\n");
  }

  // SMG
  public void enginePutSMGBegin(){
    rtfputs("");
  }
  public void enginePutSMGDelimiter(boolean v){
    if(v)rtfputs(" ");
  }
  public void enginePutSMGEnd(){
    rtfputs("");
  }

  // GMS
  public void enginePutGMSBegin(){
    rtfputs("");
  }
  public void enginePutGMSDelimiter(boolean v){
    if(v)rtfputs(" ");
  }
  public void enginePutGMSEnd(){
    rtfputs("");
  }

  //--- and区切りの出力
  public void enginePutAND(){
    setItalic(true);
    rtfputs(" and ");
    setItalic(false);
  }

  //--- ヘッダの出力
  public void enginePutDocumentHeader(String title){
    // The title is written in bold on its own line.
    setBold(true);
    rtfputs(title);
    rtfputs("\n");
    setBold(false);
  }
  public void enginePutDocumentTrailer(){
    // The document is written from offset 0 to its full length into memory, turned into a String
    // with the platform default charset and appended; if writing fails, the exception is ignored
    // and nothing is appended.
    ByteArrayOutputStream out=null;
    try {
      out=new ByteArrayOutputStream();
      RTFEditorKit rtf = new RTFEditorKit();
      rtf.write(out,doc,0,doc.getLength());
      super.append(new String(out.toByteArray()));
    } catch(Exception ex){
    } finally {
      try{ out.close(); } catch(Exception ex){}
    }
  }
  //--- リスト環境の制御
  public void engineListingBegin(boolean o){
    counter=1;
    b_listing=o;
    rtfputs("\n");
  }
  public void engineListingEnd(boolean o){
    counter=1;
    b_listing=o;
    rtfputs("\n");
  }
  public void engineListingItemBegin(String s){
    // Ordered items start with two spaces, the counter, a period and a tab, e.g. 3. for the third
    // item; unordered items use a bullet character instead of the number.
    if(b_listing){
      rtfputs("  ");
      rtfputs(counter+".\t");
    }else
      rtfputs("  "+"\u2022"+"\t");
  }
  public void engineListingItemEnd(String p){
    rtfputs("\n");
    counter ++;
  }
  //--- 色環境の制御
  public void engineColorBegin(int fgc){
    // The low 24 bits split into red, green and blue bytes; 0x336699 gives 51, 102 and 153.
    int r = (fgc & 0xff0000) >> 16;
    int g = (fgc & 0x00ff00) >> 8;
    int b = (fgc & 0x0000ff);
    StyleConstants.setForeground(now_style,new Color(r,g,b));
  }
  public void engineColorEnd(){
    // Ending a color always resets the foreground to black.
    StyleConstants.setForeground(now_style,new Color(0,0,0));
  }
  //--- 下線環境の制御
  public void engineUnderlineBegin(){
    setUnderline(true);
  }
  public void engineUnderlineEnd(){
    setUnderline(false);
  }
  //--- 強調環境の制御
  public void engineBoldBegin(){
    setBold(true);
  }
  public void engineBoldEnd(){
    setBold(false);
  }
  //--- イタリック環境の制御
  public void engineItalicBegin(){
    setItalic(true);
  }
  public void engineItalicEnd(){
    setItalic(false);
  }
  //--- eoi環境の制御
  public void engineEOIBegin(int eid){
    setUnderline(true);
  }
  public void engineEOIEnd(int eid){
    setUnderline(false);
  }

  //日付
  public void enginePutDATE(EdbDate d,int fmt){
    rtfputs(d.toText(fmt));
  }

  //--- ページ番号表示
  public void enginePutPageNumber(String p[],boolean latin){
    // Equal first and last pages print one page: Latin style gives p.5 for 5 to 5 and pp.5-9 for 5
    // to 9, while the other style puts the page suffix after the number and joins a range with a
    // wave dash.
    if(latin){
      if(p[0].equals(p[1])){
        rtfputs("p.");
        rtfputs(p[0]);
      }
      else {
        rtfputs("pp.");
        rtfputs(p[0]);
        rtfputs("-"); 
        rtfputs(p[1]);
      }
    } else {
      if(p[0].equals(p[1])){
        rtfputs(p[0]);
        rtfputs("頁"); 
      }
      else {
        rtfputs(p[0]);
        rtfputs("〜");
        rtfputs(p[1]);
        rtfputs("頁"); 
      }
    }
  }

  //--- 電子メール表示
  public void enginePutEMAIL(String s){
    setItalic(true);
    rtfputs(s);
    setItalic(false);
  }

  //--- URL表示
  public void enginePutURL(String s){
    // URLs are shown underlined and italic; both flags are cleared afterward.
    setUnderline(true);
    setItalic(true);
    rtfputs(s);
    setItalic(false);
    setUnderline(false);
  }
}
