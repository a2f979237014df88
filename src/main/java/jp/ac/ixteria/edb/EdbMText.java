package jp.ac.ixteria.edb;

/**
 * 読みをもつ日英対訳テキスト (テーブル・カラムの名前)
 */
public class EdbMText extends EdbBText {
    String pronounce = "";

    public EdbMText(final String en,final String ja,final String pr){
        super(en,ja);
        // pr is stored as given; the empty-string default only holds until this line, so a null
        // argument leaves pronounce null.
        pronounce = pr;
    }

    /**
     * Emits english, japanese then pronounce, wrapped in an element named by the argument.
     */
    StringBuffer getXMLString(final String en,final int mode){
        final StringBuffer xml = new StringBuffer();
        xml.append(EdbXML.makeStringElement(EdbXML.XML_EN_ENGLISH,mode,english));
        xml.append(EdbXML.makeStringElement(EdbXML.XML_EN_JAPANESE,mode,japanese));
        // All three children share the same mode, and pronounce always follows japanese.
        xml.append(EdbXML.makeStringElement(EdbXML.XML_EN_PRONOUNCE,mode,pronounce));
        return(EdbXML.makeEncloseNode(en,mode,xml));
    }
}
