/*
 * Shows records that resemble the tuple being edited and lets the user pick which similarity
 * conditions drive the search. setTuple stores the tuple and starts a thread running run(), which
 * copies it and, only when the copy differs from the last processed one, rebuilds the condition
 * list through refreshPane and makeConditionList and then searches through refreshResemblanceList.
 * Conditions come from a person's name, date years, person-referencing columns, caption columns
 * and EID references. The popup lists them as check items, and toggling one re-runs only the
 * search on processedTuple, in a new thread synchronized on the pane. At most maxNum hits are
 * drawn, followed by a label counting the rest.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * 編集中のタプルに類似する情報を表示するパネル
 * <P>
 * ポップアップメニューに表示される条件一覧で、
 * 各々の条件について使用するか否かの切替が可能である。
 * 条件を変更した場合は、改めて類似の情報の検索・表示を行う。
 */
@SuppressWarnings("serial")
public class EdbTupleResemblancePane extends EdbEditorUnit
    implements Runnable
{
    static final String TITLE="類似の情報";
    /**
     * Upper bound on hits drawn: with 40 hits, 32 caption objects are added, then the label
     * "(他8件)".
     */
    int maxNum=32;
    private JPanel myPanel=new JPanel(new GridBagLayout());
    EdbEditor editor;
    TitledBorder border;

    @Override
    public void editorOwnerObjectChanged(Object obj){
        // Any change reported by the owner is forwarded to the editor; duplicate and remove
        // notifications are ignored.
        editor.editorInnovate();
    }
    @Override
    public void editorOwnerDuplicateObject(Object obj){
    }
    @Override
    public void editorOwnerRemoveObject(Object obj){
    }

    /**
     *パネルのインスタンスを返す
     */
    JPanel getPanel(){ return myPanel; }

    /**
     * コンストラクタ
     */
    EdbTupleResemblancePane(EdbEditor e)
    {
        super(e);
        myPanel.setOpaque(false);
        // The border is kept in a field so the search can later retitle it with its status or hit
        // count.
        myPanel.setBorder(border=EdbGUI.createTitledEtchedBorder(TITLE,EdbGUI.MENU_FONT));
        // The pane is its own mouse listener, which is how the condition popup and the assistance
        // messages are reached.
        myPanel.addMouseListener(this);
        editor=e;
    }

    ////////////////////////////////////////////////////////////////
    //類似条件処理
    private EdbTuple currentTuple; // 表示すべき最新のタプル
    private boolean currentTupleUpdated;
    /**
     * Replaced as a whole by refreshPane and read by the search and the popup; it is null until
     * the first refresh.
     */
    ArrayList conditionList;
    void setTuple(EdbTuple tuple)
    {
        currentTuple=tuple;
        currentTupleUpdated=true;
        // Each call starts a new thread, and run is synchronized, so the threads run one at a
        // time. Each thread reads currentTuple when it runs, so an earlier thread may already
        // process a later tuple, and later threads then find it equivalent and skip the rebuild.
        new Thread(this).start();
    }

    ////////////////////////////////////////////////////////////////
    // 類似検索の条件単位
    class Condition
    {
        String caption="(no caption)";
        EdbColumnCondition ccon;
        /**
         * checked decides whether the condition takes part in the search.
         */
        boolean checked=false;
        /**
         * Preferred conditions are added to the table condition before all non-preferred ones.
         */
        boolean prefer=false;
        Condition(String cap,EdbColumnCondition cc,boolean pref,boolean chk)
        {
            caption=cap;
            ccon=cc;
            prefer=pref;
            checked=chk;
        }
        EdbColumnCondition getColumnCondition(){ return ccon; }
    }
    //EdbDatum(Text)からEdbColumnCondition(Regex)による条件を生成する
    private Condition datumToTextCondition(EdbDatum datum,boolean prefer,boolean use)
    {
        EdbColumn ci=datum.getColumn();
        EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(ci);
        String cap="";
        if (datum.EnglishIsValid()){
            String s=datum.getEnglish();
            cc.addValue(EdbText.toRegexText(s));
            String r=EdbText.reverseWords(s);
            if (!r.equals(s)) cc.addValue(EdbText.toRegexText(r));
            }
        if (datum.JapaneseIsValid()) cc.addValue(EdbText.toRegexText(datum.getJapanese()));
        if (datum.PronounceIsValid()) cc.addValue(EdbText.toRegexText(datum.getPronounce()));
        cap=datum.makeCaption();
        // The "(テキスト)" suffix marks a text match, as opposed to the "(参照)" reference conditions.
        if (cc.valueSize()>0) return new Condition("["+ci.getName()+"] = \""+cap+"\" (テキスト)",cc,prefer,use);
        return null;
    }
    
    //タプルの各データから類似条件の一覧を作成
    private void makeConditionList(EdbTuple tuple,ArrayList cList,boolean use)
    {
        //
        //person表を参照する列のXNリスト作成
        //
        final TCD_cbd cbd=new TCD_cbd();
        cbd.conditions=cList;
        cbd.use=use;
        tuple.getTable().columnCallback(new EdbTable.ColumnCallbackListener(cbd){
                @Override
                public boolean callback(EdbColumn ci){
                    ArrayList lm=ci.getMaplookups();
                    if (lm==null) return true;
                    Iterator it=lm.iterator();
                    while (it.hasNext()){
                        EdbMaplookup map=(EdbMaplookup)it.next();
                        if (map.getMappingTable().getXN().equals("person")){
                            ((TCD_cbd)getData()).clist.add(ci.getXN());
                            // One person mapping is enough to mark the column, and stopping here
                            // keeps its XN from being added twice.
                            break;
                            }
                        }
                    return true;
                }
            });
        //
        //各データから条件生成
        //
        tuple.TCDCallback(new EdbTuple.TCDCallbackListener(cbd){
                @Override
                public boolean callback(EdbDatum datum){
                    TCD_cbd cbd=(TCD_cbd)getData();
                    String cap="";
                    EdbColumn ci=datum.getColumn();
                    if (ci.getTypeName().equals("DATE")){
                        EdbDate date=datum.getDate();
                        if (date.isUsable()){
                            // Spans months and days 0 through 99 of the same year, so a date of
                            // 2010-06-15 yields a condition that any 2010 date satisfies. It is
                            // preferred and follows use.
                            cbd.conditions.add(new Condition("["+ci.getName()+"] = "+date.year()+"年",EdbColumnCondition.createCondition(ci,new EdbDate(date.year(),0,0),new EdbDate(date.year(),99,99)),true,cbd.use));
                        }
                    }
                    else if (cbd.clist.contains(datum.getXN())){
                        if (datum.EIDisValid()){
                            // When no person record is found for the EID, the condition matches
                            // the EID alone; otherwise it also matches the person's names as
                            // regexes.
                            EdbPerson person=EdbTupleResemblancePane.this.getEDB().getPerson(datum.getEID());
                            EdbColumnCondition cc;
                            if (person==null){
                                // 人物情報が得られない場合、EID条件
                                cc=EdbColumnCondition.createCondition(datum.getColumn());
                                cc.addValue(new EdbEID(datum.getEID()));
                            }
                            else{
                                // 人物情報が得られる場合、EIDと氏名での条件
                                cc=EdbColumnCondition.createRegexCondition(datum.getColumn());
                                String en=person.getNameEnglish();
                                String ja=person.getNameJapanese();
                                String pr=person.getNamePronounce();
                                cc.addValue(new EdbEID(datum.getEID()));
                                if (EdbText.isValid(en)){
                                    cc.addValue(EdbText.toRegexText(en));
                                    String r=EdbText.reverseWords(en);
                                    if (!r.equals(en)) cc.addValue(EdbText.toRegexText(r));
                                }
                                if (EdbText.isValid(ja)) cc.addValue(EdbText.toRegexText(ja));
                                if (EdbText.isValid(pr)) cc.addValue(EdbText.toRegexText(pr));
                            }
                            cap=EdbTupleResemblancePane.this.getEDB().makeCaption(datum.getEID());
                            // In the EID-only branch the EID value is always added, so this check
                            // matters only for the name branch.
                            if (cc.valueSize()>0) cbd.conditions.add(new Condition("["+ci.getName()+"] = \""+cap+"\" (テキスト)",cc,false,cbd.use));
                        }
                        else{
                            Condition cond=datumToTextCondition(datum,false,cbd.use);
                            if (cond!=null) cbd.conditions.add(cond);
                        }
                        // Counts every person-referencing datum, whether or not it produced a
                        // condition; refreshPane's auto-check depends on this count.
                        cbd.pcolumn++;
                    }
                    else if (ci.captionMode()==1 && !datum.EIDisValid()){
                        //EIDが未設定の見出し列
                        Condition cond=datumToTextCondition(datum,false,false);
                        if (cond!=null) cbd.conditions.add(cond);
                    }
                    // 参照条件の追加
                    if (datum.EIDisValid()){
                        // Every datum with a valid EID also gets a preferred reference condition,
                        // starting unchecked. A person column with an EID therefore yields two
                        // conditions.
                        EdbColumnCondition cc=EdbColumnCondition.createCondition(datum.getColumn(),new EdbEID(datum.getEID()));
                        cap=EdbTupleResemblancePane.this.getEDB().makeCaption(datum.getEID());
                        cbd.conditions.add(new Condition("["+ci.getName()+"] = ["+cap+"] (参照)",cc,true,false));
                    }
                    return true;
                }
            });
        // Only when no person-referencing datum exists and use is true: every condition is checked
        // here, including the reference ones created unchecked.
        if (cbd.pcolumn==0 && cbd.use){
            //person表を参照する列がない場合は、すべての条件を選択済みとする
            int size=cList.size();
            for (int i=0;i<size;i++){
                Condition cond=(Condition)cList.get(i);
                cond.checked=true;
            }
        }
    }
    /**
     * Shared state for the two callbacks: the person-column XNs, the target list, the default
     * checked state and the person-datum count.
     */
    static class TCD_cbd
    {
        ArrayList clist=new ArrayList();
        ArrayList conditions;
        boolean use;
        int pcolumn=0;
    }

    /**
     * For a person tuple with a valid one-line name, a checked regex condition on CAP comes first.
     * The rest are then built with use false, so they start unchecked.
     */
    private void refreshPane(EdbTuple tuple)
    {
        if (currentTuple==null) return;
        ArrayList cList=new ArrayList();
        boolean date_use=true;
        if (tuple.isPerson()){
            String s=((EdbPerson)tuple).getName();
            //対象が個人情報の場合、氏名による条件を生成
            s=EdbText.makeOneLine(s);
            if (EdbText.isValid(s)){
                EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(tuple.getTable(),"CAP",EdbText.toRegexCaption(s));
                cList.add(new Condition("氏名 ("+s+")",cc,false,true));
                date_use=false;
            }
        }
        //タプル項目による類似条件一覧の作成
        makeConditionList(tuple,cList,cList.size()==0);
        // Published only after the list is fully built, so the popup sees either the old list or
        // the complete new one.
        conditionList=cList;
        //編集中のタプルに対して類似情報を検索
        refreshResemblanceList(tuple);
    }
    /**
     *選択された条件で類似の情報を検索して表示する
     */
    void refreshResemblanceList(EdbTuple tuple)
    {
        // Clears the old results and shows "(checking)" before the search starts.
        myPanel.removeAll();
        border.setTitle(TITLE+" (checking)");
        myPanel.revalidate();
        myPanel.repaint();
        ArrayList cList=conditionList;
        //検索条件の作成（優先条件を先に追加）
        EdbTableCondition tcon=new EdbTableCondition(tuple.getTable());
        // Two passes keep preferred conditions ahead of the others, each pass in list order.
        if (conditionList!=null){
            int size=cList.size();
            for (int i=0;i<size;i++){
                Condition con=(Condition)cList.get(i);
                if (con.checked && con.prefer) tcon.addCondition(con.getColumnCondition());
                }
            for (int i=0;i<size;i++){
                Condition con=(Condition)cList.get(i);
                if (con.checked && !con.prefer) tcon.addCondition(con.getColumnCondition());
                }
        }
        // With nothing checked, no query is run and "(no checking)" is shown instead.
        if (tcon.size()==0){
            border.setTitle(TITLE+" (no checking)");
            JLabel l;
            EdbGUI.addGridBag(myPanel,0,0,l=new JLabel("(no checking)"));
            l.setFont(EdbGUI.MEDIUM_FONT);
            return;
        }
        //検索
        if (EDB.EIDisValid(tuple.getEID())){
            // Only a tuple with a valid EID, that is, an already stored one, gets this extra
            // condition on its own EID.
            tcon.addCondition(EdbCondition.applyLogic(getEDB(),0,EdbColumnCondition.createCondition(tuple.getTable(),"EID",new EdbEID(tuple.getEID()))));
        }
        EdbCatalogue ca_tuple=getEDB().egLook(tcon);
        int rsize=ca_tuple.size();
        if (rsize==0){
            border.setTitle(TITLE+" (なし)");
            JLabel l;
            EdbGUI.addGridBag(myPanel,0,0,l=new JLabel("(なし)"));
            l.setFont(EdbGUI.MEDIUM_FONT);
            return;
        }
        //結果の表示
        border.setTitle(TITLE+" ("+rsize+"件)");
        // Grid column i follows the hit index, so a hit with an invalid EID leaves a gap rather
        // than shifting later hits.
        for (int i=0;i<rsize && i<maxNum;i++){
            int eid=ca_tuple.getEID(i);
            if (EDB.EIDisValid(eid)){
                EdbCaptionObject co=new EdbCaptionObject(getBrowser(),eid);
                co.setSmall(true);
                EdbGUI.addGridBag(myPanel,i,0,1.0,co.getPanel());
            }
        }
        if (rsize>maxNum){
            JLabel l;
            // The overflow label takes the grid slot just after the last drawn hit.
            EdbGUI.addGridBag(myPanel,maxNum,0,l=new JLabel("(他"+(rsize-maxNum)+"件)"));
            l.setFont(EdbGUI.MEDIUM_FONT);
        }
    }

    @Override
    public synchronized void run()
    {
        // A copy is processed, so later edits to currentTuple cannot change the snapshot being
        // searched or compared.
        EdbTuple tuple=currentTuple.duplicate();
        if (processedTuple==null || !tuple.equivalents(processedTuple)){
            processedTuple=tuple;
            refreshPane(tuple);
        }
        // Repainting happens even when the rebuild is skipped.
        myPanel.repaint();
        myPanel.revalidate();
    }
    /**
     * The last snapshot that was searched; the popup check items re-run the search on it.
     */
    private EdbTuple processedTuple;

    void show()
    {
        myPanel.revalidate();
    }
    //////////////////////////////////////////////////////////////
    //ポップアップする条件メニュー項目
    class CheckedItem extends JCheckBoxMenuItem implements ChangeListener
    {
        EdbTupleResemblancePane pane;
        Condition condition;
        CheckedItem(EdbTupleResemblancePane p,Condition con){
            super(con.caption,con.checked);
            pane=p;
            condition=con;
            setFont(EdbGUI.MENU_FONT);
            addChangeListener(this);
        } 
        @Override
        public void stateChanged(ChangeEvent ce){
            boolean st=getState();
            // Change events also fire for state that leaves the selection unchanged, so only a
            // real flip of the check state triggers a new search.
            if (condition.checked!=st){
                condition.checked=st;
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        // Locks the outer pane so this search cannot interleave with run() or with
                        // another toggle.
                        synchronized(EdbTupleResemblancePane.this){
                            if (processedTuple!=null){
                                refreshResemblanceList(processedTuple);
                            }
                            myPanel.repaint();
                        }
                    }
                }).start();
            }
        }
    }

    //////////////////////////////////////////////////////////////
    //マウス操作
    @Override
    public void mouseClicked(MouseEvent e){
        editor.registEditorObject(null);
    }
    /**
     * A new popup is built on each trigger. Its items wrap the same Condition objects, so toggling
     * an item edits conditionList directly.
     */
    private void mousePopupShow(MouseEvent e){
        EdbBrowser browser=getBrowser();
        browser.popupMake(e);
        ArrayList list=conditionList;
        if (list!=null){
            int size=list.size();
            for (int i=0;i<size;i++){
                browser.popupAdd(new CheckedItem(this,(Condition)list.get(i)));
            } 
        }
        browser.popupShow(e);
    }
    @Override
    public void mousePressed(MouseEvent e){
        // The popup trigger arrives on press on some platforms and on release on others, so both
        // events are checked.
        if (e.isPopupTrigger()) mousePopupShow(e);
    }
    @Override
    public void mouseReleased(MouseEvent e){
        if (e.isPopupTrigger()) mousePopupShow(e);
    }
    @Override
    public void mouseEntered(MouseEvent e){
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage("類似の情報を表示するパネルです．");
        // The popup hint is shown only when there are conditions to list.
        if (conditionList!=null && conditionList.size()>0)
            EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
    }
    @Override
    public void mouseExited(MouseEvent e){
        EdbCursor.setNormalCursor(e);
    }
}
