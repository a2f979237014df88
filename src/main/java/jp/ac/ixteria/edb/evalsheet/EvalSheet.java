/*
 * Loads one person's submitted UTLF evaluation sheet for a year, totals it and writes it as HTML.
 * The constructor fixes seven categories with their section classes. dropLoad reads EID, SDG, AGE
 * and the title, and then lets each category parse its part of the content dictionary. getSummary
 * joins the person's EDB data with each category's summary. printHTML adds the optional graph
 * images around the sheet body. dropLoad has to run before getSummary or printHTML for them to see
 * a loaded sheet.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 教員業績報告の業績評価シート(EvalSheet2005 の後の版)．
 * 提出用のシートは UTLF で，中身の辞書はカテゴリのID("(2)")，セクションのID("②")の場所に
 * アイテムの辞書("Work" の "EID" と "TEXT"，"A"，"B"，"C")を並べ，ほかに "EID"，"AGE"，"SDG" を持つ．
 * 研究の②は SNIP の有無で種別を分け，⑥科学研究費補助金と⑦学内外共同研究を分けたもの，
 * 診療活動に①-1 診療活動の重要度を加えたもの．
 */
public class EvalSheet extends EvalSheet2005 {

    /**
     * ポイントが0のアイテムを除く．
     */
    static boolean eliminate0PointItem = false;

    /**
     * Sets the inherited static flag, so the change applies to every sheet, not just one.
     */
    public static void setBatchProcessing(boolean b) {
	batchProcessing = b;
    }

    /**
     * Static like batchProcessing, so one call affects every sheet in the run.
     */
    public static void setEliminate0PointItem(boolean b) {
	eliminate0PointItem = b;
    }

    /**
     * These keep their defaults (SENIOR, NULL, empty title) until dropLoad reads a sheet.
     */
    private ESCommon.ESAge age = ESCommon.ESAge.SENIOR;
    private EdbEID sdg = EdbEID.NULL;
    private String sheetTitle = "";

    EvalSheet(EDB edb, int year) {
	super(edb, year, 0, false);
	// The array order is the category order: getSummary adds categories in this order, so
	// Summary.getCategory(0) is "(1)" and getCategory(6) is "(A)". Only "(A)" is built with false
	// and so is left out of the totals.
	myCategories = new ESCategory[] {
	    new ESCategory(this, true, "(1)", "教育", new Class[] {
		    SectionItem.SectionEducation1.class, SectionItem.SectionEducation2.class,
		    SectionItem.SectionEducation3.class, SectionItem.SectionEducation4.class,
		    SectionItem.SectionEducation5.class, SectionItem.SectionEducation6.class,
		    SectionItem.SectionEducation7.class, SectionItem.SectionEducation8.class,
		    SectionItem.SectionEducation9.class, SectionItem.SectionEducation10.class, }),
	    new ESCategory(this, true, "(2)", "研究", new Class[] {
		    SectionItem.SectionResearch1.class, SectionItem.SectionResearch2SNIP.class,
		    SectionItem.SectionResearch3.class, SectionItem.SectionResearch4.class,
		    SectionItem.SectionResearch5.class, SectionItem.SectionResearch6Grant.class,
		    SectionItem.SectionResearch7.class, }),
	    new ESCategory(this, true, "(3)", "社会貢献", new Class[] {
		    SectionItem.SectionSocialContribution1.class, SectionItem.SectionSocialContribution2.class,
		    SectionItem.SectionSocialContribution3.class, SectionItem.SectionSocialContribution4.class,
		    SectionItem.SectionSocialContribution5.class, SectionItem.SectionSocialContribution6.class, }),
	    new ESCategory(this, true, "(4)", "組織運営", new Class[] {
		    SectionItem.SectionManagement1.class, SectionItem.SectionManagement2.class,
		    SectionItem.SectionManagement3.class, SectionItem.SectionManagement4.class,
		    SectionItem.SectionManagement5.class, SectionItem.SectionManagement6.class,
		    SectionItem.SectionManagement7.class, SectionItem.SectionManagement8.class,
		    SectionItem.SectionManagement9.class, SectionItem.SectionManagement10.class, }),
	    new ESCategory(this, true, "(5)", "支援業務", new Class[] {
		    SectionItem.SectionSupport1.class, }),
	    new ESCategory(this, true, "(6)", "診療活動", new Class[] {
		    SectionItem.SectionDiagnosis1.class, SectionItem.SectionDiagnosis1_1.class,
		    SectionItem.SectionDiagnosis2.class, SectionItem.SectionDiagnosis3.class, }),
	    new ESCategory(this, false, "(A)", "補足", new Class[] {
		    SectionItem.SectionSupplementA.class, }),
	};
	makeDummyData();
    }

