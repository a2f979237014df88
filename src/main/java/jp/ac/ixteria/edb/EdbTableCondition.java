/*
 * Wraps a list of conditions so they apply to one table, and renders them as the table XMLNAME
 * followed by the column condition text. The table can be given directly or only by XMLNAME; in
 * the second case getTable looks it up on first use and caches it.
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;

public class EdbTableCondition extends EdbCondition
{
    EdbTable table;
    String tableXN;
    
    public EdbTableCondition(EdbTable ti,EdbCondition[] cons){
	super(ti.getEDB(),1);
        table=ti;
	tableXN=ti.getXN();
	addConditions(cons);
    }

    public EdbTableCondition(EdbTable ti,EdbCondition con){
	super(ti.getEDB(),1);
        table=ti;
	tableXN=ti.getXN();
	addCondition(con);
    }

    public EdbTableCondition(EdbTable ti){
	super(ti.getEDB(),1);
	table=ti;
	tableXN=ti.getXN();
    }

    /**
     * The constructors that take an XMLNAME string leave table null until getTable is first
     * called.
     */
    public EdbTableCondition(EDB edb,String txn){
	super(edb,1);
	tableXN=txn;
    }
    public EdbTableCondition(EDB edb,String txn,EdbCondition con){
	super(edb,1);
	tableXN=txn;
	addCondition(con);
    }
    public EdbTableCondition(EDB edb,String txn,EdbCondition[] cons){
	super(edb,1);
	tableXN=txn;
	addConditions(cons);
    }

    public String makeEGColumnCondition(){return super.makeEGCondition(1);}
    
    public String makeEGCondition(){
	// For example, tableXN "person" and a column condition text "x" give "person.x".
	return tableXN+"."+makeEGColumnCondition();
    }

    public EdbTable getTable(){
	if(table!=null)return table;
	table=edb.getTable(tableXN);
	return table;
    }

    public EdbColumnCondition getColumnCondition(EdbColumn ci){
	if(l_conditions==null)return null;
	// Makes sure the table is loaded. Each column condition's column is normalized against the
	// table and compared with ci's XMLNAME; the first match is returned, and null is returned when
	// none matches.
	getTable();
	for(Iterator iter=l_conditions.iterator();iter.hasNext();){
	    EdbCondition c=(EdbCondition)iter.next();
	    if(c instanceof EdbColumnCondition){
		EdbColumnCondition cc=(EdbColumnCondition)c;
		if(ci.getXN().equals(EDB.normalizeXN(getTable(),cc.getColumn())))return cc;
	    }
	}
	return null;
    }
}
