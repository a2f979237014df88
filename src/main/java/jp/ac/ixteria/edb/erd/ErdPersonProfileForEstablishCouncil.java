/*
 * Builds a three-part DOCX form for one person from their database records: a résumé (履歴書), an
 * education and research achievements sheet (教育研究業績書), and a planned-courses sheet (担当予定授業科目). The
 * constructor copies the person's names, sex and birthdate once and keeps a reference date for
 * computing age. execute opens an inner ProfileSheet that writes to a temporary file through an
 * EdbPrint, prints three divisions in order, and renames the file to "<name>.docx" when closed.
 * The row builders return table-row containers whose cells are styled from CellStyle key sets,
 * with red for values to be filled in, blue for fixed figures and black for labels. After the
 * first run, later calls copy the first result instead of rebuilding it.
 */
package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.logistics.kaken.GrantAward.GA_Member;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.TableWidth;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.DOCX;
import jp.ac.ixteria.edb.erd.ErdCommon.ErdLectureFacultyToName;
import jp.ac.ixteria.edb.erd.ErdPerson.WorkHistory;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * Holds one person's snapshot plus the state of the current and first generation; one instance
 * produces one document, possibly copied to several destinations.
 */
class ErdPersonProfileForEstablishCouncil {

	/**
	 * Database used to resolve EIDs into tuples, articles and captions.
	 */
	EDB edb;
	/**
	 * Reference date against which the printed age is computed; it must be non-null whenever the
	 * birthdate is usable.
	 */
	EdbDate establishDate;
	/**
	 * Source of all history, activity, prize, study, work and teaching data read during
	 * generation.
	 */
	ErdPerson erd_person;
	String name_ja;
	String name_pr;
	String sexString;
	EdbDate birthdate;
	/**
	 * Name, reading, sex and birthdate are read here once, so execute prints the values as they
	 * were when the object was built.
	 */
	ErdPersonProfileForEstablishCouncil(EDB ec,ErdPerson p,EdbDate d){
		edb=ec;
		erd_person=p;
		name_ja=erd_person.getNameJapanese();
		name_pr=erd_person.getNamePronounce();
		sexString=erd_person.getSexString();
		birthdate=erd_person.getBirthdate();
		establishDate=d;
	}

