/*
 * Serves as the root object of an EDB client: it opens a network gate to a server, or runs
 * standalone, then sets the present date, builds the object cache and the text converter, and
 * fills fixed classification catalogues. Object, table, tuple and caption lookups go through
 * EdbCache by EID or xn. The eg* methods pass straight to EdbGate commands and wrap their ResEETX
 * result lists into EdbCatalogue objects. The cache exists only after a successful connect has run
 * initializeEDB. Asynchronous LOOK requests are kept in a table keyed by request ID, and callbacks
 * run on notifier, worker or per-response threads rather than the caller's.
 */
package jp.ac.ixteria.edb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbDatabaseListener;
import jp.ac.ixteria.edb.event.EdbEventListeners;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*****
 * EDB
 * EDBのルートクラス
 */

public final class EDB implements EdbSite {
  public static final int EDB_DATE_MIN=0;
  public static final int EDB_DATE_MAX=99999999;
  /** 大学の最上位の組織 */
  public static final EdbEID EID_MyOrganizationTop = new EdbEID(ORGAN_UNIV_EID);

  // キャプション生成用フラグ
  public static final int CAP_long      = 1;
  /**
   * Each caption flag here and the one above is a distinct power of two, so they can be
   * OR-combined into the mode argument of makeCaption and getCaption; for example
   * CAP_long|CAP_nobracket gives 1+8 = 9.
   */
  public static final int CAP_norecurse = 2;
  public static final int CAP_nomapto   = 4;
  public static final int CAP_nobracket = 8;
  public static final int CAP_noreverse = 16;
  public static final int CAP_delimiter_comma = 32;

  /**
   * Holds the server's maximum EID once egGetMaxEID has fetched it; 0 means it has not been
   * fetched yet.
   */
  int maxEID = 0;

  /**
   * Holds the clock read from the server by initializeEDB and egBegin; setPresent derives
   * presentDate and presentTime from it.
   */
  java.util.Calendar now = Calendar.getInstance();
  public int presentDate;
  public int presentTime;
  /**
   * Builds a new EdbDate from presentDate on every call, so callers never share an instance.
   */
  public final EdbDate getPresentDate() { return new EdbDate(presentDate); }

  private void setPresent(Calendar c) {
    // Calendar.MONTH counts from zero, so 1 is added before packing; January becomes month 1, not
    // 0.
    presentDate = EdbDate.YMD(c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE));
    presentTime = EdbDate.HMS(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
  }
  /**
   * Sets only the date and resets the time to 0; the now Calendar is left untouched, so getNow can
   * disagree with presentDate after this call.
   */
  public void setPresent(int ymd) { presentDate = ymd; presentTime = 0; }

  public Calendar getNow() { return now; }

  /**
   * When no listener is set, all three trace levels fall back to standard error.
   */
  EdbTrace traceListener;
  public void setTrace(EdbTrace listener) { this.traceListener = listener; } 

  public void trace(String message) {
    if(traceListener!=null) traceListener.edbTracePrint(message);
    else System.err.println(message);
  }

  /**
   * The exception is traced through its toString form, its class name and message, without a stack
   * trace.
   */
  public void trace(Exception message) { trace(message.toString()); }  

  /**
   * Uses the listener's warning channel, but without a listener it prints exactly like trace, so
   * the levels are then indistinguishable.
   */
  public void traceWarning(String message) {
    if(traceListener!=null) traceListener.edbTraceWarningPrint(message);
    else System.err.println(message);
  }

  public void traceWarning(Exception message) { traceWarning(message.toString()); }  

  /**
   * Alert level, using the listener's alert channel with the same standard-error fallback.
   */
  public void traceAlert(String message) {
    if(traceListener!=null) traceListener.edbTraceAlertPrint(message);
    else System.err.println(message);
  }

  public void traceAlert(Exception message) { traceAlert(message.toString()); }  

  /**
   * Static, so one listener is shared by every EDB instance in the JVM, unlike the per-instance
   * traceListener.
   */
  static EdbNotifyMessageListener notifyMessageListener;

  public static void setNotifyMessageListener(EdbNotifyMessageListener listener) {
    notifyMessageListener = listener;
  }

  public static void notifyMessage(String s) {
    if(notifyMessageListener!=null) notifyMessageListener.edbNotifyMessage(s);
    else System.err.println(s);
  }

  /**
   * Numbers below 10001 are rejected as EIDs and EOIDs; for example the 0 that getOperator returns
   * without a gate makes loggedIn false.
   */
  public static final boolean EIDisValid(int x) { return x>=10001; }
  public static final boolean EOIDisValid(int x) { return x>=10001; }

  public static final boolean STRisValid(String x) { return EdbText.isValid(x); }
  public static final boolean STRisUsable(String x) { return EdbText.isUsable(x); }


  // ----------------------------------------------------------------------------
  // データのキャッシュによるサーバアクセス抑制
  // ----------------------------------------------------------------------------
  EdbCache cache;

  /**
   * Delegates to cache, which is created only by initializeEDB when a gate is open.
   */
  boolean hasObject(int eid) { return cache.hasObject(eid); }

  public void purgeObjects() { cache.purgeObjects(); }

  /** 指定されたEIDの EdbObject を返す。
   *  無い場合、nullが返る。
   */
  public EdbObject getObject(int eid) { return cache.getObject(eid); }

  /** 指定されたxnのEdbObjectを返す。
   */
  public EdbObject getObject(String xn) { return cache.getObject(xn); }

  /** 指定されたEIDの EdbObject をphantomとして返す。
   *  無い場合、nullが返る。
   */
  public EdbObject getPhantom(int eid, int depth) { return cache.getPhantom(eid,depth,null); }
  /**
   * Requests the phantom with depth 0 and no listener to notify.
   */
  public EdbObject getPhantom(int eid) { return cache.getPhantom(eid,0,null); }

  /** 指定されたEIDのEdbObjectをphantomとして返す。
   *  取得の状況はリスナへ通知される。
   *  無い場合、nullが返る。
   */
  public EdbObject getPhantom(int eid, int depth, EdbPhantomListener listener) { return cache.getPhantom(eid,depth,listener); }
  public EdbObject getPhantom(int eid, EdbPhantomListener listener) { return cache.getPhantom(eid,0,listener); }
  /**
   * Unwraps the EdbEID to its int value and keeps depth 0.
   */
  public EdbObject getPhantom(EdbEID eid, EdbPhantomListener listener) { return getPhantom(eid.get(),listener); }

