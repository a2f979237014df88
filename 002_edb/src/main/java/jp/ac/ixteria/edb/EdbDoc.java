/*
 * Abstract base for markup-specific document writers: a static registry maps markup names to
 * engine classes, and getInstance creates one, binds it to an EDB and an optional PrintStream, and
 * resets its state. Each public put, begin or end method records length() before and after calling
 * an abstract engine hook, so it returns how many characters that call produced. append writes to
 * the stream when one is set, else to a buffer that getString drains. putc emits a pending prefix
 * before the next character, and textPuts expands backslash escapes through EdbText.parse and
 * closes math mode once the outermost text call ends.
 */
package jp.ac.ixteria.edb;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * ドキュメントファイル出力クラス
 */
public abstract class EdbDoc {
  /**
   * Set by getInstance after construction; used to trace instantiation failures and unknown markup
   * names.
   */
  EDB edb;
  //------------------------------------------------------------------------
  //  Document Markup Language 
  //------------------------------------------------------------------------
  public static final String DocML_PLAIN="PLAIN";
  public static final String DocML_XML="XML";
  public static final String DocML_HTML="HTML";
  public static final String DocML_TeX="TeX";
  public static final String DocML_RTF="RTF";
  /**
   * Maps a markup name to an engine class; filled by the static initializer, and addEngine may add
   * or replace entries.
   */
  private static Hashtable builtinEngines=new Hashtable();
  private int codeset;
  public static final int DocCodeset_Unicode=0;
  public static final int DocCodeset_Latin=1;

  //内部状態管理変数群
  private boolean inside;
  /**
   * Current level, one of the MATH_ constants; engine hooks run only on transitions to or from
   * MATH_NONE.
   */
  private int math;           //数式モードレベル
  static final int MATH_NONE=0;   //通常の文字出力
  static final int MATH_IMPL=1;   //暗黙の数式モード
  static final int MATH_EXPL=2;   //明示的な数式モード
  char lastc;

  /**
   * Null means output is collected in output_buf instead.
   */
  private PrintStream output_stream;  //出力ストリーム
  /**
   * Counts characters printed to the stream, which cannot report its own length; length() relies
   * on it in stream mode.
   */
  private int output_length;  //出力ストリーム用文字数
  /**
   * Collects output only when no stream is set; getString returns it and starts a new one.
   */
  private StringBuffer output_buf=new StringBuffer();
  /**
   * Pending text that putc emits once, just before the next character, and then clears.
   */
  private String prefix;          //出力プレフィクス

  //--- エンジンクラス
  static Class plainClass;
  static Class xmlClass;
  static Class htmlClass;
  static Class texClass;
  static Class rtfClass;

  static {
    // Registers the five built-in engines when EdbDoc is first loaded; classForName turns a
    // missing engine class into NoClassDefFoundError, so loading EdbDoc itself fails.
    addEngine(DocML_PLAIN,(plainClass==null)?(plainClass=EdbDoc.classForName("jp.ac.ixteria.edb.doc.PLAIN")):plainClass);
    addEngine(DocML_XML,(xmlClass==null)?(xmlClass=EdbDoc.classForName("jp.ac.ixteria.edb.doc.XML")):xmlClass);
    addEngine(DocML_HTML,(htmlClass==null)?(htmlClass=EdbDoc.classForName("jp.ac.ixteria.edb.doc.HTML")):htmlClass);
    addEngine(DocML_TeX,(texClass==null)?(texClass=EdbDoc.classForName("jp.ac.ixteria.edb.doc.TeX")):texClass);
    addEngine(DocML_RTF,(rtfClass==null)?(rtfClass=EdbDoc.classForName("jp.ac.ixteria.edb.doc.RTF")):rtfClass);
  }

  //--- ドキュメントエンジン登録用メソッド
  public static void addEngine(String dml,Class c){
    // Hashtable.put replaces any class already registered under the same name.
    builtinEngines.put(dml,c);
  }

