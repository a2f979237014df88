/*
 * Builds a Word document with Apache POI from the document-tree callbacks inherited from PLAIN,
 * and writes it to the output stream when the trailer is emitted. Characters gather in a text
 * buffer and become a run of the current paragraph whenever the format changes or a paragraph
 * ends. Each element pushes a copy of the current Format and pops it at its end. Open tables form
 * a chain of TableContext objects linked through outer, and host names the cell that receives new
 * paragraphs and nested tables. Vertical merges are recorded per column and filled with
 * continuation cells as later rows are built, and post-processing callbacks registered during an
 * element run when it closes.
 */
package jp.ac.ixteria.edb.doc;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

import jp.ac.ixteria.edb.EdbDoc;

//------------------------------------------------------------------
// DOCXエンジン (Apache POI XWPF)
//   文書ツリーをWord文書に組み立て，文書終了時に出力ストリームへ書き出す。
//   文字の処理はPLAINと同じで，文字は段落の中のランにたまる。
//------------------------------------------------------------------
public class DOCX extends PLAIN {
  //--- DML名
  public String engineGetDML(){
    return "DOCX";
  }
  public Set<String> engineGetDMLSet(){
    Set<String> s=new HashSet<String>();
    s.add("DOCX");
    return s;
  }

  /**
   * 組み立て中の文書
   */
  protected XWPFDocument document;
  // 標準の文字の大きさ(pt)，表の罫線の有無
  private double fontSize;
  /**
   * When false, engineTableBegin removes all borders from every new table; attributes can draw
   * them again.
   */
  private boolean border;

  /**
   * @param template 雛形の文書 (URLまたはファイル名，読めなければ白紙)
   * @param paper 用紙 ("A4", "A3")
   * @param fs 標準の文字の大きさ(pt)
   * @param landscape 横置きならtrue
   * @param bd 罫線の指定のない表に罫線を引くならtrue
   */
  public DOCX(String template,String paper,double fs,boolean landscape,boolean bd){
    fontSize=fs;
    border=bd;
    // A template containing "://" is opened as a URL, anything else as a file; any exception while
    // opening or parsing it leaves a blank document.
    try(InputStream in=(template.contains("://")?new URL(template).openStream():new java.io.FileInputStream(template))){
      document=new XWPFDocument(in);
    } catch(Exception ex){
      System.err.println("DOCX: "+template+": "+ex);
      document=new XWPFDocument();
    }
    // Existing section properties of the template are reused, so its other section settings stay
    // and only the page size is overwritten.
    CTSectPr sectPr=GetOrNew(document.getDocument().getBody()::getSectPr,document.getDocument().getBody()::addNewSectPr);
    CTPageSz pgSz=GetOrNew(sectPr::getPgSz,sectPr::addNewPgSz);
    // Sizes are in twentieths of a point: A4 is 11906 by 16838 and A3 is 16838 by 23811; any other
    // paper string gets A4.
    int w=("A3".equals(paper)?16838:11906),h=("A3".equals(paper)?23811:16838);
    // Landscape swaps width and height, so A4 landscape is 16838 wide.
    pgSz.setW(BigInteger.valueOf(landscape?h:w));
    pgSz.setH(BigInteger.valueOf(landscape?w:h));
    pgSz.setOrient(landscape?STPageOrientation.LANDSCAPE:STPageOrientation.PORTRAIT);
  }

