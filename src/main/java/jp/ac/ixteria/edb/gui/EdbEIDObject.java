package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbText;

/**
 * EdbEIDObject : GUI object for EID
 */
public class EdbEIDObject extends EdbEditorObject
    implements DragSourceListener,DragGestureListener,Transferable {
    /**
     * EID
     */
    protected int myEID;

    /**
     * GUI panel to display the object
     */
    protected JPanel panel;

    /**
     * Prefix display
     */
    protected JLabel prefix;

    /**
     * EID display
     */
    protected JLabel eidLabel;

    /**
     * Postfix display
     */
    protected JLabel postfix;

    /**
     * Panel to display the object
     * @return Panel
     */
    JPanel getPanel() { return panel; }

    /**
     * Width of the object
     * @return Width
     */
    int getWidth() {
        // Returns 0 when there is no panel. Before layout, the panel size is still 0.
        return panel!=null?(int)panel.getSize().getWidth():0;
    }

    /**
     * Constructor for EID object
     * @param eo Owner
     * @param pre Prefix display
     * @param eid EID
     * @param post Postfix display
     */
    EdbEIDObject(EdbEditorOwner eo,String pre,int eid,String post) {
        super(eo);
        myEID=eid;
        panel=new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(EdbGUI.etchedBorder);
        EdbGUI.addGridBag(panel,0,0,prefix=new JLabel(pre));
        EdbGUI.addGridBag(panel,0,1,eidLabel=new JLabel());
        EdbGUI.addGridBag(panel,0,2,postfix=new JLabel(post));
        // Only the EID label gets this object's mouse listener. Clicks on the prefix or postfix do
        // not open the popup.
        eidLabel.addMouseListener(this);
        // Drag recognizers cover both the panel and the label. Either one starts a copy-only drag
        // of this EID.
        dragSource=new DragSource();
        dragSource.createDefaultDragGestureRecognizer(panel
                                                      ,DnDConstants.ACTION_COPY
                                                      ,this);
        dragSource.createDefaultDragGestureRecognizer(eidLabel
                                                      ,DnDConstants.ACTION_COPY
                                                      ,this);
        setToolTipText("情報識別子");
    }

    /**
     * Tool tip
     * @param t Tool tip text
     */
    public void setToolTipText(String t) {
        eidLabel.setToolTipText(t);
    }
    /**
     * Set font for the label
     * @param f Font
     */
    public void setLabelFont(Font f) {
        eidLabel.setFont(f);
    }
    /**
     * Set font for other than the label
     * @param f Font
     */
    public void setSubFont(Font f) {
        prefix.setFont(f);
        postfix.setFont(f);
    }
    /**
     * Set font
     * @param f Font
     */
    public void setFont(Font f) {
        eidLabel.setFont(f);
        prefix.setFont(f);
        postfix.setFont(f);
    }

    /**
     * Check if the object accept null EID
     * @return True if the null EID is acceptable
     */
    boolean acceptNullEID() {
        // This base class accepts a null EID in every case. The two setters below do nothing here.
        return true;
    }
    /**
     * Set to accept null EID
     * @param b True if set
     */
    void setAcceptNullEID(boolean b) {
    }
    /**
     * Add forbidden EID to the object
     * @param e EID
     */
    void addForbiddenEID(int e) {
    }
    /**
     * Set mouse listener for the object
     * @param ml
     */
    void addMouseListener(MouseListener ml) {
        eidLabel.addMouseListener(ml);
    }
    /**
     * Set visible
     * @param b True if set
     */
    public void setVisible(boolean b) {
        panel.setVisible(b);
    }
    /**
     * Check if visible
     * @return True if visible
     */
    public boolean isVisible() {
        return panel.isVisible();
    }
    /**
     * Set foreground color (label part only)
     * @param c Color
     */
    public void setLabelFgc(Color c) {
        eidLabel.setForeground(c);
    }
    /**
     * Set foreground color (other than label)
     * @param c Color
     */
    public void setSubFgc(Color c) {
        prefix.setForeground(c);
        postfix.setForeground(c);
    }
    /**
     * Set foreground color
     * @param c Color
     */
    public void setFgc(Color c) {
        eidLabel.setForeground(c);
        prefix.setForeground(c);
        postfix.setForeground(c);
    }
    /**
     * When mouse clicked
     * @param e Mouse event
     */
    public void mouseClicked(MouseEvent e) {
        Component c=e.getComponent();
        // A click that passes isSimpleButton1Click2 opens the same popup as the platform popup
        // trigger.
        if (isSimpleButton1Click2(e))
            mousePopupShow(e);
    }
    /**
     * Show popup menu
     * @param e Mouse event to trigger showing popup menu
     */
    private void mousePopupShow(MouseEvent e) {
        Component c=e.getComponent();
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        browser.popupSeparator();
        // The web and relational entries are always added. They are disabled when the EID is not
        // valid.
        browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")をWeb閲覧"
                                          , new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  // The listener reads myEID when the menu item is
                                                  // chosen, not when the menu is built. The label text
                                                  // in the menu, however, is fixed at build time.
                                                  EdbBrowser.openWebBrowser(getEDB(),myEID);
                                              }
                                          }
                   , EDB.EIDisValid(myEID)));
        browser.popupAdd(new EdbMenu.Item("情報(EID="+myEID+")の変更履歴をWeb閲覧"
                                          , new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  EdbBrowser.openWebHistoryBrowser(getEDB(),myEID);
                                              }
                                          }
                                          , EDB.EIDisValid(myEID)));
        browser.popupAdd(new EdbMenu.RelationalMenu(getEDB()
                                                    ,"情報(EID="+myEID+")の関連情報"
                                                    ,myEID
                                                    ,EDB.EIDisValid(myEID)));
        browser.popupShow(e);
    }
    /**
     * When mouse button pressed
     * @param e Mouse event
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger())
            mousePopupShow(e);
    }
    /**
     * When mouse button released
     * @param e Mouse event
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger())
            mousePopupShow(e);
    }
    /**
     * When mouse enter the area
     * @param e Mouse event
     */
    public void mouseEntered(MouseEvent e) {
        // Old assistance text is cleared first, so the message shows only this label's tooltip.
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(eidLabel.getToolTipText());
    }
    /**
     * When mouse exit the area
     * @param e Mouse event
     */
    public void mouseExited(MouseEvent e) {
        EdbCursor.setNormalCursor(e);
    }
    /**
     * Show label
     */
    void show() {
        eidLabel.setText(Integer.toString(myEID));
        panel.setVisible(true);
    }
    /**
     * Set EID
     * @param e EID
     * @return True if success
     */
    public boolean setEID(int e) {
        // Any value is stored and true is returned. Validity is checked only later, by the
        // EIDisValid calls for menus and drag.
        myEID=e;
        return true;
    }
    /**
     * Get EID
     * @return EID
     */
    public int getEID() {
        return myEID;
    }
    /**
     * Set text
     * @param s Text
     * @return True if success
     */
    public boolean setText(String s) {
        // The text is converted with EdbText.atoi, and the result is stored without any check.
        return setEID(EdbText.atoi(s));
    }
    /**
     * Get text
     * @return Text
     */
    public String getText() {
        return ""+myEID;
    }
    /**
     * Check if in editable state
     */
    protected boolean editable=false;
    /**
     * Set editable
     * @param e True if editable
     */
    void setEditable(boolean e) {
        editable=e;
    }
    /**
     * Check if editable
     * @return True if editable
     */
    boolean isEditable() {
        return editable;
    }
    /**
     * Start editing object
     * @return True if success (always return false)
     */
    boolean startEdit() {
        // An EID cannot be edited in place. Both editing hooks always report failure.
        return false;
    }
    /**
     * End editing object
     * @return True if success (always return false)
     */
    boolean endEdit() {
        return false;
    }

    /**
     * Get transfer data
     * @param flavor Data flavor
     * @return Data
     */
    public Object getTransferData(DataFlavor flavor) {
        // An invalid EID gives no data for any flavor. This matches dragGestureRecognized, which
        // refuses to start a drag in that case.
        if (!EDB.EIDisValid(myEID))
            return null;
        // Only serialized-object flavors match. The representation class decides between a single
        // EdbEID and a one-entry EdbCatalogue.
        if (flavor.isFlavorSerializedObjectType()) {
            Class c=flavor.getRepresentationClass();
            if (c==EdbEID.class)
                return new EdbEID(myEID);
            if (c==EdbCatalogue.class) {
                EdbCatalogue ca=new EdbCatalogue();
                ca.add(myEID);
                return ca;
            }
        }
        return null;
    }
    /**
     * Get data flavor
     * @return Data flavor
     */
    public DataFlavor [] getTransferDataFlavors() {
        // Any exception from building the flavors is printed, and null is returned instead of an
        // array.
        try {
            return new DataFlavor[] {
                new DataFlavor(EdbEID.class,"EdbEID"),
                new DataFlavor(EdbCatalogue.class,"EdbCatalogue")
            };
        }
        catch (Exception ex) {
            System.out.println(ex);
            return null;
        }
    }
    /**
     * Check if EID type is supported
     * @param flavor Data flavor
     * @return True if supported
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // This must accept the same classes that getTransferData returns. Otherwise drop targets
        // would be offered flavors that yield null.
        if (flavor.isFlavorSerializedObjectType()) {
            Class c=flavor.getRepresentationClass();
            if (c==EdbEID.class)
                return true;
            if (c==EdbCatalogue.class)
                return true;
        }
        return false;
    }

    protected DragSource dragSource;

    /**
     * Drag and drop gesture recognizer
     * @param dge Drag gesture event
     */
    public void dragGestureRecognized(DragGestureEvent dge) {
        // A drag is started only for a valid EID. The label serves as the drag image component.
        if (!EDB.EIDisValid(myEID)) return;
        EdbDnD.startDrag(dge
                         ,DragSource.DefaultCopyDrop
                         ,eidLabel
                         ,this
                         ,this);
    }

    public void dragEnter(DragSourceDragEvent dsde) {}
    public void dragExit(DragSourceEvent dse) {}
    public void dragOver(DragSourceDragEvent dsde) {}
    public void dragDropEnd(DragSourceDropEvent dsde) {}
    public void dropActionChanged(DragSourceDragEvent dsde) {}

}