  //--- 分析インスタンスオブジェクトの取得
  //    DML(Document Markup Language)指定メソッド群
  public static EdbDoc getInstance(EDB edb,Class c,PrintStream ps){
    // newInstance needs an accessible no-argument constructor; instantiation or access failures
    // are traced and give null.
    EdbDoc doc=null;
    try {
      doc=(EdbDoc)c.newInstance();
    } catch(InstantiationException ex){
      edb.trace(ex);
    } catch(IllegalAccessException ex){
      edb.trace(ex);
    }
    if(doc==null)return null;
    // These fields are filled after construction, so an engine constructor cannot use edb or the
    // output stream.
    doc.edb=edb;
    doc.output_stream=ps;
    doc.output_length=0;
    doc.inside=false;
    doc.math=MATH_NONE;
    doc.lastc=(char)0;
    return doc;
  }
  public static EdbDoc getInstance(EDB edb,String dml,PrintStream ps){
    // Lookup is exact and case-sensitive, so "tex" does not find the "TeX" engine.
    Class c=(Class)builtinEngines.get(dml);
    if(c==null){
      edb.trace("EdbDoc: Unknown DML \""+dml+"\"");
      return null;
    }
    return getInstance(edb,c,ps);
  }
  public static EdbDoc getInstance(EDB edb,Class c){
    // A null stream puts the instance in buffer mode.
    return getInstance(edb,c,null);
  }
  public static EdbDoc getInstance(EDB edb,String dml){
    return getInstance(edb,dml,null);
  }

