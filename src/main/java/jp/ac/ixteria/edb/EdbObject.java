package jp.ac.ixteria.edb;

import java.util.Hashtable;

import jp.ac.ixteria.db.common.MLText;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The extensible datbase object is an abstract base class of types 
 * that can be handled by the extensible database.
 */
public class EdbObject implements EdbXMLSpi, EdbEIDHolder
{
        EDB edb;
        EdbBase base;

	int age = 0;
	public int getAge(){ return age; }

	/** Internal table for extended classes */
	private static Hashtable tupleSpiPackages = new Hashtable();
	/**
	 * Maps a table XN to the tuple class used for it; a second registration for the same XN
	 * replaces the first.
	 */
	static void tupleSpiAdd(String xn, Class c){ tupleSpiPackages.put(xn, c); }

        /** Creates a new variable that is initialized with the argument
	 * eid, and has a reference to edb_context. */
	EdbObject( EDB edb_context, int eid )
	{
                edb = edb_context;
                base = new EdbBase(eid);
	}

        /** Creates a new object that has the reference to edb_context. */
	EdbObject( EDB edb_context )
	{
                edb = edb_context;
                base = new EdbBase();
	}

        /** Creates a new object from XMLDOM that has the reference 
            to edb_context. */
	EdbObject( EDB edb_context, Element root )
	{
                edb = edb_context;
                // The base fields are read from the child element named "base".
                base = new EdbBase(EdbXML.getElementNode(root, "base"));
	}

	/** Creates a duplicated object that has the reference to edb_context. */
	EdbObject duplicate(EDB edb_context)
	{
                // The copy is made by writing this object to XML and parsing it back in the target
                // context, so only what makeXML writes carries over.
                return edb_context.parseXML(makeXML().toString());
	}

	/** Creates the object of XML element. Table, tuple, and extended tuple
	objects can be created.
	@param ec EDB context.
	@param elem An element of XMLDOM that the object is related.
	@return If the element name has no namespace prefix or parsing fails, return null.	
	*/
        static EdbObject parseXMLObject(EDB ec, Element elem)
	{
		EdbObject obj = null;
		try {
			// The node name must be exactly prefix:local, as in "p:table"; a name without a colon,
			// or with more than one, gives null.
			String [] rootxn = elem.getNodeName().split(":");
			if( rootxn.length != 2 ) return null;
			// The local name "table" builds a table; any other local name is looked up as an XN
			// among the registered tuple classes, with EdbTuple as the fallback.
			if( rootxn[1].equals("table") )
				obj = new EdbTable(ec, elem);
			else {
				Class c = (Class)tupleSpiPackages.get(rootxn[1]);
				if( c != null )
					obj = EdbTupleSpi.newTuple(c, ec, elem);
				else
					obj = new EdbTuple(ec,elem);
			}
		} catch(Exception ex) {
			// Any failure while building is traced, and the result is null.
			ec.trace(ex);
		}
		return obj;
	}

	static EdbTuple createTuple(EDB ec, EdbTable table)
	{
		EdbTuple tuple = null;
		try {
			String txn = table.getXN();
			// Lookup uses the table's XN, the same key parseXMLObject uses for tuple elements.
			Class c = (Class)tupleSpiPackages.get(txn);
			if( c != null )
				tuple = EdbTupleSpi.newTuple(c, ec, table);
			else
				tuple = new EdbTuple(ec, table);
		} catch(Exception ex) {
			ec.trace(ex);
		}
		return tuple;		
	}

	static EdbCatalogue parseDefinition(EDB ec, Element root)
	{
                // Same as parseDatabase.
                return parseDatabase(ec, root);
	}

	static EdbCatalogue parseDatabase(EDB ec, Element root)
	{
		// neid is decremented before each use, so objects without a valid EID get -1, -2, -3 in
		// document order, and these never clash with one another.
		int neid = 0;
		EdbCatalogue ca = new EdbCatalogue(ec);
		for( Node node = root.getFirstChild(); node != null ; 
		     node = node.getNextSibling() ){
			// Text, comment and other non-element children are skipped.
			if( node.getNodeType() == Node.ELEMENT_NODE){
				EdbObject obj = parseXMLObject( ec, (Element)node );
				// Elements that fail to parse are left out of the catalogue without any error.
				if( obj != null ){
					if( EDB.EIDisValid(obj.getEID()) ) ca.add(obj);
					else {
						// objects without a valid EID get temporary negative ids
						neid--;
						ca.add(neid, obj);
					}
				}
			}
		}
		return ca;
	}

        /** Returns the extensible database object. */
	public EDB getEDB(){ return edb; } 
	/** Returns true iff the variable is an instance of class EdbTable */
	public boolean isTable(){ return false; }
	/** Returns true iff the variable is an instance of class EdbTuple */
	public boolean isTuple(){ return false; }
	/** Returns true iff the variable is an instance of class EdbPhantom */
	public boolean isPhantom(){ return false; }
	/** Returns true iff the entity id of the variable is valid. */
	public boolean EIDisValid(){ return EDB.EIDisValid(base.getEID()); }

