/*
 * Wraps a Swing DefaultTreeModel whose nodes carry EdbTreeNode objects as user objects, together
 * with settings the nodes read when drawing themselves. These settings are two count catalogues
 * looked up by node value, the caption for value 0, a present date and a show-all flag.
 */
package jp.ac.ixteria.edb.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.gui.EdbTree;

/**
 * EDB TreeModel class for JTree.
*/
public class EdbTreeModel {
	private EdbTree myTree;
	private DefaultTreeModel myTM;
	public DefaultTreeModel getTM(){ return myTM;}
	public void setTree(EdbTree t){ myTree = t;}
	public EdbTree getTree(){ return myTree;}
	/**
	 * The root's DefaultMutableTreeNode becomes the Swing root, and getRoot unwraps it back to its
	 * user object.
	 */
	public EdbTreeModel(EdbTreeNode root){ myTM = new DefaultTreeModel(root.getTN());}
	public EDB getEDB(){ return myTree.getEDB();}
	public void reload(){ myTM.reload();}
	public void rearrange(){
		EdbTreeNode root = getRoot();
		// If the Swing root had no children, the whole model is reloaded after rearranging.
		// Otherwise the insertNodeInto events fired during rearrange update the view.
		if( root.getTN().getChildCount()==0 ){
			getRoot().rearrange();
			reload();
		}
		else{ getRoot().rearrange();}
	}
	public EdbTreeNode getRoot(){ return (EdbTreeNode)( ((DefaultMutableTreeNode)myTM.getRoot()).getUserObject() );}

	//counting in EdbTreeModel
	EdbCatalogue ca_count_all, ca_count;
	public void setCountAll(EdbCatalogue ca){ ca_count_all = ca;}
	public void setCount(EdbCatalogue ca){ ca_count = ca;}
	public int getCount(int v){
		// Without a filtered catalogue the count falls back to the full one. A value missing from
		// a catalogue counts 0, while -1 means no catalogue is set.
		if( ca_count==null ){ return getCountAll(v);}
		Integer inum = (Integer)ca_count.lookup(v);
		if( inum==null ){ return 0;}
		return inum.intValue();
	}
	public int getCountAll(int v){
		if( ca_count_all==null ){ return -1;}
		Integer inum = (Integer)ca_count_all.lookup(v);
		if( inum==null ){ return 0;}
		return inum.intValue();
	}

	private String etceteraCaption = "(none)";
	public void setEtceteraCaption(String cap){ etceteraCaption = cap;}
	public String getEtceteraCaption(){ return etceteraCaption;}

	private EdbDate presentDate;
	public void setPresentDate(EdbDate d){ presentDate = d;}
	public EdbDate getPresentDate(){ return presentDate;}

	public void removeNodeFromParent(EdbTreeNode node){
		EdbTreeNode p = node.getParent();
		if( p!=null ){ p.remove(node);}
	}

	private boolean showAllNode = true;
	public void setShowAllNode(boolean all){ showAllNode = all;}
	public boolean getShowAllNode(){ return showAllNode;}
}
