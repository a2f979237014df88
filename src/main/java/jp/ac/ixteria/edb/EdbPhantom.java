/*
 * Stands in for a node whose delayed load has not yet finished. It keeps two lists: the listeners
 * to tell when it is ready, and the other phantoms it still waits on. Because it is itself a
 * listener, each waited phantom calls phantomLoaded when done, which removes it from the waiting
 * list. Once that list is empty, a new thread drains the listeners and passes this phantom to
 * each. Meanwhile captions show an incomplete "(loading...)".
 */
package jp.ac.ixteria.edb;

import java.util.Vector;

/**
 * 遅延ロードのロード待ちを表現するための透過なリンクオブジェクトです．
 * ロードの処理が完了するとすべての phantomLoaded が呼び出されます．
 */
public class EdbPhantom extends EdbObject implements EdbPhantomListener
{
    /**
     * ファントムであるため常に true
     * @return true
     */
    @Override public boolean isPhantom() { return true; }

    /**
     * Created lazily; keeps insertion order and holds no duplicates.
     */
    Vector listeners;
    Vector waiting;

    int depth;
    /** デバッグ用 @return 内部の深さ */
    public int getDepth() { return depth; }

    EdbGate.Request request = null;

    /**
     * EIDを指定して初期化します．<br/>
     * @param edb EDB
     * @param eid ノードのEID
     */
    EdbPhantom(EDB edb, int eid)
    {
        super(edb, eid);
    }

    EdbPhantom(EDB edb, int eid, int d)
    {
        super(edb, eid);
        depth = d;
    }

    /**
     * Null and already registered listeners are ignored.
     */
    synchronized void addListener(EdbPhantomListener listener)
    {
        if( listener == null ) return;
        if( listeners == null ){
            listeners = new Vector();
        }else if( listeners.contains(listener) ) return;
        listeners.add(listener);
    }

    private class LoadedNotifier extends Thread
    {
        EdbPhantom phantom;
        LoadedNotifier(EdbPhantom p)
        {
            phantom = p;
        }
        @Override public void run()
        {
            // Each listener is removed before it is called, so it is notified once and the list
            // ends empty.
            while( !listeners.isEmpty() ){
                EdbPhantomListener listener = (EdbPhantomListener)listeners.remove(0);
                if( listener != null ) listener.phantomLoaded(phantom);
            }
        }
    }
    void notifyListener()
    {
        // Notification waits until every waited phantom has reported.
        if( waiting != null && !waiting.isEmpty() ) return;
        if( listeners != null ) new LoadedNotifier(this).start();
    }
    void addWaitPhantom(EdbPhantom p)
    {
        if( p == null || p == this ) return;
        if( waiting == null ) waiting = new Vector();
        else if( waiting.contains(p) ) return;
        waiting.add(p);
    }

    @Override public void phantomLoaded(EdbPhantom p)
    {
        if( waiting != null && p != null )waiting.remove(p);
        notifyListener();
    }

    /**
     * ロード中を示すキャプションを返します．
     *
     * @param mode 表示モード
     * @param lis イベントリスナ
     * @param recurse 再帰の深さ
     * @return Caption
     */
    public EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse)
    {
        EdbCaption cap = new EdbCaption(mode);
        cap.concatenate("(loading...)");
        // Marks the caption as a placeholder, not the node's real text.
        cap.complete = false;
        return cap;
    }
    public EdbCaption getCaption(int mode, EdbPhantomListener lis)
    {
        return getCaption(mode, lis, 0);
    }
}