  //出力文字列バッファの読み出し
  public String getString(){
    if(output_buf==null)return "";
    String s=output_buf.toString();
    // Replacing the buffer means each call returns only text written since the previous call; in
    // stream mode the result is empty.
    output_buf=new StringBuffer();
    return s;
  }
  //--- 出力メソッド
  public int append(String s){
    if(output_stream!=null){
      output_stream.print(s);
      // Keeps length() in step with the stream so callers can measure output.
      output_length+=s.length();
    }
    else if(output_buf==null)output_buf=new StringBuffer(s);
    else output_buf.append(s);
    return s.length();
  }
  public int append(char c){
    if(output_stream!=null){
      output_stream.print(c);
      output_length+=1;
    }
    else if(output_buf==null)output_buf=new StringBuffer(Character.toString(c));
    else output_buf.append(c);
    return 1;
  }
  /**
   * Every wrapper method measures its output by calling this before and after the engine hook.
   */
  private int length(){
    if(output_stream!=null)return output_length;
    if(output_buf==null)return 0;
    else return output_buf.length();
  }
  //--- プレフィクス出力管理メソッド
  public void setPrefix(String s){
    // Any earlier prefix is discarded rather than kept.
    resetPrefix();
    prefix=s;
  }
  public void appendPrefix(String s){
    // A null argument leaves the prefix unchanged; setPrefix("a") then appendPrefix("b") gives
    // "ab".
    if(prefix==null)prefix=s;
    else prefix=(s==null)?prefix:(prefix+s);
  }
  public void resetPrefix(){
    prefix=null;
  }
  //--- 内部状態取得メソッド群
  boolean isMath(){
    return math!=MATH_NONE;
  }
  boolean isMathImplicit(){
    return math==MATH_IMPL;
  }
  boolean isMathExplicit(){
    return math==MATH_EXPL;
  }
  int mathMode(){
    return math;
  }
  //--- 数式モード設定
  void setMathMode(int m){
    math=m;
  }
  //--- 数式モード制御メソッド群
  int mathEnter(int m){
    // Only the step out of MATH_NONE calls engineMathEnter; moving from MATH_IMPL to MATH_EXPL
    // just changes the level and emits nothing.
    int len=length();
    if(math==MATH_NONE)engineMathEnter();
    math=m;
    return length()-len;
  }
  int mathLeave(){
    int len=length();
    // Calling this outside math mode emits nothing and returns 0.
    if(math!=MATH_NONE){
      engineMathLeave();
      math=MATH_NONE;
    }
    return length()-len;
  }
  //--- 文字の出力メソッド群
  //  文字の有効性および数式モードを管理して文字を出力する，
  //  プレフィクスの制御を行う
  //  putc(char)  puts(String)
  public int putc(char c){
    int len=length();
    // The prefix is cleared before puts so the nested putc calls do not emit it again; with prefix
    // "  ", putc('x') emits "  x".
    if(EdbText.isValid(prefix)){
      String s=prefix;
      resetPrefix();
      puts(s);
    }
    enginePutc(c);
    return length()-len;
  }
  public int puts(String s){
    // A null string emits nothing, not even a pending prefix.
    if(s==null)return 0;
    int l=s.length();
    int len=length();
    for(int i=0;i<l;i++){
      putc(s.charAt(i));
    }
    return length()-len;
  }
  //--- テキスト文字の書き込みメソッド群
  //    テキスト文字は通常文字と違い，エスケープ文字があれば展開して出力する，
  //    通常文字はputc(char)/puts(String)で出力する
  public int textPutc(char c){
    // inside marks that an enclosing text call is running; only the outermost call (isave false)
    // closes math mode, so math opened by an engine stays open across the characters of one
    // textPuts.
    boolean isave=inside;
    int len=length();
    inside=true;
    engineTextPutc(c);
    if(!isave)mathLeave();
    inside=isave;
    return length()-len;
  }
  public int textPuts(String s){
    boolean isave=inside;
    int len=length();
    // Returns before inside is changed, so a null string leaves state untouched.
    if(s==null)return 0;
    inside=true;
    //----
    int l=s.length();
    for(int i=0;i<l;i++){
      char c=s.charAt(i);
      // A backslash with at least one following character starts an escape: EdbText.parse receives
      // the rest, reports each command through textParseListener, and its return value skips the
      // consumed characters; a trailing lone backslash is written as plain text.
      if(c=='\\'&&(i+1<l)){
        i+=EdbText.parse(s.substring(i+1),new textParseListener());
      } else {
        textPutc(c);
      }
    }
    //----
    if(!isave)mathLeave();
    inside=isave;
    return length()-len;
  }
  public int textPuts3(String l,String s,String t){
    int len=length();
    // l and t are written raw through puts, without escape expansion; only s goes through
    // textPuts.
    if(l!=null)puts(l);
    textPuts(s);
    if(t!=null)puts(t);
    return length()-len;
  }
  //--- コメントの出力
  public int putComment(String s){
    int len=length();
    enginePutComment(s);
    return length()-len;
  }
  //--- SMGの出力
  public int putSMGBegin(){
    // Each wrapper follows the same pattern: measure, call the engine hook, return the difference.
    int len=length();
    enginePutSMGBegin();
    return length()-len;
  }
  public int putSMGDelimiter(boolean v){
    int len=length();
    enginePutSMGDelimiter(v);
    return length()-len;
  }
  public int putSMGEnd(){
    int len=length();
    enginePutSMGEnd();
    return length()-len;
  }
  //--- GMSの出力
  public int putGMSBegin(){
    int len=length();
    enginePutGMSBegin();
    return length()-len;
  }
  public int putGMSDelimiter(boolean v){
    int len=length();
    enginePutGMSDelimiter(v);
    return length()-len;
  }
  public int putGMSEnd(){
    int len=length();
    enginePutGMSEnd();
    return length()-len;
  }
  //--- and区切りの出力
  public int putAND(){
    int len=length();
    enginePutAND();
    return length()-len;
  }
  //--- ヘッダの出力
  public int putDocumentHeader(String title){
    int len=length();
    enginePutDocumentHeader(title);
    return length()-len;
  }
  public int putDocumentTrailer(){
    int len=length();
    enginePutDocumentTrailer();
    return length()-len;
  }
  //--- リスト環境の制御
  public int listingBegin(boolean o){
    int len=length();
    engineListingBegin(o);
    return length()-len;
  }
  public int listingEnd(boolean o){
    int len=length();
    engineListingEnd(o);
    return length()-len;
  }
  public int listingItemBegin(String p){
    int len=length();
    engineListingItemBegin(p);
    return length()-len;
  }
  public int listingItemEnd(String p){
    int len=length();
    engineListingItemEnd(p);
    return length()-len;
  }
  //--- 色環境の制御
  public int colorBegin(int fgc){
    int len=length();
    engineColorBegin(fgc);
    return length()-len;
  }
  public int colorEnd(){
    int len=length();
    engineColorEnd();
    return length()-len;
  }
  //--- 下線環境の制御
  public int underlineBegin(){
    int len=length();
    engineUnderlineBegin();
    return length()-len;
  }
  public int underlineEnd(){
    int len=length();
    engineUnderlineEnd();
    return length()-len;
  }
  //--- 強調環境の制御
  public int boldBegin(){
    int len=length();
    engineBoldBegin();
    return length()-len;
  }
  public int boldEnd(){
    int len=length();
    engineBoldEnd();
    return length()-len;
  }
  //--- イタリック環境の制御
  public int italicBegin(){
    int len=length();
    engineItalicBegin();
    return length()-len;
  }
  public int italicEnd(){
    int len=length();
    engineItalicEnd();
    return length()-len;
  }
  //--- eoi環境の制御
  public int eoiBegin(int eid){
    int len=length();
    engineEOIBegin(eid);
    return length()-len;
  }
  public int eoiEnd(int eid){
    int len=length();
    engineEOIEnd(eid);
    return length()-len;
  }
  //********* エンジン出力関数群 ***********

