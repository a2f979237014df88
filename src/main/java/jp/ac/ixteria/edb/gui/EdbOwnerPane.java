/*
 * Edits the owner of a record as a reference to "base.owner" looked up through the owner lookup.
 * When the database is logged in and the owner is a person without EDB user rights, show marks the
 * status with a warning icon and tooltip.
 */
package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/*======================================================================*/
/**
 * 情報の所有者
 */
public class EdbOwnerPane extends EdbMaptoPane
{
  /**
   * コンストラクタ
   * @param editorOwner エディタ
   * @param pre label前置きテキスト
   * @param owner 所有者
   */
  EdbOwnerPane(EdbEditorOwner editorOwner,String pre,int owner,String post)
  {
    super(editorOwner,EdbMaplookup.createOwnerMaplookup(editorOwner.getEDB()),
          "base.owner",pre,owner,post);
    setToolTipText("情報の所有者");
    setEditable(true);
  }
  
  /**
   * 警告表示
   */
  void show()
  {
    // The base display runs first; the checks below can only add a warning on top of it.
    super.show();

    if(EDB.EIDisValid(myEID)){
      EDB edb=getEDB();
      if(edb.loggedIn()){
        // ログインしている場合，所有者は個人でユーザであること
        EdbObject obj=edb.getPhantom(myEID,this);
        if(obj.isTuple()){
          if((((EdbTuple)obj)).isPerson()){
            if(!((EdbPerson)obj).isUser()){
              myStatus.setIcon(EdbGUI.ICON_WARNING);
              warningReason="参照先の個人はEDBのユーザ権限を持っていません．";
              myStatus.setToolTipText(warningReason);
            }
          }
        }
      }
    }
  }
  
} //class EdbOwnerPane
