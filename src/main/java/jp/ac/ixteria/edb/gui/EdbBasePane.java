/*
 * An editor unit that shows a record's base data: EID, EOID, modify time, operator, availability,
 * mapto, date range, owner, and read, write and delete permissions. These sit in a titled grid-bag
 * panel. Row 0 holds the read-only details (p1) and row 1 the editable ones (p2), both to the
 * right of the EID pane. Child panes report edits through editorOwnerObjectChanged, which writes
 * the matching value into base and then calls show to redraw every label and child pane. setBase
 * swaps in a new table and base; with a null base the panes get 0, or the date range 0 to
 * 99999999.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbBase;
import jp.ac.ixteria.edb.EdbTable;

public class EdbBasePane extends EdbEditorUnit implements MouseListener,ActionListener {
    //
    // メンバ変数
    protected EdbTable table;
    protected EdbBase base;
    protected JPanel panel=new JPanel(new GridBagLayout());
    protected EdbEIDPane eidObject;
    protected JLabel eoidLabel;
    protected EdbMaptoPane maptoObject;
    protected JLabel mtimeLabel;
    protected EdbMaptoPane operatorObject;
    protected JLabel availLabel;
    protected EdbChronoPane chronoObject;
    protected EdbOwnerPane ownerObject;
    protected EdbPermissionPane readObject;
    protected EdbPermissionPane writeObject;
    protected EdbPermissionPane deleteObject;
    JPanel p1,p2;
    //
    //Constructor
    EdbBasePane(EdbEditor editor,EdbTable newTable,EdbBase newBase){
        super(editor);
        panel.setOpaque(false);
        panel.setBorder( BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),"base") );
        table=newTable;
        base=newBase;
        makeComponent();
        // A click on the panel background clears the editor's registered object.
        panel.addMouseListener(this);
    }
    //
    protected JPanel getPanel(){ return panel; }
    //
    public void setBase(EdbTable newTable,EdbBase newBase){
        table=newTable;
        base=newBase;
        // With no base, each EID pane falls back to 0.
        eidObject.setEID( base!=null ? base.getEID() : 0 );
        maptoObject.setEID( base!=null ? base.getMapto() : 0 );
        // Stops mapto from pointing at the record's own EID, when that EID is valid.
        if(base!=null && EDB.EIDisValid(base.getEID()))
            maptoObject.addForbiddenEID(base.getEID());
        maptoObject.setMaplookup(table!=null ? table.getFirstMaplookup() : null);
        chronoObject.setDateFrom( base!=null ? base.getDateFrom().toDate() : 0 );
        // Dates are passed as numbers; 99999999 is the open upper bound used when there is no
        // base.
        chronoObject.setDateTo( base!=null ? base.getDateTo().toDate() : 99999999 );
        // The date range can be edited only when the table is chronological.
        chronoObject.setEditable( table!=null && table.isChronological() );
        operatorObject.setEID( base!=null ? base.getOperator() : 0 );
        ownerObject.setEID( base!=null ? base.getOwner() : 0 );
        int perm=base!=null ? base.getRead() : 0;
        readObject.setPermission(perm);
        // A permission of 0 is drawn in black and any other value in PERM_COLOR.
        readObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
        perm=base!=null ? base.getWrite() : 0;
        writeObject.setPermission(perm);
        writeObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
        perm=base!=null ? base.getDelete() : 0;
        deleteObject.setPermission(perm);
        deleteObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
    }
    //
    //Make components
    JLabel makeLabel(String text){
        JLabel label=new JLabel(text);
        label.setFont(EdbGUI.SMALL_FONT);
        return label;
    }
    private void makeComponent(){
        p1=new JPanel(new GridBagLayout());
        p1.setOpaque(false);
        p2=new JPanel(new GridBagLayout());
        p2.setOpaque(false);
        //
        panel.setFont(EdbGUI.SMALL_FONT);
        // x counts columns and is reset to 0 for each sub-panel; y stays 0 because p1 and p2 each
        // hold a single row.
        int x=0,y=0;
        eidObject=new EdbEIDPane( this,"EID=",(base!=null ? base.getEID() : 0),"" );
        eidObject.setLabelFont(EdbGUI.LARGE_FONT);
        eidObject.setSubFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(panel,y,x++,1,2,eidObject.getPanel(),GridBagConstraints.NORTHWEST);
        EdbGUI.addGridBag(panel,y,x++,makeLabel(", "));
        //
        x=0;
        EdbGUI.addGridBag(p1,y,x++,eoidLabel=makeLabel(""));
        EdbGUI.addGridBag(p1,y,x++,makeLabel(", "));
        EdbGUI.addGridBag(p1,y,x++,mtimeLabel=makeLabel(""));
        EdbGUI.addGridBag(p1,y,x++,makeLabel(", "));
        // The operator pane has no maplookup and can't be edited.
        operatorObject=new EdbMaptoPane( this,null,"base.operator","Operator=",(base!=null ? base.getOperator() : 0),"" );
        operatorObject.setCaptionMode(2);
        operatorObject.setFont(EdbGUI.SMALL_FONT);
        operatorObject.setEditable(false);
        EdbGUI.addGridBag(p1,y,x++,operatorObject.getPanel());
        EdbGUI.addGridBag(p1,y,x++,makeLabel(", "));
        EdbGUI.addGridBag(p1,y,x++,availLabel=makeLabel(""));
        EdbGUI.addGridBag(p1,y,x++,makeLabel("."));
        // p1 goes to row 0, column 2 of the main panel, to the right of the EID pane and the
        // comma.
        EdbGUI.addGridBag(panel,0,2,p1);
        //
        x=0;
        maptoObject=new EdbMaptoPane( this,(table!=null ? table.getFirstMaplookup() : null),"base.mapto","Mapto=",(base!=null ? base.getMapto() : 0),"" );
        // Mapto may be empty (a null EID) and is the only editable EID pane here besides owner.
        maptoObject.setAcceptNullEID(true);
        maptoObject.setEditable(true);
        if(base!=null && EDB.EIDisValid(base.getEID()))
            maptoObject.addForbiddenEID(base.getEID());
        maptoObject.setFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(p2,y,x++,maptoObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel(", "));
        chronoObject=new EdbChronoPane( this,"Date=",(base!=null ? base.getDateFrom().toDate() : 0),(base!=null ? base.getDateTo().toDate() : 99999999),"" );
        chronoObject.setFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(p2,y,x++,chronoObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel(", "));
        chronoObject.setEditable( table!=null && table.isChronological() );
        ownerObject=new EdbOwnerPane( this,"Owner=",(base!=null ? base.getOwner() : 0),"" );
        ownerObject.setCaptionMode(2);
        ownerObject.setFont(EdbGUI.SMALL_FONT);
        EdbGUI.addGridBag(p2,y,x++,ownerObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel(", "));
        int perm=base!=null ? base.getRead() : 0;
        readObject=new EdbPermissionPane(this,"Read=",perm,false,"");
        readObject.setFont(EdbGUI.SMALL_FONT);
        readObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
        EdbGUI.addGridBag(p2,y,x++,readObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel(", "));
        perm=base!=null ? base.getWrite() : 0;
        writeObject=new EdbPermissionPane(this,"Write=",perm,false,"");
        writeObject.setFont(EdbGUI.SMALL_FONT);
        writeObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
        EdbGUI.addGridBag(p2,y,x++,writeObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel(", "));
        perm=base!=null ? base.getDelete() : 0;
        deleteObject=new EdbPermissionPane(this,"Delete=",perm,false,"");
        deleteObject.setFont(EdbGUI.SMALL_FONT);
        deleteObject.setFgc( perm==0 ? Color.BLACK : EdbGUI.PERM_COLOR );
        EdbGUI.addGridBag(p2,y,x++,deleteObject.getPanel());
        EdbGUI.addGridBag(p2,y,x++,makeLabel("."));
        // p2 goes to row 1, column 2, below p1.
        EdbGUI.addGridBag(panel,1,2,p2);
        //Dummy(to extend horizontal)
        EdbGUI.addGridBagDummy(panel,1,3,makeLabel(""));
    }
    //
    void show(){
        eidObject.show();
        eoidLabel.setText( "EOID="+(base!=null ? base.getEOID() : 0) );
        // MTime is stored in seconds and multiplied by 1000 to get milliseconds; with no base the
        // start of the epoch is shown.
        mtimeLabel.setText( "MTime="+new Date((base!=null ? base.getMTime()*1000L : 0L )).toString() );
        operatorObject.show();
        // Avail shows "true" only when a base exists and is available.
        availLabel.setText( "Avail="+(base!=null && base.getAvailable() ? "true" : "false") );
        maptoObject.show();
        chronoObject.show();
        ownerObject.show();
        readObject.show();
        writeObject.show();
        deleteObject.show();
    }
    //
    //Object owner interface
    public void editorOwnerObjectChanged(Object object){
        // Edits are ignored when there is no base, but the display is still refreshed. The changed
        // pane is found by identity.
        if(base!=null){
            if(object==maptoObject) base.setMapto(maptoObject.getEID());
            if(object==chronoObject){
                base.setDateFrom(chronoObject.getDateFrom());
                base.setDateTo(chronoObject.getDateTo());
            }
            if(object==ownerObject) base.setOwner(ownerObject.getEID());
            if(object==readObject) base.setRead(readObject.getPermission());
            if(object==writeObject) base.setWrite(writeObject.getPermission());
            if(object==deleteObject) base.setDelete(deleteObject.getPermission());
        }
        show();
    }
    /**
     * Duplicate and remove requests are ignored.
     */
    public void editorOwnerDuplicateObject(Object object){
    }
    public void editorOwnerRemoveObject(Object object){
    }
    // Action listener
    public void actionPerformed(ActionEvent e){}
    //Mouse listener
    public void mouseClicked(MouseEvent e){ getEditor().registEditorObject(null); }
    public void mousePressed(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
}
