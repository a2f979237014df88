package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.erd.ErdPage.BlockExpander;

public class ErdOrganization implements ErdTable.DataProvider {
	/**
	 * Must be set before execute runs, because execute opens and writes to it without a null
	 * check.
	 */
	ErdPage datasetPage;

	/**
	 * Builds the organization's dataset output in one pass: the HTML page datasetPage and a
	 * spreadsheet saved as orgDir/dataset.
	 */
	class SpecialEditionPageMaker {
		File orgDir;

		String DataSet_Name = "dataset";

		public void execute(AdditionalInformationMaker mgr) {
			try {
				final ErdPage page = datasetPage;
				final boolean japanese = true;
				datasetPage.open();
				final EdbPrint ep_html = page.getHTML(japanese);
				// This second printer receives the same containers as the HTML page, so both
				// outputs get identical tables.
				final EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),
						new EdbDocUSS()));
				ecuss.printStart("データセット");
				make_opening(mgr, datasetPage, ecuss, true);

				{
					// Sections are opened and closed only on the HTML printer, so the spreadsheet
					// receives the containers without section framing.
					beginSection(ep_html, "教員構成");

					EdbDoc.Container con = new EdbDoc.Container();
					{
						final ErdTable.T_Teacher et = new ErdTable.T_Teacher(ErdTable.Type.O, erd_organizationColumns);
						// et serves the description and every year's table, so each consumer gets
						// its own duplicate.
						con.add(createDescription(et.duplicate(), new BlockExpander("teachers-org-desc", true), "説明(教員構成)"));
						// This covers erd_recent_years fiscal years ending at the present one,
						// inclusive. For example, present year P with 5 recent years gives P-4
						// through P, which is five tables. If erd_recent_years is zero or less,
						// only the description is added.
						for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
							final BlockExpander expander = new BlockExpander("teacher-" + year + "-org", true);
							// limitDML("HTML") keeps the heading and its expander button out of
							// the spreadsheet output.
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_Teacher> list = new ArrayList<>();
							// Teacher composition rows come from the direct children only.
							// Teaching, leading-student and foreign-student rows use getDescendant
							// instead.
							for (ErdOrganization o : mgr.getChildren())
								list.add(o.getTableRD(new ErdTable.RD_Teacher(), year, false));
							// The top organization's row is passed separately from the child rows.
							ErdTable.RD_Teacher top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_Teacher(), year, false);
							con.add(createDataTable(et.duplicate(), expander, "組織.教員構成〔" + year + "〕", top_rd, list, false, false));
						}
					}
					for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
						ep.print(con);
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "授業担当");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Teaching et = new ErdTable.T_Teaching(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et.duplicate(), new BlockExpander("teaching-org-desc", true), "説明(組織.授業担当)"));
							for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
								final BlockExpander expander = new BlockExpander("teaching-" + year + "-org", true);
								con.add(EdbDoc.createHeading(4)
										.add(new EdbDoc.Text("組織." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
										.limitDML("HTML"));
								ArrayList<ErdTable.RD_Teaching> list = new ArrayList<>();
								for (ErdOrganization o : mgr.getDescendant())
									list.add(o.getTableRD(new ErdTable.RD_Teaching(), null, year, true));
								ErdTable.RD_Teaching top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_Teaching(), null, year,
										true);

								con.add(createDataTable(et.duplicate(), expander, "組織.授業担当〔" + year + "〕", top_rd, list, false, false));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Teaching et = new ErdTable.T_Teaching(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-person-desc", true), "説明(教員.授業担当)"));
							for (int year = ErdCommon.erd_presentFiscalYear - ErdCommon.erd_recent_years + 1; year <= ErdCommon.erd_presentFiscalYear; ++year) {
								final BlockExpander expander = new BlockExpander("teaching-" + year, true);
								con.add(EdbDoc.createHeading(4)
										.add(new EdbDoc.Text("教員." + year + "年度"), EdbDoc.Text.Space, expander.createButton("button1"))
										.limitDML("HTML"));
								ArrayList<ErdTable.RD_Teaching> list = new ArrayList<>();
								for (ErdPerson p : getDataSetPersonList()) {
									list.add(p.getTableRD(new ErdTable.RD_Teaching(), null, year));
								}

								// Person tables pass null for the top row, since there is no
								// organization total. Only the teaching table supplies an explicit
								// row comparator.
								con.add(createDataTable(et.duplicate(), expander, "教員.授業担当〔" + year + "〕", null, list, true, true,
										ErdTable.RD_Teaching.createComparator()));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "学生指導(過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("teaching-leading-org-desc", true), "説明(組織.学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-leading-org", true);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織.学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
							for (ErdOrganization o : mgr.getDescendant())
								list.add(o.getTableRD(new ErdTable.RD_LeadingStudent(), true));
							ErdTable.RD_LeadingStudent top_rd = mgr.getOrganization().getTableRD(new ErdTable.RD_LeadingStudent(), true);
							con.add(createDataTable(et.duplicate(), expander, "組織.学生指導(5年間)", top_rd, list, false, false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_LeadingStudent et = new ErdTable.T_LeadingStudent(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-leading-person-desc", true), "説明(教員.学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-leading", true);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("教員.学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_LeadingStudent> list = new ArrayList<>();
							for (ErdPerson p : getDataSetPersonList())
								list.add(p.getTableRD(new ErdTable.RD_LeadingStudent()));
							con.add(createDataTable(et.duplicate(), expander, "教員.学生指導(5年間)", null, list, true, true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "留学生指導(過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("teaching-foreign-org-desc", true), "説明(組織.留学生指導)"));
							// japanese is fixed to true above, so this expander behaves like the
							// ones built with a literal true.
							final BlockExpander expander = new BlockExpander("teaching-foreign-org", japanese);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("組織.留学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
							for (ErdOrganization o : mgr.getDescendant())
								list.add(o.getTableRD(new ErdTable.RD_ForeignStudent(), true));
							con.add(createDataTable(et.duplicate(), expander, "組織.留学生指導(5年間)",
									mgr.getOrganization().getTableRD(new ErdTable.RD_ForeignStudent(), true), list, false, false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_ForeignStudent et = new ErdTable.T_ForeignStudent(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("teaching-foreign-person-desc", true), "説明(教員.留学生指導)"));
							final BlockExpander expander = new BlockExpander("teaching-foreign", japanese);
							con.add(EdbDoc.createHeading(4)
									.add(new EdbDoc.Text("教員.留学生指導"), EdbDoc.Text.Space, expander.createButton("button1"))
									.limitDML("HTML"));
							ArrayList<ErdTable.RD_ForeignStudent> list = new ArrayList<>();
							for (ErdPerson p : getDataSetPersonList())
								list.add(p.getTableRD(new ErdTable.RD_ForeignStudent()));
							con.add(createDataTable(et.duplicate(), expander, "教員.留学生指導(5年間)", null, list, true, true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "組織Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)");
					{
						EdbDoc.Container con = new EdbDoc.Container();
						final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.O, erd_organizationColumns);
						con.add(createDescription(et, new BlockExpander("research-org-desc", true), "説明(組織.論文)"));
						con.add(create_research_organization_print_table(mgr, "組織.論文.単純総和", japanese, "research-org-total", false, false));
						// The four calls cover every combination of the per-teacher and yearly
						// flags. In order they are total, per-teacher average, yearly average, and
						// per-teacher yearly average, matching their titles.
						con.add(create_research_organization_print_table(mgr, "組織.論文.教員平均", japanese, "research-per-teacher", true, false));

						con.add(create_research_organization_print_table(mgr, "組織.論文.単純総和(年平均)", japanese, "research-org-yearly", false,
								true));
						con.add(create_research_organization_print_table(mgr, "組織.論文.教員平均(年平均)", japanese, "research-per-teacher-yearly", true,
								true));
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員Scopus論文情報 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("research-person-desc", true), "説明(教員.論文)"));
							con.add(create_research_person_print_table(mgr, "教員.論文.単純総和", japanese, "research-teacher", false));
							con.add(create_research_person_print_table(mgr, "教員.論文.年平均", japanese, "research-teacher-yearly", true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "Scopus分野情報 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.S, ErdScopusSubject.erd_subjectColumns);
							con.add(createDescription(et, new BlockExpander("research-subject-desc", true), "説明(分野.論文)"));
							con.add(create_research_subject_print_table(mgr, "分野.論文.単純総和", japanese, "research-subject"));
							// One table is added per ASJC subject. The abbreviation, or
							// "(Unknown)" when absent, goes into both the title and the expander
							// id.
							for (ASJCSubject subject : ErdScopusSubject.getSubjectList()) {
								final String abbrev = subject.getAbbreviation("(Unknown)");
								con.add(create_research_subject_print_table(mgr, "分野(" + abbrev + ").教員.単純総和", japanese, "research-subject-"
										+ abbrev, subject, false));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.共著者数 (過去" + ErdCommon.erd_recent_years + "年間)");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Collaborator et = new ErdTable.T_Collaborator(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("collaborator-person-desc", true), "説明(教員.共著者数)"));
							con.add(create_collaborator_person_print_table(mgr, "教員.共著者数", japanese, "collaborator-person"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "組織.外部資金(" + ErdCommon.ErdBudgetYears_String + ")");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("income-org-desc", true), "説明(組織.外部資金)"));
							con.add(create_income_organization_print_table(mgr, "組織.外部資金.単純総和", japanese, "income-org-total", false));
							con.add(create_income_organization_print_table(mgr, "組織.外部資金.教員平均", japanese, "income-per-teacher", true));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.外部資金(" + ErdCommon.ErdBudgetYears_String + ")");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("income-person-desc", true), "説明(教員.外部資金)"));
							// The two person income tables differ only in the final flag and in
							// their titles and ids.
							con.add(create_income_person_print_table(mgr, "教員.外部資金(" + ErdCommon.ErdBudgetYears_String + ")", japanese, "income-teacher",
									true));
							con.add(create_income_person_print_table(mgr, "教員.外部資金2(" + ErdCommon.ErdBudgetYears_String + ")", japanese, "income-teacher2",
									false));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "組織.業績評価");

					{
						{
							EdbDoc.Container con = new EdbDoc.Container();
							{
								final ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.O, erd_organizationColumns);
								con.add(createDescription(et, new BlockExpander("evalsheet-org-desc", true), "説明(組織.業績評価)"));
								// Each EKPI year adds a total table and a per-teacher average
								// table. An empty year list leaves only the description.
								for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
									con.add(create_evalsheet_organization_print_table(mgr, year, "組織.業績評価-" + year + ".単純総和", japanese,
											"evalsheet-org-total", false));
									con.add(create_evalsheet_organization_print_table(mgr, year, "組織.業績評価-" + year + ".教員平均", japanese,
											"evalsheet-per-teacher", true));
								}
							}
							for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
								ep.print(con);
						}
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.業績評価");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("evalsheet-person-desc", true), "説明(教員.業績評価)"));
							// One person table is added per EKPI year, with the year in both its
							// title and its expander id.
							for (String year : ErdCommon.erdMgr.getEKPIYearList())
								con.add(create_evalsheet_person_print_table(mgr, year, "教員.業績評価-" + year, japanese,
										"evalsheet-" + year + "-teacher"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "組織.EKPI");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.O, erd_organizationColumns);
							con.add(createDescription(et, new BlockExpander("ekpi-org-desc", true), "説明(組織.EKPI)"));
							// Expander ids include the year, so each year's block toggles on its
							// own.
							for (String year : ErdCommon.erdMgr.getEKPIYearList()) {
								con.add(create_ekpi_organization_print_table(mgr, year, "組織.EKPI-" + year + ".単純総和", japanese, "ekpi-" + year
										+ "-org-total", false));
								con.add(create_ekpi_organization_print_table(mgr, year, "組織.EKPI-" + year + ".教員平均", japanese, "ekpi-" + year
										+ "-per-teacher", true));
							}
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				{
					beginSection(ep_html, "教員.EKPI");

					{
						EdbDoc.Container con = new EdbDoc.Container();
						{
							final ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.P, ErdPerson.getTCColumns());
							con.add(createDescription(et, new BlockExpander("ekpi-person-desc", true), "説明(教員.EKPI)"));
							for (String year : ErdCommon.erdMgr.getEKPIYearList())
								con.add(create_ekpi_person_print_table(mgr, year, "教員.EKPI-" + year, japanese, "ekpi-" + year + "-teacher"));
						}
						for (EdbPrint ep : new EdbPrint[] { ep_html, ecuss })
							ep.print(con);
					}
					endSection(ep_html);
				}

				// The order matters here. The ending is written before the page is closed, and
				// printEnd runs before saveSpreadSheets so the saved workbook holds every section.
				make_ending(mgr, datasetPage, ecuss, true);
				datasetPage.close();
				ecuss.printEnd();
				((EdbDocUSS) ecuss.getDoc().getEngine())//
						.getUSS()
						.saveSpreadSheets(new File(orgDir, DataSet_Name), 65, ErdCommon.ussSaverMgr);
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
	}
}
