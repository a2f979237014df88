/*
 * Writes LaTeX source. Text characters are escaped, and a character whose TeX form is a math
 * command switches into implicit math mode, which the next ordinary character closes; explicit
 * math is opened and closed by escape commands. Citation parts such as SMG, GMS, AND, dates,
 * pages, email and URLs become \Edb macro calls. Document-tree containers become tabular,
 * sectioning and list environments, with a stack of table states so nested tables keep their own
 * column counts and cell positions, and attribute decorations open after a container's start and
 * close before its end.
 */
package jp.ac.ixteria.edb.doc;

import java.util.ArrayDeque;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbText;

//------------------------------------------------------------------
// TeXエンジン
//------------------------------------------------------------------
public class TeX extends EdbDocSpi {
  //--- DML名
  public String engineGetDML(){
    return "TeX";
  }
  //--- 数式モード開始時処理
  public void engineMathEnter(){
    putc('$');
  }
  //--- 数式モード終了時処理
  public void engineMathLeave(){
    putc('$');
  }
  //--- 普通の文字を出力
  public void enginePutc(char c){
    // Checks lastc before writing: a space goes between two dollar signs so they are not read as
    // display math, and between ? or ! and a backquote so TeX does not form the inverted-mark
    // ligatures.
    if(lastc=='$'&&c=='$')append(' ');
    else if(lastc=='?'&&c=='`')append(' ');
    else if(lastc=='!'&&c=='`')append(' ');
    lastc=c;
    append(c);
  }
  //--- テキスト文字を出力
  public void engineTextPutc(char c){
    // Implicit math opened for an earlier math-only character ends as soon as an ordinary text
    // character arrives, before that character is escaped.
    if(isMathImplicit())mathLeave();
    switch(c){
    case '&':    puts("\\&");break;
    case '$':    puts("\\$");break;
    case '%':    puts("\\%");break;
    case '#':    puts("\\#");break;
    case '_':    puts("\\_");break;
    case '{':    puts("\\{");break;
    case '}':    puts("\\}");break;
    // Characters without a text-mode form become a small inline formula outside math and print
    // plainly inside it, so < outside math becomes {$<$}.
    case '<':    puts((isMath())?"<":"{$<$}");break;
    case '>':    puts((isMath())?">":"{$>$}");break;
    case '\\':   puts((isMath())?"\\backslash{}":"{$\\backslash$}");break;
    case '^':    puts((isMath())?"\\hat{}":"\\^{}");break;
    case '~':    puts((isMath())?"\\tilde{}":"\\~{}");break;
    case ' ':
      // A space after a period becomes a control space outside math, so TeX uses an interword
      // space instead of an end-of-sentence space.
      if(!isMath()&&lastc=='.')putc('\\');
      putc(' ');	
      break;
    default:
      // Other characters go through EdbText's TeX table: an invalid result prints the character
      // itself; a result starting with $ is a math command, entering implicit math if needed and
      // printing the rest with {}; a result starting with a backslash is a text command, printed
      // outside math and re-entering math only when it had been explicit; any other result prints
      // as is.
      String u=edbtext.ccUnicodeToTeX(c);
      if(!EdbText.isValid(u))putc(c);
      else if(u.charAt(0)=='$'){
        if(!isMath())mathEnter(MATH_IMPL);
        puts(u.substring(1)+"{}");
      }
      else if(u.charAt(0)=='\\'){
        int msave=mathMode();
        mathLeave();
        puts(u+"{}");
        if(msave==MATH_EXPL)mathEnter(msave);
      } else puts(u);
    }
  }
  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  public void engineTextParse(char cmd,String s){
    // An invalid argument returns; braces, backslash and L also run the code below but match no
    // further command. C follows the same dollar and backslash rule as engineTextPutc, except that
    // its plain case also gets {}.
    if(cmd=='{'||cmd=='}'||cmd=='\\')textPutc(cmd);
    else if(cmd=='L')puts("\\\\");
    else if(!EdbText.isValid(s))return;
    int msave=mathMode();
    if(cmd=='C'){
      String d=edbtext.ccNameToTeX(s);
      if(d.charAt(0)=='$'){
        if(!isMath())mathEnter(MATH_IMPL);
        puts(d.substring(1)+"{}");
      } else if(d.charAt(0)=='\\'){
        mathLeave();
        puts(d+"{}");
        if(msave==MATH_EXPL)mathEnter(msave);
      }
      else puts(d+"{}");
    }
    else if(cmd=='M'){
      // Outside math the argument prints in explicit math and the mode is then set to implicit, so
      // the next ordinary character ends the formula through mathLeave. Inside explicit math the
      // argument becomes upright text in an \mbox, with the mode set to none while it prints and
      // restored after. Inside implicit math the argument prints in explicit mode and the saved
      // mode is restored.
      if(!isMath()){
        mathEnter(MATH_EXPL);
        textPuts(s);
        mathEnter(MATH_IMPL);
      }
      else if(isMathExplicit()){
        puts("\\mbox{");
        setMathMode(MATH_NONE);
        textPuts(s);
        mathLeave();
        puts("}");
        setMathMode(msave);
      } else {
        mathEnter(MATH_EXPL);
        textPuts(s);
        setMathMode(msave);
      }
    }
    else if(cmd=='_'){
      // Subscripts and superscripts print their argument in explicit math inside a brace group;
      // when the text was outside math, the mode afterward is implicit, so the formula stays open
      // until the next ordinary character.
      if(!isMath())msave=MATH_IMPL;
      mathEnter(MATH_EXPL);
      textPuts3("{",s,"}");
      setMathMode(msave);
    }
    else if(cmd=='^'){
      if(!isMath())msave=MATH_IMPL;
      mathEnter(MATH_EXPL);
      textPuts3("^{",s,"}");
      setMathMode(msave);
    }
    else if(cmd=='P'){
      textPuts(s);
    }
    else if(cmd=='N')textPuts3("{\\itshape ",s,"}");
    else if(cmd=='D')textPuts3("\\EdbDelete{",s,"}");
    else if(cmd=='I')textPuts3("\\EdbInsert{",s,"}");
  }
  //--- コメントの出力
  public void enginePutComment(String s){
    // Comments become TeX comment lines led by a percent sign.
    puts("% "+s+"\n");
  }
  //--- SMGの出力
  public void enginePutSMGBegin(){
    puts("\\EdbSMG{");
  }
  /**
   * The delimiter ignores v and always closes one argument and opens the next, so parts a and b
   * give \EdbSMG{a}{b}.
   */
  public void enginePutSMGDelimiter(boolean v){
    puts("}{");
  }
  public void enginePutSMGEnd(){
    puts("}");
  }
  //--- GMSの出力
  public void enginePutGMSBegin(){
    puts("\\EdbGMS{");
  }
  public void enginePutGMSDelimiter(boolean v){
    puts("}{");
  }
  public void enginePutGMSEnd(){
    puts("}");
  }
  //--- and区切りの出力
  public void enginePutAND(){
    puts("\\EdbAND ");
  }
  //--- ヘッダの出力
  public void enginePutDocumentHeader(String title){
    // The title is written as a TeX comment line, escaped like text.
    textPuts3("% ",title,"\n");
  }
  public void enginePutDocumentTrailer(){
  }
  //--- リスト環境の制御
  public void engineListingBegin(boolean o){
    puts((o)?"\\begin{enumerate}%\n":"\\begin{itemize}%\n");
  }
  public void engineListingEnd(boolean o){
    puts((o)?"\\end{enumerate}%\n":"\\end{itemize}%\n");
  }
  public void engineListingItemBegin(String s){
    // A valid label becomes the optional item label; otherwise an empty group follows \item.
    if(EdbText.isValid(s)) textPuts3("\\item[",s,"] ");
    else puts("\\item{} ");
  }
  public void engineListingItemEnd(String p){
    puts("\n");
  }
  //--- 色環境の制御
  public void engineColorBegin(int fgc){
  }
  public void engineColorEnd(){
  }
  //--- 下線環境の制御
  public void engineUnderlineBegin(){
    puts("\\underline{");
  }
  public void engineUnderlineEnd(){
    puts("}");
  }
  //--- 強調環境の制御
  public void engineBoldBegin(){
    puts("{\\bfseries ");
  }
  public void engineBoldEnd(){
    puts("}");
  }
  //--- イタリック環境の制御
  public void engineItalicBegin(){
    puts("{\\itshape ");
  }
  public void engineItalicEnd(){
    puts("}");
  }
  //--- eoi環境の制御
  public void engineEOIBegin(int eid){
    puts("\\underline{");
  }
  public void engineEOIEnd(int eid){
    puts("}");
  }
  //--- 日付表示
  public void enginePutDATE(EdbDate d,int fmt){
    // The date's toString form is escaped as text and wrapped in \EdbDate.
    puts("\\EdbDate{");
    textPuts(d.toString());
    puts("}");
  }
  //--- ページ番号表示
  public void enginePutPageNumber(String p[],boolean latin){
    // Both page numbers are always passed, even when equal, as two arguments of \EdbPage.
    textPuts3("\\EdbPage{",p[0],"}");
    textPuts3("{",p[1],"}");
  }
  //--- 電子メール表示
  public void enginePutEMAIL(String s){
    // The first argument escapes only % and # with replaceAll, so a%b#c becomes a\%b\#c; the
    // second argument is the same address escaped as ordinary text.
    puts("\\EdbEMAIL{"+s.replaceAll("%","\\\\%").replaceAll("#","\\\\#")+"}{");
    textPuts(s);
    puts("}");
  }
  //--- URL表示
  public void enginePutURL(String s){
    puts("\\EdbURL{"+s.replaceAll("%","\\\\%").replaceAll("#","\\\\#")+"}{");
    textPuts(s);
    puts("}");
  }