	/** Returns the base object of this object. */
	public EdbBase getBase(){ return base; }
	/** Returns the entity id of this object. */
	public int getEID(){ return base.getEID(); }
	/** Returns the entity id of this object as EdbEID. */
	public EdbEID eid(){ return new EdbEID(base.getEID()); }
	/** Returns the entity operation id of this object. */
	public int getEOID(){ return base.getEOID(); }
	/** Returns the mapto field of this object. */
	public int getMapto(){ return base.getMapto(); }
	/** Returns the mapto field of this object as EdbEID. */
	public EdbEID mapto(){ return new EdbEID(base.getMapto()); }
	/** Returns true iff mapto field of the variable is valid. */
	public boolean maptoIsValid() { return EDB.EIDisValid(base.getMapto()); }
	/** Returns the modified time of this object. */
	public int getMTime(){ return base.getMTime(); }
	/** Returns the operator of the last operation to this object. */
	public int getOperator(){ return base.getOperator(); }
	/** Returns the status of available attribute. */
	public boolean getAvailable(){ return base.getAvailable(); }
	/** Returns the starting date of the mapped period of this object. */
	public EdbDate getDateFrom(){ return base.getDateFrom(); }
	/** Returns the ending date of the mapped period of this object. */
	public EdbDate getDateTo(){ return base.getDateTo(); }
	/** Returns the user or group id having the role as the owner of the object. */
	public int getOwner(){ return base.getOwner(); }

	/** Returns the XN java string of the object. */
	public String getXN(){ return ""; }
	/** Returns true iff the XN string of the object is as the parameter. @param xn XML Namespace */
	public boolean equalsXN(String xn){ return getXN().equals(xn); }

	/** Returns a java string buffer of the variable to represent in the well-formed and
	valid XML format. */
	public StringBuffer makeXML(){ return new StringBuffer(); }
	/** Returns a java string buffer of the variable to represent in the well-formed and
	valid XML format, and the related objects are completely included. */
	public StringBuffer makeCompletedXML(){ return new StringBuffer(); }
	/**
	 * Returns a java string buffer of the variable to represent in the well-formed and
	 * valid XML format.
	 * @param mode Control the format to be returned.
	 */
	public StringBuffer makeXML(int mode){ return new StringBuffer(); }

	/** Returns the java string representing the object as the caption of the object. */
	public String makeCaption(){ return makeCaption( 0, null ); }
	/** Returns a java string that represents the object in the given mode as the caption of the object.
	@param mode Control the representation.
	@param lis a listener to translate phantom. */
	public String makeCaption( int mode, EdbPhantomListener lis ){ return ""; }
	public String makeCaption( EdbPhantomListener lis ){ return makeCaption( 0, lis ); }
	/** Returns the multilingual name of the object.
	@param mode Control the representation.
	@param lis a listener to translate phantom. */
	public MLText getMLName( int mode, EdbPhantomListener lis ){ return new MLText(makeCaption(mode, lis)); }
	public MLText getMLName( int mode ){ return getMLName( mode, null ); }
	public MLText getMLName(){ return getMLName( 0, null ); }

	/** Returns a EdbCaption instance representing the object.
	@param mode Control the representation.
	@param lis a listener to translate phantom.
	@param recurse The integer to control the recursive representation. */
	EdbCaption getCaption( int mode , EdbPhantomListener lis, int recurse )
	{
		EdbCaption cap = new EdbCaption(mode);
		// getClass() prints as "class " plus the full name, so the caption reads "(class
		// jp.ac.ixteria.edb.EdbObject)".
		cap.concatenate("(" + getClass() + ")");
		return cap;
	}
	public EdbCaption getCaption( int mode , EdbPhantomListener lis )
	{
		// The default recursion depth is 10.
		return getCaption( mode, lis, 10 );
	}
	public EdbCaption getCaption( EdbPhantomListener lis )
	{
		return getCaption( 0, lis );
	}
	public EdbCaption getCaption( int mode )
	{
		return getCaption( mode, null );
	}
	public EdbCaption getCaption()
	{
		return getCaption( 0, null );
	}

	/** Returns true iff the object is same to the parameter. */
        public boolean equals(EdbObject obj)
        {
		if (this == obj) return true;
		if (obj == null) return false;
		// Objects compare by their XML text, so equality depends entirely on makeXML. This
		// overloads equals(Object) rather than overriding it, so calls through an Object reference
		// still use identity.
		return makeXML().toString().equals(obj.makeXML().toString());
	}

	/** Returns true iff the object is same to the parameter except EOID,
	modified time and operator. */
        public boolean equivalents(EdbObject obj)
	{
		if( equals(obj) ) return true;
                if (obj == null) return false;
		// The argument is duplicated first, so overwriting its EOID, modified time and operator
		// does not touch the caller's object.
		obj = obj.duplicate(obj.getEDB());
		obj.base.setEOID(getEOID());
		obj.base.setMTime(getMTime());
		obj.base.setOperator(getOperator());
                // Once those three fields are copied from this object, any remaining difference
                // gives false.
                return equals(obj);
	}

	/** Returns true iff the object is valid the date. */
	public boolean inPeriod(int d)
	{
		// Both period ends are converted to the int date form before comparing.
		return EdbDate.isInner(d, getDateFrom().toDate(), getDateTo().toDate());
	}

	/** Returns true iff the object is valid the date. */
	public boolean inPeriod(EdbDate d)
	{
		return d.isInner(getDateFrom(), getDateTo());
	}

	/** Returns true iff the valid period of the object overlaps the period from f to t. */
	public boolean overlapPeriod(int f, int t)
	{
		return EdbDate.isOverlap(f, t, getDateFrom().toDate(), getDateTo().toDate());
	}

	/** Returns true iff the object is valid at the present date of the EDB context. */
	public boolean atPresent()
	{
		// The present date is taken from the EDB context, not from the system clock.
		return inPeriod(getEDB().presentDate);
	}

	static final boolean EIDisValid(int eid)
	{
		return EDB.EIDisValid(eid);
	}

}
