/*
 * Builds per-person and per-department statistics tables as EdbDoc containers. Each concrete table
 * pairs a fixed ColumnDescription array with a RowData subclass that holds one row's numbers.
 * Callers fill a table's row through accumulate, may turn sums into means with divideBy, and
 * render it with createCells. createCells puts cells from a person, an organization, a numbering
 * counter or another DataProvider in front of the row's own cells. TColumns chains optional prefix
 * columns before the native ones, so the headers, the description table and every rendered row
 * must list cells in that same order.
 */
package jp.ac.ixteria.edb.erd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubject;
import jp.ac.ixteria.db.logistics.scopus.ASJCSubjectArea;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;

/**
 * パーソン単位・部局単位の表を作成するのに用いる。
 */
public abstract class ErdTable<D extends ErdTable.RowData>{
	/**
	 * Stored on each table and carried over by duplicate(); nothing in this class branches on it.
	 */
	enum Type {O,P,N,S}
	/**
	 * prefixColumns are the optional leading columns, such as erd_numberingColumns. allColumns
	 * chains them before nativeColumns and drives the headers and the description table.
	 */
	protected TColumns prefixColumns;
	protected TColumns allColumns;
	protected ColumnDescription nativeColumns[];
	protected Type type;
	
	/**
	 * Describes one column. The optional upper heading groups columns under a spanning header in
	 * HTML and becomes a dotted prefix in other outputs. description and source fill the
	 * column-description table, and attributes carry cell display settings such as text alignment.
	 */
	public static class ColumnDescription{
		
		private String upper = "";
		public String getUpper(){ return upper; }
		private String name = "";
		private String source;
		/**
		 * この列の名前
		 * @return 列の名前
		 */
		public String getName(){ return name; }
		/**
		 * upperがある場合には「upper.name」、ない場合にはnameを返す。
		 * @return 列の名前
		 */
		public String getFullName(){
			// Example: upper "按分" with name "SNIP" gives "按分.SNIP". If TextUtility.textIsValid
			// rejects upper, only the name is returned.
			return TextUtility.textIsValid(upper)?upper+"."+name:name;
		}
		/**
		 * この列の情報源
		 * @return 情報源
		 */
		public String getSource(){ return source; }

		private String description="";
		/**
		 * この列の説明
		 * @return 列の説明
		 */
		public String getDescription(){ return description; }
		
		/**
		 * Filled only by the varargs constructors. getAttributes returns a fresh array on each
		 * call, so callers cannot change this list through it.
		 */
		ArrayList<EdbDoc.Attribute> attributes=new ArrayList<>();
		/**
		 * この列に対して設定されている属性のリスト
		 * @return 属性のリスト
		 */
		public EdbDoc.Attribute[] getAttributes(){
			return attributes.toArray(new EdbDoc.Attribute[0]);
		}
		
		/**
		 * @param u 上の見出し(span)
		 * @param n 列の名前
		 * @param d この列の説明
		 * @param s この列の情報源
		 */
		public ColumnDescription(String u,String n,String d,String s){
			upper=u;
			name=n;
			description=d;
			source=s;
		}
		
		/**
		 * @param n 列の名前
		 * @param d この列の説明
		 * @param s この列の情報源
		 */
		public ColumnDescription(String n,String d,String s){
			// Delegates with an empty upper, so in a two-row HTML header this column stands alone
			// and spans both rows.
			this("",n,d,s);
		}
		/**
		 * @param u 上の見出し(span)
		 * @param n 列の名前
		 * @param d この列の説明
		 * @param s この列の情報源
		 * @param attrs セルの表示のために使用される属性
		 */
		public ColumnDescription(String u,String n,String d,String s,EdbDoc.Attribute...attrs){
			this(u,n,d,s);
			for(var o:attrs){
				attributes.add(o);
			}
		}
		/**
		 * @param n 列の名前
		 * @param d この列の説明
		 * @param s この列の情報源
		 * @param attrs セルの表示のために使用される属性
		 */
		public ColumnDescription(String n,String d,String s,EdbDoc.Attribute...attrs){
			this("",n,d,s,attrs);
		}
	}
	
	
	/**
	 * Builds allColumns once. When p is null the table has only its native columns. TColumns keeps
	 * the reference to p and re-reads it in getColumns, so later changes to p still show.
	 */
	ErdTable(Type t,TColumns p,ColumnDescription cols[]){
		type=t;
		prefixColumns=p;
		nativeColumns=cols;
		if(p!=null){
			allColumns=new TColumns(prefixColumns,nativeColumns);
		}else{
			allColumns=new TColumns(nativeColumns);
		}
	}
	
	/**
	 * A single "#" column, meant as the prefix column for tables whose rows are numbered by
	 * PrefixNumbering.
	 */
	static TColumns erd_numberingColumns=new TColumns(new ColumnDescription("#","通し番号．",""));
	/**
	 * Counter-based DataProvider. num belongs to each instance, so one instance numbers one table
	 * and keeps counting if it is reused.
	 */
	static class PrefixNumbering implements DataProvider{
		int num=0;
		/**
		 * Ignores link and anc and pre-increments num. The first row therefore gets 1 and the
		 * second 2, each rendered as a right-aligned header cell.
		 */
		@Override
		public EdbDoc.Container createTablePrefix(String link, String anc) {
			return EdbDoc.createCell(new EdbDoc.IntegerText(++num),EdbDoc.CellType.Header,EdbDoc.TextAlign.Right
				);
		}
	}
	
	/**
	 * Per-row values. Subclasses must keep copyFrom, accumulate, divideBy and createCells
	 * consistent with their column array: createCells has to emit exactly one cell per native
	 * column, in order. provider, link and anchor are read only by createCells(DataProvider,D).
	 */
	abstract static class RowData<D extends RowData>{
		DataProvider provider;
		String link;
		String anchor;
		
		abstract void copyFrom(D rd);
		abstract void accumulate(D rd);
		abstract void divideBy(double num);
		abstract EdbDoc.Container createCells();
		/**
		 * By default every row counts as having content; RD_Articles and RD_Income override this
		 * from their totals.
		 */
		boolean isEmpty(){return false;}
	}
	
	public EdbDoc.Container createDescriptionTable(String title){
		return allColumns.createDescriptionTable(title);
	}
	public EdbDoc.Container createHeader(){
		return allColumns.createHeader();
	}
	
	
	/**
	 * getRD returns the live row data owned by the table, so accumulate, divideBy and createCells
	 * all act on that same object.
	 */
	abstract D getRD();
	/**
	 * Each subclass builds a new table with the same type and prefix columns and copies this row's
	 * values into it, so accumulating into the copy leaves this table unchanged.
	 */
	abstract ErdTable<D> duplicate();
	abstract void accumulate(D rd);
	
