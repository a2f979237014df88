package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/** EDB data type to store the X509 server/user certificate text.
 */
public class EdbType_CERTIFICATE extends EdbType_TEXT {
    /** Name of the type. */
    public static final String NameOfType="CERTIFICATE";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="証明書";
    /** Long description of the type. */
    private static final String longdescription="X.509証明書(PEM形式)";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type(paste) for storing the X.509 certificate of server or user.",
	 "サーバ証明書やユーザ証明書などのX.509証明書を記憶するための型です．");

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
	// Every value is accepted here and the parent's check is not called, so no certificate format
	// is enforced.
	return true;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// Storage only applies the plain text reduction of the parent; the content is kept as given.
	super.edbtype_modifyDatum(datum);
    }

}
