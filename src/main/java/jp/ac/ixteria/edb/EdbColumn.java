/*
 * Loads one column definition from an XML element into fields and can write the same fields back
 * out as XML. The constructor reads each child element in a fixed order and recurses into nested
 * column elements, so one call builds the whole subtree of subordinate columns. Each child gets
 * this column as parent and shares the owning table. makeXML walks the same fields in the same
 * order and recurses into the children, so a parsed column can be serialized again. The
 * element-count helpers multiply counts along the parent chain, and the text getters fall back to
 * "" when a value is absent.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EdbColumn extends EdbList<EdbColumn> implements EdbXMLSpi, Iterable<EdbColumn>
{
    /**
     * Package-visible name of the enclosing element. It has the same text as EN_COLUMN, which is
     * used both to find nested child columns and to enclose the output of makeXML.
     */
    final static String XML_EN_COLUMN = "column";
    private final static String EN_XN = "xmlname";
    private final static String EN_SN = "sqlname";
    private final static String EN_TYPE = "type";
    private final static String EN_NAME = "name";
    private final static String EN_DESC = "description";
    private final static String EN_EXPLAIN = "explain";
    private final static String EN_ELEMENTS = "elements";
    private final static String EN_ELASTICITY = "elasticity";
    private final static String EN_PTUPLE = "permtuple";
    private final static String EN_ATTRIBUTE = "attribute";
    private final static String EN_MAPLOOKUP = "maplookup";
    private final static String EN_CAPTION = "caption";
    private final static String EN_PREFIX = "prefix";
    private final static String EN_SUFFIX = "suffix";
    private final static String EN_ORDER = "order";
    private final static String EN_SIZE = "size";
    private final static String EN_COLUMN = "column";
    private final static String EN_MINIMUM = "minimum";
    private final static String EN_MAXIMUM = "maximum";
    private final static String EN_DEFAULT = "default";
    private final static String EN_CRYPTOGRAPHY = "cryptography";

    /**
     * ti is the owning table and sci the parent column, which is null for a top-level column.
     * equalsXN, getEDB and the element-count walks all rely on these links.
     */
    EdbTable ti;
    EdbColumn sci;
    /**
     * Holds the same children as the firstChild chain, but as a list. It is set to null rather
     * than left empty when there are no nested columns, which is why hasChildren only tests for
     * null.
     */
    private ArrayList l_child;
    /** 最初の下位カラム (下位カラムは next() でたどる) */
    private EdbColumn firstChild;
    int columns, idx, col;
    String xmlname, sqlname;
    EdbType type;
    boolean authorize;
    public final static int CLASSIFY_NONE = 0;
    public final static int CLASSIFY_PRIMARY = 1;
    public final static int CLASSIFY_SECONDARY = 2;
    int classify;
    boolean alias;
    boolean chronological;
    boolean obsoleted;
    boolean conductor;
    boolean exclusive;
    boolean hierarchyparent;
    boolean personname;
    boolean pagenumber;
    boolean patentnumber;
    /**
     * Repetition count from the elements text. 0 stands for "*", a variable count, and the count
     * helpers treat a 0 as making the whole product 0.
     */
    int elements;
    String elasticity;
    int elements_base, elements_delta;
    /**
     * Kept in step with the firstMaplookup chain in document order. It is null when the definition
     * has no maplookup elements.
     */
    ArrayList l_maplookup; // EdbMaplookup
    /** 最初の検索語正規化情報 (next() でたどる) */
    private EdbMaplookup firstMaplookup;
    EdbPermission perm_tuple;
    EdbMText name;
    EdbBText desc, explain;
    EdbBText prefix, suffix;
    public final static int EDB_CAPTION_NONE = 0;
    public final static int EDB_CAPTION_SHORT = 1;
    public final static int EDB_CAPTION_LONG = 2;
    /**
     * Holds the parsed caption integer. The constructor does not check it against the EDB_CAPTION
     * constants above.
     */
    int caption;
    int order;
    int size;
    
    public ArrayList getChildren(){
	return( l_child );
    }
    
    public boolean hasChildren(){
	return( (l_child != null) );
    }
    
    public Iterator getChildrenIterator(){
	return( (l_child != null) ? l_child.iterator() : null );
    }
    
    public EdbColumn getFirstChild(){
	return( firstChild );
    }
    
    /** 下位カラムのイテレータ */
    public Iterator<EdbColumn> iterator(){
	return( new EdbListIterator<EdbColumn>(firstChild) );
    }
    
    public EdbMaplookup getFirstMaplookup(){
	return( firstMaplookup );
    }
    
    public String getXN(){
	return( xmlname );
    }
    
    /**
     * The given name is normalized relative to the parent column when there is one, otherwise
     * relative to the table, and only then compared with the stored xmlname.
     */
    public boolean equalsXN(final String xn){
	if( sci != null )
	    return( xmlname.equals(EDB.normalizeXN(sci,xn)) );
	return( xmlname.equals(EDB.normalizeXN(ti,xn)) );
    }
    
    public EdbType getType(){
	return( type );
    }
    
    public String getTypeName(){
	return( type.getName() );
    }
    
    public boolean isAuthorize(){
	return( authorize );
    }
    
    public int getClassify(){
	return( classify );
    }
    
    public boolean isAlias(){
	return( alias );
    }
    
    public boolean isChronological(){
	return( chronological );
    }
    
    /** 活動記述列 (値が他の項目の用途を決める) */
    public boolean isConductor(){
	return conductor;
    }
    public boolean isObsoleted(){
	return( obsoleted );
    }
    
    public boolean isHierarchyparent(){
	return( hierarchyparent );
    }
    
    public boolean isPersonname(){
	return( personname );
    }
    
    public boolean isPagenumber(){
	return( pagenumber );
    }
    
    public boolean isPatentnumber(){
	return( patentnumber );
    }
    
    public int getOrder(){
	return( order );
    }
    
    /**
     * Non-numeric text in elements (other than "*"), caption, order or size makes Integer.parseInt
     * throw NumberFormatException. For a nested column, that exception also aborts the parent's
     * construction.
     */
    EdbColumn(EdbTable table,EdbColumn parent,Element root) {
	ti = table;
	sci = parent;
	xmlname = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_XN));
	sqlname = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SN));
	name = EdbXML.getNodeMText(EdbXML.getElementNode(root,EN_NAME));
	desc = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_DESC));
	explain = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_EXPLAIN));
	String typename = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_TYPE));
	type = EdbType.getInstance(table.getEDB(),typename);
	// Minimum, maximum, default and cryptography are stored on the EdbType obtained for this
	// column rather than on the column itself. makeXML reads them back from the type.
	type.setMinimum(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MINIMUM)));
	type.setMaximum(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MAXIMUM)));
	type.setDefault(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_DEFAULT)));
	type.setCryptography(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_CRYPTOGRAPHY)));
	// elements ("*" means variable length, stored as 0)
	String s = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ELEMENTS));
	// For example, "*" gives 0 and "3" gives 3.
	if( s.equals("*") )
	    elements = 0;
	else
	    elements = Integer.parseInt(s);
	elasticity = EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ELASTICITY));
	// permission
	perm_tuple = EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PTUPLE));
	// attribute
	List al = EdbXML.getElementNodeList(root,EN_ATTRIBUTE);
	// The first six names are compared ignoring case and the rest must match exactly. Exact case
	// is what separates "CLASSIFY" (primary) from "classify" (secondary). Unknown names are
	// reported on stderr and otherwise ignored.
	for( Iterator iter = al.iterator();
	     iter.hasNext(); ){
	    String n = EdbXML.getNodeText((Node) iter.next());
	    if( n.equalsIgnoreCase("authorize") )
		this.authorize = true;
	    else if( n.equalsIgnoreCase("exclusive") )
		this.exclusive = true;
	    else if( n.equalsIgnoreCase("hierarchyparent") ){
		// The flag is kept only when the owning table is hierarchical. Otherwise it is dropped
		// silently, and makeXML will not write it back.
		if( ti.hierarchical )
		    this.hierarchyparent = true;
	    }
	    else if( n.equalsIgnoreCase("personname") )
		this.personname = true;
	    else if( n.equalsIgnoreCase("pagenumber") )
		this.pagenumber = true;
	    else if( n.equalsIgnoreCase("patentnumber") )
		this.patentnumber = true;
	    else if( n.equals("CLASSIFY") )
		this.classify = CLASSIFY_PRIMARY;
	    else if( n.equals("classify") )
		this.classify = CLASSIFY_SECONDARY;
	    else if( n.equals("alias") )
		this.alias = true;
	    else if( n.equals("chronological") )
		this.chronological = true;
	    else if( n.equals("obsoleted") )
		this.obsoleted = true;
	    else if( n.equals("conductor") )
		this.conductor = true;
	    else
		System.err.println("edb_table_column_body_parse_xml: unknown attribute ("+n+")");
	}
	l_maplookup = new ArrayList();
	al = EdbXML.getElementNodeList(root,EN_MAPLOOKUP);
	for( Iterator iter = al.iterator();
	     iter.hasNext(); ){
	    // Each maplookup element's text becomes one EdbMaplookup, appended both to the list and to
	    // the chain.
	    EdbMaplookup map = new EdbMaplookup(table.getEDB(),EdbXML.getNodeText((Node) iter.next()));
	    l_maplookup.add(map);
	    firstMaplookup = edbListConcatenate(firstMaplookup,map);
	}
	// Empty is stored as null, so makeXML skips the loop and getMaplookups returns null.
	if( l_maplookup.isEmpty() )
	    l_maplookup = null;
	caption = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_CAPTION)));
	prefix = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_PREFIX));
	// An empty prefix or suffix is turned into null, so makeXML omits the element and the
	// prefix/suffix getters return "".
	if( prefix.isEmpty() )
	    prefix = null;
	suffix = EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_SUFFIX));
	if( suffix.isEmpty() )
	    suffix = null;
	order = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_ORDER)));
	size = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SIZE)));
	l_child = new ArrayList();
	al = EdbXML.getElementNodeList(root,EN_COLUMN);
	for( Iterator iter = al.iterator();
	     iter.hasNext(); ){
	    // Recursion: every nested column element becomes a child with this column as parent and
	    // the same table.
	    EdbColumn child = new EdbColumn(ti,this,(Element) iter.next());
	    l_child.add(child);
	    firstChild = edbListConcatenate(firstChild,child);
	}
	if( l_child.isEmpty() )
	    l_child = null;
    }
    
    /**
     * Writes elements in the order the constructor reads them and passes mode through to every
     * EdbXML helper. makeCompletedXML uses mode 2 and makeXML() uses mode 0.
     */
    public StringBuffer makeXML(int mode){
	StringBuffer xml = new StringBuffer();
	xml.append(EdbXML.makeStringElement(EN_XN,mode,xmlname));
	xml.append(EdbXML.makeStringElement(EN_SN,mode,sqlname));
	xml.append(name.getXMLString(EN_NAME,mode));
	xml.append(desc.getXMLString(EN_DESC,mode));
	xml.append(explain.getXMLString(EN_EXPLAIN,mode));
	xml.append(EdbXML.makeStringElement(EN_TYPE,mode,type.getName()));
	xml.append(EdbXML.makeStringElement(EN_MINIMUM,mode,type.getMinimum()));
	xml.append(EdbXML.makeStringElement(EN_MAXIMUM,mode,type.getMaximum()));
	xml.append(EdbXML.makeStringElement(EN_DEFAULT,mode,type.getDefault()));
	xml.append(EdbXML.makeStringElement(EN_CRYPTOGRAPHY,mode,type.getCryptography()));
	// Reverses the constructor's mapping, so 0 is written back as "*".
	if( elements == 0 )
	    xml.append(EdbXML.makeStringElement(EN_ELEMENTS,mode,"*"));
	else
	    xml.append(EdbXML.makeStringElement(EN_ELEMENTS,mode,String.valueOf(elements)));
	// Elasticity is written only for variable-length columns and only when it is non-empty. For a
	// fixed count, any stored elasticity is dropped.
	if( elements == 0 && elasticity != null && !elasticity.equals("") )
	    xml.append(EdbXML.makeStringElement(EN_ELASTICITY,mode,elasticity));
	xml.append(perm_tuple.getXMLString(EN_PTUPLE,mode,false));
	if( authorize )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"authorize"));
	if( exclusive )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"exclusive"));
	if( hierarchyparent )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"hierarchyparent"));
	if( personname )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"personname"));
	if( pagenumber )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"pagenumber"));
	if( patentnumber )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"patentnumber"));
	// Maps classify back to the case-sensitive attribute names the constructor recognizes.
	// CLASSIFY_NONE writes nothing.
	if( classify == CLASSIFY_PRIMARY )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"CLASSIFY"));
	else if( classify == CLASSIFY_SECONDARY )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"classify"));
	if( alias )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"alias"));
	if( chronological )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"chronological"));
	if( obsoleted )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"obsoleted"));
	if( conductor )
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"conductor"));
	if( l_maplookup != null ){
	    for( Iterator iter = l_maplookup.iterator();
		 iter.hasNext(); ){
		EdbMaplookup map = (EdbMaplookup) iter.next();
		xml.append(EdbXML.makeStringElement(EN_MAPLOOKUP,mode,map.getContent()));
	    }
	}
	xml.append(EdbXML.makeStringElement(EN_CAPTION,mode,String.valueOf(caption)));
	if( prefix != null )
	    xml.append(prefix.getXMLString(EN_PREFIX,mode));
	if( suffix != null )
	    xml.append(suffix.getXMLString(EN_SUFFIX,mode));
	xml.append(EdbXML.makeStringElement(EN_ORDER,mode,String.valueOf(order)));
	xml.append(EdbXML.makeStringElement(EN_SIZE,mode,String.valueOf(size)));
	// Children are written after size, each wrapped in its own column element by the recursive
	// call.
	if( l_child != null ){
	    for( Iterator iter = l_child.iterator();
		 iter.hasNext(); ){
		EdbColumn column = (EdbColumn) iter.next();
		xml.append(column.makeXML(mode));
	    }
	}
	return( EdbXML.makeEncloseNode(EN_COLUMN,mode,xml) );
    }
    
    public StringBuffer makeCompletedXML(){
	return( makeXML(2) );
    }
    
    public StringBuffer makeXML(){
	return( makeXML(0) );
    }
    
    public EDB getEDB(){
	return( ti.getEDB() );
    }
    
    public int captionMode(){
	return( caption );
    }
    
    /**
     * Returns the Japanese name, the same as getName. The caption mode is not consulted.
     */
    public String makeCaption(){
	return( name.japanese );
    }
    
    public String getName(){
	return( name.japanese );
    }
    
    public String getDescription(){
	if( (desc != null) && (EdbText.isValid(desc.japanese)) )
	    return( desc.japanese );
	return( "" );
    }
    
    /**
     * Picks one language and never falls back to the other. If the chosen text is not valid, the
     * result is "" even when the other language has text.
     */
    public String getExplain(boolean ja){
	if( explain != null ){
	    if( ja ){
		if( EdbText.isValid(explain.japanese) )
		    return( explain.japanese );
	    }
	    else if( EdbText.isValid(explain.english) )
		return( explain.english );
	}
	return( "" );
    }
    
    public String getExplain(){
	return( getExplain(getEDB().isJapanese()) );
    }
    
    public String getEnglishPrefix(){
	if( (prefix != null) && (EdbText.isValid(prefix.english)) )
	    return( prefix.english );
	return( "" );
    }
    
    public String getJapanesePrefix(){
	if( (prefix != null) && (EdbText.isValid(prefix.japanese)) )
	    return( prefix.japanese );
	return( "" );
    }
    
    public String getEnglishSuffix(){
	if( (suffix != null) && (EdbText.isValid(suffix.english)) )
	    return( suffix.english );
	return( "" );
    }
    
    public String getJapaneseSuffix(){
	if( (suffix != null) && (EdbText.isValid(suffix.japanese)) )
	    return( suffix.japanese );
	return( "" );
    }
    
    // like getElements, but a chronological column up the chain makes the count variable (0)
    public int getXMLElements(EdbColumn super_ci){
	int elements = 1;
	for( EdbColumn ssci=this; (elements != 0) && (ssci != null) && (ssci != super_ci); ssci=ssci.sci ){
	    elements *= ssci.elements;
	    // A chronological column forces 0 even when its own count is fixed.
	    if( ssci.chronological )
		elements = 0;
	    if( elements == 0 )
		return( 0 );
	}
	return( elements );
    }
    
    /**
     * Same walk as getXMLElements without the chronological rule. For example, a chronological
     * parent with count 3 over a column with count 2 gives 6 here but 0 there.
     */
    public int getElements(EdbColumn super_ci){
	int elements = 1;
	for( EdbColumn ssci=this; (elements != 0) && (ssci != null) && (ssci != super_ci); ssci=ssci.sci ){
	    elements *= ssci.elements;
	    if( elements == 0 )
		return( 0 );
	}
	return( elements );
    }
    
    public EdbColumn getParent(){
	return( sci );
    }
    
    public ArrayList getMaplookups(){
	return( l_maplookup );
    }
    
}