  /** 複数のEdbObjectをまとめて返す。
   *  先に全てをphantomとして要求してから、各EdbObjectを取り出す。
   *  得られなかったものは結果に含まれない。
   */
  public ArrayList getObjects(List eids) {
    // Works in two passes. The first requests every EID as a phantom so the cache can start
    // fetching all of them, and the second reads each with getObject. Elements must be Integer
    // values, since each one is cast.
    Iterator iter;
    
    iter = eids.iterator();
    while(iter.hasNext()) {
      int eid = ((Integer)iter.next()).intValue();
      getPhantom(eid);
    }

    // Objects that are still missing are skipped, so the result can be shorter than the input.
    // Order follows the input, and a repeated EID yields the same object twice.
    ArrayList objs = new ArrayList();
    
    iter = eids.iterator();
    while(iter.hasNext()) {
      int eid = ((Integer)iter.next()).intValue();
      EdbObject obj = getObject(eid);
      if(obj!=null) objs.add(obj);
    }

    return objs;
  }


  /** 指定されたEIDのテーブルデータを返す。
   *  無い場合、またはテーブルでない場合、nullが返る。
   */
  public EdbTable getTable(int eid) {
    EdbObject obj = getObject(eid);
    // An object that exists but is not a table gives null rather than an exception.
    if(obj!=null&&obj.isTable()) return (EdbTable)obj;
    return null;
  }

  /** 指定されたxnによってテーブルデータを返す。
   *  無い場合、またはテーブルでない場合、nullが返る。
   */
  public EdbTable getTable(EdbEID eid) { return getTable(eid.get()); }

  /** 指定されたxnによってテーブルデータを返す。
   *  無い場合、またはテーブルでない場合、nullが返る。
   */
  public EdbTable getTable(String xn) {
    EdbObject obj = getObject(xn);
    if(obj!=null&&obj.isTable()) return (EdbTable)obj;
    return null;
  }

  /** 指定されたEIDのタプルデータを返す。
   *  動作はgetTable()のそれである。
   */
  public EdbTuple getTuple(int eid) {
    EdbObject obj = getObject(eid);
    if(obj!=null&&obj.isTuple()) return (EdbTuple)obj;
    return null;
  }
  /**
   * eh.eid().get() unwraps the holder to the plain int EID.
   */
  public EdbTuple getTuple(EdbEIDHolder eh) { return getTuple(eh.eid().get()); }

  /** 指定されたEIDのタプルデータを、指定されたクラスのものである場合に返す。
   *  無い場合、またはそのクラスでない場合、nullが返る。
   */
  public <T extends EdbTuple> T getTuple(Class<T> c, EdbEIDHolder eh) {
    EdbTuple tuple = getTuple(eh);
    // Class.isInstance is false for null, so a missing EID and a tuple of another class both give
    // null.
    if(c.isInstance(tuple)) return c.cast(tuple);
    return null;
  }

  /** 指定されたEIDの個人データを返す。
   *  動作はgetTable()のそれである。
   */
  public EdbPerson getPerson(int eid) {
    EdbTuple person = getTuple(eid);
    // A tuple that is not a person gives null; the same rule holds for organizations below.
    if(person!=null&&person.isPerson())
      return (EdbPerson)person;
    return null;
  }

  /** 指定されたEIDの組織データを返す。
   *  動作はgetTable()のそれである。
   */
  public EdbOrganization getOrganization(int eid) {
    EdbTuple org = getTuple(eid);
    if(org!=null&&org.isOrganization())
      return (EdbOrganization)org;
    return null;
  }

  public EdbPerson getPerson(EdbEIDHolder eh) { return getPerson(eh.eid().get()); }
  public EdbOrganization getOrganization(EdbEIDHolder eh) { return getOrganization(eh.eid().get()); }

  /** 指定されたEIDの業績データを返す。
   *  動作はgetTable()のそれである。
   */
  public EdbArticle getArticle(EdbEIDHolder eh) { return getTuple(EdbArticle.class,eh); }


  // ----------------------------------------------------------------------------
  // EDB データ構造の構築
  // ----------------------------------------------------------------------------

  EdbText edbtext;

  private DocumentBuilderFactory factory;
  private EdbDTD dtdHandler;

  /**
   * The factory and the EdbDTD entity resolver are created lazily once and then reused, while each
   * call builds its own DocumentBuilder. The factory is namespace-aware with validation off, and
   * external entities are resolved through EdbDTD. Any failure is traced and null is returned.
   */
  DocumentBuilder getXMLParser() {
    DocumentBuilder parser = null;
    try {
      if(factory==null) {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
      }
      parser = factory.newDocumentBuilder();
      if(dtdHandler==null)
        dtdHandler = new EdbDTD(this);
      parser.setEntityResolver(dtdHandler);
    } catch (Exception e) {
      trace(e);
      return null;
    }
    return parser;
  }

  /**
   * Dispatches on the local part of the root element's qualified name. A root named like
   * prefix:database splits into two parts and goes to parseDatabase. An unprefixed name splits
   * into one part and yields null. Parse exceptions are traced, and obj stays null.
   */
  Object parseMultipleXML(DocumentBuilder parser, InputStream is) {
    Object obj = null;

    try {

      Document document = parser.parse(is); 

      Element root;
      if(document==null) {
        trace("parseMultipleXML: parse failed");
        return null;
      }
      if((root=document.getDocumentElement())==null) {
        trace("parseXML: root element failed");
        return null;
      }

      // getNodeName returns the qualified name including any prefix, so splitting on the colon
      // separates the prefix from the local name.
      String rootxn[] = root.getNodeName().split(":");

      if(rootxn.length!=2) {
        return null;
      }

      if(rootxn[1].equals("definition")) {
        obj=EdbObject.parseDefinition(this,root);
      } else if (rootxn[1].equals("database")) {
        obj=EdbObject.parseDatabase(this,root);
      } else {
        obj=EdbObject.parseXMLObject(this,root);
      }

    } catch (Exception e) {
      trace(e);
    }

    return obj;
  }

  EdbObject parseXML(DocumentBuilder parser, String xml) {
    Object obj;
    // The string is encoded to UTF-8, and only bb.limit() bytes are read, because the buffer's
    // backing array may extend past the encoded content.
    Charset ch = Charset.forName("UTF-8");
    ByteBuffer bb = ch.encode(xml);
    obj = parseMultipleXML(parser, new ByteArrayInputStream(bb.array(),0,bb.limit()));
    // An EdbObject is returned as is, and a catalogue is unwrapped only when it holds exactly one
    // entry; a larger catalogue or a null result gives null.
    if(obj instanceof EdbObject) return (EdbObject) obj;
    if(obj instanceof EdbCatalogue) {
      EdbCatalogue ca = (EdbCatalogue)obj;
      if(ca.size()==1) return (EdbObject)ca.getObject(0);
    }
    return null;
  }

