package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbText;

/** EDB data type to store the boolean value (true or false).
 */
public class EdbType_BOOL extends EdbType_TEXT1 {
    /** Name of the type. */
    public static final String NameOfType="BOOL";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="論理値";
    /** Long description of the type. */
    private static final String longdescription="論理値（true:真，false:偽）";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the boolean value.",
	 "論理値（真，偽）を記憶するための型です．");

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
	// The parent's TEXT1 checks run first, so a value failing them is rejected before any boolean
	// test.
	if(!super.edbtype_checkDatum(datum)){ return false; }
	// An empty value passes, so the item may be left unset.
	if(!EdbText.isValid(datum.getEnglish())){ return true; } // Empty
	// The match is exact and case-sensitive: "True" or "TRUE" fail here.
	if(datum.getEnglish().equals("true")){ return true; }
	if(datum.getEnglish().equals("false")){ return true; }
	return false;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// The parent's reduction runs first, so the comparisons below see its result.
	super.edbtype_modifyDatum(datum);
	if(datum.getEnglish().equals("true")){ return ; }
	if(datum.getEnglish().equals("false")){ return ; }
	// Any other text, "True" or "yes" included, is stored as empty rather than rejected.
	datumSetEnglish(datum,""); // Otherwise discard the datum
    }
}
