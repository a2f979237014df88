/*
 * Editor panes for columns that hold identifiers in external databases. createPane picks an
 * adapter from the last segment of the column name and attaches it with setExtDB. After that, text
 * passes through the adapter's modifyIDText on both setText and getText, and a caption may be
 * fetched on a worker thread. show flags IDs that fail checkIDText, and popup menu items send
 * command strings that actionPerformed turns into adapter calls or repository URLs. The nested
 * StudentCodePane has no adapter: changes to a related name pane or datum start a lookup whose
 * candidate records drive its status label and popup.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.CiNii;
import jp.ac.ixteria.edb.extdb.DOI;
import jp.ac.ixteria.edb.extdb.ISSN;
import jp.ac.ixteria.edb.extdb.ORCID;
import jp.ac.ixteria.edb.extdb.PubMed;
import jp.ac.ixteria.edb.extdb.Ixdevel;
import jp.ac.ixteria.edb.extdb.Scopus;
import jp.ac.ixteria.edb.extdb.UTLFID;
import jp.ac.ixteria.edb.extdb.WebOfScience;

public class EdbExtIDPane extends EdbTextPane implements ActionListener {
	/**
	 * Null until setExtDB is given an adapter; while null, text is not normalized, no ID menu
	 * items appear and no invalid-ID alert is raised.
	 */
	EdbExtDBSpi extdb;

	public EdbExtIDPane(EdbEditorOwner eo, MLText tit, String pre, String text, String post) {
		super(eo, false, tit.get(), pre, text, post);
	}

	/**
	 * 編集画面で列 ci の記述を表示・編集する部品．外部データベースの識別子の列(属性名が doi, pmid,
	 * naid, crid, scopus, wos, researcherid, orcid, ixdevel, pid, sastaff, aituid)にはその外部
	 * データベースの EdbExtIDPane，ISSN の列には EdbISSNPane，学籍番号の列には StudentCodePane．
	 * そのほかの列は null．
	 */
	static EdbTextPane createPane(EdbEditorOwner eo, EdbColumn ci, String tit, String pre, String post) {
		EDB edb = eo.getEDB();
		String xn = ci.getXN();
		EdbExtDBSpi xdb;
		// The key is the text after the last dot, lower-cased, so "person.Scopus" gives "scopus";
		// a name without a dot is used whole because lastIndexOf returns -1 and the substring
		// starts at 0.
		switch (xn.substring(xn.lastIndexOf('.') + 1).toLowerCase()) {
		// ISSN and student-code columns return their own pane types at once and never reach the
		// setExtDB call below.
		case "issn": return new EdbISSNPane(eo, new MLText(tit), pre, "", post, new ISSN(edb));
		case "studentcode": return new StudentCodePane(eo, new MLText(tit), pre, "", post);
		case "doi": xdb = new DOI(edb); break;
		case "pmid": xdb = new PubMed(edb); break;
		// The boolean chooses NAID (false) or CRID (true) mode, the same flag later read back
		// through useCRID when the popup is built.
		case "naid": xdb = new CiNii(edb, false); break;
		case "crid": xdb = new CiNii(edb, true); break;
		// a Scopus ID of a person is an author ID, of anything else an article EID
		case "scopus": xdb = xn.startsWith("person.") ? new Scopus.Author(edb) : new Scopus(edb); break;
		case "wos": xdb = new WebOfScience(edb); break;
		case "researcherid": xdb = new WebOfScience.Researcher(edb); break;
		case "orcid": xdb = new ORCID(edb); break;
		case "ixdevel": xdb = new Ixdevel(edb); break;
		case "pid": xdb = new UTLFID.PAPersonnel(edb); break;
		case "sastaff": xdb = new UTLFID.SAStaff(edb); break;
		case "aituid": xdb = new UTLFID.AITUID(edb); break;
		// Any other column gets null, so the caller has to build a different pane for it.
		default: return null;
		}
		// The pane starts with empty text and gets its adapter before any text is set, so later
		// setText calls are normalized.
		EdbExtIDPane pane = new EdbExtIDPane(eo, new MLText(tit), pre, "", post);
		pane.setExtDB(xdb);
		return pane;
	}

	void setExtDB(EdbExtDBSpi xdb) {
		// A null adapter is ignored and the current one, if any, is kept.
		if(xdb == null) return;
		extdb = xdb;
		Color bgc = extdb.getColor();
		// The background changes only when the adapter supplies a color.
		if(bgc != null) panel.setBackground(bgc);
		// Refreshes the caption for whatever text is already stored.
		setPostfixLabelText();
	}

	/**
	 * Only Scopus author, Ixdevel and ORCID panes show a caption after the ID. The caption is
	 * fetched on a worker thread because getCaption may query the external service.
	 */
	private void setPostfixLabelText(){
		if(extdb != null && (extdb instanceof Scopus.Author || extdb instanceof Ixdevel || extdb instanceof ORCID)){
			// Empty text clears the caption at once instead of starting a worker.
			if(TextUtility.textIsValid(myText) == false){
				postfixLabel.setText("");
			} else {
				getEDB().startWorker(this::lookupCaption);
			}
		}
	}

	private void lookupCaption(){
		// Reads myText when the worker runs, not when it was queued. A caption "Yamada Taro" shows
		// as "(Yamada Taro)", and an empty caption clears the label.
		String cap=extdb.getCaption(myText);
		postfixLabel.setText(TextUtility.textIsValid(cap)?("("+cap+")"):"");
	}

	@Override
	public boolean setText(String t){
		// The ID is normalized before it is stored, and the caption refresh has to follow
		// super.setText because it reads the stored myText.
		if(extdb!=null) t=extdb.modifyIDText(t);
		boolean st=super.setText(t);
		setPostfixLabelText();
		return st;
	}

	@Override
	public String getText(){
		String t=super.getText();
		// The returned value passes through the same modifyIDText as setText, so callers get the
		// adapter's form of the ID.
		return extdb!=null?extdb.modifyIDText(t):t;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		Component c = e.getComponent();
		// Only when the pane is not editable does this click open the ID's page; in every other
		// case, and when there is no adapter, the base handler runs.
		if (isEditable() == false && isSimpleButton1Click2(e)) {
			if (extdb != null) {
				extdb.openPage(getText());
				return;
			}
		}
		super.mouseClicked(e);
	}

	@Override
	protected void mousePopupShow(MouseEvent e) {
		String text = TextUtility.textToOneLine(getText());
		EdbBrowser browser = getBrowser();
		browser.popupMake(e);
		if (extdb != null) {
			// Opening the page is enabled only when the text is non-empty and the adapter reports
			// isEngaged.
			browser.popupAdd(new EdbMenu.Item(new MLText(extdb.getName() + "のページを開く", "Open " + extdb.getName() + "'s Web"), this,
					Act_OpenPage, TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			browser.popupSeparator();
			if (extdb instanceof DOI) {
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,this, Act_SearchScopusByDOI, TextUtility.textIsValid(getText())));
			} else if (extdb instanceof PubMed) {
				// Re-import is enabled only when the browser implements EdbExtDBImportable, the
				// text is non-empty and the pane is editable; the command string is matched
				// literally in actionPerformed.
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ReImportPubMed,this, "jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed", (browser instanceof EdbExtDBImportable) && TextUtility.textIsValid(getText()) && isEditable()));
				browser.popupSeparator();
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,this, Act_SearchScopusByPMID, TextUtility.textIsValid(getText())));
			} else if (extdb instanceof CiNii) {
				boolean useCRID = ((CiNii)extdb).useCRID();
				browser.popupAdd(new EdbMenu.Item(useCRID ? EdbGUI.mlt_ReImportCiNii_CRID : EdbGUI.mlt_ReImportCiNii_NAID,
													this,
													useCRID ? "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID" : "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID",
													(browser instanceof EdbExtDBImportable) && TextUtility.textIsValid(getText()) && isEditable()));
			} else if ((extdb instanceof WebOfScience.Researcher) && extdb.isEngaged()) {
				browser.popupAdd(new EdbMenu.Item(new MLText("Researcher IDの検索ページ", "Finding Researcher ID (Web of Science™)"), this, Act_OpenHome));
			} else if ((extdb instanceof Scopus.Author) && extdb.isEngaged()) {
				browser.popupAdd(new EdbMenu.Item(new MLText("Author IDの検索ページ", "Finding Author ID (Scopus)"), this, Act_OpenHome));
				browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(author)", "Retrieved Data=" + getText() + "(author)"), this, Act_OpenRepository_ScopusAuthor, TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			} else if ((extdb instanceof Scopus) && extdb.isEngaged()) {
				browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(article)", "Retrieved Data=" + getText() + "(article)"), this, Act_OpenRepository_ScopusArticle, TextUtility.textIsValid(getText()) && extdb.isEngaged()));
				browser.popupAdd(new EdbMenu.Item(new MLText("収録データ(abstract)", "Retrieved Data=" + getText() + "(abstract)"), this, Act_OpenRepository_ScopusAbstract, TextUtility.textIsValid(getText()) && extdb.isEngaged()));
			}
			browser.popupSeparator();
		} // if extdb!=null
		// These shared menu groups are added whether or not an adapter is set.
		popupAddMenuSetECCPD();
		browser.popupSeparator();
		popupAddMenuSetRRR();
		browser.popupShow(e);
	}

	static final String Act_SearchWebOfScienceByDOI = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchWebOfScienceByDOI";
	static final String Act_SearchWebOfScienceByPMID = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchWebOfScienceByPMID";

	/**
	 * Menu items and the switch in actionPerformed share these strings; they must be compile-time
	 * constants to serve as case labels.
	 */
	static final String Act_SearchScopusByDOI = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchScopusByDOI";
	static final String Act_SearchScopusByPMID = "jp.ac.ixteria.edb.gui.EdbExtIDPane.SearchScopusByPMID";
	static final String Act_OpenHome = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenHome";
	static final String Act_OpenPage = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenPage";
	//人物
	static final String Act_OpenRepository_ScopusAuthor = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Author";
	//著作
	static final String Act_OpenRepository_ScopusArticle = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Article";
	static final String Act_OpenRepository_ScopusAbstract = "jp.ac.ixteria.edb.gui.EdbExtIDPane.OpenRepository_Abstract";

	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		// Each command is matched exactly, and anything unknown goes to
		// EdbGUI.defaultActionPerformed.
		switch (cmd) {
		case Act_SearchWebOfScienceByDOI:
			new WebOfScience(getEDB()).searchPage("DO", getText());
			break;
		case Act_SearchWebOfScienceByPMID:
			new WebOfScience(getEDB()).searchPage("PMID", getText());
			break;
		case Act_SearchScopusByDOI:
			new Scopus(getEDB()).searchPage("DOI", getText());
			break;
		case Act_SearchScopusByPMID:
			new Scopus(getEDB()).searchPage("PMID", getText());
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed":{
			EdbBrowser browser=getBrowser();
			// Re-import builds a fresh adapter instead of using extdb and hands it to the browser
			// with the current ID.
			if(browser instanceof EdbExtDBImportable)
				((EdbExtDBImportable)browser).reimportFromPubMed(new PubMed(getEDB()),getText());
			}break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID":{
			EdbBrowser browser=getBrowser();
			if(browser instanceof EdbExtDBImportable)
				((EdbExtDBImportable)browser).reimportFromCiNii(new CiNii(getEDB(),true),getText());
			}break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID":{
			EdbBrowser browser=getBrowser();
			if(browser instanceof EdbExtDBImportable)
				((EdbExtDBImportable)browser).reimportFromCiNii(new CiNii(getEDB(),false),getText());
			}break;
		// Uses extdb without a null check; the menu items that send this command are added only
		// when extdb is set.
		case Act_OpenHome:
			extdb.openHome();
			break;
		case Act_OpenPage:
			extdb.openPage(getText());
			break;
		case Act_OpenRepository_ScopusAuthor:
			// For the ID 12345 this passes "utlf:Type=profile/author=12345/Scopus.com"; the
			// article and abstract cases below differ only in the prefix.
			openRepositoryDecapsulate("utlf:Type=profile/author=" + getText() + "/Scopus.com");
			break;
		case Act_OpenRepository_ScopusArticle:
			openRepositoryDecapsulate("utlf:Action=details/eid=" + getText() + "/Scopus.com");
			break;
		case Act_OpenRepository_ScopusAbstract:
			openRepositoryDecapsulate("utlf:Type=abstract/eid=" + getText() + "/Scopus.com");
			break;
		default:
			EdbGUI.defaultActionPerformed(ae);
		}
	}
	
	// one of two repository servers, chosen at random
	private void openRepositoryDecapsulate(String id){
		// The repository ID goes in the ID query parameter, together with OPT=decapsulate, and the
		// URL is opened through EdbFile.openURL.
		EdbFile.openURL(getEDB(), "http://utlf" + (Math.random() < 0.5 ? "1" : "2") + ".db.repository.example/cgi-bin/rep-get?ID=" + id + "&OPT=decapsulate");
	}

	@Override
	void show() {
		super.show();
		// The alert is raised only when an adapter is set, no text editor is open, no other alert
		// is already set, and a non-empty ID fails checkIDText, so an earlier alert takes
		// precedence.
		if(extdb!=null && textEditor==null && alertReason==null
				&& TextUtility.textIsValid(myText)
				&& extdb.checkIDText(myText)==false){
			statusLabel.setIcon(EdbGUI.ICON_ALERT);
			alertReason=new MLText("識別子が間違っているようです．",
			 					   "Identifier seems to be invalid.").get();
			statusLabel.setToolTipText(alertReason);
		}
	}

	/**
	 * createPane builds this without setExtDB, so extdb stays null and the inherited ID behavior
	 * is off; student records found by lookup take its place.
	 */
	public static class StudentCodePane extends EdbExtIDPane implements ChangeListener{
		public StudentCodePane(EdbEditorOwner eo, MLText tit, String pre, String text, String post) {
			super(eo, tit, pre, text, post);
			// The status label carries the HTML student summary built in show, hence the menu
			// font.
			statusLabel.setFont(EdbGUI.MENU_FONT);
		}

		final String LOOKUP_TYPE = "studentcode";
		/**
		 * Holds lookup candidates, which the worker writes and show and the popup read. Empty
		 * dicts sort after non-empty ones, and non-empty ones are ordered by their "ID" text ("A1"
		 * before "B2"). Two non-empty dicts with the same ID compare equal, so the set keeps only
		 * one of them.
		 */
		Set<UDict> candidateDicts=Collections.synchronizedSet(new TreeSet<UDict>(new Comparator<UDict>() {
			@Override
			public int compare(UDict d1, UDict d2) {
				if (d1.isEmpty() && d2.isEmpty()) return d1.hashCode() - d2.hashCode();
				if (d1.isEmpty()) return 1;
				if (d2.isEmpty()) return -1;
				return d1.getText(new UPath("ID"), "").compareTo(d2.getText(new UPath("ID"), ""));
			}
		}));

		@Override
		public void stateChanged(ChangeEvent e) {
			Object o = e.getSource();
			// Only a text pane or datum source starts a lookup, which runs on a worker thread with
			// the EDB and the source.
			if (o != null && (o instanceof EdbTextPane || o instanceof EdbDatum)) {
				getEDB().startWorker(this::lookup, getEDB(), o);
			}
		}

		private String maptoRegexCaption(String cap) {
			// The steps turn commas, brackets, colons and hyphens into spaces, e.g. "Yamada, Taro
			// (Dr.)" becomes "Yamada  Taro  Dr. ", before the text is joined to one line and made
			// a regex caption.
			cap = cap.replaceAll(",", " ");
			cap = cap.replaceAll("[(]", " ");
			cap = cap.replaceAll("[)]", " ");
			cap = cap.replaceAll("\\[", " ");
			cap = cap.replaceAll("\\]", " ");
			cap = cap.replaceAll("[:]", " ");
			cap = cap.replaceAll("-", " ");
			cap = TextUtility.textToOneLine(cap);
			return EdbText.toRegexCaption(cap);
		}

		private List<UDict> retrieve(EDB edb, String text, String lang, EdbDate date) {
			// Empty text returns an empty list without querying.
			if (TextUtility.textIsValid(text) == false) return new ArrayList<>();
			text = maptoRegexCaption(text);
			StringBuilder sb = new StringBuilder();
			sb.append(text);
			if (TextUtility.textIsValid(lang)) sb.append(" ").append("LANG=" + lang);
			// The query is the caption plus optional " LANG=..." and " DATE=..." terms, e.g.
			// "Yamada Taro LANG=English" when the date is unusable.
			if (date != null && date.isUsable()) sb.append(" ").append("DATE=" + date);
			UTLF u = edb.egLookup(LOOKUP_TYPE, sb);
			if (u != null) return u.getObjectList(UDict.class);
			return new ArrayList<>();
		}

		private void lookup(EDB edb,Object o) {
			ArrayList<UDict> l_dicts = new ArrayList<>();
			// The edited tuple's date, when present, narrows the lookup.
			EdbTuple tuple=getEditor().getTuple();
			if (o instanceof EdbTextPane) {
				EdbTextPane tp = (EdbTextPane) o;
				String text = tp.getText();
				text = TextUtility.textToOneLine(text);
				String lang = "Japanese";
				if (tp.isLatin()) lang = "English";
				// Japanese is the default, Latin text selects English, and Pronounce wins over
				// both because it is checked last.
				if (tp.isPronounce()) lang = "Pronounce";
				l_dicts.addAll(retrieve(edb,text, lang, tuple!=null?tuple.getDate():null));
			} else if (o instanceof EdbDatum) {
				EdbDatum datum = (EdbDatum) o;
				if (datum != null) {
					EdbDate date=tuple!=null?tuple.getDate():null;
					String en = "", ja = "", pr = "";
					en=datum.EnglishIsUsable() ? datum.getUsableEnglish() : "";
					ja=datum.JapaneseIsUsable() ? datum.getUsableJapanese() : "";
					pr=datum.PronounceIsUsable() ? datum.getUsablePronounce() : "";
					// For a datum with a valid eid, a student (see is_student) fills missing names
					// from its caption; any other person has all three names cleared, so no lookup
					// runs.
					if (datum.eidIsValid()) {
						if(is_student(datum)) {
							EdbCaption cap = datum.getCaption(10);
							if (TextUtility.textIsValid(en) == false) en = cap.getMainEnglish();
							if (TextUtility.textIsValid(ja) == false) ja = cap.getMainJapanese();
							if (TextUtility.textIsValid(pr) == false) pr = cap.getMainPronounce();
						} else {
							en=ja=pr="";
						}
					}
					// Up to three lookups run, one per usable language, and their results are
					// merged into one list; the set's comparator then collapses equal IDs.
					if (TextUtility.textIsValid(en))l_dicts.addAll(retrieve(edb,en, "English", date));
					if (TextUtility.textIsValid(ja))l_dicts.addAll(retrieve(edb,ja, "Japanese", date));
					if (TextUtility.textIsValid(pr))l_dicts.addAll(retrieve(edb,pr, "Pronounce", date));
				}
			}
			// The candidates are replaced and shown with the browser locked, and the lock is
			// released even when show throws.
			lockBrowser();
			try {
				candidateDicts.clear();
				candidateDicts.addAll(l_dicts);
				show();
				// The pane is made visible only when it has no code yet and candidates exist.
				if(TextUtility.textIsValid(TextUtility.textToOneLine(getText()))==false
						&& candidateDicts.isEmpty()==false) setVisible(true);
			} finally {
				unlockBrowser();
			}
		}

		private boolean is_student(EdbDatum datum) {
			if (datum == null) return false;
			// A person counts as a student only if the first "@.studentcode" datum exists and has
			// valid English text.
			EdbDatum studentcode = EdbTC.getFirstDatum(datum.seek("@.studentcode"));
			if (studentcode == null) return false;
			if (studentcode.EnglishIsValid() == false) return false;
			return true;
		}

		@Override
		void show() {
			super.show();
			StringBuilder sb = new StringBuilder();
			if (TextUtility.textIsValid(myText)) {
				// Each show queries by the stored code with LANG=code and joins each record with
				// "<br />"; an empty record adds "..." and ends the list.
				UTLF u = getEDB().egLookup(LOOKUP_TYPE, myText + " LANG=code");
				if (u != null) {
					for (UDict dict : u.getObjectList(UDict.class)) {
						if (TextUtility.textIsValid(sb)) sb.append("<br />");
						if (dict.isEmpty() == false) {
							sb.append(makeStudentInfo(dict, getEditor().isEditting()));
						} else {
							sb.append("...");
							break;
						}
					}
				}
			} else if (candidateDicts != null && candidateDicts.isEmpty() == false) {
				statusLabel.setIcon(EdbGUI.ICON_NOTICE);
				alertReason = new MLText("候補となる学生情報があります．\n" + "候補学生のリストはポップアップメニューに表示されます．\n" + "学生在籍時の貢献ならば学生を選択して学籍番号を登録して下さい．",
										 "Matched students are exists.\n" + "Candidate students will be listed on popup-menu.\n" + "Please register student code if contribution is as student.").get();
				statusLabel.setToolTipText(alertReason);
			}
			// The label is always rewritten as a 512-wide HTML table, which is empty when nothing
			// was found.
			statusLabel.setText("<html>" + "<table width=\"512\">" + "<tr>" + "<td style=\"color:#006000;\">" + sb + "</td>" + "</tr>" + "</table>" + "</html>");
		}

		/**
		 * In full mode this builds e.g. "《code: 山田 (Yamada, やまだ) @ org [kind] 2020年4月〜2024年3月》";
		 * otherwise the code and the reading are left out. The division and department are tried
		 * only in full mode before the faculty, and only the first entry date and first exit date
		 * are used.
		 */
		private CharSequence makeStudentInfo(UDict dict, boolean full) {
			StringBuilder sb = new StringBuilder();
			sb.append("《");
			if (full) {
				sb.append(dict.getText(new UPath("学籍番号"), "")).append(": ");
			}
			String en, ja, pr;
			en = dict.getText(Person.Path_NameEn, "");
			ja = dict.getText(Person.Path_NameJa, "");
			pr = dict.getText(Person.Path_NamePr, "");
			sb.append(ja).append(" (").append(en);
			if (full && TextUtility.textIsValid(pr)) {
				if (TextUtility.textIsValid(en)) sb.append(", ");
				sb.append(pr);
			}
			sb.append(") @ ");
			String org = null;
			if(TextUtility.textIsValid(org)==false && full){
				org = dict.getText(new UPath(new String[]{"所属","DIVISION"}), "");
			}
			if(TextUtility.textIsValid(org)==false && full){
				org = dict.getText(new UPath(new String[]{"所属","DEPARTMENT"}), "");
			}
			if(TextUtility.textIsValid(org)==false){
				org = dict.getText(new UPath(new String[]{"所属","FACULTY"}), "");
			}
			if (TextUtility.textIsValid(org)) sb.append(org);
			sb.append(" [").append(dict.getText(new UPath(new String[]{"所属", "学生等区分"}), "")).append("]");
			sb.append(" ");
			for (UDate date : dict.getNodeObjectList(UDate.class, new UPath(new String[]{"入学", "年月日"}))) {
				sb.append(date.year()).append("年").append(date.month()).append("月");
				break;
			}
			sb.append("〜");
			for (UDate date : dict.getNodeObjectList(UDate.class, new UPath(new String[]{"出学", "年月日"}))) {
				sb.append(date.year()).append("年").append(date.month()).append("月");
				break;
			}
			sb.append("》");
			return sb;
		}

		@Override
		protected void mousePopupShow(MouseEvent e) {
			String text = TextUtility.textToOneLine(getText());
			String[] ss = text.split(" ");
			int n = ss.length;
			EdbBrowser browser = getBrowser();
			browser.popupMake(e);
			popupAddMenuSetECCPD();
			Set<UDict> dicts = candidateDicts;
			// Candidates are offered only while the pane holds no code.
			if (TextUtility.textIsValid(text) == false && dicts != null && dicts.isEmpty() == false) {
				browser.popupSeparator();
				browser.popupAdd(new EdbMenu.Item(new MLText("学籍番号を代入する", "Substitute student-code"), false));
				int others = 0;
				// Walks a copy so the loop does not iterate the shared set while a lookup may
				// clear and refill it.
				for (UDict dict : new ArrayList<>(dicts)) {
					if (dict.isEmpty() == false) {
						// The command is Act_SubstituteText, a space and the code, which
						// actionPerformed splits back apart.
						browser.popupAdd(new EdbMenu.Item(new MLText(makeStudentInfo(dict, getEditor().isEditting()).toString()), this, Act_SubstituteText + " " + dict.getText(new UPath("学籍番号"), ""), isEditable()));
					} else {
						// Empty records are only counted and shown as a single "others" entry.
						others++;
					}
				}
				if (others > 0) {
					browser.popupAdd(new EdbMenu.Item(new MLText("...(他: " + others + ")...", "...(others: " + others + ")..."), false));
				}
			}
			browser.popupSeparator();
			popupAddMenuSetRRR();
			browser.popupShow(e);
		}

		static final String Act_SubstituteText = "jp.ac.ixteria.edb.gui.EdbExtIDPane.StudentCodePane.SubstituteText";

		@Override
		public void actionPerformed(ActionEvent ae) {
			String cmd = ae.getActionCommand();
			if (cmd.startsWith(Act_SubstituteText)) {
				// Skips the prefix and one space, so "...SubstituteText 12345" yields "12345"; the
				// editor is then notified of the change and refreshed.
				setText(cmd.substring(Act_SubstituteText.length() + 1));
				editorObjectNotifyChanged();
				editorObjectInnovateEditor();
			} else {
				super.actionPerformed(ae);
			}
		}

		/**
		 * Returns the first non-empty value at path among the records found for the stored code,
		 * or "" when there is no code or no match.
		 */
		private String getStudentText(UPath path) {
			if (TextUtility.textIsValid(myText) == false) return "";
			UTLF u = getEDB().egLookup(LOOKUP_TYPE, myText + " LANG=code");
			if (u != null) {
				for (UDict dict : u.getObjectList(UDict.class)) {
					String text = dict.getText(path, "");
					if (TextUtility.textIsValid(text)) return text;
				}
			}
			return "";
		}

		/**
		 * These names come from the looked-up record, not from the pane's own text.
		 */
		String getEnglish() {
			return getStudentText(Person.Path_NameEn);
		}

		String getJapanese() {
			return getStudentText(Person.Path_NameJa);
		}

		String getPronounce() {
			return getStudentText(Person.Path_NamePr);
		}
	}
}
