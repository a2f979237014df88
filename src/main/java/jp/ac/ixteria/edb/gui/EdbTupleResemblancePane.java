/*
 * Builds search conditions from a tuple's data and lists the tuples of the same table that match
 * the checked conditions. setTuple stores the tuple and starts a thread whose synchronized run
 * copies it, rebuilding the condition list only when the copy differs from the last one processed.
 * refreshResemblanceList combines the checked conditions, preferred ones first, runs egLook and
 * shows up to maxNum captions. The popup menu offers one checkbox per condition, and toggling one
 * reruns the listing on a new thread under the same lock.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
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

//類似の情報を表示するパネル
//Table内のカラム検索を行う
public class EdbTupleResemblancePane extends EdbEditorUnit implements Runnable {
    static final String TITLE="類似の情報";
    /**
     * Caps how many captions are shown; with 40 matches, 32 captions appear plus a label counting
     * the other 8.
     */
    int maxNum=32; //表示件数

    private EdbPanel myPanel=new EdbPanel();
    EdbPanel getPanel() { return myPanel; }
    EdbEditor editor;
    TitledBorder border;

    EdbTupleResemblancePane(EdbEditor e) {
	super(e);
	myPanel.setTrackWidth(true);
	myPanel.setMinimumWidth(256);
	myPanel.setBorder(border=EdbGUI.createTitledEtchedBorder(TITLE,EdbGUI.MENU_FONT));
	myPanel.addMouseListener(this);
	editor=e;
    }

    public void editorOwnerObjectChanged(Object obj) { editor.editorInnovate(); }
    public void editorOwnerDuplicateObject(Object obj) { /* DO NOTHING */ }
    public void editorOwnerRemoveObject(Object obj) { /* DO NOTHING */ }

    private EdbTuple currentTuple;
    private boolean currentTupleUpdated;
    ArrayList conditionList;
    /**
     * Every call starts a new thread, but run is synchronized, so refreshes never overlap; run
     * reads currentTuple only when it gets the lock, so a later call's tuple may be the one
     * processed.
     */
    void setTuple(EdbTuple tuple) {
	currentTuple=tuple;
	currentTupleUpdated=true;
	(new Thread(this)).start();
    }

    /**
     * One selectable search condition: checked decides whether it is applied, and prefer puts it
     * ahead of the unpreferred ones in the table condition.
     */
    class Condition {
	String caption="(no caption)";
	EdbColumnCondition ccon;
	boolean checked=false;
	boolean prefer=false;
	Condition(String cap,EdbColumnCondition cc,boolean pref,boolean chk) {
	    caption=cap;
	    ccon=cc;
	    prefer=pref;
	    checked=chk;
	}
	EdbColumnCondition getColumnCondition() { return ccon; }
    };

    // テキスト型カラムの類似検索テキストの作成補助関数
    private Condition datumToTextCondition(EdbDatum datum,boolean prefer,boolean use) {
	// Collects the English text, its word-reversed form when that differs, the Japanese text and
	// the pronunciation as regex values; returns null when none is valid, so callers add nothing.
	EdbColumn ci=datum.getColumn();
	EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(ci);
	String cap="";
	if(datum.EnglishIsValid()) {
	    String s=datum.getEnglish();
	    cc.addValue(EdbText.toRegexText(s));
	    String r=EdbText.reverseWords(s);
	    if(!r.equals(s)) cc.addValue(EdbText.toRegexText(r));
	}
	if(datum.JapaneseIsValid()) cc.addValue(EdbText.toRegexText(datum.getJapanese()));
	if(datum.PronounceIsValid()) cc.addValue(EdbText.toRegexText(datum.getPronounce()));
	cap=datum.makeCaption();
	if(cc.valueSize()>0) return new Condition(
		      "["+ci.getName()+"] = \""+cap+"\" (テキスト)",
		      cc,prefer,use);
	return null;
    }

    // datumのリストからConditionのリストcListを作成する．
    private void makeConditionList(EdbTuple tuple,ArrayList cList,boolean use) {
	// Carries state into the callbacks through getContext: clist holds the XNs of columns mapped
	// to the "person" table, conditions is the caller's list, and pcolumn counts data from those
	// columns.
	class TCD_cbd {
	    ArrayList clist=new ArrayList();
	    ArrayList conditions;
	    boolean use;
	    int pcolumn=0;
	}
	TCD_cbd cbd=new TCD_cbd();
	cbd.conditions=cList;
	cbd.use=use;
	// The column pass must run before the datum pass, because the datum callback decides person
	// handling by looking in clist.
	tuple.getTable().columnCallback(new EdbTable.ColumnCallbackListener(cbd) {
		public boolean callback(EdbColumn ci) {
		    for(EdbMaplookup map=ci.getFirstMaplookup();map!=null;map=map.next()) {
			if(map.getMappingTable().getXN().equals("person")) {
			    ((TCD_cbd)getContext()).clist.add(ci.getXN());
			    break;
			}
		    }
		    return true;
		}
	    });
	tuple.TCDCallback(new EdbTuple.TCDCallbackListener(cbd) {
		public boolean callback(EdbDatum datum) {
		    TCD_cbd cbd=(TCD_cbd)getContext();
		    String cap="";
		    EdbColumn ci=datum.getColumn();
		    // A usable date matches its whole year, from EdbDate(y,0,0) to EdbDate(y,99,99); for
		    // 2010 the caption reads "2010年", and it is preferred.
		    if(ci.getTypeName().equals("DATE")) {
			EdbDate date=datum.getDate();
			if(date.isUsable()) {
			    cbd.conditions.add(new Condition(
				  "["+ci.getName()+"] = "+date.year()+"年",
				  EdbColumnCondition.createCondition(ci,
					  new EdbDate(date.year(),0,0),new EdbDate(date.year(),99,99)),
					      true,cbd.use));
			}
		    } else if(cbd.clist.contains(datum.getXN())) { // 人物の指定がある場合
			if(datum.EIDisValid()) {
			    EdbPerson person=getEDB().getPerson(datum.getEID());
			    EdbColumnCondition cc;
			    // An unknown person can only be matched by EID; a known one gets a regex condition
			    // holding the EID and every valid name form.
			    if(person==null) {
				cc=EdbColumnCondition.createCondition(datum.getColumn());
				cc.addValue(new EdbEID(datum.getEID()));
			    } else {
				cc=EdbColumnCondition.createRegexCondition(datum.getColumn());
				String en=person.getNameEnglish();
				String ja=person.getNameJapanese();
				String pr=person.getNamePronounce();
				cc.addValue(new EdbEID(datum.getEID()));
				if(EdbText.isValid(en)) {
				    cc.addValue(EdbText.toRegexText(en));
				    String r=EdbText.reverseWords(en);
				    if(!r.equals(en)) cc.addValue(EdbText.toRegexText(r));
				}
				if(EdbText.isValid(ja)) cc.addValue(EdbText.toRegexText(ja));
				if(EdbText.isValid(pr)) cc.addValue(EdbText.toRegexText(pr));
			    }
			    cap=getEDB().makeCaption(datum.getEID());
			    if(cc.valueSize()>0) cbd.conditions.add(new Condition(
				      "["+ci.getName()+"] = \""+cap+"\" (テキスト)",
				      cc,false,cbd.use));
			} else {
			    Condition cond=datumToTextCondition(datum,false,cbd.use);
			    if(cond!=null) cbd.conditions.add(cond);
			}
			// Counted for each person-column datum, whether or not a condition was added, so the
			// fallback below is skipped.
			cbd.pcolumn++;
		    }
		    else if(ci.captionMode()==1 && !datum.EIDisValid()) { // テキストカラム
			Condition cond=datumToTextCondition(datum,false,false);
			if(cond!=null) cbd.conditions.add(cond);
		    }
		    // Any datum with an EID also gets a preferred, unchecked reference condition, so a
		    // person datum with an EID yields two conditions.
		    if(datum.EIDisValid()) {
			// 参照を含む行を検索するためのConditionの作成 
			EdbColumnCondition cc=EdbColumnCondition.createCondition(datum.getColumn(),
				  new EdbEID(datum.getEID()));
			cap=getEDB().makeCaption(datum.getEID());
			cbd.conditions.add(new Condition(
			      "["+ci.getName()+"] = ["+cap+"] (参照)",
			      cc,true,false));
		    }
		    return true;
		}
	    });
	// With no person-column data and use true, every condition in cList is checked, including the
	// reference ones added unchecked.
	if(cbd.pcolumn==0&&cbd.use) {
	    int size=cList.size();
	    for(int i=0;i<size;i++) ((Condition)cList.get(i)).checked=true;
	}
    }

    /**
     * For a person tuple with a valid one-line name, a checked regex condition on its CAP column
     * is added first.
     */
    private void refreshPane(EdbTuple tuple) {
	if(currentTuple==null) return;
	ArrayList cList=new ArrayList();
	boolean date_use=true;
	if(tuple.isPerson()) {
	    String s=((EdbPerson)tuple).getName();
	    s=EdbText.makeOneLine(s);
	    if(EdbText.isValid(s)) { // 氏名による検索条件の作成 
		EdbColumnCondition cc=EdbColumnCondition.createRegexCondition(
			     tuple.getTable(),"CAP",EdbText.toRegexCaption(s));
		cList.add(new Condition("氏名 ("+s+")",cc,false,true));
		date_use=false;
	    }
	}
	// use is true only when no name condition was added, so otherwise the column conditions start
	// unchecked.
	makeConditionList(tuple,cList,cList.size()==0);
	conditionList=cList;
	refreshResemblanceList(tuple);
    }

    void refreshResemblanceList(EdbTuple tuple) {
	myPanel.removeAll();
	// The title shows "(checking)" while the lookup runs.
	border.setTitle(TITLE+" (checking)");
	myPanel.revalidate();
	myPanel.repaint();

	ArrayList cList=conditionList;
	EdbTableCondition tcon=new EdbTableCondition(tuple.getTable());
	// Two passes place checked preferred conditions before the other checked ones, keeping list
	// order within each group.
	if(conditionList!=null) {
	    int size=cList.size();
	    for(int i=0;i<size;i++) {
		Condition con=((Condition)cList.get(i));
		if(con.checked&&con.prefer) /* prefer指定の条件を先に追加 */ tcon.addCondition(con.getColumnCondition());
	    }
	    for(int i=0;i<size;i++) {
		Condition con=((Condition)cList.get(i));
		if(con.checked&&!con.prefer) tcon.addCondition(con.getColumnCondition());
	    }
	}
	// With nothing checked no lookup is made.
	if(tcon.size()==0) {
	    border.setTitle(TITLE+" (no checking)");
	    myPanel.add(0,0,new EdbLabel("(no checking)",EdbGUI.MEDIUM_FONT));
	    return;
	}

	// Only a tuple with a valid EID gets the extra EID condition, wrapped through applyLogic with
	// 0.
	if(EDB.EIDisValid(tuple.getEID()))
	    tcon.addCondition(EdbCondition.applyLogic(
				      getEDB(),0,
				      EdbColumnCondition.createCondition(tuple.getTable(),"EID",new EdbEID(tuple.getEID()))));

	EdbCatalogue ca_tuple=getEDB().egLook(tcon);
	int rsize=ca_tuple.size();

	if(rsize==0) {
	    border.setTitle(TITLE+" (なし)");
	    myPanel.add(0,0,new EdbLabel("(なし)",EdbGUI.MEDIUM_FONT));
	    return;
	}
 	border.setTitle(TITLE+" ("+rsize+"件)");
	// The row index follows i, so a result with an invalid EID leaves its row empty.
	for(int i=0;i<rsize && i<maxNum;i++) {
	    int eid=ca_tuple.getEID(i);
	    if(EDB.EIDisValid(eid)) {
		EdbCaptionPane co=new EdbCaptionPane(getBrowser(),eid);
		co.setSmall(true);
		myPanel.add(i,0,1.0,co.getPanel());
	    }
	}
	// For rsize 40 the label sits at row 32 and reads "(他8件)".
	if(rsize>maxNum) myPanel.add(maxNum,0,new EdbLabel("(他"+(rsize-maxNum)+"件)",EdbGUI.MEDIUM_FONT));
    }

    private EdbTuple processedTuple;
    /**
     * Compares a duplicate, not currentTuple itself, so later changes to currentTuple do not alter
     * processedTuple; an equivalent tuple only repaints.
     */
    public synchronized void run() {
	EdbTuple tuple=currentTuple.duplicate();
	if(processedTuple==null || !tuple.equivalents(processedTuple)) {
	    processedTuple=tuple;
	    refreshPane(tuple);
	}
	myPanel.repaint();
	myPanel.revalidate();
    }
    void show() {
	myPanel.revalidate();
    }

    /**
     * Popup checkbox bound to one Condition, starting in its checked state.
     */
    class CheckedItem extends JCheckBoxMenuItem implements ChangeListener {
	EdbTupleResemblancePane pane;
	Condition condition;
	CheckedItem(EdbTupleResemblancePane p,Condition con) {
	    super(con.caption,con.checked);
	    pane=p;
	    condition=con;
	    setFont(EdbGUI.MENU_FONT);
	    addChangeListener(this);
	}
	public void stateChanged(ChangeEvent ce) {
	    boolean st=getState();
	    // Swing sends change events for rollover and arming too, so only a real toggle triggers a
	    // refresh.
	    if(condition.checked!=st) {
		condition.checked=st;
		(new Thread(new Runnable() {
		    public void run() {
			// Locks the pane so this refresh cannot run alongside run or another toggle.
			synchronized(EdbTupleResemblancePane.this) {
			    if(processedTuple!=null) refreshResemblanceList(processedTuple);
			    myPanel.repaint();
			}
		    }
		})).start();
	    }
	}
    }
    /* MouseListener support */
    public void mouseClicked(MouseEvent e) { editor.registEditorObject(null); }
    /**
     * Builds the menu from conditionList as it stands now; before the first refresh it has no
     * condition items.
     */
    private void mousePopupShow(MouseEvent e) {
	EdbBrowser browser=getBrowser();
	browser.popupMake(e);
	ArrayList list=conditionList;
	if(list!=null) {
	    int size=list.size();
	    for(int i=0;i<size;i++)
		browser.popupAdd(new CheckedItem(this,(Condition)list.get(i)));
	}
	browser.popupShow(e);
    }
    /**
     * The popup trigger is tested on both press and release because platforms differ on which
     * event carries it.
     */
    public void mousePressed(MouseEvent e) {
	if(e.isPopupTrigger()) mousePopupShow(e);
    }
    public void mouseReleased(MouseEvent e) { if(e.isPopupTrigger()) mousePopupShow(e); }
    public void mouseEntered(MouseEvent e) {
	EdbCursor.setHandCursor(e);
	EdbGUI.clearAssistanceMessage();
	EdbGUI.showAssistanceMessage(TITLE+"を表示するパネルです．");
	if(conditionList!=null && conditionList.size()>0)
	    EdbGUI.showAssistanceMessage("ポップアップメニューが表示されます．");
    }
    public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }
}
