/*
 * Reference field for a record's owner, limited to the owner link table under the table name
 * "base.owner" and always editable.
 */
package jp.ac.ixteria.edb.gui;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ac.ixteria.edb.EdbMaplookup;

/**
 *基本情報での管理者表示用
 */
public class EdbOwnerObject extends EdbMaptoObject {
    
    EdbOwnerObject(EdbEditorOwner eo,String pre,int owner,String post){
        // A single owner maplookup is wrapped in a modifiable list.
        super(eo,new ArrayList(Arrays.asList(EdbMaplookup.createOwnerMaplookup(eo.getEDB()))),"base.owner",pre,owner,post);
	setToolTipText("情報の所有者");
	setEditable(true);
    }
    
}
