/*
 * Reads and writes user settings through java.util.prefs, under the node for the EDB class's
 * package. The settings are account data, a warehouse directory, generic typed values addressed by
 * slash-separated paths, per-view state and width, and per-name "footprints", which are EIDs
 * stamped with the time they were recorded. View and footprint methods turn a dotted name into
 * nested nodes by replacing dots with slashes. getFootprints returns the newest entries first and
 * deletes stored entries beyond 64, so reading also prunes storage.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * Utility to take or put preference values.
 *
 */
public class EdbPreferences {

  /**
   * Root node that every key path below is resolved against.
   */
  static Preferences edbPrefs = Preferences.userNodeForPackage( EDB.class );

  static final String NodeName_ACCOUNT = "ACCOUNT";

  public static EdbEID getAccountEID(){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    // Returns EID 0 when nothing has been stored.
    return new EdbEID(prefs.getInt("EID",0));
  }

  public static void putAccountEID( EdbEIDHolder eh ){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    prefs.putInt("EID",eh.eid().get());
  }

  public static String getAccountAITUID(){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    return prefs.get("AITUID","");
  }

  public static void putAccountAITUID( String uid ){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    prefs.put("AITUID",uid);
  }

  public static String getAccountPKCS12(){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    // Unlike AITUID, which defaults to an empty string, an unset PKCS#12 path yields null.
    return prefs.get("PKCS#12",null);
  }

  public static void putAccountPKCS12( String path ){
    Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
    prefs.put("PKCS#12",path);
  }


  static final String NodeName_WAREHOUSE = "WAREHOUSE";

  public static File getWarehouseDirectory(){
    Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
    // Falls back to the user.home system property when no directory is stored.
    return new File(prefs.get("DIR",System.getProperty("user.home")));
  }

  public static void putWarehouseDirectory( File path ){
    Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
    // A file path stores its parent directory, so /home/u/data/x.edb stores /home/u/data; a bare
    // name with no parent stores nothing.
    String dir = path.isDirectory()? path.getPath():path.getParent();
    if( dir!=null )prefs.put("DIR",dir);
  }


  /**
   * All segments but the last are walked as child nodes, and the last is the key: "VIEW/a/b/STATE"
   * reads key STATE in node VIEW/a/b, and a path with no slash reads a key of the root node. Every
   * typed getter and putter below uses the same walk.
   */
  public static String getString( String path, String defaultvalue ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    return prefs.get( nodes[nodes.length-1], defaultvalue );
  }

  public static void putString( String path, String value ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    prefs.put( nodes[nodes.length-1], value );
  }

  public static boolean getBoolean( String path, boolean defaultvalue ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    return prefs.getBoolean( nodes[nodes.length-1], defaultvalue );
  }

  public static void putBoolean( String path, boolean value ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    prefs.putBoolean( nodes[nodes.length-1], value );
  }


  public static int getInteger( String path, int defaultvalue ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    return prefs.getInt( nodes[nodes.length-1], defaultvalue );
  }

  public static void putInteger( String path, int value ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    prefs.putInt( nodes[nodes.length-1], value );
  }

  public static double getDouble( String path, double defaultvalue ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    return prefs.getDouble( nodes[nodes.length-1], defaultvalue );
  }

  public static void putDouble( String path, double value ){
    String[] nodes = path.split("/");
    Preferences prefs = edbPrefs;
    for( int i=0; i<nodes.length-1; i++ )
      prefs = prefs.node( nodes[i] );
    prefs.putDouble( nodes[nodes.length-1], value );
  }


  static final String NodeName_VIEW = "VIEW";

  public static boolean getViewState( String cn, boolean defaultvalue ){
    // "jp.ac.X" becomes "jp/ac/X", giving the key path VIEW/jp/ac/X/STATE.
    cn = cn.replaceAll( "\\.", "/" );
    return getBoolean( NodeName_VIEW+"/"+cn+"/STATE", defaultvalue );
  }

  public static void putViewState( String cn, boolean value ){
    cn = cn.replaceAll( "\\.", "/" );
    putBoolean( NodeName_VIEW+"/"+cn+"/STATE", value );
  }

  public static int getViewWidth( String cn, int defaultvalue ){
    cn = cn.replaceAll( "\\.", "/" );
    return getInteger( NodeName_VIEW+"/"+cn+"/WIDTH", defaultvalue );
  }

