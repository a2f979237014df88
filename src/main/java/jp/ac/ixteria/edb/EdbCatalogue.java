package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** class to store objects.
 *<br>This class has key and value
 */
public class EdbCatalogue extends LinkedHashMap<EdbEID,Object> {
	EDB edb;
	public	void setEDB(EDB ec){
		edb=ec;
	}
	public	EDB getEDB(){
		return edb;
	}
	/**
	 * get minimum value of EID
	 */
	private int minID=0;
	public int getMinimumEID(){
		return minID;
	}

	public EdbCatalogue(){
	}
	public EdbCatalogue(EDB ec){
		edb=ec;
	}

	/**
	 * Cached snapshots for index access. Every method that changes entries must set both back to
	 * null.
	 */
	private Object[] keyArray=null;
	private Object[] valueArray=null;

	public void clear(){
		valueArray=null;
		keyArray=null;
		super.clear();
		minID=0;
	}

	/**
	 * remove object by EID
	 * @param int eid
	 */
	public Object remove(int eid){
		valueArray=null;
		keyArray=null;
		Object o=super.remove(new EdbEID(eid));
		// Rescan only when the removed EID was the minimum. This relies on getEID after keyArray
		// was just cleared.
		if(eid==minID){
			minID=0;
			int siz=size();
			for(int i=0;i<siz;i++){
				int id=getEID(i);
				if(id<minID) minID=id;
			}
		}
		return o;
	}
	/**
	 * add an eid
	 * @param int eid
	 */
	public	void add(int eid){
		valueArray=null;
		keyArray=null;
		EdbEID ee=new EdbEID(eid);
		put(ee,ee);
		if(eid<minID){
			minID=eid;
		}
	}
	/**
	 * add an eid
	 * @param EdbEID eid
	 */
	public	void add(EdbEID eid){
		add(eid.get());
	}
	/**
	 * add an EdbObject o
	 * @param EdbObject o
	 */
	public	void add(EdbObject o){
		valueArray=null;
		keyArray=null;
		int eid=o.getEID();
		put(new EdbEID(eid),o);
		if(eid<minID){
			minID=eid;
		}
	}
	/**
	 * add/replace an Object o in eid
	 * @param int eid
	 * @param Object o
	 */
	public	void add(int eid,Object o){
		valueArray=null;
		keyArray=null;
		put(new EdbEID(eid),o);
		if(eid<minID){
			minID=eid;
		}
	}
	public	void add(EdbEID eid,Object o){
		add(eid.get(),o);
	}
	public Object remove(EdbEID eid){
		return remove(eid.get());
	}
	/**
	 * get Object in Position[idx]
	 *@param	ループ回数 idx(int)
	 *@return	Object o
	 */
	public Object getObject(int idx){
		// The index follows insertion order, because this is a LinkedHashMap. A replaced key keeps
		// its original position.
		if(valueArray==null) valueArray=values().toArray();
		if(valueArray!=null && idx < valueArray.length){
			return valueArray[idx];
		}
		return null;
	}
	/**
	 * return true in specified eid has an Object o
	 * @param	int eid
	 * @return boolean
	 */
	public boolean contains(int eid){
		return containsKey(new EdbEID(eid));
	}
	/** method contain
	 * @param	eid
	 * @return	boolean true if eid is contained
	 */
	public boolean contain(int eid){
		return contains(eid);
	}
	/**
	 * return Object o on specified eid
	 * @param	int eid
	 * @return Object
	 */
	public Object lookup(int eid){
		return get(new EdbEID(eid));
	}
	public Object lookup(EdbEID eid){
		return get(eid);
	}
	/**
	 * return EID on specified idx
	 * @param	int idx # of loop
	 * @return int EID # or 0, if nothing
	 */
	public int getEID(int idx){
		// Returns 0 when idx is past the end. A negative idx throws.
		if(keyArray==null) keyArray=this.keySet().toArray();
		if(keyArray!=null && idx<keyArray.length){
			return ((EdbEID)keyArray[idx]).get();
		}
		return 0;
	}
	/**
	 * method getID
	 * @param	int idx
	 * @return int EID#
	 */
	public int getID(int idx){
		return getEID(idx);
	}
	/**
	 * return EID on specified idx
	 * @param	int idx # of loop
	 * @return EdbEID
	 */
	public EdbEID eid(int idx){
		return new EdbEID(getEID(idx));
	}
	/**
	 * return the EIDs in order (a copy, so the catalogue may be changed while it is walked)
	 * @return list of EdbEID
	 */
	public java.util.List<EdbEID> eidList(){
		return new ArrayList<EdbEID>(keySet());
	}
	public boolean contains(EdbEID eid){
		return containsKey(eid);
	}
	/**
	 * request all objects at once, so that later accesses need not wait one by one
	 * @param	EDB edb
	 */
	public void prefetchObjects(EDB ec){
		for(EdbEID eid : eidList()) if(EDB.EIDisValid(eid.get())) ec.getPhantom(eid.get());
	}
	/**
	 * request all objects at once, together with the objects they refer to down to depth
	 * @param	EDB edb
	 * @param	int depth
	 */
	public void prefetchObjects(EDB ec,int depth){
		for(EdbEID eid : eidList()) if(EDB.EIDisValid(eid.get())) ec.getPhantom(eid.get(),depth);
	}
	public void prefetchObjects(int depth){
		prefetchObjects(edb,depth);
	}
	public void prefetchObjects(){
		prefetchObjects(edb);
	}
	public static int getEID(Object o){
		if(o instanceof EdbEID){
			return ((EdbEID)o).get();
		}else if(o instanceof EdbObject){
			return ((EdbObject)o).getEID();
		}
		return 0;
	}

	/** return the values as a list
	 */
	public ArrayList toList(){
		return new ArrayList(values());
	}
}