  /**
   * 属性がDOCXで行う処理 (要素の開始時に呼ばれる)
   */
  public static class DOCXAttribute implements EdbDoc.Attribute {
    /**
     * The subclasses here do not override this; their values are read by the container and
     * decoration handlers by type.
     */
    public void apply(DOCX spi){
    }
  }
  /**
   * セルの罫線 (太さpt，0なら無し)。表に付ければ表の罫線を消す・引く。
   */
  public static class CellBorder extends DOCXAttribute {
    /**
     * On a cell, dir picks the sides to set; on a table only a width of 0 matters, and it clears
     * every table border.
     */
    EdbDoc.DIRECTION dir;
    double width;
    String color;
    public CellBorder(EdbDoc.DIRECTION dir,double width){
      this.dir=dir;
      this.width=width;
    }
    /**
     * The colour form always applies to all four sides.
     */
    public CellBorder(double width,String color){
      this(EdbDoc.DIRECTION.ALL,width);
      this.color=color;
    }
  }
  /**
   * 表の罫線 (太さpt)
   */
  public static class TableBorder extends DOCXAttribute {
    /**
     * Drawn as a single line on all six table borders.
     */
    double width;
    String color;
    public TableBorder(double width,String color){
      this.width=width;
      this.color=color;
    }
  }
  /**
   * 段落の行の高さ(pt)
   */
  public static class LineHeight extends DOCXAttribute {
    /**
     * Applied as exact line spacing in points.
     */
    double height;
    public LineHeight(double height){
      this.height=height;
    }
  }
  /**
   * 行の高さ(pt)
   */
  public static class RowHeight extends DOCXAttribute {
    /**
     * Multiplied by 20 when applied, so 14pt gives a row height of 280.
     */
    double height;
    public RowHeight(double height){
      this.height=height;
    }
  }
  /**
   * ページごとに繰り返す見出し行
   */
  public static class RepeatHeader extends DOCXAttribute {
    boolean repeat;
    public RepeatHeader(boolean repeat){
      this.repeat=repeat;
    }
  }
  /**
   * 文字の横幅の倍率
   */
  public static class TextScale extends DOCXAttribute {
    /**
     * 1.0 means 100%; it is rounded to a whole percent, so 0.8 gives 80.
     */
    double scale;
    public TextScale(double scale){
      this.scale=scale;
    }
  }
  /**
   * 英単語の途中で改行しないならtrue
   */
  public static class WordWrapped extends DOCXAttribute {
    /**
     * Sets the paragraph's word-wrap property.
     */
    boolean wrapped;
    public WordWrapped(boolean wrapped){
      this.wrapped=wrapped;
    }
  }

  //--- 文字と段落の書式 (要素ごとに積む)
  private static class Format implements Cloneable {
    /**
     * Size is in points; lineHeight 0, align null and wordWrapped null each mean the paragraph
     * keeps its default for that property.
     */
    double size;
    boolean bold,italic,underline;
    String color;
    int scale=100;
    ParagraphAlignment align;
    double lineHeight;
    Boolean wordWrapped;
    /**
     * The clone copies each field, and all are primitives or immutable values, so the copy can
     * change without touching the saved original.
     */
    Format copy(){
      try{ return (Format)clone(); } catch(CloneNotSupportedException ex){ throw new InternalError(ex); }
    }
  }
  /**
   * Created on demand by format() with the base font size.
   */
  private Format format;
  /**
   * Formats saved at each element start and restored at its end.
   */
  private ArrayDeque<Format> formats=new ArrayDeque<Format>();

  /**
   * 出力中の表
   */
  protected static class TableContext {
    /**
     * The POI table being filled.
     */
    public XWPFTable table;
    XWPFTableRow row;
    XWPFTableCell cell;
    /**
     * Next grid column to fill in the current row.
     */
    int col;
    /**
     * Percent width of each column from a TableWidth attribute, or null when the table has none.
     */
    double[] widths;
    // 縦に結合中のセルの残りの行数と列数
    int[] restRows,restCols;
    /**
     * Enclosing table's context, or null for a table in the body.
     */
    TableContext outer;
  }
  /**
   * Innermost open table, null outside any table.
   */
  protected TableContext curTableCtxt;
  // 出力中の段落，その段落を入れるセル(nullなら本文)，段落に入れる前の文字
  private XWPFParagraph paragraph;
  private XWPFTableCell host;
  /**
   * Characters not yet turned into a run; '\n' marks a line break.
   */
  private StringBuilder text=new StringBuilder();
  // 後処理 (登録した要素の終わりに行う)
  private List<Consumer<DOCX>> postProcessing=new ArrayList<Consumer<DOCX>>();
  /**
   * Size of the post-processing list when each open container started; callbacks beyond a mark
   * belong to that container.
   */
  private ArrayDeque<Integer> postProcessingMarks=new ArrayDeque<Integer>();

