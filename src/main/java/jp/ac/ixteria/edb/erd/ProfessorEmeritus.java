/*
 * Holds one professor-emeritus entry read from a UDict and renders it onto an ErdPage twice, once
 * as HTML and once as LaTeX. The constructor fills the fields and gives defaults, so print can
 * test each optional part before emitting it. Both renderings follow the same order: name, notice,
 * reading, separator, title, organization, date. The static getTitle helpers build the bilingual
 * title. One of them appends the person's current titles, which getPresentTitle collects.
 */
package jp.ac.ixteria.edb.erd;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class ProfessorEmeritus {

    String name_en;
    String name_ja;
    String name_pr;
    UDate date;
    String organ;
    String notice;

    public ProfessorEmeritus(UDict dict) {
	this.name_ja = dict.getText("NAME-JA", "");
	// The Japanese name is the fallback twice: when the key is absent, and when the stored English
	// text fails textIsValid.
	this.name_en = dict.getText("NAME-EN", this.name_ja);
	if (!TextUtility.textIsValid(this.name_en)) {
	    this.name_en = this.name_ja;
	}
	this.name_pr = dict.getText("NAME-PR", "");
	// Null defaults here let print leave out the date, organization and notice when they are
	// missing.
	this.date = dict.getDate("DATE", null);
	this.organ = dict.getText("ORGANIZATION", null);
	this.notice = dict.getText("NOTICE", null);
    }

    public void print(ErdPage page, boolean japanese, boolean brief_profile) {
	EdbDoc.Container con = new EdbDoc.Container();
	con.add(EdbDoc.createBlock(EdbDoc.TextWeight.Bold).addText(ErdCommon.BILINGUAL(japanese, this.name_ja, this.name_en)));
	if (TextUtility.textIsValid(this.notice)) {
	    con.add(EdbDoc.createBlock(EdbDoc.TextSize.p80).addText(" (" + this.notice + ")"));
	}
	if (TextUtility.textIsValid(this.name_pr)) {
	    con.add(EdbDoc.createBlock(EdbDoc.TextSize.p80).addText(" (" + this.name_pr + ")"));
	}
	con.add(new EdbDoc.Text(" / "));
	con.add(new EdbDoc.Text(getTitle(japanese)).add(EdbDoc.TextWeight.Bold));
	if (TextUtility.textIsValid(this.organ)) {
	    con.add(new EdbDoc.Text(" (" + this.organ + ")"));
	}
	if (this.date != null) {
	    // Renders the date as year, a dot, then month, for example "(year.month)", with no
	    // formatting beyond string concatenation.
	    con.add(new EdbDoc.Text(" (" + this.date.year() + "." + this.date.month() + ")"));
	}
	page.getHTML(japanese).print(con);
	EdbDoc.Container con1 = new EdbDoc.Container();
	// RawText carries the LaTeX grouping commands, and Text carries the record data placed between
	// them.
	con1.add(new EdbDoc.RawText("{\\bfseries "), new EdbDoc.Text(ErdCommon.BILINGUAL(japanese, this.name_ja, this.name_en)), new EdbDoc.RawText("}"));
	if (TextUtility.textIsValid(this.notice)) {
	    con1.add(new EdbDoc.RawText("{\\footnotesize ("), new EdbDoc.Text(this.notice), new EdbDoc.RawText(")}"));
	}
	if (TextUtility.textIsValid(this.name_pr)) {
	    con1.add(new EdbDoc.RawText("{\\small ("), new EdbDoc.Text(this.name_pr), new EdbDoc.RawText(")}"));
	}
	con1.add(new EdbDoc.Text(" / "));
	// In LaTeX the bold group opened here and closed after the organization covers both title and
	// organization, while the HTML version bolds only the title.
	con1.add(new EdbDoc.RawText("{\\bfseries "));
	con1.add(new EdbDoc.Text(getTitle(japanese)));
	if (TextUtility.textIsValid(this.organ)) {
	    con1.add(new EdbDoc.Text(" (" + this.organ + ")"));
	}
	con1.add(new EdbDoc.RawText("}"));
	if (this.date != null) {
	    con1.add(new EdbDoc.Text(" (" + this.date.year() + "." + this.date.month() + ")"));
	}
	page.getLaTeX(japanese).print(con1);
    }

    public static String getTitle(boolean japanese) {
	return ErdCommon.BILINGUAL(japanese, "名誉教授", "Professor Emeritus");
    }

    private static CharSequence getPresentTitle(EdbPerson person, boolean japanese) {
	StringBuilder title = new StringBuilder();
	if (person != null) {
	    for (EdbDatum datum : person.iterable("@.title")) {
		// Keeps only titles that are current, appear in the manager's title-order list, and whose
		// eid is not the single excluded value.
		if (datum.atPresent() && ErdCommon.erdMgr.getPersonTitleOrder().contains(datum.eid()) && !datum.eid().equals(74016)) {
		    // The separator goes only before the second and later titles, so two titles A and B
		    // give "A・B" in Japanese and "A / B" in English.
		    if (TextUtility.textIsValid(title)) {
			title.append(ErdCommon.BILINGUAL(japanese, "・", " / "));
		    }
		    String s = "";
		    EdbCaption cap = datum.getCaption(8);
		    // Prefers the caption in the requested language and falls back to the other language
		    // when that one is not valid text.
		    if (japanese) {
			s = cap.getMainJapanese();
			if (!TextUtility.textIsValid(s)) {
			    s = cap.getMainEnglish();
			}
		    } else {
			s = cap.getMainEnglish();
			if (!TextUtility.textIsValid(s)) {
			    s = cap.getMainJapanese();
			}
		    }
		    title.append(s);
		}
	    }
	}
	return title;
    }

    public static CharSequence getTitle(EdbPerson person, EdbDate date, boolean japanese) {
	StringBuilder title = new StringBuilder();
	title.append(ErdCommon.BILINGUAL(japanese, "名誉教授", "Professor Emeritus"));
	if (date != null) {
	    title.append(" (" + date.year() + "." + date.month() + ")");
	}
	if (person != null) {
	    CharSequence pt = getPresentTitle(person, japanese);
	    // The current titles are joined only when non-empty, giving for example "Professor
	    // Emeritus (year.month) / A".
	    if (TextUtility.textIsValid(pt)) {
		title.append(ErdCommon.BILINGUAL(japanese, "・", " / ")).append(pt);
	    }
	}
	return title;
    }
}
