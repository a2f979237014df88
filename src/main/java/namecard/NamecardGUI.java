/*
 * Builds a scrollable window with one card for each person an EDB query finds by affiliation with
 * EDB.EID_MyOrganizationTop. Each card stacks the name in two forms, the title, the current
 * affiliations and the e-mail address.
 */
package namecard;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/** 名刺の窓
 *
 * 組織(EID 10992)とその下位組織に所属する個人の名刺を並べて表示する．
 * 個人・組織は Namecard が先に取り寄せたもの．
 */
public class NamecardGUI extends JFrame {
    /** コンストラクタ
     *
     * @param edb 接続済みの個人データベース
     */
    public NamecardGUI(EDB edb) {
	super("Namecard");
	EdbPanel cards = new EdbPanel();
	int n = 0;
	// The top organisation's EID is written into the query text; cards follow the order of
	// eidList.
	for (EdbEID eid : edb.egLook("person.{@.affiliation=\\E{"+EDB.EID_MyOrganizationTop.get()+"}}").eidList()) {
	    EdbPerson person = edb.getPerson(eid.get());
	    // EIDs that don't resolve to a person are skipped without leaving a gap, because n
	    // advances only when a card is added.
	    if (person == null) continue;
	    // 名刺一枚: 氏名(和・英)，職名，所属，電子メール
	    EdbPanel card = new EdbPanel();
	    card.setBorder(EdbGUI.etchedBorder);
	    int row = 0;
	    card.add(row++, 0, 1.0, new EdbLabel(person.getNameJapanese(), EdbGUI.LARGE_FONT));
	    card.add(row++, 0, 1.0, new EdbLabel(person.getNameEnglish()));
	    card.add(row++, 0, 1.0, new EdbLabel(person.getTitleString()));
	    for (EdbDatum datum : person.iterable("@.affiliation")) {
		// Only affiliations valid now are shown; past ones are left off.
		if (datum.atPresent()) card.add(row++, 0, 1.0, new EdbLabel(datum.makeCaption()));
	    }
	    // A missing e-mail adds no row, so cards can differ in height.
	    if (person.getEMail() != null) card.add(row++, 0, 1.0, new EdbLabel(person.getEMail()));
	    cards.add(n++, 0, 1.0, card);
	}
	getContentPane().add(new JScrollPane(cards));
	pack();
    }
}
