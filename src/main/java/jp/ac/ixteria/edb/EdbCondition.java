/*
 * Builds a tree of query conditions and renders it as bracketed text. Each node holds an EDB
 * handle, a logic code and a list of child conditions. applyLogic creates a node over the given
 * children. makeEGCondition then renders each child recursively, joins the non-empty results with
 * spaces and wraps them in braces. The braces are prefixed with the logic name unless it matches
 * the caller's default.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;

public class EdbCondition {

    // Logic
    public static final int LOGIC_NOT	= 0;
    public static final int LOGIC_AND	= 1;
    public static final int LOGIC_OR	= 2;
    public static final int LOGIC_NAND	= 3;
    public static final int LOGIC_NOR	= 4;
    public static final int LOGIC_XOR	= 5;
    public static final int LOGIC_XNOR	= 6;


    // special field
    public static final String SpecialColumn_REF      = "REF";
    public static final String SpecialColumn_OWN      = "OWN";
    public static final String SpecialColumn_PERM     = "PERM";
    public static final String SpecialColumn_MAP      = "MAP";
    public static final String SpecialColumn_CAP      = "CAP";
    public static final String SpecialColumn_EID      = "EID";
    public static final String SpecialColumn_DATE     = "DATE";
    public static final String SpecialColumn_PARENT   = "PARENT";


    protected EDB edb;
    protected int logic;

    public int getLogic(){ return logic; }
    public void setLogic(int l){ logic = l; }

    EdbCondition(EDB ec,int l){
        edb = ec;
        logic = l;
    }

    // logic
    public static EdbCondition applyLogic(EDB edb, int logic,EdbCondition c){
        EdbCondition con = new EdbCondition(edb,logic);
        con.addCondition(c);
        return con;
    }
    public static EdbCondition applyLogic(EDB edb, int logic,EdbCondition... c){
        EdbCondition con = new EdbCondition(edb,logic);
        con.addConditions(c);
        return con;
    }

    // EDB
    public EDB getEDB(){ return edb; }

    // conditions
    ArrayList l_conditions;
    /**
     * Reports 0 until the first addCondition call creates the list.
     */
    public int size(){
        if( l_conditions==null ) return 0;
        return l_conditions.size();
    }
    public void addCondition(EdbCondition c){
        // The list is created even when c is null, but null children are skipped, so size counts
        // only real ones.
        if( l_conditions==null ) l_conditions = new ArrayList();
        if( c!=null ) l_conditions.add(c);
    }
    public void addConditions(EdbCondition[] c){
        for( int i=0; i<c.length; i++ ) addCondition(c[i]);
    }

    // process logic (unknown logic values get no prefix)
    protected String doLogic(int default_logic,String con){
        // A node whose logic equals the caller's default gets bare braces. With default AND,
        // children a and b render as {a b}, while the default of -1 renders AND{a b}.
        if( default_logic==logic ) return "{"+con+"}";
        switch(logic){
        case LOGIC_NOT:  return "NOT{"+con+"}";
        case LOGIC_AND:  return "AND{"+con+"}";
        case LOGIC_OR:   return "OR{"+con+"}";
        case LOGIC_NAND: return "NAND{"+con+"}";
        case LOGIC_NOR:  return "NOR{"+con+"}";
        case LOGIC_XOR:  return "XOR{"+con+"}";
        case LOGIC_XNOR: return "XNOR{"+con+"}";
        default: break;
        }
        return "{"+con+"}";
    }

    // make EG condition
    public String makeEGCondition(int default_logic){
        String con = "";
        if( l_conditions!=null ){
            Iterator iter = l_conditions.iterator();
            while( iter.hasNext() ){
                EdbCondition c = (EdbCondition)iter.next();
                String v = c.makeEGCondition();
                // Children whose text EdbText.isValid rejects are dropped, and a space is added
                // only between the results that are kept.
                if( !EdbText.isValid(v) ) continue;
                if( EdbText.isValid(con) ) con+=" ";
                con+=v;
            }
        }
        return doLogic(default_logic,con);
    }
    public String makeEGCondition(){
        // -1 matches none of the logic codes, so a known logic code is written out; each child is
        // rendered this way too.
        return makeEGCondition(-1);
    }

}
