/*
 * Displays a JTree whose model is an EdbTreeModel built around a given root node, with the root
 * hidden. Removals requested through removeTN are queued and carried out only after the next
 * paint. Helpers expand a node found by value, or return the nodes behind the current selection.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;

public class EdbTree extends JTree {

  EDB edb;
  public EDB getEDB() {
    return edb;
  }
  /**
   * Holds nodes waiting to be detached; removeTN fills it and paint drains it.
   */
  ArrayList tobeRemoveTN = new ArrayList();

  EdbTreeModel treeModel;
  EdbTreeModel getTreeModel() {
    return treeModel;
  }

  EdbTree(EDB ec,EdbTreeNode root) {
    edb = ec;

    treeModel = new EdbTreeModel(root);
    setModel(treeModel.getTM());
    // The root learns its model and the model learns this tree, linking the three both ways.
    root.setTreeModel(treeModel);
    treeModel.setTree(this);
    setFont(EdbGUI.MENU_FONT);
    setRootVisible(false);
    setLargeModel(true);
  }

  EdbTree(EDB ec,String text) {
    this(ec,new EdbTreeNode(null,text,1,0,false));
  }

  public EdbTreeNode getRootNode() {
    return treeModel.getRoot();
  }

  // 描画後に除去待ちの木ノードを実際に除去する
  public void paint(Graphics g) {
    super.paint(g);
    while(tobeRemoveTN.size() > 0) {
      EdbTreeNode node = (EdbTreeNode)tobeRemoveTN.remove(0);
      // Null entries, nodes without a Swing node and nodes already detached are skipped, so
      // queuing the same node twice is harmless.
      if(node == null) continue;
      DefaultMutableTreeNode tn = node.getTN();
      if(tn == null) continue;
      if(tn.getParent() == null) continue;
      treeModel.getTM().removeNodeFromParent(tn);
    }
    tobeRemoveTN.clear();
  }

  // 木ノードから木ノードを除去
  // 実際の除去は 木表示終了時
  public void removeTN(EdbTreeNode node) {
    tobeRemoveTN.add(node);
  }

  // ## utils
  public void expandNode(int v) {
    EdbTreeNode node = getRootNode().findNode(v);
    if(node != null) {
      expandPath(new TreePath(node.getTNPath()));
    }
  }
  EdbTreeNode[] getSelectionNodes() {
    TreePath[] paths = getSelectionPaths();
    // Returns null, not an empty array, when nothing is selected.
    if(paths == null) return(null);

    EdbTreeNode[] nodes = new EdbTreeNode[paths.length];
    for(int i=0;i<paths.length;i++) {
      nodes[i] = (EdbTreeNode)((DefaultMutableTreeNode)paths[i].getLastPathComponent()).getUserObject();
    }
    return(nodes);
  }
}
