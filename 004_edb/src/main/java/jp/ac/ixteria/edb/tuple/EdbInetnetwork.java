/*
 * Network tuples, with no behaviour beyond the base tuple SPI. Both constructors only delegate to
 * it, and class initialization registers the class for the "inetnetwork" element.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * ネットワーク : EDBタプルSPI
 */
public class EdbInetnetwork extends EdbTupleSpi {

    /** XML文書要素名 : inetnetwork */
    public static final String TUPLE_SPI_XML_XN = "inetnetwork";

    /**
     * コンストラクタ
     */
    public EdbInetnetwork(final EDB edb, final Element xml) throws Exception {
	super(edb, xml);
    }
    
    /**
     * コンストラクタ
     */
    public EdbInetnetwork(final EDB edb, final EdbTable edbTable) {
	super(edb, edbTable);
    }

    static Class edbInetnetworkClass;
    static {
	// Registration runs once, when the class is initialized. class$ loads the class by name and
	// rethrows a missing class as NoClassDefFoundError, with the cause attached.
	EdbTupleSpi.registerTupleSpiModule("inetnetwork", (edbInetnetworkClass == null ? class$("jp.ac.ixteria.edb.tuple.EdbInetnetwork") : edbInetnetworkClass));
    }
    static Class class$(String s) {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException classnotfoundexception) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
	}
    }
}