  public EdbObject parseXML(String xml) {
    // If getXMLParser fails and returns null, the resulting exception is caught and traced inside
    // parseMultipleXML, so this returns null.
    return parseXML(getXMLParser(),xml);
  }

  // ----------------------------------------------------------------------------
  // EDB 接続
  // ----------------------------------------------------------------------------

  // Edb 接続と切断

  EdbGate edbgate; // network connection

  /**
   * Returns 0 without a gate, and EIDisValid rejects 0.
   */
  public int getOperator() { return edbgate!=null ? edbgate.getOperator() : 0; }

  public boolean loggedIn() { return EIDisValid(getOperator()); }

  public boolean isStaff() { return edbgate!=null ? edbgate.isStaff() : false; }

  // テキスト変換時の冗長モード
  private boolean textOperationVerbose = true;
  /**
   * Sets the flag that textConversion passes to the converter.
   */
  public void setTextOperationVerbose(boolean v) { textOperationVerbose = v; }
  public boolean getTextOperationVerbose() { return textOperationVerbose; }

  // キャプション省略・称号・言語の分類用カタログ
  public EdbCatalogue ca_omitCaption = new EdbCatalogue(this);
  public EdbCatalogue ca_teacherTitles = new EdbCatalogue(this);
  public EdbCatalogue ca_personnelTitles = new EdbCatalogue(this);
  public EdbCatalogue ca_languageAsJapanese = new EdbCatalogue(this);
  public EdbCatalogue ca_regularTeacherTitles = new EdbCatalogue(this);
  public EdbCatalogue ca_executiveStaffTitles = new EdbCatalogue(this);
  
  /**
   * Filled lazily by getRegularTables and getAuxiliaryTables and kept from then on.
   */
  private EdbCatalogue ca_regular_tables, ca_auxiliary_tables;
  
  /**
   * Each check tests membership in a catalogue that initializeEDB fills from a fixed list.
   */
  public boolean captionIsOmitted(int eid) { return ca_omitCaption.contains(eid); }
  public boolean titleIsTeacher(int eid) { return ca_teacherTitles.contains(eid); }
  public boolean titleIsPersonnel(int eid) { return ca_personnelTitles.contains(eid); }
  public boolean languageAsJapanese(int eid) { return ca_languageAsJapanese.contains(eid); }
  public boolean titleIsTeacher(EdbEIDHolder eh) { return titleIsTeacher(eh.eid().get()); }
  public boolean languageAsJapanese(EdbEIDHolder eh) { return languageAsJapanese(eh.eid().get()); }
  /** 常勤の教員の職名か */
  public boolean titleIsRegularTeacher(EdbEIDHolder eh) { return ca_regularTeacherTitles.contains(eh.eid().get()); }
  /** 役員の職名か */
  public boolean titleIsExecutiveStaff(EdbEIDHolder eh) { return ca_executiveStaffTitles.contains(eh.eid().get()); }

  /**
   * With a gate, sets the clock from the server's NOW, creates the cache, records the server AGE
   * and starts the cache. In standalone mode those steps are skipped. The text converter and the
   * classification catalogues are built in both cases.
   */
  private void initializeEDB() {
    if(edbgate!=null) {
      // The L suffix keeps the multiplication in long arithmetic before the value reaches Date's
      // millisecond constructor.
      now.setTime(new Date(edbgate.command_NOW()*1000L));
      setPresent(now);
      cache = new EdbCache(this);
      // myAge is the value that egGetMaxEOID later reports, fixed at connect time.
      cache.myAge = edbgate.command_AGE();
      cache.start();
    }

    edbtext = new EdbText(this);
    edbtext.ccInitialize();

    // Each fixed list is copied into its catalogue so that the titleIs, captionIsOmitted and
    // languageAsJapanese checks become catalogue lookups.
    for(int i=0;i<CAPTION_OMIT_LIST.length;i++) 
      ca_omitCaption.add(CAPTION_OMIT_LIST[i]);
    for(int i=0;i<TITLE_TEACHER_LIST.length;i++) 
      ca_teacherTitles.add(TITLE_TEACHER_LIST[i]);
    for(int i=0;i<TITLE_PERSONNEL_LIST.length;i++) 
      ca_personnelTitles.add(TITLE_PERSONNEL_LIST[i]);
    for(int i=0;i<TITLE_REGULAR_TEACHER_LIST.length;i++) 
      ca_regularTeacherTitles.add(TITLE_REGULAR_TEACHER_LIST[i]);
    for(int i=0;i<TITLE_EXECUTIVE_STAFF_LIST.length;i++) 
      ca_executiveStaffTitles.add(TITLE_EXECUTIVE_STAFF_LIST[i]);
    for(int i=0;i<LANGUAGE_JAPANESE_LIST.length;i++) 
      ca_languageAsJapanese.add(LANGUAGE_JAPANESE_LIST[i]);
  }

  /** スタンドアロン状態でのEDBの初期化処理を行う。
   *  EdbGateを開かず、テキスト処理機能と分類用カタログのみを初期化する。
   */  
  public boolean standalone() {
    // Runs the same initialization without a gate, so no cache is created and the method always
    // reports true.
    initializeEDB();
    return true;
  } 

  /** EDBを初期化しEdbGateを開く。
   *  @param host 接続先ホスト名
   *  @param port 接続先ポート番号
   */
  public boolean connect(String host, int port) {
    // 接続パラメータが無い場合、適当なサーバを選択する。
    if(host==null||port==0) {
      // Host and port are replaced together when either one is missing. A fallback pair is set
      // first and used if chooseServer does not return exactly host:port; for example a reply of
      // a.example:1234 gives host a.example and port 1234.
      host = "db1.edb.example";
      port = EDBGATE_DEFAULT_PORT;
      String server = EdbGate.chooseServer();
      String[] hostport = server.split(":");
      if(hostport.length==2) {
        host = hostport[0];
        port = EdbText.atoi(hostport[1]);
      }
    }
    edbgate = new EdbGate(this,host,port);
    // Initialization runs only after the gate reports connected; on failure this returns false and
    // the cache is left as it was.
    if(!edbgate.connected()) return false;
    initializeEDB();
    // The connection state is read again after initialization rather than returning true directly.
    return edbgate.connected();
  }

  /** EDBを初期化しEdbGateを開く。
   *  適当なサーバを選択する。
   */
  public boolean connect() { return connect(null,0); }

  /** EdbGateに接続しているか。 */
  public boolean isConnected() { return edbgate!=null && edbgate.connected(); }

