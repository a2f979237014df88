package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/**
 * Supplies the organization name and teacher-count cells that start each row of the aggregate
 * tables; those two cells follow the order of erd_organizationColumns.
 */
public class ErdOrganization implements ErdTable.DataProvider{

    EdbOrganization organization;

    //  組織名

    String name_ja;
	
    //  在籍者のリスト
	
    Map<EdbEID, ErdOrgPerson> hm_person_info;

    //  現存する組織なら真（偽なら廃止組織として括弧付きで表示）

    public boolean is_present;

    //  集計表形成関係

    static ErdTable.TColumns erd_organizationColumns = new ErdTable.TColumns(
        new ErdTable.ColumnDescription("組織", "組織名（括弧は廃止組織）．", "EDB"),
        new ErdTable.ColumnDescription("教員数", "教員数．", "EDB")
    );

    //	組織からの表のセルの前半データの作成

    EdbDoc.Container createOrganizationCells(String link){
        EdbDoc.Container container = new EdbDoc.Container();
        // A closed organization (is_present false) is shown in parentheses, which the first
        // column's description tells the reader.
        EdbDoc.Content con = new EdbDoc.Text(is_present?name_ja:("("+name_ja+")"));
        if(link != null){
            // The link goes up two directory levels and into this organization's own directory, so
            // it only resolves from a page that sits two levels below the site root.
            con = con.linkTo("../../organization/"+organization.eid()+"/"+link);
        }
        container.add(EdbDoc.createCell(con));
        // The second cell holds a summed availability ratio, not a head count, so it can be
        // fractional.
        container.add(EdbDoc.createCell(new EdbDoc.RealText(getRecentAvailablePersons()), EdbDoc.TextAlign.Right));
        return container;
    }

    //	組織を含む表の先頭データの作成

    @Override
    public EdbDoc.Container createTablePrefix(String link, String anc){
        // The anchor argument is not used here; only the link reaches the organization cell.
        return createOrganizationCells(link);
    }

    //	組織に所属する現教員数

