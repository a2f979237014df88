/*
 * Opens MTMP editor windows for version 2 or 3, first asking ClassUtility to download the mtmp2
 * library when the class loads. Each factory method wraps the connector and target strings in a
 * Runnable. Its run() requires a login, then reuses the one editor window kept in a static field
 * for that version, or creates one. It then opens every target in that window. The editor's open
 * and close callbacks set or clear the same field, so later runs bring the existing window to the
 * front.
 */
package jp.ac.ixteria.edb.ecutil;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.mtmp2.MTMP2Editor;
import jp.ac.ixteria.db.mtmp2.MTMP3Editor;
import jp.ac.ixteria.db.mtmp2.MTMPEditorManager;
import jp.ac.ixteria.db.mtmp2.MTMPStorage;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * MTMPエディタを開く
 * 
 */
public class ECMTMP {
	static{
		ClassUtility.createDownloader("jp.ac.ixteria.db.mtmp2.MTMPCommon",
				new String[]{"https://cms.db.university.example/dist/EDB/Java/lib/mtmp2/mtmp2.jar"},
				null).download();
	}
	/**
	 * MTMPエディタのランタイムを作成
	 * @param ec EDBConnector
	 * @param targets 開く対象
	 * @return editor runtime
	 */
	public static MTMP2Edit createMTMP2Edit(EDB ec,String[] targets){
		return new MTMP2Edit(ec,targets);
	}
	/**
	 * MTMPエディタ(Ver.3)のランタイムを作成
	 * @param ec EDBConnector
	 * @param targets 開く対象
	 * @return editor runtime
	 */
	public static MTMP3Edit createMTMP3Edit(EDB ec,String[] targets){
		return new MTMP3Edit(ec,targets);
	}
	/**
	 * MTMP Ver.2 エディタを開くランタイムクラス
	 * 
	 */
	public static class MTMP2Edit implements Runnable,MTMPEditorManager{
		/**
		 * Shared by every MTMP2Edit instance, so only one Ver.2 window is tracked; null means none
		 * is recorded.
		 */
		static EdbWindow editor=null;
		EDB edb;
		String[] args;
		MTMP2Edit(EDB ec,String[] targets){
			this.edb=ec;
			args=targets;
		}
		/**
		 * 指定の開くリソースでエディタを開くランタイム
		 */
		public void run(){
			if(!edb.loggedIn()){
				EdbGUI.showAlert(null, ECCommon.mlt_AuthenticationRequired.get());
				return;
			}
			MTMP2Editor ed;
			// The new editor is recorded at once, so a second run before the opened callback still
			// reuses it.
			if(editor==null){
				ed=new MTMP2Editor(this,new MTMPStorage.Client2(edb));
				editor=ed;
			}else{
				// The cast relies on editor holding only MTMP2Editor instances, which both this
				// method and the opened callback enforce.
				ed=(MTMP2Editor)editor;
				ed.toFront();
			}

			// With an empty array, the window is only created or raised.
			for(String s:args){
				ed.openCEditor(s);
			}
		}
		/**
		 * get EDBConnector
		 * @return EDB EDBConnector
		 */
		public EDB getEDB(){
			return edb;
		}
		/**
		 *エディタのwindowを記録しておく（一つしか開かない）
		 */
		public void mtmpEditorManagerEditorOpened(EdbWindow w){
			if(w instanceof MTMP2Editor){
				editor=w;
			}
		}
		/**
		 *エディタのwindowの記録を消す（一つしか開かない）
		 */
		public void mtmpEditorManagerEditorClosed(EdbWindow w){
			// Compares by identity, so closing any other window keeps the record.
			if(editor==w){
				editor=null;
			}
		}
	}
	/**
	 * MTMP Ver.3 エディタを開くランタイムクラス
	 */
	public static class MTMP3Edit implements Runnable,MTMPEditorManager{
		/**
		 * A separate field from Ver.2, so one window of each version can be tracked at the same
		 * time.
		 */
		static EdbWindow editor=null;
		EDB edb;
		String[] args;
		MTMP3Edit(EDB ec,String[] targets){
			this.edb=ec;
			args=targets;
		}
		/**
		 * 指定の開くリソースでエディタを開くランタイム
		 */
		public void run(){
			if(!edb.loggedIn()){
				EdbGUI.showAlert(null, ECCommon.mlt_AuthenticationRequired.get());
				return;
			}
			MTMP3Editor ed;
			if(editor==null){
				ed=new MTMP3Editor(this,new MTMPStorage.Client3(edb));
				editor=ed;
			}else{
				ed=(MTMP3Editor)editor;
				ed.toFront();
			}

			for(String s:args){
				ed.openCEditor(s);
			}
		}
		/**
		 * get EDBConnector
		 * @return EDB EDBConnector
		 */
		public EDB getEDB(){
			return edb;
		}
		/**
		 *エディタのwindowを記録しておく（一つしか開かない）
		 */
		public void mtmpEditorManagerEditorOpened(EdbWindow w){
			if(w instanceof MTMP3Editor){
				editor=w;
			}
		}
		/**
		 *エディタのwindowの記録を消す（一つしか開かない）
		 */
		public void mtmpEditorManagerEditorClosed(EdbWindow w){
			if(editor==w){
				editor=null;
			}
		}
	}
}
