/*
 * Output engine for the XML document markup. Plain characters are appended unchanged. Text
 * characters have the five XML special characters replaced by entities. Two-character escape
 * commands are written back as backslash commands. Most environment hooks (math, listing, colour,
 * underline, bold, italic, eoi, document header and trailer) write nothing; only comments, the
 * SMG/GMS delimiters and the "and" separator produce output.
 */
package jp.ac.ixteria.edb.doc;

import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbText;

//------------------------------------------------------------------
// XMLエンジン
//------------------------------------------------------------------
public class XML extends EdbDocSpi {
  //--- DML名
  public String engineGetDML(){
    return "XML";
  }
  //--- 数式モード開始時処理
  public void engineMathEnter(){
  }
  //--- 数式モード終了時処理
  public void engineMathLeave(){
  }
  //--- 普通の文字を出力
  public void enginePutc(char c){
    // The character is stored in the inherited lastc before it is appended to the output.
    lastc=c;
    append(c);
  }
  //--- テキスト文字を出力
  public void engineTextPutc(char c){
    // Only these five characters are replaced, so "a<b" becomes "a&lt;b"; every other character
    // goes through putc unchanged.
    switch(c){
    case '&':    puts("&amp;");break;
    case '<':    puts("&lt;");break;
    case '>':    puts("&gt;");break;
    case '"':    puts("&quot;");break;
    case '\'':   puts("&apos;");break;
    default:   putc(c);break;
    }
  }
  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  public void engineTextParse(char cmd,String s){
    // Braces and backslash are written as text, and \L is written as is with no argument. Every
    // other command first needs a valid argument s, or nothing is written. \C writes the name
    // converted by ccNameToText, and the rest wrap s as \X{s}; for example '^' with "2" gives
    // \^{2}. A command not listed here writes nothing even when s is valid.
    if(cmd=='{'||cmd=='}'||cmd=='\\')textPutc(cmd);
    else if(cmd=='L')puts("\\L");
    else if(!EdbText.isValid(s))return;
    else if(cmd=='C')puts("\\C{"+edbtext.ccNameToText(s)+"}");
    else if(cmd=='M')textPuts3("\\M{",s,"}");
    else if(cmd=='_')textPuts3("\\_{",s,"}");
    else if(cmd=='^')textPuts3("\\^{",s,"}");
    else if(cmd=='P')textPuts3("\\P{",s,"}");
    else if(cmd=='N')textPuts3("\\N{",s,"}");
    else if(cmd=='D')textPuts3("\\D{",s,"}");
    else if(cmd=='I')textPuts3("\\I{",s,"}");
  }
  //--- コメントの出力
  public void enginePutComment(String s){
    // The comment text is written after "! " without any entity escaping.
    puts("! "+s+"\n");
  }
  //--- SMGの出力
  public void enginePutSMGBegin(){
  }
  /**
   * A space is written between SMG items only when v is true; the GMS delimiter below follows the
   * same rule.
   */
  public void enginePutSMGDelimiter(boolean v){
    if(v)puts(" ");
  }
  public void enginePutSMGEnd(){
  }
  //--- GMSの出力
  public void enginePutGMSBegin(){
  }
  public void enginePutGMSDelimiter(boolean v){
    if(v)puts(" ");
  }
  public void enginePutGMSEnd(){
  }
  //--- and区切りの出力
  public void enginePutAND(){
    puts(" and ");
  }
  //--- ヘッダの出力
  public void enginePutDocumentHeader(String title){
  }
  public void enginePutDocumentTrailer(){
  }
  //--- リスト環境の制御
  public void engineListingBegin(boolean o){
  }
  public void engineListingEnd(boolean o){
  }
  public void engineListingItemBegin(String p){
  }
  public void engineListingItemEnd(String p){
  }
  //--- 色環境の制御
  public void engineColorBegin(int fgc){
  }
  public void engineColorEnd(){
  }
  //--- 下線環境の制御
  public void engineUnderlineBegin(){
  }
  public void engineUnderlineEnd(){
  }
  //--- 強調環境の制御
  public void engineBoldBegin(){
  }
  public void engineBoldEnd(){
  }
  //--- イタリック環境の制御
  public void engineItalicBegin(){
  }
  public void engineItalicEnd(){
  }
  //--- eoi環境の制御
  public void engineEOIBegin(int eid){
  }
  public void engineEOIEnd(int eid){
  }
}
