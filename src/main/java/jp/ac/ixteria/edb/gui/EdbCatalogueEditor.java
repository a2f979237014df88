/*
 * Opens a dialog that applies one value to every tuple in a catalogue at once: availability flag,
 * validity period, owner, and read, write or delete permission. Each setting is an EditorPanel
 * subclass whose constructor tallies the current values across the catalogue, shows the tally, and
 * then unchecks itself; its checkbox switches the linked components on or off. On Change, exit()
 * puts a duplicate in place of each catalogue entry, runs doChange on every checked panel (writing
 * into those duplicates' base objects), and if any panel reports a change, swaps the differing
 * tuples into the browser's catalogue pane. The browser is blocked once the dialog is shown and
 * unblocked by exit, quit or window closing.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbTuple;

/** カタログの一括編集インタフェースです．
 */
public class EdbCatalogueEditor extends JDialog {
  /**
   * Dialog size in pixels; the constructor centres a box of this size on the parent browser.
   */
  final static int WIDTH = 512;
  final static int HEIGHT = 512;

  EdbCatalogueBrowser browser;
  /**
   * The catalogue being edited, keyed by EID; every panel counts from it, and doChange writes into
   * the tuples it holds after exit has put duplicates in their place.
   */
  EdbCatalogue ca_tuples;

  EDB edb;
  EdbPanel panel;
  JPanel mainPanel, descPane, buttonPane;
  JScrollPane panelSP;
  JButton cancelButton, changeButton;


  /**
   * Combo-box entry pairing a shown label (returned by toString) with an integer code; EditAvail
   * uses 1 for available and 0 for unavailable.
   */
  class CBItemObj {
    String name;
    int value;
    
    CBItemObj(String name, int value){
      this.name = name;
      this.value = value;
    }

    public String toString(){
      return name;
    }
    
    public int getValue(){
      return value;
    }
  };


  /**
   * Base of each bulk-edit section: it owns the checkbox that decides whether the section applies,
   * a titled panel, and list_co, the components whose enabled state follows the checkbox. Subclass
   * constructors build the UI, register components with addComponent, then call setEnabled(false).
   * It implements EdbEditor so the embedded date, owner and permission panes can call back; most
   * callbacks do nothing.
   */
  private abstract class EditorPanel implements ChangeListener, EdbEditor {
    ArrayList list_co = new ArrayList(); // 連動すべきコンポーネント
    String title;
    JCheckBox cb;
    EdbPanel panel;
  
  EditorPanel(String title){
      this.title = title;
      // Starts checked so that each subclass's closing setEnabled(false) is a real state change,
      // fires stateChanged, and so disables the registered components and whitens the background.
      cb = new JCheckBox("", true);
      cb.setOpaque(false);
      cb.addChangeListener(this);
      panel = new EdbPanel();
      panel.setBorder(EdbGUI.createTitledEtchedBorder(title));
    }

    /**
     * ChangeEvents also arrive on rollover and press, so this simply reapplies the current
     * checkbox state to every registered component and the background each time, which repeats
     * harmlessly.
     */
    public void stateChanged(ChangeEvent event) {
      boolean st;
      Iterator it;
      Component co = (Component) event.getSource();
      if (co != cb) return;
      st = cb.isSelected();
      it = list_co.iterator();
      while (it.hasNext()){
    ((Component)it.next()).setEnabled(st);
      }
      panel.setBackground(st ? EdbGUI.EDITTING_COLOR : Color.WHITE);
    }

    /**
     * Sets the checkbox, not a component's enabled flag; the checkbox's listener then carries the
     * state to the components.
     */
    public void setEnabled(boolean st){
      cb.setSelected(st);
    }

    public boolean getEnabled(){
      return cb.isSelected();
    }

    public void addComponent(Component co){
      list_co.add(co);
    }

    /**
     * Contract: write this section's value into the catalogue's tuples and return true only if at
     * least one tuple differed; each implementation returns false at once when unchecked.
     */
    abstract boolean doChange(); // 設定変更

