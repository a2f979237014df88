package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbText;

/** EDB period type.
 */
public class EdbType_DATE2 extends EdbType_TEXT2 {
    /** Name of the type. */
    public static final String NameOfType="DATE2";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="期間";
    /** Long description of the type. */
    private static final String longdescription="期間（西暦年/月/日〜西暦年/月/日）";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the period.",
	 "期間（西暦年/月/日〜西暦年/月/日）を記憶するための型です．"+
	 "最終日が未定の場合などには，西暦9999年99月99日を指定してください．\n"+
	 "データベースでのデータ処理時に必要に応じて和歴に変換します．");

    /** Get name of the type. */
    public String edbtype_getName(){
	return NameOfType;
    }
    /** Whether this type requires the multilingual data. */
    public boolean edbtype_isMultilingual(){
	return multilingual;
    }
    /** Get short description of the type. */
    public String edbtype_getDescription(){
	return description;
    }
    /** Get long description of the type (with the value range). */
    public String edbtype_getLongDescription(){
	return longdescription;
    }
    /** Get explanation of the type. */
    public EdbBText edbtype_getExplain(){
	return explain;
    }
    
    
    /** Whether the specified value is proper value for this type? This method is called when operating the record.
     */
    public boolean edbtype_checkDatum(EdbDatum datum){
	// The TEXT2 checks run first, so a malformed pair is rejected before the date tests.
	if(!super.edbtype_checkDatum(datum)){ return false; }
	// An empty value passes, leaving the period unset.
	if(!EdbText.isValid(datum.getEnglish())){ return true; } // Empty
	int date1,date2;
	// Check FROM
	String from=EdbText.car(datum.getEnglish());
	// Each end must be exactly 8 digits long.
	if(from.length()!=8){ return false; }
	date1=EdbText.atoi(from);
	if(date1!=EdbDate.round(date1)){ return false; }
	// Check TO
	String to=EdbText.cdr(datum.getEnglish());
	// A missing end date means a one-day period, so it is checked as equal to the start.
	if(!EdbText.isValid(to)){ to=from; }
	if(to.length()!=8){ return false; }
	date2=EdbText.atoi(to);
	// A date the rounding would change, such as an out-of-range month, is refused.
	if(date2!=EdbDate.round(date2)){ return false; }
	// Check FROM<=TO
	if(date1>date2){ return false; }
	// Okay
	return true;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// The TEXT2 reduction runs first; the start and end are then read from its result.
	super.edbtype_modifyDatum(datum);
	String from=EdbText.car(datum.getEnglish());
	String to=EdbText.cdr(datum.getEnglish());
	// With no end date, the start is copied so the stored pair always has two dates.
	if(!EdbText.isValid(to)){ to=from; }
	// Only the start is tested as an integer; the end is parsed as it stands.
	if(EdbText.isInteger(from)){
	    int date1=EdbText.atoi(from);
	    int date2=EdbText.atoi(to);
	    // The value is emptied only when both ends lack a year; one year is enough to keep it.
	    if((date1<10000)&&(date2<10000)){
		// No year in FROM and TO -> EMPTY
		datumSetEnglish(datum,"");
	    }else{
		// Range Check
		if(date2<date1){ date2=date1; }
		// Round date
		datumSetEnglish(datum,EdbDate.toString(EdbDate.round(date1))+" "+
			      EdbDate.toString(EdbDate.round(date2)));
	    }
	}else{
	    // A start that is not an integer discards the whole period.
	    datumSetEnglish(datum,""); // Discard non-integer
	}
    }

    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutEnglish(EdbDoc doc,EdbDatum datum){
	// Only the flag value passed differs between the two languages, 7 for English and 15 for
	// Japanese.
	return doc.putDATE2(datum.getDate2().toArray(),7);
    }
    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutJapanese(EdbDoc doc,EdbDatum datum){
	return doc.putDATE2(datum.getDate2().toArray(),15);
    }
}
