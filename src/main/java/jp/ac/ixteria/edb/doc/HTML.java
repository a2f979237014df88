/*
 * Renders the engine's text stream and document tree as HTML. Character output escapes markup
 * characters, two-character escape commands become inline tags, and the style and list hooks wrap
 * text in fixed tag pairs. For the document tree, engineContainerBegin and engineContainerEnd
 * derive one tag name per container from tagName and build its attribute string with attributes,
 * so an element opened in one call is closed with the same name in the other. The nested Attr,
 * Style, Tag, Text and RawText types and the factory methods build content marked with the same
 * DML name that engineGetDML reports.
 */
package jp.ac.ixteria.edb.doc;

import java.io.File;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbText;

//------------------------------------------------------------------
// HTMLエンジン
//------------------------------------------------------------------
public class HTML extends EdbDocSpi {
  //--- DML名
  public String engineGetDML(){
    return "HTML";
  }
  //--- 数式モード開始時処理
  public void engineMathEnter(){
    // Math mode maps to a var element; engineMathLeave writes the matching end tag.
    puts("<var>");
  }
  //--- 数式モード終了時処理
  public void engineMathLeave(){
    puts("</var>");
  }
  //--- 普通の文字を出力
  public void enginePutc(char c){
    // lastc records the last character written; unlike the TeX engine's version, no character
    // pairs are separated here.
    lastc=c;
    append(c);
  }
  //--- テキスト文字を出力
  public void engineTextPutc(char c){
    // Escapes &, <, > and the double quote as entity references, and turns a newline into a br tag
    // followed by the newline so breaks show in the browser; every other character goes to putc
    // unchanged. The single quote is left as is here, unlike in attrEscape.
    switch(c){
    case '&':    puts("&amp;");break;
    case '<':    puts("&lt;");break;
    case '>':    puts("&gt;");break;
    case '"':    puts("&quot;");break;
    case '\n':   puts("<br>\n");break;
    default:   putc(c);break;
    }
  }
  //--- テキストエスケープシーケンスの取得(2文字コマンド)
  //   {,},\はそのまま文字として出力する
  public void engineTextParse(char cmd,String s){
    if(cmd=='{'||cmd=='}'||cmd=='\\')textPutc(cmd);
    else if(cmd=='L')puts("<br>");
    else if(!EdbText.isValid(s))return;
    else if(cmd=='C')puts(edbtext.ccNameToHTML(s));
    else if(cmd=='M'){
      // Outside math the argument is wrapped in explicit math, giving a var element around it.
      // Inside math the current mode is saved, math is left so the argument prints as plain text,
      // and the saved mode is then re-entered.
      if(!isMath()){
        mathEnter(MATH_EXPL);
        textPuts(s);
        mathLeave();
      } else {
        int msave=mathMode();
        mathLeave();
        textPuts(s);
        mathEnter(msave);
      }
    }
    else if(cmd=='_')textPuts3("<sub>",s,"</sub>");
    else if(cmd=='^')textPuts3("<sup>",s,"</sup>");
    else if(cmd=='P'){
      // The picture id is escaped with attrEscape because it goes into both the src query and the
      // alt text, where the alt text repeats the escape command with its backslash and braces.
      String a=attrEscape(s);
      puts("<img src=\"/cgi-bin/edb_browse?ACT=PICTURE&EID="+a+"\" alt=\"\\P{"+a+"}\" height=\"32\" align=\"top\">");
    }
    else if(cmd=='N')textPuts3("<i>",s,"</i>");
    else if(cmd=='D')textPuts3("<s>",s,"</s>");
    else if(cmd=='I')textPuts3("<i>",s,"</i>");
  }
  //--- 属性値用の文字参照変換
  private static String attrEscape(String s){
    // Builds the escaped copy one character at a time; besides the four text entities, the single
    // quote becomes &#39; so the result fits inside either kind of quoted attribute. For input
    // a"b'c the result is a&quot;b&#39;c; an empty string returns empty.
    StringBuffer b=new StringBuffer();
    int l=s.length();
    for(int i=0;i<l;i++){
      char c=s.charAt(i);
      switch(c){
      case '&':    b.append("&amp;");break;
      case '<':    b.append("&lt;");break;
      case '>':    b.append("&gt;");break;
      case '"':    b.append("&quot;");break;
      case '\'':   b.append("&#39;");break;
      default:   b.append(c);break;
      }
    }
    return b.toString();
  }
  //--- コメントの出力
  public void enginePutComment(String s){
    // The comment text goes between the comment markers unescaped, with no space before the
    // closing marker.
    puts("<!-- "+s+"-->\n");
  }
  //--- SMGの出力
  public void enginePutSMGBegin(){
  }
  public void enginePutSMGDelimiter(boolean v){
    // SMG and GMS groups have no markup of their own; the delimiter writes a single space only
    // when v is true, otherwise the parts run together.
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
    puts(" <i>and</i> ");
  }
  //--- ヘッダの出力
  public void enginePutDocumentHeader(String title){
    // Writes a full head with a UTF-8 content-type meta tag; only the title passes through
    // textPuts3, so its characters are escaped while the surrounding tags stay raw. The body
    // opened here is closed by enginePutDocumentTrailer.
    puts("<html>\n");
    puts("<head>\n");
    puts("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
    textPuts3("<title>",title,"</title>\n");
    puts("</head>\n");
    puts("<body>\n");
  }
  public void enginePutDocumentTrailer(){
    puts("</body>\n");
    puts("</html>\n");
  }
  //--- リスト環境の制御
  public void engineListingBegin(boolean o){
    // o selects an ordered list, and the same flag must reach engineListingEnd to close the
    // matching tag; item labels are ignored.
    puts((o)?"<ol>\n":"<ul>\n");
  }
  public void engineListingEnd(boolean o){
    puts((o)?"</ol>\n":"</ul>\n");
  }
  public void engineListingItemBegin(String p){
    puts("<li>");
  }
  public void engineListingItemEnd(String p){
    puts("</li>\n");
  }
  //--- 色環境の制御
  public void engineColorBegin(int fgc){
    // Only the low 24 bits are used; the hex string is left-padded with zeros and its last six
    // digits kept. For fgc 0xff, toHexString gives ff, the padded string ends in 0000ff, and the
    // style becomes color:#0000ff.
    String s="00000000"+Integer.toHexString(fgc&0xffffff);
    puts("<font style=\"color:#"+s.substring(s.length()-6)+"\">");
  }
  public void engineColorEnd(){
    puts("</font>");
  }
  //--- 下線環境の制御
  public void engineUnderlineBegin(){
    puts("<u>");
  }
  public void engineUnderlineEnd(){
    puts("</u>");
  }
  //--- 強調環境の制御
  public void engineBoldBegin(){
    puts("<b>");
  }
  public void engineBoldEnd(){
    puts("</b>");
  }
  //--- イタリック環境の制御
  public void engineItalicBegin(){
    puts("<i>");
  }
  public void engineItalicEnd(){
    puts("</i>");
  }
  //--- eoi環境の制御
  public void engineEOIBegin(int eid){
    puts("<u>");
  }
  public void engineEOIEnd(int eid){
    puts("</u>");
  }

  //------------------------------------------------------------------
  // 文書ツリーの出力
  //------------------------------------------------------------------
  public void engineTextPrint(EdbDoc.Text text){
    // The span is written only when the text has attributes, and the closing tag uses the same
    // test, so both tags pair. RawText content is copied verbatim, while ordinary text is escaped
    // through textPuts.
    String attrs=attributes(text);
    if(attrs.length()>0)puts("<span"+attrs+">");
    if(text instanceof EdbDoc.RawText)puts(text.getText().toString());
    else textPuts(text.getText().toString());
    if(attrs.length()>0)puts("</span>");
  }
  public void engineContainerBegin(EdbDoc.Container con){
    // A NewLine container emits a self-closed line break and nothing more; engineContainerEnd
    // returns early for the same type, so no end tag follows.
    if(con.getType()==EdbDoc.CT.NewLine){
      puts("<br />");
      return;
    }
    String tag=tagName(con);
    // Containers with no tag name, such as unmapped types or an untyped container without
    // attributes, produce no markup; engineContainerEnd makes the same test and writes no end tag.
    if(tag==null)return;
    puts("<"+tag+attributes(con));
    // Void elements without content self-close here and are skipped by engineContainerEnd, so an
    // image renders as a single img tag with its src and no end tag.
    if(isEmptyElement(con,tag))puts(" />");
    else puts(">");
    // A newline after the opening tag of tables, table sections, rows and list containers puts
    // each child row or item on its own line.
    if(con.getType()==EdbDoc.CT.Table||con.getType()==EdbDoc.CT.TableHead||con.getType()==EdbDoc.CT.TableBody
       ||con.getType()==EdbDoc.CT.TableRow||con.getType()==EdbDoc.CT.UnorderedList||con.getType()==EdbDoc.CT.DefinitionList)
      puts("\n");
  }
  public void engineContainerEnd(EdbDoc.Container con){
    if(con.getType()==EdbDoc.CT.NewLine)return;
    String tag=tagName(con);
    // After the end tag a newline follows, except for untyped containers (including every Tag),
    // Block spans, cells and links, which stay inline with their neighbors.
    if(tag!=null&&!isEmptyElement(con,tag)){
      puts("</"+tag+">");
      // ブロック要素の後は改行
      if(con.getType()!=null&&con.getType()!=EdbDoc.CT.Block&&con.getType()!=EdbDoc.CT.Cell&&con.getType()!=EdbDoc.CT.Link)puts("\n");
    }
  }
  //--- 要素の種類からタグ名
  private static String tagName(EdbDoc.Container con){
    // A Tag always uses its own name; other containers map by type, an untyped one becoming a span
    // only when it has attributes.
    if(con instanceof Tag)return ((Tag)con).name;
    EdbDoc.CT type=con.getType();
    if(type==null)return (attributes(con).length()>0)?"span":null;
    switch(type){
    case Division:      return "div";
    case Block:         return "span";
    case Paragraph:     return "p";
    // The heading tag is built from the level, so level 2 gives h2.
    case Heading:       return "h"+con.getLevel();
    case Table:         return "table";
    case TableTitle:    return "caption";
    case TableHead:     return "thead";
    case TableBody:     return "tbody";
    case TableRow:      return "tr";
    // A cell carrying the header cell type becomes th, any other cell td.
    case Cell:          return con.hasAttribute(EdbDoc.CellType.Header)?"th":"td";
    case UnorderedList: return "ul";
    case DefinitionList: return "dl";
    case ListItem:      return "li";
    case DefinitionTerm: return "dt";
    case DefinitionDescription: return "dd";
    case Link:          return "a";
    case Image:         return "img";
    default:            return null;
    }
  }
  //--- 中身を持たない要素
  private static boolean isEmptyElement(EdbDoc.Container con,String tag){
    // Only img, input, br and hr qualify, and only while the container has no content; calling
    // this from both begin and end keeps the self-closing choice consistent.
    return !con.hasContent()&&(tag.equals("img")||tag.equals("input")||tag.equals("br")||tag.equals("hr"));
  }
  //--- 要素の属性 (HTML.Attrは属性，それ以外はstyle)
  private static String attributes(EdbDoc.Content con){
    // Returns attributes each led by a space, or an empty string when there are none, which is
    // what callers test. Source, span counts and Attr values become real attributes; style-like
    // settings and the colors collect into one style attribute appended last. For
    // Style.Display_none plus foreground color red the result is style="display:none;color:red;"
    // with a leading space.
    StringBuffer b=new StringBuffer();
    StringBuffer style=new StringBuffer();
    if(con instanceof EdbDoc.Container){
      EdbDoc.Container c=(EdbDoc.Container)con;
      if(c.getType()==EdbDoc.CT.Image&&c.getSource()!=null)b.append(" src=\""+attrEscape(c.getSource())+"\"");
      if(c.getType()==EdbDoc.CT.Link&&c.getSource()!=null)b.append(" href=\""+attrEscape(c.getSource())+"\"");
      // A span of 1 is the default and is omitted, so only values above 1 are written.
      if(c.getRowSpan()>1)b.append(" rowspan=\""+c.getRowSpan()+"\"");
      if(c.getColSpan()>1)b.append(" colspan=\""+c.getColSpan()+"\"");
    }
    for(EdbDoc.AttributeSpi a:con.getAttributes())appendAttribute(b,style,a);
    if(con.getFGC()!=null)style.append("color:"+con.getFGC()+";");
    if(con.getBGC()!=null)style.append("background-color:"+con.getBGC()+";");
    // The whole style string is escaped once here, so Style values need no escaping of their own,
    // while Attr values are escaped one by one in appendAttribute.
    if(style.length()>0)b.append(" style=\""+attrEscape(style.toString())+"\"");
    return b.toString();
  }
  private static void appendAttribute(StringBuffer b,StringBuffer style,EdbDoc.AttributeSpi a){
    if(a instanceof Attr)b.append(" "+((Attr)a).name+"=\""+attrEscape(((Attr)a).value.toString())+"\"");
    else if(a instanceof Style)style.append(((Style)a).name+":"+((Style)a).value+";");
    else if(a instanceof EdbDoc.TextAlign||a instanceof EdbDoc.CellAlign){
      // Alignment names are lowercased: top, middle and bottom become vertical-align, anything
      // else text-align, with both mapped to justify. TableWidth is written as a percentage, and
      // an attribute matching no branch adds nothing.
      String s=a.toString().toLowerCase();
      if(s.equals("top")||s.equals("middle")||s.equals("bottom"))style.append("vertical-align:"+s+";");
      else style.append("text-align:"+(s.equals("both")?"justify":s)+";");
    }
    else if(a instanceof EdbDoc.TextSize)style.append("font-size:"+((EdbDoc.TextSize)a).getSize()+";");
    else if(a instanceof EdbDoc.TextWeight)style.append("font-weight:"+a.toString().toLowerCase()+";");
    else if(a==EdbDoc.TextShape.Italic)style.append("font-style:italic;");
    else if(a==EdbDoc.TextDecoration.Underline)style.append("text-decoration:underline;");
    else if(a==EdbDoc.Attribute.NoWrap)style.append("white-space:nowrap;");
    else if(a instanceof EdbDoc.TableWidth)style.append("width:"+((EdbDoc.TableWidth)a).getWidth()+"%;");
  }

  //------------------------------------------------------------------
  // HTMLだけで出力する要素と属性
  //------------------------------------------------------------------
  /**
   * HTMLの属性 (name="value")
   */
  public static class Attr implements EdbDoc.Attribute {
    /**
     * Shared constant instances for common attributes; the factory methods below create a new Attr
     * on each call.
     */
    public static final Attr Checked=new Attr("checked","checked");
    public static final Attr Disabled=new Attr("disabled","disabled");
    public static final Attr Target_blank=new Attr("target","_blank");
    public static final Attr Width_p100=new Attr("width","100%");
    public static final Attr Class_contents=v_class("contents");
    public static final Attr Class_infoBox=v_class("infoBox");
    public static final Attr Class_cautionBox=v_class("cautionBox");
    String name;
    CharSequence value;
    public Attr(String name,CharSequence value){
      this.name=name;
      // A null value is stored as an empty string, so appendAttribute writes an empty quoted value
      // instead of failing on toString.
      this.value=(value==null)?"":value;
    }
    public static Attr v_alt(CharSequence s){ return new Attr("alt",s); }
    public static Attr v_class(CharSequence s){ return new Attr("class",s); }
    public static Attr v_height(CharSequence s){ return new Attr("height",s); }
    public static Attr v_id(CharSequence s){ return new Attr("id",s); }
    public static Attr v_name(CharSequence s){ return new Attr("name",s); }
    public static Attr v_onclick(CharSequence s){ return new Attr("onclick",s); }
    /**
     * The number is converted to decimal text, so v_size(20) yields size with value 20.
     */
    public static Attr v_size(int n){ return new Attr("size",""+n); }
    public static Attr v_target(CharSequence s){ return new Attr("target",s); }
    public static Attr v_title(CharSequence s){ return new Attr("title",s); }
    /**
     * Uses the character sequence of an EdbDoc.Text as the title value; it is escaped later in
     * appendAttribute.
     */
    public static Attr v_title(EdbDoc.Text t){ return new Attr("title",t.getText()); }
    public static Attr v_type(CharSequence s){ return new Attr("type",s); }
    public static Attr v_value(CharSequence s){ return new Attr("value",s); }
    public static Attr v_width(CharSequence s){ return new Attr("width",s); }
  }

  /**
   * HTMLのスタイル (style="name:value")
   */
  public static class Style implements EdbDoc.Attribute {
    /**
     * Style entries are merged into the element's single style attribute as name:value; pairs
     * rather than written as attributes of their own.
     */
    public static final Style Border_none=new Style("border","none");
    public static final Style Display_block=new Style("display","block");
    public static final Style Display_inline=new Style("display","inline");
    public static final Style Display_inlineBlock=new Style("display","inline-block");
    public static final Style Display_inlineTable=new Style("display","inline-table");
    public static final Style Display_none=new Style("display","none");
    public static final Style TextIndent_1em=new Style("text-indent","1em");
    public static final Style Width_p100=new Style("width","100%");
    String name;
    String value;
    public Style(String name,String value){
      this.name=name;
      this.value=value;
    }
    public static Style v_float(String s){ return new Style("float",s); }
    public static Style v_height(String s){ return new Style("height",s); }
    public static Style v_width(String s){ return new Style("width",s); }
  }

  /**
   * 任意のHTML要素
   */
  public static class Tag extends EdbDoc.Container {
    String name;
    public Tag(String name,EdbDoc.AttributeSpi... attrs){
      // The null type makes tagName use this Tag's name and keeps engineContainerEnd from writing
      // a newline after its end tag.
      super((EdbDoc.CT)null,attrs);
      this.name=name;
      // limitDML marks the element with the same DML name this engine returns from engineGetDML.
      limitDML("HTML");
    }
  }

  /**
   * HTMLだけで出力する文字列要素
   */
  public static class Text extends EdbDoc.Text {
    /**
     * NewLine is a NewLine container rather than text, so it renders as a self-closed line break
     * through engineContainerBegin.
     */
    public static final EdbDoc.Content NewLine=new EdbDoc.Container(EdbDoc.CT.NewLine).limitDML("HTML");
    public static final EdbDoc.Content Space=new Text(" ");
    public Text(CharSequence s){
      super(s);
      limitDML("HTML");
    }
  }

  /**
   * HTMLだけで出力する生の文字列要素
   */
  public static class RawText extends EdbDoc.RawText {
    /**
     * RawText content is written without escaping by engineTextPrint, so these entity and tag
     * strings reach the output as markup.
     */
    public static final EdbDoc.Content NBSpace=new RawText("&nbsp;");
    public static final EdbDoc.Content NewLine=new RawText("<br />");
    public static final EdbDoc.Content Space=new RawText(" ");
    public RawText(CharSequence s){
      super(s);
      limitDML("HTML");
    }
  }

  /**
   * 水平線
   */
  public static final EdbDoc.Content HorizontalRule=new Tag("hr");

  /**
   * ボタン
   */
  public static Tag createInput_button(EdbDoc.Text label,EdbDoc.AttributeSpi... attrs){
    // The label text becomes the button's value attribute; see createInput.
    return createInput("button",label,attrs);
  }
  /**
   * 送信ボタン
   */
  public static Tag createInput_submit(EdbDoc.Text label,EdbDoc.AttributeSpi... attrs){
    return createInput("submit",label,attrs);
  }
  /**
   * 隠し項目
   */
  public static Tag createInput_hidden(String name,EdbDoc.Text value){
    // Hidden fields carry only the name attribute besides type and value; no other attributes can
    // be added here.
    return createInput("hidden",value,Attr.v_name(name));
  }
  private static Tag createInput(String type,EdbDoc.Text value,EdbDoc.AttributeSpi... attrs){
    // Type and value come first, then the caller's attributes; the input has no content, so
    // isEmptyElement makes it self-close.
    Tag tag=new Tag("input",Attr.v_type(type),Attr.v_value(value.getText()));
    tag.add(attrs);
    return tag;
  }
  /**
   * JavaScriptファイルの読み込み
   */
  public static Tag createJavaScript(File file){
    // The file path is the src value; script is not in the void-element list, so it renders with
    // an explicit end tag even without content.
    return new Tag("script",Attr.v_type("text/javascript"),new Attr("src",file.getPath()));
  }
  /**
   * JavaScript (各行を改行でつなぐ)
   */
  public static Tag createJavaScript(String... lines){
    Tag tag=new Tag("script",Attr.v_type("text/javascript"));
    // The lines are joined with newlines into one raw text child, so the script body is written
    // unescaped.
    tag.add(new EdbDoc.RawText(String.join("\n",lines)));
    return tag;
  }
}
