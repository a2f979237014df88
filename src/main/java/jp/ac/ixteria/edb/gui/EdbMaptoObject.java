/*
 * Shows one reference to another record as a labelled, clickable field, and lets an editor change
 * it by drag and drop or from a popup menu. The constructor wraps the superclass's EID panel
 * between a prefix label, a status icon and a postfix label, and registers a drop target on it.
 * Any new EID goes through setEID, which enforces the null and forbidden rules; eidListenerSetEID
 * adds change notification and footprints. The popup menu, drop listener and show() all read the
 * shared maplookups, ca_candidate and myEID state. show() must be called again to refresh the
 * labels after the EID or the candidates change.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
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
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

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

/**
 *
 *主に参照のオブジェクト化を行う．
 */
public class EdbMaptoObject extends EdbEIDObject implements EdbEIDListener, EdbPhantomListener {

    /**
     * Allowed link tables; when non-empty, the EID panel gets an opaque white background, and
     * acceptableEID checks drops against it.
     */
    protected ArrayList maplookups;  //対応可能なテーブルリンク表
    protected String myXN;           //メインテーブル名
    /**
     * When false, setEID(0) is refused, so the reference cannot be cleared.
     */
    protected boolean acceptNullEID = false;
    /**
     * Created lazily by addForbiddenEID; setEID and acceptableEID reject any EID in it.
     */
    protected EdbCatalogue forbiddenEID;
    /**
     * Matching records shown by the popup menu and by the warning icon in show(); it is only set
     * through setCandidate.
     */
    protected EdbCatalogue ca_candidate;
    /**
     * Set only by the datum constructor; when present, the popup builds its map-to selectors from
     * the datum instead of from myXN.
     */
    protected EdbDatum myDatum;
    
    //*** テーブルエンティティの表示のスタイル
    private int captionMode = 3;

    JPanel myPanel;      //JLabelを含むパネル
    JLabel myPrefix; 
    JLabel myStatus;     //警告アイコン表示用
    JLabel myPostfix; 

    JPanel getPanel(){return myPanel;}

    /**
     * Returns 0 when there is no panel.
     */
    int getWidth(){ return myPanel!=null?(int)myPanel.getSize().getWidth():0;}
    JPanel getEIDPanel(){return super.getPanel();}

    String warningReason=null;

    /**
     * The EID panel from the superclass sits at column 1, between the prefix label and the status
     * icon, so that all four labels lay out as one row.
     */
    EdbMaptoObject(EdbEditorOwner eo,ArrayList maps,String xn,String pre,int map,String post){
        super(eo,"[",map,"]");
	maplookups=maps;
	myXN=xn;
	
	myPanel=new JPanel(new GridBagLayout());
	myPanel.setOpaque(false);
	EdbGUI.addGridBag(myPanel,0,0,myPrefix=new JLabel(pre));
	EdbGUI.addGridBag(myPanel,0,1,super.getPanel());
	EdbGUI.addGridBag(myPanel,0,2,myStatus=new JLabel());
	EdbGUI.addGridBag(myPanel,0,3,myPostfix=new JLabel(post));

	super.setFgc(Color.blue);

	//ドラッグ＆ドロップ受け付け領域を設定する．
	new DropTarget(super.getPanel(),new EIDDropListener());
	// An opaque white background marks the field as a drop target; dragExit and drop restore this
	// same look.
	if(maplookups!=null && maplookups.size()>0){
	    super.getPanel().setOpaque(true);
	    super.getPanel().setBackground(Color.WHITE);
	}
	
	setToolTipText("マップ");

	// Clicks on the prefix and postfix go to the editor owner, while status icon clicks come to
	// this object's mouseClicked.
	myPrefix.addMouseListener(eo);
	myStatus.addMouseListener(this);
	myPostfix.addMouseListener(eo);
    }
    EdbMaptoObject(EdbEditorOwner eo,ArrayList maps,String pre,EdbDatum datum,String post){
	// The table name and the EID are taken from the datum before it is stored.
	this(eo,maps,datum.getXN(),pre,datum.getEID(),post);
	myDatum=datum;
    }

    public void setMaplookups(ArrayList maps){
	maplookups=maps;
	if(maplookups!=null && maplookups.size()>0){
	    super.getPanel().setOpaque(true);
	    super.getPanel().setBackground(Color.WHITE);
	}else{
	    super.getPanel().setOpaque(false);
	}
    }

    public void setAcceptNullEID(boolean b){
	acceptNullEID=b;
    }
    public boolean getAcceptNullEID(){
	return acceptNullEID;
    }
    
    //***********************************************************************
    //                             イベント受付
    //***********************************************************************

