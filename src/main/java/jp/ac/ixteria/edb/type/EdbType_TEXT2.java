package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbTypeSpi;

/** EDB data type TEXT2: the base of the types of this package (EdbTypeSpi.TEXT2 under this package's name). */
public class EdbType_TEXT2 extends EdbTypeSpi.TEXT2 {
}
