/*
 * A column-classify pane for the DNS browser. It passes null to the superclass as its text, then
 * sets the given text through setText.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbTable;

/**
 * DNSブラウザの分類項目：ホストを列の参照先（ドメイン，ネットワーク）の階層で分類する
 */
public class EdbDNSClassifyPane extends EdbTableClassify.EdbColumnClassifyPane {
	EdbDNSClassifyPane(EdbBrowser b,EdbTable ti,EdbTableClassify.ClassifyListener lis,EdbColumn ci,String text){
		super(b,ti,lis,ci,null);
		setText(text);
	}
}
