/*
 * Keeps a list of database listeners and hands each event to them in registration order. The
 * copy-on-write list lets listeners be added or removed during a dispatch without affecting the
 * loop already running.
 */
package jp.ac.ixteria.edb.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * リスナの登録簿: 登録されたリスナへイベントを配る
 */
public class EdbEventListeners {
	private final List<EdbDatabaseListener> listeners = new CopyOnWriteArrayList<EdbDatabaseListener>();

	/**
	 * Adding the same listener twice makes it notified twice; remove drops one entry.
	 */
	public void addListener(EdbDatabaseListener listener) { listeners.add(listener); }

	public void removeListener(EdbDatabaseListener listener) { listeners.remove(listener); }

	public void notifyListener(EdbDatabaseEvent ev) {
		for (EdbDatabaseListener listener : listeners)
			listener.edbDatabaseChanged(ev);
	}
}
