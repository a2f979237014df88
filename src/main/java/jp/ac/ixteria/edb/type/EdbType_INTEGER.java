package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbText;

/** EDB data type to store the integer value (-2**31 - +2**31-1).
 */
public class EdbType_INTEGER extends EdbType_TEXT1 {
    /** Name of the type. */
    public static final String NameOfType="INTEGER";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="整数";
    /** Long description of the type. */
    private static final String longdescription="整数（範囲: -20億〜20億）";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the integer value.",
	 "整数値（範囲: -2**31〜0〜2**31-1）を記憶するための型です．");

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
	// The TEXT1 checks run first, before the integer test.
	if(!super.edbtype_checkDatum(datum)){ return false; }
	// An empty value passes, leaving the number unset.
	if(!EdbText.isValid(datum.getEnglish())){ return true; } // Empty
	if(EdbText.isInteger(datum.getEnglish())){ return true; }
	return false;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	super.edbtype_modifyDatum(datum);
	// Only text that isInteger accepts is parsed; anything else is emptied below.
	if(EdbText.isInteger(datum.getEnglish())){
	    int d=EdbText.atoi(datum.getEnglish());
	    int m;
	    // The number is clamped to the item's bounds: with a minimum of 0, -5 is stored as 0.
	    if(d<(m=ctype.getMinimumAsInteger())){ d=m; }
	    if(d>(m=ctype.getMaximumAsInteger())){ d=m; }
	    // The stored text is rebuilt from the number, so leading zeros are dropped, "007" becoming
	    // "7".
	    datumSetEnglish(datum,Integer.toString(d));
	}else{
	    datumSetEnglish(datum,""); // Discard non-integer
	}
    }
}
