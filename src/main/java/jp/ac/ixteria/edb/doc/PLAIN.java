/*
 * Produces plain text with all markup dropped: characters are copied unchanged, escape commands
 * reduce to their argument text, and the style, color and list hooks write nothing except a
 * newline after each list item.
 */
package jp.ac.ixteria.edb.doc;

import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbText;

/* PLAINエンジン */
public class PLAIN extends EdbDocSpi {
  //--- DML名
  public String engineGetDML(){
    return "PLAIN";
  }
  //--- 数式モード開始時処理
  public void engineMathEnter(){
  }
  //--- 数式モード終了時処理
  public void engineMathLeave(){
  }
  //--- 普通の文字を出力
  public void enginePutc(char c){
    lastc=c;
    append(c);
  }
  //--- テキスト文字を出力
  public void engineTextPutc(char c){
    putc(c);
  }
  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  public void engineTextParse(char cmd,String s){
    // Braces and backslash print as literal characters and L as a newline; for a valid argument, C
    // uses the plain-text form of the named character, D drops its argument entirely, and every
    // other command prints the argument alone.
    if(cmd=='{'||cmd=='}'||cmd=='\\')textPutc(cmd);
    else if(cmd=='L')puts("\n");
    else if(!EdbText.isValid(s))return;
    else if(cmd=='C')puts(edbtext.ccNameToText(s));
    else if(cmd=='M')textPuts(s);
    else if(cmd=='_')textPuts(s);
    else if(cmd=='^')textPuts(s);
    else if(cmd=='P')textPuts(s);
    else if(cmd=='N')textPuts(s);
    else if(cmd=='D');
    else if(cmd=='I')textPuts(s);
  }
  //--- コメントの出力
  public void enginePutComment(String s){
    // Comments become lines led by an exclamation mark and a space.
    puts("! "+s+"\n");
  }
  //--- SMGの出力
  public void enginePutSMGBegin(){
  }
  public void enginePutSMGDelimiter(boolean v){
    // Parts are separated by a space only when v is true.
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
    // The title is written as a comment line, so it starts with the exclamation mark.
    enginePutComment(title);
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
    // Item begin writes nothing, so each item is simply ended by a newline.
    puts("\n");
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
