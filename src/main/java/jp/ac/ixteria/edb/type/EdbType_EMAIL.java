package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbText;

/** EDB data type to store the E-mail address.
 */
public class EdbType_EMAIL extends EdbType_TEXT1 {
    /** Name of the type. */
    public static final String NameOfType="EMAIL";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="メールアドレス";
    /** Long description of the type. */
    private static final String longdescription="電子メールのアドレス";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the E-mail address.",
	 "電子メールのアドレスを記憶するための型です．");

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
	// The TEXT1 checks run first, so text failing them is rejected before the address test.
	if(!super.edbtype_checkDatum(datum)){ return false; }
	// An empty value passes, leaving the address unset.
	if(!EdbText.isValid(datum.getEnglish())){ return true; } // Empty
	// Whatever isEMail accepts is taken as an address; nothing else is tested here.
	if(EdbText.isEMail(datum.getEnglish())){ return true; }
	return false;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// Storage applies only the plain text reduction; the address is not rewritten.
	super.edbtype_modifyDatum(datum);
    }

    
    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutEnglish(EdbDoc doc,EdbDatum datum){
	// Both languages print the same usable English text, since the type is not multilingual.
	return doc.putEMAIL(datum.getUsableEnglish());
    }
    /** Put the specified datum into the EdbDoc. */
    public int edbtype_docPutJapanese(EdbDoc doc,EdbDatum datum){
	return doc.putEMAIL(datum.getUsableEnglish());
    }
}
