/*
 * Builds the display caption of a domain tuple from its caption columns. In a hierarchical table
 * the hierarchy parent's caption is appended at the end, so a child "a" under a parent whose
 * caption is "b.c" reads "a.b.c". A tuple that maps to another entry is loaded first; while it is
 * not yet mapped, an incomplete "(loading...)" caption is returned instead. Loading the class
 * registers it as the tuple SPI for the "inetdomain" element.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.Iterator;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * ドメイン : EDBタプルSPI
 */
public class EdbInetdomain extends EdbTupleSpi {
    
    /** XML文書要素名 : inetdomain */
    public static final String TUPLE_SPI_XML_XN = "inetdomain";

    /**
     * コンストラクタ
     */
    public EdbInetdomain(final EDB edb, final Element xml) throws Exception {
	super(edb, xml);
    }

    /**
     * コンストラクタ
     */
    public EdbInetdomain(final EDB edb, final EdbTable edbTable) {
	super(edb, edbTable);
    }

    @Override
    public EdbCaption getCaption(final int mode, final EdbPhantomListener listener, final int recursion) {
	final EdbCaption caption = new EdbCaption(mode);
	// A recursion budget of zero or less yields an empty caption. Each parent lookup spends one
	// level, so a chain of parents cannot recurse without end.
	if(recursion <= 0) return caption;

	final int meid = getMapto();
	if(EDB.EIDisValid(meid)) {
	    mapping(listener);
	    if(!isMapped()) {
		caption.concatenate("(loading...)");
		caption.setComplete(false);
		return caption;
	    }
	}

	EdbCaption pcaption = new EdbCaption();

	// The parent caption is fetched only when mode bit 2 is clear, and it is requested with bit 8
	// added.
	if(((mode & 2) == 0) && getTable().isHierarchical()) {
	    final int parent = getHierarchyParent();
	    if(EDB.EIDisValid(parent) && !getEDB().captionIsOmitted(parent)) {
		pcaption = getEDB().getCaption(parent, mode | 8, listener, recursion - 1);
	    }
	}

	if(columns != null) {
	    for(final Iterator iter = columns.iterator();iter.hasNext();) {
		final EdbTC edbColumn = (EdbTC) iter.next();

		int m = mode;
		// In a hierarchical table the parent-pointing column is skipped unless bit 2 is set,
		// because the parent caption is joined separately. Other columns get bit 2 cleared and bit
		// 8 set, so mode 3 becomes 9.
		if(getTable().isHierarchical()) {
		    if(edbColumn.getColumn().isHierarchyparent() && ((mode & 2) == 0)) {
			continue;
		    }
		    m &= (~2);
		    m |= 8;
		}
		
		switch(edbColumn.getColumn().captionMode()){
		case 1:
		    caption.concatenate(".", edbColumn.getCaption(m,listener));
		    break;
		case 2:
		    if((mode & 1) != 0) {
			// Sub captions also drop bits 1 and 2, so mode 9 is passed on as 8.
			caption.concatenateSub("/", edbColumn.getCaption(m & (~3),listener));
		    }
		    break;
		}
	    }
	}

	caption.concatenate(".", pcaption);
	return caption;
    }
    
    static Class edbInetdomainClass;
    static {
	// Registers the class under its element name when the class is initialized. class$ loads a
	// class by name and turns a missing class into NoClassDefFoundError, keeping the cause.
	EdbTupleSpi.registerTupleSpiModule("inetdomain", (edbInetdomainClass == null ? class$("jp.ac.ixteria.edb.tuple.EdbInetdomain") : edbInetdomainClass));
    }
    static Class class$(String s) {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException classnotfoundexception) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
	}
    }
}