    public EdbEditor getEditor(){ return this; }
    public EdbBrowser getBrowser(){ return browser; }
    public EDB getEDB(){ return browser.edb; }
    public abstract void editorOwnerObjectChanged(Object parm); // 選択結果の変更
    public void editorOwnerDuplicateObject(Object parm){} // 何もしない
    public void editorOwnerRemoveObject(Object parm){} // 何もしない
    public boolean editorOwnerRotateFocus(Object parm){ return false; } // 何もしない
    public void mouseClicked(MouseEvent event){} // 変化なし
    public void mousePressed(MouseEvent event){} // 変化なし
    public void mouseReleased(MouseEvent event){} // 変化なし
    public void mouseEntered(MouseEvent event){} // 変化なし
    public void mouseExited(MouseEvent event){} // 変化なし
    public boolean isEditting(){ return cb.isSelected(); } // チェックボックスの状態に依存
    public boolean isModified(){ return false; } // 無意味
    public void registEditorObject(EdbEditorObject editorObject){} // 無意味
    public EdbObject getObject(){ return null; } // 無意味
    public EdbTuple getTuple(){ return null; } // 無意味
    public int getEID(){ return 0; } // 無意味
    public void editorInnovate(){}  // 無意味
  };


  /**
   * Section that sets the available flag; an and dn count available and unavailable tuples, fixed
   * at construction.
   */
  private class EditAvail extends EditorPanel implements ActionListener {
    JComboBox cobox;
    EdbLabel stateLabel;
    int an = 0;
    int dn = 0;

  EditAvail(){
      super("有効/無効");
      {
    // Entries that are not EdbTuple are reported on stderr and counted in neither an nor dn.
    int size = ca_tuples.size();
    for (int i = 0; i < size; ++i){
        Object o = ca_tuples.getObject(i);
        if (o instanceof EdbTuple){
      EdbTuple tuple = (EdbTuple) o;
      if (tuple.getAvailable()) ++an; else ++dn;
        } else System.err.println("object is not tuple");
    }
      }

      {
    int y = 0;
    Component co;
    co = new EdbLabel("(有効な情報: " + an + "件，" + "無効な情報: " + dn + "件)", EdbGUI.MEDIUM_FONT);
    panel.add(y++, 0, 3, co);

    CBItemObj cbobj[] = {
        new CBItemObj("有効",1),
        new CBItemObj("無効",0)};
    cobox = new JComboBox(cbobj);
    cobox.setFont(EdbGUI.NORMAL_FONT);
    cobox.setOpaque(false);
    // Preselects only when every entry shares one state; with a 3/2 mix the combo keeps its
    // default first item.
    if (ca_tuples.size() == an) cobox.setSelectedItem(cbobj[0]);
    else if (ca_tuples.size() == dn) cobox.setSelectedItem(cbobj[1]);
    stateLabel = new EdbLabel("", EdbGUI.MEDIUM_FONT);
    co = new EdbLabel(ca_tuples.size() + "件の情報を全て");
    panel.add(y, 0, co); addComponent(co);
    panel.add(y, 1, cobox); addComponent(cobox);
    co = new EdbLabel("に変更する．");
    panel.add(y++, 2, co); addComponent(co);
    panel.add(y++, 0, 3, stateLabel); addComponent(stateLabel);
    // Listener is added after the preselection, so that setSelectedItem does not fill stateLabel
    // before the user picks.
    cobox.addActionListener(this);
    setEnabled(false);
      }
  }
  
  /**
   * Preview of the effect: with an=3 and dn=2, choosing 有効 shows that 2 tuples will be enabled,
   * and choosing 無効 shows that 3 will be disabled.
   */
  public void actionPerformed(ActionEvent event) {
      CBItemObj cbobj;
      Component co = (Component) event.getSource();
      if (co != cobox) return;
      Object o = cobox.getSelectedItem();
      if (o instanceof CBItemObj){
    cbobj = (CBItemObj) o;
    if (cbobj.getValue() == 1)
        stateLabel.setText("→ " + dn + "件の情報が有効化されます．");
    else if (cbobj.getValue() == 0)
        stateLabel.setText("→ " + an + "件の情報が無効化されます．");
    else
        stateLabel.setText("");
      }
  }

    public void editorOwnerObjectChanged(Object parm){ } // 無視

