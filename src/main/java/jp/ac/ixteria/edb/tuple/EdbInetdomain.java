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
 * インターネットドメインを提供する Tuple.
 */
public class EdbInetdomain extends EdbTupleSpi {

	/**
	 * CONSYS.xml での識別子
	 */
	public static final String TUPLE_SPI_XML_XN="inetdomain";

	static final int MAX_CAP_RECURSE=10;

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param ele 作成元のXML要素
	 * @throws Exception 構築中に生じた例外
	 */
	public EdbInetdomain(EDB ec,Element ele) throws Exception { super(ec,ele); }

	/**
	 * コンストラクタ．
	 * @param ec 所属すべきデータベース
	 * @param tb 所属すべきテーブル
	 */
	public EdbInetdomain(EDB ec,EdbTable tb) {
		super(ec,tb);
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
		// A non-positive budget yields an empty caption, which bounds the walk up the hierarchy
		// when parents form a cycle.
		if(recurse<=0) return cap;
		// mapping
		int meid=getMapto();
		if(EDB.EIDisValid(meid)) {
			// A tuple mapped elsewhere must be loaded before its columns mean anything; until then
			// a placeholder marked incomplete is returned so the caller can retry via the
			// listener.
			mapping(lis);
			if(!isMapped()) {
				cap.concatenate("(loading...)");
				cap.setComplete(false);
				return cap;
			}
		}
		// commentize parent first
		EdbCaption pcap=new EdbCaption();
		// The parent caption is built before the own columns but appended last, so the result
		// reads own part first, then the parent's, joined by dots like a domain name.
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
				// In a hierarchical table the parent column is skipped unless mode bit 2 is set,
				// since the parent is already added through pcap; bit 2 is cleared for the columns
				// so they still recurse.
				if(getTable().isHierarchical()) {
					// @.hierarchyparent is omitted in default
					if(tc.getColumn().isHierarchyparent()&&(mode&2)==0) continue;
					m&=~2; // need recurse
					m|=8;
				}
				switch(tc.getColumn().captionMode()) {
				case 1:
					cap.concatenate(".",tc.getCaption(m,lis));
					break;
				case 2:
					// Sub captions are added only when mode bit 1 is set, and bits 1 and 2 are
					// cleared for them.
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
		// Bit 8 is always forced on for string captions.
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
		// Registering in the static initializer makes the "inetdomain" XML identifier resolve to
		// this class as soon as it is loaded.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,moduleClass==null?(moduleClass=loadClass("jp.ac.ixteria.edb.tuple.EdbInetdomain")):moduleClass);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException cnfe) {
			// A missing class is turned into an Error so that the static initializer, which cannot
			// throw checked exceptions, fails class loading.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}
}
