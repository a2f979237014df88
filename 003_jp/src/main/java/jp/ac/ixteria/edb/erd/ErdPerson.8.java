package jp.ac.ixteria.edb.erd;

import java.awt.image.ImageObserver;
import java.util.regex.Pattern;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ixdevel.Ixdevel_definition;

/**
 * Renders a person's record into EdbDoc content for the "HTML", "TeX" and "PLAIN" output
 * languages, and picks a background colour from the person's title.
 */
public class ErdPerson implements ImageObserver,ErdTable.DataProvider{
	
	EDB edb;
	EdbPerson person;
	EdbDate professorEmeritusDate;
	
	//////////////////////////////////////////////////////////////////////////////
	
	abstract class CreateContentFunc{
		abstract EdbDoc.Content create(EdbPrint ep, EdbTuple tuple);
		abstract EdbDoc.Content create(EdbPrint ep, UDict dict);
		abstract EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item);
	}
	class CreateContent_Study2 extends CreateContentFunc{
		boolean withSummary=false;
		CreateContent_Study2(boolean ws){
			super();
			withSummary=ws;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple study){
			EdbDoc.Container container=new EdbDoc.Container();
			// Only HTML can append the summary. An unknown DML gets an empty container.
			if(ep.getDML().equals("HTML")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.keyword", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
					if(withSummary){
						container.add(ep.createContent(new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.summary", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0)));
					}
				}ep.pop();
			}else if(ep.getDML().equals("TeX")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					// With TeX, each keyword goes into a \KEYWORD{} macro. The " (" opener and ")"
					// closer wrap the whole list.
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.RawText(" (\\KEYWORD{"), new EdbDoc.RawText("\\KEYWORD{"), "@.keyword", new EdbDoc.RawText("}, "), new EdbDoc.RawText("})"), null, 0);
					container.add(ep.createContent(tcp));
				}ep.pop();
			}else if(ep.getDML().equals("PLAIN")){
				container.add(ep.createContent(study, null, null, "@.theme", ", ", null, null, 0));
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(study, new EdbDoc.Text(" ("), null, "@.keyword", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
				}ep.pop();
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_ASA extends CreateContentFunc{
		CreateContent_ASA(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple asa){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean isHTML= ep.getDML().equals("HTML");
			boolean isTeX= ep.getDML().equals("TeX");
			ep.push();{
				ep.setAnyTime(true);
				if(isTeX){
					// TeX output has the form \項目II{society}{posts}. The RawText braces here, at
					// the "}{" and at the closing "}" must stay in this order.
					container.add(new EdbDoc.RawText("\\項目II{"));
				}
				ep.push();{
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(asa, null, null, "@.academicsociety", new EdbDoc.Text(", "), null, null, 2);
					container.add(ep.createContent(tcp).add(isHTML ? EdbDoc.TextWeight.Bold : null));
				}ep.pop();
				if(isTeX){
					container.add(new EdbDoc.RawText("}{"));
				}
				EdbPrint.TCPrint tcp0=new EdbPrint.TCPrint(asa, new EdbDoc.Text(" ["), null, "@.period", new EdbDoc.Text(", "), new EdbDoc.Text("]"), null, 2);
				// The period print is nested inside the post print, so each post carries its own "
				// [period]".
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(asa, null, new EdbDoc.Text(" ("), null, "@.post", new EdbPrint.TCPrint[]{tcp0}, new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
				container.add(ep.createContent(tcp));
				if(isTeX){
					container.add(new EdbDoc.RawText("}"));
				}
			}ep.pop();
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_SAandPH extends CreateContentFunc{
		CreateContent_SAandPH(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple tuple){
			EdbDoc.Container container=new EdbDoc.Container();
			boolean isHTML= ep.getDML().equals("HTML");
			boolean isTeX= ep.getDML().equals("TeX");
			ep.push();{
				if(isTeX){
					container.add(new EdbDoc.RawText("\\項目II{"));
				}
				ep.setAnyTime(true);
				// Only the sa table and the posthistory table are rendered. A tuple from any other
				// table adds only the TeX braces.
				if(tuple.getTable().eid().equals(ErdCommon.erd_table_sa.table.eid())){
					ep.push();{
						EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, null, "@.organization", new EdbDoc.Text(", "), null, null, 2);
						container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
					}ep.pop();
					if(isTeX){
						container.add(new EdbDoc.RawText("}{"));
					}
					EdbPrint.TCPrint tcp0=new EdbPrint.TCPrint(tuple, new EdbDoc.Text(" ["), null, "@.period", new EdbDoc.Text(", "), new EdbDoc.Text("]"), null, 2);
					EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, new EdbDoc.Text(" ("), null, "@.post", new EdbPrint.TCPrint[]{tcp0}, new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 0);
					container.add(ep.createContent(tcp));
				}else if(tuple.getTable().eid().equals(ErdCommon.erd_table_posthistory.table.eid())){
					ep.push();{
						EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(tuple, null, null, "@.post", new EdbDoc.Text(", "), null, null, 0);
						container.add(ep.createContent(tcp).add(isHTML ? EdbDoc.TextWeight.Bold : null));
					}ep.pop();
					if(isTeX){
						container.add(new EdbDoc.RawText("}{"));
					}
					container.add(ep.createContent(tuple, " (", null, "@.period", ", ", ")", null, 0));
				}
				if(isTeX){
					container.add(new EdbDoc.RawText("}"));
				}
			}ep.pop();
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_Prize extends CreateContentFunc{
		CreateContent_Prize(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple prize){
			EdbDoc.Container container=new EdbDoc.Container();
			if(ep.getDML().equals("HTML")){
				// In HTML the date is followed by ", ". TeX and PLAIN only get the space that
				// comes before the name.
				container.add(ep.createContent(prize, null, null, "@.date", ", ", ", ", null, 2));
			}else if(ep.getDML().equals("TeX")){
				container.add(ep.createContent(prize, null, null, "@.date", ", ", null, null, 2));
			}else if(ep.getDML().equals("PLAIN")){
				container.add(ep.createContent(prize, null, null, "@.date", ", ", null, null, 2));
			}
			ep.push();{
				EdbPrint.TCPrint tcp=new EdbPrint.TCPrint(prize, EdbDoc.Text.Space, null, "@.name", new EdbDoc.Text(", "), null, null, 0);
				container.add(ep.createContent(tcp).add(ep.getDML().equals("HTML") ? EdbDoc.TextWeight.Bold : null));
			}ep.pop();
			container.add(ep.createContent(prize, " (", null, "@.awarder", ", ", ")", null, 0));
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			return EdbDoc.Text.Blank;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	class CreateContent_History extends CreateContentFunc{
		CreateContent_History(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple history){
			EdbDoc.Container container=new EdbDoc.Container();
			EdbTC tc=history.seek("@.date");
			if(ep.getDML().equals("HTML")){
				EdbDatum datum;
				// The date cells are filled only when a first datum exists and EnglishIsValid()
				// holds. Otherwise "????." placeholders keep the HTML row at three cells: year,
				// month and event.
				if(tc!=null && (datum=tc.getFirstDatum())!=null && datum.EnglishIsValid()){
					EdbDate ymd=datum.getDate();
					container.add(EdbDoc.createCell(ymd.year()+"."));
					// A month below 10 is padded with two non-breaking spaces. This lines it up
					// with two-digit months in the right-aligned cell.
					if(ymd.month()<10){
						container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(ymd.month()+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}else{
						container.add(EdbDoc.createCell(new StringBuilder().append(ymd.month()).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
				}else{
					container.add(EdbDoc.createCell("????."));
					container.add(EdbDoc.createCell("??.", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
				}
				container.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}).add(ep.createContent(history, null, null, "@.event", ", ", null, null, 2)));
			}else if(ep.getDML().equals("TeX")){
				// A TeX row has the form \履歴{date}{event}. The trailing "%" ends the line without
				// adding TeX whitespace.
				container.add(new EdbDoc.RawText("\t\\履歴{"));
				EdbDatum datum;
				if(tc!=null && (datum=tc.getFirstDatum())!=null && datum.EnglishIsValid()){
					EdbDate ymd=datum.getDate();
					container.add(new EdbDoc.RawText(ymd.year()+".{\\EdbZSp}"+ymd.month()+"."));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
				}
				container.add(new EdbDoc.RawText("}{"));
				container.add(ep.createContent(history, null, null, "@.event", ", ", null, null, 2));
				container.add(new EdbDoc.RawText("}%\n"));
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			WorkHistory wh=new WorkHistory(dict);
			EdbDate date=wh.getFrom();
			EdbDate to=wh.getTo();
			String event=wh.getEvent(ep.languageIsJapanese());
			if(ep.getDML().equals("HTML")){
				if(date.isUsable()){
					container.add(EdbDoc.createCell(date.year()+"."));
					if(date.month()<10){
						container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(date.month()+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}else{
						container.add(EdbDoc.createCell(new StringBuilder().append(date.month()).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
				}else{
					// An undated entry keeps its three cells. The year cell is blank and the month
					// cell holds a wave dash.
					container.add(EdbDoc.BlankCell);
					container.add(EdbDoc.createCell("\u301c", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
				}
				EdbDoc.Container td=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100});
				if(ep.languageIsEnglish() && !TextUtility.textIsEnglish(event)){ // 英語モードで英語でない文字列は警告付き
					td.add(ep.createWarning(new EdbDoc.Text(event)));
				}else{
					td.add(new EdbDoc.Text(event));
				}
				if(to.isUsable()){
					// A usable end date is appended as " (-YYYY.M.)", for example " (-2015.3.)".
					td.add(new EdbDoc.RawText(" (-"), new EdbDoc.Text(to.year()+"."+to.month()+"."), new EdbDoc.RawText(")"));
				}
				container.add(td);
			}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
				container.add(new EdbDoc.RawText("\t\\履歴{"));
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+".{\\EdbZSp}"+date.month()+"."));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
				}
				container.add(new EdbDoc.RawText("}{"));
				container.add(new EdbDoc.Text(event));
				if(to.isUsable()){
					container.add(new EdbDoc.RawText(" (-"), new EdbDoc.Text(to.year()+"."+to.month()+"."), new EdbDoc.RawText(")"));
				}
				container.add(new EdbDoc.RawText("}%\n"));
				// ########-TeX-########
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			// Only RM_Education items are rendered. Any other ixdevel item yields
			// EdbDoc.Text.Blank.
			if(item instanceof Ixdevel_definition.RM_Education){
				Ixdevel_definition.RM_Education education=(Ixdevel_definition.RM_Education)item;
				EdbDoc.Container container=new EdbDoc.Container();
				// This placeholder is used when the source date is not valid.
				EdbDate from_date=new EdbDate(0);
				if(education.from_date.isValid()){
					// Dashes are removed and the value is zero-padded to 8 digits. "2010-04"
					// becomes "20100400" and "2010" becomes "20100000", so a missing month or day
					// reads as 00.
					from_date=new EdbDate((education.from_date.get().replaceAll(Pattern.quote("-"), "")+"00000000").substring(0,8));
				}
				EdbDate to_date=new EdbDate(0);
				if(education.to_date.isValid()){
					to_date=new EdbDate((education.to_date.get().replaceAll(Pattern.quote("-"), "")+"00000000").substring(0,8));
				}
				StringBuilder event=new StringBuilder();
				{
					// Japanese goes from broad to narrow: affiliation, department, course. English
					// runs the reverse way with commas. A separator is added only when the text is
					// already non-empty, so the result never starts with one.
					if(!ep.languageIsEnglish()){ // 日本語
						event.append(education.affiliation.getMLText().get(MLText.JA));
						MLText mlt=education.department.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append(mlt.get(MLText.JA));
						}
						mlt=education.course.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append(mlt.get(MLText.JA));
						}
						if(to_date.isUsable()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("( - ").append(to_date.year()+".");
							int month=to_date.month();
							// A padded month can be 00, so only 1 to 12 is printed. A single-digit
							// month gets a leading space, for example " 4.".
							if(1<=month && month <=12){
								event.append(((month<10)? " ":"")+month+".");
							}
							event.append(")");
						}
						mlt=education.note.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("("+mlt.get(MLText.JA)+")");
						}
					}else{ // English
						event.append(education.course.getMLText().get(MLText.EN));
						MLText mlt=education.department.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(", ");
							}
							event.append(mlt.get(MLText.EN));
						}
						mlt=education.affiliation.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(", ");
							}
							event.append(mlt.get(MLText.EN));
						}
						if(to_date.isUsable()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("( - ").append(to_date.year()+".");
							int month=to_date.month();
							if(1<=month && month <=12){
								event.append(((month<10)? " ":"")+month+".");
							}
							event.append(")");
						}
						mlt=education.note.getMLText();
						if(mlt.isValid()){
							if(TextUtility.textIsValid(event)){
								event.append(" ");
							}
							event.append("("+mlt.get(MLText.EN)+")");
						}
					}
				}
				
				if(ep.getDML().equals("HTML")){
					if(from_date.isUsable()){
						container.add(EdbDoc.createCell(from_date.year()+"."));
						int month=from_date.month();
						// Months 1 to 9 get padded, and 10 to 12 are printed as they are. Any
						// other month, such as 00 from padding, leaves a blank cell so the row
						// still has three cells.
						if(0<month && month<10){
							container.add(EdbDoc.createCell(new EdbDoc.Container(HTML.RawText.NBSpace,HTML.RawText.NBSpace,new EdbDoc.Text(month+".")), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
						}else if(0<month && month <=12){
							container.add(EdbDoc.createCell(new StringBuilder().append(month).append(".").toString(), new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
						}else{
							container.add(EdbDoc.BlankCell);
						}
					}else{
						container.add(EdbDoc.createCell("????."));
						container.add(EdbDoc.createCell("??.", new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right}));
					}
					container.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left,HTML.Attr.Width_p100}).add(new EdbDoc.Text(event)));
				}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
					container.add(new EdbDoc.RawText("\t\\履歴{"));
					if(from_date.isUsable()){
						container.add(new EdbDoc.RawText(from_date.year()+".{\\EdbZSp}"+from_date.month()+"."));
					}else{
						container.add(new EdbDoc.RawText("????.{\\EdbZSp}??."));
					}
					container.add(new EdbDoc.RawText("}{"));
					/////////////////////////////
					container.add(new EdbDoc.Text(event));
					/////////////////////////////
					container.add(new EdbDoc.RawText("}%\n"));
					// ########-TeX-########
				}
				return container;
			}else{
				return EdbDoc.Text.Blank;
			}
		}
	}
	
	class CreateContent_RetiredDate extends CreateContentFunc{
		CreateContent_RetiredDate(){
			super();
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, EdbTuple hisotry){
			// Only UDict input is rendered here. Tuples yield EdbDoc.Text.Blank.
			return EdbDoc.Text.Blank;
		}
		@Override
		EdbDoc.Content create(EdbPrint ep, UDict dict){
			EdbDoc.Container container=new EdbDoc.Container();
			// DATE is split on "-" and needs at least three parts. Otherwise the result is an
			// empty container. "2020-3-31" gives 2020, 3 and 31, and any parts after the third are
			// ignored.
			String s=dict.getText(new UPath("DATE"), null);
			if(!TextUtility.textIsValid(s)){
				return container;
			}
			String ymd[]=s.split("-");
			if(ymd.length<3){
				return container;
			}
			EdbDate date=new EdbDate(TextUtility.textToInteger(ymd[0]),TextUtility.textToInteger(ymd[1]),TextUtility.textToInteger(ymd[2]));
			if(ep.getDML().equals("HTML")){
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+"."));
					// Month and day below 10 get two non-breaking spaces each, so they line up
					// with two-digit values.
					if(date.month()<10){
						container.add(HTML.RawText.NBSpace, HTML.RawText.NBSpace);
					}
					container.add(new EdbDoc.RawText(date.month()+"."));
					if(date.day()<10){
						container.add(HTML.RawText.NBSpace, HTML.RawText.NBSpace);
					}
					container.add(new EdbDoc.RawText(""+date.day()));
				}else{
					container.add(new EdbDoc.RawText("〜"));
				}
			}else if(ep.getDML().equals("TeX")){ // ########-TeX-########
				if(date.isUsable()){
					container.add(new EdbDoc.RawText(date.year()+".{\\EdbZSp}"+date.month()+".{\\EdbZSp}"+date.day()));
				}else{
					container.add(new EdbDoc.RawText("????.{\\EdbZSp}??.??"));
				}
				// ########-TeX-########
			}
			return container;
		}
		EdbDoc.Content create(EdbPrint ep, RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	
	String titleToBackgroundColor(EdbTuple title){
		// Starting from EdbEID.NULL keeps eid non-null when title is null.
		EdbEID eid=EdbEID.NULL;
		if(title!=null){
			eid=title.eid();
		}
		if(eid.equals(74016)){
			return "#004C71";
		}
		if(!isPresent()){
			if(professorEmeritusDate!=null){
				return "#004C71"; // 名誉教授
			}
			return "#e0e0e0"; // 現在在籍していない
		}
		eid=person.getTitle(ErdCommon.erd_presentDate);
		if((!eid.isValid()) && title!=null){ // 現在の職名が無ければ引数の職名で判定
			eid=title.eid();
		}
		if(!eid.isValid()){ // 職名が未定
			return "#f0f0f0";
		}
		for(int e:new int[]{
			10045,
			104093,
			143817,
			176537,
			289837,
			331810,
		}){
			if(eid.equals(e)){
				return "#4477DD";
			}
		}
		if(edb.titleIsExecutiveStaff(eid)){
			return "#003399";
		}
		if(edb.titleIsTeacher(eid)){
			return "#66DDDD";
		}
		return "#f0f0f0";
	}
}
