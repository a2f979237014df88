package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbTypeSpi;

/** EDB data type TEXT: the base of the types of this package (EdbTypeSpi.TEXT under this package's name). */
public class EdbType_TEXT extends EdbTypeSpi.TEXT {
}
