/*
 * Writes profile documents from a DOCX template, registering under its own DML name in addition to
 * the parent's names. It sets tighter table cell margins and suppresses the document header. It
 * can also attach page-numbered footers to sections. A SectionFooter attribute does not build the
 * footer at once; it queues setFooter as post-processing. When setFooter runs, it either closes
 * the current section with a next-page break or reuses the body's final section. It then restarts
 * page numbering at 1 and links a new centered footer whose PAGE field sits between an optional
 * prefix and postfix.
 */
package jp.ac.ixteria.edb.erd;

import java.math.BigInteger;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.doc.DOCX;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFFactory;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

public class ProfileDOCX extends DOCX {

    public static final String engineDMLName = "ProfileDOCX";

    @Override
    public String engineGetDML() {
	return engineDMLName;
    }

    @Override
    public Set<String> engineGetDMLSet() {
	// Adds this engine's name to the parent's set, so both the generic and the profile DML names
	// are recognized.
	Set<String> s_dml = super.engineGetDMLSet();
	s_dml.add(engineDMLName);
	return s_dml;
    }

    // The template can be named by the system property edb.profile.template (a URL or a file name).
    static String profileTemplate = System.getProperty("edb.profile.template", "http://cms.db.university.example/dist/EDB/Java/poi/template/profile.docx");

    public ProfileDOCX(double fs, boolean bd) {
	// This constructor always uses A4 portrait; the four-argument one allows A3 and landscape.
	super(profileTemplate, "A4", fs, false, bd);
    }

    public ProfileDOCX(double fs, boolean bd, boolean a3, boolean landscape) {
	super(profileTemplate, (a3 ? "A3" : "A4"), fs, landscape, bd);
    }

    @Override
    protected void engineTableBegin(int cols) {
	super.engineTableBegin(cols);
	// Every table gets margins of 40 on all four sides, right after the parent has created it.
	curTableCtxt.table.setCellMargins(40, 40, 40, 40);
    }

    @Override
    public void enginePutDocumentHeader(CharSequence title) {
    }

    class SectionFooter extends DOCXAttribute {

	String prefix;
	String postfix;
	boolean newPage;

	SectionFooter(String pre, String post, boolean np) {
	    this.prefix = pre;
	    this.postfix = post;
	    this.newPage = np;
	}

	@Override
	public void apply(DOCX spi) {
	    // Defers footer creation to post-processing, so it runs on the document as it stands at
	    // that point.
	    spi.addPostProcessing(this::setSectionFooter);
	}

	void setSectionFooter(DOCX spi) {
	    ProfileDOCX.this.setFooter(this.prefix, this.postfix, this.newPage);
	}
    }

    DOCXAttribute createSectionFooter(String pre, String post, boolean np) {
	return new SectionFooter(pre, post, np);
    }

    private void setFooter(String pre, String post, boolean newPage) {
	// Pending content is flushed first, so a section-break paragraph created below follows
	// everything already written.
	flush();
	CTSectPr sectPr = null;
	// A sectPr inside a paragraph ends the section at that paragraph, so the footer applies to the
	// content before it; NEXT_PAGE starts the following section on a new page.
	if (newPage) {
	    XWPFParagraph para = this.document.createParagraph();
	    sectPr = para.getCTP().addNewPPr().addNewSectPr();
	    CTSectType cont = GetOrNew(sectPr::getType, sectPr::addNewType);
	    cont.setVal(STSectionMark.NEXT_PAGE);
	} else {
	    // Without a page break, the body-level sectPr is used, which describes the last section of
	    // the document.
	    sectPr = this.document.getDocument().getBody().getSectPr();
	}
	CTPageNumber pgNumType = GetOrNew(sectPr::getPgNumType, sectPr::addNewPgNumType);
	// Page numbering restarts at 1 for the section this footer belongs to.
	pgNumType.setStart(BigInteger.valueOf(1));

	// The part index is one past the current number of footer relationships, so each footer gets a
	// new part.
	XWPFFooter footer = (XWPFFooter) this.document.createRelationship(XWPFRelation.FOOTER, XWPFFactory.getInstance(), countRelationships(XWPFRelation.FOOTER) + 1);
	footer.setXWPFDocument(this.document);
	XWPFParagraph p = footer.createParagraph();
	p.setAlignment(ParagraphAlignment.CENTER);
	if (TextUtility.textIsValid(pre)) {
	    p.createRun().setText(pre);
	}
	// The begin, instruction and end runs together form a Word PAGE field that shows the page
	// number.
	p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
	p.createRun().getCTR().addNewInstrText().setStringValue("PAGE \\* MERGEFORMAT");
	p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
	if (TextUtility.textIsValid(post)) {
	    p.createRun().setText(post);
	}
	// All runs, including prefix, postfix and field runs, are set to 8 point.
	for (XWPFRun r : p.getRuns()) {
	    r.setFontSize(8);
	}
	this.document.addRelation(null, XWPFRelation.FOOTER, footer);
	CTHdrFtrRef ref = sectPr.addNewFooterReference();
	ref.setId(this.document.getRelationId(footer));
	ref.setType(STHdrFtr.DEFAULT);
	// Replacing the whole array leaves this default footer as the section's only footer reference.
	sectPr.setFooterReferenceArray(new CTHdrFtrRef[]{ref});
    }
}
