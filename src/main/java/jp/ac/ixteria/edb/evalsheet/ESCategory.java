/*
 * Groups a fixed array of ESSection objects, built from the Class array given to the constructor,
 * and adds their totals into one category total shown in read-only text fields. Data comes in
 * through parseXML, which matches a Category element's ID text to one of the given categories, or
 * through parseUTLF. It leaves through makeXML, createSummary, printHTML and printLaTeX. Index i
 * ties sections[i], secText[i] and tab i of tabbedPane together, and the listeners rely on that
 * match. makePane must run before the tab listeners or getSelectedSection are used, because
 * tabbedPane is created there.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.gui.EdbGUI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ESCategory {
    //XML Entry Names
    static final String ES_EN_CATEGORY = "Category";
    static final String ES_EN_SECTION = "Section";
    static final String ES_EN_ITEM = "Item";
    /**
     * Tag of the child element whose text parseXML compares with each category's id to find the
     * target category.
     */
    static final String ES_EN_ID = "ID";
    //
    //Attributes
    EvalSheet2005 es;
    /**
     * When false, the header row with the sum fields is not added to the panel, and printed
     * headings leave out the total.
     */
    private boolean summable;
    /**
     * Category id such as "(2)": written as the XML ID, used as the first key of the UTLF path,
     * and placed at the front of name.
     */
    String id;
    /**
     * The id, a space, then the category name; used as the tab title and the printed heading.
     */
    String name;
    //Components
    JPanel categoryPanel;
    /**
     * Parallel to secText: both arrays have one entry per section class passed to the constructor.
     */
    ESSection sections[];
    JTextField secText[];
    /**
     * Null until makePane runs.
     */
    JTabbedPane tabbedPane;
    public boolean isSummable(){ return summable; }
    public String getID(){ return id; }
    /**
     * Wraps the combined id-and-name string in a new MLText on each call.
     */
    public MLText getName(){ return new MLText(name); }
    /**
     * ファイル名に使う名前．IDの括弧を除いたもの("(2)" なら "2")．
     */
    public String getNameForFile(){ return id.replaceAll("[()]",""); }
    public List<ESSection> getSections(){ return Arrays.asList(sections); }
    /**
     * IAMSの指標では (2) 研究だけを用いる．
     */
    public boolean toBeUsed(){
        // In IAMS mode only the category with id "(2)" is used; in every other mode each category
        // is.
        if(ESCommon.processingMode==ESCommon.ProcessingMode.IAMS)
            return id.equals("(2)");
        return true;
    }
    /**
     * Starts at 5 columns; refresh and refreshTotal later resize it to the width of its text.
     */
    JTextField textTotal=new JTextField(5);
    //Working
    double total;
    //
    //Constructor
    ESCategory(EvalSheet2005 es,boolean summable,String id,String catName,Class sections[]){
        this.es=es;
        this.summable=summable;
        this.id=id;
        // For example, id "(2)" and catName "Research" give "(2) Research".
        name=new StringBuffer().append(id).append(" ").append(catName).toString();
        this.sections=new ESSection[sections.length];
        secText=new JTextField[sections.length];
        for(int i=0; i<sections.length; ++i){
            // Each section is built from its Class and keeps a reference back to this category.
            this.sections[i]=new ESSection(this,sections[i]);
            secText[i]=new JTextField(5);
            secText[i].setFont(EdbGUI.SMALL_FONT);
            secText[i].setEditable(false);
        }
        textTotal.setEditable(false);
    }
    //
    //Methods
    //
    boolean isAvailable(){
        // True only if every section is available; a category with no sections counts as
        // available.
        for(int i=0; i<sections.length; ++i){
            if(!sections[i].isAvailable())
                return false;
        }
        return true;
    }
    /**
     * Adds up the section totals fresh on each call and leaves the total field and the text fields
     * untouched.
     */
    public double getTotal(){
        double total=0.0;
        for(int i=0; i<sections.length; ++i)
            total+=sections[i].getTotal();
        return total;
    }
    void refreshValue(){
        for(int i=0; i<sections.length; ++i)
            sections[i].refreshValue();
    }
    void refreshPane(){
        for(int i=0; i<sections.length; ++i){
            sections[i].refreshPane();
            sections[i].refresh();
        }
    }
    /**
     * Same work as refresh, then asks the owning sheet to refresh so that its own display follows
     * the new category total.
     */
    public void refreshTotal(){
        total=0.0;
        for(int i=0; i<sections.length; ++i){
            double value=sections[i].getTotal();
            String valueText;
            secText[i].setText( valueText=String.valueOf(value) );
            // At least 4 columns, growing with the text: "12.5" keeps 4, while "123.25" needs 6.
            secText[i].setColumns( ( valueText.length()>4 ? valueText.length() : 4 ) );
            total+=value;
        }
        String totalText;
        textTotal.setText( totalText=String.valueOf(total) );
        textTotal.setColumns( ( totalText.length()>4 ? totalText.length() : 4 ) );
        es.refresh();
    }
    /**
     * Updates the section fields and the category total without calling es.refresh.
     */
    public void refresh(){
        total=0.0;
        for(int i=0; i<sections.length; ++i){
            double value=sections[i].getTotal();
            String valueText;
            secText[i].setText( valueText=String.valueOf(value) );
            secText[i].setColumns( ( valueText.length()>4 ? valueText.length() : 4 ) );
            total+=value;
        }
        String totalText;
        textTotal.setText( totalText=String.valueOf(total) );
        textTotal.setColumns( ( totalText.length()>4 ? totalText.length() : 4 ) );
    }
    //
    //XML
    public Node makeXML(Document doc){
        // Builds a Category element whose ID child comes first, followed by one child per section
        // in array order.
        Node cat=doc.createElement(ES_EN_CATEGORY);
        Node id=doc.createElement(ES_EN_ID);
        id.appendChild(doc.createTextNode(this.id));
        cat.appendChild(id);
        for(int i=0; i<sections.length; ++i){
            Node sec=sections[i].makeXML(doc);
            cat.appendChild(sec);
        }
        return cat;
    }
    public static void parseXML(EDB edb,ESCategory ourCategories[],Element cat){
        Node idNode=EvalSheet2005.getElementNode(cat,ES_EN_ID);
        // Returns without doing anything when there is no ID element, the ID is empty, or no
        // category has that id, so unknown categories are skipped.
        if(idNode==null || idNode.getNodeType()!=Node.ELEMENT_NODE)
            return;
        String id=EvalSheet2005.getNodeText(idNode);
        if(id==null || id.equals(""))
            return;
        ESCategory category=null;
        for(int i=0; i<ourCategories.length; ++i)
            if(id.equals(ourCategories[i].id)){
                category=ourCategories[i];
                break;
            }
        if(category==null)
            return;
        // Only Section element children go on to ESSection.parseXML; text nodes and elements with
        // other tags are skipped.
        for(Node child=cat.getFirstChild(); child!=null; child=child.getNextSibling()){
            if(child.getNodeType()!=Node.ELEMENT_NODE)
                continue;
            if( ((Element)child).getTagName().equals(ES_EN_SECTION) )
                ESSection.parseXML(edb,category,(Element)child);
        }
    }
    /**
     * 提出用シート(UTLF)の中身から，このカテゴリの各セクションのアイテムを読む．
     */
    void parseUTLF(UDict dict){
        for(int i=0; i<sections.length; ++i)
            sections[i].parseUTLF(dict.getObjectList(UDict.class,new UPath(id,sections[i].getID())));
    }
    ESCommon.ESC_Summary createSummary(){
        // Combines the summaries of all sections in array order.
        ESCommon.ESC_Summary summary=new ESCommon.ESC_Summary();
        for(int i=0; i<sections.length; ++i)
            summary.add(sections[i].createSummary());
        return summary;
    }
    //
    //
    //Make pane
    void makePane(JTabbedPane tabby){
        // The header reads "name total = s1 + s2 ...": "=" comes before the first section field
        // and "+" before each of the others.
        categoryPanel=new JPanel();
        Container box=Box.createHorizontalBox();
        sectionTabbedMouseListener moLis=new sectionTabbedMouseListener();
        JPanel titled;
        box.add( titled=EvalSheet2005.makeTitledPanel(name,textTotal) );
        titled.setBackground(es.colorCSel);
        textTotal.setFont(EdbGUI.SMALL_FONT);
        textTotal.setHorizontalAlignment(JTextField.RIGHT);
        for(int i=0; i<sections.length; ++i){
            JLabel label=new JLabel( (i!=0 ? "+" : "=") );
            box.add(label);
            label.setFont(EdbGUI.SMALL_FONT);
            box.add( EvalSheet2005.makeTitledPanel(sections[i].getID(),secText[i]) );
            secText[i].setFont(EdbGUI.SMALL_FONT);
            secText[i].setHorizontalAlignment(JTextField.RIGHT);
            secText[i].addMouseListener(moLis);
            // The listener sits on both the field and its parent panel, so a click on either one
            // selects tab i.
            secText[i].getParent().addMouseListener(moLis);  //Panel
        }
        // For a category that can't be summed, the fields are still built and refreshed but are
        // not shown.
        if( isSummable() ) categoryPanel.add(box);
        //
        tabbedPane=new JTabbedPane();
        tabbedPane.addChangeListener(new tabbedChangeListener());
        tabbedPane.setFont(EdbGUI.MENU_FONT);
        for(int i=0; i<sections.length; ++i)
            sections[i].makePane(tabbedPane);
        JPanel pane=new JPanel();
        pane.setLayout(new BorderLayout());
        // The category header sits in a scroll pane at the top, and the section tabs fill the rest
        // of the space.
        pane.add( new JScrollPane(categoryPanel), BorderLayout.NORTH);
        pane.add( tabbedPane, BorderLayout.CENTER);
        tabby.addTab(name,pane);
    }
    //
    private ESSection getSelectedSection(){
        // getSelectedIndex gives -1 when no tab is selected, and this returns null in that case.
        int secIdx=tabbedPane.getSelectedIndex();
        if(secIdx>=0 && secIdx<sections.length)
            return sections[secIdx];
        else
            return null;
    }
    //
    //Listener
    //
    //tabbedPane
    public class tabbedChangeListener implements ChangeListener {
        /**
         * Colours the selected section's panel with colorSSel and every other panel white, or
         * yellow when that section is not available. It then enables the import menu item
         * according to the selected section.
         */
        public void stateChanged(ChangeEvent e){
            if(sections!=null){
                ESSection section=getSelectedSection();
                for(int i=0; i<sections.length; ++i){
                    if(sections[i]==section)
                        secText[i].getParent().setBackground(es.colorSSel);  //Panel
                    else
                        secText[i].getParent().setBackground(sections[i].isAvailable() ? Color.WHITE : Color.YELLOW);  //Panel
                }
                //
                if(section!=null)
                    es.miEdbImport.setEnabled(section.importItemCheck());
            }
        }
    }
    //Mouse
    public class sectionTabbedMouseListener implements MouseListener {
        /**
         * Finds the index of the clicked field or panel and selects the matching tab.
         */
        public void mouseClicked(MouseEvent e){
            Component co=e.getComponent();
            for(int i=0; i<sections.length; ++i)
                if(secText[i]==co || secText[i].getParent()==co){
                    tabbedPane.setSelectedIndex(i);
                    break;
                }
        }
        public void mousePressed(MouseEvent e){}
        public void mouseReleased(MouseEvent e){}
        public void mouseEntered(MouseEvent e){}
        public void mouseExited(MouseEvent e){}
    }
    //
    //Print
    public void printHTML(EdbPrint ep){
        // The heading shows the total, formatted by dtoa3g, only for summable categories; after it
        // each section prints itself.
        if(isSummable())
            ep.textPuts3("<h2>",name+" (合計: "+EdbText.dtoa3g(1,getTotal())+")","</h2>");
        else
            ep.textPuts3("<h2>",name,"</h2>");
        for(int i=0; i<sections.length; ++i)
            sections[i].printHTML(ep);
    }
    public void printLaTeX(EdbPrint ep){
        // Writes \ESCategory{name}{total}; the second argument is left empty when the category
        // can't be summed.
        if(isSummable())
            ep.textPuts3("\\ESCategory{",name,"}{"+EdbText.dtoa3g(1,getTotal())+"}%\n");
        else
            ep.textPuts3("\\ESCategory{",name,"}{}%\n");
        for(int i=0; i<sections.length; ++i)
            sections[i].printLaTeX(ep);
    }
}