  /**
   * 要素の終わりに行う処理を登録
   */
  public void addPostProcessing(Consumer<DOCX> p){
    // The callback runs when the innermost container open at the time of registration ends.
    postProcessing.add(p);
  }
  /**
   * あれば取得，なければ作成
   */
  protected static <T> T GetOrNew(Supplier<T> getter,Supplier<T> creator){
    // The getter is tried first; the creator runs only when it returns null.
    T t=getter.get();
    return (t!=null)?t:creator.get();
  }
  /**
   * 文書が持つ指定の種類の関係の数
   */
  protected int countRelationships(XWPFRelation rel){
    int n=0;
    for(POIXMLDocumentPart.RelationPart p:document.getRelationParts()){
      // Counts parts whose relationship type string equals the relation's type.
      if(rel.getRelation().equals(p.getRelationship().getRelationshipType()))n++;
    }
    return n;
  }

  //--- 普通の文字を出力
  public void enginePutc(char c){
    // Characters only accumulate here; they reach the document when flushText makes a run.
    lastc=c;
    text.append(c);
  }
  //--- コメントは出力しない
  public void enginePutComment(String s){
  }
  //--- ヘッダの出力 (題名の段落)
  public void enginePutDocumentHeader(String title){
    enginePutDocumentHeader((CharSequence)title);
  }
  public void enginePutDocumentHeader(CharSequence title){
    // A null or empty title produces no paragraph.
    if(title==null||title.length()==0)return;
    Format f=format();
    format=f.copy();
    // The title is bolded on a copy, and flush ends its paragraph before the old format returns,
    // so later text starts a new paragraph without bold.
    format.bold=true;
    puts(title.toString());
    flush();
    format=f;
  }
  //--- 文書の書き出し
  public void enginePutDocumentTrailer(){
    // Pending text is flushed before writing; without an output stream the document is built but
    // not written.
    flush();
    if(getOutputStream()==null)return;
    try{
      document.write(getOutputStream());
    } catch(java.io.IOException ex){
      edb.trace(ex);
    }
  }
  //--- 強調・イタリック・下線
  public void engineBoldBegin(){ flushText(); format().bold=true; }
  public void engineBoldEnd(){ flushText(); format().bold=false; }
  public void engineItalicBegin(){ flushText(); format().italic=true; }
  public void engineItalicEnd(){ flushText(); format().italic=false; }
  public void engineUnderlineBegin(){ flushText(); format().underline=true; }
  public void engineUnderlineEnd(){ flushText(); format().underline=false; }

  private Format newFormat(){
    Format f=new Format();
    f.size=fontSize;
    return f;
  }
  private Format format(){
    if(format==null)format=newFormat();
    return format;
  }
  //--- 出力中の段落 (なければ作る)
  private XWPFParagraph paragraph(){
    if(paragraph==null){
      // Inside a table cell the paragraph goes into the host cell, otherwise into the body; its
      // alignment, spacing and wrapping come from the format at creation.
      paragraph=(host!=null)?host.addParagraph():document.createParagraph();
      setParagraphFormat();
    }
    return paragraph;
  }
  private void setParagraphFormat(){
    Format f=format();
    if(f.align!=null)paragraph.setAlignment(f.align);
    // The line height is given as points with exact spacing.
    if(f.lineHeight>0)paragraph.setSpacingBetween(f.lineHeight,LineSpacingRule.EXACT);
    if(f.wordWrapped!=null)paragraph.setWordWrapped(f.wordWrapped);
  }
  //--- たまった文字をランにする ('\n'は改行)
  private void flushText(){
    // An empty buffer makes no run, so format changes without text leave no empty runs.
    if(text.length()==0)return;
    Format f=format();
    XWPFRun run=paragraph().createRun();
    run.setFontSize(f.size);
    if(f.bold)run.setBold(true);
    if(f.italic)run.setItalic(true);
    if(f.underline)run.setUnderline(UnderlinePatterns.SINGLE);
    if(f.color!=null)run.setColor(f.color);
    if(f.scale!=100)run.setTextScale(f.scale);
    // The -1 limit keeps empty lines: "a\n\nb" gives "a", a break, a break, then "b", and a
    // trailing newline ends with a break.
    String[] lines=text.toString().split("\n",-1);
    for(int i=0;i<lines.length;i++){
      if(i>0)run.addBreak();
      // The position is the run's current count of text elements, so each line is added after the
      // preceding break instead of replacing earlier text.
      if(lines[i].length()>0)run.setText(lines[i],run.getCTR().sizeOfTArray());
    }
    text.setLength(0);
  }
  /**
   * 出力中の段落を終える
   */
  protected void flush(){
    flushText();
    // Dropping the paragraph makes the next output create a new one.
    paragraph=null;
  }