	/**
	 * Divides the table's own row in place and returns this for chaining. For example, after
	 * summing five people, divideBy(5) gives a per-person mean.
	 */
	final ErdTable<D> divideBy(double num){
		getRD().divideBy(num);
		return this;
	}
	/**
	 * Lists of zero or one element are returned as given. Otherwise the rows go into a TreeSet
	 * built with the comparator, so rows it rates equal (compare returns 0) collapse into one. The
	 * result is a new list in comparator order, and the input list is not modified.
	 */
	final List<D> sort(List<D> list,Comparator<D> comparator){
		if(list.size()>1){
			TreeSet<D> set=new TreeSet<>(comparator);
			set.addAll(list);
			list=new ArrayList<>(set);
		}
		return list;
	}
	/**
	 * Every other createCells overload ends here, so the row's own cells always follow any prefix
	 * cells.
	 */
	final EdbDoc.Container createCells(D rd){
		return rd.createCells();
	}
	/**
	 * The person supplies the prefix cells, with "work-ja.html" as the link. The organization
	 * overload uses "dataset.html", and the numbering overload uses empty strings. Java picks the
	 * overload by the argument's static type.
	 */
	final EdbDoc.Container createCells(ErdPerson p,D rd){
		var container=new EdbDoc.Container();
		container.add(p.createTablePrefix("work-ja.html", ""));
		container.add(createCells(rd));
		
		return container;
	}
	final EdbDoc.Container createCells(ErdOrganization o,D rd){
		var container=new EdbDoc.Container();
		container.add(o.createTablePrefix("dataset.html", ""));
		container.add(createCells(rd));
		
		return container;
	}
	final EdbDoc.Container createCells(PrefixNumbering n,D rd){
		var container=new EdbDoc.Container();
		container.add(n.createTablePrefix("", ""));
		container.add(createCells(rd));
		
		return container;
	}
	/**
	 * Generic prefix: link and anchor are taken from the row data, so rd.link and rd.anchor must
	 * be set before rendering.
	 */
	final EdbDoc.Container createCells(DataProvider p,D rd){
		var container=new EdbDoc.Container();
		container.add(p.createTablePrefix(rd.link, rd.anchor));
		container.add(createCells(rd));
		
		return container;
	}
	final EdbDoc.Container createCells(ErdPerson p){
		return createCells(p,getRD());
	}
	final EdbDoc.Container createCells(ErdOrganization o){
		return createCells(o,getRD());
	}
	/**
	 * Summary row: the name goes in a header cell, followed by empty cells, so the row still
	 * covers all prefix columns before the data. For example, two prefix columns give the name
	 * plus one empty cell. With no prefix columns, only the name cell precedes the data.
	 */
	final EdbDoc.Container createCells(String name){
		var container=new EdbDoc.Container();
		container.add(EdbDoc.createCell(name,EdbDoc.CellType.Header));
		int cols=0;
		if(prefixColumns!=null)cols+=prefixColumns.getColumns().size();
		for(int i=1;i<cols;++i){
			container.add(EdbDoc.createCell());
		}
		container.add(getRD().createCells());
		
		return container;
	}
	
	
	
	
	
	/**
	 * Ordered column list with an optional chain of prefix TColumns in front; getColumns flattens
	 * the chain recursively, prefix columns first.
	 */
	public static class TColumns{
		TColumns prefixColumns;
		ArrayList<ColumnDescription> columns=new ArrayList<>();
		TColumns(ColumnDescription...cols){
			for(var c:cols){
				columns.add(c);
			}
		}
		TColumns(TColumns pc,ColumnDescription...cols){
			this(cols);
			prefixColumns=pc;
		}
		/**
		 * Builds a new list on each call, so changing the result does not change this TColumns.
		 */
		public List<ColumnDescription> getColumns(){
			ArrayList<ColumnDescription> list=new ArrayList<>();
			if(prefixColumns!=null){
				list.addAll(prefixColumns.getColumns());
			}
			if(columns!=null){
				list.addAll(columns);
			}
			return list;
		}
		/**
		 * A single header row of bare column names, used when no column has an upper heading.
		 */
		private EdbDoc.Container createHeaderColumns(){
			EdbDoc.Container row=EdbDoc.createTableRow();
			for(var c:getColumns()){
				row.add(EdbDoc.createCell(c.getName()));
			}
			return row;
		}
		/**
		 * Uses two header rows when any column has an upper heading, otherwise one.
		 */
		private EdbDoc.Container createHeaderForHTML(){
			int max_rowspan=1;
			for(var c:getColumns()){
				if(TextUtility.textIsValid(c.getUpper()))max_rowspan=2;
			}
			
			var con=new EdbDoc.Container();
			if(max_rowspan==1){
				con.add(EdbDoc.createTableRow().add(
					createHeaderColumns()
					));
			}else{
				{
					// In the first row, a column without upper spans both rows. The first column
					// of each upper group gets one cell spanning as many columns as share that
					// upper, and rcols skips the rest of the group. The count covers every column
					// with that upper, and rcols skips the next upper-bearing columns whatever
					// their upper, so each group must be contiguous to line up. Example with
					// articleColumns: ten single cells, one "按分" cell over seven columns, then two
					// single cells.
					var row=EdbDoc.createTableRow();
					int rcols=0;
					for(var c:getColumns()){
						if(TextUtility.textIsValid(c.getUpper())){
							if(rcols>0){rcols--;continue;}
							int cols=0;
							for(var c1:getColumns()){
								if(c1.getUpper().equals(c.getUpper()))++cols;
							}
							row.add(EdbDoc.createCell(1,cols,c.getUpper()));
							rcols=cols-1;
						}else{
							row.add(EdbDoc.createCell(2,1,c.getName()));
						}
					}
					con.add(row);
				}
				{
					// The second row lists only the names under upper groups, in order, filling
					// the slots that the first row's spanning cells left open.
					var row=EdbDoc.createTableRow();
					for(var c:getColumns()){
						if(TextUtility.textIsValid(c.getUpper())){
							row.add(EdbDoc.createCell(c.getName()));
						}
					}
					con.add(row);
				}
			}
			return con;
		}
		/**
		 * A flat single row of full names such as "按分.SNIP", so grouped columns stay
		 * distinguishable in outputs without spanning cells.
		 */
		private EdbDoc.Container createHeaderForSpreadSheet(){
			EdbDoc.Container row=EdbDoc.createTableRow();
			for(var c:getColumns()){
				row.add(EdbDoc.createCell(c.getFullName()));
			}
			return row;
		}
		/**
		 * Both forms go into one container. limitDML shows the spanning version only in HTML
		 * output, and limitExceptDML shows the flat version in every other output.
		 */
		public EdbDoc.Container createHeader(){
			return new EdbDoc.Container(
				createHeaderForHTML().limitDML("HTML"),
				createHeaderForSpreadSheet().limitExceptDML("HTML")
				);
		}
		
		
		/**
		 * One body row per column, giving its full name, description and source.
		 */
		public EdbDoc.Container createDescription(){
			EdbDoc.Container con=new EdbDoc.Container();
			for(var c:getColumns()){
				con.add(EdbDoc.createTableRow().add(
					EdbDoc.createCell(c.getFullName()),
					EdbDoc.createCell(c.getDescription()),
					EdbDoc.createCell(c.getSource())
					));
			}
			return con;
		}
		
