/*
 * Shows one EID reference inside an outer panel, which lays out a prefix label, the inherited
 * bracketed EID panel, a status icon and a postfix label in a single row. The EID can be changed
 * in two ways: through the popup menu, by picking a candidate, clearing it or using the mapto
 * selector, or by dropping an EdbEID or EdbCatalogue onto the inner panel. Drops and menu choices
 * that call eidListenerSetEID pass through setEID, which rejects forbidden EIDs and rejects zero
 * unless acceptNullEID is set. show() renders captions for a valid EID; when no EID is set and
 * candidates exist, it shows a warning icon instead.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbList;

/**
 * {@link EdbMaplookup}を検索範囲として
 * EIDを参照することを目的としたパネルおよび
 * その関連クラスの実装
 */
public class EdbMaptoPane extends EdbEIDPane implements EdbEIDListener,EdbPhantomListener {
  /**
   * Head of a chain walked through next() in acceptableEID; while it is null, nothing is
   * acceptable and the inner panel has no white background.
   */
  protected EdbMaplookup maplookup;
  protected String myXN;
  /**
   * Controls whether setEID(0) succeeds and whether the popup offers the "参照を外す" item.
   */
  protected boolean acceptNullEID=false;

  /**
   * Created lazily by addForbiddenEID; acceptableEID checks it, and setEID checks it for nonzero
   * EIDs.
   */
  protected EdbCatalogue forbiddenEID;

  /**
   * Set by setCandidate; it fills the candidate submenus and, when no EID is set, triggers the
   * warning icon in show().
   */
  protected EdbCatalogue ca_candidate;

  /**
   * When non-null, the mapto selector is built from this datum instead of from getEDB() and myXN.
   */
  protected EdbDatum myDatum;

  /** キャプションモード */
  private int captionMode=3;

  /**
   * Returns the outer panel with prefix and postfix, not the inherited inner panel; getEIDPanel
   * returns the inner one.
   */
  EdbPanel getPanel() {
    return myPanel;
  }

  int getWidth() {
    return myPanel!=null?(int)myPanel.getSize().getWidth():0;
  }

  /* EIDを表示する内側のパネルを返す */
  EdbPanel getEIDPanel() {
    return super.getPanel();
  }
  
  /**
   * Outer row panel: prefix at column 0, inner EID panel at 1, status at 2, postfix at 3.
   */
  EdbPanel myPanel;
  EdbLabel myPrefix,myStatus,myPostfix;
  @Override
  protected void finalize() throws Throwable{
    EdbGUI.discard(myPanel);
    super.finalize();
  }

  /**
   * {@link EdbMaplookup}を検索範囲としてEIDを参照することを目的としたパネルの構築
   * @param eo 外側のEdbEditorOwner
   * @param maps EIDを検索するマッピング
   * @param xn 参照の種類を表すXN
   * @param pre パネルに表示する接頭辞
   * @param map パネルの初期値
   * @param post パネルに表示する接尾辞
   * @see EdbMaplookup
   */
  EdbMaptoPane(EdbEditorOwner eo,EdbMaplookup maps,String xn,String pre,int map,String post) { 
    // The inherited pane gets fixed "[" and "]" brackets; pre and post go into this class's own
    // labels.
    super(eo,"[",map,"]");
    this.maplookup=maps;
    myXN=xn;
    myPanel=new EdbPanel();
    myPanel.add(0,0,myPrefix=new EdbLabel(pre));
    myPanel.add(0,1,super.getPanel());
    myPanel.add(0,2,myStatus=new EdbLabel());
    myPanel.add(0,3,myPostfix=new EdbLabel(post));
    super.setFgc(Color.blue);
    // Only the inner EID panel accepts drops; prefix, status and postfix do not.
    new DropTarget(super.getPanel(),new EIDDropListener());
    if(maplookup!=null) super.getPanel().setBackground(Color.WHITE);

    this.setToolTipText("マップ");
    // Prefix and postfix clicks go to the editor owner, but status clicks come here, so a single
    // click on the status icon opens the popup.
    myPrefix.addMouseListener(eo);
    myStatus.addMouseListener(this);
    myPostfix.addMouseListener(eo);
  }

