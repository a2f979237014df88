/*
 * Builds a lazily filled tree of one top organization and its members so a table can be classified
 * by organization. Each node draws an HTML label from the tuple its EID refers to. The first time
 * an organization node is drawn, it starts a thread that reads its "@.member" data and adds child
 * nodes on the event thread. Flags toggled from the right-click popup decide which nodes are
 * visible and which extra notes are shown. Each selection change is reported to the classify
 * listener, which can expand the selection into tuples or distinct persons.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbAuthentication;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

public class EdbOrganizationClassifyPane extends EdbTableClassify.ClassifyTreePane implements TreeSelectionListener, ItemListener, MouseListener 
{

  //===========================================================================================
  /**
   * 組織構造のノードを構築するツリーノード
   */
  class OrganizationTreeTuple extends EdbTreeNode implements EdbPhantomListener, Runnable
  {
    /**
     * 構成員参照の生成；既に生成済かどうかのフラグ
     */
    boolean childrenChecked;
    /**
     * 構成員の期間情報
     */
    String chrono;
    /**
     * 構成員の肩書
     */
    String title;
    /**
     * 現在状況
     */
    boolean isPresent;
    /**
     * ツリーノードの初期化
     */
    OrganizationTreeTuple(EdbTreeModel tm,int eid,String chr,String tit,boolean isp){
      // The node shows "(loading...)" until toString can build the real caption, and it is created
      // as a node that may have children.
      super(tm,"(loading...)",eid,eid,true);
      chrono=chr;
      title=tit;
      isPresent=isp;
    }
    /**
     * ノード情報の表示
     */
    public String toString(){
      // For an invalid EID the method returns this empty string, because the HTML wrapping happens
      // only inside the branch below.
      String str="";
      int eid=getEID();
      // The count is appended only when it is zero or more: a count of 3 gives "…(3)", while a
      // negative count adds nothing.
      int count=this.getCount();
      String userAttr=null;
      if(EDB.EIDisValid(eid)){
        // Passing this node as the listener makes phantomLoaded repaint the tree once the data
        // arrives, and the repaint calls toString again.
        EdbObject obj=getEDB().getPhantom(eid,this);
        if(obj.isPhantom()){str="(loading...)"+(count>=0?"\u2026("+count+")":"");}
        else{
          EdbTuple tuple=(EdbTuple)obj;
          // A tuple that maps to another one but is not mapped yet starts its mapping with this
          // node as listener and stays shown as loading.
          if(tuple.maptoIsValid()&&!tuple.isMapped()){
            tuple.mapping(this);
            str="(loading...)"+(count>=0?"\u2026("+count+")":"");
          }
          else if(tuple.isOrganization()){
            EdbOrganization org=(EdbOrganization)tuple;
            EdbCaption cap=null;
            cap=org.getCaption(2,this);
            str="<b>"+cap.getMain()+"</b>"+(count>=0?"\u2026("+count+")":"");
            // toString runs on every repaint, so the flag makes the member-loading thread start
            // only once per organization node.
            if(!childrenChecked){childrenChecked=true; new Thread(this).start();}
          }
          else{
            EdbCaption cap=null;
            cap=tuple.getCaption(2,this);
            str=cap.getMain()+(count>=0?"\u2026("+count+")":"");
            // Non-organization tuples get no children, so the flag is set without starting a
            // thread.
            childrenChecked=true;
          }
          if(showMemberIsUser){
            userAttr=tuple.getAuthLevel();
            // The user attribute is kept only when EdbAuthentication.isUser accepts it; otherwise
            // it is left null and no red note is shown.
            if(!EdbAuthentication.isUser(userAttr)){
              userAttr=null;
            }
          }
        }
        // These notes come from the constructor fields rather than the tuple, so they appear even
        // while the caption is still loading.
        if(showMemberChronogical&&EdbText.isValid(chrono)){
          str=str+" <font size=\"-2\" color=\"green\">"+chrono+"</font>";
        }
        if(showMemberTitle&&EdbText.isValid(title)){
          str=str+" <font size=\"-2\" color=\"blue\">("+title+")</font>";
        }
        if(showMemberIsUser&&EdbText.isValid(userAttr)){
          str=str+" <font size=\"-2\" color=\"red\">("+userAttr+")</font>";
        }
        str="<html>"+str+"</html>";
      }
      return str;
    }
    /**
     * ノード表示の有無
     */
    public boolean doVisible(){
      // Nodes outside the present period are hidden first; when persons are hidden, only
      // organization tuples stay visible.
      if(showOnlyPresent&&!isPresent){return false;}
      if(showMemberPerson){return true;}
      EdbTuple tuple=getEDB().getTuple(getEID());
      if(tuple.isOrganization()){return true;}
      return false;
    }
    /**
     * 下層ノード構築処理
     */
    public void run(){
      // Runs on its own thread, started from toString, and adds one child node per member with a
      // valid EID; the adds are passed to the event thread.
      EdbOrganization tuple=getEDB().getOrganization(getEID());
      EdbTable mtable=tuple.getTable();
      // A null present date makes every member and every title count as present.
      EdbDate date=getTreeModel().getPresentDate();
      for(EdbDatum datum=EdbTC.getFirstDatum(tuple.seek("@.member"));datum!=null;datum=datum.next()){
        if(datum.EIDisValid()){
          boolean isPresent=date==null||datum.inPeriod(date);
          EdbTuple member=mtable.getEDB().getTuple(datum.getEID());
          if(member!=null){
            String chr="";
            // When both dates give empty strings, the text is only the wave dash and is cleared;
            // otherwise texts A and B become "(A〜B)".
            chr=chr+datum.getDateFrom().toADString()+"\u301c"+datum.getDateTo().toADString();
            if(!chr.equals("\u301c")){
              chr="("+chr+")";
            }
            else{
              chr="";
            }
            String tit="";
            // Each valid title in period overwrites the previous one, so the last such title is
            // the one shown.
            for(EdbDatum td=EdbTC.getFirstDatum(datum.seek("@.title"));td!=null;td=td.next()){
              if(td.EIDisValid()&&(date==null||td.inPeriod(date))){
                tit=td.makeCaption();
              }
            }
            // The child gets the member's EID, so a nested organization starts its own loading
            // thread when it is first drawn.
            final OrganizationTreeTuple child=new OrganizationTreeTuple(getTreeModel(),member.getEID(),chr,tit,isPresent);
            // The node is added on the Swing event thread rather than on this loading thread;
            // child is final so the inner class can capture it.
            SwingUtilities.invokeLater(new Runnable(){
              public void run(){OrganizationTreeTuple.this.add(child);}
            });
          }
        }
      }
      // invokeLater runs tasks in order, so this repaint comes after all the adds queued above.
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          if(getTreeModel().getTree()!=null){
            getTreeModel().getTree().repaint();
          }
        }
      });
    }
    /**
     * 参照情報に対する変化
     */
    public void phantomLoaded(EdbPhantom phantom){
      if(getTreeModel().getTree()!=null){
        getTreeModel().getTree().repaint();
      }
    }
  } //class OrganizationTreeTuple
  
  
  //===========================================================================================
  /**
   * 組織データ
   */
  int topEID;
  /**
   * 組織の現在時点定義
   */
  EdbDate presentDate;
  /**
   * コンストラクタ
   */
  EdbOrganizationClassifyPane(EdbBrowser browser,EdbTable table,EdbTableClassify.ClassifyListener listener,int top,EdbDate date)
  {
    super(browser,table,listener,"組織構成");
    // topEID and presentDate are only stored here; the tree is built later by remakeTree.
    topEID=top;
    presentDate=date;
    pane.addMouseListener(this);
  }
  
  /**
   * 検索ツリーの作成
   */
  public void remakeTree()
  {
    // Once a tree exists, later calls keep it, along with its nodes and selection.
    if(classifyTree!=null){return;}
    EDB edb=table.getEDB();
    classifyTree=new EdbTree(edb,"組織構成");
    EdbTreeNode root=classifyTree.getRootNode();
    // The present date is set on the model before the root child exists, because run() reads it
    // from the model when it decides presence.
    classifyTree.getTreeModel().setPresentDate(presentDate);
    edb.getTable("organization");
    classifyTree.getTreeModel().setEtceteraCaption("(未登録)");
    // The top node is created as present, so the present-only filter never hides it.
    root.add(new OrganizationTreeTuple(root.getTreeModel(),topEID,"","",true));
    classifyTree.addTreeSelectionListener(this);
    classifyTree.addMouseListener(this);
    classifyTree.setExpandsSelectedPaths(true);
    setTree(classifyTree);
    // reload makes the model show the node added to the root.
    classifyTree.getTreeModel().reload();
  }

  /**
   * 選択されたものを個人に展開したものを生成
   */
  EdbCatalogue getSelectionPersons(){
    EdbCatalogue ca=new EdbCatalogue();
    EdbTreeNode[] nodes=classifyTree.getSelectionNodes();
    // With no selection, an empty catalogue is returned.
    if(nodes==null){return ca;}
    for(int i=0;i<nodes.length;i++){
      EdbTuple tuple=nodes[i].getEDB().getTuple(nodes[i].getEID());
      if(tuple.isOrganization()){
        EdbOrganization org=(EdbOrganization)tuple;
        EdbCatalogue ca_persons;
        // Whether members are collected at presentDate or at any time follows the same flag that
        // filters the tree display.
        if(showOnlyPresent){ca_persons=org.collectPersonsAt(presentDate);}
        else{ca_persons=org.collectPersonsAtAnytime();}
        if(ca_persons!=null){
          for(int p=0;p<ca_persons.size();p++){
            int peid=ca_persons.getEID(p);
            // The contains check lets a person who is in two selected organizations, or who is
            // also selected directly, be added only once.
            if(!ca.contains(peid)){
              ca.add(peid);
            }
          }
        }
      }
      else if(tuple.isPerson()){
        int peid=tuple.getEID();
        if(!ca.contains(peid)){
          ca.add(peid);
        }
      }
    }
    return ca;
  }
  
  /**
   * 選択されたものをタプルに展開したものを生成
   */
  EdbCatalogue getSelectionTuples(){
    EdbCatalogue ca=new EdbCatalogue();
    EdbTreeNode[] nodes=classifyTree.getSelectionNodes();
    if(nodes==null){return ca;}
    for(int i=0;i<nodes.length;i++){
        // Unlike getSelectionPersons, the node EIDs are added as they are, with no expansion and
        // no duplicate check.
        ca.add(nodes[i].getEID());
    }
    return ca;
  }
  
  /** 期間制限を表示するかどうか */
  private boolean showMemberChronogical=false;
  /** 肩書きを表示するかどうか */
  private boolean showMemberTitle=false;
  /** 個人の場合，ログイン属性を表示するかどうか */
  private boolean showMemberIsUser=false;
  /** 組織の成員が全部表示するかどうか */
  private boolean showMemberPerson=true;
  /** 組織は現在状況のみ表示するかどうか */
  private boolean showOnlyPresent=true;
  
  /* 自分の選択状態（CueColumn） */
  private boolean getColumnValueState(){return getState();}
  private void setColumnValueState(boolean state){setState(state);}

  /** リスナへ項目選択変化を通知 */
  private void notifyClassifyStateChanged(){listener.classifyStateChanged(this);}
  /** リスナへ検索条件変化を通知 */
  private void notifyClassifyConditionChanged(){listener.classifyConditionChanged(this);}
  
   /* マウス操作 */
  public void mouseClicked(MouseEvent e){}

  /**
   * This holds the path under the mouse when the popup opens, for the menu actions to read later;
   * it is null when no node is there, which disables the select items.
   */
  private TreePath currentLocatedPath;
  /** ポップアップメニュー */
  public void mousePopupShow(MouseEvent e)
  {
    // Both mousePressed and mouseReleased call this method, because platforms differ in which
    // event is the popup trigger.
    if(!e.isPopupTrigger()){return;}
    browser.popupMake(e);
    ////////////////////////////////////////
    currentLocatedPath=classifyTree.getPathForLocation(e.getX(),e.getY());
    if(classifyTree.isPathSelected(currentLocatedPath))
    {
      browser.popupAdd(new EdbMenu.Item("選択を外す",new ActionListener(){
        public void actionPerformed(ActionEvent e){
          if(currentLocatedPath!=null){classifyTree.removeSelectionPath(currentLocatedPath);}
        }
      },(currentLocatedPath!=null)));
    }
    else
    {
      browser.popupAdd(new EdbMenu.Item("選択する",new ActionListener(){
        public void actionPerformed(ActionEvent e){
          if(currentLocatedPath!=null){classifyTree.addSelectionPath(currentLocatedPath);}
        }
      },(currentLocatedPath!=null)));
    }
    browser.popupAdd(new EdbMenu.Item("選択を全て外す",new ActionListener(){
        public void actionPerformed(ActionEvent e){classifyTree.clearSelection();}
      },!classifyTree.isSelectionEmpty()));
    browser.popupSeparator();
    ////////////////////////////////////////
    browser.popupAdd(new EdbMenu.CBItem("現在の状況のみ表示",showOnlyPresent,new ActionListener(){
      public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        if(!(src instanceof EdbMenu.CBItem)){return;}
        EdbMenu.CBItem cb=(EdbMenu.CBItem)e.getSource();
        showOnlyPresent=cb.getState();
        // Visibility depends on this flag, so the tree is rearranged; the listener is also
        // notified because getSelectionPersons expands organizations by the same flag.
        classifyTree.getTreeModel().rearrange();
        notifyClassifyConditionChanged();
      }
    }));
    ////////////////////////////////////////
      browser.popupAdd(new EdbMenu.CBItem("個人を表示",showMemberPerson,new ActionListener(){
        public void actionPerformed(ActionEvent e){
          Object src=e.getSource();
          if(!(src instanceof EdbMenu.CBItem)){return;}
          EdbMenu.CBItem cb=(EdbMenu.CBItem)e.getSource();
          showMemberPerson=cb.getState();
          // This flag changes only which nodes are visible, not how the selection expands, so the
          // listener is not notified.
          classifyTree.getTreeModel().rearrange();
        }
      }));
    browser.popupSeparator();
    ////////////////////////////////////////
    browser.popupAdd(new EdbMenu.CBItem("期間限定を表示",showMemberChronogical,new ActionListener(){
      public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        if(!(src instanceof EdbMenu.CBItem)){return;}
        EdbMenu.CBItem cb=(EdbMenu.CBItem)e.getSource();
        showMemberChronogical=cb.getState();
        // The period, title and user notes change only labels, so a repaint is enough here.
        classifyTree.repaint();
      }
    }));
    ////////////////////////////////////////
    browser.popupAdd(new EdbMenu.CBItem("構成員の肩書を表示",showMemberTitle,new ActionListener(){
      public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        if(!(src instanceof EdbMenu.CBItem)){return;}
        EdbMenu.CBItem cb=(EdbMenu.CBItem)e.getSource();
        showMemberTitle=cb.getState();
        classifyTree.repaint();
      }
    }));
    ////////////////////////////////////////
    if(table.getEDB().loggedIn()){
      browser.popupAdd(new EdbMenu.CBItem("ユーザ属性を表示",showMemberIsUser,new ActionListener(){
        public void actionPerformed(ActionEvent e){
          Object src=e.getSource();
          if(!(src instanceof EdbMenu.CBItem)){return;}
          EdbMenu.CBItem cb=(EdbMenu.CBItem)e.getSource();
          showMemberIsUser=cb.getState();
          classifyTree.repaint();
        }
      }));
    }
    ////////////////////////////////////////
    if(currentLocatedPath!=null){
      // The browse and web-open items are added only when the node under the mouse carries a valid
      // EID.
      Object comp=((DefaultMutableTreeNode)currentLocatedPath.getLastPathComponent()).getUserObject();
      if(comp instanceof EdbTreeNode){
        EdbTreeNode tn=(EdbTreeNode) comp;
        int eid=tn.getEID();
        if(EDB.EIDisValid(eid)){
          browser.popupSeparator();
          browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenAction(table.getEDB(),"閲覧",eid)));
          browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenWebAction(table.getEDB(),eid)));
        }
      }
    }
    ////////////////////////////////////////
    browser.popupShow(e);
  }
  public void mousePressed(MouseEvent e){mousePopupShow(e);}
  public void mouseReleased(MouseEvent e){mousePopupShow(e);}
  /** マウスがコンポーネント上にはいった */
  public void mouseEntered(MouseEvent e){}
  /** マウスがコンポーネントから出た */
  public void mouseExited(MouseEvent e){}
  
  /* 項目選択 */
  public void valueChanged(TreeSelectionEvent e){
    
    // The result is not used; any change in selection is reported to the listener as a change in
    // the condition.
    e.getNewLeadSelectionPath();
    listener.classifyConditionChanged(this);
  }
  
 

  /**
   * The pane gives no EdbCondition of its own; callers read the selection through
   * getSelectionPersons or getSelectionTuples.
   */
  EdbCondition getCondition(){return null;}
  
}
