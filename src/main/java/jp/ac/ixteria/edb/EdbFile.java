/*
 * Helpers for file and desktop I/O around an EDB. They open UTF-8 print streams and buffered input
 * streams, save one EDB object or a whole catalogue as XML and load a catalogue back, write a JNLP
 * launcher for EdbClient, read a file's bytes, and hand files, URLs and mail addresses to the
 * desktop. Saving and loading go through openForPrint and openForRead, and the URL and mail
 * helpers all end in open(EDB, URL). Most methods turn failures into a false or null result and
 * report the exception to the given EDB's trace, or to standard error when there is no EDB.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/** 入出力に関するヘルパー・メソッドの集合<br>
 **/
public class EdbFile {
  /**
   * Prefetch distance for save(File, int, EdbCatalogue): phantoms are requested this many
   * catalogue positions ahead of the object being written.
   */
  private static final int REVOLVER = 512;

  /** 印字処理のためにファイルを開く<br>
   *  ファイルを開く際の文字コードは UTF-8．<br>
   *  @return 生成された印字ストリーム
   **/
  public static PrintStream openForPrint (final File file) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
    // Autoflush is off and output is buffered, so text reaches the file only on flush or close,
    // and the caller must close the stream.
    return new PrintStream (new BufferedOutputStream (new FileOutputStream (file)), false, "UTF-8");
  }

  /** EDBクライアント(EdbClient)の起動ファイル(Java Web Start の JNLP)を書く<br>
   *  起動したクライアントは eids の情報を開く．<br>
   *  @param file JNLPファイル
   *  @param eids 開く情報のEID
   *  @return 成否
   **/
  public static boolean createEdbClientLauncher (final File file, final java.util.Collection<? extends EdbEIDHolder> eids) {
    // try-with-resources closes the stream, which also flushes the text.
    try (PrintStream out = openForPrint (file)) {
      out.print ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      // codebase and vendor come from EdbSite constants, and the jar path below is relative to
      // that codebase.
      out.print ("<jnlp spec=\"1.0+\" codebase=\"" + EdbSite.JAVA_DIST_URL + "\">\n");
      out.print ("  <information>\n    <title>EdbClient</title>\n    <vendor>" + EdbSite.NAME_OF_DATABASE + "</vendor>\n  </information>\n");
      out.print ("  <security><all-permissions/></security>\n");
      out.print ("  <resources>\n    <j2se version=\"1.8+\"/>\n    <jar href=\"lib/edb/edb.jar\" main=\"true\"/>\n  </resources>\n");
      out.print ("  <application-desc main-class=\"EdbClient\">\n");
      // Locking eids keeps this iteration consistent with callers that change the collection under
      // the same lock. Each holder becomes one argument carrying its EID.
      synchronized (eids) {
        for (EdbEIDHolder eh : eids)
          out.print ("    <argument>" + eh.eid () + "</argument>\n");
      }
      out.print ("  </application-desc>\n</jnlp>\n");
      // PrintStream hides write errors, so checkError, which also flushes, is the only way this
      // result can report a failed write.
      return !out.checkError ();
    }
    catch (FileNotFoundException | UnsupportedEncodingException ex) {
      // A SecurityException is not caught here and reaches the caller.
      System.err.println (ex);
    }
    return false;
  }

  /** 読込処理のためにファイルを開く<br>
   *  @return 生成されたバッファ付き入力ストリーム
   **/
  public static BufferedInputStream openForRead (final File file) throws FileNotFoundException, SecurityException {
    return new BufferedInputStream (new FileInputStream (file));
  }

  /** EDBオブジェクトをファイルに保存する<br>
   *  @return 成否
   **/
  public static boolean save (final File file, final int mode, final EdbObject obj) {
    // Any failure, including one thrown by makeXML, is traced to obj's EDB and gives false.
    try {
      PrintStream ps = openForPrint (file);
      ps.println (obj.makeXML (mode));
      ps.close ();
      return true;
    }
    catch (Exception ex) {
      obj.getEDB ().trace (ex);
      return false;
    }
  }

  /** 関係データベースカタログをファイルに保存する<br>
   *  フラット形式で保存される．<br>
   *  @return 成否
   **/
  public static boolean save (final File file, int mode, final EdbCatalogue ca) {
    EDB edb = ca.getEDB ();
    // Bit 0 of mode is cleared for every object written here, whatever the caller passed.
    mode &= ~1;
    try {
      PrintStream ps = openForPrint (file);
      int size = ca.size ();
      //最初に適当な数のフォントムをあらかじめ生成しておく．
      for (int i = 0; i < size && i < REVOLVER; i++) {
        int eid = ca.getEID (i);
        if (EDB.EIDisValid (eid)) {
	  edb.getPhantom (eid);
	}
      }
      //フラット形式でファイルに保存する．REVOLVER 個先のフォントムを先に生成しておく．
      for (int i = 0; i < size; i++) {
        // Each step requests the phantom REVOLVER positions ahead, so together with the first loop
        // every valid position is requested once. With size 1000, positions 0 to 511 are requested
        // before the loop and 512 to 999 at steps 0 to 487.
        if (i + REVOLVER < size) {
	  int eid = ca.getEID (i + REVOLVER);
	  if (EDB.EIDisValid (eid)) {
	      edb.getPhantom (eid);
	  }
	}
        int eid = ca.getEID (i);
        if (EDB.EIDisValid (eid)) {
          EdbObject obj = edb.getObject (eid);
          // Only tuples and tables are written. Other objects in the catalogue are fetched but not
          // saved.
          if (obj.isTuple () || obj.isTable ()) {
            ps.println (obj.makeXML (mode));
	  }
	}
      }
      ps.close ();
      return true;
    }
    catch (Exception ex) {
      edb.trace (ex);
      return false;
    }
  }

  /** XML拡張のファイルから関係データベースカタログを読み込む<br>
   * @param edb 読み込み先のEDB
   * @return 読み込まれたカタログ
   **/
  public static EdbCatalogue load (final EDB edb, final File file) {
    Object obj = null;
    BufferedInputStream is = null;
    try {
      is = openForRead (file);
      obj = edb.parseMultipleXML (edb.getXMLParser (), is);
      is.close ();
    }
    catch (Exception ex) {
      edb.trace (ex);
    }
    // A catalogue from parseMultipleXML is returned as is, and a single EdbObject is wrapped in a
    // new catalogue under its own EID. Anything else, or a failure already traced to edb, gives
    // null.
    if (obj != null) {
      if (obj instanceof EdbCatalogue) {
        return (EdbCatalogue) obj;
      }
      else if (obj instanceof EdbObject) {
	EdbCatalogue ca = new EdbCatalogue (edb);
	EdbObject o = (EdbObject) obj;
	ca.add (o.getEID (), o);
        return ca;
      }
    }
    return null;
  }


  /** アプリケーションを用いてファイルを開く<br>
   *  MacOSXの場合は open コマンドで適切なアプリが開かれる．<br>
   *  それに失敗した場合は Windows の方法で開くことを試みる．<br>
   *  @param file 開くファイル
   *  @return 成否
   **/
  public static boolean open (final File file) {
    // exec throws IOException only when the process cannot be started, so a started command counts
    // as success whatever it does afterwards.
    boolean success = true;
    try {
      //for MacOS X
      Runtime.getRuntime ().exec (new String[] {"open", file.toString ()});
    }
    catch (IOException ex) {
      System.err.println(ex);
      success = false;
    }
    // Only when open cannot be started does the method fall through to the Windows rundll32
    // handler. success is reset so that the second attempt alone decides the result.
    if (success) {
      return true;
    }
    else {
      success = true;
    }
    try {
      //for Windows
      Runtime.getRuntime ().exec (new String[] {"rundll32.exe", "url.dll,FileProtocolHandler", file.toString ()});
    }
    catch (IOException ex) {
      System.err.println(ex);
      success = false;
    }
    return success;
  }

  /** URLを用いてWebアプリケーションを開く<br>
   *  MacOSXの場合は open コマンドで適切なアプリが開かれる．<br>
   *  それに失敗した場合は Windows の方法で開くことを試みる．<br>
   *  @param url 開くURL
   *  @return 成否
   **/
  public static boolean open (final EDB edb, final URL url) {
    // Makes the same two-step attempt as open(File), with failures traced to edb when it is not
    // null and printed to standard error otherwise.
    boolean success = true;
    try {
      //for MacOS X
      Runtime.getRuntime ().exec (new String[] {"open", url.toString ()});
    }
    catch (IOException ex){
      if (edb != null) {
        edb.trace (ex);
      }
      else {
        System.err.println (ex);
      }
      success = false;
    }
    if (success) {
      return true;
    }
    else {
      success = true;
    }
    try {
      //for Windows
      Runtime.getRuntime ().exec (new String[] {"rundll32.exe","url.dll,FileProtocolHandler", url.toString ()});
    }
    catch (IOException ex){
      if (edb != null) {
        edb.trace (ex);
      }
      else {
        System.err.println (ex);
      }
      success = false;
    }
    return success;
  }

  /** URLを用いてWebアプリケーションを開く(EDBなし)<br>
   *  @param url 開くURL
   *  @return 成否
   **/
  public static boolean open (final URL url) {
    // Passes a null EDB, so failures go to standard error.
    return open (null, url);
  }

  /** 電子メールアドレスを用いてメールアプリケーションを開く<br>
   *  @param addr 電子メールアドレス
   *  @return 成否
   **/
  public static boolean openEMail (final EDB edb, final String addr) {
    // addr is appended to "mailto:" as given, without escaping.
    return openURL (edb, "mailto:" + addr);
  }

  /** ファイルの内容をバイト列として読み込む<br>
   *  @param file 読み込むファイル
   *  @return バイト列、読めなければ null
   **/
  public static byte[] loadBinary (final EDB edb, final File file) {
    try {
      // Reads the whole file into memory at once. A missing or unreadable file gives null after
      // the exception is reported.
      return java.nio.file.Files.readAllBytes (file.toPath ());
    }
    catch (IOException ex) {
      if (edb != null) {
	edb.trace (ex);
      }
      else {
	System.err.println (ex);
      }
    }
    return null;
  }

  /** URL文字列を用いてWebアプリケーションを開く<br>
   *  @param u 開くURL文字列
   *  @return 成否
   **/
  public static boolean openURL (final EDB edb, final String u) {
    boolean st = false;
    try {
      // MalformedURLException from the URL constructor is an IOException, so a bad string is
      // caught below and the method returns false.
      st = open (edb, new URL (u));
    }
    catch (IOException ex) {
      if (edb != null) {
	edb.trace (ex);
      }
      else {
	System.err.println (ex);
      }
    }
    return st;
  }
}
