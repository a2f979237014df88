/*
 * Builds the display caption of a host tuple the same way the domain tuple does: caption-mode-1
 * columns joined with ".", and the hierarchy parent's caption appended last. There are two
 * differences. Every column-1 caption is requested with bit 8 set, even outside hierarchical
 * tables. The finished main caption is also lower-cased, parent part included. A tuple that maps
 * elsewhere returns an incomplete "(loading...)" caption until it is mapped. Loading the class
 * registers it for the "inetnetwork"-style element name "inethost".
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
 * ホスト : EDBタプルSPI
 */
public class EdbInethost extends EdbTupleSpi {
    
    /** XML文書要素名 : inethost */
    public static final String TUPLE_SPI_XML_XN = "inethost";

    /**
     * コンストラクタ
     */
    public EdbInethost(final EDB edb, final Element xml) throws Exception {
	super(edb, xml);
    }

    /**
     * コンストラクタ
     */
    public EdbInethost(final EDB edb, final EdbTable edbTable) {
	super(edb, edbTable);
    }

    @Override
    public EdbCaption getCaption(final int mode, final EdbPhantomListener listener, final int recursion) {
	final EdbCaption caption = new EdbCaption(mode);
	// A recursion budget of zero or less returns an empty caption. The parent lookup below passes
	// recursion - 1, so parent chains end.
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

	// The parent caption is used only when mode bit 2 is clear. It stays empty when the parent is
	// invalid or its caption is omitted.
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
		// The parent-pointing column is left out unless bit 2 is set. Only bit 2 is cleared here,
		// so mode 3 becomes 1, and a column-1 caption is then read with 1 | 8 = 9.
		if(getTable().isHierarchical()) {
		    if(edbColumn.getColumn().isHierarchyparent() && ((mode & 2) == 0)) {
			continue;
		    }
		    m &= (~2);
		}
		
		switch(edbColumn.getColumn().captionMode()){
		case 1:
		    caption.concatenate(".", edbColumn.getCaption(m | 8,listener));
		    break;
		case 2:
		    if((mode & 1) != 0) {
			// Caption-mode-2 columns form a "/"-joined sub caption, and only when bit 1 is set.
			// They are read with bits 1 and 2 cleared.
			caption.concatenateSub("/", edbColumn.getCaption(m & (~3),listener));
		    }
		    break;
		}
	    }
	}

	caption.concatenate(".", pcaption);
	// Lower-cases the main text after the parent part has been joined, so "Host" plus "Dept.Unit"
	// gives "host.dept.unit".
	caption.mainToLowerCase();

	return caption;
    }

    static Class edbInethostClass;
    static {
	EdbTupleSpi.registerTupleSpiModule("inethost", (edbInethostClass == null ? class$("jp.ac.ixteria.edb.tuple.EdbInethost") : edbInethostClass));
    }
    static Class class$(String s) {
	try {
	    return Class.forName(s);
	} catch(ClassNotFoundException classnotfoundexception) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
	}
    }
}
