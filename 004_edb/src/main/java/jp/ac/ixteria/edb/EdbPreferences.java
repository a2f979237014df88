/*
 * Stores per-user settings for programs built on EDB in java.util.prefs, under the user node for
 * EDB's package. The settings are the account EID and PKCS#12 path, a base directory for saving
 * files, and footprints. A footprint maps an EID to the time it was recorded, under a node path
 * built from an XML name. getFootprints reads the footprints back, sorts them newest first,
 * deletes any beyond the 64 newest and returns them as a catalogue. The account and directory
 * setters flush at once, but the footprint methods never call flush.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * EDB を使用するプログラムのユーザ環境を保存・再現するための Preferences です．
 */
public class EdbPreferences
{
    /**
     * Shared root for every method; each node(...) call below creates its child node if it does
     * not yet exist.
     */
    static Preferences edbPrefs = Preferences.userNodeForPackage(EDB.class);

    static final String NodeName_ACCOUNT = "ACCOUNT";
    static final String NodeName_WAREHOUSE = "WAREHOUSE";
    static final String NodeName_FOOTPRINT = "FOOTPRINT";
    static final String NodeName_EID = "EID";

    /** 保有する最大の足跡(EID)数 */
    public static final int MaximumNumberOfFootprints = 64;

    ///// アカウント

    /**
     * ユーザアカウント用に覚えている EID の値です．
     * @return EID
     */
    public static int getAccountEID()
    {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        // Gives 0 when no account EID has been stored.
        return prefs.getInt(NodeName_EID, 0);
    }
    /**
     * ユーザアカウントの EID を保存します．
     * @param eid EID
     */
    public static void putAccountEID(int eid)
    {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        prefs.putInt(NodeName_EID, eid);
        // Flush pushes the change to the backing store right away; a failure is only printed and
        // the caller carries on.
        try{ prefs.flush(); }catch( Exception ex ){ System.err.println(ex); }
    }

    /**
     * ユーザアカウント用の PKCS#12 証のパスを返します．
     * @return PKCS#12 証 ファイルパス
     */
    public static String getAccountPKCS12()
    {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        // Gives null when no path has been stored.
        return prefs.get("PKCS#12", null);
    }
    /**
     * ユーザアカウント用の PKCS#12 証のパスを保存します．
     * @param path PKCS#12 証 ファイルパス
     */
    public static void putAccountPKCS12(String path)
    {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        prefs.put("PKCS#12", path);
        try{ prefs.flush(); }catch( Exception ex ){ System.err.println(ex); }
    }

    ///// ファイル保存

    /**
     * ファイル保存時のベースディレクトリを返します．
     * @return ディレクトリ
     */
    public static File getWarehouseDirectory()
    {
        Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
        // Falls back to the user.home system property when no directory has been saved.
        return new File(prefs.get("DIR", System.getProperty("user.home")));
    }
    /**
     * ファイル保存時のベースディレクトリを保存します．
     *
     * @param path ファイルパス
     */
    public static void putWarehouseDirectory(File path)
    {
        Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
        // For a file, its parent is kept, so "/home/a/x.xml" stores "/home/a"; a bare name has no
        // parent, so nothing is stored, though flush still runs.
        String dir = path.isDirectory() ? path.getPath() : path.getParent();
        if( dir != null ) prefs.put("DIR", dir);
        try{ prefs.flush(); }catch( Exception ex ){ System.err.println(ex); }
    }

    ///// 足跡

    /**
     * ノード足跡を保存します．
     *
     * @param xn ノードの XML 名
     * @param eid ノードの EID
     */
    public static void putFootprint(String xn, int eid)
    {
        // Dots become path separators, so "a.b.c" addresses nested nodes a/b/c below FOOTPRINT.
        xn = xn.replaceAll("\\.", "/");

        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);

