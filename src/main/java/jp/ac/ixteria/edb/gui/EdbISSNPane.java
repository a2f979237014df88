/*
 * Shows an ISSN text field whose text is normalised through an ISSN context, with a small label
 * under it that describes the journal. Each time the pane is shown, a background thread checks the
 * text, fetches the journal record through the context and renders it as HTML into the label. That
 * HTML holds identifier lines, titles, publisher and one metric table per Scopus entry. The label
 * keeps the last fetched ISSN and record dictionary, and its popup reads that dictionary to offer
 * links to outside catalogues, built from the static template table. The pane and label commands
 * open either the context's ISSN page or repository records.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Miscellaneous;
import jp.ac.ixteria.db.logistics.scopus.Source;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.ISSN;

/**
 * Text pane for one ISSN value, which also handles its own popup commands through actionPerformed.
 */
public class EdbISSNPane extends EdbTextPane implements ActionListener {

    /**
     * Supplies ID normalisation, record lookup and page opening; the same context is handed to the
     * info label.
     */
    ISSN issnContext;
    /**
     * The ISSN that show() last fetched, or "" after blank or non-ISSN text; it lets show() skip
     * fetching again when the text has not changed.
     */
    String myISSN=null;
    
    public EdbISSNPane(EdbEditorOwner eo, MLText tit, String pre, String text, String post, ISSN issnCtxt) {
        super(eo,false,tit.get(),pre,text,post);
        this.issnContext=issnCtxt;
        // The browser is passed as the label's popup maker, so label popups appear through the
        // same browser as the pane's.
        issnInfoLabel=new ISSNInfoLabel(getBrowser(),issnContext);
        // Inserts the info label into the pane's panel at position 0,5.
        panel.add(0,5,issnInfoLabel);
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        e.getComponent();
        // Only a read-only pane turns an accepted button-1 click into navigation; an editable pane
        // keeps the parent's click handling so editing still works.
        if(!isEditable() && isSimpleButton1Click2(e)){
            String issn=getText();
            // Text that fails the ISSN check is ignored silently rather than sent to the context.
            if(TextUtility.textIsISSN(issn)) issnContext.openPage(issn);
        } else {
            super.mouseClicked(e);
        }
    }
    
    @Override
    protected void mousePopupShow(MouseEvent e) {
        // The text is folded to one line and split on spaces, but the popup below reads getText()
        // directly.
        String text=TextUtility.textToOneLine(getText());
        String[] ss=text.split(" ");
        int n=ss.length;
        //popup
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        // The final boolean enables the item, so the data-viewing entries are greyed out unless
        // the current text passes the ISSN check.
        browser.popupAdd(new EdbMenu.Item(new MLText("ISSNのデータを見る","Watch data of ISSN"),this,Act_WatchDataOfISSN,TextUtility.textIsISSN(getText())));
        browser.popupSeparator();
        popupAddMenuSetECCPD();
        browser.popupSeparator();
        browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(serial)","Retrieved Data (serial)"),this,Act_WatchDataOfISSN_Serial,TextUtility.textIsISSN(getText())));
        browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(citescore)","Retrieved Data (citescore)"),this,Act_WatchDataOfISSN_CiteScore,TextUtility.textIsISSN(getText())));
        //show popup
        browser.popupShow(e);
    }
    
    /**
     * Handles commands from this pane's popup items; unknown commands go to the shared default
     * handler.
     */
    public void actionPerformed(ActionEvent ae) {
        switch(ae.getActionCommand()){
        case Act_WatchDataOfISSN:{
            String issn=getText();
            if(TextUtility.textIsISSN(issn)) issnContext.openPage(issn);
            break;}
        // Both repository commands put the normalised pane text into a content ID of the form
        // serial/ISSN=<text>/Scopus.com; the CiteScore variant differs only in the
        // serial-citescore prefix.
        case Act_WatchDataOfISSN_Serial: openRepositoryDecapsulate("utlf:content=serial/ISSN="+getText()+"/Scopus.com"); break;
        case Act_WatchDataOfISSN_CiteScore: openRepositoryDecapsulate("utlf:content=serial-citescore/ISSN="+getText()+"/Scopus.com"); break;
        default: EdbGUI.defaultActionPerformed(ae); break;
        }
    }
    /**
     * Command strings are fully qualified so they cannot clash with commands from other panes
     * handled by the shared default handler.
     */
    public final static String Act_WatchDataOfISSN="jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN";
    public final static String Act_WatchDataOfISSN_Serial="jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN_Serial";
    public final static String Act_WatchDataOfISSN_CiteScore="jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN_CiteScore";
    // picks one of two repository mirrors at random
    private void openRepositoryDecapsulate(String id){
        // The ID is appended to the query as is, followed by the decapsulate option.
        EdbFile.openURL(getEDB(),"http://repo"+(Math.random()<0.5?"1":"2")+".example/cgi-bin/rep-get?ID="+id+"&OPT=decapsulate");
    }
    
