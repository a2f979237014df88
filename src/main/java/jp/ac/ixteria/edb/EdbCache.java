/*
 * Holds loaded objects by EID, and tables also by XML name, and as a thread loads missing ones
 * from edb.edbgate in the background. A caller's demand stores a placeholder phantom in the map;
 * run swaps in each result, notifies listeners and wakes waiting callers. getObject blocks by
 * re-checking the map every 100 ms or when woken. When no request arrives within 60 seconds, run
 * replays server changes from myAge up to the current age and fires table and database events.
 */
package jp.ac.ixteria.edb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.edb.event.EdbTableEvent;

/*
 Phantoms are placeholders for objects not yet fetched.
 When getPhantom() is called, the phantom is queued at the head of waitingPhantoms,
 so the newest demands are requested first.
 requestedPhantoms holds phantoms whose requests are on the way;
 their number is limited by SIMULTANEOUS_REQUEST.
 The run() thread collects the results, and when an EdbPhantom is completed
 (i.e. becomes an EdbObject), the listeners registered on it are called.
*/
class EdbCache extends Thread {
	private EDB edb;
	private Hashtable edb_objects=new Hashtable();
	private Hashtable edb_tables=new Hashtable();

	/**
	 * Last change age applied by run's catch-up loop; it starts at 0, so the first idle pass
	 * replays every age up to the server's.
	 */
	int myAge;

	/**
	 * Upper limit on cached objects; 0 means no limit. Past it, cached tuples are dropped as by
	 * purgeObjects.
	 */
	int capacity=0;

	/**
	 * Read only at the top of run's loop, so after terminate the thread may still sit in a wait of
	 * up to 60 seconds.
	 */
	boolean terminateFlag=false;

	private DocumentBuilder myParser;

	EdbCache(EDB edb){
		this.edb=edb;
		this.myParser=edb.getXMLParser();
		this.terminateFlag=false;
	}
	void terminate(){
		this.terminateFlag=true;
	}
	private EdbObject putObject(EdbObject obj){
		// Purging happens before the insert, and only tuples are dropped.
		if(capacity>0 && edb_objects.size()>=capacity) purgeObjects();
		EdbObject old=(EdbObject)edb_objects.put(new Integer(obj.getEID()),obj);
		if(obj.isTable()){
			edb_tables.put(((EdbTable)obj).xmlname,obj);
		}
		return old;
	}
	/**
	 * Only the EID map changes; a table stays reachable by name through getObject(String).
	 */
	void removeObject(int eid){
		edb_objects.remove(new Integer(eid));
	}
	boolean hasObject(int eid){
		return edb_objects.containsKey(new Integer(eid));
	}
	void purgeObjects(){
		// Enumerates a snapshot so removals do not touch the table being walked.
		Enumeration e=((Hashtable)edb_objects.clone()).elements();
		while(e.hasMoreElements()){
			EdbObject obj=(EdbObject)e.nextElement();
			if(obj.isTuple()){
				removeObject(obj.getEID());
			}
		}
		System.gc();
		System.out.println("cache_size: "+edb_objects.size());
	}
	EdbObject getObject(int eid){
		Integer eidInt=new Integer(eid);
		// Depth 0 and no listener: this call only makes sure the object is queued.
		EdbObject obj=getPhantom(eid,0,null);
		while(obj!=null && obj.isPhantom()){
			// Shares the cache monitor, so a notifyAll from removeRequestedPhantom ends the wait
			// early once a request finishes.
			waitRequestedPhantom();
			obj=(EdbObject)edb_objects.get(eidInt);
		}
		// dropped by the capacity limit before it was read: ask again
		if(obj==null) return getObject(eid);
		return obj;
	}
	EdbObject getObject(String xn){
		EdbObject obj=(EdbTable)edb_tables.get(xn);
		if(obj==null){
			// A table missing by name is fetched synchronously in the caller's thread, not through
			// the phantom queue.
			EdbGate.ResEETX res=edb.edbgate.command_GET(xn);
			if(res!=null && res.content!=null){
				obj=edb.parseXML(res.content);
			}
			if(obj!=null){
				obj.age=edb.edbgate.getAge();
				putObject(obj);
			}
		}
		return obj;
	}
	EdbObject getPhantom(int eid, int depth, EdbPhantomListener listener){
		EdbObject obj=(EdbObject)edb_objects.get(new Integer(eid));
		if(obj==null){
			EdbPhantom phantom=new EdbPhantom(edb,eid,depth);
			if(listener!=null){
				phantom.addListener(listener);
			}
			putObject(phantom);
			addWaitingPhantom(phantom);
			obj=phantom;
		}else if(obj.isPhantom()){
			if(listener!=null){
				((EdbPhantom)obj).addListener(listener);
			}
			addWaitingPhantom(((EdbPhantom)obj));
		}
		return obj;
	}

