/*
 * Represents a person record that registers itself under the "person" tuple name. Name getters
 * read the caption. Every field getter calls mapping() first, then walks the data of one item and
 * returns the first one that is current or in the given period, or 0, "" or null if none matches.
 * Personnel and teacher status is worked out once, by scanning the organizations that list this
 * person, and then cached in flags. User, staff and odin status is cached as a three-state code,
 * so each is decided by at most one check per object.
 */
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbAuthentication;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/** Ｅ－ＤＢタプルＳＰＩ基底クラス(person)
 */
public class EdbPerson extends EdbTupleSpi {
    /** ＳＰＩ対応遂行番号
     */
    public static final String TUPLE_SPI_XML_XN = "person";
    /**
     * Item names used by check_position: the member entries of an organization, and the title
     * items under each member entry.
     */
    private static final String ORGAN_MEMEBER_XN = "organization.member";
    private static final String ORGAN_MEMEBER_TITLE_XN = "organization.member.title";
    /**
     * Three-state cache codes; IS_UNKNOWN is 0 so that the int fields start out as "not yet
     * decided".
     */
    private static final int IS_UNKNOWN = 0;
    private static final int IS_TRUE = 1;
    private static final int IS_FALSE = 2;
    /**
     * Once true, is_personnel and is_teacher are never recomputed for this object, even if
     * organization data changes later.
     */
    private boolean position_checked;
    private boolean is_personnel;
    private boolean is_teacher;
    private int is_user = IS_UNKNOWN;
    private int is_staff = IS_UNKNOWN;
    private int is_odin = IS_UNKNOWN;
    static{registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbPerson.class);}
    /** 人物タプルか確認
     *
     * @return 常にtrue
     */
    public boolean isPerson(){return true;}
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param r タプルのＤＯＭエレメント
     */
    public EdbPerson(EDB ec,Element r){
	super(ec,r);
    }
    /** コンストラクタ
     * 
     * @param ec 個人データベース
     * @param ca タプルのテーブル
     */
    public EdbPerson(EDB ec,EdbTable ca){
	super(ec,ca);
    }
    /** 人物の名称を取得
     *
     * @return 人物の名称
     */
    public String getName(){
	return makeCaption();
    }
    /** 人物の名称(英字)を取得
     *
     * @return 人物の名称(英字)
     */
    public String getNameEnglish(){
	return getCaption().getMainEnglish();
    }
    /** 人物の名称(日本語)を取得
     *
     * @return 人物の名称(日本語)
     */
    public String getNameJapanese(){
	return getCaption().getMainJapanese();
    }
    /** 人物の読みを取得
     *
     * @return 人物の読み
     */
    public String getNamePronounce(){
	return getCaption().getMainPronounce();
    }
    /** 電子メールアドレス取得
     *
     * @return 電子メールアドレス、もしくはnull
     */
    public String getEMail(){
	mapping();
	// Items that are not EMAIL, or are empty, are skipped, and so is an item whose first datum has
	// no valid English value; the first valid English value found is returned.
	for(EdbTC tc=getFirstTC();tc!=null;tc=tc.next()){
	    if(!tc.getTypeName().equals("EMAIL"))continue;
	    if(tc.isEmpty())continue;
	    EdbDatum d=tc.getFirstDatum();
	    if(d.EnglishIsValid())return d.getEnglish();
	}
	return null;
    }
    /** 職名を取得
     *
     * @return 職名文字列
     */
    public String getTitleString(){
	mapping();
	// If the item has no data, the loop body never runs and "" is returned; otherwise only the
	// first datum that is current is used.
	for(EdbDatum od=EdbTC.getFirstDatum(seek("@.title"));od!=null;od=od.next()){
	    if(!od.atPresent())continue;
	    return od.makeCaption();
	}
	return "";
    }
    /** 職名を取得
     *
     * @return 職名の分類ＥＩＤ
     */
    public int getTitle(){
	mapping();
	for(EdbDatum od=EdbTC.getFirstDatum(seek("@.title"));od!=null;od=od.next()){
	    if(!od.atPresent())continue;
	    return od.getEID();
	}
	return 0;
    }
    /** 期間内で職名を取得
     *
     * @param f 開始期間
     * @param t 終了期間
     * @return 職名の分類ＥＩＤ
     */
    public int getTitle(EdbDate f,EdbDate t){
	mapping();
	for(EdbDatum od=EdbTC.getFirstDatum(seek("@.title"));od!=null;od=od.next()){
	    // A title counts if its period overlaps the range f..t at all; both f and t are
	    // dereferenced, so neither may be null.
	    if(!od.overlapPeriod(f.toDate(),t.toDate()))continue;
	    return od.getEID();
	}
	return 0;
    }
    /** 期間内で項目を取得
     *
     * @param cxn 項目遂行番号
     * @param d 期間
     * @return 項目対応ＥＩＤ
     */
    public int getXXX(String cxn,EdbDate d){
	// Unlike the private single-argument overload, this picks the first datum whose period
	// contains d rather than one valid at present.
	mapping();
	for(EdbDatum od=EdbTC.getFirstDatum(seek(cxn));od!=null;od=od.next()){
	    if(!od.inPeriod(d))continue;
	    return od.getEID();
	}
	return 0;
    }
    /** 期間内で職名を取得
     *
     * @param d 期間
     * @return 職名の分類ＥＩＤ
     */
    public int getTitle(EdbDate d){
	return getXXX("@.title",d);
    }
    /** 期間内で資格を取得
     *
     * @param d 期間
     * @return 資格の分類ＥＩＤ
     */
    public int getDegree(EdbDate d){
	return getXXX("@.degree",d);
    }
    /** 資格を取得
     *
     * @return 資格文字列
     */
    public String getDegreeString(){
	mapping();
	for(EdbDatum od=EdbTC.getFirstDatum(seek("@.degree"));od!=null;od=od.next()){
	    if(!od.atPresent())continue;
	    return od.makeCaption();
	}
	return "";
    }
    /** 項目を取得
     *
     * @param cxn 項目が対応するXN
     * @return 項目ＥＩＤ
     */
    private int getXXX(String cxn){
	mapping();
	for(EdbDatum od=EdbTC.getFirstDatum(seek(cxn));od!=null;od=od.next()){
	    if(!od.atPresent())continue;
	    return od.getEID();
	}
	return 0;
    }
    /** 資格を取得
     *
     * @return 資格の分類ＥＩＤ
     */
    public int getDegree(){
	return getXXX("@.degree");
    }
    /** 性別を取得
     *
     * @return 性別の分類ＥＩＤ
     */
    public int getSex(){
	return getXXX("@.sex");
    }
    /** 生年月日を取得
     *
     * @return 生年月日
     */
    public EdbDate getBirthday(){
	mapping();
	// Takes the first birthday datum without any period check, and returns null when the item has
	// no data.
	EdbDatum d=EdbTC.getFirstDatum(seek("@.birthday"));
	return d!=null?d.getDate():null;
    }
    /** パスワードを取得
     *
     * @return パスワード、もしくはnull
     */
    public String getPassword(){
	mapping();
	// Same scan as getEMail, but over PASSPHRASE items.
	for(EdbTC tc=getFirstTC();tc!=null;tc=tc.next()){
	    if(!tc.getTypeName().equals("PASSPHRASE"))continue;
	    if(tc.isEmpty())continue;
	    EdbDatum d=tc.getFirstDatum();
	    if(d.EnglishIsValid())return d.getEnglish();
	}
	return null;
    }
    /**
     * Sets is_personnel and is_teacher, and only ever to true, from the title entries this person
     * holds in organizations under the upper organization 10992.
     */
    private void check_position(){
	mapping();
	// 自分を含む組織(上位組織ＥＩＤ 10992)を参照
	EdbCatalogue ca_org=getEDB().egLook("organization.{@.upper=\\E{10992} @.member=\\E{"+getEID()+"}}");
	// 参照した組織それぞれに
	int ne=ca_org.size();
	// Each organization is skipped if its EID is invalid, its tuple cannot be loaded, it is no
	// longer available, or it is not inside 10992.
	for(int i=0;i<ne;i++){
	    int oeid=ca_org.getEID(i);
	    // 無効なＥＩＤは無視
	    if(!EDB.EIDisValid(oeid))continue;
	    // 組織タプル取得
	    EdbOrganization otuple=getEDB().getOrganization(oeid);
	    // 取得できなかったものは無視
	    if(otuple==null)continue;
	    // 消えていたものも無視
	    if(!otuple.getAvailable())continue;
	    // 組織タプルのマッピング
	    otuple.mapping();
	    // 総合情報の組織かどうか
	    if(!otuple.isInsideOf(10992))continue;
	    // 組織の自分に関する記述を選択
	    for(EdbDatum d=EdbTC.getFirstDatum(otuple.seek(ORGAN_MEMEBER_XN));d!=null;d=d.next()){
		// 現在有効な記述のみ
		if(!d.atPresent())continue;
		// An organization lists many members, so only the member entries whose EID equals this
		// person's EID are read.
		if(d.getEID()!=getEID())continue;
		// 選択した記述の子(ＥＩＤは自分)の項目を選択
		for(EdbTC ttc=d.getFirstChild();ttc!=null;ttc=ttc.next()){
		    // 従事職の項目を選択
		    if(!ttc.getXN().equals(ORGAN_MEMEBER_TITLE_XN))continue;
		    // 従事職の記述を選択
		    for(EdbDatum td=ttc.getFirstDatum();td!=null;td=td.next()){
			// 現在有効な記述のみ
			if(!td.atPresent())continue;
			// ＥＩＤが有効なもののみ
			if(!td.EIDisValid())continue;
			// 人員分類
			if(getEDB().titleIsPersonnel(td.getEID()))is_personnel=true;
			// 教員分類
			if(getEDB().titleIsTeacher(td.getEID()))is_teacher=true;
		    }
		}
		// Once both flags are true, no further entry can change the result, so both loops stop
		// early.
		if(is_personnel&&is_teacher)break;
	    }
	    if(is_personnel&&is_teacher)break;
	}
    }
    /** タプルが人員(教員含む)か確認
     *
     * @return 人員か否か
     */
    public boolean isPersonnel(){
	if(!getAvailable())return false;
	// The check runs at most once per object. An unavailable tuple returns false without running
	// the check, so the check can still run later if the tuple becomes available.
	if(!position_checked){check_position();position_checked=true;}
	return is_personnel;
    }
    /** タプルが教員か確認
     *
     * @return 教員か否か
     */
    public boolean isTeacher(){
	if(!getAvailable())return false;
	if(!position_checked){check_position();position_checked=true;}
	return is_teacher;
    }
    /** ユーザか確認
     *
     * @return ユーザか否か
     */
    public boolean isUser(){
	if(!getAvailable())return false;
	if(is_user==IS_UNKNOWN){
	    // A valid authlevel decides without a database query; otherwise egIsUser is asked. Either
	    // answer is stored as IS_TRUE or IS_FALSE, so a second call returns straight from the
	    // cache.
	    if(EdbText.isValid(authlevel))is_user=EdbAuthentication.isUser(authlevel)?IS_TRUE:IS_FALSE;
	    else is_user=getEDB().egIsUser(getEID())?IS_TRUE:IS_FALSE;
	}
	return is_user==IS_TRUE;
    }
    /** スタッフか確認
     *
     * @return スタッフか否か
     */
    public boolean isStaff(){
	if(!getAvailable())return false;
	if(is_staff==IS_UNKNOWN){
	    // Same caching pattern as isUser, using the staff checks.
	    if(EdbText.isValid(authlevel))is_staff=EdbAuthentication.isStaff(authlevel)?IS_TRUE:IS_FALSE;
	    else is_staff=getEDB().egIsStaff(getEID())?IS_TRUE:IS_FALSE;
	}
	return is_staff==IS_TRUE;
    }
    /** 詳細管理スタッフか確認
     *
     * @return 詳細管理スタッフか否か
     */
    public boolean isOdin(){
	if(!getAvailable())return false;
	if(is_odin==IS_UNKNOWN){
	    // Same caching pattern as isUser, using the odin checks.
	    if(EdbText.isValid(authlevel))is_odin=EdbAuthentication.isOdin(authlevel)?IS_TRUE:IS_FALSE;
	    else is_odin=getEDB().egIsOdin(getEID())?IS_TRUE:IS_FALSE;
	}
	return is_odin==IS_TRUE;
    }
}
