/*
 * Builds a spreadsheet workbook of research-grant (KAKEN) data for the persons in an
 * organization's dataset and saves it under orgDir with the given name. execute prints four pairs
 * of tables, each a column-description table followed by a data table whose header row comes from
 * one of the four KakenColumn arrays. The per-person grant table is built first and hands the
 * shared TreeMap m_ga to every person, and the per-award table is then built from whatever that
 * map holds, so these two steps must stay in this order. createKakenBaseContent and
 * createKakenContent emit award cells in kakenColumns2 order, and createResearcherField emits
 * cells in kakenColumns3 order.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public class KakenList {

	/**
	 * One spreadsheet column: its header text and the explanation printed beside it in the
	 * matching description table.
	 */
	static class KakenColumn {
		String name;
		String description;
		KakenColumn(String n,String d) {
			name = n;
			description = d;
		}
	}

	/**
	 * Header row and description table for the per-person grant table; the cells themselves come
	 * from ErdPerson.createKakenList2, so this order must match that method's output.
	 */
	static KakenColumn kakenColumns[] = {
		new KakenColumn("氏名","EDBに登録されている日本語姓名"),
		new KakenColumn("職位","教授、准教授、助教等"),
		new KakenColumn("Birthdate","生年月日"),
		new KakenColumn("Sex","男性/女性"),
		new KakenColumn("退職日","YYYY-MM-DD"),
		new KakenColumn("所属始","YYYY-MM-DD"),
		new KakenColumn("所属終","YYYY-MM-DD"),
		new KakenColumn("研究者番号","サンプル学院で把握している研究者ID（eRad-ID）"),
		new KakenColumn("EID","サンプル学院教育・研究者情報データベース(EDB)のID"),
		new KakenColumn("個人番号","人事の個人ID"),
		new KakenColumn("科研費URL","KAKEN.nii.ac.jpに存在が確認されている個人ページのURL"),
		new KakenColumn("科研費氏名EN","KAKENデータベースから抽出される人名"),
		new KakenColumn("科研費氏名JA","KAKENデータベースから抽出される人名"),
		new KakenColumn("総覧URL","研究者総覧URL"),
		new KakenColumn("課題番号","研究課題/領域番号"),
		new KakenColumn("URL","KAKENデータベースのURL"),
		new KakenColumn("種別","種別"),
		new KakenColumn("分野","分野"),
		new KakenColumn("代表機関","代表機関"),
		new KakenColumn("代表","代表"),
		new KakenColumn("代表者","代表者"),
		new KakenColumn("研究者","研究者のリスト"),
		new KakenColumn("題目","題目"),
		new KakenColumn("総額","補助金総額"),
		new KakenColumn("開始","開始年度または年月日"),
		new KakenColumn("終了","終了年度または年月日"),
		new KakenColumn("開始年度","開始年度"),
		new KakenColumn("終了年度","終了年度"),
	};

	/**
	 * Header for the per-award table: the first fourteen entries follow the cell order of
	 * createKakenBaseContent, and the last two (年度, 金額) are the year and amount cells that
	 * createKakenContent appends.
	 */
	static KakenColumn kakenColumns2[] = {
		new KakenColumn("課題番号","研究課題/領域番号"),
		new KakenColumn("URL","KAKENデータベースのURL"),
		new KakenColumn("種別","種別"),
		new KakenColumn("分野","分野"),
		new KakenColumn("代表機関","代表機関"),
		new KakenColumn("代表","本学の教員が代表者（異動により本学所属から外れている場合がある）"),
		new KakenColumn("代表者","代表者"),
		new KakenColumn("研究者","研究者のリスト"),
		new KakenColumn("題目","題目"),
		new KakenColumn("総額","補助金総額"),
		new KakenColumn("開始","開始年度または年月日"),
		new KakenColumn("終了","終了年度または年月日"),
		new KakenColumn("開始年度","開始年度"),
		new KakenColumn("終了年度","終了年度"),
		new KakenColumn("年度","年度"),
		new KakenColumn("金額","当年度に給付された補助金の総額（直接＋間接）（円）（5月1日現在所属，転入前，転出後の給付は除く）"),
	};

	/**
	 * Header for the research-field table, matching the pin, Japanese name and field cells of
	 * createResearcherField.
	 */
	static KakenColumn kakenColumns3[] = {
		new KakenColumn("個人番号","個人番号"),
		new KakenColumn("氏名","氏名"),
		new KakenColumn("研究分野","学校教員統計調査で回答している研究分野"),
	};

	static KakenColumn kakenColumns4[] = {
		new KakenColumn("個人番号","個人番号"),
		new KakenColumn("氏名","氏名"),
		new KakenColumn("研究クラスターID","研究クラスターのID"),
		new KakenColumn("研究クラスター名称","研究クラスターの名称"),
	};

	/**
	 * Inclusive year range handed both to createKakenList2 and to createKakenContent, so the two
	 * grant tables cover the same years.
	 */
	final static int KakenList_StartYear = 2013;  // Start fiscal year of kakenhi info
	final static int KakenList_EndYear = 2023;  // End fiscal year of kakenhi info

	File orgDir;
	String name;
	/**
	 * One award in m_ga, ordered by the wrapped GrantAward; principal and s_years are read by
	 * createKakenContent to fill the 代表 cell and to pick which years get a row.
	 */
	static class GA implements Comparable<GA> {
		GrantAward grantAward;
		boolean principal = false;
		/**
		 * Years for which this award may get a row in the per-award table; a year with an amount
		 * but absent here is skipped.
		 */
		Set<Integer> s_years = new HashSet<>();
		GA(GrantAward ga) {
			grantAward = ga;
		}
		@Override
		public int compareTo(GA other) {
			return grantAward.compareTo(other.grantAward);
		}
	};
	KakenList(File dir,String n) {
		orgDir = dir;
		name = n;
	}

	/**
	 * Any IOException from building or saving is printed to standard error and not rethrown, so
	 * callers see no failure.
	 */
	public void execute(ErdOrganization.AdditionalInformationMaker mgr) {
		try {
			// Printer whose document engine is an EdbDocUSS, so the tables printed below end up in
			// the spreadsheet object saved at the end.
			EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));

			ecuss.printStart("説明");

			// Filled only through the createKakenList2 calls in the next block; keyed and iterated
			// in key order, so each key gives at most one row group in the second grant table.
			TreeMap<String,GA> m_ga = new TreeMap<>();

			{
				EdbDoc.Container head = EdbDoc.createTableRow().add(EdbDoc.createCell("項目名"),EdbDoc.createCell("説明")).enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (KakenColumn kc: kakenColumns) {
					body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(kc.name),EdbDoc.createCell(kc.description)));
				}
				ecuss.print(EdbDoc.createTable("記入項目一覧(科研費リスト)").add(head,body));
			}

			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				for (KakenColumn kc: kakenColumns) row.add(EdbDoc.createCell(kc.name));
				EdbDoc.Container head = row.enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				// Besides returning this person's rows, the call receives m_ga, which the
				// per-award table reads afterwards.
				for (ErdPerson p: mgr.org.getDataSetPersonList()) {
					body.add(p.createKakenList2(KakenList_StartYear,KakenList_EndYear,m_ga));
				}
				ecuss.print(EdbDoc.createTable("科研費リスト").add(head,body));
			}

			{
				EdbDoc.Container head = EdbDoc.createTableRow().add(EdbDoc.createCell("項目名"),EdbDoc.createCell("説明")).enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (KakenColumn kc: kakenColumns2) {
					body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(kc.name),EdbDoc.createCell(kc.description)));
				}
				ecuss.print(EdbDoc.createTable("記入項目一覧(科研費リスト2)").add(head,body));
			}

			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				for (KakenColumn kc: kakenColumns2) row.add(EdbDoc.createCell(kc.name));
				EdbDoc.Container head = row.enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				// An award whose s_years holds no year with an amount contributes an empty
				// container, i.e. no rows.
				for (GA ga: m_ga.values()) {
					body.add(createKakenContent(ga,KakenList_StartYear,KakenList_EndYear));
				}
				ecuss.print(EdbDoc.createTable("科研費リスト2").add(head,body));
			}

			{
				EdbDoc.Container head = EdbDoc.createTableRow().add(EdbDoc.createCell("項目名"),EdbDoc.createCell("説明")).enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (KakenColumn kc: kakenColumns3) {
					body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(kc.name),EdbDoc.createCell(kc.description)));
				}
				ecuss.print(EdbDoc.createTable("記入項目一覧(研究分野)").add(head,body));
			}

			{
				EdbDoc.Container row = EdbDoc.createTableRow();
				for (KakenColumn kc: kakenColumns3) row.add(EdbDoc.createCell(kc.name));
				EdbDoc.Container head = row.enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				// A person can yield several rows, one per personnel id and field.
				for (ErdPerson p: mgr.org.getDataSetPersonList()) {
					body.add(createResearcherField(p));
				}
				ecuss.print(EdbDoc.createTable("研究分野").add(head,body));
			}

			{
				EdbDoc.Container head = EdbDoc.createTableRow().add(EdbDoc.createCell("項目名"),EdbDoc.createCell("説明")).enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (KakenColumn kc: kakenColumns4) {
					body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(kc.name),EdbDoc.createCell(kc.description)));
				}
				ecuss.print(EdbDoc.createTable("記入項目一覧(研究クラスター)").add(head,body));
			}

			{
				// The head is built with createTableHead and the row added to it, giving the same
				// head-plus-row shape as the enclosedBy calls above.
				EdbDoc.Container head = EdbDoc.createTableHead();
				EdbDoc.Container row = EdbDoc.createTableRow();
				for (KakenColumn kc: kakenColumns4) row.add(EdbDoc.createCell(kc.name));
				head.add(row);
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (ErdPerson p: mgr.org.getDataSetPersonList()) {
					body.add(p.createResearchClusterRows());
				}
				ecuss.print(EdbDoc.createTable("研究クラスター").add(head,body));
			}


			// The document is closed before the engine's spreadsheet is saved so that every
			// printed table is included.
			ecuss.printEnd();

			((EdbDocUSS)ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(orgDir,name), 65, ErdCommon.ussSaverMgr);
		} catch (IOException ex) {
			System.err.println(ex);
		}

	}

	/**
	 * Cells are added in kakenColumns2 order; static so it can build the shared award cells
	 * without a KakenList instance.
	 */
	public static EdbDoc.Container createKakenBaseContent(GrantAward ga,boolean principal) {
		EdbDoc.Container baseCells = new EdbDoc.Container();
		baseCells.add(EdbDoc.createCell(ga.getAwardNumber()));  // 課題番号
		baseCells.add(EdbDoc.createCell(ga.createURL().toString()));  // URL
		baseCells.add(EdbDoc.createCell(ga.getCategory().getText()));  // 種別
		{
			StringBuilder sb = new StringBuilder();
			for (GrantAward.GA_Field field: ga.getFields()) {
				// A separator goes in only once the builder already holds text by
				// TextUtility.textIsValid, so fields read like A > B > C with no leading
				// separator.
				if (TextUtility.textIsValid(sb)) sb.append(" > ");
				sb.append(field.getMLText().get(MLText.JA));
			}
			baseCells.add(EdbDoc.createCell(sb));  // 分野
		}
		{
			StringBuilder sb = new StringBuilder();
			for (GrantAward.GA_Institution inst: ga.getInstitutions()) {
				if (TextUtility.textIsValid(sb)) sb.append("\n");
				sb.append(inst.getMLText().get(MLText.JA));
			}
			baseCells.add(EdbDoc.createCell(sb));  // 代表機関
		}
		// Written as the text true or false, not as a boolean cell.
		baseCells.add(EdbDoc.createCell(principal ? "true" : "false"));  // 本学代表
		GrantAward.GA_Member m = ga.getPrincipalInvestigator();
		// An award without a principal investigator gets an empty cell so the column count stays
		// aligned.
		baseCells.add(EdbDoc.createCell(m!=null?m.getFullName().get(MLText.JA):""));  // 代表者
		{
			StringBuilder sb = new StringBuilder();
			// Each member becomes one line: name, institution in parentheses, and [代表] when the
			// role is either principal-investigator value.
			for (GrantAward.GA_Member m1: ga.getMembers()) {
				if (TextUtility.textIsValid(sb)) sb.append("\n");
				sb.append(m1.getFullName().get(MLText.JA));
				sb.append(" (" + m1.getInstitution().get(MLText.JA) + ")");
				String role = m1.getRole();
				if (TextUtility.textIsValid(role)) {
					switch (role) {
					case "principal_investigator":
					case "principal_investigator_support":
						sb.append(" [代表]");
						break;
					}
				}
			}
			baseCells.add(EdbDoc.createCell(sb));  // 研究者
		}
		baseCells.add(EdbDoc.createCell(ga.getTitle().get(MLText.JA)));  // 題目
		double v;
		// Award-wide total; the per-year amount is added separately by createKakenContent.
		v = ga.getAwardAmount().getTotalCost();  // 補助金総額
		baseCells.add(EdbDoc.createCell(new EdbDoc.RealText(1,v)));
		baseCells.add(EdbDoc.createCell(ga.getPeriodOfAward().getStart()));  // 開始年月日
		baseCells.add(EdbDoc.createCell(ga.getPeriodOfAward().getEnd()));  // 終了年月日
		baseCells.add(EdbDoc.createCell(new EdbDoc.IntegerText(ga.getPeriodOfAward().getStartFiscalYear())));  // 開始年度
		baseCells.add(EdbDoc.createCell(new EdbDoc.IntegerText(ga.getPeriodOfAward().getEndFiscalYear())));  // 終了年度
		return baseCells;
	}

	/**
	 * Returns one table row per year in [year_from, year_to] that both has an amount and is in
	 * g.s_years. Example: range 2013–2023, s_years {2015, 2016}, amounts only for 2015 and 2017:
	 * one row, for 2015.
	 */
	private EdbDoc.Container createKakenContent(GA g,int year_from,int year_to) {
		GrantAward ga = g.grantAward;
		EdbDoc.Container baseCells = createKakenBaseContent(ga,g.principal);
		EdbDoc.Container container = new EdbDoc.Container();
		for (int year=year_from; year<=year_to; ++year) {
			GrantAward.GA_AwardAmount aa = ga.getAwardAmount(year);
			if (aa!=null&&g.s_years.contains(year)) {
				EdbDoc.Container con = new EdbDoc.Container();
				// The same baseCells container is added to every year row of this award instead of
				// being rebuilt per year.
				con.add(baseCells);
				con.add(EdbDoc.createCell(new EdbDoc.IntegerText(year)));  // 年度
				double total;
				total = aa.getTotalCost();  // 総額
				con.add(EdbDoc.createCell(new EdbDoc.RealText(1,total)));
				container.add(con.enclosedBy(EdbDoc.CT.TableRow));
			}
		}
		return container;
	}

	/**
	 * Returns one row per personnel id times field. Example: two ids and three fields give six
	 * rows; a person with no equivalent personnel id gets none.
	 */
	private EdbDoc.Container createResearcherField(ErdPerson p) {
		Set<String> s_fields = p.getResearcherFields();
		// An empty field set gets one empty entry, so a person with ids still gets a row with a
		// blank field; this adds to the set returned by getResearcherFields.
		if (s_fields.isEmpty()) {
			s_fields.add("");
		}
		EdbDoc.Container container = new EdbDoc.Container();
		// Ids come from ErdCommon.eqIdRetriever as equivalents of the person's id, restricted to
		// the personnel id handler.
		for (Logistics.Id id: ErdCommon.eqIdRetriever.retrieveEqIds(p.person.createLogisticsId(), PA.idHandler_Personnel)) {
			String pin = id.getLocalId(1);
			for (String field: s_fields) {
				container.add(
					EdbDoc.createTableRow().add(EdbDoc.createCell(pin),EdbDoc.createCell(p.getNameJapanese()),EdbDoc.createCell(field))
				);
			}
		}
		return container;
	}
}
