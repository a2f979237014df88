/*
 * Holds the metadata common to every EDB tuple: identity and original EIDs, mapping target,
 * modification time, operator, availability flag, validity period, censor level, owner and the
 * read, write and delete permission levels. Instances are built empty, from an EID, or from a DOM
 * "base" element whose attributes are read through EdbXML with per-field defaults, and makeXML
 * writes the same fields back as a self-closing base element. The validity period defaults to 0
 * through 99999999, and those bounds are left out of the XML, so a default period survives a write
 * and re-read unchanged. duplicate gives an independent copy through clone.
 */
package jp.ac.ixteria.edb;

import org.w3c.dom.Node;

/**
 * EDB における tuple の共通定義
 */
public class EdbBase implements EdbXMLSpi, Cloneable {

	/* EDB有効データ定義 */
	/** 有効データを定義するEID */
	public static final String EDB_BASE_EID = "eid";
	/** 有効データを定義する原本EID */
	public static final String EDB_BASE_EOID = "eoid";
	/** 有効データの写像先EID */
	public static final String EDB_BASE_MAPTO_EID = "mapto_eid";
	/** 親となるEID */
	public static final String EDB_BASE_PARENT_EID = "parent_eid";
	/** この有効データのgenerationの時刻 */
	public static final String EDB_BASE_MTIME = "mtime";
	/** 有効データの有効フラグ */
	public static final String EDB_BASE_AVAILABLE = "av";
	/** 有効データの有効期間の開始 */
	public static final String EDB_BASE_DATE_FROM = "date_from";
	/** 有効データの有効期間の終了 */
	public static final String EDB_BASE_DATE_TO = "date_to";
	/** 有効データの秘匿度 */
	public static final String EDB_BASE_CENSOR = "censor";
	/** 有効データを変更した個人のEID */
	public static final String EDB_BASE_OPERATOR = "op";
	/**
	 * 有効データを所有する個人のEID
	 * <p>通常，所有者は個人で，所属は下位データとなる．</p>
	 */
	public static final String EDB_BASE_OWNER = "owner";
	/**
	 * 有効データにおける読み取り権限
	 * <p>レベル(RDL)を記述する．RDLが小さいほど強権であり，0は最強権である．</p>
	 */
	public static final String EDB_BASE_RDL = "rd";
	/**
	 * 有効データにおける書き込み権限
	 * <p>レベル(WRL)を記述する．WRLが小さいほど強権であり，0は最強権である．</p>
	 */
	public static final String EDB_BASE_WRL = "wr";
	/**
	 * 有効データにおける削除権限
	 * <p>レベル(DEL)を記述する．DELが小さいほど強権であり，0は最強権である．</p>
	 */
	public static final String EDB_BASE_DEL = "de";

	/* XML */
	/** EDB XML における有効データを定義するEID の属性名 */
	static final String XML_AN_BASE_EID = "eid";
	/** EDB XML における有効データを定義する原本EID の属性名 */
	static final String XML_AN_BASE_EOID = "eoid";
	/** EDB XML における有効データの写像先EID の属性名 */
	static final String XML_AN_BASE_MAPTO = "mapto";
	/** EDB XML における親EID の属性名 */
	static final String XML_AN_BASE_PARENT = "parent";
	/** EDB XML におけるgenerationの時刻の属性名 */
	static final String XML_AN_BASE_MTIME = "mtime";
	/** EDB XML における操作者EID の属性名 */
	static final String XML_AN_BASE_OPERATOR = "operator";
	/** EDB XML における有効データの有効フラグの属性名 */
	static final String XML_AN_BASE_AVAIL = "avail";
	/** EDB XML における有効データの有効期間の開始の属性名 */
	static final String XML_AN_BASE_DATE_FROM = "date.from";
	/** EDB XML における有効データの有効期間の終了の属性名 */
	static final String XML_AN_BASE_DATE_TO = "date.to";
	/** EDB XML における秘匿度の属性名 */
	static final String XML_AN_BASE_CENSOR = "censor";
	/** EDB XML における所有者の属性名 */
	static final String XML_AN_BASE_OWNER = "owner";
	/** EDB XML におけるRDL情報の属性名 */
	static final String XML_AN_BASE_READ = "read";
	/** EDB XML におけるWRL情報の属性名 */
	static final String XML_AN_BASE_WRITE = "write";
	/** EDB XML におけるDEL情報の属性名 */
	static final String XML_AN_BASE_DELETE = "delete";
	
