/*
 * Builds and maintains the Swing row that shows and edits one EdbDatum (one value of a column in a
 * tuple) inside a tuple editor. The constructor builds EdbColumnPane children for the column's
 * sub-columns. makeComponents creates type-specific editor objects once and places them on a grid
 * panel, and show() copies the datum into them and sets colours, visibility and editability. Edits
 * come back through editorOwnerObjectChanged into notifyChanged, which writes the panes' contents
 * into the datum and notifies the owning editor. The pane is also a drag source and, through
 * EIDDropListener, a drop target for EIDs, catalogues, datums, permissions and periods, and a
 * background thread looks up candidate EIDs through the column's maplookups.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbType;

/**
 *  EDB 属性値パネル. <p>
 *  single(text), multiple (ja/en), complex (date2)
 */
@SuppressWarnings("serial")
public class EdbDatumPane extends EdbEditorUnit
	implements ActionListener,EdbEIDListener,EdbPhantomListener,DragSourceListener,DragGestureListener,Transferable
{
    /**
     * Only stored and returned by setAcceptNullEID/getAcceptNullEID; nothing in this class reads
     * it otherwise.
     */
    protected boolean acceptNullEID=false;
    /**
     * Created lazily by addForbiddenEID; while null nothing is forbidden. acceptableEID, setEID
     * and eidListenerSetEID all consult it before taking an EID.
     */
    protected EdbCatalogue forbiddenEID; /**< このリストが指すEIDは登録できない. */

	/**
	 * The children panel goes at row 3, column 0, and showChildren stretches it across Grid_WIDTH
	 * columns so it sits under the whole value row.
	 */
	private static final int	CP_Grid_Y=3;private static final int	CP_Grid_X=0;
	
	/**
	 * Row 0 layout: period pane in column 0, EID pane in column 1, text editors from column 2
	 * (rearrangeObjects may use columns 2 to 4), permission in column 5 and padding in column 6;
	 * Grid_WIDTH 7 covers columns 0 to 6.
	 */
	private static final int	CHRONO_Grid_Y=0;private static final int	CHRONO_Grid_X=0;
	private static final int	EID_Grid_Y=0;private static final int	EID_Grid_X=1;
	private static final int	EN_Grid_Y=0;private static final int	EN_Grid_X=2;
	
	private static final int	PERM_Grid_Y=0;private static final int	PERM_Grid_X=5;
	private static final int	PADDING_Grid_Y=0;private static final int	PADDING_Grid_X=6;
	
	private static final int	Grid_WIDTH=7;
    
	/**
	 * Text attributes chosen in show() by datum.isMapped(): mapped values use this set (foreground
	 * MAPPED_COLOR), others use the empty ntext.
	 */
	private static SimpleAttributeSet maptext=new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(maptext,EdbGUI.MAPPED_COLOR);
	}
	private static SimpleAttributeSet ntext=new SimpleAttributeSet();
	
	/**
	 * Column/tuple context of this value; its column supplies the type, the maplookups used for
	 * EID search and the child columns.
	 */
	protected EdbTC tc;
    /**
     * When null the pane is an empty slot showing only a separator; setEID, eidListenerSetEID and
     * a datum drop replace it with a real value.
     */
    private EdbDatum datum;
	/**
	 * Whether the children panel is shown; toggled by the expand label and set recursively by the
	 * expand/collapse-all menu items.
	 */
	private boolean expanded;
    /**
     * One EdbColumnPane per child column, in column order; stays null while there is no datum, and
     * notifyChanged builds it once the datum becomes non-empty.
     */
    protected ArrayList children;

    protected JSeparator separator;
    protected DatumPanel panel;
	/**
	 * Foreground for the index and padding labels; show() sets it to black or MAPPED_COLOR.
	 */
	protected Color fgc=Color.BLACK;
	
    protected EdbLabel indexLabel;
    protected EdbLabel expandLabel;
	protected EdbLabel paddingLabel;
    protected EdbPanel childrenPanel;

    /**
     * Sub-editors, each created lazily by makeComponents or show() and then reused: the referenced
     * EID, the English/Japanese/reading text parts, a search-hint input, the validity period and
     * the read permission.
     */
    protected EdbMaptoPane eidObject;
	protected EdbEditorObject enObject;
	protected EdbEditorObject jaObject;
	protected EdbEditorObject prObject;
    protected EdbEditorObject hintObject;
	protected EdbChronoPane chronoObject;
    protected EdbPermissionPane readObject;
    
    EdbDatum getDatum(){return datum;}
    /**
     * Used by the drop listener to decide which drops this slot accepts: some kinds need an empty
     * slot, others a filled one.
     */
    public boolean isEmpty(){return datum==null || datum.isEmpty();}
    public EdbPanel getPanel(){return panel;}
	
	/**
	 * Order matters: children are built from the datum first, the editor's own EID is forbidden,
	 * drag and drop are hooked onto the panel, and makeComponents runs last (it does nothing when
	 * datum is null).
	 */
	EdbDatumPane(EdbEditorOwner eo,EdbTC tc,EdbDatum datum){
		super(eo);panel=new DatumPanel();
        this.tc=tc;this.datum=datum;
        
        children=null;if(datum!=null)children=makeColumnPanes(this,datum,tc.getColumn().getFirstChild());

        // 編集中のタプル自身のEIDは登録できない
        addForbiddenEID(getEditor().getEID());
		
        // Drag and Drop
        EdbDnD.createDefaultDragGestureRecognizer(panel,DnDConstants.ACTION_COPY_OR_MOVE,this);
		// Registers lis as the panel's drop target; every drop onto the row goes through
		// EIDDropListener.
		EIDDropListener lis=new EIDDropListener(this);new DropTarget(panel,lis);
		
		makeComponents();
    }
    
    public boolean isEditting(){return getEditor().isEditting();}

    public void setAcceptNullEID(boolean b){acceptNullEID=b;}
    public boolean getAcceptNullEID(){return acceptNullEID;}

    /**
     * Handles popup commands. "期間限定" adds a period pane for chronological columns and starts
     * editing it, "複製" and "削除" ask the owner to duplicate or remove this value, and the
     * expand/collapse-all commands apply recursively. After each command the editor is rebuilt.
     */
    public void actionPerformed(ActionEvent e){
		String cmd=e.getActionCommand();
		if(isEditting() && cmd.equals("期間限定") && datum!=null){
			// 期間限定処理
			if(tc.getColumn().isChronological()){
				// The period pane is reused if it already exists; a new one starts at the full
				// DATE_MIN..DATE_MAX range, so at first it places no limit on the value.
				if(chronoObject==null)
					chronoObject=new EdbChronoPane(this,"(期間: ",EdbDate.DATE_MIN,EdbDate.DATE_MAX,")");
				chronoObject.setFont(EdbGUI.SMALL_FONT);
				panel.add(CHRONO_Grid_Y,CHRONO_Grid_X,chronoObject.getPanel());
				chronoObject.edit();
			}
		}
        else if(isEditting() && cmd.equals("複製")){
			// Duplicate and remove are honoured only while editing; expand and collapse work in
			// any mode.
			editorObjectRequestDuplicate();
			editorObjectInnovateEditor();
		}
		else if(isEditting() && cmd.equals("削除")){
			editorObjectRequestRemove();
			editorObjectInnovateEditor();
		}
        else if(cmd.equals("全て展開")){
			// all=true passes the new state down to every child pane before show() lays the row
			// out again.
			expand(true,true);show();editorObjectInnovateEditor();
		}
        else if(cmd.equals("全て収縮")){
			expand(false,true);show();editorObjectInnovateEditor();
		}
    }

	/**
	 * Only the expand label toggles expansion, and only for this level. Any click also clears the
	 * editor's current editor object.
	 */
	public void mouseClicked(MouseEvent e){
		Component	c=e.getComponent();
		if(c==expandLabel){expand(!expanded,false);show();}
		getEditor().registEditorObject(null);
	}
	
    /**
     * Called from both mousePressed and mouseReleased because the popup trigger can arrive on
     * either event, depending on the platform. Edit items appear only while editing, and they are
     * enabled only when a datum exists and is not mapped.
     */
    private void mousePopupShow(MouseEvent e){
		Component	c=e.getComponent();
        if(!e.isPopupTrigger())return;
		
		EdbBrowser	browser=getBrowser();browser.popupMake(e);

		if(isEditting()){
			boolean	editable=(datum!=null) && !(datum.isMapped());
			browser.popupAdd(new EdbMenu.Item("期間限定",this,editable && tc.getColumn().isChronological()));
			if(editable){
				// A chosen permission goes to readObject if it is shown, otherwise straight to the
				// datum; notifyChanged then copies readObject's value into the datum, so both
				// paths end up stored.
				JMenu m=EdbMenu.createPermissionSelector(datum.getRead(),false,new ActionListener(){
					public void actionPerformed(ActionEvent e){
						Object	co=e.getSource();
						if(co instanceof EdbMenu.PermissionItem){
							int	p=((EdbMenu.PermissionItem)co).getValue();
							if(readObject!=null)
								readObject.setPermission(p);
							else
								datum.setRead(p);
							notifyChanged();
							editorObjectInnovateEditor();
						}
					}
				});
				browser.popupAdd(m);
			}
			
			EdbColumn ci=tc.getColumn();
			// num is the column's element count under its parent; for example, with num 3 the
			// duplicate item is offered while the parent holds 2 values and left out once it holds
			// 3.
			int num=ci.getXMLElements(ci.getParent());
            // "複製" is offered when the column sets no limit (0) or when the parent holds fewer
            // values than that count.
            if((datum!=null) && (num==0 || (datum.getParent().size()<num)))
                browser.popupAdd(new EdbMenu.Item("複製",this,editable));
            // Added whenever editing, with the same editable flag as the other edit items.
            browser.popupAdd(new EdbMenu.Item("削除",this,editable));
		}		
		
		// Expand/collapse-all is offered only from the index label and only when the column
		// defines children; its wording follows the current state.
		if(c==indexLabel && tc.getColumn().hasChildren()){
            JMenuItem mi;
            browser.popupAdd(mi=new EdbMenu.Item(expanded ? "全て収縮":"全て展開",this));
        }

        // For a datum that references a valid EID, items open that entry in the browser or on the
        // web, followed by a menu of its related information.
        if(datum!=null && datum.EIDisValid()){
			browser.popupSeparator();
			browser.popupAdd(new EdbMenu.Item("参照先(EID="+datum.getEID()+")を閲覧", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					EdbBrowser.openBrowser(getEDB(),datum.getEID());
				}
			},true));
			browser.popupAdd(new EdbMenu.Item("参照先(EID="+datum.getEID()+")をWeb閲覧", new ActionListener(){
				public void actionPerformed(ActionEvent e){
					EdbBrowser.openWebBrowser(getEDB(),datum.getEID());
				}
			},true));
			browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),"参照先(EID="+datum.getEID()+")の関連情報",datum.getEID(),true));
		}

		browser.popupShow(e);
	}
	
    public void mousePressed(MouseEvent e){mousePopupShow(e);}
    public void mouseReleased(MouseEvent e){mousePopupShow(e);}
    /**
     * Hand cursor while over a listened component, normal cursor again on exit.
     */
    public void mouseEntered(MouseEvent e){EdbCursor.setHandCursor(e);}
    public void mouseExited(MouseEvent e){EdbCursor.setNormalCursor(e);}
	
	/**
	 * Creates the label and its listener only once; text and colour are refreshed on every call,
	 * so repeated calls are cheap and register no duplicate listeners.
	 */
	EdbLabel makeIndexLabel(String s){
		if(indexLabel==null){
			indexLabel=new EdbLabel();
            indexLabel.addMouseListener(this);
            indexLabel.setToolTipText(tc.getColumn().getDescription());
		}
		indexLabel.setText(s);indexLabel.setForeground(fgc);
		return indexLabel;
	}
	/**
	 * Adds the label to co only when it is new; callers store the returned label back in their
	 * field so later calls only recolour it and make it visible.
	 */
	EdbLabel makePaddingLabel(EdbPanel co,int y,int x,EdbLabel label){
		if(label==null){
			label=new EdbLabel(EdbGUI.SMALL_FONT);
			co.add(y,x,1.0,label);
		}
		label.setForeground(fgc);label.setVisible(true);
		return label;
	}
	
	/**
	 * Chooses between the enabled and disabled arrow icons through hasChildren(), which also
	 * collects every child pane into its TC. The icon is set only when the label is created; later
	 * changes come from expand().
	 */
	EdbLabel makeExpandLabel(){
        ImageIcon icon;
        if(hasChildren())icon=expanded ? EdbGUI.ICON_DOWN:EdbGUI.ICON_RIGHT;
	    else icon=expanded ? EdbGUI.ICON_DOWN_disabled:EdbGUI.ICON_RIGHT_disabled;
		if(expandLabel==null){
			expandLabel=new EdbLabel(icon);
            expandLabel.addMouseListener(this);
		}
        expandLabel.setToolTipText("展開/収縮");
		return expandLabel;
	}
	
	/**
	 * Also the width threshold rearrangeObjects uses to decide how many parts fit on one row.
	 */
	private final int OBJECT_MAXIMUM_WIDTH=512;	/**< テキストオブジェクトの最大幅 */
	
	/**
	 * Lays out the text parts by their current widths. Example: en 200, ja 150, pr 100 give 450 <
	 * 512, so all three share row 0 in columns 2 to 4. With en 300, ja 150, pr 180 the total is
	 * 630, but 450 and 480 both fit, so pr moves to row 2, column 3. Otherwise all three stack in
	 * column 2, rows 0 to 2. Panes with only an English part are left as they are.
	 */
	private void rearrangeObjects(){
		// 配置の設定: 幅に収まる限り1行に並べ, 収まらなければ折り返す
        if(enObject!=null && jaObject!=null && prObject!=null){
			int en_size=enObject.getWidth();
			int ja_size=jaObject.getWidth();
			int pr_size=prObject.getWidth();
			int size=en_size+ja_size+pr_size;
			if(size<OBJECT_MAXIMUM_WIDTH){
				panel.move(0,EN_Grid_X,enObject.getPanel());
				panel.move(0,EN_Grid_X+1,jaObject.getPanel());
				panel.move(0,EN_Grid_X+2,prObject.getPanel());
			}
			else if(en_size+ja_size<OBJECT_MAXIMUM_WIDTH && en_size+pr_size<OBJECT_MAXIMUM_WIDTH){
				panel.move(0,EN_Grid_X,enObject.getPanel());
				panel.move(0,EN_Grid_X+1,jaObject.getPanel());
				panel.move(EN_Grid_Y+2,EN_Grid_X+1,prObject.getPanel());
			}
			else{
				panel.move(0,EN_Grid_X,enObject.getPanel());
				panel.move(EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
				panel.move(EN_Grid_Y+2,EN_Grid_X,prObject.getPanel());
			}
		}
		else if(enObject!=null && jaObject!=null){
			int en_size=enObject.getWidth();
			int ja_size=jaObject.getWidth();
			int size=en_size+ja_size;
			if(size<OBJECT_MAXIMUM_WIDTH){
				panel.move(0,EN_Grid_X,enObject.getPanel());
				panel.move(0,EN_Grid_X+1,jaObject.getPanel());
			}
			else{
				panel.move(0,EN_Grid_X,enObject.getPanel());
				panel.move(EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
			}
		}
	}
	
	/**
	 * Safe to call repeatedly: each editor object is created only when its field is null, while
	 * the panel.add calls run every time. The type name picks which editors exist; EID-typed
	 * columns get none besides eidObject. A null datum leaves everything uncreated.
	 */
	private void makeComponents(){
        if(datum==null)return;

		int y=0;
		EdbColumn ci=tc.getColumn();
		EdbType type=ci.getType();
		String typename="";if(type!=null)typename=type.getName();
		
		String exp=tc.getColumn().getExplain();
		// exp is the column's explanation (empty when invalid) followed by the type description in
		// parentheses; it becomes the base of every tooltip below.
		if(!EdbText.isValid(exp))exp="";exp+="("+type.getDescription()+")";
		String title=" ("+type.getDescription()+") ";
		
		// EID左ラベル: 検索結果があるときはCombo,そうでないときはEID値
		if(eidObject==null){
			// The EID pane is created for every type and starts hidden; show() decides whether it
			// appears. The owning tuple's EID is forbidden so a value cannot reference its own
			// tuple. Drag recognizers on the panel, prefix and suffix make a drag from any part
			// carry this whole datum pane.
			eidObject=new EdbMaptoPane(this,ci.getFirstMaplookup()," (参照)⇒",datum,"");
            eidObject.setSubFont(EdbGUI.SMALL_FONT);
            eidObject.setToolTipText(exp+"(参照)");
            eidObject.setAcceptNullEID(true);
            
            int eid=datum.getTuple().getEID();
            if(EDB.EIDisValid(eid))eidObject.addForbiddenEID(eid);

            eidObject.setVisible(false);
			// ドラグの設定: EIDアイコンをドラグできるようにする
			EdbDnD.createDefaultDragGestureRecognizer(eidObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			EdbDnD.createDefaultDragGestureRecognizer(eidObject.myPrefix,DnDConstants.ACTION_COPY_OR_MOVE,this);
			EdbDnD.createDefaultDragGestureRecognizer(eidObject.myPostfix,DnDConstants.ACTION_COPY_OR_MOVE,this);
		}
		panel.add(EID_Grid_Y,EID_Grid_X,eidObject.getPanel());
	
		// Sentence-like types get English and Japanese panes stacked in column 2, rows 0 and 1.
		if(typename.equals("SENTENCE") || typename.equals("PARAGRAPH")){
			if(enObject==null){
				EdbTextPane obj=new EdbTextPane(this,true," (英文) ",ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp+"(英文)");
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(jaObject==null){
				EdbTextPane obj=new EdbTextPane(this,true," (和文) ",ci.getJapanesePrefix(),"",ci.getJapaneseSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setToolTipText(exp+"(和文)");
				obj.addMouseListener(this);obj.setVisible(false);
				jaObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(jaObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
			panel.add(EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
		}
		else if(typename.equals("DATE")){
			if(enObject==null){
				// DATE and DATE2 use dedicated date panes; DATE2 starts with the full
				// DATE_MIN..DATE_MAX range.
				enObject=new EdbDatePane(this,title,ci.getEnglishPrefix(),0,ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);enObject.setVisible(false);
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("DATE2")){
			if(enObject==null){
				enObject=new EdbDate2Pane(this,title,ci.getEnglishPrefix(),EdbDate.DATE_MIN,EdbDate.DATE_MAX,ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);enObject.setVisible(false);
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("PICTURE")){
			if(enObject==null){
				enObject=new EdbPicturePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);enObject.setVisible(false);
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}

		else if(typename.equals("CERTIFICATE")){
			if(enObject==null){
				enObject=new EdbCertificatePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);enObject.setVisible(false);
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}

		else if(typename.equals("PASSPHRASE")){
			if(enObject==null){
				// The passphrase pane receives the type's minimum and maximum as integers.
				enObject=new EdbPassphrasePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix(),type.getMinimumAsInteger(),type.getMaximumAsInteger());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);enObject.setVisible(false);
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("NAME")){
			// NAME gets three narrower (192) panes, English, Japanese and reading, each told
			// whether the column holds a person's name.
			if(enObject==null){
				EdbTextPane obj=new EdbTextPane(this," (英) ",ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(192);obj.setLatin(true);
				obj.setToolTipText(exp+"(英語)");
				obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(jaObject==null){
				EdbTextPane obj=new EdbTextPane(this," (日) ",ci.getJapanesePrefix(),"",ci.getJapaneseSuffix());
				obj.setMaximumWidth(192);obj.setToolTipText(exp+"(日本語)");
				obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);obj.setVisible(false);
				jaObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(jaObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(prObject==null){
				EdbTextPane obj=new EdbTextPane(this," (読) ","","","");
				obj.setMaximumWidth(192);obj.setToolTipText(exp+"(日本語の読み)");
				obj.setPronounce(true);obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);obj.setVisible(false);
				prObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(prObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			// 配置の設定: 英語, 日本語, 読みを1行に並べる.
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
			panel.add(EN_Grid_Y,EN_Grid_X+1,jaObject.getPanel());
			panel.add(EN_Grid_Y,EN_Grid_X+2,prObject.getPanel());
		}
		else if(typename.equals("INTEGER")){
			if(enObject==null){
				EdbIntegerPane obj=new EdbIntegerPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("YEAR")){
			if(enObject==null){
				EdbYearPane obj=new EdbYearPane(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("MINUTE")){
			if(enObject==null){
				EdbMinutePane obj=new EdbMinutePane(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("EMAIL")){
			if(enObject==null){
				EdbEMailPane obj=new EdbEMailPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("URL")){
			if(enObject==null){
				EdbURLPane obj=new EdbURLPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);obj.setVisible(false);
				enObject=obj;
				EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("EID")){
			;
		}
		else{
			// Every other type gets a single Latin text pane: EdbExtIDPane.createPane supplies a
			// specialised pane when it returns non-null, otherwise a plain EdbTextPane is made.
			// MONETARY overrides the suffix.
			if(enObject==null){
					String suffix=ci.getEnglishSuffix();
					if(typename.equals("MONETARY"))suffix="(×千円)";
					else if(typename.equals("YEAR"))suffix="年";
					else if(typename.equals("MINUTE"))suffix="分";
					// identifiers of outside databases, ISSN and student codes get their own panes
					EdbTextPane obj=EdbExtIDPane.createPane(this,ci,title,ci.getEnglishPrefix(),suffix);
					if(obj==null)obj=new EdbTextPane(this,title,
                                                    ci.getEnglishPrefix(),"",suffix);
					obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);obj.setLatin(true);
					obj.setToolTipText(exp);
					obj.addMouseListener(this);obj.setVisible(false);
					enObject=obj;
					EdbDnD.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			panel.add(EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
        
		// The padding label fills column 6 at the end of row 0.
		paddingLabel=makePaddingLabel(panel,PADDING_Grid_Y,PADDING_Grid_X,paddingLabel);
		
		// Removing before adding keeps exactly one editor mouse listener on the panel and padding
		// label, however many times makeComponents runs.
		panel.removeMouseListener(getEditor());
		panel.addMouseListener(getEditor());
		paddingLabel.removeMouseListener(getEditor());
		paddingLabel.addMouseListener(getEditor());
	}
    /**
     * Refreshes the row from the datum. An empty slot shows only a separator and listens to mouse
     * events itself so its popup still works. Otherwise it ensures the components exist, then sets
     * colours, the period, type-specific contents, editability, the candidate search, permission
     * and children.
     */
    void show(){
        if(datum==null){
            if(separator==null)separator=new JSeparator();
            panel.removeAll();
            panel.add(0,0,separator);
            panel.addMouseListener(this);
			panel.revalidate();
            return;
        }
        
        // A separator left from an earlier empty state is taken out once a datum has arrived, for
        // example after a drop.
        if(separator!=null && separator.getParent()!=null)
            separator.getParent().remove(separator);

		makeComponents();
		// With a datum present the panel no longer needs its own listener; makeComponents has
		// attached the editor's listener instead.
		panel.removeMouseListener(this);
		
		this.fgc=datum.isMapped() ? EdbGUI.MAPPED_COLOR:Color.BLACK;

		SimpleAttributeSet	text=datum.isMapped() ? maptext:ntext;
		Color fgc=Color.black;if(datum.isMapped())fgc=EdbGUI.MAPPED_COLOR;

		if(eidObject!=null)eidObject.setSubFgc(fgc);
		if(enObject!=null)enObject.setFgc(fgc);
		if(jaObject!=null)jaObject.setFgc(fgc);
		if(prObject!=null)prObject.setFgc(fgc);
		
		int y=0;
		String typename=tc.getTypeName();
	
		if(indexLabel!=null)indexLabel.setForeground(fgc);
		makeExpandLabel();
		
		EdbColumn ci=tc.getColumn();
		// The period pane is shown when the datum's range differs from the full DATE_MIN..DATE_MAX
		// range, or when it was already created, for example through the popup command.
		if(ci.isChronological()){
			if((datum!=null && datum.getDateFrom().toDate()!=EdbDate.DATE_MIN)
			|| (datum.getDateTo().toDate()!=EdbDate.DATE_MAX)){				
				if(chronoObject==null)
					chronoObject=new EdbChronoPane(this,"(期間: ",datum.getDateFrom().toDate(),datum.getDateTo().toDate(),")");
				else {
					chronoObject.setDateFrom(datum.getDateFrom());
					chronoObject.setDateTo(datum.getDateTo());
				}
				chronoObject.setFont(EdbGUI.SMALL_FONT);
				panel.add(CHRONO_Grid_Y,CHRONO_Grid_X,chronoObject.getPanel());
			}
			if(chronoObject!=null)
				chronoObject.show();
		}
		
		// For an EID-typed column, or any datum holding a valid EID, the reference display takes
		// over and the text panes are hidden.
		if(typename.equals("EID") || datum.EIDisValid()){
			eidObject.setEID(datum.getEID());
			eidObject.show();

			// テキストカラムが無く, 参照も未設定の場合は検索用の入力欄を出す.
			if(isEditting() && enObject==null && jaObject==null && prObject==null && !datum.EIDisValid()){
				if(hintObject==null){
					EdbTextPane obj=new EdbTextPane(this,"←"," [文字列: ",""," で検索]");
					obj.setMaximumWidth(192);
					obj.setToolTipText("参照情報を検索するための文字列の入力欄です．");
					obj.addMouseListener(this);hintObject=obj;
					EdbDnD.createDefaultDragGestureRecognizer(hintObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
					panel.add(EN_Grid_Y,EN_Grid_X,hintObject.getPanel());
					hintObject.getPanel().setBorder(EdbGUI.dashedBorder);
				}
				hintObject.setVisible(true);hintObject.show();
			}
			else if(hintObject!=null)
				hintObject.setVisible(false);

			if(enObject!=null)enObject.setVisible(false);
			if(jaObject!=null)jaObject.setVisible(false);
			if(prObject!=null)prObject.setVisible(false);
		}
		else if(typename.equals("NAME")){
			// For the other types the EID pane appears only if the column defines a maplookup; the
			// text panes are filled from the datum's English, Japanese and reading values.
			if(ci.getFirstMaplookup()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){
				enObject.setText(datum.getEnglish());
				enObject.show();
			}
			if(jaObject!=null){
				jaObject.setText(datum.getJapanese());
				jaObject.show();
			}
			if(prObject!=null){
				prObject.setText(datum.getPronounce());
				prObject.show();
			}
		}
		else if(typename.equals("DATE2")){
			if(ci.getFirstMaplookup()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){
				enObject.setText(datum.getEnglish());
				enObject.show();
			}
		}
		else if(typename.equals("SENTENCE") || typename.equals("PARAGRAPH")){
			if(ci.getFirstMaplookup()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){
				enObject.setText(datum.getEnglish());
				enObject.show();
			}
			if(jaObject!=null){
				jaObject.setText(datum.getJapanese());
				jaObject.show();
			}
		}
		else {
			if(ci.getFirstMaplookup()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){
				enObject.setText(datum.getEnglish());
				enObject.show();
			}
		}

		// Mapped values are read-only in every sub-editor.
		if(eidObject!=null)eidObject.setEditable(!datum.isMapped());
		if(enObject!=null)enObject.setEditable(!datum.isMapped());
		if(jaObject!=null)jaObject.setEditable(!datum.isMapped());
		if(prObject!=null)prObject.setEditable(!datum.isMapped());
        if(hintObject!=null)hintObject.setEditable(!datum.isMapped());
        
        // Starts the background candidate search, which runs at most once until a text change
        // resets candidateChecked.
        checkMaptoCandidate();
        
        // The permission pane is created only when the read permission is non-zero; once it exists
        // it is kept and just hidden when the permission returns to 0.
        if(datum!=null){
            if(readObject!=null)readObject.setPermission(datum.getRead());
			else if(datum.getRead()!=0){
				readObject=new EdbPermissionPane(this,"(公開範囲: ",datum.getRead(),false,")");
                readObject.setFont(EdbGUI.SMALL_FONT);
                readObject.setFgc(EdbGUI.PERM_COLOR);
                
                panel.add(PERM_Grid_Y,PERM_Grid_X,readObject.getPanel());
            }
			if(readObject!=null){
				readObject.show();
				readObject.getPanel().setVisible(datum.getRead()!=0);
			}
        }
        
        paddingLabel=makePaddingLabel(panel,PADDING_Grid_Y,PADDING_Grid_X,paddingLabel);
		
        // Children are shown only when expanded and the column defines child columns; otherwise
        // the children panel is hidden but kept.
        if(expanded && tc.getColumn().hasChildren())showChildren();
        else hideChildren();
		
		panel.revalidate();
    }
    
    /**
     * Rebuilds the datum's child TCs from the child panes: the datum is emptied, then each pane
     * collects its edits into its own TC, which is isolated and appended, so the order follows the
     * column order set by makeColumnPanes.
     */
    void collect(){
        if(children==null)return;

        datum.removeAll();
        
        Iterator iter=children.iterator();
        while(iter.hasNext()){
            EdbColumnPane cobj=(EdbColumnPane)iter.next();
            cobj.collect();
            // the pane's own TC: getTC() would look it up in the datum just emptied and make a new one
            EdbTC	tc=cobj.tc;
            if(tc!=null)tc.isolate();
            if(tc!=null)datum.append(tc);
        }
    }
    /**
     * Only passes the request on to the child panes; this row itself is not redrawn.
     */
    public void redraw(boolean all){
        if(children==null)return;
        
        Iterator iter=children.iterator();
        while(iter.hasNext()){
            EdbColumnPane cobj=(EdbColumnPane)iter.next();
            cobj.redraw(all);
        }
    }
    
    /**
     * With no panes, asks the datum directly. With panes, collects each one into its TC (a side
     * effect that writes pending edits) and returns true at the first non-empty TC.
     */
    private boolean hasChildren(){
        if(children==null)
			return datum!=null && (datum.hasChildren());
		else {
			Iterator iter=children.iterator();
			while(iter.hasNext()){
				EdbColumnPane	cobj=(EdbColumnPane)iter.next();
				cobj.collect();
				if(!cobj.getTC().isEmpty())
					return true;
			}
			return false;
		}
    }

    /**
     * The children panel is created once and placed at row 3 across all columns. Its rows are
     * rebuilt each time with the label in column 0 and the pane in column 1. y advances even for
     * children that are not shown, so each child keeps its own row index.
     */
    void showChildren(){
        if(childrenPanel==null){
            childrenPanel=new EdbPanel();
        }
        
        panel.add(CP_Grid_Y,CP_Grid_X,Grid_WIDTH,1.0,childrenPanel);
        
        if(children!=null){
			childrenPanel.removeAll();
			
			int y=0;
			Iterator iter=children.iterator();
			while(iter.hasNext()){
				EdbColumnPane	cobj=(EdbColumnPane)iter.next();
				if(cobj.toBeShown()){
					childrenPanel.add(y,0,cobj.getLabel(),12);
					childrenPanel.add(y,1,1,1.0,cobj.getPanel());
					cobj.show();
				}
				y++;
			}
		}
		
		childrenPanel.setVisible(true);
    }
    
    void hideChildren(){
        if(childrenPanel!=null)childrenPanel.setVisible(false);
    }
    
    /**
     * Creates one pane per column in the sibling chain starting at columns; a null chain yields an
     * empty list rather than null.
     */
    private ArrayList makeColumnPanes(EdbEditorOwner eo,EdbDatum datum,EdbColumn columns){
        ArrayList children=new ArrayList();
        
        if(columns==null)return children;

        for(EdbColumn ci=columns;ci!=null;ci=ci.next()){
            EdbColumnPane cobj=new EdbColumnPane(eo,datum,ci);
            children.add(cobj);
        }
        return children;
    }
    
    /**
     * True when at least one child pane wants to be shown; false when there are no panes.
     */
    boolean childrenToBeShown(){
		if(children==null)return false;
		
		Iterator iter=children.iterator();
		while(iter.hasNext()){
			EdbColumnPane	cobj=(EdbColumnPane)iter.next();
			if(cobj.toBeShown())return true;
		}
		return false;
	}
    
    /**
     * Stores the state, updates the arrow icon (disabled variants when no child holds data), and
     * draws an etched border only around an expanded value whose column has children. With
     * all=true the same state goes to every child pane.
     */
    void expand(boolean ex,boolean all){
        expanded=ex;
        
        ImageIcon icon;
        if(hasChildren()){
            icon=expanded ? EdbGUI.ICON_DOWN:EdbGUI.ICON_RIGHT;
        }
        else {
            icon=expanded ? EdbGUI.ICON_DOWN_disabled:EdbGUI.ICON_RIGHT_disabled;
        }
		if(expandLabel!=null)expandLabel.setIcon(icon);
        panel.setBorder(expanded && datum!=null && tc.getColumn().hasChildren() ? EdbGUI.etchedBorder:null);
        
        if(all && children!=null){
            Iterator iter=children.iterator();
            while(iter.hasNext()){
                EdbColumnPane cobj=(EdbColumnPane)iter.next();
                cobj.expand(ex,all);
            }
        }
    }
    
    void redrawColumnPanes(EdbColumnPane cobj){
    }
    
    /**
     * Writes the sub-editors back into the datum: permission, then EID and single-line texts (EID
     * 0 when there is no EID pane and the type is not EID), then the panes are reloaded from the
     * datum so they show what was stored, and then the period. Child panes are built the first
     * time the datum becomes non-empty, and only then is the owner notified.
     */
    private void notifyChanged(){
        if(readObject!=null && datum!=null){
			datum.setRead(readObject.getPermission());
		}
        if(datum!=null){
            if(eidObject!=null){
				int	eid=eidObject.getEID();
                datum.set(eid,enObject!=null ? EdbText.makeOneLine(enObject.getText()):"",jaObject!=null ? EdbText.makeOneLine(jaObject.getText()):"",prObject!=null ? EdbText.makeOneLine(prObject.getText()):"");
            }
            else if(!tc.getTypeName().equals("EID"))
				datum.set(0,enObject!=null ? EdbText.makeOneLine(enObject.getText()):"",jaObject!=null ? EdbText.makeOneLine(jaObject.getText()):"",prObject!=null ? EdbText.makeOneLine(prObject.getText()):"");
				
			if(enObject!=null)enObject.setText(datum.getEnglish());
			if(jaObject!=null)jaObject.setText(datum.getJapanese());
			if(prObject!=null)prObject.setText(datum.getPronounce());
        }
		if(chronoObject!=null && datum!=null)
			datum.setDateFromTo(chronoObject.getDateFrom(),chronoObject.getDateTo());

        // An empty value notifies nobody and gets no child panes.
        if(datum==null || datum.isEmpty())return;
		
		if(datum!=null && children==null)
			children=makeColumnPanes(this,datum,tc.getColumn().getFirstChild());
		editorObjectNotifyChanged();
    }
    /**
     * show() has to come first so the panes hold the dropped datum's values; notifyChanged reads
     * the panes back, and run first it would overwrite the new datum with stale or empty text.
     */
    private void dropDatum(){
        show();notifyChanged();
    }
    
	/**
	 * Called when a sub-editor changes. The datum is updated at once, and a change in any text or
	 * hint pane clears candidateChecked so the reference search runs again on the new text.
	 */
	public void editorOwnerObjectChanged(Object o){
		notifyChanged();
		// 入力文字列が変わったら参照候補を検索し直す
		if(o==enObject || o==jaObject || o==prObject || o==hintObject){
			candidateChecked=false;
			checkMaptoCandidate();
		}
		show();
		editorObjectNotifyChanged();
	}
	
	public void editorOwnerDuplicateObject(Object o){
	}
	public void editorOwnerRemoveObject(Object o){}
	
	/**
	 * Moves focus through English, Japanese and reading, skipping panes that are hidden or not
	 * editable; o==null starts at English. For a child pane while expanded, only the next child is
	 * asked. In every other case, or when no target is found, the request goes to the owner
	 * through editorObjectRotateFocus.
	 */
	public boolean editorOwnerRotateFocus(Object o){
		if(o==null){
			if(enObject!=null && enObject.isEditable() && enObject.isVisible()){
				getEditor().registEditorObject(enObject);
				return true;
			}
			if(jaObject!=null && jaObject.isEditable() && jaObject.isVisible()){
				getEditor().registEditorObject(jaObject);
				return true;
			}
			if(prObject!=null && prObject.isEditable() && prObject.isVisible()){
				getEditor().registEditorObject(prObject);
				return true;
			}
		}
		else if(o==enObject){
			if(jaObject!=null && jaObject.isEditable() && jaObject.isVisible()){
				getEditor().registEditorObject(jaObject);
				return true;
			}
            if(prObject!=null && prObject.isEditable() && prObject.isVisible()){
				getEditor().registEditorObject(prObject);
				return true;
			}
		}
		else if(o==jaObject){
            if(prObject!=null && prObject.isEditable() && prObject.isVisible()){
				getEditor().registEditorObject(prObject);
				return true;
			}
		}
		else if(children!=null && expanded){
			int idx=0;
			// Example: if o is the child at index 2, idx becomes 3 and only the child at index 3
			// is asked; if o is the last child, the loop does not run.
			if(o!=null && o instanceof EdbColumnPane)idx=children.indexOf(o)+1;
			for(int size=children.size(),i=idx;i<size;i++){
				EdbColumnPane cobj=(EdbColumnPane)children.get(i);
				return cobj.editorOwnerRotateFocus(null);
			}
		}
		return editorObjectRotateFocus();
	}
	/** ---------- Phantom Listener(Receiver) ---------- **/
	public void phantomLoaded(EdbPhantom p){
		show();
	}

    /**
     * Set before the search thread starts so each text state triggers at most one search;
     * editorOwnerObjectChanged clears it.
     */
    private boolean candidateChecked=false;
    
    /**
     * Does nothing once checked, when a valid EID is already set, or when the column has no
     * maplookup. The thread turns each non-empty text (after toRegexCaption) into a CAP~"..." term
     * and wraps the terms in .OR{...}. Each mapping table's XN prefixes the query for egLook, and
     * the hits are merged without duplicates. The result reaches eidObject through invokeLater,
     * because Swing components are updated on the event thread.
     */
    void checkMaptoCandidate(){
		if(candidateChecked)return;
		if(eidObject!=null && EDB.EIDisValid(eidObject.getEID()))
			return;
		candidateChecked=true;
        
		EdbMaplookup maps=tc.getColumn().getFirstMaplookup();
        if(maps==null)return;
		
		Thread th=new Thread(new Runnable(){
			public void run(){
				String	cons="";
				String	en=enObject!=null ? enObject.getText():"";
                en=EdbText.toRegexCaption(en);
                String	ja=jaObject!=null ? jaObject.getText():"";
                ja=EdbText.toRegexCaption(ja);
                String	pr=prObject!=null ? prObject.getText():"";
                pr=EdbText.toRegexCaption(pr);
                String	hi=hintObject!=null ? hintObject.getText():"";
                hi=EdbText.toRegexCaption(hi);
                
				if(EdbText.isValid(en))cons+=" CAP~\""+en+"\"";
				if(EdbText.isValid(ja))cons+=" CAP~\""+ja+"\"";
				if(EdbText.isValid(pr))cons+=" CAP~\""+pr+"\"";
				if(EdbText.isValid(hi))cons+=" CAP~\""+hi+"\"";
				
				EdbCatalogue	ca_candidate=new EdbCatalogue(getEDB());
				if(EdbText.isValid(cons)){
					cons=".OR{"+cons+"}";
					EdbMaplookup	maps=tc.getColumn().getFirstMaplookup();
					
					for(EdbMaplookup m=maps;m!=null;m=m.next()){
						String	condition=m.getMappingTable().getXN()+cons;
                        EdbCatalogue ca=getEDB().egLook(condition);
						
                        int	size=ca.size();
                        if(size!=0){
                            for(int i=0;i<size;i++){
								int	eid=ca.getEID(i);
								if(!ca_candidate.contains(eid))
									ca_candidate.add(eid);
							}
                        }
					}
				}
				// The candidates, possibly an empty catalogue, are passed to eidObject on the
				// event thread.
				final EdbCatalogue	found=ca_candidate;
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						if(eidObject!=null){
							eidObject.setCandidate(found);
							eidObject.show();
						}
					}
				});
			}
		});
		th.start();
    }
    /**
     * Creates the catalogue on first use and adds each EID only once.
     */
    public void addForbiddenEID(int e){
		if(forbiddenEID==null)
			forbiddenEID=new EdbCatalogue(getEDB());
		if(!forbiddenEID.contains(e))
			forbiddenEID.add(e);
	}
    /**
     * A forbidden EID is refused; otherwise the EID is accepted when any of the column's
     * maplookups accepts it, so a column without maplookups accepts none.
     */
    public boolean acceptableEID(int eid){
        if(forbiddenEID!=null && forbiddenEID.contains(eid))return false;

		for(EdbMaplookup map=tc.getColumn().getFirstMaplookup();map!=null;map=map.next())
			if(map.acceptableEID(eid))return true;
		
        return false;
    }
    /**
     * A forbidden EID returns false and changes nothing. An empty slot first gets a new datum for
     * tc and its components, then the EID goes into eidObject and notifyChanged copies it into the
     * datum.
     */
    public boolean setEID(int eid){
		if(forbiddenEID!=null && forbiddenEID.contains(eid))return false;
        if(datum==null){
			datum=new EdbDatum(tc);
			makeComponents();
		}
		if(eidObject!=null)
            eidObject.setEID(eid);
        notifyChanged();
        editorObjectInnovateEditor();
		return true;
    }
    
	/** ---------- EID Listener(Receiver) ---------- **/
    public boolean eidListenerSetEID(int eid){
		if(forbiddenEID!=null && forbiddenEID.contains(eid))return false;
        if(datum==null){
			datum=new EdbDatum(tc);
			makeComponents();
		}
		if(eidObject!=null)
            eidObject.setEID(eid);
        notifyChanged();
        editorObjectInnovateEditor();
		return true;
    }
    /**
     * Entries after the first are stored on the datum from last to second, each followed by an
     * owner notification, and eid[0] is applied last through setEID. For example, {10,20,30}
     * stores 30, then 20, and ends with 10.
     */
    public boolean eidListenerSetEID(int[] eid){
		if(datum==null){
			datum=new EdbDatum(tc);
			makeComponents();
		}
		// other EIDs
		for(int i=eid.length-1;i>0;i--){
			datum.set(eid[i],"","","");
			editorObjectNotifyChanged();
		}
		// main EID.
		setEID(eid[0]);
        return true;
    }
    public int getEID(){
		// 0 when there is no datum.
		return datum!=null ? datum.getEID():0;
	}
	public int eidListenerGetEID(){return getEID();}

	/**
	 * Requires the same column XN; a datum with a valid EID must also pass acceptableEID, while a
	 * datum without one is always accepted.
	 */
	public boolean acceptableDatum(EdbDatum d){
		if(!d.getColumn().getXN().equals(tc.getColumn().getXN()))return false;
        if(d.EIDisValid())return acceptableEID(d.getEID());
        return true;
    }

    /**
     * The flavor is matched by its human-presentable name: "EdbDatum" returns this pane itself, so
     * the receiver reads its datum, and "EdbEID" wraps the EID. Anything else, or an empty slot,
     * gives null.
     */
    public Object getTransferData(DataFlavor flavor){
		if(datum==null)return null;
		
		if(flavor.getHumanPresentableName().equals("EdbDatum"))return this;
		if(flavor.getHumanPresentableName().equals("EdbEID"))return new EdbEID(datum.getEID());
		return null;
	}

    /**
     * Loads the class by name; a ClassNotFoundException becomes the cause of a
     * NoClassDefFoundError, which sneakyThrow rethrows through an unchecked generic cast so no
     * checked exception is declared.
     */
    static Class classForName(String className){try{try{return Class.forName(className);}catch(ClassNotFoundException e){throw (new NoClassDefFoundError()).initCause(e);}}catch(Throwable t){throw sneakyThrow(t);}}
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{throw (T) thrown;}

	/**
	 * Caches the class looked up in getTransferDataFlavors so the name lookup happens once.
	 */
	static Class datumPaneClass;
	/**
	 * Offers a single flavor named "EdbDatum" for this class. Returns null for an empty slot, or
	 * when creating the flavor throws (the exception is printed).
	 */
	public DataFlavor[] getTransferDataFlavors(){
		if(datum!=null)try{
                                DataFlavor dobj=new DataFlavor(datumPaneClass==null ? (datumPaneClass=classForName("jp.ac.ixteria.edb.gui.EdbDatumPane")):datumPaneClass,"EdbDatum");
                                DataFlavor fobj[]={dobj};
								return fobj;
                            }catch(Exception ex){
								System.out.println(ex);
								return null;}
		return null;
	}
	public boolean isDataFlavorSupported(DataFlavor flavor){return true;}
	
	/** ---------- Drag and Drop Listener(Sender) ---------- **/
	public void dragGestureRecognized(DragGestureEvent dge){
		if(datum==null || datum.isEmpty())return;
		
		EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop,panel,this,this);
	}
	public void dragEnter(DragSourceDragEvent dsde){}
	public void dragExit(DragSourceEvent dse){}
	public void dragOver(DragSourceDragEvent dsde){}

	/**
	 * After a successful MOVE this value asks its owner to remove it; a copy leaves it in place.
	 */
	public void dragDropEnd(DragSourceDropEvent dsde){
		if(dsde.getDropSuccess() && dsde.getDropAction()==DnDConstants.ACTION_MOVE)
			editorObjectRequestRemove();
	}
	public void dropActionChanged(DragSourceDragEvent dsde){}
	
	/**
	 * Drop target on the panel. The constructor receives this outer pane, so datumObject and the
	 * outer fields refer to the same object.
	 */
	public class EIDDropListener implements DropTargetListener{
		EdbDatumPane datumObject=null;
		EIDDropListener(EdbDatumPane dobj){
			datumObject=dobj;
		}
		private void	animateDropTarget(){
			panel.dragEntered();
		}
		/**
		 * Highlights the row only while editing and when tc is not mapped. A datum drag onto a
		 * filled slot, and a period drag onto an empty or non-chronological slot, get no
		 * highlight; text flavors are not inspected.
		 */
		public void dragEnter(DropTargetDragEvent dtde){
			if(!getEditor().isEditting() || tc.isMapped()){
				return;
			}

			DataFlavor[]	flavors=dtde.getCurrentDataFlavors();
			boolean isDatum=false;
			try {
				for(int i=0;i<flavors.length;i++){
					if(!flavors[i].isFlavorTextType()){
						String	s=flavors[i].getHumanPresentableName();

						if(s.equals("EdbDatum")){
							if(!datumObject.isEmpty()){
								return;
							}
						}
						else if(s.equals("EdbChronoPane")){
							if(datumObject.isEmpty()){
								return;
							}
							else if(!datumObject.tc.getColumn().isChronological()){
								return;
							}
						}
					}
				}
			}catch(Exception ex){ex.printStackTrace();}

			animateDropTarget();
		}
		public void dragExit(DropTargetEvent dte){
			if(!getEditor().isEditting() && !tc.isMapped())return;
			panel.dragExited();
		}
		public void dragOver(DropTargetDragEvent dtde){
		}
		public void dropActionChanged(DropTargetDragEvent dtde){}
		/**
		 * accepted tells whether drop() already accepted the drop, so the drop is not accepted a
		 * second time. Returns true only after a drop is completed; false lets drop() try the next
		 * flavor.
		 */
		private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted){
            Object	o=null;
            
			try {Transferable	tr=dtde.getTransferable();
					 o=tr.getTransferData(flavor);
			}catch(Exception ex){return false;}
			if(o==null)return false;
			
			// A single EID is taken as a copy only if this column can reference it.
			if(o instanceof EdbEID){
				int	eid=((EdbEID)o).get();
				if(acceptableEID(eid)){
					if(!accepted)dtde.acceptDrop(DnDConstants.ACTION_COPY);
					setEID(eid);datumObject.notifyChanged();editorObjectInnovateEditor();
					dtde.dropComplete(true);return true;
				}
			}
            else if(o instanceof EdbCatalogue){// 複数
				// Catalogue entries are applied from last to first, and each acceptable entry
				// except the first requests a duplicate. For [5,6,7]: set 7 and duplicate, set 6
				// and duplicate, set 5 and notify, so this pane ends with 5.
				if(!accepted)dtde.acceptDrop(DnDConstants.ACTION_COPY);
                EdbCatalogue ca=(EdbCatalogue)o;
				if(ca.size()>0){
					for(int size=ca.size(),j=size-1;j>=0;j--){
						int	eid=ca.getEID(j);
						if(acceptableEID(eid)){
							setEID(eid);
							if(j>0)editorObjectRequestDuplicate();
							else datumObject.notifyChanged();
						}
					}
					editorObjectInnovateEditor();
					dtde.dropComplete(true);return true;
				}
 			}
            else if(o instanceof EdbDatumPane){
				// A whole datum can be dropped only into an empty slot. A drag within the same
				// tuple keeps its drop action, so a move removes the source in dragDropEnd; from
				// another tuple it is forced to a copy.
				if(!datumObject.isEmpty())return false;
				EdbDatumPane	dobj=(EdbDatumPane)o;
				if(acceptableDatum(dobj.datum)){
					datumObject.datum=dobj.datum.duplicate(tc);datumObject.dropDatum();
					editorObjectInnovateEditor();
					if(tc.getTuple()==dobj.datum.getTuple()){
						if(!accepted)dtde.acceptDrop(dtde.getDropAction());
					}
					else if(!accepted)dtde.acceptDrop(DnDConstants.ACTION_COPY);
					dtde.dropComplete(true);return true;
				}
			}
            else if(o instanceof EdbPermissionPane){
				// A permission drop needs a filled slot and goes through readObject when one
				// exists, otherwise straight to the datum.
				if(!datumObject.isEmpty()){
					EdbPermissionPane	pobj=(EdbPermissionPane)o;
					if(datumObject.readObject!=null)
						datumObject.readObject.setPermission(pobj.getPermission());
					else
						datumObject.datum.setRead(pobj.getPermission());
					
					datumObject.notifyChanged();editorObjectInnovateEditor();
					if(!accepted)dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);return true;
				}
				else
					return false;
			}
			else if(o instanceof EdbChronoPane){
				// A period drop needs a filled slot in a chronological column; it updates the
				// period pane if shown, otherwise the datum's range.
				if(!datumObject.isEmpty()){
					if(datumObject.tc.getColumn().isChronological()){
						EdbChronoPane	cobj=(EdbChronoPane)o;
						if(datumObject.chronoObject!=null){
							chronoObject.setDateFrom(cobj.getDateFrom());
							chronoObject.setDateTo(cobj.getDateTo());
						}
						else
							datumObject.datum.setDateFromTo(cobj.getDateFrom(),cobj.getDateTo());
						
						datumObject.notifyChanged();editorObjectInnovateEditor();
						if(!accepted)dtde.acceptDrop(dtde.getDropAction());
						dtde.dropComplete(true);return true;
					}
				}
				else
					return false;
			}
			return false;
		}
		/**
		 * Clears the highlight first. Drops are rejected while not editing or onto a mapped tc. A
		 * remote-object flavor is accepted as a copy up front and ends the handling whatever the
		 * outcome; other flavors are tried in order until one completes, and otherwise the drop is
		 * rejected.
		 */
		public void drop(DropTargetDropEvent dtde){
			panel.dragExited();
			
			if(!isEditting() || tc.isMapped()){dtde.rejectDrop();return;}

			try {Transferable tr=dtde.getTransferable();
					 DataFlavor[]	flavors=tr.getTransferDataFlavors();
					 for(int i=0;i<flavors.length;i++){
						 if(flavors[i].isFlavorRemoteObjectType()){
							 dtde.acceptDrop(DnDConstants.ACTION_COPY);
							 getDropObject(dtde,flavors[i],true);
							 return;
						 }
						 if(getDropObject(dtde,flavors[i],false))
							 return;
					 }
			}catch(Exception ex){ex.printStackTrace();}
			dtde.rejectDrop();
		}
	}
	
	/**
	 * Rearranges the text parts whenever the row is resized, except while the tuple editor has an
	 * active editor object.
	 */
	class DatumPanel extends EdbPanel implements ComponentListener {
		DatumPanel(){addComponentListener(this);}
		
		/* ---------- Component Listener ---------- */
		public void componentHidden(ComponentEvent ce){}
		public void componentShown(ComponentEvent ce){}
		public void componentResized(ComponentEvent ce){
			EdbEditor	editor=getEditor();
			if(editor!=null && editor instanceof EdbTupleEditor
			   && ((EdbTupleEditor)editor).editorObject==null){
				rearrangeObjects();
			}
		}
		public void componentMoved(ComponentEvent ce){}

		/**
		 * While a drag hovers, the row is marked selected; an empty slot is given one normal-font
		 * line of height so it has visible area, and dragExited resets the preferred size to null.
		 */
		public void	dragEntered(){
			setSelected(true);
			if(datum==null){setPreferredSize(new Dimension(getWidth(),EdbGUI.NORMAL_FONT.getSize()));
				revalidate();}
		}
		public void dragExited(){
			if(datum==null){setPreferredSize(null);
				revalidate();}
			setSelected(false);
		}
	}
}
