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
 * Inethost Tuple.
 */
public class EdbInethost extends EdbTupleSpi {

	/**
	 * CONSYS.xml での識別子
	 */
	public static final String TUPLE_SPI_XML_XN="inethost";

	static final int MAX_CAP_RECURSE=10;

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param ele 作成元のXML要素
	 * @throws Exception 構築中に生じた例外
	 */
	public EdbInethost(EDB ec,Element ele) throws Exception { super(ec,ele); }

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param tb 所属すべきテーブル
	 */
	public EdbInethost(EDB ec,EdbTable tb) {
		super(ec,tb);
	}

	/**
	 * FQDNを返します。
	 * @return FQDN
	 */
	public String getFQDN() {
		// The FQDN is the main caption with default mode, already lower-cased by getCaption.
		return getCaption().getMain();
	}

	/**
	 * この要素のキャプションを返します。
	 * @param mode CAPMODE_XXXのビット OR．
	 * @param lis 穴埋め完了時にコールバックされるリスナー(nullを指定した場合はコールバックを行わない)
	 * @param recurse 最大再帰数
	 * @return キャプション．
	 */
	public EdbCaption getCaption(int mode,EdbPhantomListener lis,int recurse) {
		EdbCaption cap=new EdbCaption(mode);
		// The recursion budget stops the parent chain at MAX_CAP_RECURSE levels, so a cyclic
		// hierarchy still terminates.
		if(recurse<=0) return cap;
		// mapping
		int meid=getMapto();
		if(EDB.EIDisValid(meid)) {
			// A mapped host that is not loaded yet returns "(loading...)" marked incomplete
			// instead of a partial name.
			mapping(lis);
			if(!isMapped()) {
				cap.concatenate("(loading...)");
				cap.setComplete(false);
				return cap;
			}
		}
		// commentize parent first
		EdbCaption pcap=new EdbCaption();
		// Parent caption is computed first but appended after the own labels, giving e.g. host
		// label then domain, dot separated.
		if((mode&2)==0&&getTable().isHierarchical()) {
			int parent=getHierarchyParent();
			if(EDB.EIDisValid(parent)&&!getEDB().captionIsOmitted(parent))
				pcap=getEDB().getCaption(parent,mode|8,lis,recurse-1);
		}
		// commentize self
		if(columns!=null) {
			Iterator iter=columns.iterator();
			while(iter.hasNext()) {
				EdbTC tc=(EdbTC)iter.next();
				//Check flags
				int m=mode;
				if(getTable().isHierarchical()) {
					if(tc.getColumn().isHierarchyparent()&&(mode&2)==0) continue;
					m&=~2; // need recurse
				}
				switch(tc.getColumn().captionMode()) {
				case 1:
					// Unlike the domain tuple, bit 8 is added only for the main columns, not for
					// sub captions.
					cap.concatenate(".",tc.getCaption(m|8,lis));
					break;
				case 2:
					if((mode&1)!=0)
						cap.concatenateSub("/",tc.getCaption(m&~3,lis));
					break;
				default:
					break;
				}
			}
		}
		//Comletion
		cap.concatenate(".",pcap);
		// Lower-casing happens after the parent is appended, so the whole FQDN is normalized, not
		// only this host's label.
		cap.mainToLowerCase();
		return cap;
	}

	/**
	 * この要素のキャプションを返します．
	 * @param mode CAPMODE_XXXのビット OR．
	 * @param lis 穴埋め完了時にコールバックされるリスナー(nullを指定した場合はコールバックを行わない)
	 * @param recurse 最大再帰数
	 * @return キャプション．
	 */
	private String makeCaption(int mode,EdbPhantomListener lis,int recurse) {
		mode|=8;
		EdbCaption cap=getCaption(mode,lis,recurse);
		return cap.getMain();
	}

	/**
	 * この要素のキャプションを返します．
	 * @param mode CAPMODE_XXXのビット OR．
	 * @param lis 穴埋め完了時にコールバックされるリスナー(nullを指定した場合はコールバックを行わない)
	 * @return キャプション．
	 */
	public String makeCaption(int mode,EdbPhantomListener lis) {
		return makeCaption(mode,lis,MAX_CAP_RECURSE);
	}
	/**
	 * この要素のキャプションを返します．
	 * @param lis 穴埋め完了時にコールバックされるリスナー(nullを指定した場合はコールバックを行わない)
	 * @return キャプション．
	 */
	public String makeCaption(EdbPhantomListener lis) {
		return makeCaption(0,lis,MAX_CAP_RECURSE);
	}

	/**
	 * この要素のキャプションを返します．
	 * @param mode CAPMODE_XXXのビット OR．
	 * @return キャプション．
	 */
	public String makeCaption(int mode) {
		return makeCaption(mode,null,MAX_CAP_RECURSE);
	}
	/**
	 * この要素のキャプションを返します．
	 * @return キャプション．
	 */
	public String makeCaption() {
		return makeCaption(0,null,MAX_CAP_RECURSE);
	}

	static Class moduleClass;
	static {
		// Binds the "inethost" XML identifier to this class when the class is loaded.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,moduleClass==null?(moduleClass=loadClass("jp.ac.ixteria.edb.tuple.EdbInethost")):moduleClass);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfe) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