  //------------------------------------------------------------------
  // 文書ツリーの出力
  //------------------------------------------------------------------
  public void enginePrint(EdbDoc.Content con){
    // 表の題名はWord文書には出さない
    if(con instanceof EdbDoc.Container&&((EdbDoc.Container)con).getType()==EdbDoc.CT.TableTitle)return;
    super.enginePrint(con);
  }
  public void engineDecorationBegin(EdbDoc.Content con){
    // Buffered text is flushed under the old format; the old format is then saved and the element
    // works on a copy.
    flushText();
    formats.push(format());
    format=format().copy();
    for(EdbDoc.AttributeSpi a:con.getAttributes()){
      // Sizes are a percent of the base font size, not of the enclosing element: 150% of 10.5pt is
      // 15.75pt at any nesting depth.
      if(a instanceof EdbDoc.TextSize)format.size=fontSize*((EdbDoc.TextSize)a).getPercent()/100.0;
      else if(a==EdbDoc.TextWeight.Bold||a==EdbDoc.CellType.Header)format.bold=true;
      else if(a==EdbDoc.TextWeight.Normal)format.bold=false;
      else if(a==EdbDoc.TextShape.Italic)format.italic=true;
      else if(a==EdbDoc.TextDecoration.Underline)format.underline=true;
      else if(a instanceof TextScale)format.scale=(int)Math.round(((TextScale)a).scale*100);
      else if(a instanceof LineHeight)format.lineHeight=((LineHeight)a).height;
      else if(a instanceof WordWrapped)format.wordWrapped=((WordWrapped)a).wrapped;
      else if(a==EdbDoc.CellAlign.Left||a==EdbDoc.TextAlign.Left)format.align=ParagraphAlignment.LEFT;
      else if(a==EdbDoc.CellAlign.Center||a==EdbDoc.TextAlign.Center)format.align=ParagraphAlignment.CENTER;
      else if(a==EdbDoc.CellAlign.Right||a==EdbDoc.TextAlign.Right)format.align=ParagraphAlignment.RIGHT;
      else if(a==EdbDoc.CellAlign.Both)format.align=ParagraphAlignment.BOTH;
    }
    // Only "#" plus exactly six hex digits is used, stored without the "#": "#FF0000" becomes
    // "FF0000"; other values keep the inherited colour.
    if(con.getFGC()!=null&&con.getFGC().matches("#[0-9a-fA-F]{6}"))format.color=con.getFGC().substring(1);
  }
  public void engineDecorationEnd(EdbDoc.Content con){
    flushText();
    format=formats.pop();
  }
  public void engineContainerBegin(EdbDoc.Container con){
    EdbDoc.CT type=con.getType();
    // Tables and paragraph-like containers end the current paragraph so they never share it with
    // earlier text.
    if(type==EdbDoc.CT.Table||isParagraph(type))flush();
    engineDecorationBegin(con);
    // The mark is pushed after the format, so at the end the callbacks run before the element's
    // format is popped.
    postProcessingMarks.push(postProcessing.size());
    for(EdbDoc.AttributeSpi a:con.getAttributes()){
      if(a instanceof DOCXAttribute)((DOCXAttribute)a).apply(this);
    }
    if(type==EdbDoc.CT.Table){
      EdbDoc.TableWidth tw=null;
      for(EdbDoc.AttributeSpi a:con.getAttributes()){
        // If several TableWidth attributes are present, the last one wins.
        if(a instanceof EdbDoc.TableWidth)tw=(EdbDoc.TableWidth)a;
      }
      int cols=(tw!=null)?tw.getColumns().length:con.countColumns();
      TableContext outer=curTableCtxt;
      engineTableBegin(cols);
      // engineTableBegin replaces curTableCtxt, so the enclosing context is linked here and
      // restored when the table ends.
      curTableCtxt.outer=outer;
      if(tw!=null){
        curTableCtxt.widths=tw.getColumns();
        curTableCtxt.table.setWidth(tw.getWidth()+"%");
      }
      CTTblGrid grid=curTableCtxt.table.getCTTbl().getTblGrid();
      for(int i=0;i<cols;i++){
        // Each grid column gets 90 times its percent: four equal columns without a TableWidth each
        // get 2250, and a full row totals 9000.
        grid.addNewGridCol().setW(BigInteger.valueOf((long)(90*((tw!=null)?tw.getColumns()[i]:100.0/cols))));
      }
      for(EdbDoc.AttributeSpi a:con.getAttributes()){
        // TableBorder draws single lines; a CellBorder of width 0 on the table clears all its
        // borders.
        if(a instanceof TableBorder)setTableBorder(XWPFTable.XWPFBorderType.SINGLE,((TableBorder)a).width,((TableBorder)a).color);
        else if(a instanceof CellBorder&&((CellBorder)a).width==0.0)setTableBorder(XWPFTable.XWPFBorderType.NONE,0.0,null);
      }
    } else if(type==EdbDoc.CT.TableRow&&curTableCtxt!=null){
      TableContext t=curTableCtxt;
      t.row=t.table.createRow();
      // createRowは前の行と同じ数のセルを作るので，セルは要素から作り直す
      while(!t.row.getTableCells().isEmpty())t.row.removeCell(0);
      // Cells of the new row are placed from column 0.
      t.col=0;
      for(EdbDoc.AttributeSpi a:con.getAttributes()){
        // Points times 20: 14pt becomes 280.
        if(a instanceof RowHeight)t.row.setHeight((int)(((RowHeight)a).height*20));
        else if(a instanceof RepeatHeader)t.row.setRepeatHeader(((RepeatHeader)a).repeat);
      }
    } else if(type==EdbDoc.CT.Cell&&curTableCtxt!=null&&curTableCtxt.row!=null){
      TableContext t=curTableCtxt;
      // Continuation cells for merges from rows above that lie left of this cell are added first,
      // so this cell lands in the right column.
      fillMergedCells(false);
      XWPFTableCell cell=t.row.createCell();
      int col=t.col,cols=con.getColSpan();
      // col is this cell's starting column, and the next cell starts after its span.
      t.col+=cols;
      CTTcPr pr=GetOrNew(cell.getCTTc()::getTcPr,cell.getCTTc()::addNewTcPr);
      if(cols>1)pr.addNewGridSpan().setVal(BigInteger.valueOf(cols));
      if(con.getRowSpan()>1){
        pr.addNewVMerge().setVal(STMerge.RESTART);
        if(col<t.restRows.length){
          // The merge is recorded at its starting column, so following rows add CONTINUE cells
          // there; a start beyond the table's counted columns is not recorded.
          t.restRows[col]=con.getRowSpan()-1;
          t.restCols[col]=cols;
        }
      }
      if(t.widths!=null){
        double w=0;
        // Cell width is the sum of the spanned column percents: with widths {20,30,50}, a cell at
        // column 1 spanning 2 gets 80%.
        for(int i=col;i<col+cols&&i<t.widths.length;i++)w+=t.widths[i];
        cell.setWidth(w+"%");
      }
      for(EdbDoc.AttributeSpi a:con.getAttributes()){
        if(a instanceof CellBorder)setCellBorder(pr,(CellBorder)a);
        else if(a==EdbDoc.CellAlign.Top||a==EdbDoc.TextAlign.Top)cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        else if(a==EdbDoc.CellAlign.Middle||a==EdbDoc.TextAlign.Middle)cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        else if(a==EdbDoc.CellAlign.Bottom||a==EdbDoc.TextAlign.Bottom)cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
      }
      // Up to six characters after "#" become the cell shading colour.
      if(con.getBGC()!=null&&con.getBGC().startsWith("#"))cell.setColor(con.getBGC().substring(1,Math.min(7,con.getBGC().length())));
      t.cell=cell;
      // The cell becomes the host, so paragraphs and nested tables inside it go into the cell, and
      // its first existing paragraph is reused instead of adding another.
      host=cell;
      paragraph=cell.getParagraphs().get(0);
      setParagraphFormat();
    } else if(type==EdbDoc.CT.NewLine){
      // Only a newline is buffered; flushText turns it into a line break in the run.
      text.append('\n');
    } else if(type==EdbDoc.CT.NewPage){
      // The page break gets its own run, then the paragraph ends so following text starts a new
      // one.
      paragraph().createRun().addBreak(BreakType.PAGE);
      flush();
    }
  }
  public void engineContainerEnd(EdbDoc.Container con){
    EdbDoc.CT type=con.getType();
    if(type==EdbDoc.CT.Cell&&curTableCtxt!=null&&curTableCtxt.cell!=null){
      flush();
      // セルは段落で終わらなければならない (内側の表で終わるなら空の段落を足す)
      int n=curTableCtxt.cell.getBodyElements().size();
      if(n>0&&curTableCtxt.cell.getBodyElements().get(n-1) instanceof XWPFTable)curTableCtxt.cell.addParagraph();
      // Output goes back to the enclosing table's cell for a nested table, or to the body.
      host=(curTableCtxt.outer!=null)?curTableCtxt.outer.cell:null;
      curTableCtxt.cell=null;
    } else if(type==EdbDoc.CT.TableRow&&curTableCtxt!=null&&curTableCtxt.row!=null){
      // Merges still running in columns after the last real cell are filled to the end of the row.
      fillMergedCells(true);
      curTableCtxt.row=null;
    } else if(type==EdbDoc.CT.Table&&curTableCtxt!=null){
      // Closing a table returns to the enclosing table's context.
      curTableCtxt=curTableCtxt.outer;
    } else if(isParagraph(type)){
      flush();
    }
    int mark=postProcessingMarks.pop();
    while(postProcessing.size()>mark){
      // remove(mark) takes callbacks in registration order, and the size is checked again each
      // time, so callbacks added while running also run.
      postProcessing.remove(mark).accept(this);
    }
    // The format is popped last so the callbacks above run under this element's format.
    engineDecorationEnd(con);
  }
  private static boolean isParagraph(EdbDoc.CT type){
    return type==EdbDoc.CT.Paragraph||type==EdbDoc.CT.Heading||type==EdbDoc.CT.Division||type==EdbDoc.CT.ListItem
      ||type==EdbDoc.CT.DefinitionTerm||type==EdbDoc.CT.DefinitionDescription;
  }