            // The key is the decimal EID and the value is the current time in ms, so recording the
            // same EID again only refreshes its timestamp.
            prefs.putLong(Integer.toString(eid), System.currentTimeMillis());
    }

    /**
     * ノード足跡を保存します．
     * ※このメソッドは別スレッドを生成します．
     */
    public static void putFootprint(EDB edb, int eid)
    {
        // The tuple lookup runs on a new thread, so this returns before the footprint is written.
        new Thread(new DelayedPutFootprint(edb, eid)).start();
    }
    private static class DelayedPutFootprint implements Runnable
    {
        EDB edb; int eid;
        DelayedPutFootprint(EDB ec, int e){ edb = ec; eid = e;}
        public void run()
        {
            EdbTuple tuple = edb.getTuple(eid);
            // An EID with no tuple records nothing.
            if( tuple != null ) putFootprint(tuple.getXN(), eid);
        }
    }

    /**
     * ノード足跡(EID)を削除します．
     *
     * @param xn XMLノード名
     * @param eid EID
     */
    public static void removeFootprint(String xn, int eid)
    {
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
            // Removing a key that is not present has no effect.
            prefs.remove(Integer.toString(eid));
    }

    /**
     * ノード足跡を削除します．
     *
     * @param xn XMLノード名
     */
    public static void removeFootprints(String xn)
    {
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
        try{
            // Drops the whole EID node, and with it every footprint for this name.
            prefs.removeNode();
        }catch( BackingStoreException ex ){
            System.err.println(ex);
        }catch( IllegalStateException ex ){
            System.err.println(ex);
        }catch( UnsupportedOperationException ex ){
            System.err.println(ex);
        }
    }

    /**
     * ノード足跡を読み込み，足跡の EID を新しい順に内包する <tt>EdbCatalogue</tt> を返します．
     * 取得時刻が遅いものほど ( <tt>EdbCatalogue.get(int)</tt> に渡す引数を変数<it>index</it> 
     * とすると<it>index</it>が小さいほど) 足跡も近い時刻を指しているのを意味します．
     *
     * @param xn 検索したいノード名
     * @param msize 返す最大数 (0 以下ならば全て)
     * @return 足跡の EID カタログ
     */
    public static EdbCatalogue getFootprints(String xn, int msize)
    {
        EdbCatalogue ca = new EdbCatalogue(null);
        // The converted name is later passed to removeFootprint, which converts it again; this is
        // harmless because no dots remain.
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);

        String[] eids;
        try{
            eids = prefs.keys();
        }catch( Exception ex ){
            // Unreadable keys yield an empty catalogue.
            return ca;
        }

        int size = eids.length;
        TimeStampedEID[] tseid = new TimeStampedEID[size];
        for( int i = 0; i < size; i++ )
            tseid[i] = new TimeStampedEID(EdbText.atoi(eids[i]), prefs.getLong(eids[i], 0));
        // compareTo inverts the order, so the latest timestamp lands at index 0.
        Arrays.sort(tseid);

        // 多すぎるときは古いものを削除
        if( size > MaximumNumberOfFootprints ){
            // With 70 keys, indices 64 to 69 (the six oldest) are deleted from the store and size
            // drops to 64.
            for( int i = MaximumNumberOfFootprints; i < size; i++ ){
                removeFootprint(xn, tseid[i].eid);
            }
            size = MaximumNumberOfFootprints;
        }

        // With msize 10 and 64 footprints, only the 10 newest are added.
        if( msize <= 0 ) msize = size;
        for( int i = 0; i < size && i < msize; i++ ){
            ca.add(tseid[i].eid);
        }
        return ca;
    }
    public static EdbCatalogue getFootprints(String xn) { return getFootprints(xn, 0); }

    static class TimeStampedEID implements Comparable
    {
        int eid; long ts;
        TimeStampedEID(int e, long t){eid = e;ts = t;}
        public int compareTo(Object o)
        {
            if( o == null || !(o instanceof TimeStampedEID) ) return -1;
            // The sign is reversed, so a later timestamp compares as smaller and sorts first;
            // equal timestamps return 0.
            long l = ts-((TimeStampedEID)o).ts;
            if( l < 0 ) return 1;
            else if( l > 0 ) return -1;
            return 0;
        }
    }
}