  /** EDBを初期化しEdbGateを開く。
   *  @param host 接続先ホスト名
   *  @param port 接続先ポート番号
   *  @param user_eid 作業者EID
   *  @param passphrase 認証パスフレーズ
   */
  public boolean connect(String host, int port, int user_eid, char[] passphrase) {
    // 接続パラメータが無い場合、適当なサーバを選択する。
    if(host==null||port==0) {
      host = "db1.edb.example";
      port = EDBGATE_DEFAULT_PORT;
      String server = EdbGate.chooseServer();
      String[] hostport = server.split(":");
      if(hostport.length==2) {
        host = hostport[0];
        port = EdbText.atoi(hostport[1]);
      }
    }
    // Same server selection as above, but the gate authenticates with the user EID and passphrase.
    edbgate = new EdbGate(this,host,port,user_eid,passphrase);
    if(!edbgate.connected()) return false;
    initializeEDB();
    return edbgate.connected();
  }

  /** EDBを初期化しEdbGateを開く。
   *  適当なサーバを選択する。
   */
  public boolean connect(int user_eid, char[] passphrase) {
    return connect(null,0,user_eid,passphrase);
  }

  /** EDBを初期化しEdbGateを開く。
   *  @param host 接続先ホスト名
   *  @param port 接続先ポート番号
   *  @param pkcs12file PKCS12ファイル
   *  @param passphrase 認証パスフレーズ
   */
  public boolean connect(String host, int port, String pkcs12file, char passphrase[]) {
    // 接続パラメータが無い場合、適当なサーバを選択する。
    if(host==null||port==0) {
      host = "db1.edb.example";
      port = EDBGATE_DEFAULT_PORT;
      String server = EdbGate.chooseServer();
      String[] hostport = server.split(":");
      if(hostport.length==2) {
        host = hostport[0];
        port = EdbText.atoi(hostport[1]);
      }
    }
    // Same server selection, but the gate authenticates with a PKCS12 file and its passphrase.
    edbgate = new EdbGate(this,host,port,pkcs12file,passphrase);
    if(!edbgate.connected()) return false;
    initializeEDB();
    return edbgate.connected();
  }

  /** EDBを初期化しEdbGateを開く。
   *  適当なサーバを選択する。
   */
  public boolean connect(String pkcs12file, char passphrase[]) {
    return connect(null,0,pkcs12file,passphrase);
  }

  /**
   * EDBを終了状態にする。
   * EdbGateを閉じる。
   * @return 常に真を返す。
   */ 
  public boolean terminate() {
    // Disconnects the gate, stops the cache and drops the text converter; the edbgate and cache
    // references themselves are kept, so isConnected then depends on the gate's own state.
    if(edbgate!=null) edbgate.disconnect();
    if(cache!=null) cache.terminate();
    edbtext = null;
    
    return true;
  }

  // ----------------------------------------------------------------------------
  // EDB 基本API
  // ----------------------------------------------------------------------------

  /** スタッフモードにログインする。
   *  成功した場合、キャッシュされたEdbObjectを破棄する。
   *  @param passphrase スタッフモード用パスフレーズを指定する
   *  @return 操作が成功した場合のみ、trueが返る。
   *  未接続の場合はfalseを返す。
   */
  public boolean loginAsStaff(char[] passphrase) {
    if(edbgate==null) return false;
    // On success the cache is emptied so that later lookups fetch objects from the server again.
    boolean st = edbgate.command_SLOGIN(passphrase);
    if(st) purgeObjects();
    return st;
  }

  /** スタッフモードからログアウトする。
   *  成功した場合、キャッシュされたEdbObjectを破棄する。
   *  @return 操作が成功した場合のみ、trueが返る。
   *  未接続の場合はtrueを返す。
   */
  public boolean logoutFromStaff() {
    // Without a gate there is no staff session, so this counts as success.
    if(edbgate==null) return true;
    boolean st = edbgate.command_SLOGOUT();
    if(st) purgeObjects();
    return st;
  }

