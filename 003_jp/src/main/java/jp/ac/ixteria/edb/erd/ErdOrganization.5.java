package jp.ac.ixteria.edb.erd;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

public class ErdOrganization implements ErdTable.DataProvider
{
	EdbOrganization organization;
	public ErdPage myPage;
	String name_ja;
	String name_en;
	String name_en_idx;
	String name_pr;
	String order_ja;
	String order_en;
	Map<EdbEID, ErdOrgPerson> hm_person_info;
	public boolean is_present;

	//---------------------------------------------------------------------------
	static public void makeOrganizationIndexPage(ErdPage page, boolean japanese)
	{
		EdbPrint ep_html = page.getHTML(japanese);
		EdbPrint ep_tex = page.getLaTeX(japanese);
		ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());
		page.begin(japanese);
		page.menu(japanese, false);
		ep_html.print(new EdbDoc.Container(EdbDoc.CT.Division, ErdCommon.HTML_id_header).add(EdbDoc.createTable().add(EdbDoc.createTableRow().add(EdbDoc.createCell(HTML.Attr.Width_p100).add(EdbDoc.createHeading(1, page.getTitle(japanese))), EdbDoc.createCell(page.createLanguageButton(japanese))))));
		ep_html.puts("<div class=\"contents\">\n");
		int[] cap_index0, cap_index1;
		if(japanese){
			// Japanese headings follow the hiragana order shown here, and the katakana copy is
			// used for matching the order strings.
			cap_index0 = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん".codePoints().toArray();
			cap_index1 = TextUtility.textHiraganaToKatakana("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん").codePoints().toArray();
		}
		else {
			cap_index0 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
			// In English the displayed letters and the matched letters are the same.
			cap_index1 = cap_index0;
		}
		int cap_max = cap_index0.length;
		EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents, EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p200);
		for(int i = 0; i < cap_max; i++){
			int u = cap_index0[i];
			// The link target toHex08(u) must match the id given to the heading rows in the table
			// below.
			div.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;")),EdbDoc.RawText.NewLine);
		}
		ep_html.print(div);
		ErdOrganization[] opages = ErdCommon.hm_erd_organization_page.values().toArray(new ErdOrganization[0]);
		Arrays.sort(opages, japanese ? new Comparator<ErdOrganization>() {
			//日本語の順
			public int compare(ErdOrganization o1, ErdOrganization o2)
			{
				return o1.order_ja.compareTo(o2.order_ja);
			}
			public boolean equals(Object o){return false;}
		}
		: new Comparator<ErdOrganization>() {
			//英語の順
			public int compare(ErdOrganization o1, ErdOrganization o2)
			{
				return o1.order_en.compareTo(o2.order_en);
			}
			public boolean equals(Object o){return false;}
		});
		int cap_idx = -1;
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none);
		for(ErdOrganization opage : opages){
			EdbEID parent = EdbEID.NULL;
			String order = ErdCommon.BILINGUAL(japanese,opage.order_ja,opage.order_en);
			// An empty order gives 0, which is below every heading, so such an entry stays under
			// the current heading, or above all headings if none has been emitted yet.
			char new_cap = order.length() > 0 ? order.charAt(0) : 0;
			// Headings are emitted lazily as the sorted entries pass them, so each letter heading
			// sits just above the first entry that belongs to it.
			if(cap_idx < 0 || cap_index1[cap_idx] < new_cap){
				// Matching uses cap_index1 (the katakana form in Japanese), while the heading
				// shows the cap_index0 letter. For example, with cap_idx -1 and an English order
				// starting with 'C', the headings A, B and C are added in turn.
				while(cap_idx+1 < cap_max && cap_index1[cap_idx+1] <= new_cap){
					cap_idx++;
					int u = cap_index0[cap_idx];
					table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Style.v_width("50%")}).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff").add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u))),EdbDoc.Text.Space,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)),EdbDoc.BlankCell));
				}
			}
			int npersons = opage.hm_person_info.size();
			// The row colour follows the parity of the current heading. Rows before any heading
			// have cap_idx -1, and -1%2 is -1, so they get the "#e0ffd0" colour.
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff");
			EdbDoc.Container cell = EdbDoc.createCell();
			// Organizations that are not present are shown in parentheses.
			if(!opage.is_present) cell.addText("(");
			EdbDoc.Content con = new EdbDoc.Text(ErdCommon.BILINGUAL(japanese,opage.name_ja,opage.name_en_idx));
			// The name is linked only when the organization has persons.
			if(npersons > 0) con = con.linkTo(opage.myPage.getPathHTML(japanese));
			cell.add(con);
			if(!opage.is_present) cell.addText(")");
			row.add(cell);
			EdbDoc.Container cell1 = EdbDoc.createCell();
			parent = opage.organization.getParent();
			if(parent.isValid()){
				cell1.add(erd_organization_create_upper_for_index(ep_html.getEDB(),parent,japanese));
			}
			row.add(cell1);
			table.add(row);
			// The LaTeX output gets only one marker line per organization, in the same sorted
			// order.
			ep_tex.puts("%%ORGANIZATION "+opage.organization.eid()+"\n");
		}
		// Adds the headings that no entry reached, so that every letter link in the top bar has an
		// anchor to jump to.
		while(cap_idx+1 < cap_max){
			cap_idx++;
			int u = cap_index0[cap_idx];
			table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Style.v_width("50%")}).bgc(cap_idx%2!= 0?"#e0ffd0":"#e0e0ff").add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u))),EdbDoc.Text.Space,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)),EdbDoc.BlankCell));
		}
		ep_html.print(table);
		ep_html.puts("</div>\n");
		page.end(japanese);
	}

	//---------------------------------------------------------------------------
	static class RdbOrganizationTable extends PgRDB.Table
	{
		/**
		 * A per-table counter for c_idx. incrementAndGet makes the first row 1, and each
		 * registered row gets the next number.
		 */
		private AtomicInteger index = new AtomicInteger(0);
		RdbOrganizationTable(String t){super(t);}
	}
	static RdbOrganizationTable rdbTableOrganization = new RdbOrganizationTable("organization");
	static PgRDB.Column rdbCT_Index = new PgRDB.Column("c_idx","integer");
	static PgRDB.Column rdbCT_OrganizationEID = new PgRDB.Column("c_organ","integer");
	static PgRDB.Column rdbCT_Scope = new PgRDB.Column("c_scope","integer",true);
	static PgRDB.Column rdbCT_Path_en = new PgRDB.Column("c_path_en");
	static PgRDB.Column rdbCT_Path_ja = new PgRDB.Column("c_path_ja");
	static PgRDB.Column rdbCT_Order = new PgRDB.Column("c_order");
	static PgRDB.Column rdbCT_Name_en = new PgRDB.Column("c_name_en");
	static PgRDB.Column rdbCT_Name_ja = new PgRDB.Column("c_name_ja");
	static PgRDB.Column rdbCT_Name_pr = new PgRDB.Column("c_name_pr");
	static PgRDB.Column rdbCT_FullName_en = new PgRDB.Column("c_fname_en");
	static PgRDB.Column rdbCT_FullName_ja = new PgRDB.Column("c_fname_ja");
	static PgRDB.Column rdbCT_FullName_pr = new PgRDB.Column("c_fname_pr");
	// 基盤カラムの生成
	private static List<PgRDB.Column> createBaseColumns(PgRDB.Cluster<ErdRDB> rdb)
	{
		List<PgRDB.Column> columns = new ArrayList<>();
		columns.add(rdbCT_Index);
		columns.add(rdbCT_OrganizationEID);
		columns.add(rdbCT_Scope);
		columns.add(rdbCT_Path_en);
		columns.add(rdbCT_Path_ja);
		columns.add(rdbCT_Order);
		return columns;
	}
	// 基盤カラムの値の生成
	private List<PgRDB.Value> createBaseValues(PgRDB.Cluster<ErdRDB> rdb, RdbOrganizationTable table, ErdPage page, String anchor)
	{
		List<PgRDB.Value> columns = new ArrayList<>();
		columns.add(rdbCT_Index.createValue(table.index.incrementAndGet()));
		columns.add(rdbCT_OrganizationEID.createValue(organization.eid().get()));
		// 組織とその上位組織
		EdbCatalogue ca_scope = new EdbCatalogue();
		EdbEID parent;
		// Walks up the parents and stops at the first invalid parent or when no organization is
		// found for it.
		for(EdbOrganization o = organization; o != null; o = ErdCommon.erdMgr.getEDB().getOrganization(parent)){
			ca_scope.add(o);
			parent = o.getParent();
			if(!parent.isValid()) break;
		}
		String[] values = new String[ca_scope.size()];
		for(int i = 0; i < values.length; i++) values[i] = ""+ca_scope.getID(i);
		columns.add(rdbCT_Scope.createValue(values));
		// 組織のページ
		String anc = TextUtility.textIsValid(anchor) ? "#"+anchor : "";
		columns.add(rdbCT_Path_en.createValue(page.getPathHTML(false)+anc));
		columns.add(rdbCT_Path_ja.createValue(page.getPathHTML(true)+anc));
		return columns;
	}

	// テーブルの生成
	public static void makeRDBTable(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		List<PgRDB.Column> columns = createBaseColumns(rdb);
		columns.add(rdbCT_Name_en);
		columns.add(rdbCT_Name_ja);
		columns.add(rdbCT_Name_pr);
		columns.add(rdbCT_FullName_en);
		columns.add(rdbCT_FullName_ja);
		columns.add(rdbCT_FullName_pr);
		rdb.createTable(rdbTableOrganization,columns);
	}
	// インデックスの生成
	public static void makeRDBIndex(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		rdb.createIndex(rdbTableOrganization,rdbCT_Index,true);
		rdb.createIndex(rdbTableOrganization,rdbCT_OrganizationEID,true);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_en,false);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_ja,false);
		rdb.createIndex(rdbTableOrganization,rdbCT_Name_pr,false);
	}
	// テーブルへの登録
	public void rdbRegist(PgRDB.Cluster<ErdRDB> rdb) throws SQLException
	{
		// Organizations with no persons get no row, so getRdbOrganization returns null for them.
		if(hm_person_info.size()==0) return;
		List<PgRDB.Value> columns = createBaseValues(rdb,rdbTableOrganization,myPage,null);
		columns.add(rdbCT_Name_en.createValue(name_en));
		columns.add(rdbCT_Name_ja.createValue(name_ja));
		columns.add(rdbCT_Name_pr.createValue(name_pr));
		EdbCaption cap = organization.getCaption(64);
		columns.add(rdbCT_FullName_en.createValue(cap.getMainEnglish()));
		columns.add(rdbCT_FullName_ja.createValue(cap.getMainJapanese()));
		columns.add(rdbCT_FullName_pr.createValue(cap.getMainPronounce()));
		rdb.insertInto(rdbTableOrganization,columns);
	}

	//---------------------------------------------------------------------------
	static class RdbOrganization implements EdbEIDHolder
	{
		EdbEID eid = EdbEID.NULL;
		String path_en,path_ja;
		String name_en,name_ja,name_pr;
		String fullname_en,fullname_ja,fullname_pr;

		public EdbEID eid(){return eid;}
		String getPath(boolean japanese){return japanese?path_ja:path_en;}
	}
	static RdbOrganization getRdbOrganization(ErdRDB rdb, int eid) throws SQLException
	{
		// The order of these fields must match the order of the n++ reads below.
		PgRDB.Fields resultFields = new PgRDB.Fields(rdbCT_OrganizationEID,rdbCT_Path_en,rdbCT_Path_ja,rdbCT_Name_en,rdbCT_Name_ja,rdbCT_Name_pr,rdbCT_FullName_en,rdbCT_FullName_ja,rdbCT_FullName_pr);
		PgRDB.Where condition = new PgRDB.Where(rdbCT_OrganizationEID.eq(""+eid));
		List<List<String>> results = rdb.select(resultFields,new PgRDB.From(rdbTableOrganization),condition);
		// Returns null when there is no row. Only the first row is used.
		if(results == null || results.size() == 0) return null;
		List<String> fields = results.get(0);
		if(fields == null || fields.size() == 0) return null;
		RdbOrganization profile = new RdbOrganization();
		int n = 0;
		profile.eid = new EdbEID(TextUtility.textToInteger(fields.get(n++)));
		profile.path_en = fields.get(n++);
		profile.path_ja = fields.get(n++);
		profile.name_en = fields.get(n++);
		profile.name_ja = fields.get(n++);
		profile.name_pr = fields.get(n++);
		profile.fullname_en = fields.get(n++);
		profile.fullname_ja = fields.get(n++);
		profile.fullname_pr = fields.get(n++);
		return profile;
	}
}
