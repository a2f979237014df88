package jp.ac.ixteria.edb.gui;

import java.awt.event.MouseEvent;

import jp.ac.ixteria.edb.EdbFile;

/**
 * EdbEMailObject : A text object to display e-mail address
 */
public class EdbEMailObject extends EdbTextObject {

    /**
     * Constructor for E-mail address
     * @param eo Owner
     * @param tit Title text
     * @param text E-mail address
     */
    EdbEMailObject(EdbEditorOwner eo,String tit,String text) {
        this(eo,tit,"",text,"");
    }
    /**
     * Constructor for E-mail address
     * @param eo Owner
     * @param tit Title text
     * @param pre Prefix display
     * @param te E-mail address
     * @param post Postfix display
     */
    EdbEMailObject(EdbEditorOwner eo,String tit,String pre,String te,String post) {
        this(eo,false,tit,pre,te,post);
    }
    /**
     * Constructor for E-mail address
     * @param eo Owner
     * @param para Paragraph
     * @param tit Title text
     * @param pre Prefix display
     * @param te E-mail address
     * @param post Postfix display
     */
    EdbEMailObject(EdbEditorOwner eo,boolean para,String tit,String pre,String te,String post) {
        super(eo,para,tit,pre,te,post);
    }

    /**
     * When mouse clicked
     * @param e Mouse event
     */
    public void mouseClicked(MouseEvent e) {
        // When the object is read-only, this click opens a mail client for the address. When it is
        // editable, the click goes to the normal text-object handling.
        if (!isEditable()&&isSimpleButton1Click2(e))
            EdbFile.openEMail(getEDB(),getText());
        else
            super.mouseClicked(e);
    }

}