		/**
		 * Wraps createDescription in a full-width table whose head row reads 項目, 説明 and 情報源.
		 */
		public EdbDoc.Container createDescriptionTable(String title){
			return EdbDoc.createTable(title,HTML.Attr.Width_p100).add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell("項目"),
						EdbDoc.createCell("説明"),
						EdbDoc.createCell("情報源")
						).enclosedBy(EdbDoc.CT.TableHead),
					createDescription().enclosedBy(EdbDoc.CT.TableBody)
					);
			
		}
	}
	
	/**
	 * 個々の論文の計算に使われる列
	 */
	private static ColumnDescription articleColumns[]={
			new ColumnDescription("論文","論文の諸元","EDB&Scopus",EdbDoc.TextAlign.Left),
			new ColumnDescription("Subject","分野．","EDB&Scopus",EdbDoc.TextAlign.Left),
			new ColumnDescription("Area","分野（細分類）．","EDB&Scopus",EdbDoc.TextAlign.Left),
			new ColumnDescription("論文数","論文数","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("国際","国際共著","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("SNIP","SNIP","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("CiteScore","CiteScore","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("SJR","ジャーナルランク","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("TC","被引用数","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("NTC","補正した被引用数","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","論文数","論文数(按分)．按分とは著者に含まれる本学教員数で割算した値．分野分類の場合には，分野数で按分された値．（以下同様）","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","国際","国際共著(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","SNIP","SNIP(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","CiteScore","CiteScore(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","SJR","ジャーナルランク(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","TC","被引用数(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","NTC","補正した被引用数(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("分野","Scopus の分野(Subject)の略称．（括弧内は按分なしのSNIP）","Scopus"),
			new ColumnDescription("Area","Scopus の分野細目(Area)．（括弧内は按分なしのSNIP）","Scopus")
	};

	/**
	 * One article's row: the summary row plus the article's identity. eid defaults to EdbEID.NULL
	 * and s_eoi to null; both are read only by createCells.
	 */
	static class RD_Article extends RD_Articles{
		EdbEID eid=EdbEID.NULL;
		Set<? extends EdbEIDHolder> s_eoi=null;
		
		RD_Article(){}
		/**
		 * Sums the article's figures at construction. If ErdArticle has no entry for e, the sums
		 * stay zero, but the citation cell is still drawn when eid is valid.
		 */
		RD_Article(EdbEID e,Set<? extends EdbEIDHolder> s){
			eid=e;
			s_eoi=s;
			
			var am=ErdArticle.get(eid);
			if(am!=null)accumulate(am);
		}
		
		/**
		 * Emits 19 cells to match articleColumns: citation, subject list and area list, then the
		 * 16 summary cells. Each branch pads to three leading cells. An invalid eid gives three
		 * empty cells, and a missing Scopus journal record gives the citation plus two empty
		 * cells.
		 */
		@Override
		EdbDoc.Container createCells(){
			var container=new EdbDoc.Container();
			if(eid.isValid()){
				// Formats the citation with the "STANDARD" print style as plain text; s_eoi is
				// handed to addEOI when present.
				var ep0=EdbPrint.getInstance(
						ErdCommon.erdMgr.getEDB(),"STANDARD",
						EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),PLAIN.class)
						);
				if(s_eoi!=null)ep0.addEOI(s_eoi);
				container.add(ep0.createContent(eid));
				
				var am=ErdArticle.get(eid);
				if(am!=null && am.jm_scopus!=null){
					var cell=EdbDoc.createCell();
					for(var id:am.jm_scopus.getSubjects()){
						ASJCSubject subject=ErdScopusSubject.getSubject(id);
						// Subject and area ids that ErdScopusSubject cannot resolve are skipped,
						// not shown as placeholders.
						if(subject==null)continue;
						cell.delimit(EdbDoc.Text.NewLine).add(
								ErdScopusSubject.createSubjectName(subject,"(Unknown)")
								);
					}
					container.add(cell);
					var cell1=EdbDoc.createCell();
					for(var id:am.jm_scopus.getSubjectAreas()){
						ASJCSubjectArea area=ErdScopusSubject.getSubjectArea(id);
						if(area==null)continue;
						cell1.delimit(EdbDoc.Text.NewLine).addText("○"+area.getName("(Unknown)"));
					}
					container.add(cell1);
				}else{
					container.add(EdbDoc.createCell());
					container.add(EdbDoc.createCell());
				}
			}else{
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
			}
			container.add(super.createCells());
			
			return container;
		}
	}
	
	/**
	 * Table of single articles; each T_ArticleList holds one RD_Article row.
	 */
	static class T_ArticleList extends ErdTable<RD_Article>{
		final RD_Article rowData=new RD_Article();
		@Override
		RD_Article getRD(){
			return rowData;
		}
		T_ArticleList(Type t,TColumns p){
			super(t,p,articleColumns);
		}
		/**
		 * copyFrom on RD_Articles copies only the sums and the SNIP maps, so eid and s_eoi are
		 * copied here separately. The s_eoi set is shared, not copied.
		 */
		T_ArticleList(Type t,TColumns p,RD_Article rd){
			this(t,p);
			rowData.copyFrom(rd);
			rowData.eid=rd.eid;
			rowData.s_eoi=rd.s_eoi;
		}
		/**
		 * Seeds the whole and distributed sums from two ArtSum values. eid stays NULL, so the row
		 * renders with three empty leading cells.
		 */
		T_ArticleList(Type t,TColumns p,ArtSum as1,ArtSum as2){
			this(t,p);
			rowData.notDist.copyFrom(as1);
			rowData.doDist.copyFrom(as2);
		}
		@Override
		ErdTable.T_ArticleList duplicate() {
			return new ErdTable.T_ArticleList(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Article rd) {
			rowData.accumulate(rd);
		}

	}
	
	/**
	 * 複数の論文のサマリーの計算に使われる列
	 */
	private static ColumnDescription articlesColumns[]={
			new ColumnDescription("論文数","論文数","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("国際","国際共著の論文数","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("ΣSNIP","SNIPの総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("ΣCiteScore","CiteScoreの総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("ΣSJR","ジャーナルランクの総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("ΣTC","被引用数の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("ΣNTC","補正した被引用数の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","論文数","論文数(按分)．按分とは著者に含まれる本学教員数で割算した値．分野分類の場合には，分野数で按分された値．（以下同様）","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","国際","国際共著の論文数(按分)","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","ΣSNIP","SNIP(按分)の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","ΣCiteScore","CiteScore(按分)の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","ΣSJR","ジャーナルランク(按分)の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","ΣTC","被引用数(按分)の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("按分","ΣNTC","補正した被引用数(按分)の総和","EDB&Scopus",EdbDoc.TextAlign.Right),
			new ColumnDescription("分野","Scopus の分野(Subject)の略称．（括弧内は按分なしのΣSNIP）","Scopus"),
			new ColumnDescription("Area","Scopus の分野細目(Area)．（括弧内は按分なしのΣSNIP）","Scopus")
	};

	/**
	 * Seven sums over articles, each article counted either whole (num 1) or split by author
	 * count. divideBy turns the sums into averages.
	 */
	static class ArtSum extends RowData<ArtSum>{
		double n_articles=0;
		double n_intl_articles=0;
		double m_snip=0;
		double m_citescore=0;
		double m_sjr=0;
		double tc=0;
		double ntc=0;
		@Override void copyFrom(ArtSum as){
			n_articles=as.n_articles;
			n_intl_articles=as.n_intl_articles;
			m_snip=as.m_snip;
			m_citescore=as.m_citescore;
			m_sjr=as.m_sjr;
			tc=as.tc;
			ntc=as.ntc;
		}
		ArtSum duplicate(){
			var as=new ArtSum();
			as.copyFrom(this);
			return as;
		}
		/**
		 * Adds 1/num of one article. Example: num 4, SNIP 2.0 and 10 citations add 0.25 articles,
		 * 0.5 SNIP and 2.5 citations. Journal metrics are added only when a Scopus journal record
		 * exists, and negative citation counts are skipped. Only the two listed collaboration
		 * codes raise n_intl_articles.
		 */
		void accumulate(ErdArticle am,int num){
			n_articles+=1.0/num;
			switch(am.collaboration.get()){
			case 309493:case 309552:// international
				n_intl_articles+=1.0/num;
				break;
			default:
			}
			if(am.jm_scopus!=null){
				m_snip+=am.jm_scopus.m_snip/num;
				m_citescore+=am.jm_scopus.m_citescore/num;
				m_sjr+=am.jm_scopus.m_sjr/num;
			}
			if(am.tc_scopus>=0)tc+=am.tc_scopus/num;
			if(am.ntc_scopus>=0)ntc+=am.ntc_scopus/num;
		}
		@Override void accumulate(ArtSum as){
			n_articles+=as.n_articles;
			n_intl_articles+=as.n_intl_articles;
			m_snip+=as.m_snip;
			m_citescore+=as.m_citescore;
			m_sjr+=as.m_sjr;
			tc+=as.tc;
			ntc+=as.ntc;
		}
		/**
		 * Seven right-aligned real cells in the order articles, international, SNIP, CiteScore,
		 * SJR, TC, NTC. This matches both the plain and the 按分 groups of articlesColumns.
		 */
		@Override EdbDoc.Container createCells(){
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(new EdbDoc.RealText(n_articles),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(n_intl_articles),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(m_snip),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(m_citescore),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(m_sjr),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(tc),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(ntc),
					EdbDoc.TextAlign.Right
					));
			
			return container;
		}
		/**
		 * Scales every field, counts included, by the same factor.
		 */
		@Override
		void divideBy(double num){
			n_articles/=num;
			n_intl_articles/=num;
			m_snip/=num;
			m_citescore/=num;
			m_sjr/=num;
			tc/=num;
			ntc/=num;
		}
	}
	
	/**
	 * Article summary row. notDist counts each article whole, and doDist splits it by author
	 * count. The two maps collect undivided SNIP per Scopus subject and per subject area.
	 */
	static class RD_Articles extends RowData<RD_Articles>{
		ArtSum notDist=new ArtSum();
		ArtSum doDist=new ArtSum();
		TreeMap<UTLFId,Double> subject_snip=new TreeMap<>();
		TreeMap<UTLFId,Double> area_snip=new TreeMap<>();
		
		RD_Articles(){}
		/**
		 * Keeps the given ArtSum objects themselves, so later accumulation into this row also
		 * changes the caller's objects.
		 */
		RD_Articles(ArtSum d1,ArtSum d2){
			notDist=d1;
			doDist=d2;
		}
		/**
		 * Sums every article in the set; ids unknown to ErdArticle are ignored, and an empty set
		 * leaves an empty row.
		 */
		RD_Articles(HashSet<EdbEID> s_eid){
			for(var e:s_eid){
				var am=ErdArticle.get(e);
				if(am!=null)accumulate(am);
			}
		}
		/**
		 * Like the previous constructor, but only articles whose Scopus subject list contains this
		 * subject are summed, so articles without a journal record are excluded.
		 */
		RD_Articles(HashSet<EdbEID> s_eid,ASJCSubject subject){
			UTLFId id=subject.getId();
			for(var e:s_eid){
				var am=ErdArticle.get(e);
				if(am==null)continue;
				
				if(am.jm_scopus!=null && am.jm_scopus.getSubjects().contains(id)){
					accumulate(am);
				}
			}
		}
		
		
		/**
		 * A row is empty when no article was counted whole; doDist and the maps are not consulted.
		 */
		@Override
		boolean isEmpty(){
			return notDist.n_articles==0;
		}
		
		/**
		 * Copies values into this row's own objects, so source and copy never share ArtSum
		 * instances or maps. clear() drops keys that rd lacks.
		 */
		@Override
		void copyFrom(RD_Articles rd) {
			notDist.copyFrom(rd.notDist);
			doDist.copyFrom(rd.doDist);
			subject_snip.clear();
			for(var id:rd.subject_snip.keySet()){
				subject_snip.put(id,rd.subject_snip.get(id));
			}
			area_snip.clear();
			for(var id:rd.area_snip.keySet()){
				area_snip.put(id,rd.area_snip.get(id));
			}
		}
		
		/**
		 * Example: an article with 3 authors, SNIP 1.5 and subjects X and Y adds 1 article and 1.5
		 * SNIP to notDist and 1/3 article and 0.5 SNIP to doDist. It also adds the full 1.5 to
		 * both subject_snip[X] and subject_snip[Y]. With no authors, doDist is left unchanged.
		 */
		void accumulate(ErdArticle am){
			notDist.accumulate(am,1);
			if(am.getAuthors().size()>0)
				doDist.accumulate(am,am.getAuthors().size());
			if(am.jm_scopus!=null){
				for(var id:am.jm_scopus.getSubjects()){
					double m_snip=am.jm_scopus.m_snip;
					var v=subject_snip.get(id);
					if(v!=null){
						m_snip+=v;
					}
					subject_snip.put(id, m_snip);
				}
				for(var id:am.jm_scopus.getSubjectAreas()){
					double m_snip=am.jm_scopus.m_snip;
					var v=area_snip.get(id);
					if(v!=null){
						m_snip+=v;
					}
					area_snip.put(id, m_snip);
				}
			}
		}
		/**
		 * Merges another row: the sums add field by field, and each map entry adds to an existing
		 * key or is inserted.
		 */
		@Override
		void accumulate(RD_Articles rd){
			notDist.accumulate(rd.notDist);
			doDist.accumulate(rd.doDist);
			for(var id:rd.subject_snip.keySet()){
				double m_snip=rd.subject_snip.get(id);
				var v=subject_snip.get(id);
				if(v!=null){
					m_snip+=v;
				}
				subject_snip.put(id, m_snip);
			}
			for(var id:rd.area_snip.keySet()){
				double m_snip=rd.area_snip.get(id);
				var v=area_snip.get(id);
				if(v!=null){
					m_snip+=v;
				}
				area_snip.put(id, m_snip);
			}
		}
		
		/**
		 * Only the two ArtSum objects are divided; the SNIP maps keep their totals.
		 */
		@Override
		void divideBy(double num){
			notDist.divideBy(num);
			doDist.divideBy(num);
		}

		/**
		 * Emits 16 cells to match articlesColumns: seven whole sums, seven distributed sums, then
		 * the subject and area cells. Map entries whose SNIP is exactly 0, and ids that
		 * ErdScopusSubject cannot resolve, are left out. Subjects are separated by line breaks and
		 * areas by commas, each followed by its summed SNIP formatted by textFromReal3g.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(notDist.createCells());
			container.add(doDist.createCells());
			var cell=EdbDoc.createCell(EdbDoc.TextAlign.Left);
			for(var id:subject_snip.keySet()){
				double snip=subject_snip.get(id);
				if(snip==0)continue;
				ASJCSubject subject=ErdScopusSubject.getSubject(id);
				if(subject==null)continue;
				cell.delimit(EdbDoc.Text.NewLine).addText("○"+
						subject.getName("(Unknown)")+" ("+TextUtility.textFromReal3g(3,snip)+")");
			}
			container.add(cell);
			var cell1=EdbDoc.createCell(EdbDoc.TextAlign.Left);
			for(var id:area_snip.keySet()){
				double snip=area_snip.get(id);
				if(snip==0)continue;
				ASJCSubjectArea area=ErdScopusSubject.getSubjectArea(id);
				if(area==null)continue;
				cell1.delimit(new EdbDoc.Text(", ")).addText("○"+
						area.getName("(Unknown)")+" ("+TextUtility.textFromReal3g(3,snip)+")");
			}
			container.add(cell1);
			
			return container;
		}
		
		/**
		 * Descending order. The first non-zero difference in SNIP, CiteScore, SJR, NTC, then TC
		 * decides, using the distributed sums when distributed is true and the whole sums
		 * otherwise. A negative difference returns 1, so larger values sort first. Full ties fall
		 * back to comparing toString() results.
		 */
		static Comparator<RD_Articles> createComparator(boolean distributed){
			if(distributed){
				return new Comparator<RD_Articles>(){
					@Override
					public int compare(RD_Articles d1, RD_Articles d2) {
						for(var v:new double[]{
							d1.doDist.m_snip-d2.doDist.m_snip,
							d1.doDist.m_citescore-d2.doDist.m_citescore,
							d1.doDist.m_sjr-d2.doDist.m_sjr,
							d1.doDist.ntc-d2.doDist.ntc,
							d1.doDist.tc-d2.doDist.tc
						}){
							if(v<0)return 1;
							if(v>0)return -1;
						}
						return d1.toString().compareTo(d2.toString());
					}
				};
			}
			return new Comparator<RD_Articles>(){
				@Override
				public int compare(RD_Articles d1, RD_Articles d2) {
					for(var v:new double[]{
						d1.notDist.m_snip-d2.notDist.m_snip,
						d1.notDist.m_citescore-d2.notDist.m_citescore,
						d1.notDist.m_sjr-d2.notDist.m_sjr,
						d1.notDist.ntc-d2.notDist.ntc,
						d1.notDist.tc-d2.notDist.tc
					}){
						if(v<0)return 1;
						if(v>0)return -1;
					}
					return d1.toString().compareTo(d2.toString());
				}
			};
		}
	}
	
	/**
	 * Summary table over many articles, one RD_Articles row per table.
	 */
	static class T_Articles extends ErdTable<RD_Articles>{
		final RD_Articles rowData=new RD_Articles();
		@Override
		RD_Articles getRD(){
			return rowData;
		}
		T_Articles(Type t,TColumns p){
			super(t,p,articlesColumns);
		}
		T_Articles(Type t,TColumns p,RD_Articles rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		T_Articles(Type t,TColumns p,ArtSum as1,ArtSum as2){
			this(t,p);
			rowData.notDist.copyFrom(as1);
			rowData.doDist.copyFrom(as2);
		}
		@Override
		ErdTable.T_Articles duplicate() {
			return new ErdTable.T_Articles(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Articles rd) {
			rowData.accumulate(rd);
		}

	}
	
	
	
	
	/**
	 * Five count columns, matching RD_Collaborator's fields one to one and in the same order.
	 */
	static ColumnDescription collaboratorColumns[]={
			new ColumnDescription("共著者数","共著者数．","EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("若手","若手の共著者数．","EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("シニア","シニアの共著者数．","EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("若手L","著者欄に左に現れた若手の共著者数．","EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("シニアL","著者欄に左に現れたシニアの共著者数．","EDB",EdbDoc.TextAlign.Right)
	};
	
	/**
	 * Collaborator counts; all five are copied, added, divided and shown in the order of
	 * collaboratorColumns.
	 */
	static class RD_Collaborator extends RowData<RD_Collaborator>{
		double t_collaborators=0;
		double t_youth=0;
		double t_senior=0;
		double t_youthL=0;//youth appearing to the left in the author list
		double t_seniorL=0;//senior appearing to the left in the author list
		
		@Override
		void copyFrom(RD_Collaborator rd){
			t_collaborators=rd.t_collaborators;
			t_youth=rd.t_youth;
			t_senior=rd.t_senior;
			t_youthL=rd.t_youthL;
			t_seniorL=rd.t_seniorL;
		}
		
		@Override
		void accumulate(RD_Collaborator rd){
			t_collaborators+=rd.t_collaborators;
			t_youth+=rd.t_youth;
			t_senior+=rd.t_senior;
			t_youthL+=rd.t_youthL;
			t_seniorL+=rd.t_seniorL;
		}
		
		@Override
		void divideBy(double num){
			t_collaborators/=num;
			t_youth/=num;
			t_senior/=num;
			t_youthL/=num;
			t_seniorL/=num;
		}

		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_collaborators),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_youth),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_senior),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_youthL),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_seniorL),
					EdbDoc.TextAlign.Right
					));
			
			return container;
		}

	}
	
	/**
	 * Collaborator table; accumulate adds another row's five counts into this table's row.
	 */
	static class T_Collaborator extends ErdTable<RD_Collaborator>{
		final RD_Collaborator rowData=new RD_Collaborator();
		@Override
		RD_Collaborator getRD(){
			return rowData;
		}
		T_Collaborator(Type t,TColumns p){
			super(t,p,collaboratorColumns);
		}
		T_Collaborator(Type t,TColumns p,RD_Collaborator rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_Collaborator duplicate() {
			return new ErdTable.T_Collaborator(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Collaborator rd) {
			rowData.accumulate(rd);
		}

	}
	
	
	/**
	 * Five headcount columns plus a 合計 column, which RD_Teacher computes when rendering rather
	 * than storing.
	 */
	static ColumnDescription teacherColumns[]={
		new ColumnDescription("教授","教授数(5.1現在)","EDB",EdbDoc.TextAlign.Right),
		new ColumnDescription("准教授","准教授数(5.1現在)","EDB",EdbDoc.TextAlign.Right),
		new ColumnDescription("講師","講師数(5.1現在)","EDB",EdbDoc.TextAlign.Right),
		new ColumnDescription("助教","助教数(5.1現在)","EDB",EdbDoc.TextAlign.Right),
		new ColumnDescription("その他","その他(5.1現在)","EDB",EdbDoc.TextAlign.Right),
		new ColumnDescription("合計","教員数(5.1現在)","EDB",EdbDoc.TextAlign.Right)
	};

	/**
	 * t_teacher1 to t_teacher5 line up with the first five teacherColumns.
	 */
	static class RD_Teacher extends RowData<RD_Teacher>{
		double t_teacher1=0;
		double t_teacher2=0;
		double t_teacher3=0;
		double t_teacher4=0;
		double t_teacher5=0;
		
		@Override
		void copyFrom(RD_Teacher rd){
			t_teacher1=rd.t_teacher1;
			t_teacher2=rd.t_teacher2;
			t_teacher3=rd.t_teacher3;
			t_teacher4=rd.t_teacher4;
			t_teacher5=rd.t_teacher5;
		}
		
		@Override
		void accumulate(RD_Teacher rd){
			t_teacher1+=rd.t_teacher1;
			t_teacher2+=rd.t_teacher2;
			t_teacher3+=rd.t_teacher3;
			t_teacher4+=rd.t_teacher4;
			t_teacher5+=rd.t_teacher5;
		}
		
		/**
		 * A num of zero or less leaves the counts unchanged.
		 */
		@Override
		void divideBy(double num){
			if(num>0){
				t_teacher1/=num;
				t_teacher2/=num;
				t_teacher3/=num;
				t_teacher4/=num;
				t_teacher5/=num;
			}
		}

		/**
		 * Six cells: the five counts and their sum. For example, 3, 2, 1, 4 and 0 give a total
		 * cell of 10.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_teacher1),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_teacher2),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_teacher3),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_teacher4),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_teacher5),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(
					t_teacher1+t_teacher2+t_teacher3+t_teacher4+t_teacher5
					),EdbDoc.TextAlign.Right
					));
			
			return container;
		}
		
		/**
		 * Descending by t_teacher1, then t_teacher2 through t_teacher5; ties use toString().
		 */
		static Comparator<RD_Teacher> createComparator(){
			return new Comparator<RD_Teacher>(){
				@Override
				public int compare(RD_Teacher d1, RD_Teacher d2) {
					for(var v:new double[]{
							d1.t_teacher1-d2.t_teacher1,
							d1.t_teacher2-d2.t_teacher2,
							d1.t_teacher3-d2.t_teacher3,
							d1.t_teacher4-d2.t_teacher4,
							d1.t_teacher5-d2.t_teacher5
					}){
						if(v<0)return 1;
						if(v>0)return -1;
					}
					return d1.toString().compareTo(d2.toString());
				}
			};
		}
	}
	
	static class T_Teacher extends ErdTable<RD_Teacher>{
		final RD_Teacher rowData=new RD_Teacher();
		@Override
		RD_Teacher getRD(){
			return rowData;
		}
		T_Teacher(Type t,TColumns p){
			super(t,p,teacherColumns);
		}
		T_Teacher(Type t,TColumns p,RD_Teacher rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_Teacher duplicate() {
			return new ErdTable.T_Teacher(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Teacher rd) {
			rowData.accumulate(rd);
		}
	}
	
	static ColumnDescription teachingColumns[]={
		new ColumnDescription("履修登録数","履修登録をしている学生数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位数","単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位人","単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位数","按分した単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位人","按分した単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right)
	};

	/**
	 * Teaching load: students registered, credits, and credits times students, each whole and
	 * distributed, with regular and non-regular splits.
	 */
	static class RD_Teaching extends RowData<RD_Teaching>{
		double t_takers=0;// regular + non-regular students
		double t_takers_r=0;//regular students
		double t_takers_nr=0;//non-regular students
		double t_credits=0;//no distribution
		double t_creditsD=0;//distributed
		double t_credittakers=0;//no distribution
		double t_credittakers_r=0;
		double t_credittakers_nr=0;
		double t_credittakersD=0;//distributed
		double t_credittakersD_r=0;
		double t_credittakersD_nr=0;
		
		@Override
		void copyFrom(RD_Teaching rd){
			t_takers=rd.t_takers;
			t_takers_r=rd.t_takers_r;
			t_takers_nr=rd.t_takers_nr;
			t_credits=rd.t_credits;
			t_credittakers=rd.t_credittakers;
			t_credittakers_r=rd.t_credittakers_r;
			t_credittakers_nr=rd.t_credittakers_nr;
			t_creditsD=rd.t_creditsD;
			t_credittakersD=rd.t_credittakersD;
			t_credittakersD_r=rd.t_credittakersD_r;
			t_credittakersD_nr=rd.t_credittakersD_nr;
		}
		
		@Override
		void accumulate(RD_Teaching rd){
			t_takers+=rd.t_takers;
			t_takers_r+=rd.t_takers_r;
			t_takers_nr+=rd.t_takers_nr;
			t_credits+=rd.t_credits;
			t_credittakers+=rd.t_credittakers;
			t_credittakers_r+=rd.t_credittakers_r;
			t_credittakers_nr+=rd.t_credittakers_nr;
			t_creditsD+=rd.t_creditsD;
			t_credittakersD+=rd.t_credittakersD;
			t_credittakersD_r+=rd.t_credittakersD_r;
			t_credittakersD_nr+=rd.t_credittakersD_nr;
		}
		
		/**
		 * For num above zero, all eleven fields are divided. Otherwise the credit and
		 * credits-times-students fields are zeroed, while the three student counts keep their
		 * values.
		 */
		@Override
		void divideBy(double num){
			if(num>0){
				t_takers/=num;
				t_takers_r/=num;
				t_takers_nr/=num;
				t_credits/=num;
				t_creditsD/=num;
				t_credittakers/=num;
				t_credittakers_r/=num;
				t_credittakers_nr/=num;
				t_credittakersD/=num;
				t_credittakersD_r/=num;
				t_credittakersD_nr/=num;
			}else{
				t_credits=0;
				t_creditsD=0;
				t_credittakers=0;
				t_credittakers_r=0;
				t_credittakers_nr=0;
				t_credittakersD=0;
				t_credittakersD_r=0;
				t_credittakersD_nr=0;
			}
		}

		/**
		 * Only five of the eleven fields are shown, matching teachingColumns. The regular and
		 * non-regular splits appear only in the RD_Lecture_TELVABEX layout.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_takers),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_credits),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_credittakers),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_creditsD),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_credittakersD),
					EdbDoc.TextAlign.Right
					));
			
			return container;
		}
		
		/**
		 * Descending by distributed credits times students, then whole credits times students,
		 * distributed credits, whole credits and students; ties use toString().
		 */
		static Comparator<RD_Teaching> createComparator(){
			return new Comparator<RD_Teaching>(){
				@Override
				public int compare(RD_Teaching d1, RD_Teaching d2) {
					for(var v:new double[]{
							d1.t_credittakersD-d2.t_credittakersD,
							d1.t_credittakers-d2.t_credittakers,
							d1.t_creditsD-d2.t_creditsD,
							d1.t_credits-d2.t_credits,
							d1.t_takers-d2.t_takers,
					}){
						if(v<0)return 1;
						if(v>0)return -1;
					}
					return d1.toString().compareTo(d2.toString());
				}
			};
		}

	}
	
	/**
	 * Teaching table; accumulate adds all eleven numeric fields of another row.
	 */
	static class T_Teaching extends ErdTable<RD_Teaching>{
		final RD_Teaching rowData=new RD_Teaching();
		@Override
		RD_Teaching getRD(){
			return rowData;
		}
		T_Teaching(Type t,TColumns p){
			super(t,p,teachingColumns);
		}
		T_Teaching(Type t,TColumns p,RD_Teaching rd){
			this(t,p);
			rowData.copyFrom(rd);
		}

		@Override
		ErdTable.T_Teaching duplicate() {
			return new ErdTable.T_Teaching(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Teaching rd) {
			rowData.accumulate(rd);
		}

	}
	

	
	
	private static ColumnDescription lectureColumns[]={
		new ColumnDescription("学期","学期．","教務システム"),
		new ColumnDescription("コース","コース．","教務システム"),
		new ColumnDescription("科目ID","科目ID．","教務システム"),
		new ColumnDescription("時間割コード","時間割コード．","教務システム"),
		new ColumnDescription("授業名","授業の名称．","教務システム"),
		new ColumnDescription("期間","開講期間．","教務システム"),
		new ColumnDescription("担当教員","担当教員．","教務システム"),
		new ColumnDescription("クラス","クラス．","教務システム"),
		new ColumnDescription("開講","開講時間","教務システム"),
		new ColumnDescription("履修登録数","履修登録をしている学生数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位数","単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位人","単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位数","按分した単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位人","按分した単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right)
	};

	/**
	 * One lecture row: text identifiers in front of the inherited teaching figures. accumulate is
	 * inherited, so merging lectures adds only the numbers and keeps this row's text.
	 */
	static class RD_Lecture extends RD_Teaching{
		String c_term;
		String c_faculty;
		String c_department;
		String c_division;
		String c_course;
		String c_subject;
		String c_timetable;
		String c_name;
		String c_period;
		String c_teachers;
		int n_teachers;
		String c_class;
		String c_tt_list;
		
		/**
		 * This is an overload, not an override of copyFrom(RD_Teaching), because the parameter
		 * type differs. Callers that hold an RD_Teaching reference copy only the numeric fields.
		 */
		void copyFrom(RD_Lecture rd) {
			c_term=rd.c_term;
			c_faculty=rd.c_faculty;
			c_department=rd.c_department;
			c_division=rd.c_division;
			c_course=rd.c_course;
			c_subject=rd.c_subject;
			c_timetable=rd.c_timetable;
			c_name=rd.c_name;
			c_period=rd.c_period;
			c_teachers=rd.c_teachers;
			n_teachers=rd.n_teachers;
			c_class=rd.c_class;
			c_tt_list=rd.c_tt_list;
			// The numeric fields are copied last, through RD_Teaching.copyFrom.
			super.copyFrom(rd);
		}

		/**
		 * Emits 14 cells to match lectureColumns: nine text cells, then RD_Teaching's five numeric
		 * cells. c_faculty, c_department, c_division and n_teachers are not shown in this layout.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(c_term));
			container.add(EdbDoc.createCell(c_course));
			container.add(EdbDoc.createCell(c_subject));
			container.add(EdbDoc.createCell(c_timetable));
			container.add(EdbDoc.createCell(c_name));
			container.add(EdbDoc.createCell(c_period));
			container.add(EdbDoc.createCell(c_teachers));
			container.add(EdbDoc.createCell(c_class));
			// c_tt_list fills the "開講" column. c_subject fills the third column, which is labelled
			// "科目ID".
			container.add(EdbDoc.createCell(c_tt_list));
			container.add(super.createCells());
			return container;
		}

	}
	
	/**
	 * Lecture table, one RD_Lecture row per table.
	 */
	static class T_Lecture extends ErdTable<RD_Lecture>{
		final RD_Lecture rowData=new RD_Lecture();
		@Override
		RD_Lecture getRD(){
			return rowData;
		}
		T_Lecture(Type t,TColumns p){
			super(t,p,lectureColumns);
		}
		/**
		 * rd's static type selects the RD_Lecture overload of copyFrom, so the text fields are
		 * copied as well as the numbers.
		 */
		T_Lecture(Type t,TColumns p,RD_Lecture rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_Lecture duplicate() {
			return new ErdTable.T_Lecture(type,prefixColumns,rowData);
		}
		/**
		 * Resolves to RD_Teaching.accumulate, so only the numeric fields are added.
		 */
		@Override
		void accumulate(RD_Lecture rd) {
			rowData.accumulate(rd);
		}

	}

	/**
	 * Extended lecture layout: 16 leading columns, some under an upper heading, followed by the 14
	 * columns of lectureColumns with several headings renamed.
	 */
	private static ColumnDescription lectureColumns_TELVABEX[]={
		new ColumnDescription("言語区分","","？？？？？"),
		new ColumnDescription("開講部局名","","？？？？？"),
		new ColumnDescription("開講学科名","","？？？？？"),
		new ColumnDescription("開講コース名","","？？？？？"),
		new ColumnDescription("授業形態","","？？？？？"),
		new ColumnDescription("担当区分（主・副）","","？？？？？"),
		new ColumnDescription("担当教員数","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("総実施回数","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("1回当たり時間数","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("担当回数","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("総担当回数","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("受講生数","正規生","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("受講生数","非正規生","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("credit","正規生","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("credit","非正規生","","？？？？？",EdbDoc.TextAlign.Right),
		new ColumnDescription("備考","","？？？？？"),

		new ColumnDescription("学期","学期．","教務システム"),
		new ColumnDescription("科目区分","コース．","教務システム"),
		new ColumnDescription("科目ID","科目ID．","教務システム"),
		new ColumnDescription("講義ID","時間割コード．","教務システム"),
		new ColumnDescription("開講科目名","授業の名称．","教務システム"),
		new ColumnDescription("開講区分","開講期間．","教務システム"),
		new ColumnDescription("担当教員","担当教員．","教務システム"),
		new ColumnDescription("クラス","クラス．","教務システム"),
		new ColumnDescription("開講","開講時間","教務システム"),
		new ColumnDescription("履修登録数","履修登録をしている学生数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位数","単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("単位人","単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位数","按分した単位数．","教務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("按分","単位人","按分した単位数×履修登録数","教務システム",EdbDoc.TextAlign.Right)
	};

	/**
	 * Passes rd on to RD_Lecture.copyFrom(RD_Lecture), so both text and numbers come across.
	 */
	static class RD_Lecture_TELVABEX extends RD_Lecture{
		void copyFrom(RD_Lecture_TELVABEX rd) {
			super.copyFrom(rd);
		}

		/**
		 * Filled slots among the 16 leading cells: 2 to 4 hold faculty, department and division; 7
		 * holds the teacher count; 12 to 15 hold regular and non-regular students, then regular
		 * and non-regular distributed credits times students.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			// The empty cells keep the row aligned with the first 16 columns of
			// lectureColumns_TELVABEX. After them, the regular lecture cells follow.
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell(c_faculty));
			container.add(EdbDoc.createCell(c_department));
			container.add(EdbDoc.createCell(c_division));
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell(new EdbDoc.IntegerText(n_teachers)));
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_takers_r)));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_takers_nr)));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_credittakersD_r)));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(t_credittakersD_nr)));
			container.add(EdbDoc.createCell());
			container.add(super.createCells());
			return container;
		}
	}
	
	/**
	 * Extended lecture table; its 30 columns are matched by RD_Lecture_TELVABEX.createCells.
	 */
	static class T_Lecture_TELVABEX extends ErdTable<RD_Lecture_TELVABEX>{
		final RD_Lecture_TELVABEX rowData=new RD_Lecture_TELVABEX();
		@Override
		RD_Lecture_TELVABEX getRD(){
			return rowData;
		}
		T_Lecture_TELVABEX(Type t,TColumns p){
			super(t,p,lectureColumns_TELVABEX);
		}
		T_Lecture_TELVABEX(Type t,TColumns p,RD_Lecture_TELVABEX rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_Lecture_TELVABEX duplicate() {
			return new ErdTable.T_Lecture_TELVABEX(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Lecture_TELVABEX rd) {
			rowData.accumulate(rd);
		}

	}
	
	
	
	
	/**
	 * Twelve columns: count and amount for five fund categories, then totals. The descriptions
	 * embed ErdCommon.ErdBudgetYears_String when the class is initialised.
	 */
	private static ColumnDescription incomeColumns[]={
		new ColumnDescription("科研","件数","科学研究費補助金("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("科研","金額","科学研究費補助金("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("受託","件数","受託研究("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("受託","金額","受託研究("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("共同","件数","共同研究("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("共同","金額","共同研究("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("寄附","件数","奨学寄附金("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("寄附","金額","奨学寄附金("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("その他","件数","その他の外部資金("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("その他","金額","その他の外部資金("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("合計","件数","外部資金("+ErdCommon.ErdBudgetYears_String+")の件数","財務システム",EdbDoc.TextAlign.Right),
		new ColumnDescription("合計","金額","外部資金("+ErdCommon.ErdBudgetYears_String+")の金額（千円）","財務システム",EdbDoc.TextAlign.Right)
	};

	/**
	 * External funding per category, each held as a BudgetTotal with a count and an amount.
	 */
	static class RD_Income extends RowData<RD_Income>{
		ErdBudget.BudgetTotal gasr=new ErdBudget.BudgetTotal();
		ErdBudget.BudgetTotal contract=new ErdBudget.BudgetTotal();
		ErdBudget.BudgetTotal collaboration=new ErdBudget.BudgetTotal();
		ErdBudget.BudgetTotal donation=new ErdBudget.BudgetTotal();
		ErdBudget.BudgetTotal etc=new ErdBudget.BudgetTotal();
		
		/**
		 * Replaces each BudgetTotal with a duplicate, so this row never shares totals with rd.
		 */
		@Override
		void copyFrom(RD_Income rd){
			gasr=rd.gasr.duplicate();
			contract=rd.contract.duplicate();
			collaboration=rd.collaboration.duplicate();
			donation=rd.donation.duplicate();
			etc=rd.etc.duplicate();
		}
		RD_Income duplicate(){
			var r=new RD_Income();
			r.copyFrom(this);
			return r;
		}
		
		@Override
		void accumulate(RD_Income r){
			gasr.accumulate(r.gasr);
			contract.accumulate(r.contract);
			collaboration.accumulate(r.collaboration);
			donation.accumulate(r.donation);
			etc.accumulate(r.etc);
		}
		
		/**
		 * Divides the count and the amount of all five categories in place.
		 */
		@Override
		void divideBy(double num){
			for(var bt: new ErdBudget.BudgetTotal[]{gasr,contract,collaboration,donation,etc}){
				bt.count/=num;
				bt.amount/=num;
			}
		}

		/**
		 * Emits 12 cells: each category's count and amount/1000, then the summed count and the
		 * summed amount/1000. Example: amounts of 2,000,000 and 500,000 show as 2000 and 500, with
		 * a total of 2500, matching the thousand-yen unit in the column descriptions.
		 */
		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			double count=0,amount=0;
			for(var bt: new ErdBudget.BudgetTotal[]{gasr,contract,collaboration,donation,etc}){
				container.add(EdbDoc.createCell(new EdbDoc.RealText(bt.count),
						EdbDoc.TextAlign.Right
					));
				container.add(EdbDoc.createCell(new EdbDoc.RealText(bt.amount/1000.0),
						EdbDoc.TextAlign.Right
					));
				count+=bt.count;
				amount+=bt.amount;
			}
			container.add(EdbDoc.createCell(new EdbDoc.RealText(count),
					EdbDoc.TextAlign.Right
				));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(amount/1000.0),
					EdbDoc.TextAlign.Right
				));
			
			return container;
		}

		
		/**
		 * A fresh sum of the five categories, recomputed on every call by isEmpty and the
		 * comparator.
		 */
		private ErdBudget.BudgetTotal getTotal(){
			var total=new ErdBudget.BudgetTotal();
			for(var bt: new ErdBudget.BudgetTotal[]{gasr,contract,collaboration,donation,etc}){
				total.count+=bt.count;
				total.amount+=bt.amount;
			}
			return total;
		}
		
		@Override
		boolean isEmpty(){
			var total=getTotal();
			return total.count==0 && total.amount==0;
		}
		/**
		 * Descending by total amount; equal totals use toString().
		 */
		static Comparator<RD_Income> createComparator(){
			return new Comparator<RD_Income>(){
				@Override
				public int compare(RD_Income d1, RD_Income d2) {
					double v=d1.getTotal().amount-d2.getTotal().amount;
						if(v<0)return 1;
						if(v>0)return -1;
						return d1.toString().compareTo(d2.toString());
					}
				};
			}
		
	}
	
	/**
	 * Income table, one RD_Income row per table.
	 */
	static class T_Income extends ErdTable<RD_Income>{
		final RD_Income rowData=new RD_Income();
		@Override
		RD_Income getRD(){
			return rowData;
		}
		T_Income(Type t,TColumns p){
			super(t,p,incomeColumns);
		}
		T_Income(Type t,TColumns p,RD_Income rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_Income duplicate() {
			return new ErdTable.T_Income(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_Income rd) {
			rowData.accumulate(rd);
		}

	}
	
	
	
	
	
	/**
	 * The first three columns come from RD_LeadingStudent.r1, and the columns ending in 2 come
	 * from r2.
	 */
	private static ColumnDescription leadingStudentColumns[]={
			new ColumnDescription("学士","指導した学部の学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right),
			new ColumnDescription("修士","指導した修士課程(博士前期課程)の学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right),
			new ColumnDescription("博士","指導した博士課程(博士後期課程)の学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right),
			new ColumnDescription("学士2","論文共著者で合計した指導した学部の学生数(過去5年間)．","教務システム&EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("修士2","論文共著者で合計した指導した修士課程(博士前期課程)の学生数(過去5年間)．","教務システム&EDB",EdbDoc.TextAlign.Right),
			new ColumnDescription("博士2","論文共著者で合計した指導した博士課程(博士後期課程)の学生数(過去5年間)．","教務システム&EDB",EdbDoc.TextAlign.Right)
		};

	/**
	 * Bachelor, master and doctor counts, shown as three right-aligned cells; used by both student
	 * tables.
	 */
	static class StudentBMD extends RowData<StudentBMD>{
		double bachelors=0;
		double masters=0;
		double doctors=0;
		
		@Override
		void copyFrom(StudentBMD rd){
			bachelors=rd.bachelors;
			masters=rd.masters;
			doctors=rd.doctors;
		}
		
		@Override
		void accumulate(StudentBMD rd){
			bachelors+=rd.bachelors;
			masters+=rd.masters;
			doctors+=rd.doctors;
		}
		
		@Override
		void divideBy(double num){
			bachelors/=num;
			masters/=num;
			doctors/=num;
		}

		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(EdbDoc.createCell(new EdbDoc.RealText(bachelors),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(masters),
					EdbDoc.TextAlign.Right
					));
			container.add(EdbDoc.createCell(new EdbDoc.RealText(doctors),
					EdbDoc.TextAlign.Right
					));
			
			return container;
		}

	}
	
	/**
	 * Two StudentBMD counters, emitted r1 then r2, giving the six cells of leadingStudentColumns.
	 */
	static class RD_LeadingStudent extends RowData<RD_LeadingStudent>{
		StudentBMD r1=new StudentBMD();
		StudentBMD r2=new StudentBMD();
		
		@Override
		void copyFrom(RD_LeadingStudent rd) {
			r1.copyFrom(rd.r1);
			r2.copyFrom(rd.r2);
		}

		@Override
		void accumulate(RD_LeadingStudent rd) {
			r1.accumulate(rd.r1);
			r2.accumulate(rd.r2);
		}

		@Override
		void divideBy(double num) {
			r1.divideBy(num);
			r2.divideBy(num);
		}

		@Override
		EdbDoc.Container createCells() {
			var container=new EdbDoc.Container();
			container.add(r1.createCells());
			container.add(r2.createCells());
			
			return container;
		}

	}
	
	/**
	 * Leading-student table; accumulate adds both counters of another row.
	 */
	static class T_LeadingStudent extends ErdTable<RD_LeadingStudent>{
		final RD_LeadingStudent rowData=new RD_LeadingStudent();
		@Override
		RD_LeadingStudent getRD(){
			return rowData;
		}
		T_LeadingStudent(Type t,TColumns p){
			super(t,p,leadingStudentColumns);
		}
		T_LeadingStudent(Type t,TColumns p,RD_LeadingStudent rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_LeadingStudent duplicate() {
			return new ErdTable.T_LeadingStudent(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_LeadingStudent rd) {
			rowData.accumulate(rd);
		}

	}
	
	
	
	private static ColumnDescription foreignStudentColumns[]={
			new ColumnDescription("学士","指導した学部の留学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right),
			new ColumnDescription("修士","指導した修士課程(博士前期課程)の留学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right),
			new ColumnDescription("博士","指導した博士課程(博士後期課程)の留学生数(過去5年間)．","教務システム",EdbDoc.TextAlign.Right)
		};

	/**
	 * Same fields as StudentBMD, as a separate type so T_ForeignStudent has its own row type for
	 * the three foreignStudentColumns.
	 */
	static class RD_ForeignStudent extends StudentBMD{}
	
	/**
	 * Foreign-student table; its three columns line up with StudentBMD's three cells.
	 */
	static class T_ForeignStudent extends ErdTable<RD_ForeignStudent>{
		final RD_ForeignStudent rowData=new RD_ForeignStudent();
		@Override
		RD_ForeignStudent getRD(){
			return rowData;
		}
		T_ForeignStudent(Type t,TColumns p){
			super(t,p,foreignStudentColumns);
		}
		T_ForeignStudent(Type t,TColumns p,RD_ForeignStudent rd){
			this(t,p);
			rowData.copyFrom(rd);
		}
		@Override
		ErdTable.T_ForeignStudent duplicate() {
			return new ErdTable.T_ForeignStudent(type,prefixColumns,rowData);
		}
		@Override
		void accumulate(RD_ForeignStudent rd) {
			rowData.accumulate(rd);
		}
	}
	
	
	/**
	 * Supplies the leading cells of a row. link and anc are what createCells passes, either a page
	 * name or rd.link and rd.anchor. Implementations may ignore them, as PrefixNumbering does.
	 */
	interface DataProvider{
		EdbDoc.Container createTablePrefix(String link,String anc);
	}
	
}