    /**
     * 年度 year の空のシート．
     */
    public static EvalSheet createEmptyEvalSheet(EDB edb, int year) {
	// Public way to build a sheet, since the constructor itself is package-private.
	return new EvalSheet(edb, year);
    }

    public List<ESCategory> getCategories() {
	// Arrays.asList returns a fixed-size view backed by myCategories: add and remove throw, and
	// set writes through to the array.
	return Arrays.asList(myCategories);
    }

    /**
     * 提出用のシート(UTLF)を読む．
     */
    @Override
    public boolean dropLoad(File file) {
	// Any UTLF or I/O failure returns false; fields assigned before the failure keep their new
	// values.
	try {
	    UTLF utlf = new UTLF(file);
	    UDict dict = utlf.getContentDict();
	    // Without a content dictionary, false is returned before any field is changed.
	    if (dict == null) return false;
	    sheetTitle = utlf.getTitle() != null ? utlf.getTitle() : "";
	    // A missing EID reads as 0, and the long is narrowed to int.
	    personEID = (int)dict.getInteger("EID", 0L);
	    sdg = new EdbEID((int)dict.getInteger("SDG", 0L));
	    // Only the exact text "YOUTH" gives YOUTH; a missing or different value gives SENIOR.
	    age = "YOUTH".equals(dict.getText("AGE", "")) ? ESCommon.ESAge.YOUTH : ESCommon.ESAge.SENIOR;
	    for (ESCategory category : myCategories)
		category.parseUTLF(dict);
	} catch (UTLFException | IOException ex) {
	    System.err.println(file + ": " + ex);
	    return false;
	}
	return true;
    }

    /**
     * シートの集計．名前，職名，所属はEDBの本人の情報(無ければ名前はシートの題名)．
     */
    public ESCommon.Summary getSummary() {
	// A new Summary is built on each call, so later calls reflect the current categories.
	ESCommon.Summary summary = new ESCommon.Summary();
	summary.eid = new EdbEID(personEID);
	summary.age = age;
	summary.sdg = sdg;
	EdbTuple tuple = getEDB().getTuple(personEID);
	// If EDB has no tuple for personEID, the sheet title is used instead; it is empty when no
	// sheet was loaded.
	summary.name = tuple != null ? tuple.makeCaption() : sheetTitle;
	summary.title = personTitle(personEID);
	summary.affiliation = personAffiliation(personEID);
	for (ESCategory category : myCategories)
	    summary.add(category.createSummary(), category.isSummable());
	return summary;
    }

    /**
     * HTML版を file に書く．css はスタイルシート，withGraph ならポイント分布のグラフ
     * (一括処理が同じフォルダに描く graph-名前.png)を載せる．
     */
    public boolean printHTML(File file, String css, boolean withGraph, String graph) {
	// try-with-resources closes the stream on both the normal and the error return.
	try (PrintStream otxt = EdbFile.openForPrint(file)) {
	    EdbPrint ep = EdbPrint.getInstance(getEDB(), "STANDARD", "HTML", otxt);
	    // The eoi list is reset so that it holds only this sheet's person.
	    ep.clearEOI();
	    ep.addEOI(personEID);
	    ESCommon.Summary summary = getSummary();
	    String title = "教員業績報告 ("+getThisYear()+"年度) --- "+summary.name;
	    printHTMLHeader(ep, title, css);
	    printHTMLBody(ep);
	    if (withGraph) {
		ep.textPuts3("<h3>", "ポイント分布", "</h3>\n");
		for (ESCategory category : myCategories) {
		    // Each summed, used category gets two full-width images, for example graph "g" and
		    // file name "X" give g-X.png and g-X-rank.png.
		    if (!category.isSummable() || !category.toBeUsed()) continue;
		    for (String g : new String[] { "", "-rank" })
			ep.puts("<img src=\""+graph+"-"+category.getNameForFile()+g+".png\" width=\"100%\">\n");
		}
		// The overall rank image is always added when withGraph is set.
		ep.puts("<img src=\""+graph+"-0-ALL-rank.png\" width=\"100%\">\n");
		// The two effort images are shown at half width in every mode except IAMS.
		if (ESCommon.processingMode != ESCommon.ProcessingMode.IAMS) {
		    for (String g : new String[] { "-effort-percentile", "-effort-standardscore" })
			ep.puts("<img src=\""+graph+g+".png\" width=\"50%\">\n");
		}
	    }
	    printHTMLTailer(ep);
	} catch (FileNotFoundException | UnsupportedEncodingException ex) {
	    System.err.println(ex);
	    return false;
	}
	return true;
    }
}
