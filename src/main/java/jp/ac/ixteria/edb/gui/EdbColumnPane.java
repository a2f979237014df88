/*
 * Builds and maintains the editing panel for one column's values, either directly under the
 * editor's tuple or under a parent datum. The constructor finds or creates the EdbTC holding the
 * values, builds one EdbDatumPane per datum into `children`, and creates a ColumnLabel that serves
 * as drag source and drop target. When a column allows any number of elements, separator panes
 * with a null datum alternate with the data panes; remakeChildren restores that pattern after
 * every change. show lays `children` out as rows of `datumPanel`, and checkNumberOfDatum puts an
 * alert on the label when the values exceed the column's limits. collect writes the panes'
 * non-empty data back into the EdbTC in display order.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbUsage;
import jp.ac.ixteria.edb.EdbList;

//
// カラムパネルクラス
//
public class EdbColumnPane extends EdbEditorUnit
    implements MouseListener, DragSourceListener, DragGestureListener, Transferable {
    // 上位のオブジェクト
    protected EdbDatum pdatum = null;
    // 所属する列情報
    protected EdbColumn ci = null;
    // 所属列情報の値
    protected EdbTC tc = null;
    // 子オブジェクト
    protected Vector children = new Vector();
    
    //
    // 列情報値を発見またはつくって返す
    //
    EdbTC getTC() {
        // Looks up an existing column value by parent datum and column XN; only when none exists
        // is a new EdbTC created and appended to the tuple (top level) or to the parent datum.
        EdbTC tc;
        if( (tc=getMyTuple().seek(pdatum,ci.getXN())) != null ) return tc;
        if( pdatum == null ){
            EdbTuple tuple = getMyTuple();
            tc = new EdbTC(tuple,ci);
            tuple.append(tc);
        }else{
            tc = new EdbTC(pdatum,ci);
            pdatum.append(tc);
        }
        return tc;
    }

    // カラムラベル
    protected ColumnLabel columnLabel = null;
    JComponent getLabel() { return columnLabel; }
    // データパネル
    protected EdbPanel datumPanel = null;
    EdbPanel getPanel() { return datumPanel; }

    // 自分に対応するタプル
    private EdbTuple getMyTuple() {
        // Returns the editor's object only when it is a tuple, and null for any other kind of
        // object.
        EdbObject o = getEditor().getTuple();
        if( o.isTuple() ) return (EdbTuple)o;
        return null;
    }

    //
    // コンストラクタ
    // 上位のオブジェクトと対応する列情報をもとに
    // 自分自身のインスタンスを構築する
    EdbColumnPane(EdbEditorOwner owner,EdbDatum pdatum,EdbColumn ci){
        super(owner);
        this.pdatum = pdatum;
        this.ci = ci;
        // tc must be set before makeChildren, which returns without building anything while tc is
        // null.
        tc = getTC();
        // 値のパネル群を作成
        makeChildren();
        // カラムラベルを作成
        columnLabel = new ColumnLabel(this,ci);
        columnLabel.setFgc(fgc);
        
        datumPanel = new EdbPanel();
        datumPanel.addMouseListener(editorOwner);

        // Registers this pane as the drag gesture listener on the label and on its inner caption,
        // so dragging the label drags the whole column.
        columnLabel.createDGR(this);
        new DropTarget(columnLabel,new ColumnDropListener(this));
    }
    
    // 値を表すパネルを作成
    private void makeChildren(){
        // Only builds panes from tc; the mapped-value reload in removeAllDatumPanes calls this
        // again after clearing children.
        if( tc == null ) return;
        // An empty column still gets one editable pane, with a new datum that is not yet added to
        // tc; collect adds it later only if it has content.
        if( tc.isEmpty() ){
            children.add(new EdbDatumPane(this,tc,new EdbDatum(tc)));
            return;
        }
        // Zero elements means no limit on the count; only then are separator panes (null datum)
        // placed before, between and after the data, e.g. two data give sep, d1, sep, d2, sep.
        int xmlelements = ci.getXMLElements(ci.getParent());
        if( xmlelements == 0 ) children.add(new EdbDatumPane(this,tc,null));
        EdbDatum cdatum;
        for( cdatum=tc.getFirstDatum(); cdatum!=null; cdatum=cdatum.next() ){
            children.add(new EdbDatumPane(this,tc,cdatum));
            if( xmlelements == 0 )
                children.add(new EdbDatumPane(this,tc,null));
        }
    }
    
    // 値を表すパネルを再作成
    private boolean remakeChildren(){
        if( tc == null ) return false;
        EdbDatum cdatum;
        EdbDatumPane dobj;
        boolean changed = false;
        int i = 0;

        // Rebuilds the layout pattern after panes were added or removed, and returns true if
        // `children` changed so callers know a full relayout is needed.
        int xmlelements = ci.getXMLElements(ci.getParent());
        
        if( xmlelements == 0 ){

            // Tracks whether the last data pane seen holds an empty datum, so a new blank entry is
            // only appended after a filled one.
            boolean lastDatumIsEmpty = true;
            
            int vn = 0; // value number
            for( i=0; i<children.size(); i++ ){
                dobj = (EdbDatumPane)children.get(i);
                if( dobj.getDatum() != null ){
                    lastDatumIsEmpty = dobj.getDatum().isEmpty();
                    vn = vn+1;
                }
                // In the unlimited case even indices must be separators and odd ones data: a datum
                // found at an even index gets a separator inserted before it, and a separator at
                // an odd index is removed.
                if( i % 2 == 0 ){
                    if( dobj.getDatum() != null ){
                        children.add(i,new EdbDatumPane(this,tc,null));
                        changed = true;
                    }
                }else{
                    if( dobj.getDatum() == null ){
                        children.remove(dobj);
                        detachDatumPane(dobj);
                        changed = true;
                    }
                }
            }
            // An even size means the list ends with a data pane, so a trailing separator is added
            // to keep one after the last datum.
            if( (children.size() % 2) == 0 ){
                children.add(new EdbDatumPane(this,tc,null));
                changed = true;
            }
            // With no data at all, or while editing when the last datum is filled, a blank datum
            // and its separator are appended so there is always an empty entry to type into.
            if(vn==0 || getEditor().isEditting()&&!lastDatumIsEmpty ){
                children.add(new EdbDatumPane(this,tc,new EdbDatum(tc)));
                children.add(new EdbDatumPane(this,tc,null));
                changed = true;
            }
        }else{
            // A limited column has no separators, so every null-datum pane is removed and fresh
            // data panes are added until the count reaches the limit, e.g. a limit of 3 with one
            // datum adds two blank panes.
            for( i=0; i<children.size(); i++ ){
                dobj = (EdbDatumPane)children.get(i);
                if( dobj.getDatum() == null ){
                    children.remove(dobj);
                    detachDatumPane(dobj);
                    changed = true;
                }
            }
            while( children.size() < xmlelements ){
                children.add(new EdbDatumPane(this,tc,new EdbDatum(tc)));
                changed = true;
            }
        }
        // データ数をチェック
        checkNumberOfDatum();
        // The alert is rechecked on every rebuild, whether or not the list changed.
        return changed;
    }

    //
    // マウスリスナメソッド
    //
    public void mouseClicked(MouseEvent e){
        Component c = e.getComponent();
        // Clears the editor's registered object before handling the click on the label.
        getEditor().registEditorObject(null);
        if( columnLabel.isAncestorOf(c) )
            if( remakeChildren() ) show();
    }
    
    //
    // ポップアップメニュー作成
    //
    public void mousePopupShow(MouseEvent e){
        e.getComponent();
        // Builds the context menu; the expand and collapse items are only offered when the column
        // has child columns and panes exist.
        EdbBrowser browser = getBrowser();
        browser.popupMake(e);
        if( ci.hasChildren() && children != null && children.size()>0 ){
            browser.popupMenu.add(
                        new EdbMenu.Item("全て展開",new ActionListener(){
                            public void actionPerformed(ActionEvent e)
                            { expand(true,true); show(); editorObjectInnovateEditor(); }
                        }));
            browser.popupMenu.add(
                        new EdbMenu.Item("全て収縮",new ActionListener(){
                            public void actionPerformed(ActionEvent e)
                            { expand(false,true); show(); editorObjectInnovateEditor(); }
                        }));
        }
        if( getEditor().isEditting() ){
            // Import is offered only while editing and when the value hangs directly on this tuple
            // and is mapped; the action rechecks the same condition before calling importMap.
            if( tc!=null && tc.getParent()==getMyTuple() && tc.isMapped() )
                browser.popupMenu.add(
                        new EdbMenu.Item("インポート",new ActionListener(){
                            public void actionPerformed(ActionEvent e)
                            {
                                if( tc!=null && tc.getParent()==getMyTuple() && tc.isMapped() ){
                                    tc.importMap();
                                    show();
                                    editorObjectInnovateEditor();
                                }
                            }
                        }));

            // Adds the map-to selector items built from the column's maplookup list, each using a
            // new datum for this value.
            for(JMenuItem mi:EdbMenu.createMaptoSelector(new EdbList.EdbListIterable<EdbMaplookup>(tc.getColumn().getFirstMaplookup()),
                                                         new EdbDatum(tc))) browser.popupAdd(mi);

            int elems = ci.getXMLElements(ci.getParent());
            // The add item is offered when the column is unlimited or still below its element
            // count; its final flag is true only when tc is missing or unmapped.
            if( elems == 0 || children.size() < elems )
                browser.popupMenu.add(
                        new EdbMenu.Item("項目を追加",new ActionListener(){
                            public void actionPerformed(ActionEvent e)
                            { addNewDatum(); }
                        },tc==null||!tc.isMapped()));
            // The remove-all item's flag is true only when tc exists and is not mapped.
            browser.popupMenu.add(
                        new EdbMenu.Item("全て削除",new ActionListener(){
                            public void actionPerformed(ActionEvent e)
                            { removeAllDatumPanes(); editorObjectInnovateEditor(); }
                        },tc!=null&&!tc.isMapped()));
        }
        browser.popupShow(e);
    }

    void addNewDatum(){
        EdbDatum datum;
        EdbDatumPane dobj;
        // Creates the column value lazily, the same way getTC does but without searching first, so
        // a new datum can be attached.
        if( tc == null ){
            tc = new EdbTC((pdatum==null)?getMyTuple():pdatum,ci);
            if( pdatum == null ) getMyTuple().append(tc);
            else pdatum.append(tc);
        }
        int elems = tc.getColumn().getXMLElements(ci.getParent());
        // For a limited column, children.size() counts only data panes, e.g. a limit of 3 with 2
        // panes still allows one more datum.
        if( elems == 0 || children.size()<elems ){
            tc.add(datum = new EdbDatum(tc));
            addDatumPane(dobj = new EdbDatumPane(this,tc,datum));
        }
    }
    
    // boilerplate codes
    public void mousePressed(MouseEvent e){ if(e.isPopupTrigger()) mousePopupShow(e); }
    public void mouseReleased(MouseEvent e){ if(e.isPopupTrigger()) mousePopupShow(e); }
    public void mouseEntered(MouseEvent e){ EdbCursor.setHandCursor(e); }
    public void mouseExited(MouseEvent e){ EdbCursor.setNormalCursor(e); }

    //
    // 色設定
    //
    private Color getFGC(){
        // Mapped values are drawn in EdbGUI.MAPPED_COLOR; the value's own mapping decides first,
        // then the parent datum's, else black.
        if( tc != null ) return (tc.isMapped())?EdbGUI.MAPPED_COLOR:Color.black;
        if( pdatum != null ) return (pdatum.isMapped())?EdbGUI.MAPPED_COLOR:Color.black;
        return Color.black;
    }

    // 表示されるべきかどうか
    boolean toBeShown(){
        // Calls getTC, so asking whether to show the column may create and attach an empty column
        // value.
        EdbTC tc = getTC();
        if( !tc.isEmpty() ) return true;
        // An empty column is still shown when the tuple's usage for the column compares unequal to
        // 1.
        return (getMyTuple().getUsage(ci).compareTo(1)!=0);
    }
    
    //
    // 列の表示
    //
    Color fgc;
    private synchronized void show(EdbDatumPane tdobj){
        // Recomputes the colour on every call, because mapping can change between draws.
        fgc = getFGC();
        columnLabel.setFgc(fgc);
        EdbDatumPane dobj;
        int n=0,no=0;
        // A null target means a full rebuild: the panel is cleared and every pane is reattached;
        // otherwise only the target pane is reattached at its row.
        if( tdobj == null ) datumPanel.removeAll();
        for( Iterator iter=children.iterator(); iter.hasNext(); ){
            dobj = (EdbDatumPane)iter.next();
            // `n` counts every pane, separators included, as the row index, while `no` counts only
            // data panes for the numbering.
            if( dobj.getDatum() != null ){
                if( tdobj==null || tdobj==dobj ){
                    // A column allowing exactly one element shows a diamond instead of a number;
                    // otherwise data are numbered 1., 2., … in display order, skipping separators.
                    dobj.makeIndexLabel(ci.getXMLElements(ci.getParent())==1?" ◇ ":(Integer.toString(no+1)+". "));
                    dobj.makeExpandLabel();
                    attachDatumPane(n,dobj);
                    dobj.show();
                }
                no++;
            }else{
                if( tdobj==null || tdobj==dobj ){
                    dobj.show();
                    attachDatumPane(n,dobj);
                }
            }
            n++;
        }
        datumPanel.revalidate();
    }
    protected void attachDatumPane(int n, EdbDatumPane dobj){
        // A data row puts the index label in column 1, the expand label in column 2 only when the
        // column has children and the pane's children are to be shown, and the value panel in
        // column 3 with weight 1.0.
        if( dobj.getDatum() != null ){
            datumPanel.add(n,1,dobj.indexLabel,12);
            if( ci.hasChildren() && dobj.childrenToBeShown() )
                datumPanel.add(n,2,dobj.expandLabel,12);
            datumPanel.add(n,3,1.0,dobj.getPanel());
        }else{
            // A separator has no labels; its panel is added with different placement arguments
            // starting at column 2.
            datumPanel.add(n,2,2,1.0,dobj.getPanel());
        }
    }
    protected void detachDatumPane(EdbDatumPane dobj){
        // Removes each part of the pane from whatever container holds it, so a removed pane leaves
        // no stray labels in the grid.
        if( dobj.indexLabel!=null&&dobj.indexLabel.getParent()!=null )
            dobj.indexLabel.getParent().remove(dobj.indexLabel);
        if( dobj.expandLabel!=null&&dobj.expandLabel.getParent()!=null )
            dobj.expandLabel.getParent().remove(dobj.expandLabel);
        if( dobj.panel.getParent()!=null )
            dobj.panel.getParent().remove(dobj.panel);
    }
    /**
     * Shortcut for a full rebuild of the panel.
     */
    void show(){ show(null); }
    void expand(boolean ex,boolean all){
        EdbDatumPane dobj;
        // Only acts when `all` is true, forwarding the expand or collapse to every child pane.
        if( all && children != null )
            for( Iterator iter=children.iterator(); iter.hasNext(); ){
                dobj = (EdbDatumPane)iter.next();
                dobj.expand(ex,all);
            }
    }

    //
    // 変更時の通知(上位の列パネルに伝達する)
    //
    private void notifyChanged(){
        // Passes this pane up to the owner, which treats it as a changed child.
        editorOwner.editorOwnerObjectChanged(this);
    }
    
    //
    // 期間制限における重なりをチェックする
    //
    // 構造要素の重なりの多重度
    private boolean exceedOverlaps(EdbDatumPane[] dobjs,int th,int acc,int f,int t){
        // Searches recursively for a set of data whose date ranges share a common interval; `acc`
        // is the number chosen so far, [f,t] their current intersection, and true means more than
        // `th` of them overlap.
        for( int i=0; i<dobjs.length; i++ ){
            // Separators and empty panes are skipped; ranges whose start is after their end are
            // ignored as well.
            if( dobjs[i] == null || dobjs[i].isEmpty() ) continue;
            EdbDatum d = dobjs[i].getDatum();
            if( d == null || d.isEmpty() ) continue;
            int f1 = d.getDateFrom().toDate();
            int t1 = d.getDateTo().toDate();
            if( f1 <= t1 && EdbDate.isOverlap(f,t,f1,t1) ){
                // E.g. th=1 with A=[10,20] and B=[15,25]: choosing A gives acc=1 and interval
                // [10,20]; B then overlaps it and acc+1=2 exceeds 1.
                if( acc+1 > th ) return true;
                // The chosen pane is cleared in the array so deeper calls cannot choose it again,
                // and restored afterwards so later branches can use it.
                EdbDatumPane save = dobjs[i];
                dobjs[i] = null;
                if( exceedOverlaps(dobjs,th,acc+1,Math.max(f,f1),Math.min(t,t1)) )
                    return true;
                dobjs[i] = save;
            }
        }
        return false;
    }
    // 列値のデータ数をチェックする
    private void checkNumberOfDatum(){
        // The alert is cleared first so it always reflects only the current state.
        columnLabel.resetAlert();
        int elements = ci.getElements(ci.getParent());
        int xmlElements = ci.getXMLElements(ci.getParent());
        // Zero means no limit, so there is nothing to check.
        if( elements == 0 ) return;
        // Counts all child panes, separators included.
        int num = children.size();
        if( num <= elements ) return; 
        // Chronological columns may hold more values than the limit as long as no more than
        // `elements` of their date ranges overlap at once.
        if( ci.isChronological() ){
            // The search works on an array copy because it blanks entries while recursing.
            EdbDatumPane[] dobjs = new EdbDatumPane[children.size()];
            System.arraycopy(children.toArray(),0,dobjs,0,children.size());
            if( exceedOverlaps(dobjs,elements,0,EdbDate.DATE_MIN,EdbDate.DATE_MAX) ){
                if( elements == 1 )
                    columnLabel.setAlert(
                        "期間限定の範囲がオーバラップしています．\n"+
                        "期間を重複しないように調節して下さい．");
                else
                    columnLabel.setAlert(
                        "期間限定のオーバラップ数が既定の数を越えています．\n"+
                        "期間限定の範囲を調節して下さい．");
            }
        }else{
            // Non-chronological columns get an alert when the pane count is above the XML element
            // count.
            if( num > xmlElements )
                columnLabel.setAlert(
                    "データ数が既定の数を越えています．\n"+
                    "余分なデータを削除して下さい．");
        }
    }

    //
    // 変更時通知の伝達
    // (自分の中の下位のデータパネルの変更通知をうけて処理)
    //
    public void editorOwnerObjectChanged(Object o){
        // Ignores anything that is not one of this column's own data panes.
        if( !(o instanceof EdbDatumPane) ) return;
        EdbDatumPane dobj = (EdbDatumPane)o;
        if( !children.contains(dobj) ) return;
        // A structural change needs a full relayout; otherwise only the changed pane is redrawn.
        if( remakeChildren() ) show(null);
        else show(dobj);
        // 必要なら活動記述列のUSAGEを再設定
        if( ci.isConductor() ){
            // For a conductor column the tuple's usage is reset and the browser redrawn, since the
            // usage labels of columns read it from the tuple.
            getMyTuple().resetUsage();
            getBrowser().browserRedraw(true);
        }
    }
    
    //
    // 実働部(データの付加・削除・複写などの処理を行う)
    //
    void addDatumPane(int idx,EdbDatumPane dobj){
        // remakeChildren runs after the insert, so any separators needed around the new pane are
        // added before drawing.
        children.add(idx,dobj);
        remakeChildren();
        show();
    }
    void addDatumPane(EdbDatumPane dobj){ addDatumPane(children.size(),dobj); }
    /**
     * A dropped datum is duplicated into this column's value, so the source datum stays untouched.
     */
    void addDatumPane(EdbDatum d){ addDatumPane(new EdbDatumPane(this,tc,d.duplicate(tc))); }
    void addDatumPane(int eid){
        // A datum carrying only the given EID, with its three text fields empty.
        EdbDatum d = new EdbDatum(tc);
        d.set(eid,"","","");
        addDatumPane(new EdbDatumPane(this,tc,d));
    }
    public void editorOwnerDuplicateObject(Object o){
        if( !(o instanceof EdbDatumPane) ) return;
        EdbDatumPane dobj = (EdbDatumPane)o;
        // The copy goes right after the original; remakeChildren then puts a separator between
        // them when the column is unlimited.
        addDatumPane(children.indexOf(dobj)+1,
                     new EdbDatumPane(this,tc,dobj.getDatum().duplicate(tc)));
    }
    public void editorOwnerRemoveObject(Object o){
        if( !(o instanceof EdbDatumPane) ) return;
        EdbDatumPane dobj = (EdbDatumPane)o;
        // Only panes that really belonged to this column trigger the rebuild and the change
        // notice.
        if( children.remove(dobj) ){
            detachDatumPane(dobj);
            remakeChildren();
            show();
            notifyChanged();
        }
    }
    void removeAllDatumPanes(){
        EdbDatumPane dobj;
        // Detaches every pane from the layout before the list is rebuilt.
        while( children.size() > 0 ){
            dobj = (EdbDatumPane)children.get(0);
            children.remove(dobj);
            detachDatumPane(dobj);
        }
        // When the value hangs directly on a tuple with a valid mapto, it is removed and the tuple
        // remapped, then the value is looked up again and its panes rebuilt, so mapped values
        // reappear.
        if( tc.getParent() instanceof EdbTuple && getMyTuple().maptoIsValid() ){
            EdbTuple tuple = getMyTuple();
            ci.getXN();
            tuple.remove(tc);
            tuple.mapping();
            tc = getTC();
            makeChildren();
        }

        remakeChildren();
        show();
        notifyChanged();
    }
    public boolean editorOwnerRotateFocus(Object o){
        int idx = 0;
        // Starts after the given pane, or at the first pane when none is given.
        if( o!=null && o instanceof EdbDatumPane ) idx = children.indexOf(o)+1;
        int size = children.size();
        // Focus goes to the next data pane; separators are skipped.
        for( int i=idx; i<size; i++ ){
            EdbDatumPane ddobj = (EdbDatumPane)children.get(i);
            if( ddobj.getDatum() != null )
                return ddobj.editorOwnerRotateFocus(null);
        }
        // With no later data pane, focus moves on through this unit's own rotation.
        return editorObjectRotateFocus();
    }
    
    void collect(){
        // Rebuilds tc's datum list from the panes, so tc's values end up in display order.
        if( tc == null ) return;
        tc.removeAll();
        // Iterates a copy, so changes to `children` made while collecting do not disturb the loop.
        Vector cld = (Vector)children.clone();
        EdbDatum datum;
        EdbDatumPane dobj;
        for( Iterator iter=cld.iterator(); iter.hasNext(); ){
            dobj = (EdbDatumPane)iter.next();
            dobj.collect();
            datum=dobj.getDatum();
            // Each datum is isolated before being added; separators and empty data are left out of
            // tc.
            if( datum != null ) datum.isolate();
            if( datum!=null && !datum.isEmpty() ) tc.add(datum);
        }
    }

    public void redraw(boolean all){
        // Redraws the label, which refreshes the usage text, and then every child pane.
        columnLabel.redraw(all);
        if( children == null ) return;
        EdbDatumPane dobj;
        for( Iterator iter=children.iterator(); iter.hasNext(); ){
            dobj = (EdbDatumPane)iter.next();
            dobj.redraw(all);
        }
    }

    //
    // ドラッグ&ドロップ関係メソッド群
    //     DropTargetListener: 他のデータがドロップされた時の処理
    //     DragSourceListener&DragGestureListener&Transferable: 自分が移動される時の処理
    //
    public boolean acceptableEID(int eid){
        // True when any of the column's maplookups accepts the EID; false when the column has
        // none.
        for( EdbMaplookup map=tc.getColumn().getFirstMaplookup();
             map!=null; map=map.next() )
            if( map.acceptableEID(eid) ) return true;
        return false;
    }
    public boolean acceptableDatum(EdbDatum d){
        // A datum must come from a column with the same XN; with a valid EID it must also be
        // accepted by a maplookup, otherwise it is taken as is.
        if( !d.getColumn().getXN().equals(tc.getColumn().getXN()) ) return false;
        if( d.EIDisValid() ) return acceptableEID(d.getEID());
        else return true;
    }
    // getTransferData
    public Object getTransferData(DataFlavor flavor){
        if( tc == null ) return null;
        // The "EdbTC" flavor hands over this pane itself; the text flavor gives the column XN with
        // each literal dot replaced by an underscore, e.g. "a.b" becomes "a_b".
        if( flavor.getHumanPresentableName().equals("EdbTC") ) return this;
        else if( flavor.isFlavorTextType() ) return ci.getXN().replaceAll("\\Q.","_");
        else return null;
    }
    // getTransferDataFlavor
    public DataFlavor[] getTransferDataFlavors(){
        // Nothing is offered while tc is missing; an empty value offers only text.
        if( tc != null ){
            if( tc.isEmpty() ){
                return new DataFlavor []{DataFlavor.stringFlavor};
            }else{
                try{
                    // The custom flavor is keyed by its name "EdbTC", which getTransferData
                    // checks.
                    DataFlavor cobj = new DataFlavor(EdbColumnPane.class,"EdbTC");
                    return new DataFlavor []{cobj,DataFlavor.stringFlavor};
                }catch(Exception ex){
                    System.out.println(ex);
                    return null;
                }
            }
        }
        return null;
    }
    /**
     * Every flavor is reported as supported; getTransferData returns null for those it does not
     * serve.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor){ return true; }
    // 他のデータのドロップ受付のためのDropTargetListenerクラス
    public class ColumnDropListener implements DropTargetListener {
        /**
         * Receives drops on the column label and adds the dropped datum or EID as new values of
         * this column.
         */
        EdbColumnPane columnObject = null;
        ColumnDropListener(EdbColumnPane cobj){ columnObject = cobj; }
        public void dragEnter(DropTargetDragEvent dtde){
            // The drop highlight is only shown while the editor is in edit mode.
            if( !getEditor().isEditting() ) return;
            columnLabel.dragEntered();
        }
        public void dragExit(DropTargetEvent dte){
            if( !getEditor().isEditting() ) return;
            columnLabel.dragExited();
        }
        public void dragOver(DropTargetDragEvent dtde){}
        public void dropActionChanged(DropTargetDragEvent dtde){}
        /**
         * `accepted` tells whether acceptDrop was already called, so it is not called twice for
         * the same drop.
         */
        private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted){
            Object o=null;
            try{
                Transferable tr = dtde.getTransferable();
                o = tr.getTransferData(flavor);
            }catch(Exception ex){ return false; }
            // Returns false without rejecting when nothing could be read, so drop can try the next
            // flavor.
            if( o == null ) return false;
            if( o instanceof EdbDatumPane ){
                EdbDatumPane dobj = (EdbDatumPane)o;
                EdbDatum datum = dobj.getDatum();
                // A dropped datum pane is copied in only when its column matches and its EID is
                // acceptable.
                if( datum != null && acceptableDatum(datum) ){
                    addDatumPane(datum);
                    remakeChildren();
                    editorObjectInnovateEditor();
                    if( !accepted ) dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    dtde.dropComplete(true);
                    return true;
                }else{
                    dtde.rejectDrop();
                    return false;
                }
            }else if( o instanceof EdbEID ){
                // A dropped EID becomes a new datum carrying only that EID, if the EID is valid
                // and one of this column's maplookups accepts it.
                EdbEID eidobj = (EdbEID)o;
                int eid = eidobj.get();
                if( EDB.EIDisValid(eid) && columnObject.acceptableEID(eid) ){
                    addDatumPane(eid);
                    remakeChildren();
                    editorObjectInnovateEditor();
                    if( !accepted ) dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    dtde.dropComplete(true);
                    return true;
                }else{
                    dtde.rejectDrop();
                    return false;
                }
            }
            // Objects of any other type are neither accepted nor rejected here.
            return false;
        }
        public void drop(DropTargetDropEvent dtde){
            // The highlight is cleared before anything else, since drop ends the drag over the
            // label.
            columnLabel.dragExited();
            // 編集中でなければドロップを受け付けない
            if( !getEditor().isEditting() ){
                dtde.rejectDrop();
                return;
            }
            // ドロップ可能なFlavorが何かを順にチェック
            try{
                // Tries the offered flavors in order and stops at the first that yields an
                // accepted object.
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                for( int i=0; i<flavors.length; i++ ){
                    System.out.println("Possible flavor: "+flavors[i].getMimeType());
                    // A remote object flavor must be accepted before its data can be read, so the
                    // drop is accepted first and the search ends whatever the result.
                    if( flavors[i].isFlavorRemoteObjectType() ){
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);
                        getDropObject(dtde,flavors[i],true);
                        return;
                    }else{
                        if( getDropObject(dtde,flavors[i],false) ) return;
                    }
                }
                // Rejected when no flavor produced a usable object.
                dtde.rejectDrop();
            }catch(Exception ex){
                ex.printStackTrace();
                dtde.rejectDrop();
            }
        }
    }
    // DragSourceListener
    public void dragEnter(DragSourceDragEvent dsde){}
    public void dragExit(DragSourceEvent dse){}
    public void dragOver(DragSourceDragEvent dsde){}
    public void dragDropEnd(DragSourceDropEvent dsde){
        // Only a successful move asks the owner to remove this column; a copy leaves it in place.
        if( dsde.getDropSuccess() ){
            if( dsde.getDropAction()==DnDConstants.ACTION_MOVE )
                editorOwner.editorOwnerRemoveObject(this);
        }
    }
    public void dropActionChanged(DragSourceDragEvent dsde){}
    // DragGestureListener
    public void dragGestureRecognized(DragGestureEvent dge){
        // A drag is only started when the column has a value; this pane is passed as the last two
        // arguments.
        if( tc != null )
            EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop,datumPanel,this,this);
    }
    
    //
    // 左上のラベルとそれを作る内部クラス
    //
    static class ColumnLabel extends EdbPanel implements MouseListener{
        /**
         * The label panel holds the caption at column 0, the alert icon at column 1 and the usage
         * text at column 2, and forwards clicks and popups to its column pane.
         */
        EdbColumnPane cobj;
        EdbLabel label,statusLabel,usageLabel;
        EdbUsage usage;
        String statusReason;
        // コンストラクタ
        ColumnLabel(EdbColumnPane pane,EdbColumn ci){
            EdbTuple tuple = pane.getMyTuple();
            usage = tuple.getUsage(ci);
            label = new EdbLabel(ci.makeCaption(),EdbGUI.MEDIUM_FONT);
            add(0,0,label);
            // The usage label is created only when the tuple's usage for the column is valid;
            // redraw creates it later if needed.
            if( usage.isValid() ){
                String us = "-("+usage.getString()+")";
                usageLabel = new EdbLabel(us,EdbGUI.SMALL_FONT);
                add(0,2,usageLabel);
            }
            cobj = pane;
            setToolTipText(ci.getDescription());
            label.setToolTipText(ci.getDescription());
            label.setBorder(EdbGUI.etchedBorder);
            addMouseListener(this);
            label.addMouseListener(this);
        }
        public void redraw(boolean all){
            EdbTuple tuple = cobj.getMyTuple();
            EdbUsage u = tuple.getUsage(cobj.ci);
            // Nothing changes while the usage compares equal to the one last shown.
            if( usage.compareTo(u) == 0 ) return;
            usage = u;
            if( usage.isValid() ){
                String us = "-("+usage.getString()+")";
                // 作成時に用途が無効だった場合はラベルをここで作る
                if( usageLabel == null ){
                    // Made here when the usage was invalid at construction.
                    usageLabel = new EdbLabel(us,EdbGUI.SMALL_FONT);
                    add(0,2,usageLabel);
                }else usageLabel.setText(us);
            }else if( usageLabel != null ) usageLabel.setText("");
        }
        /**
         * The colour is applied to this panel's foreground only.
         */
        public void setFgc(Color fgc){ super.setForeground(fgc); }
        void createDGR(DragGestureListener lis){
            // Both the panel and its caption recognise drags, for move or copy.
            EdbDnD.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,lis);
            EdbDnD.createDefaultDragGestureRecognizer(label,DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,lis);
        }
        // イベント処理
        public void mouseClicked(MouseEvent e){
            Component c = e.getComponent();
            cobj.getEditor().registEditorObject(null);
            // A single left click on the alert icon shows the stored reason in a dialog.
            if( statusLabel != null && c == (JComponent)statusLabel &&
                e.getButton()==MouseEvent.BUTTON1 && !e.isPopupTrigger() &&
                e.getClickCount()==1 && EdbText.isValid(statusReason) ){
                JOptionPane.showMessageDialog(null,statusReason);
            }
            // Every click on the label also rebuilds the panes and redraws when they changed.
            if( cobj.remakeChildren() ) cobj.show();
        }
        public void mousePressed(MouseEvent e){ if(e.isPopupTrigger()) cobj.mousePopupShow(e); }
        public void mouseReleased(MouseEvent e){ if(e.isPopupTrigger()) cobj.mousePopupShow(e); }
        public void mouseEntered(MouseEvent e){
            EdbCursor.setHandCursor(e);
            // The old assistance message is cleared, and an alert reason, if any, is shown
            // instead.
            EdbGUI.clearAssistanceMessage();
            if( statusLabel != null && EdbText.isValid(statusReason) )
                EdbGUI.showAssistanceAlert(statusReason);
        }
        public void mouseExited(MouseEvent e){ EdbCursor.setNormalCursor(e); }
        // ドロップ受付状態のイベント
        public void dragEntered(){ setSelected(true); }
        /**
         * Clears the highlight set when a drag entered.
         */
        public void dragExited(){ setSelected(false); }
        // 状態の表示 setAlert/resetAlert
        public void setAlert(String reason){
            // The alert icon is created on first use and listened to, so clicking it can show the
            // reason.
            if( statusLabel==null ){
                statusLabel = new EdbLabel();
                add(0,1,statusLabel);
                statusLabel.addMouseListener(this);
            }
            statusLabel.setIcon(EdbGUI.ICON_ALERT);
            statusReason = reason;
            statusLabel.setToolTipText(statusReason);
        }
        public void resetAlert(){
            // The alert is removed entirely rather than hidden, so the next setAlert creates it
            // anew.
            if( statusLabel!=null ){
                remove(statusLabel);
                statusLabel = null;
            }
        }
    }
}
