/*
 * Acts as the client-side entry point to an EDB server. A connect call opens an EdbGate and then
 * runs initializeEDB, which sets up the clock, the object cache, the text converter and four
 * lookup catalogues. After that, object lookups go to EdbCache, and eg* methods send gate commands
 * and usually wrap the replies in EdbCatalogue objects keyed by EID. Most methods rely on edbgate,
 * cache or edbtext, so they need a successful connect first, and terminate tears these down. Trace
 * output goes to an optional EdbTrace listener or else to standard error.
 */
package jp.ac.ixteria.edb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbDatabaseListener;
import jp.ac.ixteria.edb.event.EdbEventListeners;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class EDB implements EdbSite {

		/** Min value of EDB_DATE. */
	public static final int EDB_DATE_MIN = 00000000;

		/** Max value of EDB_DATE. */
	public static final int EDB_DATE_MAX = 99999999;

		/** Flag of view options (CAP_long). */
	public static final int CAP_long       = 0x01;
		/** Flag of view options (CAP_norecurse). */
	public static final int CAP_norecurse  = 0x02;
		/** Flag of view options (CAP_nomapto). */
	public static final int CAP_nomapto    = 0x04;
		/** Flag of view options (CAP_nobracket). */
	public static final int CAP_nobracket  = 0x08;
		/** Flag of view options (CAP_noreverse). */
	public static final int CAP_noreverse  = 0x10;
		/** Flag of view options (CAP_delimiter_comma). */
	public static final int CAP_delimiter_comma = 0x20;

	/**
	 * Cached result of egGetMaxEID. Zero means not fetched yet, so a zero answer from the server
	 * causes it to be asked again on the next call.
	 */
	int maxEID = 0;


	/* * * Now * * */
	Calendar now = Calendar.getInstance();
	/**
	 * Packed date from EdbDate.YMD, taken either from the server clock or from the value given to
	 * setPresent(int).
	 */
	public int presentDate;
	public int presentTime;


	/*  Trace Listener
	*/
	EdbTrace traceListener;

	/**
	 * Replaces any earlier listener; passing null restores the standard-error fallback.
	 */
	public void setTrace(EdbTrace listener) {
		traceListener = listener;
	}

	public void trace(String str) {
		if (traceListener != null) traceListener.edbTracePrint(str);
		else System.err.println(str);
	}

	/**
	 * Passes on only the exception's toString text, without its stack trace.
	 */
	public void trace(Exception ex) {
		trace(ex.toString());
	}

	public void traceWarning(String str) {
		if (traceListener != null) traceListener.edbTraceWarningPrint(str);
		else System.err.println(str);
	}

	public void traceWarning(Exception ex) {
		traceWarning(ex.toString());
	}

	public void traceAlert(String str) {
		if (traceListener != null) traceListener.edbTraceAlertPrint(str);
		else System.err.println(str);
	}

	public void traceAlert(Exception ex) {
		traceAlert(ex.toString());
	}


	/*  Validity Checking
	 *
	 */
	public static final boolean EIDisValid(int eid)
	{
		// EIDs below 10001 count as invalid, so the zero that getOperator returns when there is no
		// gate reads as not logged in.
		return eid >= 10001;
	}

	public static final boolean EOIDisValid(int eoid)
	{
		return eoid >= 10001;
	}

	public static final boolean STRisValid(String str)
	{
		return EdbText.isValid(str);
	}

	public static final boolean STRisUsable(String str)
	{
		return EdbText.isUsable(str);
	}

	boolean hasObject(int eid) {
		return cache.hasObject(eid);
	}


		/** Clear phantom cache. */
	public void purgeObjects() {
		// The staff login and logout methods call this after a successful switch, so cached
		// objects are dropped whenever the staff state changes.
		cache.purgeObjects();
	}


	/*  EDB Cache
	*/
	EdbCache cache;
	public EdbObject getObject(int eid) {
		return cache.getObject(eid);
	}
	public EdbObject getObject(String xn) {
		return cache.getObject(xn);
	}

	/**
	 * The overloads without a depth pass 0, and those without a listener pass null.
	 */
	public EdbObject getPhantom(int eid, int depth) {
		return cache.getPhantom(eid, depth, null);
	}
	public EdbObject getPhantom(int eid) {
		return cache.getPhantom(eid, 0, null);
	}

	public EdbObject getPhantom(int eid, int depth, EdbPhantomListener listener) {
		return cache.getPhantom(eid, depth, listener);
	}
	public EdbObject getPhantom(int eid, EdbPhantomListener listener) {
		return cache.getPhantom(eid, 0, listener);
	}

	/**
	 * Calls getPhantom for every EID before any getObject call, then collects the results in list
	 * order and leaves out EIDs that yield null. Elements must be Integer or the cast fails, and
	 * an empty list gives an empty result.
	 */
	public ArrayList getObjects(List eids) {
		for (Iterator iter = eids.iterator(); iter.hasNext(); ) {
			getPhantom(((Integer) iter.next()).intValue());
		}
		ArrayList objs = new ArrayList();
		for (Iterator iter = eids.iterator(); iter.hasNext(); ) {
			EdbObject obj = getObject(((Integer) iter.next()).intValue());
			if (obj != null) objs.add(obj);
		}
		return objs;
	}

	/**
	 * Returns null both for unknown EIDs and for objects that are not tables, so callers cannot
	 * tell these cases apart.
	 */
	public EdbTable getTable(int eid) {
		EdbObject obj = getObject(eid);
		if (obj != null && obj.isTable()) return (EdbTable) obj;
		return null;
	}
	public EdbTable getTable(String xn) {
		EdbObject obj = getObject(xn);
		if (obj != null && obj.isTable()) return (EdbTable) obj;
		return null;
	}

	public EdbTuple getTuple(int eid) {
		EdbObject obj = getObject(eid);
		if (obj != null && obj.isTuple()) return (EdbTuple) obj;
		return null;
	}

	/**
	 * Narrows through getTuple, so the object must be a tuple whose isPerson is true;
	 * getOrganization works the same way.
	 */
	public EdbPerson getPerson(int eid) {
		EdbTuple person = getTuple(eid);
		if (person != null && person.isPerson()) return (EdbPerson) person;
		return null;
	}
	public EdbOrganization getOrganization(int eid) {
		EdbTuple org = getTuple(eid);
		if (org != null && org.isOrganization()) return (EdbOrganization) org;
		return null;
	}


	/*  XML Parser & DTD
	*/
	private DocumentBuilderFactory factory;
	private EdbDTD dtdHandler;

	/**
	 * The factory and the EdbDTD entity resolver are made on first use and then shared, while each
	 * call returns a new DocumentBuilder. Validation is off and external entities resolve through
	 * EdbDTD. Any failure is traced and gives null.
	 */
	DocumentBuilder getXMLParser() {
		DocumentBuilder parser = null;
		try {
			if (factory == null) {
				factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(false);
			}
			parser = factory.newDocumentBuilder();

			if (dtdHandler == null) dtdHandler = new EdbDTD(this);
			parser.setEntityResolver(dtdHandler);
		} catch (Exception ex) {
			trace(ex);
			return null;
		}
		return parser;
	}

	Object parseMultipleXML(DocumentBuilder parser, InputStream is) {
		Object obj = null;
		try {
			Document doc = parser.parse(is);
			if (doc == null) {
				trace("parseMultipleXML: parse failed");
				return null;
			}
			Element root = doc.getDocumentElement();
			if (root == null) {
				trace("parseXML: root element failed");
				return null;
			}
			// The root name must have exactly one prefix: "x:database" splits into two parts and
			// goes to parseDatabase, while an unprefixed "database" gives one part and returns
			// null.
			String[] rootxn = root.getNodeName().split(":");
			if (rootxn.length != 2) return null;

			if (rootxn[1].equals("definition")) obj = EdbObject.parseDefinition(this, root);
			else if (rootxn[1].equals("database")) obj = EdbObject.parseDatabase(this, root);
			else obj = EdbObject.parseXMLObject(this, root);
		} catch (Exception ex) {
			// Parse or build errors are only traced, so the method returns null in that case.
			trace(ex);
		}
		return obj;
	}

	/**
	 * Encodes the text as UTF-8 and parses only up to the buffer's limit, because the backing
	 * array can be longer than the encoded bytes. A catalogue result is unwrapped only when it
	 * holds exactly one object; any other result gives null.
	 */
	EdbObject parseXML(DocumentBuilder parser, String xml) {
		ByteBuffer bb = Charset.forName("UTF-8").encode(xml);
		Object obj = parseMultipleXML(parser, new ByteArrayInputStream(bb.array(), 0, bb.limit()));
		if (obj instanceof EdbObject) return (EdbObject) obj;
		if (obj instanceof EdbCatalogue) {
			EdbCatalogue ca = (EdbCatalogue) obj;
			if (ca.size() == 1) return (EdbObject) ca.getObject(0);
		}
		return null;
	}

	public EdbObject parseXML(String xml) {
		return parseXML(getXMLParser(), xml);
	}


	/*  Greetings (Operator's EID)
	*/
	EdbGate edbgate;
	/**
	 * Returns zero while no gate exists.
	 */
	public int getOperator() {
		return edbgate != null ? edbgate.getOperator() : 0;
	}
	public boolean loggedIn() {
		return EIDisValid(getOperator());
	}
	public boolean isStaff() {
		return (edbgate != null) ? edbgate.isStaff() : false;
	}

	/**
	 * Calendar MONTH is zero-based, hence the +1: a calendar set in March passes month 3 to
	 * EdbDate.YMD.
	 */
	private void setPresent(Calendar c) {
		presentDate = EdbDate.YMD(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		presentTime = EdbDate.HMS(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
	/**
	 * Sets only the date and zeroes presentTime; the now calendar is left unchanged.
	 */
	public void setPresent(int ymd) {
		presentDate = ymd;
		presentTime = 0;
	}

	public Calendar getNow() {
		return now;
	}

	/**
	 * This and the three catalogues below are filled in initializeEDB from lists the class gets
	 * through EdbSite, and they stay empty until connect succeeds.
	 */
	public EdbCatalogue ca_omitCaption = new EdbCatalogue(this);
	public boolean captionIsOmitted(int eid) {
		return ca_omitCaption.contains(eid);
	}

	public EdbCatalogue ca_teacherTitles = new EdbCatalogue(this);
	public boolean titleIsTeacher(int eid) {
		return ca_teacherTitles.contains(eid);
	}

	public EdbCatalogue ca_personnelTitles = new EdbCatalogue(this);
	public boolean titleIsPersonnel(int eid) {
		return ca_personnelTitles.contains(eid);
	}

	public EdbCatalogue ca_languageAsJapanese = new EdbCatalogue(this);
	public boolean languageAsJapanese(int eid) {
		return ca_languageAsJapanese.contains(eid);
	}

	/**
	 * Requires a connected edbgate. The clock is set first, the cache gets the server's age before
	 * it starts, then the text converter and catalogues are built.
	 */
	private void initializeEDB() {
		// command_NOW gives seconds. The L suffix makes the product long: 3,000,000 * 1000 would
		// overflow int, while 3,000,000 * 1000L gives 3,000,000,000 ms.
		now.setTime(new Date(edbgate.command_NOW() * 1000L));
		setPresent(now);

		cache = new EdbCache(this);
		// myAge is set before start; egGetMaxEOID later reads this field.
		cache.myAge = edbgate.command_AGE();
		cache.start();

		edbtext = new EdbText(this);
		edbtext.ccInitialize();

		for (int i = 0; i < CAPTION_OMIT_LIST.length; i++) ca_omitCaption.add(CAPTION_OMIT_LIST[i]);
		for (int i = 0; i < TITLE_TEACHER_LIST.length; i++) ca_teacherTitles.add(TITLE_TEACHER_LIST[i]);
		for (int i = 0; i < TITLE_PERSONNEL_LIST.length; i++) ca_personnelTitles.add(TITLE_PERSONNEL_LIST[i]);
		for (int i = 0; i < LANGUAGE_JAPANESE_LIST.length; i++) ca_languageAsJapanese.add(LANGUAGE_JAPANESE_LIST[i]);
	}

	/**
	 * A null host or zero port triggers server selection: a built-in default, replaced by
	 * EdbGate.chooseServer's "host:port" answer when that splits into exactly two parts. If the
	 * gate fails to connect, it returns false without initializing; otherwise it re-reads
	 * connected() after initialization.
	 */
	public boolean connect(String host, int port)
	{
		if (host == null || port == 0)
		{
			host = "main.edbserver.example";
			port = 44443;

			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			// An answer such as "a:b:c" splits into three parts, so the built-in default is kept.
			if (hostport.length == 2) {
				host = hostport[0];
				port = EdbText.atoi(hostport[1]);
			}
		}

		edbgate = new EdbGate(this, host, port);
		if (!edbgate.connected()) return false;

		initializeEDB();

		return edbgate.connected();
	}
	public boolean connect() {
		return connect(null, 0);
	}
	/**
	 * Chooses the server the same way, then hands the user EID and passphrase to the gate.
	 */
	public boolean connect(String host, int port, int userEID, char[] pass)
	{
		if (host == null || port == 0)
		{
			host = "main.edbserver.example";
			port = 44443;

			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length == 2) {
				host = hostport[0];
				port = EdbText.atoi(hostport[1]);
			}
		}

		edbgate = new EdbGate(this, host, port, userEID, pass);
		if (!edbgate.connected()) return false;

		initializeEDB();

		return edbgate.connected();
	}
	public boolean connect(int userEID, char[] pass) {
		return connect(null, 0, userEID, pass);
	}
	/**
	 * Chooses the server the same way, then has the gate authenticate with a PKCS#12 file and its
	 * password.
	 */
	public boolean connect(String host, int port, String pkcs12file, char[] pass)
	{
		if (host == null || port == 0)
		{
			host = "main.edbserver.example";
			port = 44443;

			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length == 2) {
				host = hostport[0];
				port = EdbText.atoi(hostport[1]);
			}
		}

		edbgate = new EdbGate(this, host, port, pkcs12file, pass);
		if (!edbgate.connected()) return false;

		initializeEDB();

		return edbgate.connected();
	}
	public boolean connect(String pkcs12file, char[] pass) {
		return connect(null, 0, pkcs12file, pass);
	}

	/**
	 * Disconnects the gate and stops the cache only if they were created, and drops the text
	 * converter, while edbgate and cache keep their references. It always returns true.
	 */
	public boolean terminate() {
		if (edbgate != null) edbgate.disconnect();
		if (cache != null) cache.terminate();
		edbtext = null;
		return true;
	}



	/*  STAFF Login/Logout
	*/
	public boolean loginAsStaff(char[] pass) {
		// Needs a connected gate, and the cache is purged only when the command succeeds.
		boolean st = edbgate.command_SLOGIN(pass);
			if (st) purgeObjects();
		return st;
	}

	public boolean logoutFromStaff() {
		boolean st = edbgate.command_SLOGOUT();
			if (st) purgeObjects();
		return st;
	}




	/*  EGATE COMMANDS
	 *
	*/
	public EdbCatalogue getTableCatalogue()
	{
		// Keeps only the EID of each table result and discards the other result fields.
		EdbCatalogue ca = new EdbCatalogue(this);

		for (Iterator iter = edbgate.command_TABLE().iterator(); iter.hasNext(); ) {
			EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
			ca.add(res.eid);
		}

		return ca;
	}
	EdbCatalogue getTableCatalogue(boolean regular)
	{
		EdbCatalogue ca = new EdbCatalogue(this);

		for (Iterator iter = edbgate.command_TABLE(regular).iterator(); iter.hasNext(); ) {
			EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
			ca.add(res.eid);
		}

		return ca;
	}
	private EdbCatalogue ca_regular_tables;
	/**
	 * Fetched once and kept, so later server changes are not seen by this instance;
	 * getAuxiliaryTables behaves the same way.
	 */
	public EdbCatalogue getRegularTables() {
		if (ca_regular_tables != null) return ca_regular_tables;
		return ca_regular_tables = getTableCatalogue(true);
	}
	private EdbCatalogue ca_auxiliary_tables;
	public EdbCatalogue getAuxiliaryTables() {
		if (ca_auxiliary_tables != null) return ca_auxiliary_tables;
		return ca_auxiliary_tables = getTableCatalogue(false);
	}

	/**
	 * For example, if spi1's XN is "a.b", then "@.c" becomes "a.b.c" because substring(1) keeps
	 * the dot. Strings without the prefix come back unchanged, and spi0 must be non-null when spi1
	 * is null and the prefix is present.
	 */
	public static String normalizeXN(EdbXMLSpi spi0, EdbXMLSpi spi1, String xn) {
		// "@." prefix is relative to the XN of spi1 (or spi0 when spi1 is absent)
		if (xn.length() >= 2 && xn.charAt(0) == '@' && xn.charAt(1) == '.') {
			if (spi1 != null) return spi1.getXN()+xn.substring(1);
			else return spi0.getXN()+xn.substring(1);
		}
		return xn;
	}
	public static String normalizeXN(EdbXMLSpi spi0, String xn) {
		return normalizeXN(spi0, null, xn);
	}

	/*  Calculate textcode in Japanese
	 */
	public String textConversion(String text)
	{
		text = EdbText.makeOneLine(text);
		if (!EdbText.isValid(text)) return "";
		if (edbtext != null) {
			text = EdbText.makeOneLine(edbtext.conversion(text));
		}
		else trace("textConversion: No text converter!");
		return text;
	}

	/**
	 * These three use edbtext with no null check, so they need a connected instance that has not
	 * been terminated.
	 */
	public String textToEnglish(String text) {
		return edbtext.toEnglish(text);
	}
	public String textToJapanese(String text) {
		return edbtext.toJapanese(text);
	}
	public String textToPronounce(String text) {
		return edbtext.toPronounce(text);
	}
	EdbText edbtext;

	public String textOneLine(String text)
	{
		return EdbText.makeOneLine(text);
	}

	public String textOnePhrase(String text)
	{
		return EdbText.makeOnePhrase(text);
	}

	public boolean isJapanese()
	{
		return true;
	}


	/**
	 * Returns null if the URL cannot be built, because the MalformedURLException is swallowed; the
	 * other URL builders do the same.
	 */
	public static URL createWebBrowserURL(int eid)
	{
		URL u = null;
		try {
			u = new URL("https://portal.edbserver.example/cgi-bin/edb_browse?EID="+eid);
		}
		catch (MalformedURLException ex) { }
		return u;
	}
	/**
	 * An all-digit XN is treated as an EID, so "12345" takes the EID form of the URL.
	 */
	public static URL createWebBrowserURL(String xn)
	{
		if (EdbText.isDigit(xn)) return createWebBrowserURL(EdbText.atoi(xn));

		URL u = null;
		try {
			u = new URL("https://portal.edbserver.example/cgi-bin/edb_browse?XN="+xn);
		}
		catch (MalformedURLException ex) { }
		return u;
	}
	public static URL createEdbClientURL(int eid)
	{
		URL u = null;
		try {
			u = new URL("https://portal.edbserver.example/cgi-bin/edbclient?args="+eid);
		}
		catch (MalformedURLException ex) { }
		return u;
	}

	public static boolean openWebBrowser(int eid)
	{
		return EdbFile.open(createWebBrowserURL(eid));
	}

	public boolean openURL(String u) {
		return EdbFile.openURL(this, u);
	}


	/**
	 * Falls back to the EID in brackets for invalid EIDs or objects that are not found; for
	 * example, 42 gives "(42)".
	 */
	public String makeCaption(int eid)
	{
		String cap = "("+eid+")";
		if (EIDisValid(eid))
		{
			EdbObject obj = getObject(eid);
			if (obj != null) cap = obj.makeCaption();
		}
		return cap;
	}

	/**
	 * Loads through getPhantom. A null object gives "", and an object that is still a phantom
	 * gives "(loading...)" instead of a real caption.
	 */
	public String makeCaption(int eid, int mode, EdbPhantomListener listener)
	{
		String cap = "("+eid+")";
		if (EIDisValid(eid))
		{
			EdbObject obj = getPhantom(eid, listener);
			if (obj == null) return "";
			if (obj.isPhantom()) return "(loading...)";
			cap = obj.makeCaption(mode, listener);
		}
		return cap;
	}
	public String makeCaption(int eid, EdbPhantomListener listener)
	{
		return makeCaption(eid, 0, listener);
	}



	/**
	 * With a listener it uses getPhantom, and without one getObject. Invalid EIDs give "(eid)" and
	 * missing objects give "(none)". Shorter overloads default to mode 0, no listener and a
	 * recursion limit of 10.
	 */
	public EdbCaption getCaption(int eid, int mode, EdbPhantomListener lis, int recurse) {
		if (!EIDisValid(eid)) {
			EdbCaption cap = new EdbCaption(mode);
			cap.concatenate("("+eid+")");
			return cap;
		}
		EdbObject obj = (lis != null) ? getPhantom(eid, lis) : getObject(eid);
		if (obj == null) {
			EdbCaption cap = new EdbCaption(mode);
			cap.concatenate("(none)");
			return cap;
		}
		return obj.getCaption(mode, lis, recurse);
	}
	public EdbCaption getCaption(int eid, int mode, EdbPhantomListener lis) {
		return getCaption(eid, mode, lis, 10);
	}
	public EdbCaption getCaption(int eid, EdbPhantomListener lis) {
		return getCaption(eid, 0, lis);
	}
	public EdbCaption getCaption(int eid, int mode) {
		return getCaption(eid, mode, null);
	}
	public EdbCaption getCaption(int eid) {
		return getCaption(eid, 0, null);
	}




		/** Begin session and refresh the present date/time. */
	public boolean egBegin()
	{
		edbgate.command_BEGIN();

		now.setTime(new Date(edbgate.command_NOW()*1000L));
		setPresent(now);

		return true;
	}

		/** End transaction. */
	public boolean egEnd()
	{
		edbgate.command_END();
		return true;
	}

		/** Close session or transaction. */
	public boolean egClose()
	{
		edbgate.command_QUIT();
		return true;
	}

		/** Count reverse translational relation of specified eid. */
	public EdbCatalogue egTRCount(int eid)
	{
		List l = edbgate.command_TRCOUNT(eid);
		EdbCatalogue ca = new EdbCatalogue(this);
		if (l != null)
			for (Iterator iter = l.iterator(); iter.hasNext(); ) {
				EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
				ca.add(res.getEID(), res);
			}
		return ca;
	}

		/** Count reverse target relation of specified eid. */
	public EdbCatalogue egTOCount(int eid)
	{
		List l = edbgate.command_TOCOUNT(eid);
		EdbCatalogue ca = new EdbCatalogue(this);
		if (l != null)
			for (Iterator iter = l.iterator(); iter.hasNext(); ) {
				EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
				ca.add(res.getEID(), res);
			}
		return ca;
	}

		/** Count reverse physical mapping of specified eid. */
	public EdbCatalogue egTPCount(int eid)
	{
		List l = edbgate.command_TPCOUNT(eid);
		EdbCatalogue ca = new EdbCatalogue(this);
		if (l != null)
			for (Iterator iter = l.iterator(); iter.hasNext(); ) {
				EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
				ca.add(res.getEID(), res);
			}
		return ca;
	}

		/** Count reverse mapping of specified eid. */
	public EdbCatalogue egTMCount(int eid)
	{
		List l = edbgate.command_TMCOUNT(eid);
		EdbCatalogue ca = new EdbCatalogue(this);
		if (l != null)
			for (Iterator iter = l.iterator(); iter.hasNext(); ) {
				EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
				ca.add(res.getEID(), res);
			}
		return ca;
	}


		/** Test whether or not given EID is writable. */
	public boolean egWritable(int eid)
	{
		return edbgate.command_WRITABLE(eid);
	}

		/** Search database tuples. */
	public EdbCatalogue egLook(String condition, String order)
	{
		EdbCatalogue ca = new EdbCatalogue(this);
		List t;
		if (EdbText.isValid(order))
			t = edbgate.command_LOOK(condition, order);
		else
			t = edbgate.command_LOOK(condition);
		for (Iterator iter = t.iterator(); iter.hasNext(); ) {
			EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
			ca.add(res.eid, res);
		}
		return ca;
	}
	public EdbCatalogue egLook(EdbTableCondition tcon, String order)
	{
		return egLook(tcon.makeEGCondition(), order);
	}

	public EdbCatalogue egLook(String condition)
	{
		return egLook(condition, null);
	}
	public EdbCatalogue egLook(EdbTableCondition tcon)
	{
		return egLook(tcon.makeEGCondition(), null);
	}

		/** Search DBMS asynchronously. */
	public EdbGate.Request egLook_request(String condition, String order)
	{
		if (EdbText.isValid(order))
			return edbgate.command_LOOK_sendRequest(condition, order);
		else
			return edbgate.command_LOOK_sendRequest(condition);
	}
	public EdbGate.Request egLook_request(String condition)
	{
		return egLook_request(condition, null);
	}
	public EdbGate.Request egLook_request(EdbTableCondition tcon)
	{
		return egLook_request(tcon.makeEGCondition(), null);
	}

	public EdbCatalogue egLook_response(EdbGate.Request req) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for (Iterator iter = edbgate.command_LOOK_getResponse(req).iterator(); iter.hasNext(); ) {
			EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
			ca.add(res.eid, res);
		}
		return ca;
	}

		/** Count number of tuples satisfying specified conditions. */
	public int egCount(String condition)
	{
		return edbgate.command_COUNT(condition);
	}
	public int egCount(EdbTableCondition tcon)
	{
		return egCount(tcon.makeEGCondition());
	}


		/** Enumerate the recently updated tuples in specified periods of seconds. */
	public EdbCatalogue egFresh(int seconds)
	{
		EdbCatalogue ca = new EdbCatalogue(this);
		List t = edbgate.command_FRESH(seconds);
		for (Iterator iter = t.iterator(); iter.hasNext(); ) {
			EdbGate.ResEETX res = (EdbGate.ResEETX) iter.next();
			ca.add(res.eid, res);
		}
		return ca;
	}


		/** Test whether given table is creatable. */
	public boolean egCreatable(EdbTable table)
	{
		String xn = table.getXN();
		return edbgate.command_CREATABLE(xn);
	}

		/** Test whether given tuple is updatable. */
	public boolean egUpdatable(EdbTuple tuple) {
		String xml = tuple.makeXML().toString();
		xml = textOneLine(xml);
		if (!EdbText.isValid(xml)) return false;
		return edbgate.command_UPDATABLE(xml);
	}

		/** Test whether given tuple is deletable. */
	public boolean egDeletable(int eid)
	{
		if (!EIDisValid(eid)) return false;
		return edbgate.command_DELETABLE(eid);
	}


	//  Update tuple content in the DBMS
	public EdbGate.ResEETX egUpdate(EdbTuple tuple) {
		String xml = tuple.makeXML().toString();
		xml = textOneLine(xml);
		if (!EdbText.isValid(xml)) return null;
		EdbGate.ResEETX res = edbgate.command_UPDATE(xml);
		if (res != null) {
			//  Wait for nominal update, then reload the tuple into the cache
			while(edbgate.command_AGE() < res.eoid)
				try {Thread.sleep(100);} catch(Exception ex){};
			// Removal must come before getPhantom, or the stale cached copy would be handed back
			// instead of the stored version.
			cache.removeObject(res.eid);
			getPhantom(res.eid);
		}
		return res;
	}

	//  Check EDB's schema
	public boolean egCheck(String xml) {
		if (!EdbText.isValid(xml)) return false;
		return edbgate.command_CHECK(xml);
	}

	//  Modify test tuple
	public String egModify(String xml) {
		if (!EdbText.isValid(xml)) return "";
		return edbgate.command_MODIFY(xml);
	}
	/**
	 * Unlike egUpdate, the XML is not flattened before sending. The server's reply is parsed into
	 * a new object by parseXML and cast to EdbTuple.
	 */
	public EdbTuple egModify(EdbTuple tuple) {
		String xml = tuple.makeXML().toString();
		if (!EdbText.isValid(xml)) return null;
		xml = edbgate.command_MODIFY(xml);
		return (EdbTuple) parseXML(xml);
	}

	//  Supply passphrase and allow SSL login
		/** Login to SSL client-authentication. */
	public boolean egPassphrase(String pass)
	{
		return edbgate.command_PASSPHRASE(pass);
	}

	public boolean egSSLLoginAuto(boolean autologin)
	{
		return edbgate.command_SSLLOGINAUTO(autologin);
	}

		/** PKCS10 request. */
	public String egCARequestSignedCertificate(int eid, String req)
	{
		return edbgate.command_CACERTSIGN(eid, req);
	}

	//  Maximum EID
	public int egGetMaxEID()
	{
		if (maxEID == 0) maxEID = edbgate.command_INFO_MaxEID();
		return maxEID;
	}
	/**
	 * Reads the cache's myAge rather than querying the server.
	 */
	public int egGetMaxEOID()
	{
		return cache.myAge;
	}

	//  Set verbose mode
	public boolean egVerbose(int level)
	{
		return edbgate.command_VERBOSE(level);
	}


	public boolean egIsUser(int eid)
	{
		// Invalid EIDs are answered false locally without a server command; egIsStaff and egIsOdin
		// do the same.
		if (!EIDisValid(eid)) return false;
		return edbgate.command_ISUSER(eid);
	}
	public boolean egIsStaff(int eid)
	{
		if (!EIDisValid(eid)) return false;
		return edbgate.command_ISSTAFF(eid);
	}
	public boolean egIsOdin(int eid)
	{
		if (!EIDisValid(eid)) return false;
		return edbgate.command_ISODIN(eid);
	}


	/*  EdbDatabaseListener
	*/

	private EdbEventListeners databaseListeners = new EdbEventListeners();
	static {
		// Runs when the EDB class is first initialized and loads each class named in
		// extended_classes so its static initializer runs. A missing class is reported to standard
		// error and skipped.
		for (int i = 0; i < extended_classes.length; i++) {
			try {
				Class.forName(extended_classes[i]);
			}
			catch (ClassNotFoundException ex) {
				System.err.println("EDB: "+ex);
			}
		}
	}
	public void addDatabaseListener(EdbDatabaseListener listener) {
		databaseListeners.addListener(listener);
	}
	public void removeDatabaseListener(EdbDatabaseListener listener) {
		databaseListeners.removeListener(listener);
	}
	/**
	 * Package-private, so only code in this package can fire events to the registered listeners.
	 */
	void notifyDatabaseListener(EdbDatabaseEvent ev) {
		databaseListeners.notifyListener(ev);
	}
}
