package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * MTMPエディタを開いた側．エディタのwindowが開いたこと，閉じたことを知らされる．
 */
public interface MTMPEditorManager {
	EDB getEDB();

	void mtmpEditorManagerEditorOpened(EdbWindow w);

	void mtmpEditorManagerEditorClosed(EdbWindow w);
}
