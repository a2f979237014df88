/*
 * Tree nodes that keep the full logical child list while mirroring only visible children into a
 * Swing DefaultMutableTreeNode. Labels combine a value or fixed text with a count read from the
 * owning EdbTreeModel. rearrange brings the Swing nodes back into line with the visibility flags.
 */
package jp.ac.ixteria.edb.gui.tree;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbTree;

public class EdbTreeNode {

	private EdbTreeModel myTreeModel;
	private int value;
	private int count;// this is obsolete.
	private int eid;
	private boolean isEID;

	private DefaultMutableTreeNode myTN;
	private EdbTreeNode parent;
	/**
	 * The list holds every child, including hidden ones; myTN holds only the visible ones.
	 */
	private Vector children;

	public DefaultMutableTreeNode getTN(){ return myTN;}
	public EdbTreeNode(EdbTreeModel tm, String text, int v, int e, boolean iseid){
		myTreeModel = tm;
		value = v;
		eid = e;
		isEID = iseid;
		myText = text;
		myTN = new DefaultMutableTreeNode(this);
	}

	public void add(EdbTreeNode node){
		if( children==null ){ children = new Vector();}
		children.add(node);
		node.parent = this;
		// A hidden child is linked logically but is not added to the Swing node.
		if( node.doVisible() ){ myTN.add(node.getTN());}
	}

	public void remove(EdbTreeNode node){
		if( children==null ){ return;}
		children.remove(node);
		node.parent = null;
		// The index check is needed because a hidden child was never added to myTN.
		if( myTN.getIndex(node.getTN())>=0 ){ myTN.remove(node.getTN());}
	}

	public EdbTreeNode getParent(){ return parent;}

	public Enumeration children(){
		if( children==null ){ return (new Vector()).elements();}
		return children.elements();
	}

	public EDB getEDB(){ return myTreeModel.getEDB();}
	public void setTreeModel(EdbTreeModel tm){ myTreeModel = tm;}
	public EdbTreeModel getTreeModel(){ return myTreeModel;}

	public EdbTree getTree(){ return myTreeModel.getTree();}
	public boolean isEID(){ return isEID;}
	public int getValue(){ return value;}
	public int getEID(){ return eid;}
	public void setValue(int v){ value = v;}

	public TreeNode[] getTNPath(){ return myTN.getPath();}
	public Object[] getPath(){ return myTN.getUserObjectPath();}
	/**
	 * The search is depth-first pre-order and returns the first node whose value matches, or null.
	 */
	public EdbTreeNode findNode(int v){
		if( value==v ){ return this;}
		Enumeration e = children();
		while( e.hasMoreElements() ){
			EdbTreeNode node = (EdbTreeNode)e.nextElement();
			EdbTreeNode n = node.findNode(v);
			if( n!=null ){ return n;}
		}
		return null;
	}
	public int getCount(){
		if( myTreeModel!=null ){ return myTreeModel.getCount(value); }
		return -1;
	}
	private String myText;
	/**
	 * Fixed text wins when it is set. Otherwise value 0 shows the etcetera caption, an EID node
	 * shows "[EID=n]", and any other node shows the number. A count is then appended, for example
	 * value 42 with count 3 gives "42…(3)". A count of 0 turns the label gray through HTML; -1 is
	 * shown when there is no model.
	 */
	public String toString(){
		if( myText!=null ){ return myText;}
		String str;
        if( value==0 ){
            str = getTreeModel().getEtceteraCaption();
        } else if( isEID ){
            str = new StringBuffer().append("[EID=").append(String.valueOf(value)).append("]").toString();
        } else{
            str = String.valueOf(value);
        }
		int count = getCount();
        str = new StringBuffer().append(str).append("\u2026(").append(count).append(")").toString();
		if( count==0){
            str = new StringBuffer().append("<html><font style=\"color:gray\">").append(str).append("</font></html>").toString();
		}
		return str;
	}

	private boolean visible = true;
	public void setVisible(boolean v){ visible = v;}
	public boolean isVisible(){ return visible;}
	public boolean doVisible(){
		return visible;
	}

	/**
	 * Depth counts logical parents, and the root is 0.
	 */
	public int getDepth(){
		if( parent==null ){ return 0;}
		return parent.getDepth()+1;
	}

	/**
	 * Children are rearranged first, bottom-up. idx counts only visible siblings, so each
	 * insertion index matches the node's position among visible children. Nodes that became hidden
	 * are removed through the tree.
	 */
	public void rearrange(){
		int idx = 0;
		Enumeration e;
		e = children();
		while( e.hasMoreElements() ){
			EdbTreeNode node = (EdbTreeNode)e.nextElement();
			node.rearrange();
		}
		e = children();
		while( e.hasMoreElements() ){
			EdbTreeNode node = (EdbTreeNode)e.nextElement();
			node.visible = node.doVisible();
			if( node.visible ){
				if( myTN.getIndex(node.getTN())<0 ){
					myTreeModel.getTM().insertNodeInto(node.getTN(), getTN(), idx);
				}
				idx++;
			}
			else{
				if( myTN.getIndex(node.getTN())>=0 ){ getTree().removeTN(node);}
			}
		}
	}
}