  //--- 数式モード開始時処理
  public abstract void engineMathEnter();
  //--- 数式モード終了時処理
  public abstract void engineMathLeave();
  //--- 普通の文字を出力
  public abstract void enginePutc(char c);
  //--- テキスト文字を出力
  public abstract void engineTextPutc(char c);

  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  public abstract void engineTextParse(char cmd,String s);

  //--- コメントの出力
  public abstract void enginePutComment(String s);
  //--- SMGの出力
  public abstract void enginePutSMGBegin();
  public abstract void enginePutSMGDelimiter(boolean v);
  public abstract void enginePutSMGEnd();
  //--- GMSの出力
  public abstract void enginePutGMSBegin();
  public abstract void enginePutGMSDelimiter(boolean v);
  public abstract void enginePutGMSEnd();
  //--- and区切りの出力
  public abstract void enginePutAND();
  //--- ヘッダの出力
  public abstract void enginePutDocumentHeader(String title);
  public abstract void enginePutDocumentTrailer();
  //--- リスト環境の制御
  public abstract void engineListingBegin(boolean o);
  public abstract void engineListingEnd(boolean o);
  public abstract void engineListingItemBegin(String p);
  public abstract void engineListingItemEnd(String p);
  //--- 色環境の制御
  public abstract void engineColorBegin(int fgc);
  public abstract void engineColorEnd();
  //--- 下線環境の制御
  public abstract void engineUnderlineBegin();
  public abstract void engineUnderlineEnd();
  //--- 強調環境の制御
  public abstract void engineBoldBegin();
  public abstract void engineBoldEnd();
  //--- イタリック環境の制御
  public abstract void engineItalicBegin();
  public abstract void engineItalicEnd();
  //--- eoi環境の制御
  public abstract void engineEOIBegin(int eid);
  public abstract void engineEOIEnd(int eid);

