package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/** EDB data type to store the IPv4 network address (CIDR format).
 */
public class EdbType_IPv4CIDR extends EdbType_TEXT1 {
    /** Name of the type. */
    public static final String NameOfType="IPv4CIDR";
    /** Whether this type requires the multilingual data. */
    private static final boolean multilingual=false;
    /** Short description of the type. */
    private static final String description="ネットワークアドレス";
    /** Long description of the type. */
    private static final String longdescription="ネットワークアドレス(IPv4)";
    /** Explanation of the type. */
    private static final EdbBText explain=new EdbBText
	("Type for storing the IPv4 network address (CIDR)",
	 "ネットワークアドレス(IPv4)を記憶するための型です．");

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
	// Every value is accepted and the parent's check is skipped, so neither the address nor the
	// prefix length is tested.
	return true;
    }
    /** Reduction the specified datum to its usable value for this type. This method is called when storing the record.
     */
    public void edbtype_modifyDatum(EdbDatum datum){
	// Storage applies only the plain text reduction of the parent.
	super.edbtype_modifyDatum(datum);
    }
}