    @Override
    public boolean setText(String t){
        // Text is normalised by the context on the way in, so the stored text is already in the
        // context's ID form.
        t=issnContext.modifyIDText(t);
        return super.setText(t);
    }
    @Override
    public String getText(){
        // Normalising again on read means every caller, including the popup checks and show(),
        // sees the context's form even if the parent holds other text.
        return issnContext.modifyIDText(super.getText());
    }

    @Override
    void show() {
        super.show();
        new Thread(){
            @Override
            public void run(){
                // Stays as the final label text when the lookup returns no record, that is, when
                // getInfo yields null.
                String label="(not resolved)";
                String issn=getText();
                // Blank text clears the label and resets myISSN, so entering the same ISSN again
                // later triggers a fresh lookup.
                if(!TextUtility.textIsValid(issn)){
                    label="";
                    myISSN="";
                } else if(issn.equals(myISSN)){
                    return;
                } else if(!TextUtility.textIsISSN(issn)){
                    label="(not ISSN)";
                    myISSN="";
                } else {
                    myISSN=issn;
                    // Shows a temporary progress text while getInfo, which may be slow, runs on
                    // this thread.
                    issnInfoLabel.setText("(Resolving "+issn+"...)");
                    CharSequence info=issnInfoLabel.getInfo(myISSN);
                    // Wrapping in html tags makes the label render the HTML that getInfo returns.
                    if(info!=null) label="<html>"+info+"</html>\n";
                }
                // The label update and revalidate happen while holding the browser lock, and the
                // finally block releases it even if the update throws.
                lockBrowser();
                try {
                    issnInfoLabel.setText(label);
                    panel.revalidate();
                } finally {
                    unlockBrowser();
                }
            }
        }.start();
    }

    ISSNInfoLabel issnInfoLabel=null;
    
    /**
     * Small-font label that renders journal details as HTML and offers a popup of outside
     * catalogue links for the fetched record.
     */
    public static class ISSNInfoLabel extends EdbLabel implements ActionListener,MouseListener {
        EDB edb;
        EdbPopupMaker popupMaker;
        
        ISSN issnContext;

        public ISSNInfoLabel(EdbPopupMaker pm,ISSN ctxt){
            super(EdbGUI.SMALL_FONT);
            this.popupMaker=pm;
            this.issnContext=ctxt;
            this.edb=ctxt.getEDB();
            // Caps the label width at 432 so long titles and the metric tables do not widen the
            // pane.
            setMaximumWidth(432);
            addMouseListener(this);
        }
        @Override
        public void mouseClicked(MouseEvent me){
            // Uses the label's own myISSN, set by getInfo, so a click opens the page for the ISSN
            // shown, whatever the pane now holds.
            if(popupMaker.isSimpleButton1Click2(me) && TextUtility.textIsISSN(myISSN)) issnContext.openPage(myISSN);
        }
        @Override
        public void mouseEntered(MouseEvent me) {
            EdbCursor.setHandCursor(me);
            EdbGUI.clearAssistanceMessage();
            EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
        }
        @Override
        public void mouseExited(MouseEvent me) {
            EdbCursor.setNormalCursor(me);
        }
        @Override
        public void mouseReleased(MouseEvent me) {
            // Both release and press are checked because platforms differ in which of the two
            // Swing reports as the popup trigger.
            if(me.isPopupTrigger()) showPopup(me);
        }
        @Override
        public void mousePressed(MouseEvent me) {
            if(me.isPopupTrigger()) showPopup(me);
        }

        /**
         * Each call copies the template so cells never share one container; a missing value
         * ("n/a") is centred on a grey background so gaps stand out in the table.
         */
        private EdbDoc.Content createCell(EdbDoc.Container cell,String value){
            if("n/a".equals(value)) return cell.duplicate().add(EdbDoc.TextAlign.Center).bgc("#c0c0c0").add(new EdbDoc.Text(value));
            else return cell.duplicate().add(new EdbDoc.Text(value));
        }
    