  /**
   * 表の開始 (本文または出力中のセルに列数colsの表を作る)
   */
  protected void engineTableBegin(int cols){
    TableContext t=new TableContext();
    if(host!=null){
      // Inside a cell the table needs both a new XML element in the cell and an entry in the
      // cell's body elements, which the cell-end check depends on.
      t.table=new XWPFTable(host.getCTTc().addNewTbl(),host);
      host.insertTable(host.getBodyElements().size(),t.table);
    } else t.table=document.createTable();
    // The row a new POI table comes with is removed, so rows come only from TableRow elements.
    t.table.removeRow(0);
    CTTblGrid grid=GetOrNew(t.table.getCTTbl()::getTblGrid,t.table.getCTTbl()::addNewTblGrid);
    while(grid.sizeOfGridColArray()>0)grid.removeGridCol(0);
    // Merge counters are indexed by starting column and sized to the column count.
    t.restRows=new int[cols];
    t.restCols=new int[cols];
    if(!border)setTableBorder(t.table,XWPFTable.XWPFBorderType.NONE,0.0,null);
    curTableCtxt=t;
  }
  //--- 上の行から縦に結合中のセルで，今の列から埋める (allなら行の終わりまで)
  private void fillMergedCells(boolean all){
    TableContext t=curTableCtxt;
    // Example: with restRows[0]=1 and restCols[0]=2, one CONTINUE cell spanning 2 is added and col
    // moves from 0 to 2. Without all, the loop stops at the first column with no active merge,
    // where the next real cell goes; with all, free columns are skipped to reach later merges.
    while(t.col<t.restRows.length){
      if(t.restRows[t.col]==0){
        if(!all)break;
        t.col++;
        continue;
      }
      XWPFTableCell cell=t.row.createCell();
      CTTcPr pr=GetOrNew(cell.getCTTc()::getTcPr,cell.getCTTc()::addNewTcPr);
      if(t.restCols[t.col]>1)pr.addNewGridSpan().setVal(BigInteger.valueOf(t.restCols[t.col]));
      pr.addNewVMerge().setVal(STMerge.CONTINUE);
      t.restRows[t.col]--;
      // col advances by the merged cell's span, so the columns it covers are not visited again.
      t.col+=t.restCols[t.col];
    }
  }
  private void setTableBorder(XWPFTable.XWPFBorderType type,double width,String color){
    setTableBorder(curTableCtxt.table,type,width,color);
  }
  private static void setTableBorder(XWPFTable table,XWPFTable.XWPFBorderType type,double width,String color){
    // Border size is in eighths of a point, so 0.5pt gives 4; a null colour becomes "auto".
    int sz=(int)Math.round(width*8);
    String c=(color==null)?"auto":color;
    table.setTopBorder(type,sz,0,c);
    table.setBottomBorder(type,sz,0,c);
    table.setLeftBorder(type,sz,0,c);
    table.setRightBorder(type,sz,0,c);
    table.setInsideHBorder(type,sz,0,c);
    table.setInsideVBorder(type,sz,0,c);
  }
  private static void setCellBorder(CTTcPr pr,CellBorder b){
    CTTcBorders borders=GetOrNew(pr::getTcBorders,pr::addNewTcBorders);
    EdbDoc.DIRECTION d=b.dir;
    if(d==EdbDoc.DIRECTION.ALL||d==EdbDoc.DIRECTION.TOP)setBorder(GetOrNew(borders::getTop,borders::addNewTop),b);
    if(d==EdbDoc.DIRECTION.ALL||d==EdbDoc.DIRECTION.BOTTOM)setBorder(GetOrNew(borders::getBottom,borders::addNewBottom),b);
    if(d==EdbDoc.DIRECTION.ALL||d==EdbDoc.DIRECTION.LEFT)setBorder(GetOrNew(borders::getLeft,borders::addNewLeft),b);
    if(d==EdbDoc.DIRECTION.ALL||d==EdbDoc.DIRECTION.RIGHT)setBorder(GetOrNew(borders::getRight,borders::addNewRight),b);
  }
  private static void setBorder(CTBorder border,CellBorder b){
    // A width of 0 or less gives no border line rather than a single one.
    border.setVal(b.width>0?STBorder.SINGLE:STBorder.NIL);
    border.setSz(BigInteger.valueOf(Math.round(b.width*8)));
    border.setColor(b.color==null?"auto":b.color);
  }
}