  //--- 日付表示
  public int putDATE(EdbDate d,int fmt){
    int len=length();
    enginePutDATE(d,fmt);
    return length()-len;
  }
  public void enginePutDATE(EdbDate d,int fmt){
    textPuts(d.toText(fmt));
  }
  //--- 日付表示
  public int putDATE2(EdbDate date[],int fmt){
    int len=length();
    enginePutDATE2(date,fmt);
    return length()-len;
  }
  public void enginePutDATE2(EdbDate date[],int fmt){
    // Expects at least two elements, the start date and the end date.
    EdbDate f=date[0],t=date[1];
    // Nothing is written when both dates are unusable or when the end precedes the start.
    if(!f.isUsable()&&!t.isUsable())return;
    if(t.toDate()<f.toDate())return;
    int y0=f.year(),y1=t.year();
    int m0=f.month(),m1=t.month();
    String s="";
    switch(fmt){
    // Equal dates are written once; otherwise the end date switches to format 10 when both fall in
    // the same year.
    case 14:    //YYYY年M月{D日
      if(f.equals(t)){
        s=f.toText(14);
      } else {
        if(f.isUsable())s+=f.toText(14);
        s+="〜";
        if(t.isUsable())s+=t.toText((y0!=y1)?14:10);
      }
      break;
    case 15:      //YYYY年M月{DD日
      if(f.equals(t)){
        s=f.toText(15);
      } else {
        if(f.isUsable())s+=f.toText(15);
        s+="〜";
        // The end date uses format 15 when years differ, 11 when only months differ, and 9 within
        // the same month.
        if(t.isUsable()){
          if(y0!=y1)s+=t.toText(15);
          else if(m0!=m1)s+=t.toText(11);
          else s+=t.toText(9);
        }
      }
      break;
    case 4:     //YYYY--YYYY
      if(f.equals(t)){
        s=f.toText(4);
      } else {
        // Years are appended as plain numbers; start 2019 and end 2021 give "2019--2021".
        if(f.isUsable())s+=y0;
        if(y0!=y1)s+="--";
        if(t.isUsable())s+=y1;
      }
      break;
    case 6:     //YYYY.M--YYYY.M
      if(f.equals(t)){
        s=f.toText(6);
      } else {
        if(f.isUsable())s+=f.toText((y0!=y1)?6:2);
        s+="--";
        if(t.isUsable())s+=t.toText(6);
      }
      break;
    case 7:     //YYYY.M.D--M.D,YYYY
      if(f.equals(t)){
        s=f.toText(7);
      } else if(!t.isUsable()){
        s=f.toText(7);
        s+="--";
      } else {
        // The end date uses format 3 when months differ and 1 otherwise, and its year follows
        // after ", " through format 4.
        if(f.isUsable())s=f.toText(3); 
        s+="--";
        s+=t.toText((m0!=m1)?3:1);
        s+=", ";
        s+=t.toText(4);
      }
      break;
    case 12:    //在位年数表示
      if(f.equals(t)){
        s=f.toText(12);
      } else {
        // The same year gives e.g. "2020年"; otherwise "〜" joins the end date in format 12, or "年〜"
        // ends the text when the end date is unusable.
        if(f.isUsable())s+=y0;
        if(y0==y1)s+="年";
        else {
          if(t.isUsable())s+="〜"+t.toText(12);
          else s+="年〜";
        }
      }
      break;
    case 10:
    case 11:
    // Formats 10, 11 and any unlisted value join both dates' toString with "-".
    default:
      s=f.toString()+"-"+t.toString();
    }
    textPuts(s);
  }
  //--- ページ番号表示
  public int putPageNumber(String p[],boolean latin){
    int len=length();
    enginePutPageNumber(p,latin);
    return length()-len;
  }
  public void enginePutPageNumber(String p[],boolean latin){
    if(latin){
      // Latin style gives "p.5" for one page or "pp.5--7" for a range; otherwise "5頁" or "5〜7頁".
      if(p[0].equals(p[1]))textPuts3("p.",p[0],"");
      else {
        textPuts3("pp.",p[0],"--");
        textPuts(p[1]);
      }
    } else {
      if(p[0].equals(p[1]))textPuts3("",p[0],"頁");
      else {
        textPuts(p[0]);
        textPuts3("〜",p[1],"頁");
      }
    }
  }
  //--- 金額表示
  public int putMONETARY(double money,boolean latin){
    int len=length();
    enginePutMONETARY(money,latin);
    return length()-len;
  }
  public void enginePutMONETARY(double money,boolean latin){
    // The default-locale formatter always shows exactly one fraction digit.
    NumberFormat nf=NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);
    // The amount is in thousands of yen, so Latin style multiplies by 1000: 12.5 becomes
    // "12,500.0JYEN" in an English locale, against "12.5×千円".
    if(latin)textPuts(nf.format(money*1000.0)+"JYEN");
    else textPuts(nf.format(money)+"×千円");
  }
  //--- 電子メール表示
  public int putEMAIL(String s){
    int len=length();
    enginePutEMAIL(s);
    return length()-len;
  }
  public void enginePutEMAIL(String s){
    textPuts(s);
  }
  //--- URL表示
  public int putURL(String s){
    int len=length();
    enginePutURL(s);
    return length()-len;
  }
  public void enginePutURL(String s){
    textPuts(s);
  }
/************** エンジンクラス: jp.ac.ixteria.edb.doc.PLAIN/XML/HTML/TeX/RTF **************/

  //--- テキスト文字列解析リスナ
  class textParseListener extends EdbText.ParseListener {
    /**
     * Sends each parsed escape command to this instance's engine.
     */
    public void callback(char cmd,String s){
      EdbDoc.this.engineTextParse(cmd,s);
    }
  }

  static Class classForName(String className){
    try{
      return Class.forName(className);
    } catch(ClassNotFoundException e){
      // Rethrows the checked ClassNotFoundException as an unchecked Error that keeps the original
      // cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}

//-------------------------------------------------------------------------
//---- EOF
//-------------------------------------------------------------------------