	/* Database tuple */
	private int eid;          // eid
	private int eoid;         // eoid
	private int mapto;		  // mapto
	private int parent;       // parent eid
	private int mtime;        // mtime
	private int op;           // operator
	private boolean av;		  // avail
	private int date_from;    // date_from
	private int date_to;      // date_to
	private int owner;        // owner
	/**
	 * Censor and permission levels are kept as bytes; setRead, setWrite and setDelete accept only
	 * values below 6.
	 */
	private byte censor;      // censor
	private byte rdl;         // rd
	private byte wrl;         // wr
	private byte del;         // de
	
	/* instantiation */
	EdbBase() {
		date_from = 0;
		// Default upper bound; makeXML omits date.to while date_to equals it.
		date_to = 99999999;
	}
	EdbBase(int eid) {
		this.eid = eid;
		date_from = 0;
		date_to = 99999999;
	}
	EdbBase(Node base) {
		// Sets the default period first, so a null node yields an empty tuple with bounds 0 and
		// 99999999.
		this();
		if ( base == null ) return;
		eid = EdbXML.getAttribute(base, XML_AN_BASE_EID, 0);
		eoid = EdbXML.getAttribute(base, XML_AN_BASE_EOID, 0);

		mapto = EdbXML.getAttribute(base, XML_AN_BASE_MAPTO, 0);
		mtime = EdbXML.getAttribute(base, XML_AN_BASE_MTIME, 0);
		op = EdbXML.getAttribute(base, XML_AN_BASE_OPERATOR, 0);
		
		// Availability defaults to true from XML, unlike the no-argument constructors, which leave
		// av false.
		av = EdbXML.getAttribute(base, XML_AN_BASE_AVAIL, true);

		date_from = EdbXML.getAttribute(base, XML_AN_BASE_DATE_FROM, 0);
		date_to = EdbXML.getAttribute(base, XML_AN_BASE_DATE_TO, 99999999);

		censor = (byte)EdbXML.getAttribute(base, XML_AN_BASE_CENSOR, 0);

		owner = EdbXML.getAttribute(base, XML_AN_BASE_OWNER, 0);
		// The default for delete is the write level just read, so a node with no delete attribute
		// follows its write level, and with neither attribute both fall back to 2.
		rdl = EdbXML.getPermission(base, XML_AN_BASE_READ, (byte)0);
		wrl = EdbXML.getPermission(base, XML_AN_BASE_WRITE, (byte)2);
		del = EdbXML.getPermission(base, XML_AN_BASE_DELETE, wrl);

		// Both bounds pass through EdbDate.round after parsing, so the fields hold rounded values
		// rather than the raw attributes.
		date_from = EdbDate.round(date_from);
		date_to = EdbDate.round(date_to);
	}
	/**
	 * Since the class implements Cloneable, Object.clone copies every field; all are primitives,
	 * so the copy shares no state. If clone throws, the exception is traced and null is returned.
	 */
	EdbBase duplicate(EDB edb) {
		EdbBase b = null;
		try { b = (EdbBase)clone(); }
		catch ( CloneNotSupportedException ex ) { edb.trace(ex); }
		return b;
	}
	public String getXN() { return "base"; }
	public boolean equalsXN(String xn) {
		return getXN().equals(xn);
	}
	/**
	 * mode decides through EdbXML.isMultiLine whether a newline follows the element, and last is
	 * passed on to EdbPermission.getXMLString for each permission level.
	 */
	public StringBuffer makeXML(int mode, boolean last) {
		StringBuffer xml = new StringBuffer();
		xml.append("<"+EdbXML.makeNSElementName("base"));
		xml.append(" "+EdbBase.XML_AN_BASE_EID+"=\""+eid+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_EOID+"=\""+eoid+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_MAPTO+"=\""+mapto+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_MTIME+"=\""+mtime+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_OPERATOR+"=\""+op+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_AVAIL+"=\""+av+"\"");
		// A period of 0 to 99999999 writes neither date attribute; a period from 20240101 writes
		// only date.from.
		if ( date_from > 0 ) {
			xml.append(" "+EdbBase.XML_AN_BASE_DATE_FROM+"=\""+String.valueOf(date_from)+"\"");
		}
		if ( date_to < 99999999 ) {
			xml.append(" "+EdbBase.XML_AN_BASE_DATE_TO+"=\""+String.valueOf(date_to)+"\"");
		}
		xml.append(" "+EdbBase.XML_AN_BASE_CENSOR+"=\""+censor+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_OWNER+"=\""+owner+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_READ+"="+"\""+EdbPermission.getXMLString(rdl,last)+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_WRITE+"="+"\""+EdbPermission.getXMLString(wrl,last)+"\"");
		xml.append(" "+EdbBase.XML_AN_BASE_DELETE+"="+"\""+EdbPermission.getXMLString(del,last)+"\"");
		xml.append("/>");
		if ( EdbXML.isMultiLine(mode) ) xml.append("\n");
		return xml;
	}
	public StringBuffer makeXML() { return makeXML(0, false); } 
	public StringBuffer makeXML(int mode) { return makeXML(mode, false); } 
	/**
	 * The completed forms use mode 2, the plain forms mode 0.
	 */
	public StringBuffer makeCompletedXML(boolean last) { return makeXML(2, last); }
	public StringBuffer makeCompletedXML() { return makeXML(2, false); }
	public int getEID()						{ return eid; }
	public int getEOID()					{ return eoid; }
	public int getMapto()					{ return mapto; }
	public int getMTime()					{ return mtime; }
	public int getOperator()				{ return op; }
	public boolean getAvailable()			{ return av; }
	/**
	 * A new EdbDate is built on each call from the stored integer.
	 */
	public EdbDate getDateFrom()			{ return new EdbDate(date_from); }
	public EdbDate getDateTo()				{ return new EdbDate(date_to); }
	public int getOwner()					{ return owner; }
	public int getRead()					{ return rdl; }
	public int getWrite()					{ return wrl; }
	public int getDelete()					{ return del; }
	void setEID(int e)						{ eid = e; }
	void setEID(EdbEID e)					{ eid = e.get(); }
	void setEOID(int e) 					{ eoid = e; }
	void setMTime(int t)					{ mtime = t; }
	/**
	 * Only the identity and time fields are zeroed; mapping, owner, period and permissions are
	 * kept.
	 */
	public void clearID()					{ eoid = eid = mtime = 0; }
	public void setMapto(int eid)			{ mapto = eid; }
	public void setOperator(int e)			{ op = e; }
	public void setAvailable(boolean v)		{ av = v; }
	public void setDateFrom(int d)			{ date_from = d; }
	public void setDateTo(int d)			{ date_to = d; }
	public void setDateFrom(EdbDate d)		{ date_from = d.toDate(); }
	public void setDateTo(EdbDate d)		{ date_to = d.toDate(); }
	public void setOwner(int eid)			{ owner = eid; }
	public void setOwner(EdbEIDHolder eh)	{ owner = eh.eid().get(); }
	/**
	 * A value of 6 or more is ignored and the previous level stays; only the upper bound is
	 * checked.
	 */
	public void setRead(int p) 				{ if ( p < 6 ) rdl = (byte)p; }
	public void setWrite(int p)  			{ if ( p < 6 ) wrl = (byte)p; }
	public void setDelete(int p) 			{ if ( p < 6 ) del = (byte)p; }
}
