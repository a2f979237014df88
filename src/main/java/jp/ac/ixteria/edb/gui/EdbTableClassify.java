/*
 * Adds classification entries to a table's menu. Each entry is a check box item that calls
 * ClassifyListener.classifyStateChanged when toggled, and its getCondition result filters the
 * table. SpecialCondition gives a fixed column-equals-EID condition. EdbColumnClassifyPane builds
 * a tree of one column's distinct values with their record counts. Selecting nodes in that tree
 * fires classifyConditionChanged and turns the selection into a condition. A base condition
 * narrows only the displayed counts: remakeTree builds the tree on first use and later only
 * refreshes the counts.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Both the check box state and the listener are the only link to the caller; subclasses decide
 * what condition and pane they contribute.
 */
public abstract class EdbTableClassify extends JCheckBoxMenuItem implements ActionListener {
	ClassifyListener listener;
	abstract void repaintPane();
	EdbTable table;
	EdbTableClassify(EdbTable ti,ClassifyListener lis,String text){
		super(text);
		table=ti;
		listener=lis;
		setFont(EdbGUI.MENU_FONT);
		addActionListener(this);
	}
	abstract EdbCondition getCondition();
	/**
	 * Fires for user toggles only; setState calls, as in SpecialCondition's constructor, do not
	 * produce action events.
	 */
	public void actionPerformed(ActionEvent e){
		listener.classifyStateChanged(this);
	}
	abstract void setClassifyBaseCondition(EdbTableCondition tcon);
	/**
	 * A menu entry whose condition is always the given column equal to the EID eoi; it has no
	 * pane, so repainting and base conditions are ignored.
	 */
	public static class SpecialCondition extends EdbTableClassify {
		String column;
		int eoi;
		SpecialCondition(EdbTable ti,ClassifyListener lis,String text,String columnName,int eid,boolean state){
			super(ti,lis,text);
			column=columnName;
			eoi=eid;
			setState(state);
		}
		EdbCondition getCondition(){
			return EdbColumnCondition.createCondition(table,column,new EdbEID(eoi));
		}
		void repaintPane(){
		}
		void setClassifyBaseCondition(EdbTableCondition tcon){
		}
	}
	/**
	 * Tree node holding a classified value, the number of records shown beside it (count) and the
	 * initial number (all); both start equal.
	 */
	static class ClassifyTreeNode extends DefaultMutableTreeNode {
		EdbColumnClassifyPane parent;
		ClassifyTreeNode(EdbColumnClassifyPane p,String text,int v,int n){
			super(text);
			parent=p;
			value=v;
			all=n;
			count=n;
		}
		int getValue(){
			return value;
		}
		/**
		 * Depth-first search, this node first, returning the first node whose value equals v, or
		 * null.
		 */
		ClassifyTreeNode findNode(int v){
			if(value==v){
				return this;
			}
			Enumeration e=children();
			while(e.hasMoreElements()){
				ClassifyTreeNode node=(ClassifyTreeNode)e.nextElement();
				ClassifyTreeNode n=node.findNode(v);
				if(n!=null){
					return n;
				}
			}
			return null;
		}
		/**
		 * Recursion stops at a matching node, so a descendant holding the same value keeps its old
		 * count.
		 */
		void setCount(int v,int c){
			if(value==v){
				count=c;
			}else{
				Enumeration e=children();
				while(e.hasMoreElements()){
					ClassifyTreeNode node=(ClassifyTreeNode)e.nextElement();
					node.setCount(v,c);
				}
			}
		}
		/**
		 * Zeroes every count in the subtree; remakeTree then sets only the values present in the
		 * new catalogue, so absent values stay 0 and render gray.
		 */
		void clearCount(){
			count=0;
			Enumeration e=children();
			while(e.hasMoreElements()){
				ClassifyTreeNode node=(ClassifyTreeNode)e.nextElement();
				node.clearCount();
			}
		}
		int value;
		int count;
		int all;
	}
	/**
	 * Node for an EID value; its label is resolved lazily from the phantom, and childrenChecked
	 * records whether hierarchical children have been loaded under it.
	 */
	static class TreeTuple extends ClassifyTreeNode implements EdbPhantomListener {
		int parentEID;
		int eid;
		boolean childrenChecked;
		TreeTuple(EdbColumnClassifyPane p,int parentID,int eid,int total){
			super(p,"(loading...)",eid,total);
			parentEID=parentID;
			this.eid=eid;
		}
		/**
		 * Called by the tree renderer on every paint, so each branch must be cheap and only start
		 * loads, which call back phantomLoaded to trigger a repaint.
		 */
		public String toString(){
			String str="";
			if(EDB.EIDisValid(eid)){
				EdbObject obj=parent.table.getEDB().getPhantom(eid,this);
				if(obj.isPhantom()){
					str="(loading...)…("+count+")";
				}else{
					EdbTuple tuple=(EdbTuple)obj;
					// An unmapped tuple with a map target gets its mapping started and shows a
					// loading label until a later repaint.
					if(EDB.EIDisValid(tuple.getMapto()) && !tuple.isMapped()){
						tuple.mapping(this);
						str="(loading)...("+count+")";
					}else if(parentEID!=0 && tuple.getHierarchyParent()!=parentEID){
						parent.tobeRemoveNode.add(this);
						str="";
					}else{
						EdbCaption cap=null;
						// Hierarchical tables ask for caption level 3, others level 1; the sub
						// caption, when present, is shown in parentheses.
						if(tuple.getTable().isHierarchical()){
							cap=tuple.getCaption(3,this);
						}else{
							cap=tuple.getCaption(1,this);
						}
						if(cap.subIsEmpty()){
							str=cap.getMain()+"…("+count+")";
						}else{
							str=cap.getMain()+" ("+cap.getSub()+")…("+count+")";
						}
					}
				}
			}else if(eid==0){
				if(parent.ci.getTypeName().equals("EID")){
					str="(未登録)…("+count+")";
				}else{
					str="(テキストまたは未登録)…("+count+")";
				}
			}else{
				str=String.valueOf(eid)+"…("+count+")";
			}
			// A zero count is drawn in gray through Swing's HTML label support, e.g. "(未登録)…(0)".
			if(count==0){
				str="<html><font style=\"color:gray\">"+str+"</font></html>";
			}
			return str;
		}
		/**
		 * Repainting reruns toString, which now finds the loaded object.
		 */
		public void phantomLoaded(EdbPhantom phantom){
			if(parent.classifyTree!=null){
				parent.classifyTree.repaint();
			}
		}
	}
	/**
	 * Node for a plain integer value; 0 is shown as the unregistered bucket.
	 */
	public class TreeInt extends ClassifyTreeNode {
		TreeInt(EdbColumnClassifyPane p,int v,int total){
			super(p,"(loading...)",v,total);
		}
		public String toString(){
			String str=(value==0)?"(未登録)":String.valueOf(value);
			str+="…("+count+")";
			if(count==0){
				str="<html><font style=\"color:gray\">"+str+"</font></html>";
			}
			return str;
		}
	}
	/** 分類の木を pane に収める分類項目の基底 */
	public abstract static class ClassifyTreePane extends EdbTableClassify implements ItemListener {
		EdbBrowser browser;
		JPanel pane;
		EdbTree classifyTree;
		JScrollPane treeContainer;
		ClassifyTreePane(EdbBrowser b,EdbTable ti,ClassifyListener lis,String text){
			super(ti,lis,text);
			browser=b;
			addItemListener(this);
			pane=new JPanel(new BorderLayout());
			pane.add(treeContainer=new JScrollPane(new JLabel("(loading...)")),BorderLayout.CENTER);
		}
		void setTree(EdbTree tree){
			treeContainer.setViewportView(tree);
		}
		public abstract void remakeTree();
		/**
		 * Only a change to checked triggers work; the tree is built on a new thread so the menu
		 * returns at once.
		 */
		public void itemStateChanged(ItemEvent ev){
			if(!getState()){
				return;
			}
			new Thread(new Runnable(){
				public void run(){
					remakeTree();
				}
			}).start();
		}
		void repaintPane(){
			if(classifyTree!=null){
				classifyTree.repaint();
			}
		}
		void setClassifyBaseCondition(EdbTableCondition tcon){
		}
	}
	/**
	 * Classifies the table by one column: EID columns get one group per mapping table, other
	 * columns get a flat list of integer values.
	 */
	public static class EdbColumnClassifyPane extends ClassifyTreePane implements TreeSelectionListener,MouseListener {
		EdbColumn ci;
		ClassifyTreeNode root;
		DefaultTreeModel treeModel;
		JTree classifyTree;
		EdbCatalogue ca_classifyList;
		EdbCatalogue ca_baseConditionedClassifyList;
		/** CLASSIFY の値/件数の対をカタログにする */
		EdbCatalogue classify(EdbColumn ci,String condition){
			// The map keeps the value-to-count pairs in insertion order, and the catalogue keeps
			// that order; a null map yields a null catalogue.
			LinkedHashMap<Integer,Integer> m=table.classify(ci,condition);
			if(m==null) return null;
			EdbCatalogue ca=new EdbCatalogue();
			for(Map.Entry<Integer,Integer> e:m.entrySet()) ca.add(e.getKey(),e.getValue());
			return ca;
		}
		/**
		 * Returns 0 for a value missing from the base-conditioned catalogue; that catalogue must
		 * already be set, which remakeTree does before any node is built.
		 */
		int getBaseConditionedClassifyCount(int id){
			int num=0;
			Integer inum=(Integer)ca_baseConditionedClassifyList.lookup(id);
			if(inum!=null){
				num=inum.intValue();
			}
			return num;
		}
		boolean isEID;
		/**
		 * Adds one level of a hierarchical table under parent: records whose PARENT is upper, or
		 * that have no parent when upper is 0.
		 */
		void makeHierarchicalTree(ClassifyTreeNode parent,EdbTable mtable,EdbColumn hci,int upper){
			// For example upper 123 gives the condition PARENT=\e{123}, then wrapped as
			// XN.{PARENT=\e{123}}.
			String condition=(upper==0)?("PARENT=\\e{NULL}"):("PARENT=\\e{"+upper+"}");
			condition=mtable.getXN()+".{"+condition+"}";
			EdbCatalogue ca=table.getEDB().egLook(condition);
			if(ca==null || ca.size()==0){
				return;
			}
			int size=ca.size();
			for(int i=0;i<size;i++){
				int eid=ca.getEID(i);
				if(EDB.EIDisValid(eid)){
					table.getEDB().getPhantom(eid);
				}
			}
			// At the top of an organization table the fixed EID 10992 is always added first, even
			// with a zero count; the loop below skips it.
			if(upper==0 && mtable.isOrganization()){
				int num=0;
				Integer inum=(Integer)ca_classifyList.lookup(10992);
				if(inum!=null){
					num=inum.intValue();
				}
				parent.add(new TreeTuple(this,upper,10992,getBaseConditionedClassifyCount(10992)));
			}
			// Children appear only if they have records without the base condition, but each is
			// labelled with its base-conditioned count.
			for(int i=0;i<size;i++){
				int eid=ca.getEID(i);
				if(eid==10992){
					continue;
				}
				int num=0;
				Integer inum=(Integer)ca_classifyList.lookup(eid);
				if(inum!=null){
					num=inum.intValue();
				}
				if(num==0){
					continue;
				}
				parent.add(new TreeTuple(this,upper,eid,getBaseConditionedClassifyCount(eid)));
			}
			return;
		}
		/**
		 * Adds every record of a non-hierarchical mapping table that has at least one record in
		 * the column.
		 */
		void makeTree(ClassifyTreeNode parent,EdbTable mtable){
			EdbCatalogue ca=table.getEDB().egLook(mtable.getXN());
			if(ca==null || ca.size()==0){
				return;
			}
			int op=table.getEDB().getOperator();
			// For a person table the current operator is listed first regardless of count.
			if(mtable.isPerson() && EDB.EIDisValid(op)){
				int num=0;
				Integer inum=(Integer)ca_classifyList.lookup(op);
				if(inum!=null){
					num=inum.intValue();
				}
				TreeTuple tt=new TreeTuple(this,0,op,getBaseConditionedClassifyCount(op));
				parent.add(tt);
			}else{
				// With no operator node, op becomes 0 so the skip test below only drops an eid of
				// 0.
				op=0;
			}
			int size=ca.size();
			for(int i=0;i<size;i++){
				int eid=ca.getEID(i);
				if(eid==op){
					continue;
				}
				Integer inum=(Integer)ca_classifyList.lookup(eid);
				int num=(inum!=null)?inum.intValue():0;
				if(num>0){
					TreeTuple tt=new TreeTuple(this,0,eid,getBaseConditionedClassifyCount(eid));
					parent.add(tt);
				}
			}
			return;
		}
		void repaintPane(){
			if(classifyTree!=null){
				classifyTree.repaint();
			}
		}
		EdbColumnCondition initialColumnCondition;
		/**
		 * Uses the column's caption as the menu text; initialColumnCondition is kept as given.
		 */
		EdbColumnClassifyPane(EdbBrowser b,EdbTable ti,ClassifyListener lis,EdbColumn ci,EdbColumnCondition cc){
			super(b,ti,lis,"["+ci.makeCaption()+"]");
			browser=b;
			this.ci=ci;
			initialColumnCondition=cc;
			// Replaces the panel made by the superclass constructor; this class shows its tree in
			// classifyTreeContainer with a caption label above it.
			pane=new JPanel(new BorderLayout());
			pane.addMouseListener(this);
			JLabel l;
			pane.add(l=new JLabel("<html>["+ci.makeCaption()+"]("+ci.getDescription()+")による分類</html>"),BorderLayout.NORTH);
			l.setFont(EdbGUI.SMALL_FONT);
			pane.add(classifyTreeContainer=new JScrollPane(new JLabel("(loading...)")),BorderLayout.CENTER);
		}
		EdbTableCondition classifyBaseCondition=null;
		/**
		 * Rebuilds only when the new condition's EG text differs from the stored one; the first
		 * call always rebuilds.
		 */
		void setClassifyBaseCondition(EdbTableCondition tcon){
			if(classifyBaseCondition!=null && classifyBaseCondition.makeEGCondition().equals(tcon.makeEGCondition())){
				return;
			}
			classifyBaseCondition=tcon;
			remakeTree();
		}
		/**
		 * Works in two modes, decided by whether the tree already exists.
		 */
		public void remakeTree(){
			// Once built, only counts change: the base-conditioned catalogue is recomputed and
			// pushed into existing nodes, so nodes never appear or disappear here; a null
			// catalogue leaves the old counts.
			if(classifyTree!=null){
				if(classifyBaseCondition!=null && EdbText.isValid(classifyBaseCondition.makeEGColumnCondition())){
					ca_baseConditionedClassifyList=classify(ci,classifyBaseCondition.makeEGColumnCondition());
				}else{
					ca_baseConditionedClassifyList=ca_classifyList;
				}
				if(ca_baseConditionedClassifyList==null){
					return;
				}
				root.clearCount();
				int size=ca_baseConditionedClassifyList.size();
				for(int i=0;i<size;i++){
					int id=ca_baseConditionedClassifyList.getID(i);
					root.setCount(id,getBaseConditionedClassifyCount(id));
				}
				return;
			}
			// First build: the unconditioned catalogue decides which nodes exist, and the
			// base-conditioned one gives their counts.
			ca_classifyList=classify(ci,null);
			if(classifyBaseCondition!=null && EdbText.isValid(classifyBaseCondition.makeEGColumnCondition())){
				ca_baseConditionedClassifyList=classify(ci,classifyBaseCondition.makeEGColumnCondition());
			}else{
				ca_baseConditionedClassifyList=ca_classifyList;
			}
			// The root carries value 1 and is hidden, so the groups or values are the visible top
			// level.
			root=new ClassifyTreeNode(this,ci.makeCaption(),1,1);
			ArrayList maps=ci.getMaplookups();
			// A column with map lookups holds EIDs; isEID also controls lazy expansion and
			// condition building.
			isEID=(maps!=null);
			if(isEID){
				Iterator iter=maps.iterator();
				while(iter.hasNext()){
					EdbMaplookup map=(EdbMaplookup)iter.next();
					EdbTable mtable=map.getMappingTable();
					ClassifyTreeNode tgroup;
					root.add(tgroup=new ClassifyTreeNode(this,"【"+mtable.makeCaption()+"】",mtable.getEID(),1));
					EdbColumn hci;
					if(mtable.isHierarchical() && (hci=mtable.getHierarchyColumn())!=null){
						makeHierarchicalTree(tgroup,mtable,hci,0);
					}else{
						makeTree(tgroup,mtable);
					}
				}
				root.add(new TreeTuple(this,0,0,getBaseConditionedClassifyCount(0)));
			}else{
				// Both bounds start at 2010, so the scanned range always contains 2010. Example:
				// IDs {0, 2005, 2012} give the range 2005 to 2012, and nodes are added only for
				// 2005 and 2012; values of 2030 or more never get a node.
				int minValue=2010;
				int maxValue=2010;
				int size=ca_classifyList.size();
				for(int i=0;i<size;i++){
					int v=ca_classifyList.getID(i);
					if(v==0){
						continue;
					}
					if(v<minValue){
						minValue=v;
					}
					if(v>maxValue){
						maxValue=v;
					}
				}
				for(int v=minValue;v<=maxValue && v<2030;v++){
					Integer inum=(Integer)ca_classifyList.lookup(v);
					int num=(inum!=null)?inum.intValue():0;
					if(inum!=null){
						root.add(new TreeInt(this,v,getBaseConditionedClassifyCount(v)));
					}
				}
				// The 0 bucket is appended last in both modes, whatever its count.
				root.add(new TreeInt(this,0,getBaseConditionedClassifyCount(0)));
			}
			treeModel=new DefaultTreeModel(root);
			classifyTree=new MyJTree(treeModel);
			classifyTree.setFont(EdbGUI.MENU_FONT);
			classifyTree.addTreeSelectionListener(this);
			classifyTree.setLargeModel(true);
			classifyTree.setRootVisible(false);
			classifyTree.addMouseListener(this);
			classifyTree.setExpandsSelectedPaths(true);
			classifyTreeContainer.setViewportView(classifyTree);
		}
		private boolean getColumnValueState(){
			return getState();
		}
		private void setColumnValueState(boolean state){
			setState(state);
		}
		private void notifyClassifyStateChanged(){
			listener.classifyStateChanged(this);
		}
		private void notifyClassifyConditionChanged(){
			listener.classifyConditionChanged(this);
		}
		public void mouseClicked(MouseEvent e){
		}
		/**
		 * The menu offers clearing the selection (enabled only when something is selected) and
		 * hiding the pane, which unchecks the item and notifies the listener.
		 */
		public void mousePopupShow(MouseEvent e){
			if(!e.isPopupTrigger()){
				return;
			}
			browser.popupMake(e);
			browser.popupAdd(new EdbMenu.Item("選択を外す",new ActionListener(){
				public void actionPerformed(ActionEvent e){
					classifyTree.clearSelection();
				}
			},(!classifyTree.isSelectionEmpty())));
			browser.popupAdd(new EdbMenu.Item("分類パネルを消す",new ActionListener(){
				public void actionPerformed(ActionEvent e){
					setColumnValueState(false);
					notifyClassifyStateChanged();
				}
			},getColumnValueState()));
			browser.popupShow(e);
		}
		/**
		 * Checked on both press and release because platforms differ on which one is the popup
		 * trigger.
		 */
		public void mousePressed(MouseEvent e){
			mousePopupShow(e);
		}
		public void mouseReleased(MouseEvent e){
			mousePopupShow(e);
		}
		public void mouseEntered(MouseEvent e){
		}
		public void mouseExited(MouseEvent e){
		}
		// nodes found to be misplaced while rendering; removed after the next paint
		ArrayList tobeRemoveNode=new ArrayList();
		/**
		 * Tree that applies removals queued by TreeTuple.toString after painting, through the
		 * model so the tree sees the change.
		 */
		class MyJTree extends JTree {
			DefaultTreeModel treeModel;
			MyJTree(DefaultTreeModel model){
				super(model);
				treeModel=model;
			}
			public void paint(Graphics g){
				super.paint(g);
				boolean removed=false;
				while(tobeRemoveNode.size()>0){
					DefaultMutableTreeNode node=(DefaultMutableTreeNode)tobeRemoveNode.remove(0);
					// A node queued twice, or already detached, has no parent and is skipped.
					if(node!=null && node.getParent()!=null){
						treeModel.removeNodeFromParent(node);
						removed=true;
					}
				}
				tobeRemoveNode.clear();
			}
		}
		JScrollPane classifyTreeContainer;
		/**
		 * The listener is told of every selection change first; the rest only lazily loads
		 * children of a hierarchical EID node, once per node.
		 */
		public void valueChanged(TreeSelectionEvent e){
			TreePath tp=e.getNewLeadSelectionPath();
			listener.classifyConditionChanged(this);
			if(tp!=null && isEID){
				Object comp=tp.getLastPathComponent();
				if(comp instanceof ClassifyTreeNode){
					ClassifyTreeNode tn=(ClassifyTreeNode)comp;
					if(comp instanceof TreeTuple){
						TreeTuple tt=(TreeTuple)comp;
						if(EDB.EIDisValid(tt.eid)){
							EdbObject obj=table.getEDB().getPhantom(tt.eid);
							if(obj!=null && obj.isTuple()){
								EdbTuple tuple=(EdbTuple)obj;
								tuple.mapping();
								EdbTable ti=tuple.getTable();
								// childrenChecked is set after loading, so reselecting the node
								// does not add duplicate children.
								if(ti.isHierarchical() && !tt.childrenChecked){
									EdbCursor.setWaitCursor(pane);
									int before=tn.getChildCount();
									makeHierarchicalTree(tn,ti,ti.getHierarchyColumn(),tt.eid);
									// Indices of the appended children: e.g. 2 children before and
									// 5 after gives {2,3,4} for nodesWereInserted.
									int[] idx=new int[tn.getChildCount()-before];
									for(int k=0;k<idx.length;k++){
										idx[k]=before+k;
									}
									treeModel.nodesWereInserted(tn,idx);
									tt.childrenChecked=true;
									EdbCursor.setNormalCursor(pane);
								}
							}
						}
					}
				}
			}
		}
		/**
		 * Returns null until the tree has been built, and makeCondition returns null while nothing
		 * is selected.
		 */
		EdbCondition getCondition(){
			return (classifyTree!=null)?makeCondition():null;
		}
		/**
		 * Collects the selected values into one column condition; group nodes match neither type
		 * and add nothing.
		 */
		EdbCondition makeCondition(){
			EdbColumnCondition cc=EdbColumnCondition.createCondition(ci);
			TreePath[] paths=classifyTree.getSelectionPaths();
			if(paths==null){
				return null;
			}
			int n=0;
			boolean hasZero=false;
			for(int i=0;i<paths.length;i++){
				Object comp=paths[i].getLastPathComponent();
				if(comp instanceof DefaultMutableTreeNode){
					if(comp instanceof TreeTuple){
						int eid=((TreeTuple)comp).eid;
						if(eid==0){
							hasZero=true;
						}else{
							cc.addValue(new EdbEID(eid));
							n++;
						}
					}else if(comp instanceof TreeInt){
						int value=((TreeInt)comp).value;
						String typename=ci.getTypeName();
						if(value==0){
							hasZero=true;
						}else{
							// A date value becomes a range from (value,0,0) to (value,99,99)
							// rather than a single value.
							if(typename.equals("DATE") || typename.equals("DATE2")){
								cc.addValue(new EdbDate(value,0,0),new EdbDate(value,99,99));
							}else{
								cc.addValue(value);
							}
							n++;
						}
					}
				}
			}
			EdbCondition c=cc;
			// Selecting the 0 bucket wraps an ANY-value condition with logic code 0; with other
			// values also selected, that result and cc are joined with code 2. Example: 2012 plus
			// the 0 bucket gives applyLogic(2, {applyLogic(0, any), range 2012}).
			if(hasZero){
				EdbColumnCondition cc1=EdbColumnCondition.createCondition(ci);
				cc1.addValueANY();
				c=EdbCondition.applyLogic(table.getEDB(),0,cc1);
				if(n>0){
					c=EdbCondition.applyLogic(table.getEDB(),2,new EdbCondition[]{c,cc});
				}
			}
			return c;
		}
	}
	/**
	 * Receives check box toggles and pane removal as state changes, and tree selection changes as
	 * condition changes.
	 */
	interface ClassifyListener {
		void classifyStateChanged(EdbTableClassify item);
		void classifyConditionChanged(EdbTableClassify item);
	}
}