    /**
     * avail stays true if the selected item is not a CBItemObj, and any code other than 0 or 1
     * aborts; only tuples whose flag differs are written, so the result reports real changes.
     */
    boolean doChange(){
      if (!getEnabled()) return false;
      boolean changed = false;
      Object o;
      int size = ca_tuples.size();
      boolean avail = true;
      o = cobox.getSelectedItem();
      if (o instanceof CBItemObj){
    CBItemObj cbobj = (CBItemObj) o;
    if (cbobj.getValue() == 1) avail = true;
    else if (cbobj.getValue() == 0) avail = false;
    else return false;
      }

      for (int i = 0; i < size; ++i){
    int eid = ca_tuples.getEID(i);
    o = ca_tuples.getObject(i);
    if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        if (tuple.getAvailable() != avail){
      changed = true;
      tuple.getBase().setAvailable(avail);
        }
    }
      }
      return changed;
    }
  }

  /**
   * Section that sets the validity period; only tuples whose table is chronological are counted or
   * changed.
   */
  private class EditChrono extends EditorPanel {
    EdbChronoPane chronoPane;

  EditChrono(){
      super("期間限定");
      {
    int size = ca_tuples.size();
    int num = 0;
    for (int i = 0; i < size; ++i){
        Object o = ca_tuples.getObject(i);
        if (o instanceof EdbTuple){
      EdbTuple tuple = (EdbTuple) o;
      if (tuple.getTable().isChronological()) ++num;
        } else System.err.println("object is not tuple");
    }

    int y = 0;
    Component co = new EdbLabel("(期間限定を設定できる情報: " + num + "件)", EdbGUI.MEDIUM_FONT);
    panel.add(y++, 0, 3, co);

    // The pane starts on the full DATE_MIN to DATE_MAX range and is editable only when at least
    // one chronological tuple exists.
    chronoPane = new EdbChronoPane(this,"",EdbDate.DATE_MIN,EdbDate.DATE_MAX,"");
    co = new EdbLabel(num + "件の情報の期間限定を全て");
    panel.add(y, 0, co); addComponent(co);
    panel.add(y, 1, chronoPane.getPanel()); addComponent(chronoPane.getPanel());
    co = new EdbLabel("に変更する．");
    panel.add(y++, 2, co); addComponent(co);
    
    chronoPane.setEditable(num > 0);
    chronoPane.show();
    setEnabled(false);
      }
  }
  
    /**
     * Called back by the embedded pane; redraws it with show().
     */
    public void editorOwnerObjectChanged(Object parm){
      chronoPane.show();
    }

    /**
     * Both dates are read once; a chronological tuple gets both bounds written whenever either one
     * differs.
     */
    boolean doChange(){
      if (!getEnabled()) return false;
      boolean changed = false;
      Object o;
      EdbDate dateFrom = chronoPane.getDateFrom();
      EdbDate dateTo = chronoPane.getDateTo();
      int size = ca_tuples.size();

      for (int i = 0; i < size; ++i){
    int eid = ca_tuples.getEID(i);
    o = ca_tuples.getObject(i);
    if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        if (tuple.getTable().isChronological()
      && (!tuple.getDateFrom().equals(dateFrom) || !tuple.getDateTo().equals(dateTo))){
      changed = true;
      tuple.getBase().setDateFrom(dateFrom);
      tuple.getBase().setDateTo(dateTo);
        }
    }
      }
      return changed;
    }
  }

  /**
   * The owner field holds the last owner seen while the constructor scans, and the chosen owner
   * EID in doChange; ca_owners maps each valid owner EID to an Integer count of its tuples.
   */
  private class EditOwner extends EditorPanel {
    EdbOwnerPane ownerPane;
    int owner;
    EdbCatalogue ca_owners;
    EdbPanel opPanel;

  EditOwner(){
      super("所有者");
      {
    int size = ca_tuples.size();
    boolean owner_is_unique = true;
    ca_owners = new EdbCatalogue();
    for (int i = 0; i < size; ++i){
        Object o = ca_tuples.getObject(i);
        if (o instanceof EdbTuple){
      EdbTuple tuple = (EdbTuple) o;
      // Each tuple's owner is compared with the one before it, so any difference clears
      // owner_is_unique.
      if (i > 0 && owner != tuple.getOwner())
          owner_is_unique = false;
      owner = tuple.getOwner();
      // Only valid EIDs are tallied; owners 10, 10, 20 give ca_owners {10: 2, 20: 1}.
      if (EDB.EIDisValid(owner)){
          Integer inum;
          if ((inum = (Integer) ca_owners.lookup(owner)) == null)
        ca_owners.add(owner,new Integer(1));
          else
        ca_owners.add(owner,new Integer(inum.intValue()+1));
      }
        } else System.err.println("object is not tuple");
    }

    // パネル構築
    int y = 0;
    // With mixed owners the main pane starts at 0 rather than at the last tuple's owner; with a
    // single owner it is prefilled.
    if (!owner_is_unique) owner = 0;
    Component co = new EdbLabel("(情報の所有者: " + ca_owners.size() + "人)", EdbGUI.MEDIUM_FONT);
    panel.add(y++, 0, 3, co);
    // まず，各所有者
    ArrayList owner_list = new ArrayList();
    {
        int osize = ca_owners.size();
        opPanel = new EdbPanel();
        // Read-only per-owner panes, two per row: index i goes to row i/2, column i%2, so i=3
        // lands at row 1, column 1.
        for (int i = 0; i < osize; ++i){
      int eid = ca_owners.getEID(i);
      int num = ((Integer)ca_owners.getObject(i)).intValue();
      EdbOwnerPane op = new EdbOwnerPane(this, num + "件:", eid, "");
      op.setCaptionMode(2);
      op.setFont(EdbGUI.SMALL_FONT);
      op.setEditable(false);
      owner_list.add(op);
      co = op.getPanel();
      opPanel.add(i/2, i%2, co);
        }
        panel.add(y++, 0, 3, opPanel);
    }

    // 全体の所有者
    ownerPane = new EdbOwnerPane(this, "", owner, "");
    ownerPane.setCaptionMode(2);
    co = new EdbLabel(size + "件の情報の所有者を全て");
    panel.add(y, 0, co); addComponent(co);
    panel.add(y, 1, ownerPane.getPanel()); addComponent(ownerPane.getPanel());
    co = new EdbLabel("に変更する．");
    panel.add(y++, 2, co); addComponent(co);
    
    Iterator it = owner_list.iterator();
    while (it.hasNext()){
        EdbOwnerPane op = (EdbOwnerPane) it.next();
        op.show();
    }
    ownerPane.setEditable(true);
    ownerPane.show();
    setEnabled(false);
      }
  }
  
    public void editorOwnerObjectChanged(Object parm){
      ownerPane.show();
    }

    /**
     * The chosen EID must resolve in edb to a person or personification tuple, or nothing changes;
     * after that, each tuple whose owner differs is rewritten.
     */
    boolean doChange(){
      if (!getEnabled()) return false;
      boolean changed = false;
      Object o;

      owner = ownerPane.getEID();
      EdbTuple ownerTuple = edb.getTuple(owner);
      if (ownerTuple == null) return false;
      if (!ownerTuple.isPerson() && !ownerTuple.isPersonification()) return false;

      int size = ca_tuples.size();
      for (int i = 0; i < size; ++i){
    int eid = ca_tuples.getEID(i);
    o = ca_tuples.getObject(i);
    if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        if (tuple.getOwner() != owner){
      changed = true;
      tuple.getBase().setOwner(owner);
        }}}
      return changed;
    }
  }

  /**
   * One class serves three permission kinds, picked by mode (RDL read, WRL write, DEL delete);
   * pnum[p] counts the tuples holding code p, for p from 0 to PNUM-1.
   */
  private class EditPermission extends EditorPanel {
    EdbPermissionPane permPane;
    int perm;
    EdbPanel ppPanel;
    int mode;
    final static int RDL = 0;
    final static int WRL = 1;
    final static int DEL = 2;
    final static int PNUM = 7; // 7種類の権限
    int pnum[] = new int[PNUM];

  EditPermission(String title, int mode){
      super(title);
      this.mode = mode;
      
      int size = ca_tuples.size();
      boolean perm_is_unique = true;
      perm = -1;
      for (int i = 0; i < size; ++i){
    Object o = ca_tuples.getObject(i);
    if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        // p stays -1 only for an unknown mode; a code outside 0..PNUM-1 is left out of pnum but
        // still takes part in the uniqueness check.
        int p = -1;
        switch (mode){
        case RDL: p = tuple.getBase().getRead(); break;
        case WRL: p = tuple.getBase().getWrite(); break;
        case DEL: p = tuple.getBase().getDelete(); break;
        }
        if (RDL <= p && p < PNUM) ++pnum[p];
        if (p != -1){
      // perm ends as the shared code when all match; codes 2, 2, 5 clear perm_is_unique, and perm
      // is reset to 0 below.
      if (perm != -1 && p != perm) perm_is_unique = false;
      perm = p;
        }
    } else System.err.println("object is not tuple");
      }

      // パネル構築
      int y = 0;
      if (!perm_is_unique) perm = 0;

      {
    Component co;
    ppPanel = new EdbPanel();
    // Summary grid with one column per code: the permission name on row 0 and its count on row 1.
    for (int p = 0; p < PNUM; ++p){
        co = new EdbLabel("  " + EdbPermission.getString(p, false) + "  ", EdbGUI.MEDIUM_FONT);
        ppPanel.add(0, p, co, 10);
        co = new EdbLabel(pnum[p] + "件", EdbGUI.MEDIUM_FONT);
        ppPanel.add(1, p, co, 10);
    }
    panel.add(y++, 0, 3, ppPanel);
      }
      permPane = new EdbPermissionPane(this, "", perm, false, "");
      Component co = new EdbLabel(size + "件の情報の「" + title + "」を全て");
      panel.add(y, 0, co); addComponent(co);
      panel.add(y, 1, permPane.getPanel()); addComponent(permPane.getPanel());
      co = new EdbLabel("に変更する．");
      panel.add(y++, 2, co); addComponent(co);

      permPane.show();
      setEnabled(false);
  }
  
    public void editorOwnerObjectChanged(Object parm){
      permPane.show();
    }

    /**
     * A code outside 0..PNUM-1 aborts; otherwise the field chosen by mode is written on each tuple
     * whose value differs.
     */
    boolean doChange(){
      if (!getEnabled()) return false;
      boolean changed = false;

      perm = permPane.getPermission();
      if (perm < 0 || PNUM <= perm) return false;

      Object o;
      int size = ca_tuples.size();
      for (int i = 0; i < size; ++i){
    int eid = ca_tuples.getEID(i);
    o = ca_tuples.getObject(i);
    if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        switch (mode){
        case RDL:
      if (perm != tuple.getBase().getRead()){
          changed = true;
          tuple.getBase().setRead(perm);
      }
      break;
        case WRL:
      if (perm != tuple.getBase().getWrite()){
          changed = true;
          tuple.getBase().setWrite(perm);
      }
      break;
        case DEL:
      if (perm != tuple.getBase().getDelete()){
          changed = true;
          tuple.getBase().setDelete(perm);
      }
      break;
        }
    }
      }
      return changed;
    }
  }


  /**
   * Sections in build order; exit runs doChange in this same order.
   */
  private ArrayList editorPanels = new ArrayList();

  /**
   * Private; startEdit is the entry point. Each section takes one row, with its checkbox in column
   * 0 and its panel in column 1.
   */
  private EdbCatalogueEditor(EdbCatalogueBrowser parent, EdbCatalogue catalogue) {
    super(parent, "カタログエディタ (" + catalogue.size() + "件)" + "--- デバッグ中");
    this.browser = parent;
    edb = parent.edb;
    ca_tuples = catalogue;

    // パネルを構成する
    panel = new EdbPanel();
    {
    int y = 0;
    EditorPanel ep;

    ep = new EditAvail();
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    ep = new EditChrono();
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    ep = new EditOwner();
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    ep = new EditPermission("読み権限", EditPermission.RDL);
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    ep = new EditPermission("書き権限", EditPermission.WRL);
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    ep = new EditPermission("削除権限", EditPermission.DEL);
    editorPanels.add(ep);
    panel.add(y, 0, ep.cb); panel.add(y++, 1, 1.0, ep.panel);
    panelSP = new JScrollPane(panel);
    panelSP.setOpaque(false);
    panelSP.getViewport().setOpaque(false);
    }
    descPane = new JPanel();
    descPane.add(new EdbLabel("変更する項目の左のボックスをチェックして下さい．"));
    buttonPane = new JPanel();
    buttonPane.add(cancelButton = new JButton("Cancel"));
    buttonPane.add(changeButton = new JButton("Change"));
    // Change applies the checked sections through exit; Cancel discards through quit.
    changeButton.addActionListener(new ActionListener(){
    public void actionPerformed(ActionEvent event){
        exit();
    }
      });
    cancelButton.addActionListener(new ActionListener(){
    public void actionPerformed(ActionEvent event){
        quit();
    }
      });
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(descPane, BorderLayout.NORTH);
    mainPanel.add(panelSP, BorderLayout.CENTER);
    mainPanel.add(buttonPane, BorderLayout.SOUTH);
    getContentPane().add(mainPanel);

    // ウィンドウサイズと色の設定
    Rectangle r = parent.getBounds();
    // Centres on the parent: a parent at x=100 with width 800 gives x = 100 + 400 - 256 = 244.
    setBounds(r.x + r.width/2 - WIDTH/2, r.y + r.height/2 - HEIGHT/2, WIDTH, HEIGHT);
    setBackground(Color.white);
    setVisible(true);
    // From here the browser stays blocked until exit, quit or processWindowEvent unblocks it.
    browser.block();
  }

  /**
   * Three steps: put a duplicate under each EID, run doChange on the checked panels, then, if any
   * changed, push the differing tuples to the browser's pane. The dialog closes after these steps.
   */
  void exit(){
    boolean st = false;
    // まず，ca_tuples の中のEdbTupleを複写に置き換える
    int size = ca_tuples.size();
    for (int i = 0; i < size; ++i){
      int eid = ca_tuples.getEID(i);
      Object o = ca_tuples.getObject(i);
      // Storing the duplicate under its own EID makes the later doChange calls write into it, and
      // the comparison below sees the pane's tuple against the edited duplicate.
      if (o instanceof EdbTuple) ca_tuples.add(eid, ((EdbTuple)o).duplicate());
    }

    // 変更処理
    Iterator it = editorPanels.iterator();
    while (it.hasNext()){
      EditorPanel ep = (EditorPanel) it.next();
      // doChange checks the checkbox too; st becomes true if any one section reports a change.
      if (ep.getEnabled()){
    if (ep.doChange()){
        st = true;
    }
      }
    }

    // With no reported change the pane is neither compared, repainted nor noticed.
    if (st){
    // 変更があった場合，ブラウザ上の情報の中のEdbTupleを更新する
    int count = 0;
    EdbCataloguePane cataloguePane = browser.getCataloguePane();
    for (int i = 0; i < size; ++i){
      int eid = ca_tuples.getEID(i);
      Object o = ca_tuples.getObject(i);
      if (o instanceof EdbTuple){
        EdbTuple myTuple = (EdbTuple)o;
        o = cataloguePane.lookupObject(eid);
        if (o instanceof EdbTuple){
        EdbTuple tuple = (EdbTuple) o;
        // Only tuples that are no longer equivalent to the pane's copy are swapped and counted in
        // the notice.
        if (!tuple.equivalents(myTuple)){
          // 変更があったみたいなので交換する
          cataloguePane.replaceTuple(eid, eid, myTuple);
          ++count;
        }
      } else {
        // タプル交換
        if (EDB.EIDisValid(eid)){
          cataloguePane.replaceTuple(eid, eid, myTuple);
          ++count;
        }
      }
      }
        }
    cataloguePane.getPane().repaint();
    // Reports how many of the catalogue's size tuples were replaced, e.g. 10 tuples with 4
    // replaced.
    EdbGUI.showNotice(this,size + "件の情報中，" + count + "件の情報を変更しました．");
    }
    browser.unblock();
    dispose();
  }
  /**
   * Discards the dialog without applying anything; the duplicates are never made.
   */
  void quit(){
    browser.unblock();
    dispose();
  }

  /**
   * Unblocks the browser on closing or closed, then passes the event on so the default close
   * handling still runs.
   */
  public void processWindowEvent(WindowEvent event) {
    switch (event.getID()) {
    case WindowEvent.WINDOW_CLOSED:
    case WindowEvent.WINDOW_CLOSING:
    browser.unblock();
    break;
    }
    super.processWindowEvent(event);
  }

  /** カタログを編集します．それぞれの情報に共通する項目をまとめて変更することができます．
   */
  static boolean startEdit(EdbCatalogueBrowser br, EdbCatalogue ca){
    // Returns true right after opening the dialog, whatever the user later chooses.
    new EdbCatalogueEditor(br, ca);
    return true;
  }
}