  /** 現在有効なテーブルのEIDを集めたカタログを返す。
   */
  public EdbCatalogue getTableCatalogue() {
    EdbCatalogue ca = new EdbCatalogue(this);
    // Only each response's eid is kept; the ResEETX itself is not stored in the catalogue.
    List t = edbgate.command_TABLE();
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid);
    }
    return ca;
  }

  EdbCatalogue getTableCatalogue(boolean regular) {
    EdbCatalogue ca = new EdbCatalogue(this);
    // true asks for regular tables, false for auxiliary ones.
    List t = edbgate.command_TABLE(regular);
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid);
    }
    return ca;
  }


  /** 正規テーブルのカタログを返す。
   *  一度取得した結果は保持される。
   */
  public EdbCatalogue getRegularTables() {
    // The first result is kept for the object's lifetime; purgeObjects and staff login do not
    // refresh it.
    if(ca_regular_tables!=null) return ca_regular_tables;
    return ca_regular_tables = getTableCatalogue(true);
  }

  /** 補助テーブルのカタログを返す。
   *  一度取得した結果は保持される。
   */
  public EdbCatalogue getAuxiliaryTables() {
    if(ca_auxiliary_tables!=null) return ca_auxiliary_tables;
    return ca_auxiliary_tables = getTableCatalogue(false);
  }

  // 相対XNを絶対XNに変換する
  // a context node and relative xname of it, derive an absolute xname; 

  public static String normalizeXN(EdbXMLSpi spi0, EdbXMLSpi spi1, String xn) {
    // Only an xn starting with "@." is relative. The "@" is dropped and the rest is appended to
    // the context XN, with spi1 taking priority over spi0. For example, a context XN a.b with xn
    // @.c gives a.b.c. Any other xn is returned unchanged.
    if(xn.length()>=2&&xn.charAt(0)=='@'&&xn.charAt(1)=='.') {
      if(spi1!=null)
        xn = spi1.getXN()+xn.substring(1);
      else
        xn = spi0.getXN()+xn.substring(1);
    }
    return xn;
  }

  public static String normalizeXN(EdbXMLSpi spi0, String xn) {
    return normalizeXN(spi0,null,xn);
  }

  /** 任意のEDBテキストを1行にまとめ、変換処理を施したテキストを返す。
   *  無効なテキストの場合、空文字列を返す。
   */
  public String textConversion(String text) {
    // The input is collapsed to one line first, and invalid text returns "". The converter's
    // output goes through makeOneLine again, so the result is single-line too. Without a converter
    // the event is traced and the one-line input is returned unconverted.
    text = EdbText.makeOneLine(text);
    if(!EdbText.isValid(text)) return "";
    if(edbtext!=null)
      text = EdbText.makeOneLine(edbtext.conversion(text,textOperationVerbose));
    else
      trace("textConversion: No text converter!");
    return text;
  }

  /** 任意のEDBテキストを英語へ変換する。
   *  @param in 入力文字列を指定する
   *  @return 変換された文字列を返す
   */  
  public String textToEnglish(String in) {
    // Relies on edbtext, which exists from initializeEDB until terminate.
    return edbtext.toEnglish(in);
  }

  /** 任意のEDBテキストを日本語へ変換する。
   */
  public String textToJapanese(String in) {
    return edbtext.toJapanese(in);
  }

  /** 任意のEDBテキストから読み文字列を抽出する。
   *  @param in 入力文字列を指定する
   *  @return 抽出された読み文字列を返す
   */  
  public String textToPronounce(String in) {
    return edbtext.toPronounce(in);
  }

  /** textOneLine関数は任意のテキストを１行テキストに変換する。
   *  @param in 入力文字列を指定する
   *  @return 変換された文字列を返す
   */  
  public String textOneLine(String in) {
    return EdbText.makeOneLine(in);
  }

  /** textOnePhrase関数は任意のテキストを１フレーズテキストに変換する。
   *  @param in 入力文字列を指定する
   *  @return 変換された文字列を返す
   */  
  public String textOnePhrase(String in) {
    return EdbText.makeOnePhrase(in);
  }

  /** 現在のEDBサイトが日本語モードかを調べる。
   *  @return 常にtrue
   */  
  public boolean isJapanese() {
    // The answer is fixed, regardless of connection or settings.
    return true;
  }

  /** 指定されたEIDのEDBデータを表示するためのWeb上のURLを生成する。
   *  @param eid EID(EOID)
   *  @return EDBウェブブラウザURL
   */
  public static URL createWebBrowserURL(int eid) {
    // The URL is a fixed prefix followed by the EID; a MalformedURLException is swallowed, leaving
    // null.
    URL u = null;
    try {
	u = new URL(
          "https://web.edb.example/cgi-bin/edb_browse?EID="+eid);
    } catch (MalformedURLException e) {
    }
    return u;
  }

  /** 指定されたEIDのEDBデータを表示するためのWeb上のURLを生成する。
   */
  public static URL createWebBrowserURL(EdbEIDHolder eh) { return createWebBrowserURL(eh.eid().get()); }

  /** 指定されたxnのEDBデータを表示するためのWeb上のURLを生成する。
   *  xnが数字のみの場合はEIDとして扱う。
   *  @param xn xn
   *  @return EDBウェブブラウザURL
   */
  public static URL createWebBrowserURL(String xn) {
    // An all-digit xn is handled as an EID, so "12345" gives the same URL as
    // createWebBrowserURL(12345).
    if(EdbText.isDigit(xn))
      return createWebBrowserURL(EdbText.atoi(xn));

    URL u = null;
    try {
	u = new URL(
          "https://web.edb.example/cgi-bin/edb_browse?XN="+xn);
    } catch (MalformedURLException e) {
    }
    return u;
  }

  /** 指定されたEIDのEDBデータを表示するためのEDBクライアントURLを生成する。
   */
  public static URL createEdbClientURL(EdbEIDHolder eh) { return createEdbClientURL(eh.eid().get()); }

  /** 指定されたEIDのEDBデータを表示するためのEDBクライアントURLを生成する。
   *  @param eid EID(EOID)
   *  @return EDBクライアントURL
   */
  public static URL createEdbClientURL(int eid) {
    URL u = null;
    try {
	u = new URL(
          "https://web.edb.example/cgi-bin/edbclient?args="+eid);
    } catch (MalformedURLException e) {
    }
    return u;
  }

  /** 指定されたEIDのEdbObjectデータをWebブラウザで表示する。
   *  @param eid EID
   *  @return 成功した場合、true。
   */
  public static boolean openWebBrowser(int eid) {
    return EdbFile.open(createWebBrowserURL(eid));
  }

  /** 任意のURLでファイルを開く。
   */
  public boolean openURL(String u) {
    return EdbFile.openURL(this,u);
  }

  //----------------------------------------------------------------------------
  // makeCaption
  // EID -> キャプション文字列
  //----------------------------------------------------------------------------

  public String makeCaption(int eid) {
    // Falls back to the EID in parentheses, such as "(42)", when the EID is invalid or no object
    // is found.
    String cap = "("+eid+")";
    if(EIDisValid(eid)) {
      EdbObject obj = this.getObject(eid);
      if(obj!=null)
        cap = obj.makeCaption();
    }
    return cap; 
  }

  /**
   * Unlike the form above, a valid EID with no object gives "". An object still loading gives
   * "(loading...)" until the listener is told it has arrived. Invalid EIDs still give "(eid)".
   */
  public String makeCaption(int eid, int mode, EdbPhantomListener listener) {
    String cap = "("+eid+")";
    if(EIDisValid(eid)) {
      EdbObject obj = this.getPhantom(eid,listener);
      if(obj==null) return "";
      if(obj.isPhantom()) return "(loading...)";
      cap = obj.makeCaption(mode,listener);
    }
    return cap; 
  }

  public String makeCaption(int eid, EdbPhantomListener listener) {
    return makeCaption(eid,0,listener);
  }

  /** 指定されたEIDのキャプションを返す。
   *  リスナが指定された場合はphantomとして取得する。
   */
  public EdbCaption getCaption(int eid, int mode, EdbPhantomListener listener, int recursion) {
    // An invalid EID yields a caption containing "(eid)", and a missing object yields "(none)".
    // With a listener the object is taken as a phantom, without one it is read through getObject,
    // and the recursion depth is passed on to the object.
    if(!EIDisValid(eid)) {
      EdbCaption cap = new EdbCaption(mode);
      cap.concatenate("("+eid+")");
      return cap;
    }
    EdbObject obj = listener!=null ? getPhantom(eid,listener) : getObject(eid);
    if(obj==null) {
      EdbCaption cap = new EdbCaption(mode);
      cap.concatenate("(none)");
      return cap;
    }
    return obj.getCaption(mode,listener,recursion);
  }
  public EdbCaption getCaption(int eid, int mode, EdbPhantomListener listener) {
    // The default recursion depth is 10.
    return getCaption(eid,mode,listener,10);
  }
  public EdbCaption getCaption(int eid, EdbPhantomListener listener) {
    return getCaption(eid,0,listener);
  }
  public EdbCaption getCaption(int eid) {
    return getCaption(eid,0,null);
  }
  public EdbCaption getCaption(int eid, int mode) {
    return getCaption(eid,mode,null);
  }
  public EdbCaption getCaption(EdbEIDHolder eh, int mode, EdbPhantomListener listener) { return getCaption(eh.eid().get(),mode,listener); }
  public EdbCaption getCaption(EdbEIDHolder eh, int mode) { return getCaption(eh.eid().get(),mode,null); }
  public EdbCaption getCaption(EdbEIDHolder eh) { return getCaption(eh.eid().get(),0,null); }

  /** 指定されたEIDの名前（日本語・英語）を返す。
   *  リスナが指定された場合はphantomとして取得する。
   */
  public MLText getMLName(EdbEID eid, EdbPhantomListener listener) {
    // Pairs the Japanese and English main parts of the mode-0 caption.
    EdbCaption cap = getCaption(eid.get(),0,listener);
    return new MLText(cap.getMainJapanese(),cap.getMainEnglish());
  }
  public MLText getMLName(EdbEID eid) { return getMLName(eid,null); }

  /** 指定したEIDをCMS系URLに変換する。
   *  URLが無い場合、nullが返る。
   *  @return URL
   */
  public String getCMSLocation(int eid) {
    EdbTuple tuple;
    // null when no tuple exists; otherwise the tuple's own location, which may itself be null.
    if((tuple=getTuple(eid))==null) return null;
    return tuple.getCMSLocation();
  }
  public String getCMSLocation(EdbEID eid) { return getCMSLocation(eid.get()); }

  /** 指定した個人の『教育研究者総覧』のURLを返す。
   *  個人でない場合、nullが返る。
   */
  public String getERDLocation(EdbEIDHolder eh) {
    EdbTuple tuple;
    // Only person tuples get a location; the path embeds the EID through the string form of
    // eh.eid().
    if((tuple=getTuple(eh))==null || !tuple.isPerson()) return null;
    return "http://pub2.db.example/ERD/person/"+eh.eid()+"/profile-ja.html";
  }

  /** 指定されたEIDの情報をEdbAssistanceで表示する。
   */
  public static boolean openEdbAssistance(EdbEID eid) {
    try {
      return EdbFile.open(new URL("https://web.db.campus.example/Assistance/?EID="+eid));
    } catch (MalformedURLException e) {
      return false;
    }
  }


  // ----------------------------------------------------------------------------
  // interface to EdbGate
  // ----------------------------------------------------------------------------

  // [edbgate]

  public boolean egBegin() {
    // After BEGIN, the server clock is read again and presentDate and presentTime are refreshed;
    // without a gate nothing is sent and false is returned.
    if(edbgate==null) return false;
    edbgate.command_BEGIN();
    now.setTime(new Date(edbgate.command_NOW()*1000L));
    setPresent(now);
    return true;
  }

  public boolean egEnd() {
    if(edbgate==null) return false;
    edbgate.command_END();
    return true;
  }


  /**
   * Sends QUIT only; the cache and text converter stay in place, unlike terminate.
   */
  public boolean egClose() {
    if(edbgate==null) return false;
    edbgate.command_QUIT();
    return true;
  }

  // [informational]

  /** 当該EIDに関するTRCOUNTの結果をカタログで返す。
   */
  public EdbCatalogue egTRCount(EdbEID eid) { return egTRCount(eid.get()); }
  /**
   * A null list from the gate yields an empty catalogue. Each entry is keyed by res.getEID(), with
   * the full ResEETX stored alongside it.
   */
  public EdbCatalogue egTRCount(int eid) {
    List l = edbgate.command_TRCOUNT(eid);
    EdbCatalogue ca = new EdbCatalogue(this);
    if(l!=null) {
      Iterator iter = l.iterator();
      while(iter.hasNext()) {
        EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
        ca.add(res.getEID(),res);
      }
    }
    return ca;
  }

  /** 当該EIDに関するTOCOUNTの結果をカタログで返す。
   */
  public EdbCatalogue egTOCount(EdbEID eid) { return egTOCount(eid.get()); }
  /**
   * Same pattern as egTRCount, using the TOCOUNT command.
   */
  public EdbCatalogue egTOCount(int eid) {
    List l = edbgate.command_TOCOUNT(eid);
    EdbCatalogue ca = new EdbCatalogue(this);
    if(l!=null) {
      Iterator iter = l.iterator();
      while(iter.hasNext()) {
        EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
        ca.add(res.getEID(),res);
      }
    }
    return ca;
  }

  /** 当該EIDに関するTPCOUNTの結果をカタログで返す。
   */
  public EdbCatalogue egTPCount(EdbEID eid) { return egTPCount(eid.get()); }
  /**
   * Same pattern as egTRCount, using the TPCOUNT command.
   */
  public EdbCatalogue egTPCount(int eid) {
    List l = edbgate.command_TPCOUNT(eid);
    EdbCatalogue ca = new EdbCatalogue(this);
    if(l!=null) {
      Iterator iter = l.iterator();
      while(iter.hasNext()) {
        EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
        ca.add(res.getEID(),res);
      }
    }
    return ca;
  }

  /** 当該EIDに関するTMCOUNTの結果をカタログで返す。
   */
  public EdbCatalogue egTMCount(EdbEID eid) { return egTMCount(eid.get()); }
  /**
   * Same pattern as egTRCount, using the TMCOUNT command.
   */
  public EdbCatalogue egTMCount(int eid) {
    List l = edbgate.command_TMCOUNT(eid);
    EdbCatalogue ca = new EdbCatalogue(this);
    if(l!=null) {
      Iterator iter = l.iterator();
      while(iter.hasNext()) {
        EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
        ca.add(res.getEID(),res);
      }
    }
    return ca;
  }

  /**
   * 当該EIDへの書き込みの可否を問い合わせる。
   */
  public boolean egWritable(int eid) {
    return edbgate.command_WRITABLE(eid);
  }

  public EdbCatalogue egLook(String condition, String order) {
    EdbCatalogue ca = new EdbCatalogue(this);
    List t;
    // The order is sent only when it is valid text; otherwise the single-argument LOOK is used.
    if(EdbText.isValid(order)) 
      t = edbgate.command_LOOK(condition,order);
    else
      t = edbgate.command_LOOK(condition);
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      // Each result is stored under its eid together with its ResEETX.
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid,res);
    }
    return ca;
  }
  public EdbCatalogue egLook(EdbTableCondition tcon, String order) { return egLook(tcon.makeEGCondition(),order); }

  public EdbCatalogue egLook(String condition) { return egLook(condition,null); }

  /** 順序の言語("Japanese"|"English")を指定してLOOKする。
   */
  public EdbCatalogue egLook(String condition, String order, String lang) {
    EdbCatalogue ca = new EdbCatalogue(this);
    // Here the order and language are always sent as given, without the validity check of the
    // two-argument form.
    List t = edbgate.command_LOOK(condition,order,lang);
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid,res);
    }
    return ca;
  }

  /** 接続先のデータベースを選ぶ。
   */
  public boolean egChooseDB(String db) {
    if(edbgate==null) return false;
    return edbgate.command_CHOOSEDB(db);
  }

  /** EdbGateに照会する。結果はUTLF文書で返る。
   *  照会できなかった場合、nullが返る。
   *  @param type 照会の種類
   *  @param query 照会の内容
   */
  public UTLF egLookup(String type, CharSequence query) {
    // The response lines are written as UTF-8 to a temporary file and parsed through the UTLF file
    // constructor. The file is deleted in the finally block whether parsing succeeds or not. I/O
    // and UTLF errors are traced and give null.
    List l = edbgate.command_LOOKUP(type,query.toString());
    if(l==null) return null;
    try {
      File f = File.createTempFile("edb-lookup",".utlf");
      try {
        Files.write(f.toPath(),l,StandardCharsets.UTF_8);
        return new UTLF(f);
      } finally {
        f.delete();
      }
    } catch (IOException|UTLFException e) {
      trace(e);
      return null;
    }
  }
  public EdbCatalogue egLook(EdbTableCondition tcon) { return egLook(tcon.makeEGCondition(),null); }

  /**
   * Only requests with a listener are registered in lookListeners, under their reqID, so that
   * edbgateGotNewResponse can find them; requests without a listener are never registered.
   */
  public EdbGate.Request egLook_request(String condition, String order, EdbGate.LookListener lis) {
    EdbGate.Request req =edbgate.command_LOOK_sendRequest(condition,order,lis);
    if(lis!=null)
      lookListeners.put(new Integer(req.reqID),req);
    return req;
  }
  public EdbGate.Request egLook_request(String condition, String order) { return egLook_request(condition,order,null); }
  public EdbGate.Request egLook_request(String condition) { return egLook_request(condition,null,null); }
  public EdbGate.Request egLook_request(String condition, EdbGate.LookListener lis) { return egLook_request(condition,null,lis); }
  public EdbGate.Request egLook_request(EdbTableCondition tcon) { return egLook_request(tcon.makeEGCondition(),null,null); }
  public EdbGate.Request egLook_request(EdbTableCondition tcon, EdbGate.LookListener lis) { return egLook_request(tcon.makeEGCondition(),null,lis); }

  public EdbCatalogue egLook_response(EdbGate.Request req) {
    EdbCatalogue ca = new EdbCatalogue(this);
    // The full response is collected first; the registration is then removed, and removing an ID
    // that was never registered does nothing.
    List t = edbgate.command_LOOK_getResponse(req);
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid,res);
    }
    lookListeners.remove(new Integer(req.reqID));
    return ca;
  }

  public EdbCatalogue egLook_scan(EdbGate.Request req) {
    EdbCatalogue ca = new EdbCatalogue(this);
    // A partial scan leaves the registration in place, so further responses can still reach the
    // listener; a null list gives an empty catalogue.
    List t = edbgate.command_LOOK_scanResponse(req);
    if(t!=null) {
      Iterator iter = t.iterator();
      while(iter.hasNext()) {
        EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
        ca.add(res.eid,res);
      }
    }
    return ca;
  }

  public int egCount(String condition) { return edbgate.command_COUNT(condition); }
  public int egCount(EdbTableCondition tcon) { return egCount(tcon.makeEGCondition()); }

  public EdbCatalogue egFresh(int seconds) {
    EdbCatalogue ca = new EdbCatalogue(this);
    // The seconds argument is passed unchanged to the FRESH command.
    List t = edbgate.command_FRESH(seconds);
    Iterator iter = t.iterator();
    while(iter.hasNext()) {
      EdbGate.ResEETX res = (EdbGate.ResEETX)iter.next();
      ca.add(res.eid,res);
    }
    return ca;
  }

  // [setting/modifying]

  /**
   * 当該テーブルにタプルを作成できるかを問い合わせる。
   */
  public boolean egCreatable(EdbTable table) {
    // The gate is asked using the table's XN rather than its EID.
    String xn = table.getXN();
    return edbgate.command_CREATABLE(xn);
  }

  public boolean egUpdatable(EdbTuple tuple) {
    // The tuple is serialized and collapsed to one line before sending; text that is not valid
    // returns false without contacting the server.
    String xml = tuple.makeXML().toString();
    xml = textOneLine(xml);
    if(!EdbText.isValid(xml)) return false;
    return edbgate.command_UPDATABLE(xml);
  }

  /**
   * 当該EIDを削除できるかを問い合わせる。
   */
  public boolean egDeletable(int eid) {
    // An invalid EID is rejected locally without asking the server.
    if(!EIDisValid(eid)) return false;
    return edbgate.command_DELETABLE(eid);
  }

  public EdbGate.ResEETX egUpdate(EdbTuple tuple) {
    String xml = tuple.makeXML().toString();
    xml = textOneLine(xml);
    if(!EdbText.isValid(xml)) return null;
    EdbGate.ResEETX res = edbgate.command_UPDATE(xml);
    // ただちにsyncする
    if(res!=null) {
      // Polls AGE every 100 ms until the server's age reaches the update's EOID. The cached object
      // is then evicted and reloaded as a phantom, so later lookups see the new version.
      // Interrupts during the sleep are swallowed and polling continues. A null result leaves the
      // cache untouched.
      while(edbgate.command_AGE()<res.eoid)
	try { Thread.sleep(100); } catch (Exception e) {}
      cache.removeObject(res.eid);
      getPhantom(res.eid);
    }
    return res;
  }

  public boolean egCheck(String xml) {
    if(!EdbText.isValid(xml)) return false;
    return edbgate.command_CHECK(xml);
  }

  public String egModify(String xml) {
    // Invalid input returns an empty string without contacting the server.
    if(!EdbText.isValid(xml)) return "";
    return edbgate.command_MODIFY(xml);
  }

  public EdbTuple egModify(EdbTuple tuple) {
    String xml = tuple.makeXML().toString();
    if(!EdbText.isValid(xml)) return null;
    xml = edbgate.command_MODIFY(xml);
    // The reply XML is parsed with a new parser; it gives null when parsing fails or does not
    // yield a single object.
    return (EdbTuple)parseXML(xml);
  }

  // [misc.]

  public boolean egPassphrase(String passphrase) {
    return edbgate.command_PASSPHRASE(passphrase);
  }

  public boolean egSSLLoginAuto(boolean ofv) {
    return edbgate.command_SSLLOGINAUTO(ofv);
  }

  public String egCARequestSignedCertificate(int requester_eid, String requester_certificate) {
    return edbgate.command_CACERTSIGN(requester_eid,requester_certificate);
  }

  // ----------------------------------------------------------------------------
  // サーバ情報へのアクセス
  // ----------------------------------------------------------------------------

  public int egGetMaxEID() {
    // Fetched only while the stored value is 0, so a server answer of 0 is requested again on the
    // next call.
    if(maxEID==0) maxEID = edbgate.command_INFO_MaxEID();
    return maxEID;
  }

  /**
   * get current EOID_Age of my EDB Database.
   */
  public int egGetMaxEOID() { return cache.myAge; }

  public boolean egVerbose(int olv) { return edbgate.command_VERBOSE(olv); }

  public boolean egIsUser(int eid) {
    // This check and the two below reject invalid EIDs locally before querying the gate.
    if(!EIDisValid(eid)) return false;
    return edbgate.command_ISUSER(eid);
  }

  public boolean egIsStaff(int eid) {
    if(!EIDisValid(eid)) return false;
    return edbgate.command_ISSTAFF(eid);
  }

  public boolean egIsOdin(int eid) {
    if(!EIDisValid(eid)) return false;
    return edbgate.command_ISODIN(eid);
  }

  /**
   * Asks the gate for its age, whereas egGetMaxEOID reports the snapshot taken at connect time.
   */
  public int getAge() { return edbgate.getAge(); }

  // ----------------------------------------------------------------------------
  // UTLFリポジトリ
  // ----------------------------------------------------------------------------

  private UTLFResolver utlfResolver;

  public void setUTLFResolver(UTLFResolver resolver) { utlfResolver = resolver; }

  /** リポジトリからUTLF文書を取り出す。
   *  無い場合、または取り出せない場合、nullが返る。
   *  @param id 文書の識別子
   *  @param mode 取り出し方(UTLFResolver.resolveのmode)
   *  @param n 予約(0)
   */
  public UTLF egRepGet(UTLFId id, int mode, int n) {
    // Without a resolver this returns null; errors during resolution are traced and also give
    // null.
    if(utlfResolver==null) return null;
    try {
      return utlfResolver.resolve(id,mode);
    } catch (IOException|UTLFException e) {
      trace(e.toString());
      return null;
    }
  }
  public UTLF egRepGet(UTLFId id) { return egRepGet(id,0,0); }

  /** キャッシュするEdbObjectの数の上限を設定する。0は上限なし。
   */
  public void setCacheCapacity(int capacity) { if(cache!=null) cache.capacity = capacity; }

  // ----------------------------------------------------------------------------
  // EdbDatabaseListener
  // ----------------------------------------------------------------------------

  private EdbEventListeners databaseListeners = new EdbEventListeners();

  public void addDatabaseListener(EdbDatabaseListener listener) {
    databaseListeners.addListener(listener);
  }

  public void removeDatabaseListener(EdbDatabaseListener listener) {
    databaseListeners.removeListener(listener);
  }

  /**
   * Package-private entry point for sending a database event to every registered listener.
   */
  void notifyDatabaseListener(EdbDatabaseEvent ev) {
    databaseListeners.notifyListener(ev);
  }

  // 通知処理は呼び出し側をとめないよう、通知用のスレッドで順に実行する
  private final ExecutorService notifyExecutor = Executors.newSingleThreadExecutor(r -> {
      // A single daemon thread, so tasks run one at a time in submission order, and pending tasks
      // do not keep the JVM alive.
      Thread t = new Thread(r, "EDB Notifier");
      t.setDaemon(true);
      return t;
    });

  public void dispatchNotifyTask(Consumer<EDB> task) {
    // Each task receives this EDB instance as its argument.
    notifyExecutor.execute(() -> task.accept(this));
  }

  // 時間のかかる処理は作業スレッドに任せる
  private final TaskWorkers workers = new TaskWorkers();

  public void startWorker(Runnable task) { workers.startWorker(task); }

  /** 引数をとる仕事(検査例外を投げてもよい．投げられた例外は trace する) */
  @FunctionalInterface
  public interface Task<T> { void accept(T arg) throws Exception; }

  /**
   * Checked and unchecked exceptions thrown by the task are caught and traced inside the worker.
   * The BiConsumer form below has no such wrapper, so its exceptions reach TaskWorkers directly.
   */
  public <T> void startWorker(Task<T> task, T arg) {
    workers.startWorker(() -> {
        try {
          task.accept(arg);
        } catch (Exception ex) {
          trace(ex);
        }
      });
  }

  public <A,B> void startWorker(BiConsumer<A,B> task, A a, B b) { workers.startWorker(() -> task.accept(a, b)); }

  public void setWorkers(int n) { workers.setWorkers(n); }

  public void setWorkerKeepAlive(boolean keepAlive) { workers.setWorkerKeepAlive(keepAlive); }

  public void waitForWorkers() { workers.waitForWorkers(); }

  // ----------------------------------------------------------------------------
  // 拡張クラスを事前にロードする
  // ----------------------------------------------------------------------------

  static {
    // Class.forName loads and initializes each named class, running its static initializers. A
    // class that cannot be found is reported on standard error and skipped.
    for(int i=0;i<extended_classes.length;i++) {
      try {
        Class.forName(extended_classes[i]);
      } catch (ClassNotFoundException e) {
        System.err.println("EDB: "+e);
      }
    }
  }


  // ----------------------------------------------------------------------------
  // LookListener
  // ----------------------------------------------------------------------------

  private Hashtable lookListeners = new Hashtable();

  /**
   * Runs the listener's callback on a new thread for each response, so the caller of
   * edbgateGotNewResponse does not wait on it.
   */
  private class LookResponser extends Thread {
    EdbGate.Request req;
    LookResponser(EdbGate.Request r) { req = r; }
    public void run() {
      req.listener.edbgateLookResponsed(req);
    }
  }

  /**
   * The segment number is used as the request ID. Unregistered IDs and requests without a
   * LookListener are ignored. The entry stays in lookListeners until egLook_response removes it,
   * so every new response starts another callback thread.
   */
  void edbgateGotNewResponse(int segnum) {
    Integer reqID = new Integer(segnum);
    EdbGate.Request req = (EdbGate.Request)lookListeners.get(reqID);
    if(req==null) return;
    if(req.listener instanceof EdbGate.LookListener) {
      new LookResponser(req).start();
    }
  }


}

// end of EDB.java
