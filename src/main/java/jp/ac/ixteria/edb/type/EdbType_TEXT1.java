package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.edb.EdbTypeSpi;

/** EDB data type TEXT1: the base of the types of this package (EdbTypeSpi.TEXT1 under this package's name). */
public class EdbType_TEXT1 extends EdbTypeSpi.TEXT1 {
}
