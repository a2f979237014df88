package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/** EDB data item type to store referenced EID.
 */
public class EdbType_EID extends EdbTypeSpi {
    /** Name of the type. */
    public static final String NameOfType="EID";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=true;
    /** Short description of the type. */
    private static final String description="参照";
    /** Long description of the type. */
    private static final String longdescription="情報識別子EID";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for referencing to other information.",
	 "他の情報を参照するための型です．\n"+
	 "情報識別子（各情報に固有に割り振られた整数値）を記憶します．");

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
	// Zero means no reference and is accepted; any other EID must be valid.
	if(datum.getEID()!=0&&
	   !EDB.EIDisValid(datum.getEID())
	){
	    return false;
	}
	return true;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// An EID that is not valid, zero included, is stored as 0 instead of being rejected.
	if(!EDB.EIDisValid(datum.getEID())){
	    datumSetEID(datum,0);
	}
    }
}
