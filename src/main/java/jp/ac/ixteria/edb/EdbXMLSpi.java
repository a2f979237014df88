package jp.ac.ixteria.edb;

public
interface EdbXMLSpi
{
	/** XMLデータを作成する
	 * @return			XMLデータ
	 */
	StringBuffer makeXML();

	/** 補完込みXMLデータを作成する
	 * @return			XMLデータ
	 */
	StringBuffer makeCompletedXML();

	/** 各種フラグを指定してXMLデータを作成する
	 * @param   mode	各種フラグ
	 * @return			XMLデータ
	 */
	StringBuffer makeXML(int mode);

	/**
	 * Element name used for this object's XML.
	 */
	String getXN();

	boolean equalsXN(String xn);
}