  /**
   * {@link EdbDatum}からパネルを構築
   * @param eo 外側のEdbEditorOwner
   * @param maps EIDを検索するマッピング
   * @param pre パネルに表示する序文
   * @param datum 設定される{@link EdbDatum}インスタンス
   * @param post パネルに表示する接尾辞
   * @see EdbMaplookup
   */
  EdbMaptoPane(EdbEditorOwner eo,EdbMaplookup maps,String pre,EdbDatum datum,String post) {
    // myDatum is assigned after this(...), so the delegated constructor runs with myDatum still
    // null.
    this(eo,maps,datum.getXN(),pre,datum.getEID(),post);
    myDatum=datum;
  }

  /** EdbMaplookupの再設定
   * @param maps 検索マッピング
   */
  public void setMaplookup(EdbMaplookup maps) {
    maplookup=maps;
    super.getPanel().setBackground(maplookup!=null?Color.WHITE:null);
  }

  /** パネル空（EID=0）を許可するかどうかの設定
   * 初期値はfalse（不許可）
   * @param b true:許可する false:許可しない
   */
  public void setAcceptNullEID(boolean b){
    acceptNullEID=b;
  }

  /** パネル空（EID=0）を許可するかどうか
   * @return true:許可 false:不許可
   */
  public boolean getAcceptNullEID(){
    return acceptNullEID;
  }
 
    /**
     * マウスがクリックされた際の動作を実装
     * ラベルのダブルクリックで参照先を開き，それ以外ではポップアップメニューを表示する
     */
  public void mouseClicked(MouseEvent e) {
    java.awt.Component c=e.getComponent();
    // When the EID is invalid, a click on eidLabel falls through to the last branch, so a double
    // click opens the popup instead of the browser.
    if(c==eidLabel&&EDB.EIDisValid(myEID)) {
      if(isSimpleButton1Click2(e)){
        EdbBrowser.openBrowser(getEDB(),myEID);
      }
    }else if(c==myStatus) {
      if(isSimpleButton1Click(e)){
        mousePopupShow(e);
      }
    }else if(isSimpleButton1Click2(e)) {
      mousePopupShow(e);
    }
  }

  /**
   * With 16 or more candidates, the submenu starts with an item that opens them all in a catalogue
   * browser.
   */
  private final int TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER=16;
  private void makeCandidateCatalogueBrowser(){
    // Does nothing for a null or empty candidate list.
    if(ca_candidate==null||ca_candidate.size()<=0) return;
    EdbCatalogueBrowser.openCatalogueBrowser(getEDB(),ca_candidate);
  }

  private void mousePopupShow(MouseEvent e) {
    e.getComponent();

    EdbBrowser browser=getBrowser();

    // popupMake must run before any popupAdd; popupShow at the end displays the assembled menu.
    browser.popupMake(e);
    // Non-editable panes skip straight to the footprint and browse items.
    if(editable){
      if(getEditor().isEditting()){//Edit Mode
        if(ca_candidate!=null&&ca_candidate.size()>0){
          int size=ca_candidate.size();
          JMenu cm=new EdbMenu("⇒ マッチした候補から選択");
          if(size>=TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER) {
            cm.add(new EdbMenu.Item("リストをカタログブラウザで閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){ makeCandidateCatalogueBrowser(); } }));
            cm.addSeparator();
          }
          for(int i=0;i<size;i++){
            cm.add(new EdbMenu.ItemEID(getEDB(),ca_candidate.eid(i),this));
          }
          browser.popupAdd(cm);
        }
        // Offered only when a null EID is allowed; it is disabled when there is no valid EID to
        // remove.
        if(acceptNullEID){
          browser.popupAdd(new EdbMenu.Item("参照を外す",new ActionListener(){
            public void actionPerformed(ActionEvent e){
              // acceptNullEID is true on this path, so setEID(0) succeeds; notifyObjectChanged
              // then refreshes the editor.
              setEID(0);
              notifyObjectChanged();
            }
          },EDB.EIDisValid(myEID)));
        }
        if(myDatum!=null){
          for(JMenuItem mi:EdbMenu.createMaptoSelector(new EdbList.EdbListIterable<EdbMaplookup>(maplookup),myDatum,this)) browser.popupAdd(mi);
        }else{
          for(JMenuItem mi:EdbMenu.createMaptoSelector(getEDB(),new EdbList.EdbListIterable<EdbMaplookup>(maplookup),myXN,this)) browser.popupAdd(mi);
        }
      }else{//View Mode
        if(ca_candidate!=null&&ca_candidate.size()>0){
          JMenu cm=new EdbMenu("⇒ マッチした候補を閲覧");
          int size=ca_candidate.size();
          if(size>=TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER) {
            cm.add(new EdbMenu.Item("リストをカタログブラウザで閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){ makeCandidateCatalogueBrowser(); } }));
            cm.addSeparator();
          }
          for(int i=0;i<size;i++){
            // In view mode, choosing a candidate opens it in a browser instead of setting it;
            // every EID counts as acceptable and the reported current EID is 0.
            cm.add(new EdbMenu.ItemEID(getEDB(),ca_candidate.eid(i),new EdbEIDListener(){
              public boolean acceptableEID(int eid){
                return true;
              }
              public boolean eidListenerSetEID(int eid){
                EdbBrowser.openBrowser(getEDB(),eid);
                return true;
              }
              public int eidListenerGetEID(){
                return 0;
              }
            }));
          }
          browser.popupAdd(cm);
        }
      }
    }
    
    // Each time the popup opens with a valid EID, that EID is recorded as a footprint: under myXN
    // when the XN text is valid, and always under the database.
    if(EDB.EIDisValid(myEID)){
      if(EdbText.isValid(myXN)){
        EdbPreferences.putFootprint(myXN,new EdbEID(myEID));
      }
      EdbPreferences.putFootprint(getEDB(),new EdbEID(myEID));
    }

    browser.popupSeparator();
    // These items are disabled for an invalid EID but still show its raw value, for example
    // "参照先(EID=0)を閲覧".
    browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")を閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){ EdbBrowser.openBrowser(getEDB(),myEID); }},EDB.EIDisValid(myEID)));
    browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")をWeb閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){ EdbBrowser.openWebBrowser(getEDB(),myEID); }},EDB.EIDisValid(myEID)));
    browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")の変更履歴をWeb閲覧",new ActionListener(){ public void actionPerformed(ActionEvent e){ EdbBrowser.openWebHistoryBrowser(getEDB(),myEID); }},EDB.EIDisValid(myEID)));
    browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),"参照先(EID="+myEID+")の関連情報",myEID,EDB.EIDisValid(myEID)));
    
