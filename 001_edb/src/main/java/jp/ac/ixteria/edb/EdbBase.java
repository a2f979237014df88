/*
 * Holds the common header record of an EDB object: its ids, modification time, operator,
 * availability flag, validity date range, censor value, owner, and read, write and delete
 * permission levels. The Node constructor fills a record from a DOM node, or the setters fill it
 * field by field. makeXML writes it back as one self-closing element whose attribute names are the
 * XML_AN_BASE_* constants, so reading and writing share those names. Every setter first calls
 * checkChangable, which defers to the owning EdbObject when one is attached. duplicate re-attaches
 * a field-for-field copy to a new owner.
 */
package jp.ac.ixteria.edb;

import org.w3c.dom.Node;

//-----------------------------------------------------------------------------

public class EdbBase implements EdbXMLSpi, Cloneable{
    //---- object
    EdbObject object;
    //---- constant
    final static public String EDB_BASE_EID = "eid";
    final static public String EDB_BASE_EOID = "eoid";
    final static public String EDB_BASE_MAPTO_EID = "mapto_eid";
    final static public String EDB_BASE_PARENT_EID = "parent_eid";
    final static public String EDB_BASE_MTIME = "mtime";
    final static public String EDB_BASE_AVAILABLE = "av";
    final static public String EDB_BASE_DATE_FROM = "date_from";
    final static public String EDB_BASE_DATE_TO = "date_to";
    final static public String EDB_BASE_CENSOR = "censor";
    final static public String EDB_BASE_OPERATOR = "op";
    final static public String EDB_BASE_OWNER = "owner";
    final static public String EDB_BASE_RDL = "rd";
    final static public String EDB_BASE_WRL = "wr";
    final static public String EDB_BASE_DEL = "de";
    /**
     * These attribute names are used both when parsing in the Node constructor and when writing in
     * makeXML, so renaming one changes both sides.
     */
    static final String XML_AN_BASE_EID = "eid";
    static final String XML_AN_BASE_EOID = "eoid";
    static final String XML_AN_BASE_MAPTO = "mapto";
    static final String XML_AN_BASE_PARENT = "parent";
    static final String XML_AN_BASE_MTIME = "mtime";
    static final String XML_AN_BASE_OPERATOR = "operator";
    static final String XML_AN_BASE_AVAIL = "avail";
    static final String XML_AN_BASE_DATE_FROM = "date.from";
    static final String XML_AN_BASE_DATE_TO = "date.to";
    static final String XML_AN_BASE_CENSOR = "censor";
    static final String XML_AN_BASE_OWNER = "owner";
    static final String XML_AN_BASE_READ = "read";
    static final String XML_AN_BASE_WRITE = "write";
    static final String XML_AN_BASE_DELETE = "delete";
    //---- variable
    private int eid;
    private int eoid;
    private int mapto;
    private int parent;
    private int mtime;
    private int op;
    private boolean av;
    /**
     * Dates are plain ints with defaults 0 and 99999999, and makeXML omits either attribute while
     * it holds its default.
     */
    private int date_from,date_to;
    private int owner;
    private byte censor;
    /**
     * Permission levels; the setters only accept values from 0 to 6.
     */
    private byte rdl,wrl,del;

    /**
     * Every setter calls this before changing a field; with no owning object attached there is
     * nothing to check and the change goes ahead.
     */
    final public void checkChangable(){
        if (object != null) object.checkChangable();
    }

    /**
     * Only the date range is set here, so av starts false, while the Node constructor defaults it
     * to true when the attribute is missing.
     */
    EdbBase(final EdbObject obj){
        object = obj;
        date_from = 0;
        date_to = 99999999;
    }

    EdbBase(final EdbObject obj,final int eid){
        object = obj;
        this.eid = eid;
        date_from = 0;
        date_to = 99999999;
    }

    EdbBase(final EdbObject obj,final Node base){
        // Delegating first sets the default date range, which is all a null node leaves in place.
        this(obj);
        if (base == null) return;
        eid = EdbXML.getAttribute(base,XML_AN_BASE_EID,0);
        eoid = EdbXML.getAttribute(base,XML_AN_BASE_EOID,0);
        mapto = EdbXML.getAttribute(base,XML_AN_BASE_MAPTO,0);
        mtime = EdbXML.getAttribute(base,XML_AN_BASE_MTIME,0);
        op = EdbXML.getAttribute(base,XML_AN_BASE_OPERATOR,0);
        av = EdbXML.getAttribute(base,XML_AN_BASE_AVAIL,true);
        date_from = EdbXML.getAttribute(base,XML_AN_BASE_DATE_FROM,0);
        date_to = EdbXML.getAttribute(base,XML_AN_BASE_DATE_TO,99999999);
        // The int is narrowed to a byte, so an attribute value of 200 is stored as -56.
        censor = (byte)EdbXML.getAttribute(base,XML_AN_BASE_CENSOR,0);
        owner = EdbXML.getAttribute(base,XML_AN_BASE_OWNER,0);
        rdl = EdbXML.getPermission(base,XML_AN_BASE_READ,(byte)0);
        wrl = EdbXML.getPermission(base,XML_AN_BASE_WRITE,(byte)2);
        // The delete level falls back to the write level just read, so wrl must be parsed first;
        // with neither attribute present, both end up 2.
        del = EdbXML.getPermission(base,XML_AN_BASE_DELETE,wrl);
        // Both dates, defaults included, go through EdbDate.round; the int setters below store
        // dates without this step.
        date_from = EdbDate.round(date_from);
        date_to = EdbDate.round(date_to);
    }