    double getRecentAvailablePersons(){
        // Adds up availability ratios, so one fully available teacher and one at 0.5 give 1.5.
        // Unlike getDataSetPersonList, nothing here skips a person already reached under another
        // EID from getExpand, so this total can differ from the dataset list.
        double person_ratio = 0;
        for(EdbEID eid: ErdCommon.erdMgr.getPersonOrder(true)){
            if(!eid.isValid()) continue;
            // The map may hold an EID with a null value, so both a missing key and a null entry
            // are skipped.
            if(!hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if(op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;
            person_ratio += p.getAvailableRatio();
        }
        return person_ratio;
    }
	
    //	データセット対象の教員リスト	

    ArrayList<ErdPerson> getDataSetPersonList(){
        // A LinkedHashMap keeps people in the order given by getPersonOrder(true), and that order
        // carries through to the per-person tables.
        LinkedHashMap<EdbEID,ErdPerson> m_list = new LinkedHashMap<>();

        for(EdbEID eid: ErdCommon.erdMgr.getPersonOrder(true)){
			
            if(!eid.isValid()) continue;
            if(!hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            if(op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;

            boolean match = false;
            // A person is skipped when any EID from getExpand is already a key. The first EID met
            // in the person order wins, so one person never gives two rows.
            for(EdbEID meid: p.person.getExpand()){
                if(m_list.containsKey(meid)) match = true;
            }

            if(match) continue;

            m_list.put(eid, p);
        }

        return new ArrayList<>(m_list.values());
    }

    //	組織の帰属教員の最近論文

    HashSet<EdbEID> getRecentArticles(){
        // A set, so an article shared by several teachers of the organization is counted once.
        HashSet<EdbEID> s_articles = new HashSet<>();
        for(ErdPerson p: getDataSetPersonList()){
            s_articles.addAll(p.getRecentArticles());
        }
        return s_articles;
    }

    //	組織の帰属教員の最近の作品数の集計数

    ErdTable.RD_Articles getTableRD(ErdTable.RD_Articles rd, boolean doAverage, boolean doYearly){
        double person_ratio = 0;
        double person_years = 0;
        int npersons = 0;

        // The notDist part comes from the deduplicated union of articles. The doDist part, below,
        // comes from summing each teacher's own figures.
        ErdTable.RD_Articles rd_sum1 = new ErdTable.RD_Articles(getRecentArticles());
        ErdTable.RD_Articles rd_sum = new ErdTable.RD_Articles();

        for(ErdPerson p: getDataSetPersonList()){
            rd_sum.accumulate(p.getTableRD(new ErdTable.RD_Articles(), doYearly));
            person_ratio += p.getAvailableRatio();
            person_years += p.getAvailableYears();
            ++npersons;
        }

        // Worked example: two teachers with ratios 1.0 and 0.5 give person_ratio 1.5 and npersons
        // 2. If erd_recent_years were 5, averaging would divide notDist by 7.5 and doDist by 2.
        // Without averaging, notDist is divided by 5 and doDist by 2/1.5, which scales it by 0.75.
        if(doYearly){
            // With no teachers neither yearly branch runs, and rd_sum stays the empty per-person
            // sum.
            if(doAverage && npersons > 0){ 
                rd_sum1.notDist.divideBy(ErdCommon.erd_recent_years*person_ratio);
                rd_sum.doDist.divideBy(npersons);
                rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            }
            else if(npersons > 0){
                rd_sum1.notDist.divideBy(ErdCommon.erd_recent_years);
                rd_sum.doDist.divideBy(npersons / person_ratio);
                rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            }
        }
        else{
            // Outside yearly mode, both parts are divided by the same ratio when averaging. For
            // example, 30 articles over a ratio of 1.5 gives 20.
            rd_sum = new ErdTable.RD_Articles(rd_sum1.notDist, rd_sum.doDist);
            if(doAverage && person_ratio > 0) rd_sum.divideBy(person_ratio);// 平均が求められている場合は在籍比率
        }

        // copyFrom replaces what the caller passed in. The income and evaluation overloads instead
        // accumulate onto the caller's rd.
        rd.copyFrom(rd_sum);
        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "articles";

        return rd;
    }
	
    //	組織の帰属教員の研究費の集計

    ErdTable.RD_Income getTableRD(ErdTable.RD_Income rd, boolean doAverage){
        double person_ratio = 0;
        double person_years = 0;
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            // Every teacher is summed in primary-only mode, whatever the caller wants.
            rd.accumulate(p.getTableRD(new ErdTable.RD_Income(), true/*常にprimary_onlyとする*/));
            person_ratio += p.getAvailableRatio();
            person_years += p.getAvailableYears();
            ++npersons;
        }

        // The average is per unit of availability ratio, not per head. Zero ratio leaves the sum
        // undivided.
        if(doAverage && person_ratio > 0) rd.divideBy(person_ratio); // 平均が求められている場合は在籍比率

        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "income";

        return rd;
    }

    //	組織の帰属教員の自己点検情報（点検情報）の集計

    ErdEvalSheet.RD_EvalSheet getTableRD(String year, ErdEvalSheet.RD_EvalSheet rd, boolean doAverage){
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            ErdEvalSheet.RD_EvalSheet r = p.getTableRD(year, new ErdEvalSheet.RD_EvalSheet());
            // Only teachers with non-empty data are counted, so the average uses those teachers
            // alone. Four teachers with three having data divide by 3.
            if(!r.isEmpty()){
                rd.accumulate(r);
                ++npersons;
            }
        }

        if(doAverage && npersons > 0) rd.divideBy(npersons); // 平均が求められている場合はデータのある教員数
		
        rd.provider = this;
        rd.link = "dataset.html";
        rd.anchor = "evalsheet-"+year;

        return rd;
    }
	
    //	組織の帰属教員の外部指標の集計

    ErdEKPI.RD_EKPI getTableRD(String year, ErdEKPI.RD_EKPI rd, boolean doAverage){
        int npersons = 0;

        for(ErdPerson p: getDataSetPersonList()){
            ErdEKPI.RD_EKPI r = p.getTableRD(year, new ErdEKPI.RD_EKPI());
            // As in the evaluation sheet, teachers without data neither add to the sum nor to the
            // divisor.
            if(!r.isEmpty()){
                rd.accumulate(r);
                ++npersons;
            }
        }

        if(doAverage && npersons > 0) rd.divideBy(npersons); // 平均が求められている場合はデータのある教員数
		
        rd.provider = this;
        rd.link = "dataset.html";
        // The anchor carries the year so that each year's section gets its own target.
        rd.anchor = "ekpi-"+year;

        return rd;
    }

    /**
     * Builds the special-edition pages. Each opening must be followed by its ending, and each
     * beginSection by endSection, because they open and close the contents div.
     */
    class SpecialEditionPageMaker{
        File orgDir;
        String dataset_name;
        SpecialEditionPageMaker(File dir, String dn){ orgDir = dir; dataset_name = dn; }
        /**
         * The Excel link in beginSection uses this field, not the dataset_name passed to the
         * constructor.
         */
        String DataSet_Name = "dataset";
		
        void make_opening(AdditionalInformationMaker mgr, ErdPage page, EdbPrint ecuss, boolean japanese){
            EdbPrint ep_html = page.getHTML(japanese);
            // The order of these steps sets the page layout: begin and menu first, then title,
            // extra body, page menu, subtitle, and last the contents div that make_ending closes.
            page.begin(japanese);
            page.menu(japanese, false);
            ep_html.print(createPageTitle(page, japanese));
            makePageBodyAdditional(page, japanese);
            ep_html.print(createPageMenu(page, japanese));
            ep_html.print(EdbDoc.createHeading(2, page.getSubTitle(japanese)));
            ep_html.puts("<div class=\"contents\">\n");
        }
		
        void make_ending(AdditionalInformationMaker mgr, ErdPage page, EdbPrint ecuss, boolean japanese){
            EdbPrint ep_html = page.getHTML(japanese);
            // Closes the div opened at the end of make_opening. It has to come before page.end.
            ep_html.puts("</div>\n\n");
            page.end(japanese);
        }
		
        //	個人が申請した研究業績の集計表（組織別）

        EdbDoc.Content create_research_organization_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doAverage, boolean doYearly){
            EdbDoc.Container container = new EdbDoc.Container();

            // The heading with the expand button is limited to HTML output, so other outputs show
            // only the table.
            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            // There is one row per descendant organization, plus a total row computed for the
            // managed organization itself.
            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(new ErdTable.RD_Articles(), doAverage, doYearly));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(new ErdTable.RD_Articles(), doAverage, doYearly),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した研究業績の集計表（個人別）

        EdbDoc.Content create_research_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doYearly){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            // Rows follow getDataSetPersonList, so each teacher appears once.
            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(new ErdTable.RD_Articles(), doYearly));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true, 
                                          ErdTable.RD_Articles.createComparator(true)));

            return container;
        }

        //	分野ごとの集計表（組織の研究業績の主分野）

        EdbDoc.Content create_research_subject_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.S, ErdScopusSubject.erd_subjectColumns);
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            // Subjects are taken from the recent articles of the organization returned by mgr, not
            // from this instance.
            for(ErdScopusSubject s: ErdScopusSubject.makeSubjects(mgr.getOrganization().getRecentArticles(), false)){
                list.add(s.getTableRD(new ErdTable.RD_Articles()));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          false, 
                                          false,
                                          ErdTable.RD_Articles.createComparator(true)));
            return container;
        }
		
        //	個人ごとの集計表（個人が申請した研究業績の特定の主分野）

        EdbDoc.Content create_research_subject_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id,
                                                           ASJCSubject subject, boolean doYearly){
            EdbDoc.Container container = new EdbDoc.Container();
            ArrayList<ErdTable.RD_Articles> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                ErdTable.RD_Articles rd = p.getTableRD(new ErdTable.RD_Articles(), subject, doYearly);
                // Teachers with nothing in this subject are left out of the table.
                if(!rd.isEmpty()) list.add(rd);
            }

            // The heading is built only after this check, so an empty subject yields neither a
            // heading nor a table.
            if(list.isEmpty()) return container; // 該当する教員がいなければ

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));
            ErdTable.T_Articles et = new ErdTable.T_Articles(ErdTable.Type.P, ErdPerson.getTCColumns());

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          false,
                                          ErdTable.RD_Articles.createComparator(true)));
            return container;
        }

        //	個人ごとの共著者の集計表（個人が申請した研究業績の共著者）
		
        EdbDoc.Content create_collaborator_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Collaborator et = new ErdTable.T_Collaborator(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Collaborator> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(new ErdTable.RD_Collaborator()));
            }

            container.add(createDataTable(et, expander, title, null, list, true, true));
            return container;
        }

        //	個人が申請した研究費の集計表（組織別）

        EdbDoc.Content create_income_organization_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean doAverage){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdTable.RD_Income> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(new ErdTable.RD_Income(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(new ErdTable.RD_Income(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }

        //	個人が申請した研究費の集計表（個人別）

        EdbDoc.Content create_income_person_print_table(AdditionalInformationMaker mgr, String title, boolean japanese, String id, boolean primary){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdTable.T_Income et = new ErdTable.T_Income(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdTable.RD_Income> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                // Unlike the organization rows, which are always primary-only, here the caller
                // chooses primary.
                list.add(p.getTableRD(new ErdTable.RD_Income(), primary));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true,
                                          ErdTable.RD_Income.createComparator()));	

            return container;
        }
		
        //	個人が申請した自己点検情報の集計表（組織別）

        EdbDoc.Content create_evalsheet_organization_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id, boolean doAverage){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdEvalSheet.RD_EvalSheet> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(year, new ErdEvalSheet.RD_EvalSheet(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(year, new ErdEvalSheet.RD_EvalSheet(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した自己点検情報の集計表（個人別）

        EdbDoc.Content create_evalsheet_person_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEvalSheet.T_EvalSheet et = new ErdEvalSheet.T_EvalSheet(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdEvalSheet.RD_EvalSheet> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(year, new ErdEvalSheet.RD_EvalSheet()));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true));	

            return container;
        }
		
        //	個人が申請した外部指標の集計表（組織別）

        EdbDoc.Content create_ekpi_organization_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id, boolean doAverage){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.O, erd_organizationColumns);
            ArrayList<ErdEKPI.RD_EKPI> list = new ArrayList<>();

            for(ErdOrganization o: mgr.getDescendant()){
                list.add(o.getTableRD(year, new ErdEKPI.RD_EKPI(), doAverage));
            }

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          mgr.getOrganization().getTableRD(year, new ErdEKPI.RD_EKPI(), doAverage),
                                          list,
                                          false, 
                                          false));

            return container;
        }
		
        //	個人が申請した外部指標の集計表（個人別）

        EdbDoc.Content create_ekpi_person_print_table(AdditionalInformationMaker mgr, String year, String title, boolean japanese, String id){
            EdbDoc.Container container = new EdbDoc.Container();

            ErdPage.BlockExpander expander = new ErdPage.BlockExpander(id, japanese);
            container.add(EdbDoc.createHeading(4).add(new EdbDoc.Text(title),
                                                      EdbDoc.Text.Space, 
                                                      expander.createButton("button1")).limitDML("HTML"));

            ErdEKPI.T_EKPI et = new ErdEKPI.T_EKPI(ErdTable.Type.P, ErdPerson.getTCColumns());
            ArrayList<ErdEKPI.RD_EKPI> list = new ArrayList<>();

            for(ErdPerson p: getDataSetPersonList()){
                list.add(p.getTableRD(year, new ErdEKPI.RD_EKPI()));
            }	

            container.add(createDataTable(et,
                                          expander,
                                          title,
                                          null,
                                          list,
                                          true, 
                                          true));	

            return container;
        }

        //	節の見出し（Excel ファイルへのリンク付き）と本文の開始
		
        void beginSection(EdbPrint ep, String title){
            // The Excel file is linked relative to the current page, so it must sit in the same
            // directory.
            ep.print(EdbDoc.createHeading(3).add(new EdbDoc.Text(title),
                                                 EdbDoc.Text.Space,
                                                 EdbDoc.createBlock(EdbDoc.TextSize.p95)
                                                 .add(new EdbDoc.Text("⇒ "),
                                                      new EdbDoc.Text("Excel").linkTo(DataSet_Name+".xlsx"),
                                                      new EdbDoc.Text("for Microsoft Excel."))));
            // endSection must close this div.
            ep.puts("<div class=\"contents\">\n");
        }
        void endSection(EdbPrint ep){
            ep.puts("</div>\n\n");
        }
    }
	
}
