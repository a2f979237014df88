/*
 * Builds a Swing panel that gathers text and objects as a stack of labels, taken from drops,
 * pastes, constructor text or files such as text, CSV, Excel, Word, RTF, HTML, XML, images and
 * certificates. initialize starts threads: one shows a loading label and polls every 500 ms until
 * any EDB table and organization-attribute captions are gathered, then shows the given text or a
 * help label. Each inner myLabel classifies its text, can swap places with a labelEditor for
 * editing, and exports its target through Transferable flavors. Lines headed by a bracketed table
 * caption become new tuples shown in a catalogue browser. The fields loaded and b_load order these
 * steps.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbCSV;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExcel;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbMisc;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbRTF;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.evalsheet.EvalSheet2005;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class EdbCopyPanel extends JPanel implements MouseListener
{
  /**
   * Base width in pixels for the loading and help labels; init_labels subtracts the container
   * insets from it to get the HTML table width of those two labels.
   */
  private static final int WIDTH = 384;
  /**
   * Each character is a candidate separator for the label split menu; makeSplitMenu offers a
   * character only if splitting the label text on it gives more than one piece.
   */
  private static final String SPLIT_PATTERN = "\t,;:|/、・。，．：；／";

  /**
   * Categories searched with the whole label text in the person branch of findMatch, so a name is
   * also matched against these three kinds of records.
   */
  private static final String matchXN[] =
  {
    "person",
    "organization",
    "city"
  };

  /**
   * Foreground colours that mark a label as holding a new tuple or as a name; set_target picks one
   * from the label type.
   */
  private static final Color tupleColor = new Color(0xbb, 0x55, 0x33);
  private static final Color nameColor = new Color(0x00, 0xaa, 0x00);

  //######################### メンバ登録用リスト #########################
  //ORGS_PATTERN:

  private static ArrayList ORGS_PATTERN;

  /**
   * Opened by a double-click on the help label (a label created while loaded is 0) and linked from
   * the help text that init_labels builds.
   */
  private static final String usageHP = "http://docs.example/dist/EDB/CSV/usage.html";

  //####################### インスタンスメンバ変数宣言 #######################
  // EDBインスタンス
  private EDB edb;
  /**
   * Regular tables of the EDB instance, fetched in initialize before collect_tables runs on its
   * own thread to fill the two parallel lists below.
   */
  private EdbCatalogue ca_table;
  /**
   * Parallel lists: entry i of ca_tableeid is a table EID and entry i of ca_tablecap its short
   * caption. Readers bound their loops by both sizes because collect_tables may still be filling
   * them.
   */
  private ArrayList ca_tableeid = new ArrayList();
  private ArrayList ca_tablecap = new ArrayList();

  // パネルに表示するデータ
  private String title = "";
  private String body = "";
  /**
   * Text of the label whose drag last asked for plain string flavors; LabelDropListener compares
   * against it so a label does not turn into an editor when its own text is dragged over it.
   */
  private String dragString = "";

  //クラス内部での使用変数
  private Container  pane;
  /**
   * Insets of the host container, read once in initialize and subtracted in getWidth and
   * init_labels.
   */
  private Insets     insets;
  private JPanel     panel;
  private JScrollBar sbh;
  private JScrollBar sbv;
  private JScrollPane jsp;
  private TitledBorder tb;
  /**
   * Drop target for the whole panel; initialize attaches a PanelDropListener so drops outside any
   * label reach DropToPanel.
   */
  private DropTarget target = new DropTarget();
  /**
   * Width in pixels that labels wrap to; setWidth recomputes it on each refresh as the visible
   * width minus 32.
   */
  private int labelWidth = 0;
  private Color bgColor = null;
  /**
   * Display stage: 0 while the loading or help label is shown, 1 once the help label is up and
   * waiting, 2 once real content exists. Labels record it in myState, and a label created at stage
   * 1 clears the help label first.
   */
  private int loaded = 0;
  private boolean scroll = false; // スクロールパネル
  private boolean b_edb  = false; // EDB設定の有無
  /**
   * Set at the end of init_labels; DropToPanel ignores every drop until it is true.
   */
  private boolean b_load = false; // bodyの読み込み完了
  private boolean b_load1 = false; // Table Collect
  private boolean b_load2 = false; // OrgAttributeの読み込み.

  //######################## DataFlavor 用のクラスキャッシュ ######################
  static Class urlClass;
  /**
   * Class objects for custom DataFlavors, filled lazily through classForName the first time a
   * label builds or matches such a flavor, and shared by every instance.
   */
  static Class edbDateClass;
  static Class edbTupleClass;
  static Class edbEIDClass;
  static Class stringClass;
  static Class edbCatalogueClass;
  static Class edbDatumPaneClass;
  static Class edbColumnPaneClass;

  /** コンストラクタ */
  public EdbCopyPanel(Container generatedPane) {
    // Each constructor sets the layout before initialize because initialize starts a thread that
    // adds labels to this panel.
    super.setLayout(new FlowLayout());
    initialize(null, generatedPane, "", null);
  }
  public EdbCopyPanel(Container generatedPane,String bodyText) {
    super.setLayout(new FlowLayout());
    initialize(null, generatedPane, "", bodyText);
  }
  public EdbCopyPanel(Container generatedPane,String labelText,String bodyText) {
    super.setLayout(new FlowLayout());
    initialize(null, generatedPane, labelText, bodyText);
  }
  /**
   * GridLayout(0, rows) fixes the column count to rows and adds as many rows as needed, so rows=2
   * lays labels out in two columns; rows=0 falls back to FlowLayout because GridLayout rejects
   * zero for both rows and columns.
   */
  public EdbCopyPanel(Container generatedPane,String bodyText,int rows) {
    if (rows!=0){
      super.setLayout(new GridLayout(0,rows));
    } else {
      super.setLayout(new FlowLayout());
    }
    initialize(null, generatedPane, "", bodyText);
  }
  public EdbCopyPanel(Container generatedPane,String labelText,String bodyText,int rows) {
    if (rows!=0){
      super.setLayout(new GridLayout(0,rows));
    } else {
      super.setLayout(new FlowLayout());
    }
    initialize(null, generatedPane, labelText, bodyText);
  }
  public EdbCopyPanel(EDB edb_instance, Container generatedPane) {
    super.setLayout(new FlowLayout());
    initialize(edb_instance, generatedPane, "", null);
  }
  public EdbCopyPanel(EDB edb_instance, Container generatedPane, String bodyText) {
    super.setLayout(new FlowLayout());
    initialize(edb_instance, generatedPane, "", bodyText);
  }
  public EdbCopyPanel(EDB edb_instance, Container generatedPane,
	String labelText, String bodyText) {
    super.setLayout(new FlowLayout());
    initialize(edb_instance, generatedPane, labelText, bodyText);
  }
  public EdbCopyPanel(EDB edb_instance, Container generatedPane,
	String bodyText, int rows) {
    if (rows!=0){
      super.setLayout(new FlowLayout());
    } else {
      super.setLayout(new FlowLayout());
    }
    initialize(edb_instance, generatedPane, "", bodyText);
  }
  public EdbCopyPanel(EDB edb_instance, Container generatedPane,
	String labelText, String bodyText, int rows) {
    if (rows!=0){
      super.setLayout(new FlowLayout());
    } else {
      super.setLayout(new FlowLayout());
    }
    initialize(edb_instance, generatedPane, labelText, bodyText);
  }

  //ログファイルへの出力
  void trace(Exception ex) {
    // Logs an exception through its toString form, using the same route as trace(String).
    trace(ex.toString());
  }
  /**
   * Messages go to the EDB log when an instance was given, otherwise to standard error, so this
   * class can be used without a database.
   */
  void trace(String str) {
    if (edb!=null) {
	edb.trace(str);
    } else {
	System.err.println(str);
    }
  }
  //########################### 行制御系 ##############################.
  private boolean isReturnCode(char c){
    // Both carriage return and line feed count as line breaks, which lets isVisible ignore either
    // style of line end.
    return c=='\r' || c=='\n';
  }
  /**
   * A string is visible if at least one character is neither a line break, a Unicode space nor a
   * control character; "\n \t" gives false and "a" gives true. Empty strings give false.
   */
  private boolean isVisible(String str) { // 可視文字の存在チェック
    for(int i=0; i<str.length(); i++){
      char c = str.charAt(i);
      if (!isReturnCode(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c)) return true;
    }
    return false;
  }

  // 空白をスペースに変換
  private String convertSpace( String str ){
    // Character.isSpaceChar matches every Unicode space separator, including no-break and
    // ideographic spaces, so each becomes one ASCII space and the label width stays predictable;
    // tabs are not space separators and are kept.
    StringBuffer sb = new StringBuffer();

    for( int i=0; i<str.length(); i++ ){
      char c = str.charAt(i);
      if( Character.isSpaceChar(c) ) sb.append(' ');
      else sb.append(c);
    }
    return sb.toString();
  }

  //########################## ポップアップメニュー ###########################
  //ポップアップメニュー項目設置用
  private JMenuItem newMI(String caption, ActionListener listener) {
    // Popup items built here are always enabled; the label editor builds its items directly when
    // it needs an enabled flag.
    return new EdbMenu.Item(caption, listener, true);
  }

  //############# カタログからのラベル生成 #############
  /** EID に対するcaptionを得る */
  private String getShortCaption(int eid) {
    if (edb==null) return "";
    // Caption form 2 is the short form used for label text; getLongCaption asks for form 1. Both
    // return an empty string when no EDB instance is set.
    EdbCaption cap = edb.getCaption(eid, 2);
    return cap.getMain();
  }
  /** EID に対するcaptionを得る */
  private String getLongCaption(int eid) {
    if (edb==null) return "";
    EdbCaption cap = edb.getCaption(eid, 1);
    return cap.getMain();
  }
  /** EID に対するcaptionを得る */
  private String getMainCaption(int eid) {
    // Picks a caption with context for the record category: a person gets its affiliation in
    // parentheses, a city its nation, anything else only the long caption. Without an EDB instance
    // getXN returns an empty string, so the plain caption branch is taken and getXNInfo is never
    // reached.
    String main;
    String xn = getXN(eid);
    if (xn.equals("person")){
      main = getLongCaption(eid)+"("+getXNInfo(eid,"@.affiliation")+")";
    } else if (xn.equals("organization")){
      main = getLongCaption(eid);
    } else if (xn.equals("city")){
      main = getLongCaption(eid)+"("+getXNInfo(eid,"@.nation")+")";
    } else {
      main = getLongCaption(eid);
    }
    return main;
  }
  /** EID に対するXNを得る */
  private String getXN(int eid) {
    // Without an EDB instance there is no XN, so "" is returned.
    if (edb==null) return "";
    EdbTuple tuple = edb.getTuple(eid);
    if (tuple==null) return "";
    return tuple.getXN();
  }
  /** EID に対する情報を得る */
  private String getXNInfo(int eid, String xs) {
    // Unlike getXN this does not check edb, so it may only be called when an EDB instance exists;
    // getMainCaption guarantees that by calling it only after getXN found a category.
    EdbTuple tuple = edb.getTuple(eid);
    if (tuple==null) return null;
    return getTupleInfo(tuple, xs);
  }
  /** EID に対する情報を得る */
  private String getTupleInfo(EdbTuple tuple, String xs) {
    // Returns null when the tuple or the path xs is missing, and an empty string when the path
    // exists but holds no datum, so callers can tell the two apart.
    if (tuple==null) return null;
    EdbTC tc = tuple.seek(xs);
    if (tc==null) return null;
    EdbDatum datum = tc.getFirstDatum();
    if (datum==null) return "";
    return datum.makeCaption();
  }

  /**
   * Runs on a background thread started by initialize; it fills the two parallel lists in step and
   * then sets b_load1, which init_labels waits for before showing content.
   */
  private void collect_tables(){
	for(int t=0; t<ca_table.size(); t++){
            int eid = ca_table.getEID(t);
	    ca_tableeid.add(new Integer(eid));
	    ca_tablecap.add(getShortCaption(eid));
	}
	b_load1 = true;
  }

  /**
   * Rebuilds the static ORGS_PATTERN with the short caption of every organization-attribute
   * record, then sets b_load2. Because the list is static, the most recent instance to finish this
   * loader replaces it for all instances; findMatch reads it to tell organization names from
   * person names.
   */
  private void collect_orgattrs(){
	if (edb == null) return;

        ORGS_PATTERN = new ArrayList();
	ArrayList list = edbWhois(edb, "", "organizationattribute");
	for (Iterator iter=list.iterator(); iter.hasNext();) {
	    Integer i = (Integer)iter.next();
	    ORGS_PATTERN.add(getShortCaption(i.intValue()));
        }
	b_load2 = true;
  }

  /** 文字列マッチングを得る */
  private ArrayList edbWhois(EDB edb, String name, String xn) {
	EdbCatalogue ca;
	if(EdbText.isValid(name))
	{
	 ca = edb.egLook(xn+".{ CAP~\""+name+"\"}"+".OR{"+name+"}");
	} else {
	 ca = edb.egLook(xn);
	}
	int size = ca.size();
	ArrayList list = new ArrayList();
	if (size==0) return list;
	for (int i=0; i<size; i++) {
	  int eid = ca.getEID(i);
	  list.add(new Integer(eid));
	}
	return list;
  }

  //############### オブジェクト読み込み用 ################
  private boolean loadPicture(Image pic){
    // Blocks the calling thread until the image finishes loading or fails, so width and height are
    // known afterwards; an interrupt is ignored and the result is always true.
    MediaTracker mt = new MediaTracker(new JLabel());
    mt.addImage(pic, 0);

    try { mt.waitForID(0); } catch(InterruptedException ex) {};

    return true;
  }

  //イメージ情報取得
  private String getImageInfo(Image pic, long size){
    // After loading the image, builds three lines with width, height and byte count, for example a
    // 640x480 image of 1234 bytes gives "xsize = 640 [pixels]", "ysize = 480 [pixels]" and "size =
    // 1234 [bytes]". If either dimension is still unknown the result is an empty string.
    StringBuffer s = new StringBuffer();
	
    int xs=-1;
    int ys=-1;
    int cnt = 0;

    loadPicture(pic);

    xs = pic.getWidth(this);
    ys = pic.getHeight(this);

    if(xs>0 && ys>0){
      s.append("xsize = ");
      s.append(xs);
      s.append(" [pixels]");
      s.append("\nysize = ");
      s.append(ys);
      s.append(" [pixels]");
      s.append("\nsize = ");
      s.append(size);
      s.append(" [bytes]");
    }

    return s.toString();
  }

  /**
   * Detects the image type from the standard JPEG, PNG and GIF file signatures at the start of the
   * bytes and returns the matching extension; any other content, including too few bytes, gives
   * ".txt", which callers treat as not an image.
   */
  private String pictureTypeExtension(byte[] body){
    char b0,b1,b2,b3,b4,b5;

    if(body.length>2){
       b0 = (char)(body[0]&0xff);
       b1 = (char)(body[1]&0xff);
       b2 = (char)(body[2]&0xff);
       if(b0 == 0xff && b1 == 0xd8 && b2 == 0xff){
        return ".jpg";
      }
    }
    if(body.length>3){
       b0 = (char)(body[0]&0xff);
       b1 = (char)(body[1]&0xff);
       b2 = (char)(body[2]&0xff);
       b3 = (char)(body[3]&0xff);
       if(b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G'){
        return ".png";
      }
    }
    if(body.length>5){
       b0 = (char)(body[0]&0xff);
       b1 = (char)(body[1]&0xff);
       b2 = (char)(body[2]&0xff);
       b3 = (char)(body[3]&0xff);
       b4 = (char)(body[4]&0xff);
       b5 = (char)(body[5]&0xff);
       if((b0 == 'G' && b1 == 'I' && b2 == 'F' &&
           b3 == '8' && b4 == '9' && b5 == 'a')
       || (b0 == 'G' && b1 == 'I' && b2 == 'F' &&
           b3 == '8' && b4 == '7' && b5 == 'a')){
        return ".gif";
      }
    }
    return ".txt";
  }

  // テキスト行での利用のみを想定
  //####################### 共有パブリック関数 ########################
  public void addMessage (String sstring) {
    // Public entry for adding text: if the help stage has not started yet it first runs
    // init_labels on the calling thread, then splits the text into lines and adds one label per
    // visible line.
    if (loaded==0) init_labels();
    add_stringlist(readString(sstring));
  }
  public void clearMessage () {
    // Removes every component, including the loading or help label, then re-lays out; it does not
    // change loaded.
    panel.removeAll();
    refresh();
  }

  /**
   * The paste menu items are shown or enabled only when the clipboard holds a valid string.
   */
  private boolean isPastable() {
    return EdbText.isValid(EdbGUI.clipboardGetString());
  }
  private String paste(){
    return EdbGUI.clipboardGetString();
  }

  public void setColor (Color dc) {
    bgColor = dc;
    refresh();
  }

  //####################### サポート利用クラス実装 #######################
  //######## スクロールパネルを設定
  public void setScroll ( JScrollPane sp ){
    // Once a scroll pane is set, widths come from its viewport and new object labels scroll the
    // view to the bottom left.
    scroll = true;
    jsp = sp;
    sbh = jsp.getHorizontalScrollBar();
    sbv = jsp.getVerticalScrollBar();

    //コンポーネントリスナーの実装
    jsp.getViewport().addComponentListener( new ComponentAdapter() {
      public void componentShown(ComponentEvent evt) {}
      public void componentHidden(ComponentEvent evt) {}
      public void componentMoved(ComponentEvent evt) {}
      // Any viewport resize triggers refresh, so labels re-wrap to the new width.
      public void componentResized(ComponentEvent evt) {
	    refresh();
      }
    });
  }

  //######## レイアウト再調整
  private void setWidth() {
	// Recomputes labelWidth, pushes it into every myLabel, then sizes the panel so a scroll pane
	// knows how tall the content is. With no components the preferred size becomes zero.
	if(this.getComponentCount()<=0){
		panel.setPreferredSize(new Dimension(0,0));
		return;
	}

	int h = 0;
	//labelWidth再設定
	labelWidth = ((jsp!=null) ? jsp.getViewport().getWidth() : getWidth()) - 16 - 16;

	if(this.getComponentCount()<=0) return;

	//コンポーネントの再配置
	for (int i=0; i<this.getComponentCount(); i++) {
	  if(this.getComponentCount()>=i){
	    Component c = this.getComponent(i);
	    if(c instanceof myLabel){
	      ((myLabel)c).setWidth(labelWidth);
	    }
	  }
	}
	if(this.getComponentCount()<=0) return;

	//座標最後のコンポーネントからheightを使ってpanelのサイズを再設定
	Component lastc = this.getComponent(this.getComponentCount()-1);
	if(jsp!=null){
	  h = lastc.getY()+lastc.getHeight()+16;
	  panel.setPreferredSize(new Dimension(labelWidth+16+16, h));
	}
  }

  public int getWidth(){
    // Overrides the component width: the viewport width when a scroll pane is set, otherwise the
    // host container width, minus the left and right insets, and never below 32.
    int w = ((jsp!=null) ? jsp.getViewport().getWidth() : pane.getWidth()) - (insets.left + insets.right);

	if(w<16+16) w=16+16;
	return w;
  }

  // 初期化
  private void initialize(EDB edb_instance,Container containerSource, String labelText, String str) {
    // b_edb remembers whether an EDB instance was given; init_labels uses it to decide whether to
    // wait for the two loader threads.
    b_edb = edb_instance!=null;
    edb = edb_instance;
    panel=this;
    pane=containerSource;
    insets= containerSource.getInsets();

    //ボーダーとラベルの設定
    title=labelText;
    // A titled etched border is added only for a non-empty title; the empty string given by most
    // constructors leaves the panel without a border.
    if (!title.equals("")){
      tb=BorderFactory.createTitledBorder(EdbGUI.etchedBorder, title);
      this.setBorder(tb);
    }
	// The initial wrap width uses the host container because no scroll pane has been set yet.
	labelWidth=getWidth();
    //本文として貼り付ける文字列
    body=str;

    //ターゲットにリスナーを追加
    try {
      // A DropTarget takes only one listener, so a second add would raise
      // TooManyListenersException; it is logged rather than passed on.
      target.addDropTargetListener(new PanelDropListener());
    } catch ( java.util.TooManyListenersException e ) {
      trace(e);
    }
    panel.setDropTarget(target);
    panel.setBackground(bgColor);

    panel.addMouseListener(this);

    //ラベルの追加
    Thread thread_label = new Thread() {
      public void run() {
	init_labels();
      }
    };
    thread_label.start();
    // Table captions and organization-attribute captions load in parallel; init_labels shows the
    // content only after both have set their flags.
    if (edb!=null){
	    ca_table=edb.getRegularTables();
	    Thread thread1 = new Thread() {
	      public void run() {
		collect_tables();
	      }
	    };
	    thread1.start();
	    Thread thread2 = new Thread() {
	      public void run() {
		collect_orgattrs();
	      }
	    };
	    thread2.start();
    }
  }

  // 再レイアウト
  public void refresh() {
    setWidth();
    panel.setBackground(bgColor);
    panel.repaint();
    pane.validate();
    pane.repaint();
  }

  //ラベルの初期配置
  private void init_labels() {
	  // Shows a loading label, then polls every 500 ms until loading may end: at once without EDB,
	  // otherwise when both loader flags are set. It then clears the panel and shows either the
	  // constructor text (loaded becomes 2) or the help label (loaded becomes 1 afterwards).
	  boolean b_disp=false;
	  int w = WIDTH - (insets.left + insets.right);
	  add_string("<html><table width=\""+w+"\"><tr><td align=center><br><br><br>(loading..)<br><br><br><br></td></tr></html>",true);
	  int count=0;
	  while(!b_disp){
		// The help label is created while loaded is still 0, so it gets myState 0 and acts as a
		// non-editable help item whose double-click opens the usage page.
		if((!b_edb) || (b_edb && b_load1 && b_load2 && edb!=null)) {
			clearMessage();
			if(body != null && !b_load){
				loaded = 2;
				add_stringlist(readString(body));
			} else {
				add_string("<html>"+"<table width=\""+w+"\"><tr><td align=center><br>"+"こ" +
						"こに文字列を追加することができます．<br>" +
						"(テキスト(.txt), XML記述(業績評価シート, カタログ: .xml), " +
						"<br>Word(.rtf, .doc, .docx), EXCEL(.csv, .xls) ファイルに対応)<br>" +
						"Excel/Wordによる一括登録の方法は " +
						"<a href=\""+usageHP+"\">こちら</a> を参照してください．<br>（ダブルクリックでリンクが開きます）<br><br>" +
						"</td></tr></html>",true);
			}
			// Only the help path reaches this with loaded 0; the first real label created later
			// sees 1, clears the help label and moves loaded to 2.
			if(loaded==0) loaded = 1;
			b_disp=true;
		} 
		try{
		  Thread.sleep(500);
		}catch(Exception ex){
		}
	  }
          // From here on DropToPanel accepts drops.
          b_load=true; // コンテンツを読み込んだら終了する.
	  refresh();
  }

  //URLに対するバイト読み込み
  private byte[] url2byte(URL url){
      // Reads the URL one byte at a time into a list, then copies it into an array. A failure logs
      // the exception, restores the cursor and returns null, which add_url treats as a failed
      // drop.
      EdbCursor.setWaitCursor(this); // カーソル変更
      // URLの中身をバイナリで読み込みbyte[]に入れる
      ArrayList html = new ArrayList();
      try {
        InputStream in = new BufferedInputStream(url.openStream());
        int d;
        while ((d = in.read()) != -1) {
          html.add(new Integer(d));
        }
        in.close();
      } catch (Exception ex) {
          EdbCursor.setNormalCursor(this); // カーソル変更
	  trace(ex);
        return null;
      }
      byte[] b = new byte[html.size()];	

      for(int i=0; i<html.size(); i++){
        b[i] = (byte)((Integer)html.get(i)).intValue();
      } 

      EdbCursor.setNormalCursor(this); // カーソル変更
      return b;
  }

  /**
   * Derives a temp file name from the URL path: "/img/photo.JPG" gives prefix "photo-" and
   * extension ".jpg". Without an extension, text content uses "URLCache" with ".html" and images
   * use "URLImage" with the detected type. Names shorter than 5 characters get "URLCache" in front
   * and names over 64 characters are replaced by "URLCache". Returns null if the temp file cannot
   * be created.
   */
  private File url2file(URL url,String type){
      File file=null;

      String path = url.getPath();
      String ext = "";
      if(path.lastIndexOf("/")>0){
        path = path.substring(path.lastIndexOf("/")+1);
      }
      if(path.lastIndexOf(".")>0){
        ext = path.substring(path.lastIndexOf("."));
        path = path.substring(0,path.lastIndexOf("."));
      } else {
		  if(type.equals(".txt")){
			  path="URLCache";
            ext=".html";
		  } else {
			  path="URLImage";
			  ext=type;
		  }
      }
      if(path.equals("") || path.length()<5){
        path = "URLCache"+path;
      }
      if(path.length()>64){
        path = "URLCache";
      }
      ext = ext.toLowerCase();
      try {
		file = File.createTempFile(path+"-", ext);
		file.deleteOnExit();
	  } catch (IOException ex) {
		  trace(ex);
	  }
      return file;
  }

  private boolean add_url(URL url) {
      // A URL naming the local host is treated as a local file path and goes through the normal
      // file dispatch instead of a download.
      if (url.getHost().equals("localhost")) {
          // URL file:///c:/path/file -> c:/path/file
          return add_file(new File(url.getPath()));
      }
      // URLからバイナリを読み込む
      byte b[] = url2byte(url);
      if (b==null)return false;

      // 画像の場合はオブジェクトに
      String type = pictureTypeExtension(b);
      if(!type.equals(".txt")){
          Image pic = Toolkit.getDefaultToolkit().createImage(b);
          try {
              File file = url2file(url,type);
	      file.deleteOnExit();
              FileOutputStream fos = new FileOutputStream(file);
              fos.write(b);
              fos.close();
	      add_fileobject(getImageInfo(pic,b.length),pic,file.getPath());
          } catch (IOException ex) {
	      trace(ex);
              add_object(getImageInfo(pic,b.length),pic);
          }
      } else {
          try {
              File file = url2file(url,type);
              FileOutputStream fos = new FileOutputStream(file);
              fos.write(b);
              fos.close();
              add_fileobject(url.toString(),url,file.getPath());
          } catch (IOException ex) {
	      trace(ex);
              add_object(url.toString(),url);
          }
      }
      return true;
  }

  private boolean add_file(File file){
      // Dispatches on the lower-cased extension. Empty files and files over 256000 bytes are
      // refused before any parsing, the latter with a dialog.
      String filepath = file.getPath();
      int dot = filepath.lastIndexOf('.');
      String type = (dot>=0) ? filepath.substring(dot).toLowerCase() : "";
      if (file.length()==0)return false;
      if (file.length()>256000){
         JOptionPane.showMessageDialog(null, "ファイルサイズが大きすぎます[max 256K]．");
         return false;
      }

      EdbCursor.setWaitCursor(this); // カーソル変更

      if (type.equals(".xls")){
        // for MicroSoft Excel [*.xls]
        ArrayList v = EdbExcel.parsetoarray(file);
        if (v.size()>0){
	    // A spreadsheet whose first line names a known table also creates tuples through
	    // addTableList; its lines are still added as labels either way.
	    if(checkTableHeader((String)v.get(0))>0) addTableList(v);
	    add_stringlist(v);
        }
      } else if (type.equals(".xlsx")) {
        // for MicroSoft Excel [*.xlsx]
        bookGetXML(file);
      } else if (type.equals(".csv")) {
        // for CSV/TSV [*.csv]
        add_stringlist(readCSV(file));
      } else if (type.equals(".txt")) {
        // for Text [*.txt]
        add_stringlist(loadFile(file)); // EDBのオブジェクトファイル(.txt)にも対応
      } else if (type.equals(".jpg") || type.equals(".png") || type.equals(".gif")) {
        // for Image [*.jpg]
            Image pic = getToolkit().getImage(file.getPath());
	    add_fileobject(getImageInfo(pic,file.length()),pic,file.getPath());
      } else if (type.equals(".crt") || type.equals(".p12")) {
        // for CERTIFICATE (*.crt)
         add_certificate(file);
      } else if (type.equals(".xml")) {
        // for XML [*.xml]
        if (isXML(file)){
          // A .xml file that starts with an XML declaration is parsed as XML; anything else is
          // read as text, which also covers EDB object files saved with this extension.
          add_stringlist(readXML(file));
        } else {
          add_stringlist(loadFile(file)); // EDBのオブジェクトファイル(.xml)にも対応
        }
      } else if (type.equals(".rdf")) {
        // for RDF [*.rdf]
            add_stringlist(readXML(file));
      } else if (type.equals(".html")) {
        // for HTML [*.html]
        add_stringlist(readHTML(file));
      } else if (type.equals(".rtf")) {
        // for RTF [*.rtf]
        ArrayList v = EdbRTF.readRTF(file);
	if(checkTableHeader((String)v.get(0))>0) addTableList(v);
        add_stringlist(v);
      } else if (type.equals(".doc")) {
        // for MS-WORD [*.doc]
	// XML形式で読めない場合はWord形式として読み込む
        ArrayList contents = readXML(file);
        // A .doc file is first tried as Word XML; only when that parse returns null is it read as
        // a binary Word document, and if both fail a dialog reports the format as unsupported.
        if (contents!=null){
		if(checkTableHeader((String)contents.get(0))>0) addTableList(contents);
		add_stringlist(contents);
	} else {
	        contents = readWord(file); 
		if (contents==null){
		  EdbCursor.setNormalCursor(this); // カーソル変更
		  JOptionPane.showMessageDialog(null, "対応しない"+type+"フォーマットです．");
		  return false;
		}
		if(checkTableHeader((String)contents.get(0))>0) addTableList(contents);
		add_stringlist(contents);
	}
      } else if (type.equals(".docx")) {
        // for MS-WORD [*.docx]
        String contents = docGetXML(file);
	// docGetXML returns null for an unreadable or empty archive; otherwise the document part is
	// written to a UTF-8 temp file so readXML can parse it like any XML file.
	if(contents==null){
	  EdbCursor.setNormalCursor(this); // カーソル変更
	  JOptionPane.showMessageDialog(null, "対応しない"+type+"フォーマットです．");
	  return false;
	}
	File docx = null;
	try {
		docx = File.createTempFile("wordx2007-", ".xml");
		docx.deleteOnExit();
		BufferedWriter writer = new BufferedWriter(
			new OutputStreamWriter(EdbFile.openForPrint(docx),"UTF-8"));
		writer.write(contents,0,contents.length());
		writer.close();
	} catch (IOException e) {
		trace(e);
		return false;
	}
        // readXML routes a Word root to paragraph extraction; a null result ends the drop without
        // labels.
        ArrayList xml = readXML(docx);

	if(xml==null) return false;
	if(checkTableHeader((String)xml.get(0))>0) addTableList(xml);

	add_stringlist(xml);
      } else {
        // for ANY FILES
       add_stringlist(loadFile(file)); // EDBのオブジェクトファイル(.txt)にも対応
      }

      EdbCursor.setNormalCursor(this); // カーソル変更

      return true;
  }

  // 文字列を行ごとに分割
  private ArrayList readString (String sstring){
    // Null, invalid or invisible text gives null rather than an empty list; add_stringlist accepts
    // null and adds nothing.
    if (sstring==null || !EdbText.isValid(sstring) || !isVisible(sstring)){
	    return null;
    }
    ArrayList v = new ArrayList();
    // Windows and old Mac line ends become "\n" before splitting, so "a\r\nb\rc" gives the lines
    // "a", "b" and "c"; split drops trailing empty lines.
    sstring = sstring.replaceAll("\\Q\r\n","\n").replaceAll("\\Q\r","\n");
    String[] ss = sstring.split("\\Q\n");
    for(int i=0; i<ss.length; i++)v.add(ss[i]);

    return v;
  }

  private String readString(File file){
    ArrayList v = new ArrayList();

    // get Encoding
    EdbCKEncoding enc = new EdbCKEncoding(file);
    // The encoding is detected from the file content; an undetected or unsupported encoding gives
    // an empty string, which the string reader then turns into null.
    if (enc.getEncoding()==null) return "";
    if (enc.getEncoding().equals("null")){
	trace("文字コードが対応していません．");
	return "";
    }

    // Read File
    StringBuffer sb = new StringBuffer();
    try{
	String str="";
	BufferedReader br = new BufferedReader(
		new InputStreamReader(EdbFile.openForRead(file),enc.getEncoding()));
	// Each line is re-joined with "\n", so the result ends in a newline whenever the file had any
	// line.
	while((str=br.readLine()) != null){
	    // Original content
	    sb.append(str);
	    sb.append("\n");
	}
	br.close();
    }catch(Exception ex){
	trace(ex);
        return "";
    }
    return sb.toString();
  }

  // XML宣言で始まるファイルかを判別.
  private boolean isXML(File file){
    // Only an XML declaration at the very start of the decoded text counts; a leading byte-order
    // mark or blank line makes this false.
    String str = readString(file);
    if (str==null)return false;

    if(str.startsWith("<?xml")){
      return true;
    }
    return false;
  }

  //通常テキストとEDBのオブジェクトファイルを解析
  private ArrayList loadFile(File file) {
    // Reads the file as lines, then looks for EDB object lines: three tab-separated fields whose
    // third starts with an XML declaration. If any such line holds a tuple, all found tuples open
    // in a catalogue browser and null is returned, so none of the lines become labels.
    ArrayList v = readString(readString(file));
    if (v==null) return null;

    // EDBオブジェクトファイルを読み込むための確保
    EdbCatalogue ca= new EdbCatalogue(edb);
    for(int i=0;i<v.size();i++){
	    String str = (String)v.get(i);
            // EDBオブジェクトファイルであることの検証
            String[] ss = str.split("\t");
            // Only the third field is parsed; the first two fields are not read.
            if (ss.length==3 && ss[2].length()>=5 && ss[2].substring(0,5).equals("<?xml")){
		    // XMLのEID単独出力された対象.
			    EdbObject o = edb.parseXML(ss[2]);
			    if (o instanceof EdbTuple){ // for TUPLE
				    if(o.getEID()==0){ // EIDが登録されていない未公開の場合は仮のEIDで追加.
				     // A tuple without an EID gets a key one below the current minimum of the
				     // catalogue, so several unregistered tuples each get a distinct key.
				     ca.add(ca.getMinimumEID()-1,o);
				    } else {
				     ca.add(o);
				    }
				    // Stepping i back before removing the entry after it keeps the loop on the
				    // element that moved into the removed slot.
				    i--; v.remove(i+1);
			    }
            }
    }
    if (ca.size()>0){
	    EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
	    return null;
    }
    // Without object lines, a first line naming a known table still turns the remaining lines into
    // tuples, and the lines are returned for display as well.
    if(checkTableHeader((String)v.get(0))>0) addTableList(v);
    return v;
  }

  // 文字化けするファイルのコピーを生成
  private File xmlFileCopy(File file){
	File tempfile=null;
	// get Encoding

	EdbCKEncoding enc = new EdbCKEncoding(file);
        // The original file is returned unchanged when the encoding cannot be detected, when it is
        // unsupported, or when it is UTF-8 or ASCII and the path contains no '#'; otherwise the
        // content is re-encoded into a UTF-8 temp file that readXML parses instead.
        if (enc.getEncoding()==null) return file;
        if (enc.getEncoding().equals("null")){
	  trace("文字コードが対応していません．");
	  return file;
        }
	if((enc.getEncoding().equals("UTF-8") || enc.getEncoding().equals("ASCII"))
	    && file.getPath().indexOf("#")<0){
	      return file;
	}

	try{
	    // Lines are re-joined with "\n" while copying; a copy failure logs and falls back to the
	    // original file.
	    tempfile = File.createTempFile("edbtmp-", ".xml");
	    tempfile.deleteOnExit();
	    // read/write
	    String str="";
	    BufferedReader ibr = new BufferedReader(new InputStreamReader(EdbFile.openForRead(file),enc.getEncoding()));
	    BufferedWriter obr = new BufferedWriter(new OutputStreamWriter(EdbFile.openForPrint(tempfile),"UTF-8"));
	    while((str=ibr.readLine()) != null){
		obr.write(str,0,str.length());
		obr.write("\n",0,1);
	    }
	    ibr.close(); obr.close();
	}catch(Exception ex){
		trace(ex);
		return file;
	}
	return tempfile;
  }

  private ArrayList readCSV (File file){
    // EdbCSV gives one string per row; a first row naming a known table also creates tuples.
    ArrayList v = EdbCSV.readCSV(file);
    if (v==null)return null;
    if(checkTableHeader((String)v.get(0))>0) addTableList(v);
    return v;
  }

  /**
   * Opens the file as a zip archive and returns the lines of word/document.xml joined without
   * separators, an empty string if that entry is missing, or null for an empty or unreadable
   * archive.
   */
  private String docGetXML(File file){
	  InputStream in;
	  ZipFile zipFile;
	  StringBuffer sb = new StringBuffer();
	  try {
		  zipFile = new ZipFile(file);
		  if (zipFile.size() == 0) {
			  return null;
		  }
		  for (Enumeration enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
			  ZipEntry entry = (ZipEntry) enumeration.nextElement();
			  if (entry.isDirectory() == true){
				  continue;
			  }
			  File fileChk = (new File(entry.getName())).getParentFile(); // ディレクトリ名を取得
			  // A non-null parent means the entry sits inside a folder; top-level entries are
			  // skipped before the name check.
			  if(fileChk!=null && entry.getName().equals("word/document.xml")){
				  in = zipFile.getInputStream(entry);	
			    BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
			    String buf;
			    while ((buf = br.readLine()) != null) {
			      sb.append(buf);
			    }
			    br.close();
			  }
		  }
	  } catch (IOException e) {
		  return null;
	  }
	  return sb.toString();
  }

  /**
   * Reads the first worksheet and the shared-string table from an xlsx archive, writes each to a
   * UTF-8 temp file and parses both through readXML, then merges them into CSV-like lines that are
   * added as labels here. The return value is always null, so callers must not rely on it.
   */
  private String bookGetXML(File file) {
	ArrayList xstyle;
	ArrayList xstr;
	InputStream in;
	ZipFile zipFile;

	String styles="";
	String strs="";

	try {
		zipFile = new ZipFile(file);

		if (zipFile.size() == 0) {
			return null;
		}

		for (Enumeration enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) enumeration.nextElement();

			if (entry.isDirectory() == true){
				continue;
			}

			File fileChk = (new File(entry.getName())).getParentFile(); // ディレクトリ名を取得

			if(fileChk!=null){
				// startsWith is used, so any entry whose name begins with the first sheet path is
				// appended to the same buffer.
				if(entry.getName().startsWith("xl/worksheets/sheet1.xml")){
				  in = zipFile.getInputStream(entry);	
				  BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				  StringBuffer sb = new StringBuffer();
				  String buf;
				  while ((buf = br.readLine()) != null) {
				    sb.append(buf);
				  }
				  br.close();
				  styles+=sb.toString();
				}
				// The shared-string table becomes the list that cell indexes point into; when the
				// workbook has none the list stays empty and index lookups add nothing.
				if(entry.getName().equals("xl/sharedStrings.xml")){
				  in = zipFile.getInputStream(entry);	
				  BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				  StringBuffer sb = new StringBuffer();
				  String buf;
				  while ((buf = br.readLine()) != null) {
				    sb.append(buf);
				  }
				  br.close();
				  strs=sb.toString();
				}
			}
		}
		File fstyle = null;
		File fstr = null;
		try {
			// readXML parses from files, so the extracted parts are written to temp files removed
			// when the program exits.
			fstyle = File.createTempFile("excelx2007_sheet-", ".xml");
			fstyle.deleteOnExit();
			fstr = File.createTempFile("excelx2007_string-", ".xml");
			fstr.deleteOnExit();

			BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(EdbFile.openForPrint(fstyle),"UTF-8"));
			writer.write(styles,0,styles.length());
			writer.close();
			writer = new BufferedWriter(
				new OutputStreamWriter(EdbFile.openForPrint(fstr),"UTF-8"));
			writer.write(strs,0,strs.length());
			writer.close();
		} catch (IOException e) {
			trace(e);
			return null;
		}
		// The sheet root goes through the sheetData branch of readXML, which marks string cells
		// with "text" and row ends with "\n"; the shared-string root goes through the sst branch,
		// which gives one entry per text node.
		xstyle = readXML(fstyle); // Stypes
		xstr = readXML(fstr);     // Strings

		ArrayList v = new ArrayList();
		StringBuffer sb = new StringBuffer();
		// This merges the sheet cells with the shared strings. Each "text" placeholder is followed
		// by the index of its shared string, any other value is copied as is, and "\n" closes a
		// CSV-like line. For example, sheet entries [text, 0, 5, \n] with strings [A] give the line
		// "A,5,". Indexes beyond the number of shared strings add nothing.
		for (int i=0; i<xstyle.size(); i++) {
			if ("text".equals(xstyle.get(i))) {
				int idx = Integer.parseInt(((String)xstyle.get(++i)).trim());
				if(idx>=0 && idx<xstr.size()) {
					sb.append(xstr.get(idx));
					sb.append(",");
				}
			} else if("\n".equals(xstyle.get(i))) {
				v.add(sb.toString());
				sb = new StringBuffer();
			} else {
				sb.append(xstyle.get(i));
				sb.append(",");
			}
		}

		// Tuple creation and label adding happen here rather than in add_file, which ignores the
		// result.
		if (v.size()>0){
			if(checkTableHeader((String)v.get(0))>0) addTableList(v);
			add_stringlist(v);
		}

	} catch (IOException e) {
		trace(e);
		return null;
	}

	return null;
  }

  /**
   * Searches the record category of each map lookup of the column, but only the result of the last
   * lookup is returned; a column without lookups gives null, which setDatum treats as no match.
   */
  private ArrayList ColumnSearch( EdbColumn col, String str ){
    ArrayList list=null;
    for(EdbMaplookup m=col.getFirstMaplookup();m!=null;m=m.next()){
      list = edbWhois(edb,str,m.getMappingTable().getXN());
    }
    return list;
  }

  /**
   * Fills one datum from text according to the column type: dates are normalised when recognised,
   * EID and NAME columns are matched against the database, and other text goes to the English,
   * pronunciation or Japanese slot. The arguments of set follow the order EID, English, Japanese,
   * pronunciation.
   */
  private EdbDatum setDatum( EdbDatum datum, EdbColumn col, EdbTC tc, String str ){
    if ( datum==null ) return null;
    // Text that is not a date leaves the datum as created.
    if (col.getTypeName().equals("DATE")){
      if ( EdbText.isDate(str) ){
	str = EdbText.toDate(str).toString();
	datum.set(0, str, str, str);
      }
    } else if (col.getTypeName().equals("EID") || col.getTypeName().equals("NAME")){
      // With exactly one match the datum gets that EID and its captions; with several matches the
      // text is stored unresolved, and when there are fewer than three candidates each is also
      // added as a reference label so the user can pick one.
      ArrayList list = ColumnSearch(col, str);
      if ( list == null ) {
        datum.set(0, "", str, "");
      } else {
        if ( list.size() == 1 ){
          int eid = (Integer)list.get(0);
          EdbCaption cap = edb.getCaption( eid, 2 );
          if ( cap !=null ) datum.set(eid, cap.getMainEnglish(), cap.getMainJapanese(), cap.getMainPronounce() );
	  else datum.set(0, "", str, "");
        } else {
	  if ( list.size() < 3 ){
	    for(Iterator iter = list.iterator(); iter.hasNext(); ) {
              Integer i = (Integer)iter.next();
	      int eid = i;
	      add_object(getLongCaption(eid)+"("+eid+")",new EdbEID(eid));
	    }
	  }
	  if ( EdbText.isEnglish(str) ){
	    datum.set(0, str, str, "");
	  }else{
	    datum.set(0, "", str, "");
	  }
        }
      }
    } else {
      // English text goes to the English slot, text that EdbText accepts as a pronunciation to the
      // pronunciation slot, and anything else to the Japanese slot.
      if ( EdbText.isEnglish(str) ){
        datum.set(0, str, "", "");
      } else if( EdbText.isPronounce(str) ) {
        datum.set(0, "", "", str);
      } else {
        datum.set(0, "", str, "");
      }
    }
    return datum;
  }

  /**
   * Returns null without an EDB instance, without a column or for invalid text. Text with ";"
   * becomes one datum per part, for example "a;b" gives two datums, while "a;" splits into one
   * part and is therefore kept whole as "a;".
   */
  private ArrayList getDatum(EdbColumn col, EdbTC tc, String str ){
    if ( edb==null ) return null;
    if ( col==null ) return null;
    if ( !EdbText.isValid(str) ) return null;

    ArrayList list = new ArrayList();
    String[]ss = str.split("\\Q;");
    if(ss.length>1){
      for(int i=0; i<ss.length; i++){
        list.add(setDatum(new EdbDatum(tc),col,tc,ss[i]));
      }
    } else {
      list.add(setDatum(new EdbDatum(tc),col,tc,str));
    }

    return list;
  }

  /**
   * Walks lines in order: a bracketed table caption starts a table, the next line names its
   * columns, and each later visible line becomes one new tuple whose fields are matched to columns
   * by name. All tuples go into a fresh catalogue shown in a browser, even when none were made.
   * Returns false only without an EDB instance.
   */
  private boolean addTableList(ArrayList v) {
    if (edb==null) return false;
    //確保
    EdbCatalogue ca= new EdbCatalogue(edb);
    int eid=0;
    EdbTable  table      = null;
    EdbTuple  tuple      = null;
    EdbColumn tctype     = null;
    ArrayList fctype = null;

    //分析
    for (int l=0; l<v.size(); l++) {
      String str=(String)v.get(l);
//~~~~~~~~~~~~~~~~~ 表情報を取得 ~~~~~~~~~~~~~~~~~~~~
      if((eid=checkTableHeader(str))!=0){
        // check header
        table = edb.getTable(eid);
        // The tuple is made available so the browser and the user may edit and store it.
        tuple = table.createTuple();
        tuple.getBase().setAvailable(true);
        tctype = table.getFirstColumn();

        // 次の行を項目名として読み込んで次に進む
        if ( l+1<v.size() ){
          // The column-name line is consumed here, so it never becomes a tuple; a header on the
          // last line leaves the previous column names in place.
          fctype = EdbCSV.parsetoarray((String)v.get(l+1),',');
	  l++;
        }
      }
//~~~~~~~~~~~~~~~~~ 表情報に一致する項目を取得 ~~~~~~~~~~~~~~~~~~~~
      else if(isVisible(str) && tuple!=null && table!=null && fctype!=null && fctype.size()!=0){
	if(tctype!=null) {
//~~~~~~~~~~~~~~~~~ タプルに設定 ~~~~~~~~~~~~~~~~~~~~
          // タプルに登録する表の項目と一致しているかを確認
          ArrayList vv = EdbCSV.parsetoarray(str,',');
          // Row field f is paired with column name f, and each name is checked against every
          // non-obsolete column of the table; unmatched names are skipped.
          for(int f=0; f<fctype.size(); f++){
            if(f<vv.size()){
              String s = (String)vv.get(f);

//~~~~~~~ データを登録 ~~~~~~~
	      for(EdbColumn ci=tctype;ci!=null;ci=ci.next()){

		String fs = (String)fctype.get(f);
		if(!ci.isObsoleted() && fs.equals(ci.getName())){
		  EdbTC tc = new EdbTC(tuple,ci);
		  tuple.append(tc);
		  ArrayList datums = getDatum(ci, tc, s);
		  if(datums!=null){
		    // Both branches add every datum to the column; a column with children also fills its
		    // child columns from the same row.
		    if(!ci.hasChildren()){
	              for(int i=0; i<datums.size(); i++){
			tc.add((EdbDatum)datums.get(i)); // search in maplookup
	              }
		    } else { //子がいる場合は
	              for(int i=0; i<datums.size(); i++){
			tc.add((EdbDatum)datums.get(i)); // search in maplookup
		      }
                      // Child values are attached only under the first datum of the parent column,
                      // and the search for each child column stops at its first matching name.
                      for(EdbColumn cii=ci.getFirstChild();cii!=null;cii=(cii!=null)?cii.next():null){ // 一つのみ考慮
			for(int ff=0; ff<fctype.size(); ff++){
			  if(cii.getName().equals((String)fctype.get(ff))){
                            String ss = (ff<vv.size()) ? (String)vv.get(ff) : "";
	                    EdbDatum datum = (EdbDatum)datums.get(0);
			    EdbTC ttc = new EdbTC(datum,cii);
			    ArrayList ddatums = getDatum(cii, ttc, ss);
			    if(ddatums!=null){
	                      for(int i=0; i<ddatums.size(); i++){
			        ttc.add((EdbDatum)ddatums.get(i)); // search in maplookup
			        datum.append(ttc);
	            	      }
			    }
			    // Setting ff past the end and cii to null ends both loops after the first child
			    // column that matched.
			    ff = fctype.size(); cii=null;
			  }
			}
		      }
		    }
		  }
		}
	      }
//~~~~~~~ END ~~~~~~~
	    }
	  }
          //辞書に追加
	  if(tuple.getEID()==0){ // EIDが登録されていない未公開の場合は仮のEIDで追加.
	   // As in loadFile, an unregistered tuple gets a key one below the current minimum so each
	   // row stays distinct in the catalogue.
	   ca.add(ca.getMinimumEID()-1,tuple);
	  } else {
           ca.add(tuple);
	  }

          //所有権を渡して次に進む
          tuple = table.createTuple();
          // A fresh tuple is created for the next row because the finished one now belongs to the
          // catalogue.
          tuple.getBase().setAvailable(true);
        }
//~~~~~~~~~~~~~~~~~ END ~~~~~~~~~~~~~~~~~~~~
      }
    }


    // The browser opens even if no row matched any column, showing whatever tuples were collected.
    EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
    return true;
  }

  //############ 「【】」で囲まれたテーブル名と eid とのマッピング ##############
  private int checkTableHeader(String header){
	// check header
	int eid=0;
	// Returns the table EID for a line that starts with a full-width bracket caption of a known
	// table, otherwise 0. A line like "【T】,a,b" is cut to its first CSV field "【T】" before
	// comparing. Until collect_tables has run, the caption lists are empty and every line gives 0.
	if(!header.startsWith("【")) return 0;
	String hstr=header;
	if(!hstr.endsWith("】")) {
		// The first CSV field must itself end with the closing bracket, or the line is not a
		// header.
		ArrayList v = EdbCSV.parsetoarray(header);
		hstr=(String)v.get(0);
		if(!hstr.endsWith("】")) return 0;
	}
	// The comparison is an exact string match against each cached caption wrapped in brackets; the
	// first equal one wins.
	for(int i=0; i<ca_tableeid.size(); i++){
	  eid=((Integer)ca_tableeid.get(i)).intValue();
	  if(i>=ca_tablecap.size()) break;
	  String tab = "【"+ca_tablecap.get(i)+"】";
	  if(tab.equals(hstr)) {
	    return eid;
	  }
	}
	return 0;
  }

  /**
   * Decodes the file with the detected encoding, lets the Swing HTML kit parse it, and returns the
   * document text split into lines. Unsupported encodings and parse failures are logged and give
   * null.
   */
  private ArrayList readHTML(File file) {
	  StringBuffer sb = new StringBuffer();
          //エンコードの取得
          EdbCKEncoding enc = new EdbCKEncoding(file);
          if(enc.getEncoding().equals("null")){
	    trace("文字コードが対応していません\r\nEUC/SJIS/UTF-8等 に変換して下さい．");
            return null;
          }
          //HTMLとエンコードを読み込み.
          try{
            InputStream is = new FileInputStream(file);
	    InputStreamReader isr;
	    isr = new InputStreamReader(is, enc.getEncoding());
            HTMLEditorKit html = new HTMLEditorKit();
            HTMLDocument doc = (HTMLDocument)html.createDefaultDocument();
            // The encoding is already chosen, so a charset declaration inside the page must not
            // make the kit restart with another one.
            doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
            html.read(isr, doc, 0);
            if (doc.getLength() !=0) sb.append(doc.getText(0, doc.getLength()));
	  }catch(ChangedCharSetException ex){
	    trace(ex+": "+ex.getCharSetSpec());
            return null;
	  }catch(Exception ex){
	    trace("Invalid HTML format.");
            return null;
	  }
	  return readString(sb.toString());
  }

  /**
   * Flattens an element into a list of strings by recursion. Text nodes are added as they are.
   * Under a Word paragraph the visible child texts are joined with delim into one string added at
   * the end. In sheet mode string cells are prefixed with the marker "text" and each row element
   * is followed by "\n". Exceptions are logged and the partial list is returned.
   */
  private ArrayList readXMLNode( Element root, int ldepth, String delim , String rNN){
    ArrayList contents = new ArrayList();
    if(!(root.hasChildNodes())) return contents;

    try{
    NodeList  nodes;
    Node node;

      StringBuffer sb = new StringBuffer();
    nodes = root.getChildNodes();
      int i=0;
      while((node=nodes.item(i))!=null){
        // Both branches add the same value; text nodes are handled alike in every mode.
        if(node.getNodeType()==Node.TEXT_NODE){ // TEXT
          if(node.getNodeValue()!=null){
            if(rNN.equals("sheetData")){
              contents.add(node.getNodeValue());
            } else {
              contents.add(node.getNodeValue());
            }
          }
        } else if(node.getNodeType()==Node.ELEMENT_NODE){ // ELEMENT は再帰的に読み込む
	  // The child list is built first and then either merged into the paragraph buffer or copied
	  // into this list, so nesting depth does not change the order of the text.
	  ArrayList c = readXMLNode( (Element)node, ldepth+1, delim , rNN);
          // Inside a paragraph only visible pieces are kept, so empty runs add neither text nor
          // delimiters.
          if("w:p".equals(root.getNodeName())){
	    for(int ci=0;ci<c.size();ci++){
	      if(isVisible((String)c.get(ci))){
               sb.append(c.get(ci));
               sb.append(delim);
	      }
            }
         } else {
	    for(int ci=0;ci<c.size();ci++){
              if(rNN.equals("sheetData")){
                NamedNodeMap attr = node.getAttributes();
                // A cell element whose "t" attribute is "s" becomes the placeholder "text" followed
                // by its value, the shared string index. bookGetXML later swaps each placeholder for
                // the entry at that index in sharedStrings.xml.
                if(attr!=null && attr.getNamedItem("t")!=null && "s".equals(attr.getNamedItem("t").getNodeValue())){
                  // 共有文字列を参照するセルは目印と番号を追加
                  contents.add("text");
                  contents.add(c.get(ci));
                } else {
                  // それ以外の値はそのまま.
                  contents.add(c.get(ci));
                }
              } else {
                contents.add(c.get(ci));
              }
            }
         }
          // The row marker is what bookGetXML uses to end each CSV-like line.
          if(rNN.equals("sheetData") && node.getNodeName()=="row"){
            contents.add("\n"); // 改行の挿入
          }
        }
        i++;
      }
      // A paragraph yields exactly one entry, possibly empty, after any text nodes it holds
      // directly.
      if("w:p".equals(root.getNodeName())){
          contents.add(sb.toString());
      }
    }catch(Exception e){
      trace(e);
    }
    return contents;
  }

  /**
   * Parses the file with external entities and external DTD loading turned off, then dispatches on
   * the root element: spreadsheet XML, Word XML, shared strings, worksheet, EDB export, evaluation
   * sheet, or a generic text flatten. It returns the extracted lines, or null when the content was
   * handed to another window or parsing failed.
   */
  private ArrayList readXML(File file){
      File rfile = file;
      // The re-encoded copy is parsed, so files in other encodings or with '#' in their path still
      // load.
      rfile=xmlFileCopy(file); // 文字化け回避

      ArrayList contents = new ArrayList();
    try{
	      DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	      // 外部エンティティを読み込まない
	      dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	      DocumentBuilder  builder   = dbfactory.newDocumentBuilder();
	      Document doc = builder.parse(rfile);
	      Element root = doc.getDocumentElement();
	      // Spreadsheet XML is re-read from the original file by EdbExcel. If the first line names
	      // a known table the rows become tuples and are returned whole; otherwise every
	      // comma-separated cell becomes its own entry.
	      if ("Workbook".equals(root.getNodeName())||"ss:Workbook".equals(root.getNodeName())){
                ArrayList xml = EdbExcel.XMLtoarray(file,',');
                if(checkTableHeader((String)xml.get(0))>0){
                  addTableList(xml);
                  return xml;
                } else {		
                  for (int i=0; i<xml.size(); i++) {
                      String str = (String)xml.get(i);
                      ArrayList lines = EdbCSV.parsetoarray(str,',');
                      for (int ii=0; ii<lines.size(); ii++) {
                        str = (String)lines.get(ii);
                        contents.add(str);
                      }
                  }
                }
              } else if ("w:wordDocument".equals(root.getNodeName())
                || (root.getElementsByTagName("w:document").item(0))!=null){
                // WORD.xml
		int ci;
                // The w:document element is used when present, otherwise the first w:body, and the
                // first resulting line is checked as a table header.
                NodeList wdnode  = root.getElementsByTagName("w:document");
		Element node;
		if(wdnode.item(0)!=null){
		  node = (Element)wdnode.item(0);
		} else {
                  NodeList nodes = root.getElementsByTagName("w:body");
		  node = (Element)nodes.item(0);
		}
		ArrayList c = readXMLNode(node, 0, "", node.getNodeName());
                for(ci=0;ci<c.size();ci++){
                  contents.add(c.get(ci));
                }
		if(checkTableHeader((String)contents.get(0))>0) addTableList(contents);
              } else if ("sst".equals(root.getNodeName())) {
		// Shared-string tables give one entry per text node in document order, which is the order
		// cell indexes refer to.
		ArrayList c = readXMLNode(root, 0,"\t", root.getNodeName());
                for(int ci=0;ci<c.size();ci++){
                  contents.add(c.get(ci));
                }
              } else if ("worksheet".equals(root.getNodeName())) {
                // Only the first sheetData element is read; a worksheet without one gives an empty
                // list.
                NodeList  nodes = root.getElementsByTagName("sheetData");
                if(nodes.item(0)!=null){
	          ArrayList c = readXMLNode(((Element)nodes.item(0)), 0, "\t", nodes.item(0).getNodeName());
                  for(int ci=0;ci<c.size();ci++){
                    contents.add(c.get(ci));
                  }
                }
              } else if ("edb:".equals(root.getNodeName().substring(0,4))) {
	        // A root whose name starts with the edb prefix is loaded as an EDB catalogue and shown
	        // in a browser, so nothing is returned for display.
	        EdbCatalogueBrowser.openCatalogueBrowser(edb, EdbFile.load(edb, rfile));
		return null;
              } else if ("EvalSheet".equals(root.getNodeName())) {
	        // Evaluation sheets open in their own window, so no lines are returned.
	        EvalSheet2005.openEvalSheet(edb, rfile);
		return null;
	      } else {
                // Unknown roots are logged but still flattened into tab-joined text so the user
                // gets something to work with.
                trace("unknown xml format");
	 	ArrayList c = readXMLNode(root, 0, "\t", root.getNodeName());
                for(int ci=0;ci<c.size();ci++){
                  contents.add(c.get(ci));
                }
	      }
    } catch( SAXParseException e) {
      trace(e);
      return null;
    } catch(Exception e) {
      trace(e);
      return null;
    }
    return contents;
  }

  /**
   * Extracts the text of a binary Word document with Apache POI and splits it into lines. An
   * OutOfMemoryError is reported to the user as a password-locked file; any other failure is
   * logged and gives null.
   */
  private ArrayList readWord(File file) { // for [*.doc] files
    ArrayList contents=null;
    try{
          try{
	      POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(file));
	      WordExtractor extractor = new WordExtractor(fs);
	      contents = readString(extractor.getText());
          }catch(OutOfMemoryError e){
	    // The dialog says the file is password-locked.
	    JOptionPane.showMessageDialog(null, "パスワードでロックされています．");
            return null;
          }catch(Throwable t){
	    trace(t.toString());
            return null;
          }
    }catch(Exception e){
      trace(e);
    }
    if(contents!=null){
      return contents;
    }
    return null;
  }

  //########################## ラベル追加管理 ########################
 private void add_string (String s,boolean b_refresh){
    add_string(-1,s,b_refresh);
 }
 /**
  * Decides what a single string becomes: a labelled or bare PEM certificate goes to
  * add_certificate, a string whose base64 decoding starts with an image signature becomes an image
  * label backed by a temp file, and anything else becomes a text label at lpos. Invalid or
  * invisible strings return false.
  */
 private boolean add_string(int lpos,String s, boolean b_refresh) {
    if (s==null || !EdbText.isValid(s) || !isVisible(s)){
         return false;
    }

    // 証明書の貼り付け
    if(s.startsWith("[証明書] -----BEGIN CERTIFICATE-----") && s.endsWith("-----END CERTIFICATE-----")){
         // The marker before the PEM block is stripped and the certificate is appended at the end,
         // whatever lpos was.
         add_certificate(s.substring("[証明書] ".length()));
         return true;
    }
    if(s.startsWith("-----BEGIN CERTIFICATE-----") && s.endsWith("-----END CERTIFICATE-----")){
         add_certificate(lpos,s);
         return true;
    }

    // 画像, ベース64での保存
    byte[] b = EdbMisc.base64Decode(s);    
    // Every string is tried as base64; ordinary text rarely decodes to an image signature, so it
    // falls through to a text label.
    String type = pictureTypeExtension(b);
    if(!type.equals(".txt")){
      Image pic = Toolkit.getDefaultToolkit().createImage(b);
      try {
          File file = File.createTempFile("EDBimage-", type);
	  file.deleteOnExit();
          FileOutputStream fos = new FileOutputStream(file);
          fos.write(b);
          fos.close();
	  add_fileobject(getImageInfo(pic,b.length),pic,file.getPath());
      } catch (IOException ex) {
          add_object(getImageInfo(pic,b.length),pic);
	  trace(ex);
      }
      return true;
    }

    //toString
    myLabel ta = new myLabel(convertSpace(s));
    // A negative lpos is below the count, and Container.add treats index -1 as append, so the
    // default call adds at the end.
    if(lpos<this.getComponentCount()){
      panel.add(ta,lpos);
    } else {
      panel.add(ta);
    }
	if(b_refresh){
	 refresh();
	}
	return true;
 }
 /**
  * Adds one label per non-null element without re-laying out each time, then refreshes once; null
  * or empty lists add nothing.
  */
 private void add_stringlist(ArrayList sarray) {
    if (sarray==null || sarray.size()==0){
	return;
    }
    for(int i=0; i<sarray.size(); i++){
      if(sarray.get(i)!=null) add_string(String.valueOf(sarray.get(i)),false);
    }
    refresh();
 }
 /**
  * Inserts the strings right after label c in their original order, for example splitting "a,b"
  * after the third label places "a" fourth and "b" fifth. The position advances only when a label
  * was actually added, and nothing happens if c is no longer on the panel.
  */
 private void add_stringlist(myLabel c, ArrayList sarray) {
    if (sarray==null || sarray.size()==0){
	return;
    }
    int lno=-1;
    for (int i=0; i<this.getComponentCount(); i++) {
      if(this.getComponent(i) instanceof myLabel){
	if(c==(myLabel)this.getComponent(i)) lno=i;
      }
    }
    if(lno==-1) return;
    lno++;
    for(int i=0; i<sarray.size(); i++){
      if(sarray.get(i)!=null){
	 if(add_string(lno, String.valueOf(sarray.get(i)),false)){
	   lno++;
	 }
      }
    }
    refresh();
 }

 /**
  * Object labels always go to the end; with a scroll pane the view then jumps to the bottom left
  * so the new item is visible.
  */
 private void add_object(String s,Object o){
    myLabel ta = new myLabel(s,o);
    panel.add(ta);
    refresh();
    if(this.scroll){
      sbh.setValue(0);
      sbv.setValue(sbv.getMaximum());
    }
 }
 private void add_fileobject (String s,Object o,String path){
    add_fileobject(-1,s,o,path);
 }
 /**
  * Only a positive lpos inserts, so both -1 and 0 append at the end.
  */
 private void add_fileobject(int lpos,String s,Object o,String path){
    myLabel ta = new myLabel(s,o,path);
    if(lpos>0){
      panel.add(ta,lpos);
    } else {
      panel.add(ta);
    }
    refresh();
    if(this.scroll){
      sbh.setValue(0);
      sbv.setValue(sbv.getMaximum());
    }
 }

 /**
  * Reads the file as text in the platform default charset and accepts it only in PEM form;
  * readLine drops line ends and each line gets "\n" back, so the check expects the end marker
  * followed by a newline.
  */
 private void add_certificate(File file) { // CERT for [*.crt] files
    StringBuffer crt= new StringBuffer();
    try{
      String str="";
      BufferedReader br = new BufferedReader(
        new InputStreamReader(EdbFile.openForRead(file)));
      while((str=br.readLine()) != null){
        // Original content
        crt.append(str);
        crt.append("\n");
      }
      br.close();
    }catch(Exception ex){
      trace(ex);
      return;
    }

    // PEM形式のチェック
    String str=crt.toString();
    if(str.startsWith("-----BEGIN CERTIFICATE-----") &&
	str.endsWith("-----END CERTIFICATE-----\n")){
      add_certificate(str);
    } else {
      JOptionPane.showMessageDialog(null, "対応しない証明書の形式です．");
    }
  }
 private void add_certificate(String pem) {
    add_certificate(-1,pem);
  }
 /**
  * Without EDB the PEM text is shown as a plain label. Otherwise the certificate is parsed,
  * checked for revocation to pick the icon, saved to a temp file named after its subject common
  * name, and shown with its full subject name as the label text, or "cert.crt" when parsing gave
  * null.
  */
 private void add_certificate(int lpos,String pem) {
	if (edb==null) {
	  myLabel ta = new myLabel(convertSpace(pem));
	  if(lpos<this.getComponentCount()) panel.add(ta,lpos); else panel.add(ta);
	  refresh();
	  return;
	}
    //certificate
	X509Certificate certificate = EdbPKI.generateX509Certificate(edb, pem);
	//validate check
	boolean revoked = (!EdbPKI.checkValidate(edb,certificate));
	// The revocation check decides only which icon is shown; revoked certificates are still added.
	Image pic = revoked ? EdbGUI.ICON_IMAGE_CERTIFICATE_REVOKED : EdbGUI.ICON_IMAGE_CERTIFICATE;

    try {
	String crt="cert.crt";
	File file=null; 

	if(certificate != null){
	    //　CNでファイルを保存
	    String CN="";
	    // The subject name is split on ", " and the first part starting with "CN=" supplies the
	    // file name prefix; with no such part the prefix is just "-".
	    crt=certificate.getSubjectDN().getName();
	    String[] ss = crt.split(", ");
	    for(int i=0; i<ss.length; i++){
		if(ss[i].startsWith("CN=")){
		  CN=ss[i].substring(3);
		  break;
		}
	    }
	    file = File.createTempFile(CN+"-", ".crt");
	} else {
	    //拡張子はcrt
	    file = File.createTempFile("cert-", ".crt");
	}
	file.deleteOnExit();

	//PEMをファイルにセット
	PrintStream ps = EdbFile.openForPrint(file);
	// The saved file holds the PEM as rewritten by EdbPKI, so a file-list drag of this label
	// passes the certificate file.
	ps.print(EdbPKI.certificate2pem(edb,pem));
	ps.close();

	// ラベルオブジェクトにセット
        add_fileobject(lpos,crt,pic,file.getPath());
    } catch (IOException ex) {
      trace(ex);
    }
    refresh();
  }

