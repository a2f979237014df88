/*
 * Turns a condition of the form "name=value" into "name={...}" by using the current tuple to fill
 * in the right-hand side. Only a right side that starts with "@@1" produces output. Any other
 * form, or an empty result, gives "".
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;
import java.util.List;

/**
 * 条件文に関するクラス
 */
public class EdbCondition{
    private EDB edb;
    private String condition;

    EdbCondition(EDB edb,String condition){
	this.edb = edb;
	this.condition = condition;
    }

    public String getContent(){ return condition; }

    public String makeCondition(EdbTable table,EdbTuple tuple){
	if(!EdbText.isValid(condition)) return "";
	int idx = condition.indexOf("=");
	if(idx < 0) return "";
	String lvalue = condition.substring(0,idx);
	String rvalue = condition.substring(idx+1);
	System.out.println(lvalue + " " + rvalue);
	rvalue = EdbText.makeOneLine(rvalue);
	String values = "";
	// If the right side is exactly "@@1", the value is the tuple's own EID, so a tuple with EID 42
	// gives "\E{42}". If more follows, "@" plus the rest names a column. Each datum in that column
	// adds "\E{eid}" when its EID is valid, or its English text in quotes otherwise.
	if(rvalue.length() >= 3 && rvalue.charAt(0) == '@' && rvalue.charAt(1) == '@' && rvalue.charAt(2) == '1'){
	    if(rvalue.length() == 3) values += "\\E{" + tuple.getEID() + "}";
	    else{
		EdbTC tc = tuple.seek("@" + rvalue.substring(3));
		List datumList;
		if(tc != null && (datumList = tc.getDatumList()) != null){
		    Iterator iter = datumList.iterator();
		    while(iter.hasNext()){
			EdbDatum datum = (EdbDatum)iter.next();
			if(datum.EIDisValid()) values += " \\E{" + datum.getEID() + "}";
			else values += " \"" + datum.getEnglish() + "\"";
		    }
		}
	    }
	}
	values = EdbText.makeOneLine(values);
	// An empty value list, such as a column that was not found, yields "" instead of "name={}".
	if(!EdbText.isValid(values)) return "";
	return lvalue + "={" + values + "}";
    }
}
