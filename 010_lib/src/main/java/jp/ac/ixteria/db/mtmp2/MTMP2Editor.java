package jp.ac.ixteria.db.mtmp2;

/**
 * MTMP Ver.2 のエディタ
 */
public class MTMP2Editor extends MTMPEditor {
	public MTMP2Editor(MTMPEditorManager mgr, MTMPStorage.Client2 storage) {
		super(mgr, storage);
	}
}
