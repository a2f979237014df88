package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import jp.ac.ixteria.edb.EdbFile;

/**
 * 電子メールアドレスのオブジェクトコンポネント
 */
public class EdbEMailPane extends EdbTextPane {
    /**
     * コンポネント生成
     * @param eo 編集中のオブジェクトオーナ
     * @param tit タイトル
     * @param text テキスト
     */
    EdbEMailPane(EdbEditorOwner eo, String tit, String text) {
        this(eo, tit, "", text, "");
    }
    /**
     * コンポネント生成
     * @param eo 編集中のオブジェクトオーナ
     * @param tit タイトル
     * @param pre 書き出し
     * @param text テキスト
     * @param post 文直後に付加
     */
    EdbEMailPane(EdbEditorOwner eo, String tit, String pre, String text, String post) {
	this(eo, false, tit, pre, text, post);
    }
    /**
     * コンポネント生成
     * @param eo 編集中のオブジェクトオーナ
     * @param para 段落区切り
     * @param tit タイトル
     * @param pre 書き出し
     * @param text テキスト
     * @param post 文直後に付加
     */
    EdbEMailPane(EdbEditorOwner eo, boolean para, String tit, String pre, String text, String post) {
        super(eo, para, tit, pre, text, post);
    }
    /**
     * マウス処理（継承メソッド）
     * @param e マウスイベント
     */
    public void mouseClicked(MouseEvent e) {
	// In edit mode, or for any click other than the simple one, the text pane's own handling runs
	// instead of opening mail.
	if(isEditable() || !isSimpleButton1Click2(e)) {
	    super.mouseClicked(e);
	} else {
	    // The address is taken from the current text at click time.
	    EdbFile.openEMail(getEDB(), getText());
	}
    }
}
