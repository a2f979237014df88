/*
 * One student's thesis entry used both as a table prefix and as a counter source. The constructor
 * records the student id and degree level, getTableRD adds one to the matching degree counter of a
 * given row and makes this object the row's provider, and createTablePrefix resolves the student
 * record only when rendering and emits name, thesis title and leaving-date cells.
 */
package jp.ac.ixteria.edb.erd;

import java.io.IOException;

import jp.ac.ixteria.db.logistics.sa.StudentBook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;

public class ErdStudentThesis implements ErdTable.DataProvider{
    UTLFId id;
    String abbrev;
    String name;
    enum Thesis{ BACHELOR, MASTER, DOCTOR }
    static ErdTable.TColumns erd_studentColumns = new ErdTable.TColumns(
	    new ErdTable.ColumnDescription("氏名","学生の氏名","教務システム"),
	    new ErdTable.ColumnDescription("論文題目","論文題目","教務システム"),
	    new ErdTable.ColumnDescription("出学","出学年月日","教務システム")
	    );
    UTLFId sid;
    Thesis thesis;
    @Override
    public EdbDoc.Container createTablePrefix(String link,String anc){
	EdbDoc.Container container = new EdbDoc.Container();
	UDict dict = null;
	// Resolution failures are swallowed, leaving dict null and producing three blank cells.
	if(sid!=null) try{
	    UTLF u = ErdCommon.utlfResolver.resolve(sid);
	    if(u!=null) dict = u.getContentDict();}catch(UTLFException|IOException ex){ }
	if(dict!=null){
	    container.add(EdbDoc.createCell(dict.getText(StudentBook.Path_Name,"")));
	    // The Japanese title is used if present, otherwise the English title, otherwise an empty
	    // string.
	    container.add(EdbDoc.createCell(dict.getText(new UPath("学位","論文題目"),dict.getText(new UPath("学位","英文題目"),""))));
	    container.add(EdbDoc.createCell(dict.getText(new UPath("出学", "年月日"),"")));
	}else{
	    container.add(EdbDoc.createCell());
	    container.add(EdbDoc.createCell());
	    container.add(EdbDoc.createCell());
	}
	return container;
    }
    ErdStudentThesis(UTLFId id,Thesis th){
	sid = id; thesis = th;
    }
    /**
     * Each call adds one more to the counter, so passing the same row twice counts the student
     * twice.
     */
    ErdTable.RD_LeadingStudent getTableRD(ErdTable.RD_LeadingStudent rd){
	switch(thesis){
	case BACHELOR: rd.r1.bachelors += 1; break;
	case MASTER: rd.r1.masters += 1; break;
	case DOCTOR: rd.r1.doctors += 1; break;
	}
	rd.provider = this;
	rd.link = null;
	rd.anchor = null;
	return rd;
    }
    ErdTable.RD_ForeignStudent getTableRD(ErdTable.RD_ForeignStudent rd){
	switch(thesis){
	case BACHELOR: rd.bachelors += 1; break;
	case MASTER: rd.masters += 1; break;
	case DOCTOR: rd.doctors += 1; break;
	}
	rd.provider = this;
	rd.link = null;
	rd.anchor = null;
	return rd;
    }
}
