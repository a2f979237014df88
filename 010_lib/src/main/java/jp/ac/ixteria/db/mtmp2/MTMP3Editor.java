package jp.ac.ixteria.db.mtmp2;

/**
 * MTMP Ver.3 のエディタ
 */
public class MTMP3Editor extends MTMPEditor {
	public MTMP3Editor(MTMPEditorManager mgr, MTMPStorage.Client3 storage) {
		super(mgr, storage);
	}
}
