package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbText;

/** EDB date type.
 */
public class EdbType_DATE extends EdbType_INTEGER {
    /** Name of the type. */
    public static final String NameOfType="DATE";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="日付";
    /** Long description of the type. */
    private static final String longdescription="日付（西暦年/月/日）";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the date.",
	 "日付（西暦年/月/日）を記憶するための型です．\n"+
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
	// The INTEGER check runs first, so a non-integer value never reaches the date test.
	if(!super.edbtype_checkDatum(datum)){ return false; }
	// An empty value passes, leaving the date unset.
	if(!EdbText.isValid(datum.getEnglish())){ return true; } // Empty
	int date=EdbText.atoi(datum.getEnglish());
	// A value is valid only if rounding leaves it unchanged, so any number that rounding would
	// alter is refused.
	if(date!=EdbDate.round(date)){ return false; }
	return true;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// The INTEGER reduction runs first and clamps the number to the item's bounds before date
	// handling.
	super.edbtype_modifyDatum(datum);
	if(EdbText.isInteger(datum.getEnglish())){
	    int date=EdbText.atoi(datum.getEnglish());
	    // Values below 10000 have no year digits, so they become empty instead of a date.
	    if(date<10000){ // No year -> EMPTY
		datumSetEnglish(datum,"");
	    }else{
		// Round date
		datumSetEnglish(datum,EdbDate.toString(EdbDate.round(date)));
	    }
	}else{
	    datumSetEnglish(datum,""); // Discard non-integer
	}
    }

   
    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutEnglish(EdbDoc doc,EdbDatum datum){
	// Only the flag value passed differs between the two languages, 7 for English and 15 for
	// Japanese.
	return doc.putDATE(datum.getDate(),7);
    }
    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutJapanese(EdbDoc doc,EdbDatum datum){
	return doc.putDATE(datum.getDate(),15);
    }
}