    browser.popupShow(e);
  }
  
  /**
   * Popup triggers are checked on both press and release because platforms fire them at different
   * times.
   */
  public void mousePressed(MouseEvent e) {
    if(e.isPopupTrigger()) mousePopupShow(e);
  }
  public void mouseReleased(MouseEvent e) {
    if(e.isPopupTrigger()) mousePopupShow(e);
  }

    /** マウスがパネル領域に入った際の動作
     * 案内メッセージの表示や，マッチした候補があることに対する警告の表示
     * を行う．
     */
  public void mouseEntered(MouseEvent e){
    EdbCursor.setHandCursor(e);
    EdbGUI.clearAssistanceMessage();
    EdbGUI.showAssistanceMessage(eidLabel.getToolTipText());
    EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
    if(EDB.EIDisValid(myEID)) EdbGUI.showAssistanceMessage("ダブルクリックすると参照先の情報のウィンドウを表示します．");
    if(getEditor().isEditting()){
      EdbGUI.showAssistanceMessage("編集にはポップアップメニューを利用してください．");
    }else{
      EdbGUI.showAssistanceMessage("編集を行うにはプルダウンメニューから「編集開始」を選択してください．");
    }
    // warningReason is filled by show(); it is non-empty only when no EID is set and candidates
    // exist.
    if(EdbText.isValid(warningReason)){
      EdbGUI.showAssistanceWarning(warningReason);
    }
  }

    /** マウスがパネル領域から出た際の動作
     * カーソルの変更を行う．
     */
  public void mouseExited(MouseEvent e){
    EdbCursor.setNormalCursor(e);
  }

  /** 編集モードか否かを返す
   * @return 編集モードの場合はtrue
   */
  public boolean isEditting() {
    return getEditor().isEditting();
  }

  /** ラベルのフォントの変更
   * @param f フォント
   */
  public void setLabelFont(Font f) {
    // Calls super.setFont directly, so the overriding setFont below can call this method without
    // recursing.
    super.setFont(f);
  }

  /** 前置/後置フォントの変更
   * @param f フォント
   */
  public void setSubFont(Font f) {
    myPrefix.setFont(f);
    myPostfix.setFont(f);
  }

  /** フォントの変更
   * @param f フォント
   */
  public void setFont(Font f) {
    setLabelFont(f);
    setSubFont(f);
  }

  /** 前置/後置ラベルの前景色の変更
   * @param c 色指定
   */
  public void setSubFgc(Color c) {
    myPrefix.setForeground(c);
    myPostfix.setForeground(c);
  }


  /** キャプションモードの設定
   * @param cap キャプションモード
   * @see EdbCaption
   */
  public void setCaptionMode(int cap){
    captionMode=cap;
  }

  String warningReason=null;
  /**
   * パネルに参照情報の表示を行う.
   */
  void show() {
    // Cleared on each call so that a warning left over from an earlier empty state disappears.
    warningReason="";
    if(EDB.EIDisValid(myEID)){
      EdbCaption cap=getEDB().getCaption(myEID,captionMode,this);
      eidLabel.setText(cap.getMain());
      // The second caption request adds bit 0x40 to the mode (mode 3 becomes 67) and uses only its
      // sub part, for the postfix.
      cap=getEDB().getCaption(myEID,captionMode|0x40,this);
      // Line breaks in the sub caption become <br> inside an HTML label; for example, "a\nb" is
      // shown as "(a<br>b)".
      myPostfix.setText(cap.subIsEmpty()?"":"<html>("+cap.getSub().replaceAll("\n","<br>")+")</html>");
      // The inherited bracket labels are visible only while a valid EID is shown.
      prefix.setVisible(true);
      postfix.setVisible(true); 
      myStatus.setIcon(null);
    }else{
      // A four-space placeholder is used rather than empty text.
      eidLabel.setText("    ");
      myPostfix.setText("");
      prefix.setVisible(false);
      postfix.setVisible(false);
      if(ca_candidate!=null&&ca_candidate.size()>0){
        myStatus.setIcon(EdbGUI.ICON_WARNING);
        warningReason="テキストにマッチする情報があります．ポップアップメニューで「マッチした候補」を御覧になりそれらの中に参照先として適切なものがあれば，それを選択してください．";
        myStatus.setToolTipText(warningReason);
      }else{
        myStatus.setIcon(null);
        myStatus.setToolTipText("");
      }
    }
    myPanel.setVisible(true);
  }

  /**
   * パネル全体の表示/非表示を設定する.
   * @param b a boolean indicating whether to show or not show the component
   */
  public void setVisible(boolean b){
    // Hides or shows the whole outer panel, not only the inherited inner panel.
    myPanel.setVisible(b);
  }

    /**
     * 何もしません．
     */
  void collect(){}

  /**
   * 参照情報が変更されたことを通知し，エディタを更新します．
   */
  protected void notifyObjectChanged() {
    // The change notification comes before the editor refresh.
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  /**
   * {@link EdbPhantomListener}のリスナ"オブジェクトの読み込み"の実装.
   * オブジェクトをロードした際に，パネルを再表示します．
   * @param p 読み込まれたインスタンス
   */
  public void phantomLoaded(EdbPhantom p) {
    show();
  }

  /**
   * この参照先として「不適切」なEIDを追加する．
   * @param e 追加するEID
   */
  public void addForbiddenEID(int e){
    // The catalogue is created on first use; adding an EID that is already present is ignored.
    if(forbiddenEID==null) forbiddenEID=new EdbCatalogue(getEDB());
    if(!forbiddenEID.contains(e)){
      forbiddenEID.add(e);
    }
  }
  
  /**
   * この参照先の選択候補リストの設定
   * @param ca 候補セット
   */
  public void setCandidate(EdbCatalogue ca){
    // Stored as given; it takes effect at the next show() or popup, because nothing is redrawn
    // here.
    ca_candidate=ca;
  }

    /**
     * 実引数で与えられたEIDが受け入れ可能なものであるかどうかを返す．
     * 不適切なEIDとして登録されていれば拒否し，
     * それ以外は{@link EdbMaplookup}の連鎖のいずれかが受け入れるかで判断する．
     * @param eid 受け入れ可能かどうかを調べる必要のあるEID
     * @return eidをこのオブジェクトに指定できるかどうか
     * @see EdbMaplookup#acceptableEID
     */
  public boolean acceptableEID(int eid) {
    // The forbidden list wins over the chain; the first lookup in the chain that accepts the EID
    // ends the walk with true.
    if(forbiddenEID!=null&&forbiddenEID.contains(eid)) return false;
    EdbMaplookup map=maplookup;
    while(map!=null) {
      if(map.acceptableEID(eid)) return true;
      map=map.next();
    }
    return false;
  }

  /**
   * オブジェクトに対してEIDを設定する．
   * EIDが許可されるかどうかを判定し，
   * 適切でない場合は設定せずにfalseを返す．
   * @param  eid  設定されるEID
   * @return 正しく設定された場合はtrue
   */
  public boolean setEID(int eid) {
    // Only zero and the forbidden list are checked; the lookup chain is not consulted here, so
    // callers such as drop call acceptableEID first. The panel is not redrawn.
    if(eid==0){
      if(!acceptNullEID) return false;
    }else{
      if(forbiddenEID!=null&&forbiddenEID.contains(eid)) return false;
    }
    myEID=eid;
    return true;
  }

  public boolean eidListenerSetEID(int eid) {
    // Change notification and footprints happen only when setEID succeeds, but the editor is
    // refreshed either way.
    boolean st=setEID(eid);
    if(st) {
      editorObjectNotifyChanged();
      if(EDB.EIDisValid(eid)){
        if(EdbText.isValid(myXN)){
          EdbPreferences.putFootprint(myXN,new EdbEID(eid));
        }
        EdbPreferences.putFootprint(getEDB(),new EdbEID(eid));
      }
    }
    editorObjectInnovateEditor();
    return st;
  }

  public int eidListenerGetEID() {
    return getEID();
  }

  /**
   * パネル上にEIDをD&Dするためのリスナ
   *
   */
  public class EIDDropListener implements DropTargetListener {
    /**
     * Highlights only while editing. The first text-type flavor aborts without highlighting,
     * unless an EdbEID or EdbCatalogue flavor has already been found and stopped the loop.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
      if(!editable||!getEditor().isEditting()) return;
      DataFlavor flavors[]=dtde.getCurrentDataFlavors();
      boolean isEID=false;
      for(int i=0;i<flavors.length;i++){
        if(flavors[i].isFlavorTextType()){
          return;
        }else{
          String s=flavors[i].getHumanPresentableName();
          if(s.equals("EdbEID")) { isEID=true; }
          if(s.equals("EdbCatalogue")) { isEID=true; }
          if(isEID) break;
        }
      }
      // Turns light gray only when a lookup exists; otherwise the background stays null.
      if(isEID) panel.setBackground(maplookup!=null?Color.LIGHT_GRAY:null);
    }
    public void dragExit(DropTargetEvent dte) {
      if(!editable||!getEditor().isEditting()) return;
      panel.setBackground(maplookup!=null?Color.WHITE:null);
    }
    public void dragOver(DropTargetDragEvent dtde) {
    }
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
    public void drop(DropTargetDropEvent dtde) {
      // The highlight is reset before any accept or reject, so every outcome restores the
      // background.
      panel.setBackground(maplookup!=null?Color.WHITE:null);
      if(!editable||!getEditor().isEditting()){ dtde.rejectDrop(); return; }
      try {
        Transferable tr=dtde.getTransferable();
        DataFlavor flavors[]=tr.getTransferDataFlavors();
        for(int i=0;i<flavors.length;i++){
          // Only the first serialized-object flavor is tried, and the drop is accepted before its
          // data is read.
          if(flavors[i].isFlavorSerializedObjectType()) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            Object o=tr.getTransferData(flavors[i]);
            int eid=0;
            if(o instanceof EdbEID){
              eid=((EdbEID)o).get();
            }else if(o instanceof EdbCatalogue){
              EdbCatalogue ca=(EdbCatalogue)o;
              // From a catalogue, only the first entry is used; an empty catalogue or any other
              // object type leaves eid at 0, which completes the drop as failed.
              if(ca.size()>0) eid=ca.getEID(0);
            }
            // Dropped EIDs must also pass acceptableEID, which setEID alone does not check.
            if(EDB.EIDisValid(eid)&&acceptableEID(eid)){
              eidListenerSetEID(eid); 
              dtde.dropComplete(true);
            }else{
              dtde.dropComplete(false);
            }
            return;
          }
        }
        // Reached when no flavor is a serialized object.
        dtde.rejectDrop();
      } catch (UnsupportedFlavorException ex) {
        // Each failure is printed and the drop is rejected.
        ex.printStackTrace();
        dtde.rejectDrop();
      } catch (InvalidDnDOperationException ex) {
        ex.printStackTrace();
        dtde.rejectDrop();
      } catch (IOException ex) {
        ex.printStackTrace();
        dtde.rejectDrop();
      }
    }
  }
  
}