  //------------------------------------------------------------------
  // 文書ツリーの出力
  //------------------------------------------------------------------
  // 出力中の表の列数とセルの番号 (入れ子の表のため積む)
  private ArrayDeque<int[]> tables=new ArrayDeque<int[]>();
  public void enginePrint(EdbDoc.Content con){
    // 表の題名は出さない
    if(con instanceof EdbDoc.Container&&((EdbDoc.Container)con).getType()==EdbDoc.CT.TableTitle)return;
    // Caption containers return early and are never passed to super.enginePrint.
    super.enginePrint(con);
  }
  public void engineContainerBegin(EdbDoc.Container con){
    EdbDoc.CT type=con.getType();
    if(type==EdbDoc.CT.NewLine)puts("\\\\\n");
    else if(type==EdbDoc.CT.NewPage)puts("\\newpage\n");
    else if(type==EdbDoc.CT.Table){
      int cols=con.countColumns();
      // Each entry is {column count, cells so far in this row}; a row start resets the index and
      // each cell post-increments it, so only cells after the first get a leading &, e.g. three
      // cells give {a} & {b} & {c}.
      tables.push(new int[]{cols,0});
      // Every column is left aligned in the preamble, e.g. lll for three columns; cells with other
      // alignment override it through \multicolumn.
      puts("\\begin{tabular}{"+"l".repeat(cols)+"}\n");
    }
    else if(type==EdbDoc.CT.TableRow&&!tables.isEmpty())tables.peek()[1]=0;
    else if(type==EdbDoc.CT.Cell&&!tables.isEmpty()){
      // セルは{}で囲む。複数列にまたがるか左寄せ以外なら\multicolumn
      if(tables.peek()[1]++>0)puts(" & ");
      String a=cellAlign(con);
      // A cell that spans columns or is not left aligned uses \multicolumn with its span and
      // alignment, e.g. a centered single cell opens \multicolumn{1}{c}{; either form opens one
      // brace that engineContainerEnd closes.
      if(con.getColSpan()>1||!a.equals("l"))puts("\\multicolumn{"+con.getColSpan()+"}{"+a+"}{");
      else puts("{");
      if(con.hasAttribute(EdbDoc.CellType.Header))puts("\\bfseries ");
    }
    else if(type==EdbDoc.CT.Heading){
      int l=con.getLevel();
      // Level 1 and below map to \section*, 2 and 3 to the sub levels and deeper levels to
      // \paragraph*, all unnumbered.
      puts((l<=1)?"\\section*{":(l==2)?"\\subsection*{":(l==3)?"\\subsubsection*{":"\\paragraph*{");
    }
    else if(type==EdbDoc.CT.UnorderedList)puts("\\begin{itemize}\n");
    else if(type==EdbDoc.CT.DefinitionList)puts("\\begin{description}\n");
    else if(type==EdbDoc.CT.ListItem)puts("\\item ");
    else if(type==EdbDoc.CT.DefinitionTerm)puts("\\item[");
    // Decorations open after the structural markup so their groups sit inside it, e.g. inside a
    // cell's brace.
    engineDecorationBegin(con);
  }
  public void engineContainerEnd(EdbDoc.Container con){
    // Decorations close first, mirroring engineContainerBegin, so their braces end before the
    // cell's or heading's closing brace.
    engineDecorationEnd(con);
    EdbDoc.CT type=con.getType();
    if(type==EdbDoc.CT.Table){
      puts("\\end{tabular}\n");
      // Popping restores the enclosing table's column count and cell index when a nested table
      // ends.
      tables.pop();
    }
    else if(type==EdbDoc.CT.TableHead)puts("\\hline\n");
    else if(type==EdbDoc.CT.TableRow&&!tables.isEmpty())puts(" \\\\\n");
    else if(type==EdbDoc.CT.Cell&&!tables.isEmpty())puts("}");
    else if(type==EdbDoc.CT.Heading)puts("}\n");
    else if(type==EdbDoc.CT.Paragraph)puts("\n\n");
    else if(type==EdbDoc.CT.UnorderedList)puts("\\end{itemize}\n");
    else if(type==EdbDoc.CT.DefinitionList)puts("\\end{description}\n");
    else if(type==EdbDoc.CT.DefinitionTerm)puts("] ");
    else if(type==EdbDoc.CT.Division||type==EdbDoc.CT.ListItem||type==EdbDoc.CT.DefinitionDescription){
      // A newline is added only when the last character written was not already one, so no blank
      // line appears that TeX would read as a paragraph break.
      if(lastc!='\n')puts("\n");
    }
  }
  //--- セルの列指定
  private static String cellAlign(EdbDoc.Container con){
    // Right wins over center when both are present; anything else is left.
    if(con.hasAttribute(EdbDoc.TextAlign.Right)||con.hasAttribute(EdbDoc.CellAlign.Right))return "r";
    if(con.hasAttribute(EdbDoc.TextAlign.Center)||con.hasAttribute(EdbDoc.CellAlign.Center))return "c";
    return "l";
  }
  //--- 文字の飾りは{\bfseries ...}などのグループ
  public void engineDecorationBegin(EdbDoc.Content con){
    for(EdbDoc.AttributeSpi a:con.getAttributes()){
      String s=decoration(a);
      if(s!=null)puts(s);
    }
  }
  public void engineDecorationEnd(EdbDoc.Content con){
    for(EdbDoc.AttributeSpi a:con.getAttributes()){
      // Each recognized decoration opens exactly one brace, so one closing brace per recognized
      // attribute balances engineDecorationBegin regardless of order, as long as the attribute
      // list is the same in both calls.
      if(decoration(a)!=null)puts("}");
    }
  }
  private static String decoration(EdbDoc.AttributeSpi a){
    if(a==EdbDoc.TextWeight.Bold)return "{\\bfseries ";
    if(a==EdbDoc.TextShape.Italic)return "{\\itshape ";
    if(a==EdbDoc.TextDecoration.Underline)return "\\underline{";
    if(a instanceof EdbDoc.TextSize){
      // Percent sizes map to LaTeX size switches by thresholds: 70 or less gives \scriptsize, 90
      // gives \small, 110 gives \large, and above 150 gives \LARGE.
      double p=((EdbDoc.TextSize)a).getPercent();
      return (p<=70)?"{\\scriptsize ":(p<=80)?"{\\footnotesize ":(p<=95)?"{\\small ":(p<=100)?"{\\normalsize ":
        (p<=120)?"{\\large ":(p<=150)?"{\\Large ":"{\\LARGE ";
    }
    return null;
  }
}
