/*
 * Shows and edits one datum of a column as a GridBag panel whose parts depend on the column type:
 * a maps-to reference part, English, Japanese and reading text or typed value parts, an optional
 * period pane, an optional read-permission part and, when expanded, the child column objects.
 * show() copies values from the datum into the parts, building them through makeComponents().
 * notifyChanged() writes edited part values back into the datum and then tells the owning editor.
 * The panel is also a drag source offering this object or its EID, and a drop target for EIDs, EID
 * catalogues, datums, permissions and periods. A background thread searches mapping tables for
 * EIDs whose captions match the current text and passes them to the reference part on the Swing
 * event thread.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbType;

/**
 * One instance is the popup action listener, EID listener, phantom listener, drag source listener
 * and the Transferable itself, so a drag started from any part carries this whole object.
 */
public class EdbDatumObject extends EdbEditorUnit 
	implements ActionListener,EdbEIDListener,EdbPhantomListener,DragSourceListener,DragGestureListener,Transferable{
	
  ///////////////////// EIDリスナ
  protected boolean acceptNullEID=false;
  public void setAcceptNullEID(boolean accept){acceptNullEID=accept;}
  public boolean getAcceptNullEID(){return acceptNullEID;}
  
	////////////////////// DATUM 本体
	private static final int CP_Grid_Y=3;
	/**
	 * Grid cells (row, column) of the parts inside panel; the children panel sits at row CP_Grid_Y
	 * with column 0 and spans Grid_WIDTH columns, so it lies under every part.
	 */
	private static final int CP_Grid_X=0;
	private static final int CHRONO_Grid_Y=0;
	private static final int CHRONO_Grid_X=0;
	private static final int EID_Grid_Y=0;
	private static final int EID_Grid_X=1;
	private static final int EN_Grid_Y=0;
	private static final int EN_Grid_X=2;
	private static final int PERM_Grid_Y=0;
	/**
	 * NAME places its three text parts in columns 2 to 4 (EN_Grid_X+0..+2), so the permission part
	 * at column 5 and the padding at column 6 always come after them.
	 */
	private static final int PERM_Grid_X=5;
	private static final int PADDING_Grid_Y=0;
	private static final int PADDING_Grid_X=6;
	/**
	 * Seven columns, 0 to 6, matching the highest column used by the padding label.
	 */
	private static final int Grid_WIDTH=7;
	/**
	 * Foreground style for mapped datums; show() picks it or ntext by datum.isMapped().
	 */
	private static SimpleAttributeSet maptext = new SimpleAttributeSet();
	static{StyleConstants.setForeground(maptext, EdbGUI.MAPPED_COLOR);}
	private static SimpleAttributeSet ntext = new SimpleAttributeSet();
	/**
	 * Label colour; show() sets it to the mapped colour for mapped datums and black otherwise, and
	 * the label builders apply it.
	 */
	protected Color fgc=Color.BLACK;
	protected JLabel indexLabel;
	////////////////////// Datum対象
	protected EdbTC tc;
	/**
	 * Null for an empty slot; the setEID paths create it on first use, and a datum drop replaces
	 * it with a copy.
	 */
	private EdbDatum datum;
	EdbDatum getDatum(){return datum;}
	boolean isEmpty(){return(datum==null || datum.isEmpty());}
	
  ////////////////////// 配下カラムポインタのリスト
	boolean expanded;
	/**
	 * One EdbColumnObject per child column of this column; stays null while datum is null and is
	 * built in the constructor or by notifyChanged() once the datum has content.
	 */
	protected ArrayList children;
	JPanel getPanel(){return panel;}
	protected JSeparator separator;
	protected DatumPanel panel;
/////////// パーツ	
	protected EdbMaptoObject eidObject;
	protected EdbEditorObject enObject,jaObject,prObject;
	protected EdbChronoPane chronoObject;
	protected EdbPermissionObject readObject;
	protected JLabel expandLabel,paddingLabel;
  protected JPanel childrenPanel;
	////////////////////// コンストラクタ
	EdbDatumObject(EdbEditorOwner eo,EdbTC tc,EdbDatum datum){
		super(eo);
		panel=new DatumPanel();
		this.tc=tc;	this.datum=datum;
		children=null;
		if(datum!=null)
			children = makeColumnObjects(this,datum,tc.getColumn().getChildren());
		addForbiddenEID(getEditor().getEID()); // 編集中のEID自身は参照不可
		// Dragging on the bare panel starts a drag of this object; makeComponents() registers the
		// same recognizer on every part.
		dragSource=new DragSource();
		dragSource.createDefaultDragGestureRecognizer(panel,DnDConstants.ACTION_COPY_OR_MOVE,this);
		// Drops onto the panel are handled by the inner listener, which writes into this object.
		EIDDropListener lis = new EIDDropListener(this);
		new DropTarget(panel,lis);
		// With a null datum this builds nothing, and show() then draws only a separator.
		makeComponents();
	}
	
	public boolean isEditting(){return getEditor().isEditting();}
	// 標準アクション
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Adds a period pane to a chronological column; a new pane starts at 0 to 99999999, the
		// same bounds show() treats as having no period, and is then opened for editing.
		if(isEditting() && cmd.equals("期間限定") && datum!=null){
			if(tc.getColumn().isChronological()){
				if(chronoObject==null)
					chronoObject=new EdbChronoPane(this,"(期間: ",0,99999999,")");
				chronoObject.setFont(EdbGUI.SMALL_FONT);
				// Row 0 column 0 puts the period before the reference part.
				EdbGUI.addGridBag(panel,CHRONO_Grid_Y,CHRONO_Grid_X,chronoObject.getPanel());
				chronoObject.edit();
			}
		}
		else if(isEditting() && cmd.equals("複製")){
			// The parent column object makes the copy; re-registering the editor afterwards
			// restores focus handling.
			editorObjectRequestDuplicate();
			editorObjectInnovateEditor();
		}
		else if(isEditting() && cmd.equals("削除")){
			// 親(EdbColumnObject)に配下を削除を依頼
			editorObjectRequestRemove();
			editorObjectInnovateEditor();
		}
		else if(cmd.equals("全て展開")){
			// The second argument makes expand() recurse into every child column; show() then
			// redraws with the new state.
			expand(true,true);
			show();
			editorObjectInnovateEditor();
		}
		else if(cmd.equals("全て収縮")){
			expand(false,true);
			show();
			editorObjectInnovateEditor();
		}
	}

	public void mouseClicked(MouseEvent e) {
		Component c=e.getComponent();
		// Only the arrow label toggles expansion, and only for this level.
		if(c==expandLabel){
			expand(!expanded,false);
			show();
		}
		getEditor().registEditorObject(null); // mouse focusのリセット
	}
	/**
	 * Swing reports the popup trigger on press on some platforms and on release on others, so both
	 * events go to the same handler.
	 */
	public void mousePressed(MouseEvent e) {mousePopupShow(e);}
	public void mouseReleased(MouseEvent e) {mousePopupShow(e);};
	public void mouseEntered(MouseEvent e) {EdbCursor.setHandCursor(e);}
	public void mouseExited(MouseEvent e) {EdbCursor.setNormalCursor(e);}
	// ポップアップメニュー	
	private void mousePopupShow(MouseEvent e){
		Component c=e.getComponent();
		// Ordinary clicks pass through; the menu is built only for a popup trigger.
		if(!e.isPopupTrigger()) return;
		EdbBrowser browser=getBrowser();
		browser.popupMake(e);
		if(isEditting()){
			// Mapped datums are shown read-only, so edit items are added but disabled for them and
			// for empty slots.
			boolean editable = datum!=null&&!datum.isMapped();
			browser.popupAdd(new EdbMenu.Item("期間限定",this,editable && tc.getColumn().isChronological()));
			if(editable){
				// The permission submenu starts at the datum's current read value; a pick is
				// written to the datum and reported to the editor.
				JMenu m = EdbMenu.createPermissionSelector(datum.getRead(),false,new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Object co=e.getSource();
						if(co instanceof EdbMenu.PermissionItem){
							int p=((EdbMenu.PermissionItem)co).getValue();
		          // When a permission part exists it is updated, so notifyChanged() copies its
		          // value back; otherwise the datum is changed directly.
		          if(readObject!=null) readObject.setPermission(p);
		          else datum.setRead(p);
		          notifyChanged();
							editorObjectInnovateEditor(); // フォーカスの再登録
						}
						
					}});
				browser.popupAdd(m);
			}
      EdbColumn ci = tc.getColumn(); // 現在の実体の定義を取得
      int num = ci.getXMLElements(ci.getParent());
      // Duplicate is offered when the element count is 0, taken here as no limit, or the parent's
      // current size is below it.
      if(datum!=null && (num==0 || num>datum.getParent().size()))
        browser.popupAdd(new EdbMenu.Item("複製",this,editable));
			// Delete is always listed while editing and is enabled only for an editable datum.
			browser.popupAdd(new EdbMenu.Item("削除",this,editable));
		}
		// Expand-all or collapse-all is offered only on the index label and only when the column
		// has child columns; its text depends on the current state.
		if(c==indexLabel && tc.getColumn().hasChildren()){
			JMenuItem mi;
			browser.popupAdd(mi=new EdbMenu.Item((expanded)?"全て収縮":"全て展開",this));
		}
		// A valid EID adds items that open the referenced record in the browser, open it on the
		// web, or list its related records.
		if(datum!=null && datum.EIDisValid()){
      browser.popupSeparator();
			browser.popupAdd(new EdbMenu.Item("参照先(EID="+datum.getEID()+")を閲覧", new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
          EdbBrowser.openBrowser(getEDB(),datum.getEID());
        }
      },true));
      browser.popupAdd(new EdbMenu.Item("参照先(EID="+datum.getEID()+")をWeb閲覧", new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent e) {
          EdbBrowser.openWebBrowser(getEDB(),datum.getEID());
        }
      },true));
      browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),"参照先(EID="+datum.getEID()+")の関連情報",datum.getEID(),true));
		}
		browser.popupShow(e);
	}
	////////////////////// ラベル生成

	JLabel makeIndexLabel(String s){
		// The label is created once; later calls only update its text and colour.
		if(indexLabel==null){
			indexLabel = new JLabel();
			indexLabel.addMouseListener(this);
			indexLabel.setToolTipText(tc.getColumn().getDescription());
		}
		indexLabel.setText(s);
		indexLabel.setForeground(fgc);
		return indexLabel;
	}
	JLabel makePaddingLabel(JComponent co,int y,int x,JLabel label){
		// Created and added to the grid once with weight 1.0; later calls only recolour it and
		// show it again.
		if(label==null){
			label = new JLabel();
			label.setFont(EdbGUI.SMALL_FONT);
			EdbGUI.addGridBag(co,y,x,1.0,label);
		}
		label.setForeground(fgc);
		label.setVisible(true);
		return label;
	}
	JLabel makeExpandLabel(){
	  // A down arrow means expanded and a right arrow collapsed; the icon is greyed when there are
	  // no non-empty children.
	  Image icon=(expanded)?EdbGUI.ICON_IMAGE_DOWN:EdbGUI.ICON_IMAGE_RIGHT;
	  if(!hasChildren()) icon = GrayFilter.createDisabledImage(icon);
    // The icon is set only when the label is created; later icon changes come from expand().
    if(expandLabel==null){
			expandLabel=new JLabel(new ImageIcon(icon));
			expandLabel.addMouseListener(this);
		}
		expandLabel.setToolTipText("展開/収縮");
		return expandLabel;
	}
	////////////////////// データ生成 
	private void makeComponents(){
		// An empty slot has no parts; show() draws a separator instead.
		if(datum==null) return;
	  int y=0;
	  EdbColumn ci = tc.getColumn();
	  EdbType type = ci.getType();
	  String typename="";
	  // With no type the type name stays empty, so none of the named branches below match and the
	  // default text part is used.
	  if(type!=null) typename=type.getName();
	  String exp = tc.getColumn().getExplain();
	  if(!EdbText.isValid(exp)) exp="";
	  // Tooltip base is the column explanation, or an empty string when it is not valid, followed
	  // by the type description in parentheses.
	  exp+="("+type.getDescription()+")";
	  String title = " ("+type.getDescription()+") ";
		// マップ名称
		if(eidObject==null){
			eidObject = new EdbMaptoObject(this,ci.getMaplookups()," (参照)⇒",datum,"");
			eidObject.setSubFont(EdbGUI.SMALL_FONT);
			eidObject.setToolTipText(exp+"(参照)");
			eidObject.setAcceptNullEID(true);
			// The part also accepts a null EID.
			int eid = datum.getTuple().getEID(); // 本体参照不可
			if(EDB.EIDisValid(eid)) eidObject.addForbiddenEID(eid);
			eidObject.setVisible(false);
	    // Drag recognizers on the part's panel, prefix and suffix make a drag from any of them
	    // drag the whole datum.
	    dragSource.createDefaultDragGestureRecognizer(eidObject.getPanel(),
	        DnDConstants.ACTION_COPY_OR_MOVE,this);
	    dragSource.createDefaultDragGestureRecognizer(eidObject.myPrefix,
	        DnDConstants.ACTION_COPY_OR_MOVE,this);
	    dragSource.createDefaultDragGestureRecognizer(eidObject.myPostfix,
	        DnDConstants.ACTION_COPY_OR_MOVE,this);
		}
		// Parts are added to the grid again on every call, since show() calls this each time it
		// redraws.
		EdbGUI.addGridBag(panel,EID_Grid_Y,EID_Grid_X,eidObject.getPanel());
		// 文と段落(英文,和文)
		if(typename.equals("SENTENCE") || typename.equals("PARAGRAPH")){
			if(enObject==null){
				EdbTextObject obj = new EdbTextObject(this,true,
						" (英文) ",ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp+"(英文)");
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(jaObject==null){
				EdbTextObject obj = new EdbTextObject(this,true,
						" (和文) ",ci.getJapanesePrefix(),"",ci.getJapaneseSuffix());
				obj.setMaximumWidth(512);
				obj.setToolTipText(exp+"(和文)");
				obj.addMouseListener(this);
				obj.setVisible(false);
				jaObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(jaObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			int en_size;
			int ja_size;
			// Widths are trusted only after the panel has been painted at least once; before that
			// both parts are stacked.
			if(panel.painted){
				en_size=enObject.getWidth();
				ja_size=jaObject.getWidth();
				int size = en_size+ja_size;
				// Example: English 200 and Japanese 250 make 450, below 512, so both go on row 0
				// side by side; 300 and 250 make 550, so Japanese moves to row 1.
				if(size<512){
					EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+0,enObject.getPanel());
					EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+1,jaObject.getPanel());
				}
				else{
					EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X,enObject.getPanel());
					EdbGUI.addGridBag(panel,EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
				}
			}
			else{
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X,enObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
			}
		}
		// 日付
		else if(typename.equals("DATE")){
			if(enObject==null){
				enObject=new EdbDateObject(this,title,ci.getEnglishPrefix(),0,ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);
				enObject.setVisible(false);
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
    // 期間
    else if(typename.equals("DATE2")){
      if(enObject==null){
        enObject=new EdbDate2Object(this,title,ci.getEnglishPrefix(),0,99999999,ci.getEnglishSuffix());
        enObject.setToolTipText(exp);
        enObject.addMouseListener(this);
        enObject.setVisible(false);
        dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(), DnDConstants.ACTION_COPY_OR_MOVE,this);
      }
      EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
    }
		// 画像
		else if(typename.equals("PICTURE")){
			if(enObject==null){
				enObject=new EdbPictureObject(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				enObject.setToolTipText(exp);
				enObject.addMouseListener(this);
				enObject.setVisible(false);
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		// 証明書
    else if(typename.equals("CERTIFICATE")){
      if(enObject==null){
        enObject=new EdbCertificatePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
        enObject.setToolTipText(exp);
        enObject.addMouseListener(this);
        enObject.setVisible(false);
        dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
      }
      EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
    }
    // パスフレーズ
    else if(typename.equals("PASSPHRASE")){
      if(enObject==null){
        enObject=new EdbPassphraseObject(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix(),type.getMinimumAsInteger(),type.getMaximumAsInteger());
        enObject.setToolTipText(exp);
        enObject.addMouseListener(this);
        enObject.setVisible(false);
        dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),DnDConstants.ACTION_COPY_OR_MOVE,this);
      }
      EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
    }
		// 名前(英文,和文,読み)
		else if(typename.equals("NAME")){
			if(enObject==null){
				EdbTextObject obj = new EdbTextObject(this," (英) ",ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(192);
				obj.setLatin(true);
				obj.setToolTipText(exp+"(英語)");
				obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(jaObject==null){
				EdbTextObject obj = new EdbTextObject(this," (日) ",ci.getJapanesePrefix(),"",ci.getJapaneseSuffix());
				obj.setMaximumWidth(192);
				obj.setToolTipText(exp+"(日本語)");
				obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);
				obj.setVisible(false);
				jaObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(jaObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			if(prObject==null){
				EdbTextObject obj = new EdbTextObject(this," (読) ","","","");
				obj.setMaximumWidth(192);
				obj.setToolTipText(exp+"(日本語の読み)");
				obj.setPronounce(true);
				obj.setPersonname(ci.isPersonname());
				obj.addMouseListener(this);
				obj.setVisible(false);
				prObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(prObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			// Unlike sentences, these widths are read whether or not the panel has been painted.
			int en_size = enObject.getWidth();
			int ja_size = jaObject.getWidth();
			int pr_size = prObject.getWidth();
			int size = en_size+ja_size+pr_size;
			// Example: widths 200, 200 and 150 sum to 550, which is not below 512; English plus
			// Japanese is 400 and English plus reading is 350, both below 512, so the second
			// layout applies: English and Japanese on row 0 and the reading on row 2 under the
			// Japanese column.
			if(size<512){
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+0,enObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+1,jaObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+2,prObject.getPanel());
			}
			else if(en_size+ja_size<512 && en_size+pr_size<512){
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+0,enObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X+1,jaObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+2,EN_Grid_X+1,prObject.getPanel());
			}
			else{
				EdbGUI.addGridBag(panel,EN_Grid_Y+0,EN_Grid_X,enObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+1,EN_Grid_X,jaObject.getPanel());
				EdbGUI.addGridBag(panel,EN_Grid_Y+2,EN_Grid_X,prObject.getPanel());
			}
		}
		// 整数、年、分、EMAIL、URL
		else if(typename.equals("INTEGER")){
			if(enObject==null){
				EdbIntegerObject obj = new EdbIntegerObject(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("YEAR")){
			if(enObject==null){
				EdbYearObject obj = new EdbYearObject(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("MINUTE")){
			if(enObject==null){
				EdbMinuteObject obj = new EdbMinuteObject(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("EMAIL")){
			if(enObject==null){
				EdbEMailObject obj = new EdbEMailObject(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		else if(typename.equals("URL")){
			if(enObject==null){
				EdbURLObject obj = new EdbURLObject(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		// その他
		else{
			if(enObject==null){
				String suffix=ci.getEnglishSuffix();
				// Monetary values get a fixed thousand-yen suffix in place of the column's English
				// suffix.
				if(typename.equals("MONETARY")) suffix = "(×千円)";
				else if(typename.equals("YEAR")) suffix = "年";
				else if(typename.equals("MINUTE")) suffix = "分";
				EdbTextObject obj = new EdbTextObject(this,title,ci.getEnglishPrefix(),"",suffix);
				obj.setMaximumWidth(512);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				obj.addMouseListener(this);
				obj.setVisible(false);
				enObject=obj;
		    dragSource.createDefaultDragGestureRecognizer(enObject.getPanel(),
		        DnDConstants.ACTION_COPY_OR_MOVE,this);
			}
			EdbGUI.addGridBag(panel,EN_Grid_Y,EN_Grid_X,enObject.getPanel());
		}
		// パーツ調整と背景処理
		paddingLabel=makePaddingLabel(panel,PADDING_Grid_Y,PADDING_Grid_X,paddingLabel);
		// Removing first keeps the editor registered once, however often this method runs.
		panel.removeMouseListener(getEditor());
		panel.addMouseListener(getEditor());
		paddingLabel.removeMouseListener(getEditor());
		paddingLabel.addMouseListener(getEditor());
	}
	
	/////////////////////
	// データを表示
	void show(){
		// An empty slot shows only a separator and listens for the mouse itself, so its popup
		// (delete and so on) still works.
		if(datum==null){
			if(separator==null) separator=new JSeparator();
			panel.removeAll();
			EdbGUI.addGridBag(panel,0,0,separator);
			panel.addMouseListener(this);
			panel.revalidate();
			return;
		}
		// Once a datum exists, the separator from an earlier empty state is taken out of the
		// panel.
		if(separator!=null && separator.getParent()!=null) 
			separator.getParent().remove(separator);
		// Builds any missing parts and places them again before their values are set.
		makeComponents();
		// With a datum present the panel's own mouse listener from the empty state is dropped; the
		// parts and the editor handle clicks.
		panel.removeMouseListener(this);
		// Mapped datums are drawn in the mapped colour on every part and label, and black
		// otherwise.
		this.fgc = (datum.isMapped())?EdbGUI.MAPPED_COLOR:Color.BLACK;
		SimpleAttributeSet text = (datum.isMapped())?maptext:ntext;
		Color fgc=Color.black;
		if(datum.isMapped()) fgc=EdbGUI.MAPPED_COLOR;
		if(eidObject!=null) eidObject.setSubFgc(fgc);
		if(enObject!=null) enObject.setFgc(fgc);
		if(jaObject!=null) jaObject.setFgc(fgc);
		if(prObject!=null) prObject.setFgc(fgc);
		int y=0;
		String typename = tc.getTypeName();
		if(indexLabel!=null) indexLabel.setForeground(fgc);
		makeExpandLabel();
		EdbColumn ci = tc.getColumn();
		// 期間
		if(ci.isChronological()){
			// The period pane is built or refreshed when the datum's dates differ from 0 to
			// 99999999, the range this class treats as having no period.
			if(datum!=null && datum.getDateFrom().toDate()!=0 || datum.getDateTo().toDate()!=99999999){
				if(chronoObject==null)
					chronoObject=new EdbChronoPane(this,"(期間: ",datum.getDateFrom().toDate(),datum.getDateTo().toDate(),")");
				else{
					chronoObject.setDateFrom(datum.getDateFrom());
					chronoObject.setDateTo(datum.getDateTo());
				}
				chronoObject.setFont(EdbGUI.SMALL_FONT);
				EdbGUI.addGridBag(panel,CHRONO_Grid_Y,CHRONO_Grid_X,chronoObject.getPanel());
			}
			if(chronoObject!=null) chronoObject.show();
		}
		// EID表示と名称表示
		// (0)EID(あれば)
		if(typename.equals("EID") || datum.EIDisValid()){
			eidObject.setEID(datum.getEID());
			eidObject.show();
			if(enObject!=null) enObject.setVisible(false);
			if(jaObject!=null) jaObject.setVisible(false);
			if(prObject!=null) prObject.setVisible(false);
		}
		// (1)EIDはなく名前の表示
		else if(typename.equals("NAME")){
			if(ci.getMaplookups()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){enObject.setText(datum.getEnglish());enObject.show();}
			if(jaObject!=null){jaObject.setText(datum.getJapanese());jaObject.show();}
			if(prObject!=null){prObject.setText(datum.getPronounce());prObject.show();}
		}
		// (2)EIDはなく文と段落
		else if(typename.equals("SENTENCE") || typename.equals("PARAGRAPH")){
			if(ci.getMaplookups()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){enObject.setText(datum.getEnglish());enObject.show();}
			if(jaObject!=null){jaObject.setText(datum.getJapanese());jaObject.show();}
		}
		// (3)その他の標準
		else{
			if(ci.getMaplookups()!=null){
				eidObject.setEID(datum.getEID());
				eidObject.show();
			}
			if(enObject!=null){enObject.setText(datum.getEnglish());enObject.show();}
		}
    // Mapped datums are read-only in every part.
    if(eidObject!=null) eidObject.setEditable(!datum.isMapped());
		if(enObject!=null) enObject.setEditable(!datum.isMapped());
		if(jaObject!=null) jaObject.setEditable(!datum.isMapped());
		if(prObject!=null) prObject.setEditable(!datum.isMapped());
		// マップ候補をスレッドで取得
		checkMaptoCandidate();
		// 公開範囲の表示
		if(datum!=null){
		  // A permission part is created only when the read value is non-zero; an existing part is
		  // updated and hidden while the value is 0.
		  if(readObject!=null) readObject.setPermission(datum.getRead());
		  else if(datum.getRead()!=0){
		    readObject=new EdbPermissionObject(this,"(公開範囲: ",datum.getRead(),false,")");
		    readObject.setFont(EdbGUI.SMALL_FONT);
		    readObject.setFgc(EdbGUI.PERM_COLOR);
		    EdbGUI.addGridBag(panel,PERM_Grid_Y,PERM_Grid_X,readObject.getPanel());
		  }
		  if(readObject!=null){
		    readObject.show();
		    readObject.getPanel().setVisible(datum.getRead()!=0);
		  }
		}
		// パーツ調整
		paddingLabel=makePaddingLabel(panel,PADDING_Grid_Y,PADDING_Grid_X,paddingLabel);
		// 再帰的表示
		if(expanded && tc.getColumn().hasChildren()) showChildren();
		else hideChildren();
		// Revalidation is needed because parts and children may have been added to or removed from
		// the grid.
		panel.revalidate();
	}
	// 配下データから再帰的に収集
	void collect(){
		// Rebuilds the datum's child list from the child column objects, depth first; removeAll
		// comes first so repeated calls do not append twice.
		if(children==null) return;
		datum.removeAll();
		Iterator iter = children.iterator();
		while(iter.hasNext()){
			EdbColumnObject cobj = (EdbColumnObject)iter.next();
			cobj.collect();
			EdbTC tc = cobj.getTC();
			// Each child collects itself before its tuple is appended; a child with no tuple is
			// skipped.
			if(tc!=null) datum.append(tc);
		}
	}
  /**
   * Before the child objects exist the datum decides; after that each child is collected and the
   * answer is true at the first non-empty tuple, so later children are not collected.
   */
  private boolean hasChildren(){
    if(children==null) {
      if(datum==null || !datum.hasChildren()) return false;
      else return true;
    }
    Iterator iter = children.iterator();
    while(iter.hasNext()){
      EdbColumnObject cobj = (EdbColumnObject)iter.next();
      cobj.collect();
      if(!cobj.getTC().isEmpty()) return true;
    }
    return false;
  }
  /**
   * Lays out the child column objects under the parts: label in column 0 anchored top-right, panel
   * in column 1 with weight 1.0, one row per child.
   */
  void showChildren(){
    if(childrenPanel==null) {
      childrenPanel=new JPanel(new GridBagLayout());
      childrenPanel.setOpaque(false);
    }
    // Spans Grid_WIDTH columns at row CP_Grid_Y, below every part.
    EdbGUI.addGridBag(panel,CP_Grid_Y,CP_Grid_X,Grid_WIDTH,1.0,childrenPanel);
    if(children!=null){
      // The child panel is emptied and refilled on each call, so order follows the children list.
      childrenPanel.removeAll();
      int y=0;
      Iterator iter = children.iterator();
      while(iter.hasNext()){
        EdbColumnObject cobj = (EdbColumnObject)iter.next();
        EdbGUI.addGridBag(childrenPanel,y,0,cobj.getLabel(),GridBagConstraints.NORTHEAST);
        EdbGUI.addGridBag(childrenPanel,y,1,1,1.0,cobj.getPanel());
        cobj.show();
        y++;
      }
    }
    childrenPanel.setVisible(true);
  }
  void hideChildren(){
    if(childrenPanel!=null) childrenPanel.setVisible(false);
  }
	/**
	 * Returns an empty list, not null, when the column has no children, so children is non-null
	 * whenever a datum existed at construction.
	 */
	private ArrayList makeColumnObjects(EdbEditorOwner eo,EdbDatum datum,ArrayList columns){
		ArrayList children = new ArrayList();
		if(columns==null) return children;
		Iterator iter = columns.iterator();
		while(iter.hasNext()){
			EdbColumn ci = (EdbColumn)iter.next();
			EdbColumnObject cobj = new EdbColumnObject(eo,datum,ci);
			children.add(cobj);
		}
		return children;
	}

	/**
	 * Stores the state and updates the arrow icon; with all set, each child column is expanded or
	 * collapsed the same way in turn.
	 */
	void expand(boolean ex,boolean all){
	  expanded=ex;
    Image icon=(expanded)?EdbGUI.ICON_IMAGE_DOWN:EdbGUI.ICON_IMAGE_RIGHT;
    if(!hasChildren()) icon = GrayFilter.createDisabledImage(icon);
	  if(expandLabel!=null) expandLabel.setIcon(new ImageIcon(icon));
	  // The etched border marks an open level only when there is a datum with non-empty children.
	  panel.setBorder((expanded && datum!=null && hasChildren())?EdbGUI.etchedBorder:null);
	  if(all && children!=null){
	    Iterator iter = children.iterator();
	    while(iter.hasNext()){
	      EdbColumnObject cobj = (EdbColumnObject)iter.next();
	      cobj.expand(ex,all);
	    }
	  }
	}
	void redrawColumnObjects(EdbColumnObject cobj){
	}
	// データ変更通知
	private void notifyChanged(){
	  // Copies every part's value into the datum: permission, EID with one-line English, Japanese
	  // and reading, then the period.
	  if(readObject!=null && datum!=null) // 公開範囲
	    datum.setRead(readObject.getPermission());
		if(datum!=null){ // 名称
		  if(eidObject!=null){
		    int eid = eidObject.getEID();
		    // With a reference part its EID is stored, so an EID of 0 clears the reference; absent
		    // text parts give empty strings.
		    datum.set(eid,
		        (enObject!=null)?EdbText.makeOneLine(enObject.getText()):"",
		            (jaObject!=null)?EdbText.makeOneLine(jaObject.getText()):"",
		                (prObject!=null)?EdbText.makeOneLine(prObject.getText()):"");
		  }
		  else if(!tc.getTypeName().equals("EID")){
		    // Without a reference part the EID is stored as 0, except for EID-typed columns, whose
		    // datum is left alone here.
		    datum.set(0,
		        (enObject!=null)?EdbText.makeOneLine(enObject.getText()):"",
		            (jaObject!=null)?EdbText.makeOneLine(jaObject.getText()):"",
		                (prObject!=null)?EdbText.makeOneLine(prObject.getText()):"");
		  }
		}
		if(chronoObject!=null && datum!=null) // 期間
			datum.setDateFromTo(chronoObject.getDateFrom(),chronoObject.getDateTo());
		// An empty datum is not reported to the editor, so clearing a slot does not mark the
		// record changed from here.
		if(datum!=null && !datum.isEmpty()){
			// The first value entered makes child column objects possible, so they are built here
			// if they were missing.
			if(datum!=null&&children==null) // データが入って孫ができた
				children = makeColumnObjects(this,datum,tc.getColumn().getChildren());
			editorObjectNotifyChanged();
		}
	}
	
  // 自身をドロップ
  private void dropDatum(){
    // show() loads the new datum into the parts first, so notifyChanged() writes back the dropped
    // values rather than old text.
    show();
    notifyChanged();
  }
  
	// 編集終了通知
	public void editorOwnerObjectChanged(Object o){
		// A change in a text part resets the candidate flag, so the mapping search runs again with
		// the new text.
		if(o==enObject||o==jaObject||o==prObject){
			candidateChecked=false;
			checkMaptoCandidate();
		}
		notifyChanged();
		show();
		editorObjectNotifyChanged();
	}
	
	public void editorOwnerDuplicateObject(Object o){}
	public void editorOwnerRemoveObject(Object o){}

	// mouse cursor と mouse focus のローテイト
public boolean editorOwnerRotateFocus(Object o){
  // Focus moves in the order English, Japanese, reading, skipping parts that are hidden or
  // read-only; a null argument starts from the first.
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
    // From English the next stop is Japanese, then reading.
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
    // 次の子カラムを編集
    int idx=0;
    // From child k the search resumes at child k+1; from any other object, the reading part
    // included, it starts at child 0.
    if(o!=null && o instanceof EdbColumnObject)
      idx=children.indexOf(o)+1;
    int size=children.size();
    // The loop returns on its first pass, handing focus to the next child. Example: with three
    // children and o the first, the second child is asked; with o the last, idx is 3, the loop is
    // skipped and the standard rotation runs.
    for(int i=idx;i<size;i++){
      EdbColumnObject cobj = (EdbColumnObject)children.get(i);
      return cobj.editorOwnerRotateFocus(null);
    }
  }
  // それで終わらなければ標準のローテイト
  return editorObjectRotateFocus();
}

	/////////////////////
	// ファントムロード通知
	public void phantomLoaded(EdbPhantom p){show();}

	// マップ定義があれば候補カタログをスレッドで作成
	////////////////////// マップ候補チェック
	private boolean candidateChecked=false;
	/**
	 * The flag makes the search run once until a text change resets it.
	 */
	void checkMaptoCandidate(){
		if(candidateChecked) return; // 一回だけはいる
		// With a valid EID already set there is nothing to suggest; the flag stays false, so a
		// later call can still search.
		if(eidObject!=null && EDB.EIDisValid(eidObject.getEID())) return;
		// The flag is set before the map check, so a column without map lookups is not checked
		// again.
		candidateChecked=true;
		final ArrayList maps = tc.getColumn().getMaplookups();
		if(maps==null) return;
		// The database lookup runs off the Swing thread.
		Thread th = new Thread(new Runnable(){
		public void run(){
		String cons="";
		String en=(enObject!=null)?enObject.getText():"";
		en = EdbText.toRegexCaption(en);
		String ja=(jaObject!=null)?jaObject.getText():"";
		ja = EdbText.toRegexCaption(ja);
		String pr=(prObject!=null)?prObject.getText():"";
		pr = EdbText.toRegexCaption(pr);
		// Each non-empty text, converted with toRegexCaption, adds one caption match; no text
		// means no search.
		if(EdbText.isValid(en)) cons+=" CAP~\""+en+"\"";
		if(EdbText.isValid(ja)) cons+=" CAP~\""+ja+"\"";
		if(EdbText.isValid(pr)) cons+=" CAP~\""+pr+"\"";
		if(!EdbText.isValid(cons)) return;
		// Example: with only English text E the condition becomes .OR{ CAP~"E"}, and each mapping
		// table's XN is put before it.
		cons=".OR{"+cons+"}";
		final ArrayList maps = tc.getColumn().getMaplookups();
		if(maps==null) return;
		EdbCatalogue ca_candidate = new EdbCatalogue(getEDB());
		Iterator iter=maps.iterator();
		while(iter.hasNext()){
			EdbMaplookup m=(EdbMaplookup)iter.next();
			String condition=m.getMappingTable().getXN()+cons;
			EdbCatalogue ca=getEDB().egLook(condition);
			int size=ca.size();
			if(size==0) continue;
			for(int i=0;i<size;i++) {
			  int eid=ca.getEID(i);
			  // EIDs from all mapping tables are merged with no duplicates.
			  if(!ca_candidate.contains(eid)) ca_candidate.add(eid);
			}
		}
		// The candidates are handed to eidObject on the Swing event thread.
		final EdbCatalogue found = ca_candidate;
		// Swing components are updated on the event thread.
		SwingUtilities.invokeLater(new Runnable(){ public void run(){
		if(eidObject!=null){
		  eidObject.setCandidate(found);
		  eidObject.show();
		}
		}});
	}});
	th.start();
	}
	
	/////////////////////// EDBLISTENER
	protected EdbCatalogue forbiddenEID;
	// EID禁止
	public void addForbiddenEID(int e){
	  // The catalogue is created on first use; an EID is added only once.
	  if(forbiddenEID==null) forbiddenEID = new EdbCatalogue(getEDB());
	  if(!forbiddenEID.contains(e)) forbiddenEID.add(e);
	}
	
	// 使用可能
	public boolean acceptableEID(int eid){
	  // Forbidden EIDs are refused before the column's map lookups decide.
	  if(forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
		return EdbMaplookup.acceptableEID(getEDB(),tc.getColumn().getMaplookups(),eid);
	}
	public boolean setEID(int eid){
    // Only the forbidden list is checked here; the drop handler calls acceptableEID() before
    // calling this.
    if(forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
    // An empty slot gets a fresh datum and its parts before the EID is written.
    if(datum==null){ // setEIDで複写されたときは実体をdatumも作成が必要
      datum=new EdbDatum(tc);
      makeComponents();
    }
    if(eidObject!=null) eidObject.setEID(eid);
    notifyChanged();
    editorObjectInnovateEditor(); // フォーカスの再登録
    return true;
	}

	// リスナより
	public boolean eidListenerSetEID(int eid){
    // Same steps as setEID(int) for a single EID from an EID listener.
    if(forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
    if(datum==null){ // setEIDで複写されたときは実体をdatumも作成が必要
      datum=new EdbDatum(tc);
      makeComponents();
    }
    if(eidObject!=null) eidObject.setEID(eid);
    notifyChanged();
    editorObjectInnovateEditor(); // フォーカスの再登録
    return true;
	}
	// リスナより（複数）
	public boolean eidListenerSetEID(int[] eid){
	  if(datum==null){ // setEIDで複写されたときは実体をdatumも作成が必要
	    datum=new EdbDatum(tc);
	    makeComponents();
	  }
    // Works from the last entry down to index 1, writing each into the datum with empty texts and
    // reporting it; eid[0] then goes through setEID(), so the forbidden check and focus
    // re-registration apply to it alone. Example: {10,20,30} writes 30, then 20, then sets 10. An
    // empty array throws at eid[0].
    for(int i=eid.length-1;i>0;i--){
      datum.set(eid[i],"","","");
      editorObjectNotifyChanged();
    }
    setEID(eid[0]);
    return true;
	}
	/**
	 * An empty slot reports EID 0.
	 */
	public int getEID(){return(datum!=null)?datum.getEID():0;}
	public int eidListenerGetEID(){return getEID();}
	
	// アイテム(Datum Tuple)が取得可能
  public boolean acceptableDatum(EdbDatum d){
    // 異なるカラムは不可
    if(!d.getColumn().getXN().equals(tc.getColumn().getXN())) return false;
    // Only datums of the same column are accepted, and a referenced EID must also be acceptable
    // here.
    if(d.EIDisValid()) return acceptableEID(d.getEID());
    return true;
  }
	
  /////////////////////////////// DND 
  protected DragSource dragSource;
  
  /**
   * Flavors are matched by presentable name: "EdbDatum" yields this object and "EdbEID" a new EID
   * holder; anything else, or a missing datum, gives null.
   */
  public Object getTransferData(DataFlavor flavor){
    if(datum==null) return null;
    if(flavor.getHumanPresentableName().equals("EdbDatum"))
      return this;
    if(flavor.getHumanPresentableName().equals("EdbEID"))
      return new EdbEID(datum.getEID());
    else return null;
  }
  static Class datumObjectClass;
  /**
   * A missing class is rethrown as NoClassDefFoundError with the original as cause.
   */
  static Class classForName(String name){
    try{
      return Class.forName(name);
    }
    catch(ClassNotFoundException ex){
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
    }
  }
  public DataFlavor[] getTransferDataFlavors(){
    if(datum!=null){
      try{
        // The one flavor offered carries this class and the name "EdbDatum"; the class is resolved
        // once and cached in the static field.
        DataFlavor dobj = new DataFlavor(
            (datumObjectClass==null)?
                (datumObjectClass=classForName("jp.ac.ixteria.edb.gui.EdbDatumObject")):
                datumObjectClass,"EdbDatum");
        return new DataFlavor[]{dobj};
      }
      catch(Exception ex){System.out.println(ex); return null;}
    }
    else return null;
  }
  /**
   * Every flavor is reported as supported; getTransferData() decides what is actually returned.
   */
  public boolean isDataFlavorSupported(DataFlavor flavor){return true;}
  
  // ドラッグ
  public void dragGestureRecognized(DragGestureEvent dge){
    // Empty slots cannot be dragged.
    if(datum==null || datum.isEmpty()) return;
    EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop,panel,this,this);
  }
  public void dragEnter(DragSourceDragEvent dsde){}
  public void dragExit(DragSourceEvent dse){}
  public void dragOver(DragSourceDragEvent dsde){}
  public void dragDropEnd(DragSourceDropEvent dsde){
    // A successful move asks the parent to remove this datum, so a move is a copy at the target
    // plus a removal here.
    if(dsde.getDropSuccess() && dsde.getDropAction()==DnDConstants.ACTION_MOVE)
      editorObjectRequestRemove();
  }
  public void dropActionChanged(DragSourceDragEvent dsde){}
  
  // ドロップ先として強調表示できるパネル
  class DatumPanel extends JPanel{
    /**
     * Set after the first paint; makeComponents() uses it to decide whether part widths can be
     * trusted.
     */
    boolean painted=false;
    DatumPanel(){
      super(new GridBagLayout());
      setOpaque(false);
    }
    public void paint(Graphics g){
      super.paint(g);
      // Painting happens before the flag is set, so widths are laid out when it turns true.
      painted=true;
    }
    public void dragEntered(){
      setOpaque(true);
      setBackground(Color.LIGHT_GRAY);
      if(datum==null){
        // An empty slot has no height, so it gets one normal font line to show the highlight.
        setPreferredSize(new Dimension(getWidth(),EdbGUI.NORMAL_FONT.getSize()));
        revalidate();
      }
    }
    public void dragExited(){
      if(datum==null){
        setPreferredSize(null);
        revalidate();
      }
      setBackground(null);
      setOpaque(false);
    }
  }
  
  // eid drop
  public class EIDDropListener implements DropTargetListener{
    /**
     * The object drops are written into; the constructor passes the enclosing instance.
     */
    EdbDatumObject datumObject=null;
    EIDDropListener(EdbDatumObject dobj){datumObject=dobj;}
    private void animateDropTarget(){
      panel.dragEntered();
    }
    public void dragEnter(DropTargetDragEvent dtde){
      // No highlight while not editing or for a mapped tuple.
      if(!getEditor().isEditting() || tc.isMapped()) return;
      DataFlavor[] flavors = dtde.getCurrentDataFlavors();
      boolean isDatum=false;
      try{
        for(int i=0;i<flavors.length;i++){
          // Text flavors are ignored when deciding whether to highlight.
          if(flavors[i].isFlavorTextType()) continue;
          String s = flavors[i].getHumanPresentableName();
          // A datum can only land on an empty slot, and a period only on a non-empty chronological
          // one; in other cases the target is not highlighted.
          if(s.equals("EdbDatum") && !datumObject.isEmpty()) return;
          if(s.equals("EdbChronoPane")){
            if(datumObject.isEmpty()) return;
            if(!datumObject.tc.getColumn().isChronological()) return;
          }
        }
      }
      catch(Exception ex){ex.printStackTrace();}
      animateDropTarget();
    }
    public void dragExit(DropTargetEvent dte){
      // Clears the highlight set by dragEnter().
      if(getEditor().isEditting() || tc.isMapped()) panel.dragExited();
    }
    public void dragOver(DropTargetDragEvent dtde){
    }
    public void dropActionChanged(DropTargetDragEvent dtde){};
    /**
     * Tries one flavor; accepted tells whether drop() has already called acceptDrop, so it is not
     * called twice. Returns true only when the drop was completed.
     */
    private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted){
      Object o=null;
      try{
        Transferable tr = dtde.getTransferable();
        o = tr.getTransferData(flavor);
      }
      catch(Exception ex){return false;}
      if(o==null) return false;
//EID
      if(o instanceof EdbEID){
        int eid = ((EdbEID)o).get();
        if(acceptableEID(eid)){
          // A single acceptable EID is accepted as a copy and written into this object.
          if(!accepted) dtde.acceptDrop(DnDConstants.ACTION_COPY);
          setEID(eid);
          datumObject.notifyChanged();
          editorObjectInnovateEditor(); // フォーカスの再登録
          dtde.dropComplete(true);
          return true;
        }
      }
      else if(o instanceof EdbCatalogue){
        if(!accepted) dtde.acceptDrop(DnDConstants.ACTION_COPY);
        EdbCatalogue ca = (EdbCatalogue)o;
        if(ca.size()>0){
          // Works from the last entry to the first: each acceptable EID is set, a duplicate is
          // requested for every index above 0, and index 0 ends with a change notice. Example:
          // [5,6,7] sets 7 and duplicates, sets 6 and duplicates, then sets 5 and notifies.
          for(int j=ca.size()-1;j>=0;j--){
            int eid = ca.getEID(j);
            if(acceptableEID(eid)){
              setEID(eid);
              if(j>0) editorObjectRequestDuplicate();
              else datumObject.notifyChanged();
            }
          }
          editorObjectInnovateEditor(); // フォーカスの再登録
          dtde.dropComplete(true);
          return true;
        }
      }
//データ
      else if(o instanceof EdbDatumObject){
        // A datum drop never overwrites a filled slot.
        if(!datumObject.isEmpty()) return false; // 存在時は付け替えない
        EdbDatumObject dobj = (EdbDatumObject)o;
        if(acceptableDatum(dobj.datum)){
          datumObject.datum=dobj.datum.duplicate(tc);
          datumObject.dropDatum();
          editorObjectInnovateEditor(); // フォーカスの再登録
          // Within the same tuple the drag's own action is accepted, so a move makes the source's
          // dragDropEnd() remove the original; from another tuple it is a copy and the source
          // keeps its data.
          if(tc.getTuple()==dobj.datum.getTuple()){ // 付け替えの場合元データ削除
            if(!accepted) dtde.acceptDrop(dtde.getDropAction());
          }
          else if(!accepted) dtde.acceptDrop(DnDConstants.ACTION_COPY);
          dtde.dropComplete(true);
          return true;
        }
      }
//パーミッション
      else if(o instanceof EdbPermissionObject){
        if(datumObject.isEmpty()) return false;
        EdbPermissionObject pobj = (EdbPermissionObject)o;
        if(datumObject.readObject!=null) datumObject.readObject.setPermission(pobj.getPermission());
        else datumObject.datum.setRead(pobj.getPermission());
        datumObject.notifyChanged();
        editorObjectInnovateEditor(); // フォーカスの再登録
        // A permission drop needs a filled slot and goes through the permission part when one
        // exists, otherwise straight into the datum.
        if(!accepted) dtde.acceptDrop(dtde.getDropAction());
        dtde.dropComplete(true);
        return true;
      }
//期間
      else if(o instanceof EdbChronoPane){
        if(datumObject.isEmpty() || !datumObject.tc.getColumn().isChronological()) return false;
        EdbChronoPane cobj = (EdbChronoPane)o;
        // The dropped period goes into the period pane when one exists, otherwise straight into
        // the datum.
        if(datumObject.chronoObject!=null){
          chronoObject.setDateFrom(cobj.getDateFrom());
          chronoObject.setDateTo(cobj.getDateTo());
        }
        else datumObject.datum.setDateFromTo(cobj.getDateFrom(),cobj.getDateTo());
        datumObject.notifyChanged();
        editorObjectInnovateEditor(); // フォーカスの再登録
        if(!accepted) dtde.acceptDrop(dtde.getDropAction());
        dtde.dropComplete(true);
        return true;
      }
      return false;
    }
    public void drop(DropTargetDropEvent dtde){
      // The highlight is cleared before the drop is judged.
      panel.dragExited();
      // Drops are refused while not editing or on a mapped tuple.
      if(!isEditting() || tc.isMapped()){
        dtde.rejectDrop();
        return;
      }
      try{
        Transferable tr = dtde.getTransferable();
        DataFlavor[] flavors = tr.getTransferDataFlavors();
        for(int i=0;i<flavors.length;i++){
          // A remote-object flavor is accepted as a copy first and tried once; the method returns
          // whatever that attempt gives.
          if(flavors[i].isFlavorRemoteObjectType()){
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            getDropObject(dtde,flavors[i],true);
            return;
          }
          // Otherwise flavors are tried in order until one completes the drop.
          if(getDropObject(dtde,flavors[i],false)) return;
        }
        // No flavor matched, or none produced usable data.
        dtde.rejectDrop();
      }
      catch(Exception ex){
        ex.printStackTrace();
        dtde.rejectDrop();
      }
    }
  }
}