    public void mouseClicked(MouseEvent e){
	Component c=e.getComponent();

	// A click on the label opens the referenced record only when the EID is valid; otherwise it
	// falls through to the popup branch below.
	if(c==eidLabel && EDB.EIDisValid(myEID)){
	    if(isSimpleButton1Click2(e)){
		EdbBrowser.openBrowser(getEDB(),myEID);
	    }
	}else if(c==myStatus){
	    if(isSimpleButton1Click(e)){
		mousePopupShow(e);
	    }
	}else if(isSimpleButton1Click2(e)){
	    mousePopupShow(e);
	}
    }

    private void mousePopupShow(MouseEvent e){
	e.getComponent();

	//ポップアップメニュー
	EdbBrowser browser=getBrowser();
        browser.popupMake(e);
	// Edit items appear only when the field is editable and the editor is in editing mode; outside
	// editing mode, candidates can still be browsed.
	if(editable){
	    if(getEditor().isEditting()){
		if(ca_candidate!=null && ca_candidate.size()>0){
		    int size=ca_candidate.size();
		    JMenu cm=new JMenu("⇒ マッチした候補から選択");
		    cm.setFont(EdbGUI.MENU_FONT);
		    for(int i=0;i<size;i++){
		        // Passing this as the listener means that choosing a candidate goes through
		        // eidListenerSetEID, with its forbidden check and change notification.
		        cm.add(new EdbMenu.ItemEID(getEDB(),ca_candidate.eid(i),this));
	            }
		    browser.popupAdd(cm);
		    cm=new JMenu("⇒ マッチした候補を閲覧");
		    cm.setFont(EdbGUI.MENU_FONT);
		    for(int i=0;i<size;i++){
		        // This listener only opens a browser and never changes the reference, so it
		        // returns true and reports EID 0.
		        cm.add(new EdbMenu.ItemEID(getEDB(),ca_candidate.eid(i),new EdbEIDListener(){
			    public boolean eidListenerSetEID(int eid){
				EdbBrowser.openBrowser(getEDB(),eid);
				return true;
			    }
			    public int eidListenerGetEID(){
				return 0;
			    }
			    public boolean acceptableEID(int eid){return true;}
			}));
	            }
		    browser.popupAdd(cm);
		}
		if(acceptNullEID) browser.popupAdd(
			      new EdbMenu.Item("参照を外す",
					       new ActionListener(){
        	        public void actionPerformed(ActionEvent e){
         		    // Allowed because acceptNullEID is true; the item is disabled unless a valid
         		    // reference exists to remove.
         		    setEID(0);
         		    notifyObjectChanged();
        	        }
		    },EDB.EIDisValid(myEID)));
		if(myDatum!=null){
		    for(JMenuItem mi:EdbMenu.createMaptoSelector(
						(ArrayList<EdbMaplookup>)maplookups,myDatum,this)) browser.popupAdd(mi);
		}else{
		    for(JMenuItem mi:EdbMenu.createMaptoSelector(getEDB(),
						(ArrayList<EdbMaplookup>)maplookups,myXN,this)) browser.popupAdd(mi);
		}
	    }else{   //編集モードでない時
		if(ca_candidate!=null && ca_candidate.size()>0){
		    JMenu cm=new JMenu("⇒ マッチした候補を閲覧");
		    cm.setFont(EdbGUI.MENU_FONT);
		    int size=ca_candidate.size();
		    for(int i=0;i<size;i++){
		        cm.add(new EdbMenu.ItemEID(getEDB(),ca_candidate.eid(i),new EdbEIDListener(){
			    public boolean eidListenerSetEID(int eid){
				EdbBrowser.openBrowser(getEDB(),eid);
				return true;
			    }
			    public int eidListenerGetEID(){
				return 0;
			    }
			    public boolean acceptableEID(int eid){return true;}
			}));
	            }
		    browser.popupAdd(cm);
		}
	    }
	}
	
	// Opening the menu records the current reference as a footprint, both under the table name
	// when there is one and globally.
	if(EDB.EIDisValid(myEID)){
	    if(EdbText.isValid(myXN)){
		EdbPreferences.putFootprint(myXN,new EdbEID(myEID));
	    }
	    EdbPreferences.putFootprint(getEDB(),new EdbEID(myEID));
	}
	
	browser.popupSeparator();

	// These items are always added, but they are disabled when the EID is not valid.
	browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")を閲覧",
					 new ActionListener(){
					     public void actionPerformed(ActionEvent e){
						 EdbBrowser.openBrowser(getEDB(),myEID);
					     }
	                             },EDB.EIDisValid(myEID)));
	browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")をWeb閲覧",
					 new ActionListener(){
					     public void actionPerformed(ActionEvent e){
						 EdbBrowser.openWebBrowser(getEDB(),myEID);
					     }
	                             },EDB.EIDisValid(myEID)));
	browser.popupAdd(new EdbMenu.Item("参照先(EID="+myEID+")の変更履歴をWeb閲覧",
					 new ActionListener(){
       	                  public void actionPerformed(ActionEvent e){
			      EdbBrowser.openWebHistoryBrowser(getEDB(),myEID);
       	                  }
                             },EDB.EIDisValid(myEID)));
	browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),"参照先(EID="+myEID+")の関連情報",
						    myEID,EDB.EIDisValid(myEID)));

	browser.popupShow(e);
    }
    public void mousePressed(MouseEvent e){
	// Popup triggers are checked on both press and release, since platforms differ in which event
	// carries the trigger.
	if(e.isPopupTrigger()) mousePopupShow(e);
    }
    public void mouseReleased(MouseEvent e){
	if(e.isPopupTrigger()) mousePopupShow(e);
    }
    public void mouseEntered(MouseEvent e){
	EdbCursor.setHandCursor(e);
        
	EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(eidLabel.getToolTipText());
	EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
	if(EDB.EIDisValid(myEID))
	    EdbGUI.showAssistanceMessage("ダブルクリックすると参照先の情報のウィンドウを表示します．");
        if(getEditor().isEditting())
            EdbGUI.showAssistanceMessage("編集にはポップアップメニューを利用してください．");
        else
            EdbGUI.showAssistanceMessage("編集を行うにはプルダウンメニューから「編集開始」を選択してください．");

	// The warning reason is shown only while no valid reference is set; it is the text stored by
	// show() when candidates exist.
	if(!EDB.EIDisValid(myEID)){
	    if(EdbText.isValid(warningReason)) EdbGUI.showAssistanceWarning(warningReason);
	}
    }
    public void mouseExited(MouseEvent e){
        EdbCursor.setNormalCursor(e);
    }
     
    //***********************************************************************

    public boolean isEditting(){return getEditor().isEditting();}

    public void setLabelFont(Font f){super.setFont(f);}

    public void setSubFont(Font f){
	myPrefix.setFont(f);
	myPostfix.setFont(f);
    }

    public void setFont(Font f){
	setLabelFont(f);
	setSubFont(f);
    }

    public void setSubFgc(Color c){
	myPrefix.setForeground(c);
	myPostfix.setForeground(c);
    }

    public void setCaptionMode(int cap){
	captionMode=cap;
    }
    
    void show(){
	if(EDB.EIDisValid(myEID)){
	    // With a valid EID, the main caption goes into the label. A second request adds bit 0x40
	    // to the mode, e.g. 3 becomes 0x43, and only its sub part is used: "a\nb" becomes
	    // "<html>(a<br>b)</html>" in the postfix.
	    EdbCaption cap=getEDB().getCaption(myEID,captionMode,this);
	    eidLabel.setText(cap.getMain());
	    cap=getEDB().getCaption(myEID,captionMode|0x40,
				    this);
	    myPostfix.setText(cap.subIsEmpty()?"":
		("<html>("+cap.getSub().replaceAll("\n","<br>")+")</html>"));

	    // These are the superclass's bracket labels, not myPrefix and myPostfix; they are hidden
	    // together with the caption when there is no reference.
	    prefix.setVisible(true);
	    postfix.setVisible(true);
	    
            myStatus.setIcon(null);
	}else{
	    eidLabel.setText("  ");
	    myPostfix.setText("");
	    prefix.setVisible(false);
	    postfix.setVisible(false);
	    
	    // Without a valid reference, a warning icon and an explanatory tooltip appear only when
	    // matching candidates exist.
	    if(ca_candidate!=null && ca_candidate.size()>0){
	        myStatus.setIcon(new ImageIcon(EdbGUI.ICON_IMAGE_WARNING));
	        warningReason="テキストにマッチする情報があります．"
		    +"ポップアップメニューで「マッチした候補」を御覧になり"
		    +"それらの中に参照先として適切なものがあれば，それを選択してください．";
		myStatus.setToolTipText(warningReason);
	    }else{
	        myStatus.setIcon(null);
	        myStatus.setToolTipText("");
	    }
	}
	myPanel.setVisible(true);
    }
    
    public void setVisible(boolean b){myPanel.setVisible(b);}
    
    void collect(){}

    protected void notifyObjectChanged(){
	editorObjectNotifyChanged();
	// The change is reported first, then the editor is refreshed.
	editorObjectInnovateEditor();
    }
    
    public void phantomLoaded(EdbPhantom p){
	show();
    }

    //***********************************************************************
    
    public void addForbiddenEID(int e){
	if(forbiddenEID==null) forbiddenEID=new EdbCatalogue(getEDB());
	// The contains check keeps duplicates out of the forbidden list.
	if(!forbiddenEID.contains(e)) forbiddenEID.add(e);
    }
    public void setCandidate(EdbCatalogue ca){
	ca_candidate=ca;
    }

    //***********************************************************************
    
    public boolean acceptableEID(int eid){
	if(forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
	// After the forbidden check, the decision depends on whether the allowed link tables accept
	// the EID.
	return EdbMaplookup.acceptableEID(getEDB(),maplookups,eid);
    }
    public boolean setEID(int eid){
	// Zero means no reference and is accepted only when acceptNullEID is set. A non-zero EID is
	// checked only against the forbidden list, not against maplookups.
	if(eid==0){
	    if(!acceptNullEID) return false;
	}else{
	    if(forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
	}
	myEID=eid;
	return true;
    }
    //EdbEIDListener
    public boolean eidListenerSetEID(int eid){
	// Notification and footprints happen only on success, but the editor is refreshed even when
	// the EID was refused.
	boolean st=setEID(eid);
	if(st){
	    editorObjectNotifyChanged();
	    if(EDB.EIDisValid(eid)){
		if(EdbText.isValid(myXN))
		    EdbPreferences.putFootprint(myXN,new EdbEID(eid));
		EdbPreferences.putFootprint(getEDB(),new EdbEID(eid));
	    }
	}
	editorObjectInnovateEditor();
	return st;
    }
    public int eidListenerGetEID(){return getEID();}

    //***********************************************************************

    //ドラッグ＆ドロップされた時
    public class EIDDropListener implements DropTargetListener{
	public void dragEnter(DropTargetDragEvent dtde){
	    // Nothing happens outside editing mode. If any offered flavor is a text type, the drag is
	    // ignored before the EID flavor names are checked.
	    if(!editable || !getEditor().isEditting()) return;
	    DataFlavor[] flavors=dtde.getCurrentDataFlavors();
	    boolean isEID=false;
	    for(int i=0;i<flavors.length;i++){
		if(flavors[i].isFlavorTextType()) return;
		String s=flavors[i].getHumanPresentableName();
		if(s.equals("EdbEID")) isEID=true;
		if(s.equals("EdbCatalogue")) isEID=true;
		if(isEID) break;
	    }
	    if(isEID){
		//背景を濃くする
		if(maplookups!=null && maplookups.size()>0){
		    // A light gray background shows that the field will take the drop; it appears only
		    // when link tables exist.
		    panel.setBackground(Color.LIGHT_GRAY);
		    panel.setOpaque(true);
		}else{
		    panel.setOpaque(false);
		}
	    }
	}
	public void dragExit(DropTargetEvent dte){
	    if(!editable || !getEditor().isEditting()) return;
	    if(maplookups!=null && maplookups.size()>0){
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
	    }else{
		panel.setBackground(null);
		panel.setOpaque(false);
	    }
	}
	public void dragOver(DropTargetDragEvent dtde){
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde){
	}
	public void drop(DropTargetDropEvent dtde){
	    //背景を戻す
	    if(maplookups!=null && maplookups.size()>0){
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
	    }else{
		panel.setBackground(null);
		panel.setOpaque(false);
	    }

	    if(!editable || !getEditor().isEditting()){
		dtde.rejectDrop();
		return;
	    }
	    try{
		Transferable tr=dtde.getTransferable();
		DataFlavor[] flavors=tr.getTransferDataFlavors();
		for(int i=0;i<flavors.length;i++){
		    //EdbEIDまたはEdbCatalogueが渡ってきた
		    if(flavors[i].isFlavorSerializedObjectType()){
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Object o=tr.getTransferData(flavors[i]);
			int eid=0;
			if(o instanceof EdbEID){
			    eid=((EdbEID)o).get();
			}else if(o instanceof EdbCatalogue){
			    EdbCatalogue ca=(EdbCatalogue)o;
			    if(ca.size()>0){
				// For a catalogue, only its first EID is used; an empty catalogue leaves eid at 0,
				// which then fails the validity check.
				eid=ca.getEID(0);
			    }
			}
			// The EID must be valid and acceptable to the link tables before it is set; otherwise
			// the drop completes as failed.
			if(EDB.EIDisValid(eid) && acceptableEID(eid)){
			    eidListenerSetEID(eid);
			    dtde.dropComplete(true);
			}else{
			    dtde.dropComplete(false);
			}
			return;
		    }
		}
		//受け付けなかった(Flavorがなかった)
		dtde.rejectDrop();
	    }catch(UnsupportedFlavorException ex){
		ex.printStackTrace();
		dtde.rejectDrop();
	    }catch(InvalidDnDOperationException ex){
		ex.printStackTrace();
		dtde.rejectDrop();
	    }catch(IOException ex){
		ex.printStackTrace();
		dtde.rejectDrop();
	    }
	}
    }
    
}
