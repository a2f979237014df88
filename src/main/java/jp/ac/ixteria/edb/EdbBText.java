/*
 * Pairs an English and a Japanese text. getXMLString writes them as english and japanese elements
 * inside a node named by its first argument. isEmpty is true only when neither text passes
 * EdbText.isValid.
 */
package jp.ac.ixteria.edb;

public class EdbBText {
    String english = "";
    String japanese = "";

    public EdbBText(final String en,final String ja){
        english = en;
        japanese = ja;
    }

    StringBuffer getXMLString(final String en,final int mode){
        final StringBuffer xml = new StringBuffer();
        xml.append(EdbXML.makeStringElement("english",mode,english));
        xml.append(EdbXML.makeStringElement("japanese",mode,japanese));
        return(EdbXML.makeEncloseNode(en,mode,xml));
    }

    boolean isEmpty(){
        if (EdbText.isValid(english)) return(false);
        if (EdbText.isValid(japanese)) return(false);
        return(true);
    }
}
