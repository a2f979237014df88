/*
 * Reads the sheet named "集計" row by row into per-person evaluation records indexed by EID and by
 * personal number, and supplies table rows that copy, sum, average and render those records. ESF
 * holds one score with the count of values behind it and an empty flag, ESV bundles a person's
 * identity fields with six ESF scores, and RD_EvalSheet wraps an ESV for ErdTable. Summing adds
 * scores and counts field by field, and averaging then divides each score by its own count, so
 * blank fields do not pull averages down. The two maps are filled only by load.
 */
package jp.ac.ixteria.edb.erd;

import java.io.IOException;
import java.util.HashMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;

public class ErdEvalSheet {
    /**
     * One score: count is 1 once a valid value is set, and empty stays true until a valid value is
     * set or summed in.
     */
    static class ESF{ // ESValue Field
	int count = 0;
	boolean empty = true;
	double value;
	/**
	 * Invalid text leaves the field untouched, so a blank cell keeps count 0 and empty true.
	 */
	public void set(String text){
	    if(TextUtility.textIsValid(text)){
		count = 1;
		empty = false;
		value = TextUtility.textToReal(text);
	    }
	}
	public void copyFrom(final ESF v){
	    count = v.count;
	    empty = v.empty;
	    value = v.value;
	}
	public void accumulate(final ESF v){
	    count += v.count;
	    // The sum is empty only while both sides are empty.
	    empty = empty && v.empty;
	    value += v.value;
	}
	public void average(){
	    // A count of 0 leaves value unchanged; for example, summing 3 and 5 gives count 2 and
	    // value 8, which averages to 4.
	    if(count>0) value /= (double)count;
	}
    }
    static class ESV{
	EdbEID eid = EdbEID.NULL;
	String aituid;
	String pin;
	String name;
	boolean youth;
	String affiliation;
	String title;
	boolean objective;
	boolean exist;
	ESF v_education = new ESF();
	ESF v_research = new ESF();
	ESF v_social_contribution = new ESF();
	ESF v_management = new ESF();
	ESF v_support = new ESF();
	ESF v_diagnosis = new ESF();
	public void copyFrom(final ESV v){
	    eid = v.eid;
	    aituid = v.aituid;
	    pin = v.pin;
	    name = v.name;
	    youth = v.youth;
	    affiliation = v.affiliation;
	    title = v.title;
	    objective = v.objective;
	    exist = v.exist;
	    v_education.copyFrom(v.v_education);
	    v_research.copyFrom(v.v_research);
	    v_social_contribution.copyFrom(v.v_social_contribution);
	    v_management.copyFrom(v.v_management);
	    v_support.copyFrom(v.v_support);
	    v_diagnosis.copyFrom(v.v_diagnosis);
	}
	public void accumulate(final ESV v){
	    // exist becomes true if any summed record was submitted; identity fields such as eid and
	    // name keep the receiver's values.
	    if(v.exist) exist = true;
	    v_education.accumulate(v.v_education);
	    v_research.accumulate(v.v_research);
	    v_social_contribution.accumulate(v.v_social_contribution);
	    v_management.accumulate(v.v_management);
	    v_support.accumulate(v.v_support);
	    v_diagnosis.accumulate(v.v_diagnosis);
	}
	// each field is averaged over its own count; num is not used
	public void divideBy(final double num){
	    for(ESF v : new ESF[]{v_education,v_research,v_social_contribution,v_management,v_support,v_diagnosis}) v.average();
	}
    }
    /**
     * Returns the cell text, or dv when the column is absent from the row or the cell is null.
     */
    private static String getESValue(final USS.USheet us,final USS.URow ur,final String name,final String dv){
	UObject uo = ur.getValue(us,name);
	return uo!=null && !uo.isNull() ? uo.getText() : dv;
    }
    /**
     * Same lookup, but parses the cell text as a real number; dv is used only for an absent or
     * null cell.
     */
    private static double getESValue(final USS.USheet us,final USS.URow ur,final String name,final double dv){
	UObject uo = ur.getValue(us,name);
	return uo!=null && !uo.isNull() ? TextUtility.textToReal(uo.getText()) : dv;
    }
    HashMap<EdbEID,ESV> m_eid_to_esvalue = new HashMap<EdbEID,ESV>();
    HashMap<String,ESV> m_pin_to_esvalue = new HashMap<String,ESV>();
    public boolean load(USS uss) throws UTLFException, IOException{
	final USS.USheet usheet = uss.getSheet("集計");
	if(usheet==null) return false;
	for(USS.URow urow : usheet.getRows()){
	    ESV esv = new ESV();
	    {
		String s = getESValue(usheet, urow, "EID", "");
		// Rows without a valid EID are skipped, so they reach neither map.
		if(!TextUtility.textIsValid(s)) continue;
		esv.eid = new EdbEID(TextUtility.textToInteger(s)); 
	    }
	    esv.aituid = getESValue(usheet, urow, "AIT", "");
	    esv.pin = getESValue(usheet, urow, "個人番号", "");
	    esv.name = getESValue(usheet, urow, "氏名", "");
	    // youth is true only when the cell reads exactly "若手"; any other text or a blank cell
	    // means not youth.
	    esv.youth = "若手".equals(getESValue(usheet, urow, "年齢", ""));
	    esv.affiliation = getESValue(usheet, urow, "所属", "");
	    esv.title = getESValue(usheet, urow, "職名", "");
	    // objective is true when the "対象外" cell is blank, so any text there marks the person as
	    // excluded.
	    esv.objective = !TextUtility.textIsValid(getESValue(usheet, urow, "対象外", ""));
	    esv.exist = "有".equals(getESValue(usheet, urow, "提出", ""));
	    // For a submitted report a missing score reads as "0", which counts as a real zero (count
	    // 1); without a submission it reads as "", which leaves the field empty.
	    final String default_value = esv.exist?"0":"";
	    esv.v_education.set(getESValue(usheet, urow, "(1) 教育", default_value));
	    esv.v_research.set(getESValue(usheet, urow, "(2) 研究", default_value));
	    esv.v_social_contribution.set(getESValue(usheet, urow, "(3) 社会貢献", default_value));
	    esv.v_management.set(getESValue(usheet, urow, "(4) 組織運営", default_value));
	    esv.v_support.set(getESValue(usheet, urow, "(5) 支援業務", default_value));
	    esv.v_diagnosis.set(getESValue(usheet, urow, "(6) 診療活動", default_value));
	    // A later row with the same EID replaces the earlier one.
	    m_eid_to_esvalue.put(esv.eid, esv);
	    // Only rows with a valid personal number are indexed by it; for duplicates the last row
	    // wins.
	    if(TextUtility.textIsValid(esv.pin)) m_pin_to_esvalue.put(esv.pin, esv);
	}
	return true;
    }
    /**
     * Nine columns: three centred status columns, then six right-aligned scores in the same order
     * createCells emits them.
     */
    private static ErdTable.ColumnDescription[] evalsheetColumns = new ErdTable.ColumnDescription[]{
	new ErdTable.ColumnDescription("教員業績(年齢)","教員業績報告書の年齢区分","教員業績報告書",EdbDoc.TextAlign.Center),
	new ErdTable.ColumnDescription("教員業績(対象外)","教員業績報告書の対象の是非","教員業績報告書",EdbDoc.TextAlign.Center),
	new ErdTable.ColumnDescription("教員業績(提出)","教員業績報告書の提出の有無","教員業績報告書",EdbDoc.TextAlign.Center),
	
	new ErdTable.ColumnDescription("教員業績(教育)","教員業績報告書の教育のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
	new ErdTable.ColumnDescription("教員業績(研究)","教員業績報告書の研究のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
	new ErdTable.ColumnDescription("教員業績(社会貢献)","教員業績報告書の社会貢献のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
	new ErdTable.ColumnDescription("教員業績(組織運営)","教員業績報告書の組織運営のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
	new ErdTable.ColumnDescription("教員業績(支援業務)","教員業績報告書の支援業務のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
	new ErdTable.ColumnDescription("教員業績(診療活動)","教員業績報告書の診療活動のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
    };
    static class RD_EvalSheet extends ErdTable.RowData<RD_EvalSheet>{
	ESV value = new ESV();
	void copyFrom(final ESV v){ value.copyFrom(v); }
	@Override
	void copyFrom(final RD_EvalSheet rd){ value.copyFrom(rd.value); }
	RD_EvalSheet duplicate(){ final RD_EvalSheet r = new RD_EvalSheet(); r.copyFrom(this); return r; }
	@Override
	void accumulate(final RD_EvalSheet r){ value.accumulate(r.value); }
	@Override
	void divideBy(final double num){ value.divideBy(num); }
	@Override
	EdbDoc.Container createCells(){
	    final EdbDoc.Container container = new EdbDoc.Container();
	    // A record built only by summing keeps its initial eid, so its three status cells come out
	    // blank.
	    if(value.eid.isValid()){
		container.add(EdbDoc.createCell(value.youth?"若手":"シニア",EdbDoc.TextAlign.Center));
		// objective true means the person is not excluded, so the "対象外" column shows "無".
		container.add(EdbDoc.createCell(value.objective?"無":"有",EdbDoc.TextAlign.Center));
		container.add(EdbDoc.createCell(value.exist?"有":"無",EdbDoc.TextAlign.Center));
	    }else{
		container.add(EdbDoc.createCell());
		container.add(EdbDoc.createCell());
		container.add(EdbDoc.createCell());
	    }
	    for(ESF v : new ESF[]{value.v_education,value.v_research,value.v_social_contribution,value.v_management,value.v_support,value.v_diagnosis}){
		// Empty scores still get a blank cell so every row has nine cells in line with the
		// headers.
		if(!v.empty) container.add(EdbDoc.createCell(new EdbDoc.RealText(3,v.value),EdbDoc.TextAlign.Right));
		else container.add(EdbDoc.createCell("",EdbDoc.TextAlign.Right));
	    }
	    return container;
	}
        @Override
        boolean isEmpty(){ return !value.exist; }
    }
    /**
     * Table holding one row that every accumulate call folds into.
     */
    static class T_EvalSheet extends ErdTable<RD_EvalSheet>{
	final RD_EvalSheet rowData;
	@Override
	RD_EvalSheet getRD(){ return rowData; }
	T_EvalSheet(Type t,TColumns p){
	    super(t,p,evalsheetColumns);
	    rowData = new RD_EvalSheet();
	}
	/**
	 * Copies rd into a freshly made row, so a duplicate does not share rowData with its source.
	 */
	T_EvalSheet(Type t,TColumns p,RD_EvalSheet rd){
	    this(t,p);
	    rowData.copyFrom(rd);
	}
	@Override
	T_EvalSheet duplicate(){ return new T_EvalSheet(type,prefixColumns,rowData); }
	@Override
	void accumulate(final RD_EvalSheet rd){ rowData.accumulate(rd); }
    }
    static ErdTable.TColumns erd_yearColumns = new ErdTable.TColumns(new ErdTable.ColumnDescription("年度","対象年度",""));
    /**
     * Prefix cell showing the year, centred; link and anc are ignored.
     */
    static class PrefixYear implements ErdTable.DataProvider{
	String year = null;
	PrefixYear(String y){ year = y; }
	@Override
	public EdbDoc.Container createTablePrefix(String link,String anc){
	    return EdbDoc.createCell(year,EdbDoc.TextAlign.Center);
	}
    }
}