        static private final int JCR_YEAR_begin=2004;
        static private final int JCR_YEAR_end=2014;
        
        /**
         * Ten Scopus years, 2014 to 2023 inclusive; with the row header column this gives the 11
         * columns that the title and nature-indexed cells span.
         */
        static private final int Scopus_YEAR_begin=2014;
        static private final int Scopus_YEAR_end=2023;
    
        String myISSN;
        UDict issnDict;

        /**
         * Records the ISSN and its dictionary in fields before rendering, so the popup and click
         * handlers later act on the record shown. Returns null when no record exists, HTML text
         * when one does, and "(ERROR)" if reading the record fails.
         */
        public CharSequence getInfo(String issn) {
            try {
                myISSN=issn;
                UTLF utlf=issnContext.getUTLF(issn);
                issnDict=(utlf!=null)?utlf.getContentDict():null;
                if(issnDict==null) return null;
                EdbDoc doc=EdbDoc.getInstance(edb,HTML.class);
                doc.print(new EdbDoc.Text("ISSN: ")
                    ,new EdbDoc.Text(issnDict.getText("ISSN","")).add(EdbDoc.TextWeight.Bold)
                    ,EdbDoc.RawText.NewLine
                );
                String pissn=issnDict.getText("pISSN",null);
                String eissn=issnDict.getText("eISSN",null);
                // The bracketed print/electronic line is written only when at least one of them is
                // present; the comma goes in only when both are, e.g. just an eISSN gives "(eISSN:
                // X)".
                if(TextUtility.textIsValid(pissn)||TextUtility.textIsValid(eissn)){
                    doc.puts("(");
                    if(TextUtility.textIsValid(pissn)) doc.print(
                        new EdbDoc.Text("pISSN: ")
                        ,new EdbDoc.Text(pissn).add(EdbDoc.TextWeight.Bold)
                    );
                    if(TextUtility.textIsValid(pissn)&&TextUtility.textIsValid(eissn)) doc.print(
                        new EdbDoc.RawText(", ")
                    );
                    if(TextUtility.textIsValid(eissn)) doc.print(
                        new EdbDoc.Text("eISSN: ")
                        ,new EdbDoc.Text(eissn).add(EdbDoc.TextWeight.Bold)
                    );
                    doc.puts(")<br />");
                }
                //Title
                String t=null;
                t=issnDict.getText("Title",null);
                if(TextUtility.textIsValid(t)) doc.print(new EdbDoc.Text("Title: "),new EdbDoc.Text(t).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine);
                t=issnDict.getText("IsoAbbr",null);
                if(TextUtility.textIsValid(t)) doc.print(new EdbDoc.Text("Title(ISO): "),new EdbDoc.Text(t).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine);
                //Supplier
                t=issnDict.getText("Supplier",null);
                if(TextUtility.textIsValid(t)) doc.print(new EdbDoc.Text("Supplier: "),new EdbDoc.Text(t).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine);
                //Publisher
                t=issnDict.getText("Publisher",null);
                if(TextUtility.textIsValid(t)) doc.print(new EdbDoc.Text("Publisher: "),new EdbDoc.Text(t).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine);
                //Scopus
                List<UDict> scopusList=issnDict.getObjectList(UDict.class,"Scopus");
                // No Scopus entries gives a single note line; otherwise every entry in the list
                // gets its own table.
                if(scopusList.size()==0){
                    doc.print(new EdbDoc.Text("(No Scopus information.)"),EdbDoc.Text.NewLine);
                } else {
                    for(UDict scopusDict:scopusList){
                        EdbDoc.Container cell_template=EdbDoc.createCell(new HTML.Style("border-width","1px"),new HTML.Style("border-style","solid"),new HTML.Style("border-color","#808080"));
                        // Wraps the entry so the percentile and nature-index checks below can be
                        // read from it.
                        Source scopusSource=new Source(scopusDict,null);
                        EdbDoc.Container table=EdbDoc.createTable(new HTML.Style("border-width","1px"),new HTML.Style("font-size","8pt"),new HTML.Style("border-spacing","0pt"));
                        //   title cell
                        table.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1,11,new EdbDoc.AttributeSpi[0])
                                .bgc(Scopus_BGC)
                                .add(new EdbDoc.Text("Title (Scopus): "),new EdbDoc.Text(scopusDict.getText("Title","(not defined)")).add(EdbDoc.TextWeight.Bold),EdbDoc.RawText.NewLine)));
                        //   date cell
                        EdbDoc.Container row=EdbDoc.createTableRow();
                        // The top-left header cell is blank so the year headers line up over the
                        // value columns.
                        row.add(cell_template.duplicate().add(EdbDoc.CellType.Header).add(EdbDoc.Text.Blank));
                        for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++) row.add(cell_template.duplicate().add(EdbDoc.CellType.Header).addText(""+y));
                        table.add(row);
                        //   SJR
                        EdbDoc.Container row1=EdbDoc.createTableRow();
                        row1.add(cell_template.duplicate().add(EdbDoc.CellType.Header).addText("SJR"));
                        for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++){
                            // Each year's value is read from the path <year>/SJR, and a missing
                            // one falls back to "n/a", which createCell then greys out.
                            row1.add(createCell(cell_template,scopusDict.getText(new UPath(y+"","SJR"),"n/a")));
                        }
                        table.add(row1);
                        //   CiteScore
                        EdbDoc.Container row2=EdbDoc.createTableRow();
                        row2.add(cell_template.duplicate().add(EdbDoc.CellType.Header).addText("CiteScore"));
                        for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++){
                            row2.add(createCell(cell_template,scopusDict.getText(new UPath(y+"","CiteScore"),"n/a")));
                        }
                        table.add(row2);
                        //   SNIP
                        EdbDoc.Container row3=EdbDoc.createTableRow();
                        row3.add(cell_template.duplicate().add(EdbDoc.CellType.Header).addText("SNIP"));
                        for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++){
                            row3.add(createCell(cell_template,scopusDict.getText(new UPath(y+"","SNIP"),"n/a")));
                        }
                        table.add(row3);
                        //   maximum percentile
                        EdbDoc.Container row4=EdbDoc.createTableRow();
                        row4.add(cell_template.duplicate().add(EdbDoc.CellType.Header).addText("Percentile"));
                        for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++){
                            // A negative result is treated as no data for that year; any value of
                            // zero or more is shown with the % sign, e.g. 87.5 becomes "87.5%".
                            double p=scopusSource.getMaximumPercentile(y,null);
                            String value="n/a";
                            if(p>=0.0) value=TextUtility.textFromReal(1,p)+"%";
                            row4.add(createCell(cell_template,value));
                        }
                        table.add(row4);
                        //   nature indexed
                        if(scopusSource.isNatureIndexed()){
                            EdbDoc.Container row5=EdbDoc.createTableRow();
                            EdbDoc.Container cell=cell_template.duplicate()
                                .add(EdbDoc.TextAlign.Center)
                                .bgc("#e0e0ff")
                                .addText("NATURE INDEXED");
                            // Spans all 11 columns, like the title row.
                            cell.setColSpan(11);
                            table.add(row5.add(cell));
                        }
                        // The table is printed after all its rows are built, so one entry's rows
                        // never mix with another's.
                        doc.print(new EdbDoc.Content[]{table});
                    }
                }
                return doc.getSequence();
            } catch (UTLFException ex) {
                edb.trace(ex);
                return "(ERROR)";
            }
        }
        
        static private final String WebOfScience_BGC="#ffe0c0";
        static private final String Scopus_BGC="#c0ffe0";

        public static final String Act_LookISSN="jp.ac.ixteria.edb.gui.EdbISSNPane.ISSNInfoLabel.LookISSN";
        public void showPopup(MouseEvent me) {
            // Repeats the trigger check so direct callers cannot open the menu on a plain click.
            if(!me.isPopupTrigger()) return;
            UDict dict=issnDict;
            // Without a fetched record there is nothing to list, so no menu appears until getInfo
            // has found a dictionary.
            if(dict==null) return;
            popupMaker.popupMake(me);
            // Built with false, this first item serves only as a disabled heading.
            popupMaker.popupAdd(new EdbMenu.Item(new MLText("雑誌情報を見る","Browse Journal Information"),false));
            popupMaker.popupSeparator();
            // Each ExtraID string is parsed as a UTLF id and offered to every template; one id can
            // yield several links if more than one handler accepts it.
            for(UString ur:dict.getNodeObjectList(UString.class,"ExtraID")){
                try {
                    UTLFId uid=new UTLFId(ur.getText());
                    String sid=uid.getSystemId();
                    String lid=null;
                    for(ExtraDBViewerTemplate evt:extraDBViewerTemplates){
                        // A link is added only when the handler claims the id and also gives a
                        // non-null local id, which the viewer puts into the template.
                        if(evt.idHdr.isHandlerOf(uid) && (lid=evt.idHdr.getLocalId(uid,1))!=null) popupMaker.popupAdd(new EdbMenu.Item(new ExtraDBViewer(edb,evt,lid)));
                    }
                } catch (UTLFException ex) {
                    // An id that cannot be parsed is traced and skipped, and the rest of the list
                    // is still processed.
                    edb.trace(ex);
                }
            }
            popupMaker.popupSeparator();
            // Enabled only when the stored ISSN passes the ISSN check; choosing it reaches
            // Act_LookISSN in actionPerformed below.
            popupMaker.popupAdd(new EdbMenu.Item(new MLText("ISSN="+myISSN+"収録データ","Look ISSN="+myISSN),this,ISSNInfoLabel.Act_LookISSN,TextUtility.textIsISSN(myISSN)));
            popupMaker.popupShow(me);
        }
        @Override
        public void actionPerformed(ActionEvent ae){
            switch(ae.getActionCommand()){
                case Act_LookISSN: issnContext.openPage(myISSN); break;
                default: EdbGUI.defaultActionPerformed(ae); break;
            }
        }
    }
    
    /**
     * Popup action that opens one outside catalogue page, labelled with an arrow, the catalogue
     * title and the local id.
     */
    private static class ExtraDBViewer extends EdbAction {
        String url;
        public ExtraDBViewer(EDB ec,ExtraDBViewerTemplate evt,String id){
            super(ec,new MLText(new MLText[]{new MLText("⇒ "),evt.title,new MLText(" ("+id+")")}));
            // Every "$id;" token in the template is replaced by the local id; the dollar sign is
            // escaped because replaceAll takes a regular expression.
            url=evt.urlTemplate.replaceAll("\\$id;", id);
        }
        @Override
        public void actionPerformed(ActionEvent ae) {
            // A blank result leaves the action doing nothing instead of opening an empty address.
            if(!TextUtility.textIsValid(url)) return;
            EdbFile.openURL(null,url);
        }
    }

    /**
     * Pairs a display title and an id handler, which recognises and extracts local ids, with a URL
     * template holding the $id; token.
     */
    private static class ExtraDBViewerTemplate {
        MLText title;
        String urlTemplate;
        Logistics.IdHandler idHdr;
        public ExtraDBViewerTemplate(MLText tit,Logistics.IdHandler hdr,String temp){
            title=tit;
            idHdr=hdr;
            urlTemplate=temp;
        }
    }
    
    /**
     * Array order sets the order of the catalogue links inside each ExtraID's group in the label
     * popup.
     */
    static ExtraDBViewerTemplate extraDBViewerTemplates[]={
        //ISSN
        new ExtraDBViewerTemplate(new MLText("NLM Catalog"),Miscellaneous.idHandler_NlmId,"https://www.ncbi.nlm.nih.gov/nlmcatalog/$id;")
        ,new ExtraDBViewerTemplate(new MLText("Webcat Plus刊行物"),CiNii.idHandler_NCID,"http://webcatplus.nii.ac.jp/webcatplus/details/book/ncid/NCID:$id;.html")
        ,new ExtraDBViewerTemplate(new MLText("医学中央雑誌Web"),Miscellaneous.idHandler_JAMAS_magazine_code,"http://www.jamas.or.jp/user/database/Search/detail/scode/$id;")
        ,new ExtraDBViewerTemplate(new MLText("J-STAGE"),Miscellaneous.idHandler_JSTAGE_resource_code,"https://www.jstage.jst.go.jp/browse/$id;")
        ,new ExtraDBViewerTemplate(new MLText("IEEE Xplore"),Miscellaneous.idHandler_IEEE_punumber,"http://ieeexplore.ieee.org/xpl/RecentIssue.jsp?punumber=$id;")
        ,new ExtraDBViewerTemplate(new MLText("CrossRef"),Miscellaneous.idHandler_CrossRef_ISSN,"http://www.crossref.org/titleList/?datatype=all&search=issn&journal=$id;")
        ,new ExtraDBViewerTemplate(new MLText("Wiley"),Miscellaneous.idHandler_Wiley_DOI,"http://onlinelibrary.wiley.com/journal/$id;")
        ,new ExtraDBViewerTemplate(new MLText("Scopus"),Source.idHandler,"https://www.scopus.com/source/sourceInfo.url?sourceId=$id;&origin=inward")
    };
    
}