    /**
     * Object.clone copies every field as is, so the copy keeps the same ids, dates and
     * permissions; only the owner link is replaced by obj, which puts the copy under that object's
     * change checks.
     */
    EdbBase duplicate(final EdbObject obj,final EDB edb){
        EdbBase copy = null;
        try{ copy = (EdbBase)clone(); }
        catch(final CloneNotSupportedException ex){ edb.trace(ex); }
        copy.object = obj;
        return(copy);
    }

    public String getXN(){ return("base"); }

    public boolean equalsXN(final String xn){
        return(getXN().equals(xn));
    }

    /**
     * Always writes the ids, mtime, operator, avail, censor, owner and the three permissions.
     * date.from is written only when above 0 and date.to only when below 99999999, so reading the
     * output back restores the defaults. success is passed to EdbPermission.getXMLString for each
     * permission.
     */
    public StringBuffer makeXML(final int mode,final boolean success){
        final StringBuffer xml = new StringBuffer();
        xml.append("<"+EdbXML.makeNSElementName(getXN()));
        xml.append(" "+XML_AN_BASE_EID+"=\""+eid+"\"");
        xml.append(" "+XML_AN_BASE_EOID+"=\""+eoid+"\"");
        xml.append(" "+XML_AN_BASE_MAPTO+"=\""+mapto+"\"");
        xml.append(" "+XML_AN_BASE_MTIME+"=\""+mtime+"\"");
        xml.append(" "+XML_AN_BASE_OPERATOR+"=\""+op+"\"");
        xml.append(" "+XML_AN_BASE_AVAIL+"=\""+av+"\"");
        if (date_from > 0) xml.append(" "+XML_AN_BASE_DATE_FROM+"=\""+String.valueOf(date_from)+"\"");
        if (date_to < 99999999) xml.append(" "+XML_AN_BASE_DATE_TO+"=\""+String.valueOf(date_to)+"\"");
        xml.append(" "+XML_AN_BASE_CENSOR+"=\""+censor+"\"");
        xml.append(" "+XML_AN_BASE_OWNER+"=\""+owner+"\"");
        xml.append(" "+XML_AN_BASE_READ+"=\""+EdbPermission.getXMLString(rdl,success)+"\"");
        xml.append(" "+XML_AN_BASE_WRITE+"=\""+EdbPermission.getXMLString(wrl,success)+"\"");
        xml.append(" "+XML_AN_BASE_DELETE+"=\""+EdbPermission.getXMLString(del,success)+"\"");
        xml.append("/>");
        if (EdbXML.isMultiLine(mode)) xml.append("\n");
        return(xml);
    }
    public StringBuffer makeXML(){ return(makeXML(0,false)); }
    public StringBuffer makeXML(final int mode){ return(makeXML(mode,false)); }
    public StringBuffer makeCompletedXML(final boolean success){
        return(makeXML(2,success));
    }
    public StringBuffer makeCompletedXML(){ return(makeXML(2,false)); }

    public int getEID(){ return(eid); }
    public int getEOID(){ return(eoid); }
    public int getMapto(){ return(mapto); }
    public int getMTime(){ return(mtime); }
    public int getOperator(){ return(op); }
    public boolean getAvailable(){ return(av); }
    /**
     * Each call builds a new EdbDate from the stored int, so changing the returned object does not
     * touch this record.
     */
    public EdbDate getDateFrom(){ return(new EdbDate(date_from)); }
    public EdbDate getDateTo(){ return(new EdbDate(date_to)); }
    public int getOwner(){ return(owner); }
    public int getRead(){ return(rdl); }
    public int getWrite(){ return(wrl); }
    public int getDelete(){ return(del); }

    /**
     * Package-private, so only code in this package can assign the ids and the time.
     */
    void setEID(final int id){ checkChangable(); eid = id; }
    void setEOID(final int id){ checkChangable(); eoid = id; }
    void setMTime(final int time){ checkChangable(); mtime = time; }
    
    /**
     * Resets eid, eoid and mtime to 0 but keeps mapto, owner, dates and permissions.
     */
    public void clearID(){ checkChangable(); eoid = eid = mtime = 0; }
    public void setMapto(final int eid){ checkChangable(); mapto = eid; }
    public void setOperator(final int id){ checkChangable(); op = id; }
    public void setAvailable(final boolean v){ checkChangable(); av = v; }
    /**
     * Stores the value as given; unlike the Node constructor, no EdbDate.round is applied.
     */
    public void setDateFrom(final int date){ checkChangable(); date_from = date; }
    public void setDateTo(final int date){ checkChangable(); date_to = date; }
    public void setDateFrom(final EdbDate date){ checkChangable(); date_from = date.toDate(); }
    public void setDateTo(final EdbDate date){ checkChangable(); date_to = date.toDate(); }
    public void setOwner(final int eid){ checkChangable(); owner = eid; }
    /**
     * Out-of-range values are ignored without error: setRead(7) or setRead(-1) leaves the current
     * level. setWrite and setDelete follow the same rule, and changing write does not change
     * delete.
     */
    public void setRead(final int perm){
        checkChangable();
        if ((0 <= perm) && (perm < 7)) rdl = (byte)perm;
    }
    public void setWrite(final int perm){
        checkChangable();
        if ((0 <= perm) && (perm < 7)) wrl = (byte)perm;
    }
    public void setDelete(final int perm){
        checkChangable();
        if ((0 <= perm) && (perm < 7)) del = (byte)perm;
    }

};

//-----------------------------------------------------------------------------