    private static final int SIMULTANEOUS_REQUEST=32;
	private Vector waitingPhantoms=new Vector();
	private Vector requestedPhantoms=new Vector();
	private synchronized boolean movePhantom(){
		boolean moved=false;
		while(requestedPhantoms.size()<SIMULTANEOUS_REQUEST && !waitingPhantoms.isEmpty()){
			EdbPhantom p=(EdbPhantom)waitingPhantoms.remove(0);
			if(p!=null){
				requestedPhantoms.add(p);
				// A request is sent at most once per phantom; one that already has a request keeps
				// it.
				if(p.request==null){
					p.request=edb.edbgate.command_GET_nowait(p.getEID());
				}
				moved=true;
			}
		}
		return moved;
	}
	synchronized void addWaitingPhantom(EdbPhantom phantom){
		if(phantom.request!=null) return;
		// Removing before inserting at index 0 moves a repeated demand to the head without
		// duplicating it; notifyAll wakes run if it waits for work.
		if(requestedPhantoms.contains(phantom)) return;
		waitingPhantoms.remove(phantom);
		waitingPhantoms.add(0,phantom);
		if(movePhantom()){
			notifyAll();
		}
	}
	private synchronized void removeRequestedPhantom(EdbPhantom phantom){
		if(requestedPhantoms.remove(phantom)){
			notifyAll();
		}

		if(movePhantom()){
			notifyAll();
		}
	}
	private synchronized void waitRequestedPhantom(){
		try{
			wait(100);
		}catch(InterruptedException ex){
		}
	}
	/**
	 * The head is returned but not removed; it leaves requestedPhantoms only after its result is
	 * stored, so addWaitingPhantom will not queue it again meanwhile. Null after the wait means
	 * idle.
	 */
	private synchronized EdbPhantom getRequestedPhantom(){
		movePhantom();
		try{
			if(requestedPhantoms.isEmpty()){
				wait(60000); // wait for up to 60 sec or arrival event
			}
		}catch(InterruptedException ex){
		}
		if(requestedPhantoms.isEmpty()) return null;
		return (EdbPhantom)requestedPhantoms.get(0);
	}

	public void run(){
		while(!terminateFlag){
			EdbPhantom phantom=getRequestedPhantom();
			if(phantom!=null){
				EdbGate.ResEETX res;
				EdbObject obj=null;
				if(phantom.request!=null){ // request already sent
					res=edb.edbgate.command_GET_result(phantom.request);
				}else{ // no request sent yet
					res=edb.edbgate.command_GET(phantom.getEID());
				}
				if(res!=null && res.content!=null){
					obj=edb.parseXML(myParser,res.content);
				}else{
					// When nothing comes back, an unavailable EdbObject takes the phantom's place
					// so getObject callers stop waiting.
					obj=new EdbObject(edb,phantom.getEID());
					obj.base.setAvailable(false);
				}
				notifyToPhantomListener(obj,phantom);
			}else{
				int age=edb.edbgate.command_AGE();
				while(myAge<age){
					// Fetches the change recorded at age myAge+1; only objects already cached are
					// replaced, but listeners hear of every parsed object.
					EdbGate.ResEETX res=edb.edbgate.command_GET(0,myAge+1);
					if(res!=null){
						if(edb.maxEID < res.getEID() ) edb.maxEID = res.getEID();
						EdbObject obj=null;
						if(res.content!=null){
							obj=edb.parseXML(myParser,res.content);
						}
						if(obj!=null){
							EdbObject old=null;
							obj.age=edb.edbgate.getAge();
							if(hasObject(res.eid)){
								old=putObject(obj);
							}
							notifyToListener(obj);
							if(old!=null && old.isPhantom()){
								((EdbPhantom)old).notifyListener();
							}
						}
					}
					edb.trace("Current age = "+(myAge+1)+", Size="+edb_objects.size());
					myAge++;
				}
			}
		}
	}
	private void notifyToListener(EdbObject obj){
		// Events fire only for tuples whose getEOID() exceeds myAge.
		if(obj.isTuple() && obj.getEOID()>myAge){ // to INSERT/UPDATE
			EdbTable ti=((EdbTuple)obj).getTable();
			EdbTableEvent te=new EdbTableEvent(ti,0,myAge);
			ti.notifyTableListener(te);
			edb.notifyDatabaseListener(te);
		}
	}
	private void notifyToPhantomListener(EdbObject obj,EdbPhantom phantom){
		if(obj!=null){
			obj.age=edb.edbgate.getAge();
			// Storing comes before removeRequestedPhantom, so a woken getObject finds the real
			// object rather than the phantom.
			putObject(obj);
			notifyToListener(obj);
		}
		int depth=phantom.getDepth();
		// References are followed with one less depth: depth 3 loads referenced objects at depth 2
		// and theirs at depth 1, where it stops.
		if(depth>1 && obj!=null && obj.isTuple()){
			((EdbTuple)obj).getReferenceAsPhantom(depth-1,phantom);
		}
		removeRequestedPhantom(phantom);
		phantom.notifyListener();
	}
}