// ###################### ラベルのコントロールへの連携 ######################
 void deleteText (myLabel c) {
    // Removes the first component that is this exact label, compared by identity, and re-lays out;
    // a label not on the panel is ignored.
    for (int i=0; i<this.getComponentCount(); i++) {
      if(this.getComponent(i) instanceof myLabel){
	if(c==((myLabel)this.getComponent(i))) {
	   panel.remove(i);
           //refresh
           refresh();
           break;
	}
      }
    }
 }

 /**
  * Swaps label c for its editor at the same index so the panel order is kept, then posts a
  * focus-gained event and puts the caret at the start.
  */
 void Label2Editor (myLabel c) {
    for (int i=0; i<this.getComponentCount(); i++) {
      if(this.getComponent(i) instanceof myLabel){
	if(c==((myLabel)this.getComponent(i))) {
	   c.setEditState(true);  // ラベルの編集開始状態を固定
		// ラベルをエディターに置き換え
	   labelEditor nowEditor = c.getEditor();
	   this.remove(i);
	   this.add(nowEditor,i);
		// リフレッシュ
	   refresh();
		// エディターにフォーカス取得イベントを送る
	    FocusEvent aEvent = new FocusEvent(nowEditor,FocusEvent.FOCUS_GAINED);
	    // The focus event is queued rather than dispatched now, so it arrives after the swap and
	    // relayout.
	    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);
		// キャレットの再配置
	   nowEditor.setCaret();
           break;
	}
      }
    }
 }


 /**
  * Copies the editor text back into label c, re-classifies it through setEditState(false), and
  * puts the label back at the editor index.
  */
 void Editor2Label (myLabel c, labelEditor ed) {
    for (int i=0; i<this.getComponentCount(); i++) {
      if(this.getComponent(i) instanceof labelEditor){
	if(ed==((labelEditor)this.getComponent(i))) {
		// ラベルのテキストに反映
	   c.setText(ed.getText());
	   c.setEditState(false);
		// エディターをラベルに置き換え
	   this.remove(i);
	   this.add(c,i);
		// リフレッシュ
	   refresh();
           break;
	}
      }
    }
 }

  /**
   * Popup triggers are checked on both press and release because platforms differ in which one
   * reports the trigger.
   */
  public void mousePressed( MouseEvent e) {
    if ( e.isPopupTrigger() ) {
       showPopup(e);
    }
  }
  public void mouseReleased( MouseEvent e) {
    if ( e.isPopupTrigger() ) {
       showPopup(e);
    }
  }
  /**
   * Clicking empty panel space posts a focus event for the panel and turns every open editor back
   * into its label.
   */
  public void mouseClicked( MouseEvent e) {
        // クリックで編集中のエディターをラベルに戻す
	FocusEvent aEvent = new FocusEvent(this,FocusEvent.FOCUS_GAINED);
	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);

      for (int i=0; i<this.getComponentCount(); i++) {
	  if(this.getComponent(i) instanceof labelEditor){
		  labelEditor ed = (labelEditor)this.getComponent(i);
		FocusEvent bEvent = new FocusEvent(ed,FocusEvent.FOCUS_LOST);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(bEvent);

		  ed.toLabel();
		  refresh();
	  }
      }
  }
  public void mouseEntered( MouseEvent e) {
  }
  public void mouseExited( MouseEvent e) {
  }

  // ポップアップメニューを出す
  private void showPopup( MouseEvent e) {
    // Paste appears only when the clipboard holds valid text; clear and re-layout are always
    // offered.
    Component com = (Component)e.getSource();

   //メニュー生成
    JPopupMenu pm = new JPopupMenu();
    if ( isPastable() ) {
     pm.add( newMI("ペースト", new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        addMessage(paste());
      }
     }) );
    }
     pm.add( newMI("クリア", new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        clearMessage();
      }
     }) );
     pm.add( newMI("再配置", new ActionListener() {
      public void actionPerformed( ActionEvent e) {
        refresh();
      }
     }) );
    pm.show(com, e.getX(), e.getY());
  }

  //#########################ドロップ受付############################
  //コンテナ全体が反応
  public class PanelDropListener extends java.lang.Exception implements DropTargetListener{
    /**
     * Every drop on the panel goes to DropToPanel; entering and leaving only toggle the selection
     * background.
     */
    public void drop ( DropTargetDropEvent e ){
		DropToPanel(e);
    }
    public void dragEnter ( DropTargetDragEvent dtde ){
            panel.setBackground(EdbGUI.SELECTION_COLOR);
    }
    public void dragOver ( DropTargetDragEvent dtde ){
    }
    public void dropActionChanged ( DropTargetDragEvent dtde ){
    }
    public void dragExit ( DropTargetEvent dte ){
            panel.setBackground(bgColor);
    }
  }

  // ラベルが反応（エディターに切り替え)
  public class LabelDropListener extends java.lang.Exception implements DropTargetListener{
	/**
	 * The label this listener belongs to; dragging text over it opens that label for editing.
	 */
	myLabel parent;
	public LabelDropListener( myLabel c ){
	    super();
	    parent = c;
	}
        /**
         * The drop is reported complete without reading data, so dropping onto a label adds
         * nothing; the text arrives through the editor the label was swapped for.
         */
        public void drop(DropTargetDropEvent e) {
		e.dropComplete( true );
        }
        public void dragEnter(DropTargetDragEvent dtde) {
		// Only labels of the content stage react, and only to drags that offer plain strings.
		if (!(loaded==0) && dtde.isDataFlavorSupported(DataFlavor.stringFlavor )) {
			//同一のラベルには反応しない
			if (parent.toString().equals(dragString)) return;
			panel.setBackground(EdbGUI.SELECTION_COLOR);
			parent.setBackground(Color.blue);
			panel.setBackground(bgColor);
			// The label becomes its editor so the dragged text can be dropped into it.
			Label2Editor(parent); // ラベルエディターに変化
			panel.setBackground(bgColor);
			refresh();
		}
        }
        public void dragOver(DropTargetDragEvent dtde) {
        }
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }
        public void dragExit(DropTargetEvent dte) {
		// The label background is restored when the drag leaves without dropping.
		parent.setBackground(bgColor);
        }
  }

