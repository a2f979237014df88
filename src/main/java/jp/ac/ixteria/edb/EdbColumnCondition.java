/*
 * Builds one search-condition string of the form column, operator, values for a single column.
 * Values are collected as formatted tokens: quoted text or numbers, \E{…}/\e{…} EID references,
 * ANY, or \E{NULL}. makeEGCondition joins the tokens with spaces. It wraps them through the
 * inherited doLogic when more than one value is present or the logic differs from 2. The static
 * factories differ only in how the column name is obtained (a name with an EDB or table, or an
 * EdbColumn's XN) and in the first value they add.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;

public class EdbColumnCondition extends EdbCondition
{
    /**
     * Column name exactly as given. The EdbColumn constructor and factories pass its XN.
     */
    String cxn;
    String getColumn(){
	return( cxn );
    }
    /**
     * The factories use "=" for equality and "~" for regex conditions.
     */
    String operator = "=";
    ArrayList l_values;
    /**
     * Passes 2 to EdbCondition. makeEGCondition treats an inherited logic of 2 with a single value
     * as needing no doLogic wrapping.
     */
    EdbColumnCondition(EDB edb,String cn,String op){
	super(edb,2);
	cxn = cn;
	operator = op;
    }
    EdbColumnCondition(EdbColumn ci,String op){
	this(ci.getEDB(),ci.getXN(),op);
    }
    /**
     * Creates the list on first use. Tokens that EdbText.isValid rejects are dropped silently and
     * not counted by valueSize.
     */
    private void local_addValue(String t){
	if( l_values == null )
	    l_values = new ArrayList();
	if( EdbText.isValid(t) )
	    l_values.add(t);
    }
    public void addValue(String t){
	// For example, abc becomes "abc" with the double quotes included. The int overload below
	// formats numbers the same way.
	local_addValue("\""+t+"\"");
    }
    public void addValue(EdbEID eid){
	local_addValue("\\E{"+eid.get()+"}");
    }
    /**
     * For example, EID 123 gives \E{123} when expand is true and \e{123} when it is false. The
     * one-argument overload always uses the expanded form.
     */
    public void addValue(EdbEID eid,boolean expand){
	local_addValue((expand) ? ("\\E{"+eid.get()+"}") : ("\\e{"+eid.get()+"}"));
    }
    /**
     * Adds each catalogue entry as an expanded EID token, in index order.
     */
    public void addValue(EdbCatalogue ca_eid){
	int size = ca_eid.size();
	for( int i=0; i<size; i++ )
	    addValue(new EdbEID(ca_eid.getEID(i)));
    }
    
    public void addValue(int i){
	local_addValue("\""+i+"\"");
    }
    
    /**
     * The range is one quoted token, with the two dates separated by a space.
     */
    public void addValue(EdbDate f,EdbDate t){
	local_addValue("\""+f.toString()+" "+t.toString()+"\"");
    }
    public void addValueANY(){
	local_addValue("ANY");
    }
    public void addValueNULL(){
	local_addValue("\\E{NULL}");
    }
    public int valueSize(){
	if( l_values == null )
	    return( 0 );
	return( l_values.size() );
    }
    /**
     * Returns "" when no value was added. For example, column x with values \E{1} and \E{2} gives
     * x= followed by doLogic(2,"\E{1} \E{2}"), while one value "abc" with logic 2 gives x="abc".
     */
    public String makeEGCondition(){
	String val = "";
	if( (l_values == null) || (l_values.size() == 0) )
	    return( "" );
	for( Iterator iter = l_values.iterator();
	     iter.hasNext(); ){
	    String v = (String) iter.next();
	    // Inserts the separator only once val holds something, so there is no leading space.
	    if( EdbText.isValid(val) )
		val += " ";
	    val += v;
	}
	if( (l_values.size() > 1) || (logic != 2) )
	    val = doLogic(2,val);
	return( cxn+operator+val );
    }
    
    /**
     * Parses text such as col=5,7: the part before '=' names the column and the part after lists
     * EIDs. A name found by ti.seek is replaced by its XN, otherwise the name is used as typed.
     * $OPERATOR$ is replaced by edb.getOperator(). Returns null if either side is not valid.
     */
    public static EdbColumnCondition createConditionFromCommandLine(EdbTable ti,String cnd){
	EDB edb = ti.getEDB();
	String col = EdbText.car(cnd,'=');
	String value = EdbText.cdr(cnd,'=');
	if( EdbText.isValid(col) && EdbText.isValid(value) ){
	    EdbColumn ci = ti.seek(col);
	    if( ci != null )
		col = ci.getXN();
	    EdbColumnCondition cc = new EdbColumnCondition(ti.getEDB(),col,"=");
	    value = value.replaceAll("\\$OPERATOR\\$",""+edb.getOperator());
	    String values[] = value.split(",");
	    for( int i=0; i<values.length; i++ )
		cc.addValue(new EdbEID(EdbText.atoi(values[i])));
	    return( cc );
	}
	return( null );
    }
    
    public static EdbColumnCondition createCondition(EDB edb,String cn,EdbEID eid,boolean expand){
	EdbColumnCondition cc = new EdbColumnCondition(edb,cn,"=");
	cc.addValue(eid,expand);
	return( cc );
    }
    /**
     * Defaults to the expanded \E{…} form.
     */
    public static EdbColumnCondition createCondition(EDB edb,String cn,EdbEID eid){
	return( createCondition(edb,cn,eid,true) );
    }
    public static EdbColumnCondition createCondition(EDB edb,String cn,EdbCatalogue ca_eid){
	EdbColumnCondition cc = new EdbColumnCondition(edb,cn,"=");
	cc.addValue(ca_eid);
	return( cc );
    }
    public static EdbColumnCondition createCondition(EDB edb,String cn,EdbDate f,EdbDate t){
	EdbColumnCondition cc = new EdbColumnCondition(edb,cn,"=");
	cc.addValue(f,t);
	return( cc );
    }
    public static EdbColumnCondition createCondition(EDB edb,String cn,int v){
	EdbColumnCondition cc = new EdbColumnCondition(edb,cn,"=");
	cc.addValue(v);
	return( cc );
    }
    public static EdbColumnCondition createRegexCondition(EDB edb,String cn,String t){
	EdbColumnCondition cc = new EdbColumnCondition(edb,cn,"~");
	cc.addValue(t);
	return( cc );
    }
    public static EdbColumnCondition createEIDCondition(EdbTable ti,String cn,int eid){
	return( createCondition(ti.getEDB(),cn,new EdbEID(eid)) );
    }
    
    public static EdbColumnCondition createCondition(EdbTable ti,String cn,EdbEID eid){
	return( createCondition(ti.getEDB(),cn,eid) );
    }
    public static EdbColumnCondition createCondition(EdbTable ti,String cn,EdbEID eid,boolean expand){
	return( createCondition(ti.getEDB(),cn,eid,expand) );
    }
    
    public static EdbColumnCondition createCondition(EdbTable ti,String cn,EdbCatalogue ca_eid){
	return( createCondition(ti.getEDB(),cn,ca_eid) );
    }
    
    public static EdbColumnCondition createCondition(EdbTable ti,String cn,EdbDate f,EdbDate t){
	return( createCondition(ti.getEDB(),cn,f,t) );
    }
    
    public static EdbColumnCondition createCondition(EdbTable ti,String cn,int v){
	return( createCondition(ti.getEDB(),cn,v) );
    }
    
    public static EdbColumnCondition createRegexCondition(EdbTable ti,String cn,String t){
	return( createRegexCondition(ti.getEDB(),cn,t) );
    }
    
    public static EdbColumnCondition createEIDCondition(EdbColumn ci,int eid){
	return( createCondition(ci.getEDB(),ci.getXN(),new EdbEID(eid)) );
    }
    public static EdbColumnCondition createCondition(EdbColumn ci,EdbEID eid){
	return( createCondition(ci.getEDB(),ci.getXN(),eid) );
    }
    public static EdbColumnCondition createCondition(EdbColumn ci,EdbEID eid,boolean expand){
	return( createCondition(ci.getEDB(),ci.getXN(),eid,expand) );
    }
    public static EdbColumnCondition createCondition(EdbColumn ci,EdbCatalogue ca_eid){
	return( createCondition(ci.getEDB(),ci.getXN(),ca_eid) );
    }
    
    public static EdbColumnCondition createCondition(EdbColumn ci,EdbDate f,EdbDate t){
	return( createCondition(ci.getEDB(),ci.getXN(),f,t) );
    }
    public static EdbColumnCondition createCondition(EdbColumn ci,int v){
	return( createCondition(ci.getEDB(),ci.getXN(),v) );
    }
    public static EdbColumnCondition createRegexCondition(EdbColumn ci,String t){
	return( createRegexCondition(ci.getEDB(),ci.getXN(),t) );
    }
    /**
     * The four factories from here on return conditions with no values. They produce "" until the
     * caller adds values.
     */
    public static EdbColumnCondition createCondition(EdbTable ti,String cn){
	return( new EdbColumnCondition(ti.getEDB(),cn,"=") );
    }
    public static EdbColumnCondition createCondition(EdbColumn ci){
	return( new EdbColumnCondition(ci.getEDB(),ci.getXN(),"=") );
    }
    public static EdbColumnCondition createRegexCondition(EdbTable ti,String cn){
	return( new EdbColumnCondition(ti.getEDB(),cn,"~") );
    }
    public static EdbColumnCondition createRegexCondition(EdbColumn ci){
	return( new EdbColumnCondition(ci.getEDB(),ci.getXN(),"~") );
    }
    
}