  public static void putViewWidth( String cn, int value ){
    cn = cn.replaceAll( "\\.", "/" );
    putInteger( NodeName_VIEW+"/"+cn+"/WIDTH", value );
  }

  /**
   * Removes the whole subtree for that name, which drops both STATE and WIDTH; failures are only
   * printed to stderr.
   */
  public static void clearViewStatus( String xn ){
    xn = xn.replaceAll( "\\.", "/" );
    Preferences prefs = edbPrefs.node(NodeName_VIEW).node(xn);
    try{
      prefs.removeNode();
    }catch(BackingStoreException |IllegalStateException |UnsupportedOperationException ex ){
      System.err.println( ex );
    }
  }


  public static final int MaximumNumberOfFootprints = 64;
  static final String NodeName_FOOTPRINT = "FOOTPRINT";

  static final String NodeName_EID = "EID";

  /**
   * Sorts by descending timestamp, so the newest footprint comes first; comparing against anything
   * that is not a TimeStampedEID returns -1.
   */
  private static class TimeStampedEID implements Comparable {
    int eid;
    long ts;
    TimeStampedEID( int e, long t ){ eid=e; ts=t; }
    public int compareTo(Object o){ if(o==null||!(o instanceof TimeStampedEID)) return -1; long l = ts-((TimeStampedEID)o).ts; if( l<0 ) return 1; if( l>0 ) return -1; return 0; }
  }

  public static void putFootprint( String xn, EdbEIDHolder eh ){
    // Invalid EIDs are ignored. The key is the EID text and the value is the current epoch
    // millisecond, so recording the same EID again overwrites its time instead of adding a
    // duplicate.
    if( !eh.eidIsValid() ) return;
    xn = xn.replaceAll( "\\.", "/" );
    Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
    prefs.putLong(eh.eid().toString(),ChronoUtility.nowAsEpochMillisecond());
  }

  public static void putFootprint( EDB edb, EdbEIDHolder eh ){
    if( !eh.eidIsValid() ) return;
    // The tuple is looked up inside edb.startWorker to learn its XN, and the footprint is filed
    // under that; if the tuple is null, nothing is recorded.
    edb.startWorker(eid->{
      EdbTuple tuple = edb.getTuple(eid);
      if(tuple!=null) putFootprint( tuple.getXN(), eid );
    },eh.eid());
  }

  public static void removeFootprint( String xn, EdbEIDHolder eh ){
    xn = xn.replaceAll( "\\.", "/" );
    Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
    prefs.remove(eh.eid().toString());
  }

  public static void removeFootprints( String xn ){
    xn = xn.replaceAll( "\\.", "/" );
    // Deletes every footprint for this name by removing its EID node; errors are printed, not
    // thrown.
    Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
    try{
      prefs.removeNode();
    }catch(BackingStoreException |IllegalStateException |UnsupportedOperationException ex ){
      System.err.println( ex );
    }
  }

  public static List<EdbEID> getFootprints( String xn, int msize ){
    List<EdbEID> l_fp = new ArrayList<>();
    xn = xn.replaceAll( "\\.", "/" );
    Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
    String[] eids;
    try{
      // If the keys cannot be read, an empty list is returned.
      eids = prefs.keys();
    }catch(Exception ex){
      return l_fp;
    }
    int size = eids.length;

    TimeStampedEID[] tseid = new TimeStampedEID[size];
    for( int i=0; i<size; i++ )
      tseid[i] = new TimeStampedEID(TextUtility.textToInteger(eids[i]),prefs.getLong(eids[i],0));
    Arrays.sort( tseid );

    // With 70 stored entries, indices 64 to 69 (the six oldest) are deleted from storage and only
    // 64 remain. The name passed on already contains slashes, so the dot replacement in
    // removeFootprint changes nothing.
    if( size>MaximumNumberOfFootprints ){
      for( int i=MaximumNumberOfFootprints; i<size; i++ )
        removeFootprint(xn,new EdbEID(tseid[i].eid));
      size = MaximumNumberOfFootprints;
    }

    // A non-positive msize returns every kept entry; with msize 10 and 64 kept, the 10 newest are
    // returned.
    if( msize<=0 ) msize = size;
    for( int i=0; i<size&&i<msize; i++ )
      l_fp.add( new EdbEID(tseid[i].eid) );
    return l_fp;
  }

  /**
   * Returns all kept footprints, newest first, and at most 64.
   */
  public static List<EdbEID> getFootprints( String xn ){
    return getFootprints( xn, 0 );
  }


}