// ###################### ラベルエディタクラス（DnD) ######################
  private class labelEditor extends JTextArea implements DropTargetListener, MouseListener{
    /**
     * The label this editor stands in for; toLabel hands the text back to it.
     */
    myLabel label;
    /**
     * Text at the time the editor was built, used by the undo item and to enable it only when the
     * one-line text has changed.
     */
    private String myText;
    private JPopupMenu pm;
    /**
     * The editor takes the label size so swapping does not shift the layout.
     */
    labelEditor( myLabel c, String inputText, Dimension size  ){
      super();
      label = c;
      myText = inputText;
      setText(inputText);
      setSize(size);
      setEditable(true);
      setLineWrap(true);
      setWrapStyleWord(true); // リターンコードではなくスペースコードで折り返すことにする
      setFont(EdbGUI.MENU_FONT); // フォント指定
      addKeyListener(new KeyAdapter(){ // ライン編集に対応
	 public void keyPressed(KeyEvent e){
		 // Escape or Enter ends editing, so an edited label stays on one line.
		 if( e.getKeyChar() == '\u001b' ){ // ESC をエディタ終了に
			 toLabel();
		 }
		 if( e.getKeyChar() == '\n' ){ // Line-Feed をエディタ終了に
			 toLabel();
		 }
	 }
      });
      addFocusListener(new FocusAdapter(){
	 public void focusGained(FocusEvent e){
	 }
	 public void focusLost(FocusEvent e){
	 }
      });
      //リスナーの追加
      addMouseListener(this);
    }
    /**
     * Called after the swap so typing starts at the beginning of the text.
     */
    public void setCaret(){
      getCaret().setVisible( true );
      getCaret().setDot(0);
    }
    public void toLabel(){
      Editor2Label(label,this);
    }
    
    public void drop(DropTargetDropEvent e) {
        e.dropComplete( true );
    }
    public void dragEnter(DropTargetDragEvent dtde) {
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    /**
     * Leaving the editor during a drag also ends editing.
     */
    public void dragExit(DropTargetEvent dte) {
	toLabel();
    }
    public void mouseClicked(MouseEvent e){
    }
    /**
     * Wraps the selection in a markup prefix and suffix. The suffix is inserted first so the start
     * offset stays valid: selecting "cde" in "abcdefg" and choosing superscript gives
     * "ab\^{cde}fg". With no selection both parts are inserted at the caret; insert errors are
     * ignored.
     */
    private void beAttributed( String v1, String v2 ){
      int st = getSelectionStart();
      int en = getSelectionEnd();
      try{
	javax.swing.text.Document d = getDocument();
        d.insertString( en, v2, null );
        d.insertString( st, v1, null );
      }catch( Exception ex ){
      }
    }
    /**
     * Builds the editor popup each time so item states match the current text: cut, copy and
     * delete need a selection, paste needs clipboard text, undo needs a change, and the word-order
     * items need at least two space-separated words.
     */
    private void mousePopupShow( MouseEvent e ){
      pm= new JPopupMenu();
      String s = getSelectedText();
      String text = EdbText.makeOneLine(getText());
      String ss[] = text.split(" ");
      int n = ss.length;

    // ラベルの切り替え:
      pm.add(new EdbMenu.Item("編集終了", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	        toLabel();
	}
      }, true));
      pm.addSeparator();
      pm.add(new EdbMenu.Item("カット", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		cut();
	}
      }, EdbText.isValid(s)));
      pm.add(new EdbMenu.Item("コピー", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		copy();
	}
      }, EdbText.isValid(s)));
      pm.add(new EdbMenu.Item("ペースト", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		paste();
	}
      }, isPastable()));
      pm.add(new EdbMenu.Item("削除", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		deleteText();
	}
      }, EdbText.isValid(s)));
      pm.addSeparator();
      // Undo is enabled only when the one-line form of the current text differs from the text the
      // editor started with.
      pm.add(new EdbMenu.Item("元に戻す", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		rewind();
	}
      }, !(myText.equals(text))));
      // Word-order items split the one-line text on single spaces.
      pm.add(new EdbMenu.Item("逆順", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		reverse();
	}
      }, EdbText.isValid(text)&&(n>1)));
      pm.add(new EdbMenu.Item("左回転", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		rotateLeft();
	}
      }, EdbText.isValid(text)&&(n>1)));
      pm.add(new EdbMenu.Item("右回転", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		rotateRight();
	}
      }, EdbText.isValid(text)&&(n>1)));
      pm.addSeparator();
      // The markup items are always enabled; each wraps the selection with a backslash command in
      // braces.
      pm.add(new EdbMenu.Item("上付き", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\^{","}");
	}
      }, true));
      pm.add(new EdbMenu.Item("下付き", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\_{","}");
	}
      }, true));
      pm.add(new EdbMenu.Item("数式", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\M{","}");
	}
      }, true));
      pm.add(new EdbMenu.Item("テクニカルターム", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\N{","}");
	}
      }, true));
      pm.add(new EdbMenu.Item("削除線", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\D{","}");
	}
      }, true));
      pm.add(new EdbMenu.Item("挿入印", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		beAttributed("\\I{","}");
	}
      }, true));

      if (pm.getComponentCount()>0){
        pm.show(e.getComponent(),e.getX()+8,e.getY());
      }else{
	pm=null;
      }
    }
    /**
     * Restores the starting text with a space on each side.
     */
    private void rewind(){
	setText(" "+myText+" ");
    }
    private void deleteText(){
	replaceSelection("");
    }
    /**
     * Reverses the word order, for example "a b c" gives the words "c b a", wrapped in single
     * spaces.
     */
    private void reverse(){
	String text = EdbText.makeOneLine(getText());
	String ss[] = text.split(" ");
	String s = "";
	for(int i=ss.length-1;i>=0;i--){
		s = s+" "+ss[i];
	}
	setText(" "+EdbText.makeOneLine(s)+" ");
    }
    /**
     * Moves the first word to the end, so "a b c" gives "b c a".
     */
    private void rotateLeft(){
	String text = EdbText.makeOneLine(getText());
	String ss[] = text.split(" ");
	String s="";
	for(int i=1; i<ss.length; i++){
		s=s+" "+ss[i];
	}
	s=s+" "+ss[0];
	setText(" "+EdbText.makeOneLine(s)+" ");
    }
    /**
     * Moves the last word to the front, so "a b c" gives "c a b".
     */
    private void rotateRight(){
	String text = EdbText.makeOneLine(getText());
	String ss[] = text.split(" ");
	String s="";
	s= s+" "+ss[ss.length-1];
	for(int i=0; i<ss.length-1; i++){
		s=s+" "+ss[i];
	}
	setText(" "+EdbText.makeOneLine(s)+" ");
    }
    public void mousePressed( MouseEvent e){
      if ( e.isPopupTrigger() ) {
         mousePopupShow(e);
      }
    }
    public void mouseReleased( MouseEvent e){
      if ( e.isPopupTrigger() ) {
         mousePopupShow(e);
      }
    }
    public void mouseEntered( MouseEvent e){
    }
    public void mouseExited( MouseEvent e){
    }
  }

