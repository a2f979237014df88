package jp.ac.ixteria.edb.gui;

import javax.swing.AbstractAction;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;

/**
 * 多言語の名前をもつアクション
 */
public abstract class EdbAction extends AbstractAction {
    protected EDB edb;
    MLText name;
    /**
     * アクション
     * @param ec EDB
     * @param s 名前
     */
    public EdbAction(EDB ec, MLText s) {
	// The Swing action name is the current text of s, so s must not be null; the MLText itself is
	// kept for other languages.
	super(s.get());
	edb = ec;
	name = s;
    }
    /**
     * 名前の読み出し
     * @return 名前
     */
    public MLText getName() { return name; }
}