	/**
	 * プロファイル文字列生成
	 */
	class ProfileSheet {
		/**
		 * Base path without extension; the temp file and the final file both derive from it.
		 */
		File file;
		File tmpfile_wp;
		PrintStream ps_wp;
		ProfileDOCX profileWP;
		EdbPrint ep_wp;
		/**
		 * Must run before ep_wp or profileWP is used; it creates "<f>.docx.tmp", opens it for
		 * printing and wraps a ProfileDOCX writer in an EdbDoc and then an EdbPrint with the
		 * "STANDARD" setting.
		 */
		void open(File f) throws IOException {
			file=f;
			tmpfile_wp=new File(file+".docx.tmp");
			ps_wp=EdbFile.openForPrint(tmpfile_wp);
			profileWP=new ProfileDOCX(9.0,false);
			ep_wp=EdbPrint.getInstance(edb,"STANDARD",EdbDoc.getInstance(edb,profileWP,ps_wp));
		}
		/**
		 * Closes the stream before renaming so the ".docx" name only appears once all output has
		 * been written to the ".tmp" file.
		 */
		void close() throws IOException {
			ps_wp.close();
			tmpfile_wp.renameTo(new File(file+".docx"));
		}
		/**
		 * Shared zero-width border, used both as a table attribute and for cells styled with
		 * CS_BORDER_NONE.
		 */
		Attribute NoBorder=new DOCX.CellBorder(0.0,null);
		/**
		 * A one-space paragraph with line height 4.0, added after a table as a small vertical gap;
		 * ThinLine1p is the same with height 1.0.
		 */
		Container ThinLine=new Container(EdbDoc.createParagraph(new DOCX.LineHeight(4.0)).add(EdbDoc.Text.Space));
		Container ThinLine1p=new Container(EdbDoc.createParagraph(new DOCX.LineHeight(1.0)).add(EdbDoc.Text.Space));
		/**
		 * Turns a CellStyle key set into DOCX cell attributes in four independent groups: border,
		 * font size, scaling and wrapping, and alignment. Within the border group the chain stops
		 * at the first matching key in the order written, so a set holding both CS_BORDER_T and
		 * CS_BORDER_ALL gets only a top border. CS_FONT_VERYLARGE is not checked here and falls to
		 * 100%.
		 */
		void setCellStyle(Container cell,CellStyle cstyle){
			if(cstyle.s_wp_style.contains(CS_BORDER_NONE))
				cell.add(NoBorder);
			else if(cstyle.s_wp_style.contains(CS_BORDER_T))
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.TOP,1.0));
			else if(cstyle.s_wp_style.contains(CS_BORDER_B))
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.BOTTOM,1.0));
			else if(cstyle.s_wp_style.contains(CS_BORDER_TB)){
				// Combined keys add one border per side; each side is width 1.0.
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.TOP,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.BOTTOM,1.0));
			}
			else if(cstyle.s_wp_style.contains(CS_BORDER_L))
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.LEFT,1.0));
			else if(cstyle.s_wp_style.contains(CS_BORDER_R))
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.RIGHT,1.0));
			else if(cstyle.s_wp_style.contains(CS_BORDER_LR)){
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.LEFT,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.RIGHT,1.0));
			}
			else if(cstyle.s_wp_style.contains(CS_BORDER_TLR)){
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.TOP,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.LEFT,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.RIGHT,1.0));
			}
			else if(cstyle.s_wp_style.contains(CS_BORDER_BLR)){
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.BOTTOM,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.LEFT,1.0));
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.RIGHT,1.0));
			}
			else if(cstyle.s_wp_style.contains(CS_BORDER_ALL))
				cell.add(new DOCX.CellBorder(EdbDoc.DIRECTION.ALL,1.0));
			// Large wins over small when both keys are present; with neither, 100% is added
			// explicitly so every styled cell carries a size.
			if(cstyle.s_wp_style.contains(CS_FONT_LARGE)){
				cell.add(EdbDoc.TextSize.p110);
			}
			else if(cstyle.s_wp_style.contains(CS_FONT_SMALL)){
				cell.add(EdbDoc.TextSize.p90);
			}
			else{
				cell.add(EdbDoc.TextSize.p100);
			}
			// Independent of the size keys, so a small cell can also be squeezed to 0.9 scale, as
			// the number and date cells in createProfileWork are.
			if(cstyle.s_wp_style.contains(CS_COLLAPSE90)){
				cell.add(new DOCX.TextScale(0.9));
			}
			// The key adds a DOCX.WordWrapped attribute constructed with false.
			if(cstyle.s_wp_style.contains(CS_WORDWRAPPED)){
				cell.add(new DOCX.WordWrapped(false));
			}
			// Horizontal precedence is center, right, justified, then left; CS_LEFT is never
			// tested, so it has the same effect as giving no horizontal key.
			if(cstyle.s_wp_style.contains(CS_CENTER))
				cell.add(EdbDoc.CellAlign.Center);
			else if(cstyle.s_wp_style.contains(CS_RIGHT))
				cell.add(EdbDoc.CellAlign.Right);
			else if(cstyle.s_wp_style.contains(CS_JUSTIFIED))
				cell.add(EdbDoc.CellAlign.Both);
			else
				cell.add(EdbDoc.CellAlign.Left);
			// Vertical precedence is middle, bottom, then top as the fallback; CS_TOP likewise
			// behaves like giving no vertical key.
			if(cstyle.s_wp_style.contains(CS_MIDDLE))
				cell.add(EdbDoc.CellAlign.Middle);
			else if(cstyle.s_wp_style.contains(CS_BOTTOM))
				cell.add(EdbDoc.CellAlign.Bottom);
			else
				cell.add(EdbDoc.CellAlign.Top);
		}
		/**
		 * Variant for prebuilt content such as mixed text and underlined names. It colours the
		 * content by the text key (blue for CS_TEXT_FIX, red for CS_TEXT_INPUT, black otherwise)
		 * before adding it. With a null style the cell gets no attributes and the content keeps
		 * its own colour.
		 */
		Content createProfileCell(int rows,int cols,CellStyle cstyle,Content con){
			Container cell=EdbDoc.createCell(rows,cols);
			// Style attributes go onto the cell before the content is added.
			if(cstyle!=null) setCellStyle(cell,cstyle);
			// fgc returns the coloured content, so the result is reassigned to con and the
			// original is not added.
			if(cstyle!=null){
				if(cstyle.s_wp_style.contains(CS_TEXT_FIX))
					con=con.fgc(0x0000FF);
				else if(cstyle.s_wp_style.contains(CS_TEXT_INPUT))
					con=con.fgc(0xFF0000);
				else
					con=con.fgc(0x000000);
			}
			// Only one content item goes into the cell; callers that need several pieces pass a
			// Container.
			cell.add(con);
			return cell;
		}
		/**
		 * Text variant used for almost every cell. With CS_FONT_VERYLARGE it skips the colour step
		 * and attaches 180% size, bold weight and line height 18 instead, which is how the large
		 * sheet titles are made; otherwise it colours exactly as the content variant does.
		 */
		Content createProfileCell(int rows,int cols,CharSequence text,CellStyle cstyle){
			Container cell=EdbDoc.createCell(rows,cols);
			if(cstyle!=null) setCellStyle(cell,cstyle);
			// The very-large check runs after setCellStyle, which has already given this cell 100%
			// size, so both size settings are present.
			if(cstyle!=null && cstyle.s_wp_style.contains(CS_FONT_VERYLARGE))
				cell.add(new Text(text)).add(new TextSize("180%"),EdbDoc.TextWeight.Bold,new DOCX.LineHeight(18));
			else{
				Content con=new Text(text);
				if(cstyle!=null){
					if(cstyle.s_wp_style.contains(CS_TEXT_FIX))
						con=con.fgc(0x0000FF);
					else if(cstyle.s_wp_style.contains(CS_TEXT_INPUT))
						con=con.fgc(0xFF0000);
					else
						con=con.fgc(0x000000);
				}
				cell.add(con);
			}
			return cell;
		}
		/**
		 * Builds a thin spacer row of height 3.0 with one empty cell per entry, each spanning that
		 * many columns. For example {4,1,2} yields three cells covering 7 columns, so the vertical
		 * borders line up with the 7-column table above and below.
		 */
		Content createProfileRowSpace(int[] cols,CellStyle style){
			Container row=EdbDoc.createTableRow(new DOCX.RowHeight(3.0));
			for(int col:cols)
				row.add(createProfileCell(1,col,"",style));
			return row;
		}
	}

	/**
	 * Unordered set of style keys: argument order does not matter and repeated keys collapse into
	 * one entry.
	 */
	class CellStyle {
		HashSet<String> s_wp_style=new HashSet<String>();
		CellStyle(String... wps){
			for(String wp:wps)
				s_wp_style.add(wp);
		}
	}
	private static String CS_TEXT_FORM="color:black";
	/**
	 * Text keys decide the colour in createProfileCell: red marks values the person is expected to
	 * check or fill in, blue marks fixed figures.
	 */
	private static String CS_TEXT_INPUT="color:red";
	private static String CS_TEXT_FIX="color:blue";
	/**
	 * Border keys are matched exactly by setCellStyle; a combined key such as top-left-right is a
	 * separate string, not a union of the single-side keys.
	 */
	private static String CS_BORDER_NONE="border:none";
	private static String CS_BORDER_T="border:top";
	private static String CS_BORDER_B="border:bottom";
	private static String CS_BORDER_TB="border:top-bottom";
	private static String CS_BORDER_L="border:left";
	private static String CS_BORDER_R="border:right";
	private static String CS_BORDER_LR="border:left-right";
	private static String CS_BORDER_TLR="border:top-left-right";
	private static String CS_BORDER_BLR="border:bottom-left-right";
	private static String CS_BORDER_ALL="border:all";
	/**
	 * Differs from CS_FONT_LARGE only by letter case; HashSet matching is case-sensitive, so the
	 * two keys stay distinct.
	 */
	private static String CS_FONT_VERYLARGE="font-size:LARGE";
	private static String CS_FONT_LARGE="font-size:large";
	private static String CS_FONT_SMALL="font-size:small";
	private static String CS_LEFT="text-align:left";
	private static String CS_CENTER="text-align:center";
	private static String CS_RIGHT="text-align:right";
	private static String CS_JUSTIFIED="text-align:justified";
	/**
	 * Top is the fallback vertical alignment in setCellStyle, so this key has the same effect as
	 * omitting one.
	 */
	private static String CS_TOP="vertical-alignment:top";
	private static String CS_MIDDLE="vertical-alignment:middle";
	private static String CS_BOTTOM="vertical-alignment:bottom";
	/**
	 * Maps to a 0.9 text scale in setCellStyle, used to fit numbers and dates into narrow columns.
	 */
	private static String CS_COLLAPSE90="text-scale:collapse90";
	private static String CS_WORDWRAPPED="word:wrapped";
	/**
	 * Sheet of the generation in progress; built at the start of execute and set back to null in
	 * its finally block.
	 */
	ProfileSheet psheet;

	/**
	 * Formats a fiscal-year range in Japanese eras. If the end year is before 1989 it returns the
	 * Western years joined by "〜". Otherwise each year maps to Reiwa when it is 2019 or later
	 * (year minus 2018) and to Heisei before that (year minus 1988); year 1 prints as "元".
	 * Consecutive years are joined by "・", others by "〜", and the end era is written only when it
	 * differs from the start era. For example 2017–2018 gives "平成29・30年" and 2018–2020 gives
	 * "平成30〜令和2年".
	 */
	private CharSequence AD2JA(int s,int e){
		if(e<1989) return s+"〜"+e;
		StringBuilder sb=new StringBuilder();
		// The delimiter is chosen from the Western years before s and e are converted to era
		// years.
		String delimiter=(s+1==e)?"・":"〜";
		String sJaEra="平成",eJaEra="平成";
		if(s>=2019){ sJaEra="令和"; s=s-2018; } else s=s-1988;
		if(e>=2019){ eJaEra="令和"; e=e-2018; } else e=e-1988;
		sb.append(sJaEra).append(s==1?"元":""+s);
		sb.append(delimiter);
		// Omitting a repeated era keeps the range short, as in "平成29・30年" rather than
		// "平成29・平成30年".
		if(!sJaEra.equals(eJaEra)) sb.append(eJaEra);
		sb.append(e==1?"元":""+e).append("年");
		return sb;
	}

	/**
	 * Destination of the first generation; once set, later execute calls only copy this file to
	 * their own destination.
	 */
	File madeFile=null;
	private static final int EMPTY_ITEMS=5;
	// modes of createProfileWork
	private static final int M_Book=0;
	/**
	 * Paper mode adds volume, number and page to the publication cell; M_ETC adds city as well and
	 * prints "−" instead of single or joint authorship.
	 */
	private static final int M_Paper=1;
	private static final int M_ETC=2;
	public synchronized void execute(File file) {
		File dstfile=new File(file+".docx");
		// Later calls copy to "<dst>.tmp" and then rename onto the destination, so the destination
		// name only appears once the copy is complete.
		if(madeFile!=null){
			try {
				File tmpfile=new File(dstfile+".tmp");
				Files.copy(madeFile.toPath(),tmpfile.toPath(),StandardCopyOption.REPLACE_EXISTING);
				tmpfile.renameTo(dstfile);
			} catch (IOException ex) {
				System.err.println(ex);
			}
			return;
		}
		// Recorded before generation starts, so a second call made after this one finishes takes
		// the copy branch above.
		madeFile=dstfile;
		try {
			psheet=new ProfileSheet();
			psheet.open(file);
			// printStart has to come before the three print calls, and printEnd has to come before
			// psheet.close, which does the rename.
			psheet.ep_wp.printStart();
			// Each division carries its own section footer; the first two pass true and the course
			// sheet passes false as the last argument.
			Container division=new Container(CT.Division,psheet.profileWP.createSectionFooter("履歴書　−　","",true));
			// A borderless one-column table carries the form number and the heading; the bordered
			// 11-column body table follows after a thin gap.
			Container table=EdbDoc.createTable(new TableWidth(100.0,new double[]{100.0}),psheet.NoBorder);
			int FullColumns=1; // Cols=1
			table.add(EdbDoc.createTableTitle("履歴書"));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"別記様式第４号（その１）",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(26.0))
				.add(psheet.createProfileCell(1,FullColumns,"教　　　員　　　個　　　人　　　調　　　書",
					new CellStyle(CS_BORDER_NONE,CS_FONT_VERYLARGE,CS_CENTER,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(6.0)).add(psheet.createProfileCell(1,FullColumns,"",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			division.add(table,psheet.ThinLine);
			// The eleven widths add up to 100 (14+10+14+8+8+10+8+8+8+8+4), and every row of the
			// résumé table must span 11 columns in total.
			table=EdbDoc.createTable(new TableWidth(100.0,new double[]{14.0,10.0,14.0,8.0,8.0,10.0,8.0,8.0,8.0,8.0,4.0}), new DOCX.TableBorder(0.25,null));
			FullColumns=11; // Cols=11
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(22.0)).add(psheet.createProfileCell(1,FullColumns,"履　　　　　　　　　歴　　　　　　　　　書",
						new CellStyle(CS_BORDER_ALL,CS_FONT_VERYLARGE,CS_CENTER,CS_MIDDLE))));
			// This row and the name row below share their height: sex label, sex value, birthdate
			// label and birthdate value each span 2 rows. This row totals 1+2+1+1+2+4 = 11
			// columns, and the name row adds only 1+2, the other 8 columns being filled by those
			// spans.
			Container row=EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"フリガナ",new CellStyle(CS_BORDER_ALL,CS_FONT_SMALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,2,TextUtility.textHiraganaToKatakana(name_pr),new CellStyle(CS_BORDER_ALL,CS_FONT_SMALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(2,1,"性別",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)));
			// Only the first character of the sex text is printed; an invalid or missing value
			// prints the "（性）" placeholder.
			String s=sexString;
			if(!TextUtility.textIsValid(s)) s="（性）";
			else s=""+s.charAt(0);
			row.add(psheet.createProfileCell(2,1,s,new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(2,2,"生年月日（年齢）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)));
			StringBuilder sb=new StringBuilder();
			// With a usable birthdate the age is computed from the integer date values; when they
			// are laid out as yyyymmdd, dividing the difference by 10000 gives completed years,
			// e.g. 20240401 − 19800515 = 439886 gives 43.
			if(birthdate!=null && birthdate.isUsable()){
				sb.append(birthdate.toJEraString());
				int age=(establishDate.intValue()-birthdate.intValue())/10000;
				sb.append("（満"+age+"歳）");
			}
			else{
				sb.append("昭和　　年　　月　　日（満○○歳）");
			}
			row.add(psheet.createProfileCell(2,4,sb,new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
			table.add(row);
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(32.0))
				.add(psheet.createProfileCell(1,1,"氏　名",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,2,name_ja,new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT))));
			// Same two-row span pattern: 国籍 row is 1+3+2+5 = 11 with the address label and value
			// spanning 2 rows, so the salary row below needs only 1+3.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"国　籍",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,3,"（日本国以外は国籍を記入）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(2,2,"現住所",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(2,5,"（現住所を記入）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT))));
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(32.0))
				.add(psheet.createProfileCell(1,1,"月額基本給",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,3,"○，○○○千円",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_FIX))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"学　　　　　　　　　　　　　　歴",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			// Column header for the history list: a 1-column date and a 10-column description,
			// matching the rows from createProfileHistory.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"年　　月",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,10,"事　　　　　　　　　　　　　　項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			// Each academic history entry becomes a pair of rows; the blank placeholder pairs from
			// repeatAdd(5, …) follow whether or not real entries exist.
			if(erd_person.ca_history_a!=null && erd_person.ca_history_a.size()>0){
				for(EdbEID eid:erd_person.ca_history_a.eidList())
					table.add(createProfileHistory(psheet,edb.getTuple(eid)));
			}
			table.repeatAdd(5,createProfileHistory(psheet,(Object)null));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"職　　　　　　　　　　　　　　歴",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"年　　月",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,10,"事　　　　　　　　　　　　　　項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			// Work history comes from the ca_history_w tuples when there are any; the
			// pa_workhistory dictionaries are used only when that list is null or empty, so the
			// two sources are never mixed.
			if(erd_person.ca_history_w!=null && erd_person.ca_history_w.size()>0){
				for(EdbEID eid:erd_person.ca_history_w.eidList())
					table.add(createProfileHistory(psheet,edb.getTuple(eid)));
			}
			else if(erd_person.pa_workhistory!=null && erd_person.pa_workhistory.size()>0){
				for(UDict dict:erd_person.pa_workhistory)
					table.add(createProfileHistory(psheet,dict));
			}
			table.repeatAdd(5,createProfileHistory(psheet,(Object)null));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"学　会　及　び　社　会　に　お　け　る　活　動　等",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			// Society names are joined with "、", skipping tuples that are missing or have no valid
			// name; if nothing remains the placeholder list text is shown. Duplicate names are
			// kept.
			sb=new StringBuilder();
			for(EdbEID eid:erd_person.ca_asa.eidList()){
				EdbTuple tuple=edb.getTuple(eid);
				if(tuple==null) continue;
				CharSequence cs=getPrimaryText(tuple,"@.academicsociety");
				if(TextUtility.textIsValid(cs)){
					if(TextUtility.textIsValid(sb))
						sb.append("、");
					sb.append(cs);
				}
			}
			if(!TextUtility.textIsValid(sb)) sb.append("（所属学会のリスト）");
			// The society list row totals 2+9 = 11 columns and is justified, since the joined
			// names can run to several lines.
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(64.0))
				.add(psheet.createProfileCell(1,2,"現在所属している学会",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,9,sb,new CellStyle(CS_BORDER_ALL,CS_JUSTIFIED,CS_MIDDLE,CS_TEXT_INPUT))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"年　　月",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,10,"事　　　　　　　　　　　　　　項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			// Society memberships and social activities share one list; createProfileActivity adds
			// one row per post, so a membership without any post adds nothing here.
			for(EdbEID eid:erd_person.ca_asa.eidList())
				table.add(createProfileActivity(psheet,edb.getTuple(eid),"@.academicsociety","@.post","@.period"));
			for(EdbEID eid:erd_person.ca_sa.eidList())
				table.add(createProfileActivity(psheet,edb.getTuple(eid),"@.organization","@.post","@.period"));
			// Blank rows for hand entry use only left and right borders so they read as continuing
			// lines of the list above.
			table.repeatAdd(5,EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"年　　月",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,10,"（事項）",new CellStyle(CS_BORDER_LR,CS_TEXT_INPUT))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"賞　　　　　　　　　　罰",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"年　　月",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,10,"事　　　　　　　　　　　　　　項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			// One row per prize tuple, then the placeholder rows; createProfilePrize also handles
			// a null tuple, which is how the blank row is made.
			if(erd_person.ca_prize!=null && erd_person.ca_prize.size()>0){
				for(EdbEID eid:erd_person.ca_prize.eidList())
					table.add(createProfilePrize(psheet,edb.getTuple(eid)));
			}
			table.repeatAdd(5,createProfilePrize(psheet,null));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"現　在　の　職　務　の　状　況",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			// Header for current duties: 1+1+3+6 = 11 columns, the same split that
			// createProfileStatus and the placeholder rows use.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"勤務先",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,1,"職名",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,3,"学部等又は所属部局の名称",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,6,"勤務状況",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			table.add(createProfileStatus(psheet));
			table.repeatAdd(5,EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"（勤務先）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,1,"（職名）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,3,"（学部等又は所属部局の名称）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,6,"（勤務状況）",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"開　設　後　の　職　務　の　状　況",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"勤務先",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,1,"職名",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,3,"学部等又は所属部局の名称",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,6,"勤務状況",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			// The post-opening duties section starts with a row pre-filled "なし" and otherwise
			// empty cells, followed by placeholder rows.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"なし",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,3,"",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,6,"",new CellStyle(CS_BORDER_ALL,CS_TEXT_INPUT))));
			table.repeatAdd(5,EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"（勤務先）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,1,"（職名）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,3,"（学部等又は所属部局の名称）",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,6,"（勤務状況）",new CellStyle(CS_BORDER_ALL,CS_TEXT_INPUT))));
			// The closing declaration is one framed box: the top spacer is open at the bottom, the
			// middle rows have only side borders, and the bottom spacer closes it.
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_TLR)));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"上記のとおり相違ありません。",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_LR)));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"　　令和　　　　年　　　　月　　　　日",new CellStyle(CS_BORDER_LR,CS_LEFT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_LR)));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"氏名　　　　　　　　　　　　　　　　　　　　印　",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns}, new CellStyle(CS_BORDER_BLR)));
			division.add(table);
			psheet.ep_wp.print(division);
			// Second division: the education and research achievements sheet, with a one-column
			// header table followed by a 7-column body.
			Container division1=new Container(CT.Division,psheet.profileWP.createSectionFooter("業績書　−　","",true));
			table=EdbDoc.createTable(new TableWidth(100.0,new double[]{100.0}),psheet.NoBorder);
			FullColumns=1; // Cols=1
			table.add(EdbDoc.createTableTitle("教育研究業績書"));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"別記様式第４号（その２）",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			division1.add(table,psheet.ThinLine);
			// Widths 6+21+11+12+15+9+26 add up to 100; all rows in this table must cover 7
			// columns.
			table=EdbDoc.createTable(new TableWidth(100.0,new double[]{6.0,21.0,11.0,12.0,15.0,9.0,26.0}), new DOCX.TableBorder(0.25,null));
			FullColumns=7; // Cols=7
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_TLR,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(22.0))
				.add(psheet.createProfileCell(1,FullColumns,"教　育　研　究　業　績　書",new CellStyle(CS_BORDER_LR,CS_FONT_VERYLARGE,CS_CENTER,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_LR,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,FullColumns,"令和　　　　年　　　　月　　　　日",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_LR,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,FullColumns,"氏名　　　　　　　　　　　　　　　　　　　　印　",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			// Research field takes 4 columns and keywords 3, matching the 64-high row filled
			// below.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,4,"研　　究　　分　　野",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,3,"研　究　内　容　の　キ　ー　ワ　ー　ド",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			row=EdbDoc.createTableRow(new DOCX.RowHeight(64.0));
			sb=new StringBuilder();
			// Collects every "@.field" value from every study tuple in list order, joined with
			// "、"; empty values and missing tuples are skipped and duplicates are kept.
			if(erd_person.ca_study!=null && erd_person.ca_study.size()>0){
				for(EdbEID eid:erd_person.ca_study.eidList()){
					EdbTuple study=edb.getTuple(eid);
					if(study==null) continue;
					for(EdbDatum datum:study.iterable("@.field")){
						CharSequence field=getPrimaryText(datum);
						if(!TextUtility.textIsValid(field)) continue;
						if(TextUtility.textIsValid(sb))
							sb.append("、");
						sb.append(field);
					}
				}
			}
			if(!TextUtility.textIsValid(sb)) sb.append("（研究分野）");
			row.add(psheet.createProfileCell(1,4,sb,new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
			sb=new StringBuilder();
			// Same collection over "@.keyword"; each list falls back to its own placeholder when
			// nothing valid is found.
			if(erd_person.ca_study!=null && erd_person.ca_study.size()>0){
				for(EdbEID eid:erd_person.ca_study.eidList()){
					EdbTuple study=edb.getTuple(eid);
					if(study==null) continue;
					for(EdbDatum datum:study.iterable("@.keyword")){
						CharSequence keyword=getPrimaryText(datum);
						if(!TextUtility.textIsValid(keyword)) continue;
						if(TextUtility.textIsValid(sb))
							sb.append("、");
						sb.append(keyword);
					}
				}
			}
			if(!TextUtility.textIsValid(sb)) sb.append("（研究内容のキーワード）");
			row.add(psheet.createProfileCell(1,3,sb,new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT)));
			table.add(row);
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"教　育　上　の　能　力　に　関　す　る　事　項",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			// Header 4+1+2 = 7 columns, matching the section title row and the spacer shape
			// {4,1,2} below.
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,4,"事項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,1,"年月日",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,2,"概　　　　要",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			String[] items={
				"１　教育方法の実践例",
				"２　作成した教科書、教材",
				"３　教育上の能力に関する大学等の評価",
				"４　実務の経験を有する者についての特記事項",
				"５　その他"
			};
			// Each section gets a title row with open-bottom borders, placeholder rows, and a
			// closing spacer with open-top borders, so each section forms its own box.
			for(String section:items){
				table.add(EdbDoc.createTableRow()
					.add(psheet.createProfileCell(1,4,section,new CellStyle(CS_BORDER_TLR,CS_LEFT,CS_MIDDLE)),
						psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
						psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_TLR))));
				// The 4-column item area is split into an empty 1-column indent and a 3-column
				// text cell, giving 1+3+1+2 = 7.
				table.repeatAdd(5,EdbDoc.createTableRow()
					.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_L,CS_LEFT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,3,"○○○○",new CellStyle(CS_BORDER_R,CS_LEFT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,1,"令和○年○月○日",new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_LR,CS_JUSTIFIED,CS_TOP,CS_TEXT_INPUT))));
				table.add(psheet.createProfileRowSpace(new int[]{4,1,2},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			}
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"職　務　上　の　実　績　に　関　す　る　事　項",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,4,"事項",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,1,"年月日",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
					psheet.createProfileCell(1,2,"概　　　　要",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
			String[] items1={
					"１　資格、免許",
					"２　特許等",
					"３　実務の経験を有する者についての特記事項",
					"４　その他"
			};
			for(String section:items1){
				table.add(EdbDoc.createTableRow()
					.add(psheet.createProfileCell(1,4,section,new CellStyle(CS_BORDER_TLR,CS_LEFT,CS_MIDDLE)),
						psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
						psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_TLR))));
				// Grant award rows are inserted only under the "その他" section, found by exact
				// string match, so changing that label means changing both places.
				if(section.equals("４　その他"))
					table.add(createGrantAwards(psheet));
				table.repeatAdd(5,EdbDoc.createTableRow()
					.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_L,CS_LEFT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,3,"○○○○",new CellStyle(CS_BORDER_R,CS_LEFT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,1,"令和○年○月○日",new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_LR,CS_JUSTIFIED,CS_TOP,CS_TEXT_INPUT))));
				table.add(psheet.createProfileRowSpace(new int[]{4,1,2},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			}
			// A page break follows the achievements tables, so the research record starts on a new
			// page.
			division1.add(table,psheet.ThinLine);
			division1.add(EdbDoc.createNewPage());
			table=EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0}),psheet.NoBorder);
			FullColumns=1; // Cols=1
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"研　究　業　績　等　に　関　す　る　事　項",new CellStyle(CS_BORDER_ALL,CS_FONT_LARGE,CS_CENTER,CS_MIDDLE))));
			division1.add(table,psheet.ThinLine1p);
			// Widths 4+20+10+11+14+8+33 add up to 100; the first column holds the running number.
			table=EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{4.0,20.0,10.0,11.0,14.0,8.0,33.0}), new DOCX.TableBorder(1.0,null));
			FullColumns=7; // Cols=7
			// Marked as a repeating header so it reappears on each page the list spans. The first
			// header cell spans the number column and the title column (2+1+1+2+1 = 7).
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(32.0),new DOCX.RepeatHeader(true))
				.add(psheet.createProfileCell(1,2,"著書、学術論文等の名称",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_FONT_SMALL)),
					psheet.createProfileCell(1,1,"単著・\n共著の別",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_FONT_SMALL)),
					psheet.createProfileCell(1,1,"発行又は\n発表の年月",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_FONT_SMALL)),
					psheet.createProfileCell(1,2,"発行所、発表雑誌等\n又は発表学会等の名称",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_FONT_SMALL)),
					psheet.createProfileCell(1,1,"概　　　　要",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_FONT_SMALL))));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,2,"（著書）",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR))));
			// Numbering restarts at 1 in each of the three sections and continues through the
			// placeholder rows after the real entries.
			int idx=1;
			// The TreeSet orders articles by date, then by EID, and drops an article added twice,
			// since two wrappers of it compare equal.
			TreeSet<Article> set=new TreeSet<Article>();
			// Work list 0 holds books; the paper section below merges lists 1 to 3 and the other
			// section takes the remaining lists.
			for(EdbEID eid:erd_person.ca_work[0].eidList()){
				EdbArticle article=edb.getArticle(eid);
				if(article==null) continue;
				set.add(new Article(article));
			}
			for(Article a:set)
				table.add(createProfileWork(psheet,idx++,a.article,M_Book));
			for(int r=0; r<5; r++)
				table.add(createProfileWork(psheet,idx++,null,M_Book));
			table.add(psheet.createProfileRowSpace(new int[]{2,1,1,2,1},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,2,"（学術論文）",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR))));
			idx=1;
			set=new TreeSet<Article>();
			// An article that appears in more than one of lists 1 to 3 is printed once, because
			// the set treats its wrappers as equal.
			for(int w:new int[]{1,2,3}){
				for(EdbEID eid:erd_person.ca_work[w].eidList()){
					EdbArticle article=edb.getArticle(eid);
					if(article==null) continue;
					set.add(new Article(article));
				}
			}
			for(Article a:set){
				table.add(createProfileWork(psheet,idx++,a.article,M_Paper));
			}
			for(int r=0; r<5; r++)
				table.add(createProfileWork(psheet,idx++,null,M_Paper));
			table.add(psheet.createProfileRowSpace(new int[]{2,1,1,2,1},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,2,"（その他）",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_TLR)),
					psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_TLR))));
			set=new TreeSet<Article>();
			// Assumes ca_work has at least as many entries as ErdCommon.erd_person_work_list,
			// since every index from 4 up to that size is read.
			for(int w=4; w<ErdCommon.erd_person_work_list.size(); w++){
				for(EdbEID eid:erd_person.ca_work[w].eidList()){
					EdbArticle article=edb.getArticle(eid);
					if(article==null) continue;
					set.add(new Article(article));
				}
			}
			idx=1;
			for(Article a:set)
				table.add(createProfileWork(psheet,idx++,a.article,M_ETC));
			for(int r=0; r<5; r++)
				table.add(createProfileWork(psheet,idx++,null,M_ETC));
			table.add(psheet.createProfileRowSpace(new int[]{2,1,1,2,1},new CellStyle(CS_BORDER_BLR,CS_FONT_SMALL)));
			division1.add(table,psheet.ThinLine);
			psheet.ep_wp.print(division1);
			// Third division: the planned-courses sheet, with a borderless header and one block of
			// rows per course.
			Container division2=new Container(CT.Division,psheet.profileWP.createSectionFooter("担当授業　−　","",false));
			table=EdbDoc.createTable(new TableWidth(100.0,new double[]{100.0}),psheet.NoBorder);
			FullColumns=1; // Cols=1
			table.add(EdbDoc.createTableTitle("担当予定授業科目"));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"様式第４号・別添",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"",new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL,CS_MIDDLE))));
			table.add(EdbDoc.createTableRow(new DOCX.RowHeight(26.0))
				.add(psheet.createProfileCell(1,FullColumns,"担　当　予　定　授　業　科　目",new CellStyle(CS_BORDER_NONE,CS_FONT_VERYLARGE,CS_CENTER,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"令和　　　　年　　　　月　　　　日",new CellStyle(CS_BORDER_NONE,CS_RIGHT,CS_MIDDLE))));
			table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL)));
			table.add(EdbDoc.createTableRow().add(psheet.createProfileCell(1,FullColumns,"氏名　　　　　　　　　　　　　　　　　　　　印　",new CellStyle(CS_BORDER_NONE,CS_RIGHT,CS_MIDDLE))));
			division2.add(table,psheet.ThinLine);
			// Widths 20+30+20+10+20 add up to 100; createProfileSubject builds rows spanning these
			// 5 columns.
			table=EdbDoc.createTable(new TableWidth(100.0,new double[]{20.0,30.0,20.0,10.0,20.0}), psheet.NoBorder);
			FullColumns=5; // Cols=5
			// Lectures whose faculty maps to "大学院" are skipped and so are entries without NAME;
			// the same filter is used in createProfileStatus, so both places list the same
			// courses.
			for(UDict dict:erd_person.dict_teaching.values()){
				String faculty=dict.getText("FACULTY",null);
				String course=null;
				if(faculty!=null){
					// The faculty name is looked up in Japanese unless the printer's language is
					// English, so the "大学院" and "学部" comparisons rely on the Japanese names.
					ErdLectureFacultyToName lf2n=ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty);
					if(lf2n!=null) course=lf2n.getName(!psheet.ep_wp.languageIsEnglish());
				}
				if("大学院".equals(course)) continue;
				if("学部".equals(course)) course="";
				String name=null;
				if(name==null) name=dict.getText("NAME",null);
				if(name==null) continue;

				// Each course block is preceded by a spacer row, separating consecutive blocks.
				table.add(psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL)));
				table.add(createProfileSubject(psheet,dict));
			}
			table.repeatAdd(5,psheet.createProfileRowSpace(new int[]{FullColumns},new CellStyle(CS_BORDER_NONE,CS_FONT_SMALL)),
					createProfileSubject(psheet,null));
			division2.add(table,psheet.ThinLine);
			psheet.ep_wp.print(division2);
			// Ends the print job before close, whose rename is the step that makes the ".docx"
			// file appear.
			psheet.ep_wp.printEnd();
			psheet.close();
		} catch (IOException ex) {
			System.err.println(ex);
		}
		finally{
			// Runs on success and on failure, so no sheet is left referenced between calls.
			psheet=null;
		}
	}
	/**
	 * Produces the era year followed by the month, padding months 1 to 9 with two spaces so one-
	 * and two-digit months line up, e.g. April gives "<era year>  4月" and November "<era
	 * year>11月". A month outside 1 to 12 prints "●月", and a null or unusable date prints the full
	 * placeholder.
	 */
	private CharSequence dateToJEraYMString(EdbDate date){
		StringBuilder sb_date=new StringBuilder();
		if(date!=null&&date.isUsable()){
			sb_date.append(date.toJEraYearString());
			int m=date.month();
			if(0<m&&m<=12){
				if(m<10) sb_date.append("  ");
				sb_date.append(date.month()+"月");
			}
			else
				sb_date.append("●月");
		}
		else
			sb_date.append("令和??年??月");
		return sb_date;
	}
	/**
	 * Takes the caption from getCaption(8) and prefers its Japanese main text, falling back to the
	 * English one; a null datum gives an empty string.
	 */
	private CharSequence getPrimaryText(EdbDatum datum){
		if(datum==null) return "";
		EdbCaption cap=datum.getCaption(8);
		String s=cap.getMainJapanese();
		if(!TextUtility.textIsValid(s))
			s=cap.getMainEnglish();
		return s;
	}
	/**
	 * Takes the first datum at the given path under the tuple; the tuple must not be null, while a
	 * path with no datum gives an empty result.
	 */
	private CharSequence getPrimaryText(EdbTuple tuple,String cxn){
		StringBuilder sb=new StringBuilder();
		sb.append(getPrimaryText(EdbTC.getFirstDatum(tuple.seek(cxn))));
		return sb;
	}
	/**
	 * Puts the English text first and the Japanese in parentheses on the next line, e.g. "Title"
	 * and "題名" give "Title\n（題名）"; with no valid English the Japanese is returned as is.
	 */
	private CharSequence getBilingualText(EdbDatum datum){
		if(datum==null) return "";
		String s=datum.getUsableEnglish();
		String ja=datum.getUsableJapanese();
		if(!TextUtility.textIsValid(s))
			return ja;
		else if(TextUtility.textIsValid(ja))
			s=s+"\n（"+ja+"）";
		return s;
	}
	/**
	 * Articles the person's language rule marks as 2 get only the primary text; all others get the
	 * bilingual English-plus-Japanese form.
	 */
	private CharSequence getBilingualText(EdbArticle article,String cxn){
		StringBuilder sb=new StringBuilder();
		if(erd_person.decideLanguage(article)==2)
			sb.append(getPrimaryText(EdbTC.getFirstDatum(article.seek(cxn))));
		else
			sb.append(getBilingualText(EdbTC.getFirstDatum(article.seek(cxn))));
		return sb;
	}
	/**
	 * Sort key for the article sets: date value first, then EID number. Equality and hash are
	 * based on the wrapped article's identity, while TreeSet relies on compareTo alone.
	 */
	class Article implements Comparable {
		EdbArticle article;
		Article(EdbArticle article){
			this.article=article;
		}
		/**
		 * Two wrappers of the same article compare as 0 because both the date and the EID match;
		 * that is what removes duplicates in the sets.
		 */
		final public int compareTo(Article other){
			int diff=article.getDate().intValue()-other.article.getDate().intValue();
			if(diff!=0) return diff;
			return article.eid().get()-other.article.eid().get();
		}
		@Override
		final public int compareTo(Object o){
			if(this==o) return 0;
			if(o instanceof Article) return compareTo((Article)o);
			return -1;
		}
		@Override
		final public int hashCode(){
			return article.hashCode();
		}
		final public boolean equals(Article other){
			return article==other.article;
		}
		@Override
		final public boolean equals(Object o){
			if (this == o) return true;
			if (o instanceof Article) return equals((Article)o);
			return false;
		}

	}
	private Container createProfileHistory(ProfileSheet psheet,Object o){
		Container container=new Container();
		StringBuilder sb_date=new StringBuilder();
		StringBuilder sb_event=new StringBuilder();
		if(o==null){
			sb_date.append("令和　年　月");
			sb_event.append("（事項）");
		}
		else if(o instanceof EdbTuple){
			EdbTuple history=(EdbTuple)o;
			EdbDatum datum=EdbTC.getFirstDatum(history.seek("@.date"));
			// The date is formatted only when the date datum reports valid English; otherwise the
			// unknown-date placeholder is used.
			if(datum!=null && datum.EnglishIsValid())
				sb_date.append(dateToJEraYMString(datum.getDate()));
			else
				sb_date.append("令和??年??月");
			sb_event=new StringBuilder();
			sb_event.append(getPrimaryText(history,"@.event"));
		}
		else if(o instanceof UDict){
			WorkHistory wh=new WorkHistory((UDict)o);
			EdbDate date=wh.getFrom();
			EdbDate to=wh.getTo();
			String event=wh.getEvent(true);
			sb_date.append(dateToJEraYMString(date));
			sb_event.append(event);
			if(to.isUsable()){
				sb_event.append("（"+dateToJEraYMString(to)+"まで）");
			}
		}
		// Covers an empty event from a tuple, a dictionary or an unsupported type, so the
		// description cell always holds either text or the placeholder.
		if(!TextUtility.textIsValid(sb_event))
			sb_event.append("（事項）");
		container.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,sb_date,new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,10,sb_event,new CellStyle(CS_BORDER_LR,CS_TOP,CS_TEXT_INPUT))));
		container.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_TOP,CS_TEXT_INPUT)),
						psheet.createProfileCell(1,10,"　〔〕",new CellStyle(CS_BORDER_LR,CS_TOP,CS_TEXT_INPUT))));
		return container;
	}
	/**
	 * One row per grant award, in the 1+3+1+2 = 7 column layout of the achievements table. The
	 * date cell shows the award's fiscal-year range through AD2JA. The summary cell lists the
	 * title and award number, then principal investigators and then all other members.
	 */
	private Container createGrantAwards(ProfileSheet psheet){
		Container container0=new Container();
		for(GrantAward ga:erd_person.getGrantAwardList()){
			StringBuilder sb2=new StringBuilder();
			sb2.append(AD2JA(ga.getPeriodOfAward().getStartFiscalYear(),ga.getPeriodOfAward().getEndFiscalYear()));
			Container row=EdbDoc.createTableRow();
			row.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_L,CS_LEFT,CS_TOP,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(1,3,"科学研究費補助金・"+ga.getCategory().getText(),new CellStyle(CS_BORDER_R,CS_LEFT,CS_TOP,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(1,1,sb2,new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_TOP,CS_TEXT_INPUT)));
			Container container3=new Container();
			CellStyle cstyle=new CellStyle(CS_BORDER_LR,CS_JUSTIFIED,CS_TOP,CS_TEXT_INPUT);
			container3.addText("「"+ga.getTitle()+"」（課題番号: "+ga.getAwardNumber());
			List<GA_Member> l_pm=new ArrayList<GA_Member>();
			List<GA_Member> l_cm=new ArrayList<GA_Member>();
			// Members are split by exact role string; any role other than "principal_investigator"
			// goes to the co-investigator list.
			for(GA_Member m:ga.getMembers()){
				if("principal_investigator".equals(m.getRole()))
					l_pm.add(m);
				else
					l_cm.add(m);
			}
			if(l_pm.size()>0){
				// The first name in each group is preceded by the group label and later names by a
				// comma only, e.g. "，研究代表者: A，B".
				String delim="，研究代表者: ";
				for(GA_Member m:l_pm){
					container3.addText(delim);
					boolean mine=false;
					String eradid=m.getId();
					// A member is marked as this person when their id, turned into an identifier
					// by ErdPerson.idhdr_ERAD_RID, is in the person's s_erad_rid set; such names
					// are underlined.
					if(TextUtility.textIsValid(eradid))
						mine=erd_person.s_erad_rid.contains(ErdPerson.idhdr_ERAD_RID.createId(eradid));
					MLText mlt=m.getFullName();
					// A member without a full name still produces the delimiter, so two commas can
					// appear in a row.
					if(mlt!=null){
						Content con=new Text(mlt.get());
						if(mine) con=con.add(EdbDoc.TextDecoration.Underline);
						container3.add(con);
					}
					delim="，";
				}
			}
			if(l_cm.size()>0){
				String delim="，研究分担者: ";
				for(GA_Member m:l_cm){
					container3.addText(delim);
					boolean mine=false;
					String eradid=m.getId();
					if(TextUtility.textIsValid(eradid))
						mine=erd_person.s_erad_rid.contains(ErdPerson.idhdr_ERAD_RID.createId(eradid));
					MLText mlt=m.getFullName();
					if(mlt!=null){
						Content con=new Text(mlt.get());
						if(mine) con=con.add(EdbDoc.TextDecoration.Underline);
						container3.add(con);
					}
					delim="，";
				}
			}
			// Closes the parenthesis opened before the award number, after both member groups.
			container3.addText("）");
			row.add(psheet.createProfileCell(1,2,cstyle,container3));
			container0.add(row);
		}
		return container0;
	}
	/**
	 * Adds one row per datum at pxn, so a tuple with several posts gives several rows and one with
	 * none gives none. Each row reads organization, a space and the post. Its date comes from the
	 * period found relative to that post, and a missing end date is shown as "（現在に至る）". A null
	 * tuple gives an empty container.
	 */
	private Container createProfileActivity(ProfileSheet psheet,EdbTuple tuple,String oxn,String pxn,String p2xn){
		Container container=new Container();
		if(tuple==null) return container;
		for(EdbDatum datum:tuple.iterable(pxn)){
			StringBuilder sb_date=new StringBuilder();
			StringBuilder sb=new StringBuilder();
			sb.append(getPrimaryText(tuple,oxn));
			if(TextUtility.textIsValid(sb))
				sb.append(" ");
			sb.append(getPrimaryText(datum));
			// The period is looked up from the post datum rather than the tuple, so each post
			// shows its own period.
			EdbDatum period=EdbTC.getFirstDatum(tuple.seek(datum,p2xn));
			if(period!=null){
				EdbDate2 date2=period.getDate2();
				EdbDate from=date2.getDateFrom();
				EdbDate to=date2.getDateTo();
				sb_date.append(dateToJEraYMString(from));
				if(to!=null && to.isUsable())
					sb.append("（"+dateToJEraYMString(to)+"まで）");
				else
					sb.append("（現在に至る）");
			}
			else{
				sb_date.append("令和??年??月");
				sb.append("（現在に至る）");
			}
			container.add(EdbDoc.createTableRow()
				.add(psheet.createProfileCell(1,1,sb_date,new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_TOP,CS_TEXT_INPUT)),
					psheet.createProfileCell(1,10,sb,new CellStyle(CS_BORDER_LR,CS_TOP,CS_TEXT_INPUT))));
		}
		return container;
	}
	/**
	 * Builds a single row of awarder and prize name separated by a space, dated from "@.date"
	 * under the same rule as history tuples; a null prize gives the placeholder row used for blank
	 * entries.
	 */
	private Container createProfilePrize(ProfileSheet psheet,EdbTuple prize){
		StringBuilder sb_date=new StringBuilder();
		StringBuilder sb_prize=new StringBuilder();
		if(prize==null){
			sb_date.append("令和　年　月");
			sb_prize.append("（事項）");
		}
		else{
			EdbDatum datum=EdbTC.getFirstDatum(prize.seek("@.date"));
			if(datum!=null && datum.EnglishIsValid())
				sb_date.append(dateToJEraYMString(datum.getDate()));
			else
				sb_date.append("令和??年??月");
			sb_prize=new StringBuilder();
			sb_prize.append(getPrimaryText(prize,"@.awarder"));
			if(TextUtility.textIsValid(sb_prize))
				sb_prize.append(" ");
			sb_prize.append(getPrimaryText(prize,"@.name"));
		}
		if(!TextUtility.textIsValid(sb_prize))
			sb_prize.append("（事項）");
		return EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,1,sb_date,new CellStyle(CS_BORDER_LR,CS_RIGHT,CS_TOP,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,10,sb_prize,new CellStyle(CS_BORDER_LR,CS_TOP,CS_TEXT_INPUT)));
	}
	/**
	 * Builds two 48-high rows of current duties. The employer and title cells use open-bottom
	 * borders above empty open-top cells, so each reads as one tall box. The right-hand cells are
	 * separate and hold sample department and subject text. The title cell stays empty unless the
	 * person's title EID is valid.
	 */
	private Container createProfileStatus(ProfileSheet psheet){
		Container container=new Container();
		Container row=EdbDoc.createTableRow(new DOCX.RowHeight(48.0));
		row.add(psheet.createProfileCell(1,1,"見本学院",new CellStyle(CS_BORDER_TLR,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
		String title_string="";
		EdbEID title=erd_person.person.getTitle();
		if(title.isValid())
			title_string=edb.getCaption(title).getMainJapanese();
		row.add(psheet.createProfileCell(1,1,title_string,new CellStyle(CS_BORDER_TLR,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
		row.add(psheet.createProfileCell(1,3,"○○学部○○学科",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)));
		StringBuilder sb_subject=new StringBuilder();
		// Lists the same courses as the planned-courses sheet, joined with "、" and each followed
		// by its course name in parentheses. "学部" is cleared to empty so it adds no suffix; e.g.
		// entries A (faculty X) and B (学部) give "A（X）、B".
		for(UDict dict:erd_person.dict_teaching.values()){
			String faculty=dict.getText("FACULTY",null);
			String course=null;
			if(faculty!=null){
				ErdLectureFacultyToName lf2n=ErdCommon.ht_erd_lecture_faculty_to_name.get(faculty);
				if(lf2n!=null) course=lf2n.getName(!psheet.ep_wp.languageIsEnglish());
			}
			if("大学院".equals(course)) continue;
			if("学部".equals(course)) course="";
			String name=null;
			if(name==null) name=dict.getText("NAME",null);
			if(name==null) continue;
			if(TextUtility.textIsValid(sb_subject)) sb_subject.append("、");
			sb_subject.append(name);
			if(TextUtility.textIsValid(course))
				sb_subject.append("（"+course+"）");
		}
		row.add(psheet.createProfileCell(1,6,sb_subject,new CellStyle(CS_BORDER_ALL,CS_JUSTIFIED,CS_MIDDLE,CS_TEXT_INPUT)));
		container.add(row);
		container.add(EdbDoc.createTableRow(new DOCX.RowHeight(48.0))
			.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_BLR,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_BLR,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,3,"大学院○○研究科○○専攻",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,6,"○○学",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
		return container;
	}
	/**
	 * Builds the six-row block for one course, 5 columns wide to match the table. Only the course
	 * name and the credit count come from the dictionary (keys "NAME" and "単位数"); the rest is
	 * sample text. A null dictionary yields a fully placeholder block.
	 */
	private Container createProfileSubject(ProfileSheet psheet,UDict dict){
		Container container=new Container();
		String s="";
		if(dict!=null)
			s=dict.getText("NAME",null);
		if(!TextUtility.textIsValid(s)) s="（授業科目名）";
		container.add(EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,1,"授業科目の名称",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,4,s,new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
		container.add(EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,1,"配当年次",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,1,"○○年次",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,1,"配当学期",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,2,"前期・後期・通年",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
		s="";
		if(dict!=null)
			s=dict.getText("単位数", null);
		// A missing credit value prints "○", so the cell reads "○単位".
		if(!TextUtility.textIsValid(s)) s="○";
		container.add(EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,1,"年間開講数",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,1,"○回",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,1,"単位数",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,2,s+"単位",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
		container.add(EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,1,"必修・選択等の別",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,1,"必修・選択・自由",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,1,"授業の方法",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,2,"講義・演習・実験・実習",new CellStyle(CS_BORDER_ALL,CS_MIDDLE,CS_TEXT_INPUT))));
		container.add(EdbDoc.createTableRow()
			.add(psheet.createProfileCell(1,4,"授業科目の内容",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE)),
				psheet.createProfileCell(1,1,"備考",new CellStyle(CS_BORDER_ALL,CS_CENTER,CS_MIDDLE))));
		// The trailing line breaks give the content and remarks cells room for text in addition to
		// the fixed 150 row height.
		container.add(EdbDoc.createTableRow(new DOCX.RowHeight(150.0))
			.add(psheet.createProfileCell(1,4,"（授業科目の内容を記入）\n\n\n\n\n\n\n\n\n\n",new CellStyle(CS_BORDER_ALL,CS_TEXT_INPUT)),
				psheet.createProfileCell(1,1,"（備考があれば記入）\n\n\n\n\n\n\n\n\n\n",new CellStyle(CS_BORDER_ALL,CS_TEXT_INPUT))));
		return container;
	}
	/**
	 * Builds one 100-high, 7-column row for a book, paper or other work, starting with a red
	 * running number. For a real article it fills title, authorship, date, publication details and
	 * summary through ep_wp. Every push on ep_wp is matched by a pop, so the language set here
	 * does not leak into the next row. A null article gives a row of placeholders instead.
	 */
	private Container createProfileWork(ProfileSheet psheet,int idx,EdbArticle article,int mode){
		Container row=EdbDoc.createTableRow(new DOCX.RowHeight(100.0));
		Container cell=EdbDoc.createCell();
		psheet.setCellStyle(cell,new CellStyle(CS_BORDER_L,CS_FONT_SMALL,CS_COLLAPSE90,CS_RIGHT));
		cell.add(new RawText(""+idx).fgc(0xFF0000));
		row.add(cell);
		if(article!=null){
			// The EOI set is reset to this person for each article, before any content is created.
			psheet.ep_wp.clearEOI();
			psheet.ep_wp.addEOI(erd_person.s_person);
			// Outer save of the printer state, restored by the last pop of the article branch.
			psheet.ep_wp.push();
			if(erd_person.decideLanguage(article)==2)
				psheet.ep_wp.setLanguage(2);
			else
				psheet.ep_wp.setLanguage(1);
			Container container2=new Container();
			// Articles marked 2 show the title and subtitle once; all others show them in language
			// 1 and then again in language 2 inside parentheses on a new line.
			if(erd_person.decideLanguage(article)==2){
				container2.add(psheet.ep_wp.createContent(article,null,null,"@.title",(RawText)null,null,new RawText("（題名）"),0));
				container2.add(psheet.ep_wp.createContent(article,new RawText(", ---"),null,"@.subtitle",(RawText)null,new RawText("---"),null,0));
			}
			else{
				// title in language 1, followed by the title in language 2 in parentheses
				psheet.ep_wp.push();
				psheet.ep_wp.setLanguage(1);
				container2.add(psheet.ep_wp.createContent(article,null,null,"@.title",(RawText)null,null,new RawText("（題名）"),0));
				container2.add(psheet.ep_wp.createContent(article,new RawText(", ---"),null,"@.subtitle",(RawText)null,new RawText("---"),null,0));
				psheet.ep_wp.pop();
				psheet.ep_wp.push();
				psheet.ep_wp.setLanguage(2);
				container2.addText("\n（");
				container2.add(psheet.ep_wp.createContent(article,null,null,"@.title",(RawText)null,null,new RawText("（題名）"),0));
				container2.add(psheet.ep_wp.createContent(article,new RawText(", ---"),null,"@.subtitle",(RawText)null,new RawText("---"),null,0));
				container2.addText("）");
				psheet.ep_wp.pop();
			}
			// "（査読付）" is added when the kind equals 10443 or the article reports peer review.
			if(article.getKind().equals(10443) || article.isPeerReviewed())
				container2.addText("\n（査読付）");
			row.add(psheet.createProfileCell(1,1,new CellStyle(CS_BORDER_R,CS_JUSTIFIED,CS_WORDWRAPPED,CS_TEXT_INPUT),container2));
			// The other mode always prints "−" in the authorship column; books and papers print
			// single or joint authorship from isSingleAuthor.
			if(mode==M_ETC)
				row.add(psheet.createProfileCell(1,1,"−",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_TEXT_INPUT)));
			else if(article.isSingleAuthor())
				row.add(psheet.createProfileCell(1,1,"単著",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_TEXT_INPUT)));
			else
				row.add(psheet.createProfileCell(1,1,"共著",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_TEXT_INPUT)));
			EdbDate date=article.getDate();
			if(date!=null && date.isUsable())
				row.add(psheet.createProfileCell(1,1,dateToJEraYMString(date),new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_COLLAPSE90,CS_TEXT_INPUT)));
			else
				row.add(psheet.createProfileCell(1,1,"令和??年??月",new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_COLLAPSE90,CS_TEXT_INPUT)));
			Container container4=new Container();
			// The publication cell differs by mode: books show the publisher, papers the journal
			// with volume, number and page, and other works the same plus the city. Volume, number
			// and page are forced to language 1 inside a nested push/pop.
			switch(mode){
			case M_Book:
				container4.add(psheet.ep_wp.createContent(article,null,null,"@.publisher",null,null,"（出版社）",0));
				break;
			case M_Paper:
				container4.add(psheet.ep_wp.createContent(article,null,null,"@.magazine",null,null,"（雑誌）",0));
				psheet.ep_wp.push();
				psheet.ep_wp.setLanguage(1);
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.volume",null,null,null,0));
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.number",null,null,null,0));
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.page",null,null,null,0));
				psheet.ep_wp.pop();
				break;
			case M_ETC:
				container4.add(psheet.ep_wp.createContent(article,null,null,"@.magazine",null,null,"（雑誌）",0));
				psheet.ep_wp.push();
				psheet.ep_wp.setLanguage(1);
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.volume",null,null,null,0));
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.number",null,null,null,0));
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.page",null,null,null,0));
				psheet.ep_wp.pop();
				container4.add(psheet.ep_wp.createContent(article,", ",null,"@.city",null,null,null,0));
				break;
			}
			row.add(psheet.createProfileCell(1,2,new CellStyle(CS_BORDER_LR,CS_WORDWRAPPED,CS_TEXT_INPUT),container4));
			// Saved again so the language set for the author list is undone by the pop just after
			// the summary cell.
			psheet.ep_wp.push();
			Container container6=new Container();
			container6.addText(getBilingualText(article,"@.summary"));
			// Jointly authored works also list the authors and this person's role from
			// getAuthorRole, shown in Japanese.
			if(!article.isSingleAuthor()){
				container6.addText("\n");
				psheet.ep_wp.setLanguage((erd_person.decideLanguage(article)==2)?2:1);
				container6.add(psheet.ep_wp.createContent(article,new RawText("（著者: "),null,
						"@.author",new RawText(", "),new RawText("）"),new RawText("（著者: ）"),0));
				container6.addText("\n（担当: "+article.getAuthorRole(erd_person.s_person).getMainJapanese()+"）");
			}
			row.add(psheet.createProfileCell(1,1,new CellStyle(CS_BORDER_LR,CS_JUSTIFIED,CS_TEXT_INPUT),container6));
			psheet.ep_wp.pop();
			psheet.ep_wp.pop();
		}
		else{
			// Placeholder row with the same 1+1+1+1+2+1 layout as a filled one, including the
			// sample summary text that shows the expected length.
			row.add(psheet.createProfileCell(1,1,"",new CellStyle(CS_BORDER_R,CS_JUSTIFIED,CS_WORDWRAPPED,CS_TEXT_INPUT)));
			if(mode==M_ETC)
				row.add(psheet.createProfileCell(1,1,"−",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_TEXT_INPUT)));
			else
				row.add(psheet.createProfileCell(1,1,"単著・共著",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(1,1,"令和○年○月",new CellStyle(CS_BORDER_LR,CS_FONT_SMALL,CS_CENTER,CS_COLLAPSE90,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(1,2,"",new CellStyle(CS_BORDER_LR,CS_CENTER,CS_WORDWRAPPED,CS_TEXT_INPUT)));
			row.add(psheet.createProfileCell(1,1,
					"（概要）"+
					"４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３"+
					"４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３"+
					"４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３"+
					"４５６７８９０１２３４５６７８９０１２３４５６７８９０１２３"+
					"４５６７８９０１２（２００文字）",
				new CellStyle(CS_BORDER_LR,CS_JUSTIFIED,CS_TEXT_INPUT)));
		}
		return row;
	}

}