// ###################### ラベルクラス（DnD) ######################
  private class myLabel extends JLabel implements Transferable, DragGestureListener, DragSourceListener, MouseListener{
    /**
     * Label state: myText is the raw text, myType the type string from EdbText or set here, myHtml
     * the rendered body, and filepath the temp file backing an image or certificate label.
     */
    String myText;
    String myType;
    String myHtml;
    String filepath=null;
    /**
     * EID of a reference label, set by toEID or getCaption and used by the browse items and
     * backtonum.
     */
    int    myEID;
    /**
     * Copy of the panel stage when the label was created; 0 marks the loading or help label, which
     * gets no drag, drop or editor.
     */
    int    myState;
    /**
     * Candidate EIDs from findMatch; several threads append to it, so every access holds the label
     * lock.
     */
    ArrayList nameEids;
    DropTarget dropTarget;
    /**
     * Object carried by drags: a String, EdbDate, EdbEID, EdbTuple, URL or Image.
     */
    Object target;
    labelEditor myEditor;
    /**
     * True between drag start and drag end; a second gesture while set cancels instead of starting
     * a new drag.
     */
    boolean bDragged = false;
    boolean bEditor = false;
    /**
     * The open popup, or null once it closes; a double-click is ignored while it is non-null.
     */
    JPopupMenu popupMenu = null;
    myLabel ( String body ) {
      super();
      initialize(body, null);
    }
    myLabel ( String body, Object target ) {
      super();
      initialize(body, target);
    }
    // 追加 (filepath for delete)
    myLabel ( String body, Object target, String path ) {
      // The file path is set before initialize because set_target reads it to tell certificates
      // from images.
      super();
      filepath = path;
      initialize(body, target);
    }
    /**
     * Returns the raw text rather than the HTML, which LabelDropListener compares with dragString.
     */
    public String toString(){
      return myText;
    }
    public void setColor(Color c) {
      setForeground(c);
    }
 
    // Initialize
    private void initialize( String body, Object target ){

      //ラベル体裁
      this.setBorder( EdbGUI.etchedBorder );
      super.setFont( EdbGUI.MENU_FONT );
      super.setBackground( null );
      // The stage is captured before the help label is cleared, so the first content label gets
      // stage 1 and still receives drag, drop and editing.
      myState = loaded;
      if(loaded==1){
        clearMessage();
        loaded=2;
      }

      set_target(body, target);

      //初期表示以外のラベルはドロップ・ドラッグ・編集に対応
      if((myState!=0)){
	// Only plain-text labels accept drops, and URL text is excluded, so images, references, dates
	// and tuples keep their object.
	if(this.target instanceof String && !myType.equals("データ型：URL")){ // urlはターゲットにしない
       	  dropTarget = new DropTarget();
       	  try {
          	dropTarget.addDropTargetListener(new LabelDropListener(this));
       	  } catch ( java.util.TooManyListenersException e ) {
         	trace(e);
       	  }
       	  setDropTarget(dropTarget);
     	}

          //ドラッグの有効化.
      	  EdbDnD.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY,this);
         //編集用のコントロール
          myEditor = new labelEditor(this, myText, this.getSize());
      }
      // Every label, the help label included, listens to the mouse so double-clicks and popups
      // work.
      this.addMouseListener(this);
    }

    // ターゲット設定
    private void set_target(String body, Object target){

      // A null body becomes empty text. Without a target the body is the target and the type comes
      // from the text; with a target, images get an icon and an image or certificate type, and
      // other objects are typed by their text.
      if(body==null) myText="";
      else myText = body;
      setLabel(myText); // HTML タグ処理を行う

      setForeground(Color.black);

      //保存オブジェクト
      if(target==null){
        this.target = body;
        myType = EdbText.get_jtextType(edb, body);
      } else {
        if(target instanceof Image){
	  Image i = (Image)target;
	  // Icons are scaled to 100 pixels wide; a height of -1 keeps the aspect ratio.
	  super.setIcon(new ImageIcon(i.getScaledInstance(100,-1,0)));
          if(filepath==null){
            myType = "データ型：画像";
          } else {
            // Certificates are stored as icon images, so the saved file extension is what tells
            // them apart from pictures.
            if(filepath.endsWith(".crt")){
              myType = "データ型：証明書";
            } else {
              myType = "データ型：画像";
            }
          } 
        } else {
          myType = EdbText.get_jtextType(edb, myText);
        }
        this.target = target;
      }

      //形式ごとの処理
      if(myType.equals("データ型：参照") || this.target instanceof EdbEID){
	toEID();
      } else if(target instanceof EdbTuple){
	setForeground(tupleColor);
	myType = "データ型：登録情報";
      } else if(myType.equals("データ型：URL")){
	setForeground(Color.blue);
      } else if(myType.equals("データ型：名称")){
	setForeground(nameColor);
	// マッチング
	findMatch();
      } else if(myType.equals("データ型：日付") || this.target instanceof EdbDate ) {
	setForeground(Color.blue);
        // Date text is replaced by an EdbDate when it parses, so drags offer the date flavor; text
        // that fails to parse stays a String.
        if(this.target instanceof String){ // Satisfy to Datum by Setting DATE
	  EdbDate date = EdbText.toDate(body);
	  if (date!=null) this.target = date;
	}
      }

      //ツールチップ
      setToolTipText(myType); 
    }

    // マッチング
    public void findMatch(){
       // 機関属性の判別
       String nameXN = "person";
       // A name counts as an organization if it ends with any organization-attribute caption;
       // otherwise it is treated as a person.
       for(int i=0;ORGS_PATTERN!=null && i<ORGS_PATTERN.size();i++){
		if(myText.endsWith(ORGS_PATTERN.get(i).toString())){
			nameXN = "organization";
		}
       }

      // The list is replaced before the threads start, so results of earlier searches on this
      // label are dropped.
      nameEids = new ArrayList();

      // 名称マッチング条件
      if(nameXN.equals("organization")){
        // An organization name with several words is searched word by word and also as a whole,
        // each on its own thread.
        String[] ss = myText.split(" ");
	if(ss.length>1){
          for(int i=0; i<ss.length;i++){
            final String name = ss[i];
	    Thread thread = new Thread() {
	      public void run() {
		// Search threads append to the shared nameEids list through addNameEids, which holds
		// the label's lock. The menu and the help message show whatever has arrived when they
		// are built.
		addNameEids(edbWhois(edb, name, "organization"));
	      }
	    };
	    thread.start();
          }
	}
	  Thread thread = new Thread() {
	    public void run() {
	      addNameEids(edbWhois(edb, myText, "organization"));
	    }
	  };
	  thread.start();
      } else {
	// A one-word person name is tried with a space at each position, so "Abc" searches "A bc" and
	// "Ab c"; a name of n characters starts n-1 threads.
	if(myText.split(" ").length==1){
	  // 姓と名の区切り位置をすべて試す
          for(int i=1;i<myText.length();i++){
            final String name = myText.substring(0, i)+" "+myText.substring(i,myText.length());
	    Thread thread = new Thread() {
	      public void run() {
		addNameEids(edbWhois(edb, name, "person"));
	      }
	    };
	    thread.start();
          }
	}else{
            // A multi-word person name searches each word as an organization.
            String[] ss = myText.split(" ");
	    if(ss.length>1){
              for(int i=0; i<ss.length; i++){
                final String name = ss[i];
  	        Thread thread = new Thread() {
	  	  public void run() {
		    addNameEids(edbWhois(edb, name, "organization"));
	          }
	        };
	        thread.start();
              }
	    }
	}
        // Whatever the form, the whole text is also searched as a person, an organization and a
        // city, one thread each.
        for(int i=0; i<matchXN.length; i++){
          final String xn = matchXN[i];
	  Thread thread = new Thread() {
	    public void run() {
	      addNameEids(edbWhois(edb, myText, xn));
	    }
	  };
	  thread.start();
        }
      }
    }

    /**
     * Locks the label so concurrent appends cannot interleave with the menu and catalogue readers.
     */
    private void addNameEids(ArrayList list){
      synchronized(this){ nameEids.addAll(list); }
    }

    public boolean isEditor(){
	    return bEditor;
    }

    /**
     * The editor is reused, so its text and size are reset from the label each time editing
     * starts.
     */
    public labelEditor getEditor(){
	    myEditor.setText(myText);
	    myEditor.setSize(this.getSize());
	    return myEditor;
    }

    /**
     * Ending editing re-runs set_target with the text as both body and target, so the label is
     * re-typed from its new text, and a reference or date object is replaced by a String target.
     */
    public void setEditState(boolean b){
	    bEditor=b;
	    if(!bEditor){
	      set_target(myText,myText);
              this.setBackground(null);
	    }
    }

    /**
     * Only the raw text and display change; type and target stay as they were.
     */
    public void setText( String s ){
      myText = s;
      setLabel( s );
    }
    /**
     * With EDB and a content-stage label, the text is rendered to HTML through EdbDoc; a text
     * starting with "/" gets a non-breaking space on each side. Without EDB, or for the help and
     * loading labels, the string is used as it is, so their HTML passes through.
     */
    private void setLabel( String s ){

      EdbDoc doc = null;
      
	myHtml = s;
      if(edb!=null && myState!=0){
        doc = EdbDoc.getInstance(edb, "HTML");
        if ( s.startsWith("/") ){
      	  doc.putc( '&' );
          doc.textPuts( "nbsp;" );
          doc.textPuts(s);
          doc.putc( '&' );
          doc.textPuts( "nbsp;" );
        } else {
          doc.textPuts(s);
        }
	myHtml = doc.getString();
      }
      if (myHtml == null){
	myHtml = s;
      }

      //テーブルタグで横幅固定 <table width=\"width\"><tr><td>
      StringBuffer sb = new StringBuffer();

      // A label within 16 pixels of the wrap width is boxed in a table of that width so it wraps;
      // a label of 290 pixels with a wrap width of 300 gets the table.
      if(getWidth()+16>=labelWidth){ //条件で変化
        sb.append("<html>");
        sb.append("<table width=\"");
        sb.append(labelWidth);
        sb.append("\"><tr><td>");
        sb.append(myHtml);
        sb.append("</td></tr></html>");
      } else {
        sb.append("<html>");
        sb.append(myHtml);
        sb.append("</html>");
      }
      super.setText(sb.toString()); // 可変ラベル
    }

    /**
     * Same wrapping rule as setLabel with a width given by the panel, reusing the rendered HTML so
     * resizing does not re-render the text.
     */
    public void setWidth(int width){
      //テーブルタグで横幅固定 <table width=\"width\"><tr><td>
      StringBuffer sb = new StringBuffer();

      if(getWidth()+16>=width){ //条件で変化
        sb.append("<html>");
        sb.append("<table width=\"");
        sb.append(width);
        sb.append("\"><tr><td>");
        sb.append(myHtml);
        sb.append("</td></tr></html>");
      } else {
        sb.append("<html>");
        sb.append(myHtml);
        sb.append("</html>");
      }
      super.setText(sb.toString()); // 可変ラベル
    }

    /**
     * Text that is not an integer is kept, and an EdbEID target supplies myEID. An integer that is
     * a known EID, such as "123", sets myEID to it and returns its short caption. Other integers
     * are kept as they are.
     */
    private String getCaption(){
	if(!EdbText.isInteger(myText)) {
		if(this.target instanceof EdbEID)
		  myEID=((EdbEID)this.target).get();
		return myText;
	}
	if(EdbText.isEID(edb,Integer.parseInt(myText))){
	  myEID=Integer.parseInt(myText);
	  return getShortCaption(myEID);
	}
	return myText;
    }

    private void delete(){
      deleteText(this); // 最終確認は無しに
    }
    /**
     * Copies the raw text, not the rendered HTML.
     */
    private void mycopy(){
      if(!EdbText.isValid(myText)) return;
      EdbGUI.clipboardPutString(myText,null);
    }
    /**
     * The split pieces are inserted right after this label, which stays in place.
     */
    private void split(char sp){
      add_stringlist( this, EdbCSV.parsetoarray(myText,sp) );
    }
    private void openeid(){
      if(edb!=null) EdbTupleBrowser.openTupleBrowser(edb, myEID);
    }
    /**
     * Without EDB the web page is opened from the address that EDB builds for the EID.
     */
    private void openwebeid(){
      if(edb!=null){
	      EdbBrowser.openWebBrowser(edb, myEID);
      } else {
	      EdbFile.openURL(edb,EDB.createWebBrowserURL(myEID).toString());
      }
    }

    private void opentuple(){
      ((EdbTuple)target).getBase().setAvailable(true); // 取り出したものなので所有権を与える
      // The editor gets the whole text and each CSV field as candidate strings.
      EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, (EdbTuple)target);
      if(tb!=null){
        tb.addCandidateString(myText); // add candidates
	ArrayList ss = EdbCSV.parsetoarray(myText);
	for(int i=0; i<ss.size(); i++){
	  tb.addCandidateString((String)ss.get(i));
        }
      }
    }
    private void editStart(){
	    Label2Editor(this);
    }

    public void mousePressed(MouseEvent e){
      if (e.isPopupTrigger()) {
          showPopup(e);
      }
    }
    public void mouseReleased(MouseEvent e){
      if (e.isPopupTrigger()) {
          showPopup(e);
      }
      if(bDragged){
      }
    }
    /**
     * The help label only opens the usage page on double-click. Content labels act by type on a
     * left double-click: references and tuples open browsers, URLs open in the browser, and text
     * or dates start editing.
     */
    public void mouseClicked(MouseEvent e){
      if(myState==0){
	if(isSimpleButton1Click2(e)) {
       	  EdbFile.openURL(edb, usageHP);
	}
	return;
      }
      if(isSimpleButton1Click2(e)) {

	if(target instanceof EdbEID){ //参照型
	  openeid();
	} else if(myType.equals("データ型：URL")){ //URL
	  EdbFile.openURL(edb, myText);
	} else if(target instanceof EdbTuple){ //登録情報型
	  opentuple();
        } else if(target instanceof String || target instanceof EdbDate) { // for EDIT
	  editStart();
	}
      }
    }
    public void mouseEntered(MouseEvent e){
      //背景色変更
      this.setBackground(Color.BLUE);
      //カーソル設定（マウスのカーソルを手の形に）
      EdbCursor.setHandCursor(e);
      // The help messages are cleared and replaced with text that depends on the label type, such
      // as where an image or certificate can be pasted, or whether name matches were found.
      EdbGUI.clearAssistanceMessage();
      if(myType.equals("データ型：画像")){
        EdbGUI.showAssistanceMessage("選択された項目は画像です");
        EdbGUI.showAssistanceMessage("【画像】のテーブルの [本体] に貼付けることができます．");
      } else if (myType.equals("データ型：証明書")) {
        EdbGUI.showAssistanceMessage("選択された項目は証明書です．");
        EdbGUI.showAssistanceMessage("【個人】のテーブルの [証明書] に貼付けることができます．");
      } else if ((myType.equals("データ型：参照")) || (target instanceof EdbEID)){
	// This branch casts the target to EdbEID, so it relies on labels typed as references having
	// been converted by toEID, which sets an EdbEID target.
	EdbGUI.showAssistanceMessage(getMainCaption(((EdbEID)target).get()));
        EdbGUI.showAssistanceMessage("選択された項目はEIDにより割り当てられた参照型のテキストです．");
        EdbGUI.showAssistanceMessage("(参照)⇒ と表示された項目に貼付けることができます．");
        EdbGUI.showAssistanceMessage("ダブルクリックにより情報を閲覧することができます．");
        EdbGUI.showAssistanceMessage("EID（数値）に戻す場合は，ポップアップメニューの [数値に戻す] を選択してください．");
      } else if (target instanceof EdbTuple){
	  EdbGUI.showAssistanceMessage("選択された項目は新規に登録することができる情報です．");
          EdbGUI.showAssistanceMessage("ダブルクリックにより編集画面を開くことができます．");
      } else if (myType.equals("データ型：URL")){
	  EdbGUI.showAssistanceMessage("選択された項目はURL情報です．");
          EdbGUI.showAssistanceMessage("ダブルクリックによりサイトを開くことができます．");
      } else if ((myType.equals("データ型：名称")) ){
	  EdbGUI.showAssistanceMessage("選択された項目は名称です．");
	  if (nameEids.size()>0) {
	    EdbGUI.showAssistanceMessage("EDBに登録されている情報とマッチする項目が見つかりました．");
	    EdbGUI.showAssistanceMessage("右クリックの [マッチする候補に変換] から候補を選択し，参照型のテキストに変換することができます．");
	  }
      } else if ((myType.equals("データ型：日付")) || (target instanceof EdbDate)){
	  EdbGUI.showAssistanceMessage("選択された項目は日付型のテキストです．");
          EdbGUI.showAssistanceMessage("(日付) と表示された項目に貼付けることができます．");
      } else if ((myType.equals("データ型：整数")) && (target instanceof String) 
		  && edb!=null && EdbText.EIDisValid(edb, Integer.parseInt(myText))) {
	  // EID として登録されている数値
	  EdbGUI.showAssistanceMessage("選択された項目は EID として登録されている数値です．");
          EdbGUI.showAssistanceMessage("対応する EID に対する参照型テキストに変換する場合は，ポップアップメニューの [EIDに変換] を選択してください．");
      } else {
	  EdbGUI.showAssistanceMessage("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．");
          EdbGUI.showAssistanceMessage("また，テキストのドラッグにより他のテキスト部にコピーすることができます．");
          EdbGUI.showAssistanceMessage("追加されたテキストはダブルクリックにより編集することができます．");
      }
    }
    /**
     * Leaving a label restores the general help messages about dropping, pasting, dragging and
     * editing.
     */
    public void mouseExited(MouseEvent e){
      //背景色再設定.
      this.setBackground(null);
      //ステータスクリア
      EdbGUI.clearAssistanceMessage();
      EdbGUI.showAssistanceMessage("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．");
      EdbGUI.showAssistanceMessage("また，テキストのドラッグにより他のテキスト部にコピーすることができます．");
      EdbGUI.showAssistanceMessage("追加されたテキストはダブルクリックにより編集することができます．");
    }

    /**
     * The menu is rebuilt for each popup so its items reflect the current type and target.
     */
    private void showPopup( MouseEvent e) {
      Component com = (Component)e.getSource();
      makePopup(e);
      popupMenu.show(com, e.getX(), e.getY());
    }

    private void makePopup(MouseEvent e){
      popupMenu = new JPopupMenu();
      // Clearing the field when the menu closes or is cancelled is what lets isPopupShown report
      // an open menu.
      popupMenu.addPopupMenuListener(new PopupMenuListener() {
        public void popupMenuCanceled(PopupMenuEvent e) {
          popupMenu = null;
        }
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          popupMenu = null;
        }
      });

      if(isPastable()){
      popupMenu.add(newMI("ペースト", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		addMessage(paste());
	}
      }));
      }
      popupMenu.add(newMI("クリア", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
		clearMessage();
	}
      }));

      // 名称と日付型の場合はエディターにして編集（参照は参照なのでエディタ化させない)
      if((target instanceof String || target instanceof EdbDate) && myState!=0){
        // Editing is offered for text and date labels of the content stage; references are kept
        // out of the editor.
        popupMenu.add(newMI("編集", new ActionListener(){
          public void actionPerformed(ActionEvent e) {
		editStart();
          }
        }));
      }
      // 新規タプルの動作
      if(target instanceof EdbTuple){
        popupMenu.add(newMI("EDBに登録", new ActionListener(){
          public void actionPerformed(ActionEvent e) {
		opentuple();
          }
        }));
      }


      // 参照型の場合は参照先の閲覧
      if((myType.equals("データ型：参照")) || (target instanceof EdbEID)){
	  // Browsing in the EDB viewer needs an instance; the web item is offered either way.
	  if(edb!=null){
              popupMenu.add(newMI("参照先(EID="+myEID+")を閲覧", new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
		  openeid();
	    	}
	      }));
	  }
              popupMenu.add(newMI("参照先(EID="+myEID+")をWeb閲覧", new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
		  openwebeid();
	    	}
	      }));
      }

      // URLの場合はBrowserを立ち上げてページを表示
      if(myType.equals("データ型：URL")){
        popupMenu.add(newMI("Web閲覧", new ActionListener(){
          public void actionPerformed(ActionEvent e) {
                  EdbFile.openURL(edb, myText);
          }
        }));
      }

      // 文字列利用の動作（コピー）
      if(target instanceof String && myState!=0){
      popupMenu.add(newMI("コピー", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	        mycopy();
	}
      }));
      }


      //変換
      if((myType.equals("データ型：整数")) && (target instanceof String) 
		  && edb!=null && EdbText.EIDisValid(edb, Integer.parseInt(myText))) {
      // The integer item appears only when the text is an integer that EDB accepts as an EID.
      popupMenu.add(newMI("EIDに変換", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	        toEID();
	}
      }));
      }
      if(myType.equals("データ型：参照") || (target instanceof EdbEID) ){
      popupMenu.add(newMI("数値に戻す", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	        backtonum();
	}
      }));
      }

      // ラベルの削除:
      popupMenu.add(newMI("削除", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
	        delete();
	}
      }));
      popupMenu.add(newMI("再配置", new ActionListener(){
	public void actionPerformed(ActionEvent e) {
               refresh();
	}
      }));

      //テーブルへの登録:
      if(target instanceof String && myState!=0) makeRegistMenu(e,popupMenu);
      // The new-entry, split and name-match submenus are added last, and only for labels of the
      // content stage.
      if(target instanceof String && myState!=0) makeSplitMenu(popupMenu);
      if(myType.equals("データ型：名称") && myState!=0)makeNameMenu(e,popupMenu);
    }

    /**
     * Lists every cached table as a new-entry item, spilling into nested submenus when one level
     * is full. The level size is the screen height below the click divided by 30; with a
     * 1080-pixel screen and a click at y=180 each level holds 30 items.
     */
    private void makeRegistMenu(MouseEvent e,JPopupMenu p){
      if(edb==null) return;
      int MENU_MAX_ITEMS=(EdbGUI.getScreenHeight()-e.getY())/30;
      EdbMenu spm = new EdbMenu("新規登録");
      EdbMenu cm = spm;

      int num=0;
      for(int i=0; i<ca_tableeid.size() && i<ca_tablecap.size(); i++){
        int eid=((Integer)ca_tableeid.get(i)).intValue();
	String dsp = "【"+ca_tablecap.get(i)+"】";

	//項目数が多い場合は分けて表示.
        if(num>=MENU_MAX_ITEMS){
	  // The overflow submenu is added to the current level and then becomes the level that
	  // receives further items.
	  cm.add(cm=new EdbMenu("(その他...)"));
          num=0;
        }

	//メニューアイテムとしてTableのCaptionを表示
	cm.add(newMI( dsp, new ActionListener(){
	  public void actionPerformed(ActionEvent e){addTable(eid);}}));
        num++;
      }
      p.add(spm);
    }

    /**
     * Creates a new tuple of the chosen table and opens it in the editor with the label text as a
     * candidate; when the text has several CSV fields, each field is offered too.
     */
    private void addTable(int eid){
	    if(edb==null) return;
	    EdbTable ti = edb.getTable(eid);
	    EdbTuple tuple = ti.createTuple();
	    tuple.getBase().setAvailable(true); // タプルの所有権を得る
	    EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, tuple);
	    if(tb!=null){
	        tb.addCandidateString(myText); // add candidates
	       	ArrayList ss = EdbCSV.parsetoarray(myText);
		if(ss.size()==1) {
		  return;
		}
		for(int i=0; i<ss.size(); i++){
		  tb.addCandidateString((String)ss.get(i));
	        }
	   }
    }

    /**
     * Counts separator occurrences over every pattern character, then adds an item for each
     * character that really splits the text. For "a,b;c" items appear for ',' and ';'. A trailing
     * separator alone, as in "a,", gives no item because split drops the empty last piece.
     */
    private void makeSplitMenu(JPopupMenu p){
      // (1) 分離子を調べてみる.
      int i, count=0;
      for(i=0; i<SPLIT_PATTERN.length(); i++){
        count+=myText.split("\\Q"+SPLIT_PATTERN.charAt(i)).length-1;
      }
      // (2) 分離子がある場合はメニュー構築
      if(count>0){
        EdbMenu spm = new EdbMenu("文字列の分割");
        for(i=0; i<SPLIT_PATTERN.length(); i++){
          final char split_char=SPLIT_PATTERN.charAt(i);
          // The tab character is shown as "\t" in the menu.
          if(myText.split("\\Q"+split_char).length>1){
	    String dsp = ""+split_char;
	    if(split_char=='\t') dsp="\\t";
            spm.add(newMI("["+dsp+"]で分割", new ActionListener(){
              public void actionPerformed(ActionEvent e){split(split_char);}}));
          }
        }
        p.add(spm);
      }
    }
    private void makeNameMenu(MouseEvent e,JPopupMenu p){
      if(edb==null) return;
      int MENU_MAX_ITEMS=(EdbGUI.getScreenHeight()-e.getY())/30;
      EdbMenu spm = new EdbMenu("マッチした候補に変換");
      synchronized(this){
      // マッチング結果を表示.
      if(nameEids.size()>MENU_MAX_ITEMS){
        // Lists as many candidates as fit on screen; when there are more, an extra item with the
        // total count opens all of them in a catalogue browser. Items show captions with context
        // from getMainCaption.
        for(int i=0; i<MENU_MAX_ITEMS; i++){
	  int eid;
	  eid = ((Integer)nameEids.get(i)).intValue();
          spm.add(newMI(getMainCaption(eid), new ActionListener(){
                public void actionPerformed(ActionEvent e){toEID(eid);}}));
	}
	// 他について
        spm.add(newMI("他: "+nameEids.size()+"件", new ActionListener(){
          public void actionPerformed(ActionEvent e){view_catalogue();}}));
      }else{
        for(int i=0; i<nameEids.size(); i++){
	  final int eid;
	  eid = ((Integer)nameEids.get(i)).intValue();
          spm.add(newMI(getMainCaption(eid), new ActionListener(){
                public void actionPerformed(ActionEvent e){toEID(eid);}}));
        }
      }
      // With no candidates yet the submenu is greyed; results may still be arriving from the
      // search threads.
      if(nameEids.size()==0) spm.setForeground(Color.darkGray);
      }

      p.add(spm);
    }

    /**
     * Turns the label into a reference to the chosen EID: the text becomes its short caption, a
     * String target becomes an EdbEID, and the type string carries the EID. Other targets are
     * kept.
     */
    private void toEID(final int eid){
      myEID = eid;
      myText = getShortCaption(myEID);
      if (target instanceof String) target = new EdbEID(myEID); 
      setLabel(myText);
      myType = "データ型：参照("+myEID+")";
      setForeground(Color.blue);
      setToolTipText(myType); 
    }
    /**
     * Same conversion using getCaption, so myEID comes from the integer text or from an existing
     * EdbEID target.
     */
    private void toEID(){
      myText = getCaption();
      if (target instanceof String) target = new EdbEID(myEID); 
      setLabel(myText);
      myType = "データ型：参照("+myEID+")";
      setForeground(Color.blue);
      setToolTipText(myType); 
    }
    /**
     * Undoes a reference: the text becomes the EID number, the target a String and the type
     * integer, shown in orange.
     */
    private void backtonum(){
      myText = String.valueOf(myEID);
      setLabel(myText);
      target = myText;
      myType = "データ型：整数";
      setForeground(Color.orange);
      setToolTipText(myType); 
    }
    /**
     * Copies the candidates under the label lock before opening the browser, so threads still
     * appending cannot disturb the loop.
     */
    private void view_catalogue(){
      if(edb==null) return;
      EdbCatalogue ca = new EdbCatalogue(edb);
      synchronized(this){
      for(Iterator iter = nameEids.iterator(); iter.hasNext(); ) {
	Integer i = (Integer)iter.next();
        ca.add(i.intValue());
      }
      }
      EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
    }

    private boolean isPopupShown(){
      return popupMenu!=null;
    }

    /**
     * True only for a left-button double-click that is not a popup trigger and happens while no
     * popup is open.
     */
    private boolean isSimpleButton1Click2(MouseEvent e){
      return e.getButton()==MouseEvent.BUTTON1 && !isPopupShown() && !e.isPopupTrigger() && e.getClickCount()==2;
    }

      public void dragExit(DragSourceEvent dse) {
      }
      public void dragEnter(DragSourceDragEvent dsde) {
      }
      public void dragOver(DragSourceDragEvent dsde) {
      }
      public void dropActionChanged(DragSourceDragEvent dsde) {
      }
      /**
       * The drag flag and background are reset after every drag, whether the drop succeeded or
       * not.
       */
      public void dragDropEnd(DragSourceDropEvent dsde) {
        if (dsde.getDropSuccess()) {
        }
	bDragged = false; 
	this.setBackground(null);
      }

      /**
       * Returns the richest form the flavor allows: a file list for saved images and URLs, the
       * object itself for its own class flavor, and text for text flavors. Any other request falls
       * through to the target itself, or the label text when there is no target.
       */
      public Object getTransferData(DataFlavor flavor){
        if(target instanceof Image){
          if(filepath!=null && flavor.isFlavorJavaFileListType()){
            // 本体が保存されている場合はそのファイルを渡す.
            ArrayList list= new ArrayList();
            list.add(new File(filepath));
            return list;
          }
        } else if(target instanceof URL){
	  // The URL flavor is created with the cached class; the class is looked up once and stored
	  // the first time.
	  if(flavor.match(new DataFlavor(urlClass==null ? (urlClass=classForName("java.net.URL")) : urlClass,"URL"))) {
            return target; // URLの読み込み
	  }
          else if(flavor.isFlavorTextType()){
            return ((URL)target).toString();
          } else if(filepath!=null && flavor.isFlavorJavaFileListType()){
            ArrayList list= new ArrayList();
            list.add(new File(filepath));
            return list;
          }
        } else if(target instanceof EdbDate) {
	  if(flavor.match(new DataFlavor(edbDateClass==null ? (edbDateClass=classForName("jp.ac.ixteria.edb.EdbDate")) : edbDateClass,"EdbDate"))) {
            return target;
	  }
          else if(flavor.isFlavorTextType()){
	    return target.toString();
	  }
	} else if(target instanceof EdbTuple) {
	  if(flavor.match(new DataFlavor(edbTupleClass==null ? (edbTupleClass=classForName("jp.ac.ixteria.edb.EdbTuple")) : edbTupleClass,"EdbTuple"))) {
            return target;
	  }
          else if(flavor.isFlavorTextType()){
	    return myText;
	  }
        } else if(target instanceof EdbEID) {
	  if(flavor.match(new DataFlavor(edbEIDClass==null ? (edbEIDClass=classForName("jp.ac.ixteria.edb.EdbEID")) : edbEIDClass,"EdbEID"))) {
            return target;
	  }
          else if(flavor.isFlavorTextType()){
	    return myText;
          }
        }
	// An Image without a file path reaches here and is returned as is, which serves the image
	// flavor.
	if(target==null){
          return myText;
        }

	return target;
      }
      /**
       * Every flavor is reported as supported; getTransferData decides what is actually returned.
       */
      public boolean isDataFlavorSupported(DataFlavor flavor){
	return true;
      }
      /**
       * Images offer a file list when saved plus the image flavor; URLs offer their own flavor,
       * text and a file list; references, dates and tuples offer their class flavor and text.
       * Catalogue and pane targets get only their class flavor.
       */
      public DataFlavor[] getTransferDataFlavors(){
              if(target instanceof Image){
              	if(filepath!=null){
                  try {
                 	// ファイル本体が得られる場合はそれをそのまま渡す.
                	return new DataFlavor[] {DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor};
                  } catch (Exception ex){
                     trace(ex);
                  }
		} else {
                  try {
                	return new DataFlavor[] {DataFlavor.imageFlavor};
                  } catch (Exception ex){
                     trace(ex);
                  }
		}
              } else if(target instanceof URL){
                  try {
                   return new DataFlavor[] {
			new DataFlavor(urlClass==null ? (urlClass=classForName("java.net.URL")) : urlClass,"URL"),
			DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor};
                  } catch (Exception ex){
                     trace(ex);
                  }
              } else if(target instanceof EdbEID) {
                  try {
                   return new DataFlavor[] {
			new DataFlavor(edbEIDClass==null ? (edbEIDClass=classForName("jp.ac.ixteria.edb.EdbEID")) : edbEIDClass,"EdbEID"),
			new DataFlavor(stringClass==null ? (stringClass=classForName("java.lang.String")) : stringClass,"String")};
                  } catch (Exception ex){
                     trace(ex);
                  }
              } else if(target instanceof EdbDate) {
                  try {
                   return new DataFlavor[] {
			new DataFlavor(edbDateClass==null ? (edbDateClass=classForName("jp.ac.ixteria.edb.EdbDate")) : edbDateClass,"EdbDate"),
			new DataFlavor(stringClass==null ? (stringClass=classForName("java.lang.String")) : stringClass,"String")};
                  } catch (Exception ex){
                     trace(ex);
                  }
              } else if(target instanceof EdbTuple) {
                  try {
                   return new DataFlavor[] {
			new DataFlavor(edbTupleClass==null ? (edbTupleClass=classForName("jp.ac.ixteria.edb.EdbTuple")) : edbTupleClass,"EdbTuple"),
			new DataFlavor(stringClass==null ? (stringClass=classForName("java.lang.String")) : stringClass,"String")};
                  } catch (Exception ex){
                     trace(ex);
                  }
              } else if(target instanceof EdbCatalogue){
		try {
                 return new DataFlavor[] {
			new DataFlavor(edbCatalogueClass==null ? (edbCatalogueClass=classForName("jp.ac.ixteria.edb.EdbCatalogue")) : edbCatalogueClass,"EdbCatalogue")};
                } catch (Exception ex){
                   trace(ex);
                }
              } else if(target instanceof EdbDatumPane){
		try {
                 return new DataFlavor[] {
			new DataFlavor(edbDatumPaneClass==null ? (edbDatumPaneClass=classForName("jp.ac.ixteria.edb.gui.EdbDatumPane")) : edbDatumPaneClass,"EdbDatumPane")};
                } catch (Exception ex){
                   trace(ex);
                }
              } else if(target instanceof EdbColumnPane){
		try {
                 return new DataFlavor[] {
			new DataFlavor(edbColumnPaneClass==null ? (edbColumnPaneClass=classForName("jp.ac.ixteria.edb.gui.EdbColumnPane")) : edbColumnPaneClass,"EdbColumnPane")};
                } catch (Exception ex){
                   trace(ex);
                }
              }
          // Only labels that fall through to plain text record their text as dragString;
          // LabelDropListener uses it to skip the source label.
          dragString = myText;
          return new DataFlavor[] {DataFlavor.stringFlavor};
      }


    /**
     * A second gesture during a drag resets the recognizer and clears the flag instead of starting
     * another drag.
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
    	if(bDragged){
    	  //ドラッグ取り消し
    	  dge.getSourceAsDragGestureRecognizer().resetRecognizer();
    	  bDragged = false;
    	  return;
    	}
          // Starts a copy drag with this label as the transferable and as the drag source
          // listener.
          if((dge.getDragAction() | DnDConstants.ACTION_COPY_OR_MOVE) != 0) { 
       	    //ドラッグフラグON
            bDragged = true;
            //ドラッグ開始
            EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop, // cursor
                this, //Transferable
                this, //DragSourceListener
                this);
          }
    }

  }

//####################### DnD セグメント ########################
// ドロップ受付
//

  public void DropToPanel ( DropTargetDropEvent e ){

    // Drops before init_labels finishes are refused without completing the drop; only the
    // background highlight is restored.
    if(b_load==false){
      panel.setBackground(bgColor);
      return;
    }

    // Any exception while reading the drop is logged and the drop is reported as failed.
    try{
       //Transferableを保持
       Transferable tr = e. getTransferable();
       // Drops are always accepted as copies, then the handler looks for a usable flavor.
       DataFlavor[] flavors = tr. getTransferDataFlavors();

         //ドロップを受け入れる（DnDの表示変更）
         e.acceptDrop(DnDConstants.ACTION_COPY);
         //the string flavor, receive the dropped item data as a String
         if(e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && e.isDataFlavorSupported(DataFlavor.stringFlavor)){
		// When both a file list and a string are offered, the string form wins and becomes a
		// single label.
		trace("javaFileListFlavor && stringFlavor");
        	//ドラッグ先のオブジェクトのテキスト表現を追加
 	        add_string((String)tr.getTransferData(DataFlavor.stringFlavor),true);
	 	dropEnd(e,true);
	 	return;
         } else if(e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
	    Object o;
	    // A file-list drop that also carries a serialized URL object is added as the URL text
	    // instead of the files.
	    for (int i=0; i<flavors.length; i++) {
		o = tr.getTransferData(flavors[i]);
		if (flavors[i].isFlavorSerializedObjectType() && (o instanceof URL)) {
			trace(flavors[i].getMimeType());
			add_string(o.toString(),true);
         		dropEnd(e,true);
         		return;
		} 
	    }

            trace( DataFlavor. javaFileListFlavor.getMimeType());
            
            // Only the first dropped file is loaded; an empty list would fail at next() and be
            // logged as a failed drop.
            List list = (List)tr.getTransferData(DataFlavor. javaFileListFlavor) ;
            // 先頭のファイルのみ
            Iterator iter = list. iterator ();
            add_file((File)iter. next());

            //ドラッグアンドドロップ処理終了
            dropEnd(e,true);
         } else { // それ以外
	    // Other drops try each offered flavor in order and stop at the first that getDropObject
	    // handles; none handled means a failed drop.
	    for (int i=0; i<flavors.length; i++) {
		if(getDropObject(e,flavors[i])){
         		dropEnd(e,true);
         		return;
		}
            }
            dropEnd(e,false); // not drop
         }
    }catch ( Exception g ){
      trace(g);
      dropEnd(e,false);
    }
  }

  // EID のラベルドロップ
  private void dropEdbEID(EdbEID eid){
	  // Invalid EIDs are ignored. With EDB the label shows the short caption, without it the
	  // number.
	  if(EDB.EIDisValid(eid.get())){
	      if(edb!=null){ 
		add_object(getShortCaption(eid.get()),eid);
	      } else {
		add_object(""+eid.get(), eid);
	      }
	  }
  }

  private void dropEdbDate(EdbDate date){
	  add_object(date.toString(),date);
  }
  
  private void dropEdbDatum(EdbDatum datum){
	  // A datum with a valid EID becomes one reference label; otherwise each valid language form
	  // becomes its own text label, up to three.
	  if(EDB.EIDisValid( datum.getEID() )){
		  dropEdbEID(new EdbEID(datum.getEID()));
	  }else{
	          if(datum.EnglishIsValid()){
		          add_string( datum.getEnglish(),true);
	          }
	          if(datum.JapaneseIsValid()){
		          add_string( datum.getJapanese(),true);
	          }
	          if(datum.PronounceIsValid()){
		          add_string( datum.getPronounce(),true);
	          }
	  }
  }

  private void dropEdbDatumPane(EdbDatumPane edo){
    // A pane without a valid EID falls back to its datum, which may still carry text.
    if (!EDB.EIDisValid(edo.getEID())) {
    	dropEdbDatum(edo.getDatum());
    } else {
	dropEdbEID(new EdbEID(edo.getEID()));
    }
  }

  private void dropEdbCatalogue( EdbCatalogue ca ){
    // Each catalogue entry becomes its own reference label, in catalogue order.
    for (int c=0; c<ca.size(); c++) {
	dropEdbEID( new EdbEID(ca.getEID(c)));
    }
  }

  private void dropEdbColumnPane( EdbColumnPane cobj ){
    // get from column window
    cobj.collect();
    // collect runs first so the column pane hands over its current entries; each datum is then
    // added through dropEdbDatum.
    EdbTC tc = cobj.getTC();
    if(tc==null) return;
    for(EdbDatum d=tc.getFirstDatum();d!=null;d=d.next()){
	dropEdbDatum(d);
    }
  }

  /**
   * Reads one flavor and adds its content by type: images, catalogues, EIDs, dates, datum and
   * column panes, URLs, then text. Returns true when something was handled, false when reading
   * failed, gave null, or the type is unknown.
   */
  private boolean getDropObject(DropTargetDropEvent e,DataFlavor flavor) { 
       //Transferableを保持
     Transferable tr = e. getTransferable();
     //データ取得
     Object o = null;
     try{
        o = tr.getTransferData(flavor);
     }catch(Exception ex){
	trace(ex);
	return false;
     }
     if(o==null) return false;

     trace(flavor.getMimeType());

     if (o instanceof Image) {
              add_object("",o);
	      return true;
     } else
     // EDB オブジェクトのドロップ
     if (o instanceof EdbCatalogue) {
         dropEdbCatalogue((EdbCatalogue)o);
         return true;
     } else 
     if (o instanceof EdbEID) {
         dropEdbEID((EdbEID)o);
         return true;
      } else if (o instanceof EdbDate) {
         dropEdbDate((EdbDate)o);
         return true;
      } else if (o instanceof EdbDatumPane) {
         dropEdbDatumPane((EdbDatumPane)o);
         return true;
      } else if (o instanceof EdbColumnPane) {
         dropEdbColumnPane((EdbColumnPane)o);
         return true;
      } else if (o instanceof URL) {
	// A URL that cannot be downloaded is still added as a plain URL label, so the drop counts as
	// handled.
	if(!add_url((URL)o))
	   add_object(((URL)o).toString(),o);
	return true;
     } else if( flavor.isFlavorTextType() ){
        StringBuffer drag_text = new StringBuffer();
        //not support this specific text data flavor(part of the UnicodeText type), support only the String type
        if ( o instanceof String ){
           // String text is split into lines, one label each.
           try { // get String
              drag_text.append((String)o);
	      add_stringlist(readString(drag_text.toString()));

	      return true;
           }catch(Exception ex){
	      trace(ex);
	      return false;
           }
        }else if ( o instanceof Reader ){
           try { //get Reader
              String str="";
	      // The reader is taken from the transferable through the plain Unicode text flavor rather
	      // than from the object just read, and its lines are re-joined with "\n" before
	      // splitting.
	      Reader reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(tr);
	      BufferedReader buffReader = new BufferedReader(reader);
              while((str=buffReader.readLine()) != null){
                 drag_text.append(str);
                 drag_text.append("\n");
              }
              buffReader.close();
	      add_stringlist(readString(drag_text.toString()));
	      return true;
           }catch(Exception ex){
	      trace(ex);
	      return false;
           }
        }else return false;
     } else {
      // Unsupported flavors are logged with their MIME type so the caller can try the next one.
      trace(flavor.getMimeType()+": not supported.");
     }
     return false; 
  } 

 //ドロップ受付終了
 private void dropEnd ( DropTargetDropEvent e, boolean b_comp ){
    // Completes the drop, clears the drag highlight and re-lays out; every finished drop path ends
    // here.
    e.dropComplete(b_comp);
    //背景色再設定.
    panel.setBackground(bgColor);
    refresh();
 }

 //################################### クラスの読み込み #################################
    static Class classForName(String className) {
        // A missing class is rethrown as NoClassDefFoundError with the lookup failure as cause, so
        // flavor building fails loudly instead of returning null.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }

}
