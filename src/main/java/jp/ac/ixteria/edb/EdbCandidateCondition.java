/*
 * Builds a filter for choosing tuples of the table named tableXN from a condition "column=@@1" or
 * "column=@@1<path>", where @@1 stands for the current tuple. makeCondition renders it as text of
 * the form column={values}, and makeColumnCondition puts the same values into an
 * EdbColumnCondition.
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;

public class EdbCandidateCondition extends EdbCondition {
	EdbTable table;
	String tableXN;
	String condition; // column name=@@1 or column name=@@1<path in tuple>
	public	EdbCandidateCondition(EDB edb, String txn, String con){
		super(edb,1);
		tableXN=txn;
		condition=con;
	}
	public EdbTable getTable(){
		// The table field is used when set; otherwise the table is looked up by name on every
		// call.
		if(table!=null) return table;
		return edb.getTable(tableXN);
	}
	public String makeEGCondition(){
		return tableXN;
	}
	public String makeCondition(EdbTable table, EdbTuple tuple){
		if(!EdbText.isValid(condition)) return "";
		String lvalue=EdbText.car(condition,'=');
		String rvalue=EdbText.cdr(condition,'=');
		if(EdbText.isValid(lvalue) && EdbText.isValid(rvalue)){
			System.out.println(lvalue+" "+rvalue);
			rvalue=EdbText.makeOneLine(rvalue);
			String values="";
			// A bare @@1 gives the tuple's own EID, so EID 42 adds \E{42}; with a path, "@" plus
			// the rest is sought in the tuple and each datum adds its EID or its quoted English
			// text.
			if(rvalue.length()>=3 && rvalue.charAt(0)=='@' && rvalue.charAt(1)=='@' && rvalue.charAt(2)=='1'){
				if(rvalue.length()==3){
					values+="\\E{"+tuple.getEID()+"}";
				}else{
					EdbTC tc=tuple.seek("@"+rvalue.substring(3));
					Iterator iter=EdbTC.getDatumIterator(tc);
					while(iter!=null && iter.hasNext()){
						EdbDatum datum=(EdbDatum)iter.next();
						if(datum.EIDisValid()){
							values+=" \\E{"+datum.getEID()+"}";
						}else{
							values+=" \""+datum.getEnglish()+"\"";
						}
					}
				}
			}
			
			values=EdbText.makeOneLine(values);
			// A right side other than @@1 yields no values and so an empty string, while a missing
			// side yields null.
			if(!EdbText.isValid(values)) return "";
			return lvalue+"={"+values+"}";
		}
		return null;
	}
	public EdbColumnCondition makeColumnCondition(EdbTable table, EdbTuple tuple){
		if(!EdbText.isValid(condition)) return null;
		String lvalue=EdbText.car(condition,'=');
		String rvalue=EdbText.cdr(condition,'=');
		if(EdbText.isValid(lvalue) && EdbText.isValid(rvalue)){
			System.out.println(lvalue+" "+rvalue);
			rvalue=EdbText.makeOneLine(rvalue);
			EdbColumnCondition cc=EdbColumnCondition.createCondition(table,lvalue);
			String values="";
			if(rvalue.length()>=3 && rvalue.charAt(0)=='@' && rvalue.charAt(1)=='@' && rvalue.charAt(2)=='1'){
				if(rvalue.length()==3){
					cc.addValue(new EdbEID(tuple.getEID()));
				}else{
					EdbTC tc=tuple.seek("@"+rvalue.substring(3));
					Iterator iter=EdbTC.getDatumIterator(tc);
					while(iter!=null && iter.hasNext()){
						EdbDatum datum=(EdbDatum)iter.next();
						if(datum.EIDisValid()){
							cc.addValue(new EdbEID(datum.getEID()));
						}else{
							cc.addValue(datum.getEnglish());
						}
					}
				}
			}
			// Here a right side other than @@1 still returns a condition, only with no values
			// added.
			return cc;
		}
		return null;
	}
}
