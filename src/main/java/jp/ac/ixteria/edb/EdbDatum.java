/*
 * A single value within a column tree. It belongs to one EdbTC and holds either a reference ID
 * standing for another tuple or three line texts (english, japanese, pronounce), plus a validity
 * period, a read permission and an optional list of child EdbTC objects. Values arrive either from
 * an XML element in the package-private constructor or through set, which normalizes the texts and
 * then runs the type's modify and check steps. makeXML writes the same attribute and element names
 * back out. Caption, period and navigation methods delegate upward through the parent TC to the
 * tuple and the EDB.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ac.ixteria.db.common.MLText;

import org.w3c.dom.Element;

// データ値（クラス）

public class EdbDatum implements EdbXMLSpi,Cloneable,EdbEIDHolder {

    /**
     * These names are shared by the XML constructor and makeXML, so what one writes the other
     * reads back under the same names.
     */
    static final String AN_MAPTO = "mapto";
    static final String AN_READ = "read";
    static final String AN_DATE_FROM = "date.from";
    static final String AN_DATE_TO = "date.to";
    static final String EN_ENGLISH = "english";
    static final String EN_JAPANESE = "japanese";
    static final String EN_PRONOUNCE = "pronounce";

// 自身が所属するTC
    private EdbTC tc;

// 識別ID（TupleID）
// これがIDisValidな時、english/japanese/pronounceを上書きする
    int d_eid;

// 属性値
    String d_english;
    String d_japanese;
    String d_pronounce;

// 下位ツリー
    private ArrayList children;

// 最大再帰参照回数
    static final int MAX_CAP_RECURSE = 10;

    /**
     * Read permission is stored as a byte; setRead ignores values of 6 or more and keeps the
     * previous permission.
     */
    private byte p_read;
    public int getRead(){return p_read;}
    public int getReadPermission(){return p_read;}
    public void setRead(int read){if (read < 6) p_read = (byte) read;}

// 適用期間
    private int date_from=0;
    /**
     * 0 and 99999999 act as open lower and upper bounds; makeXML omits the date attributes while
     * the fields still hold these values.
     */
    private int date_to=99999999;
    public EdbDate getDateFrom(){return new EdbDate(date_from);}
    public EdbDate getDateTo(){return new EdbDate(date_to);}
    /**
     * Both dates are rounded and then ordered, so callers may pass them in either order and
     * date_from never exceeds date_to afterwards.
     */
    public void setDateFromTo(int date1,int date2){
        date1 = EdbDate.round(date1);
        date2 = EdbDate.round(date2);
        if (date1 < date2){
            this.date_from = date1;
            this.date_to = date2;
        } else {
            this.date_from = date2;
            this.date_to = date1;
        }
    }
    /**
     * Delegates after converting both dates with toDate, so neither argument may be null.
     */
    public void setDateFromTo(EdbDate date1,EdbDate date2){
        setDateFromTo(date1.toDate(),date2.toDate());
    }

// コンストラクタ（カラム指定無し）
    public EdbDatum(EdbTC parent){
        this.tc = parent;
        this.date_from = 0;
        this.date_to = 99999999;
        this.p_read = 0;
    }

// コンストラクタ（値指定）
    public EdbDatum(EdbTC parent,EdbEID eid,String en,String ja,String pr){
        // The boolean from set is ignored; if the type check rejects the values, set restores the
        // fresh defaults and the datum stays empty. The parent must be non-null because set
        // reaches the EDB through it.
        this(parent);
        set(eid.get(),en,ja,pr);
    }

// コンストラクタ（XML要素から）
// ※mapto属性にtarget TIDを指定すると、そのTIDのphantomでcaptionを上書きする
    EdbDatum(EdbTC parent,Element node){
        this.tc = parent;
        // A missing mapto attribute yields 0, which counts as no reference.
        this.d_eid = EdbXML.getAttribute(node,AN_MAPTO,0);
        this.date_from = EdbXML.getAttribute(node,AN_DATE_FROM,0);
        this.date_to = EdbXML.getAttribute(node,AN_DATE_TO,99999999);
        this.p_read = EdbXML.getPermission(node,AN_READ,(byte) 0);

        // Missing or invalid text elements are stored as null, which the plain getters later turn
        // into "".
        d_english = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_ENGLISH));
        if (!EdbText.isValid(d_english))
            d_english = null;
        d_japanese = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_JAPANESE));
        if (!EdbText.isValid(d_japanese))
            d_japanese = null;
        d_pronounce = EdbXML.getNodeText(EdbXML.getElementNode(node,EN_PRONOUNCE));
        if (!EdbText.isValid(d_pronounce))
            d_pronounce = null;

// 子を持つカラムで、子ColumnInfoがある場合
        ArrayList list;
        // Children are built only when the column declares child columns; each child TC parses its
        // own part of the same node, empty ones are dropped, and an empty result becomes null so
        // that null consistently means no children.
        if ((list = tc.ci.getChildren()) != null){
            children = new ArrayList();
// 各カラム別に
            for (Iterator iter=list.iterator();iter.hasNext();){
                EdbColumn ci = (EdbColumn)(iter.next());
                EdbTC tcc = new EdbTC(this,ci,node);
                if (tcc != null && !tcc.isEmpty())
                    children.add(tcc);
            }
            if (children.isEmpty())
                children = null;
        }
    }

// 空（能力なし）判定
    public boolean isEmpty(){
        // A datum is non-empty if it has a valid reference, any valid text, or any child TC that
        // is itself non-empty, which makes the check recursive down the tree.
        if (EDB.EIDisValid(d_eid)) return false;
        if (EdbText.isValid(d_english)) return false;
        if (EdbText.isValid(d_japanese)) return false;
        if (EdbText.isValid(d_pronounce)) return false;
        for (Iterator iter=getChildrenIterator();iter != null && iter.hasNext();){
            EdbTC tcc = (EdbTC)(iter.next());
            if (!tcc.isEmpty()) return false;
        }
        return true;
    }
    public static boolean isEmpty(EdbDatum datum){
        return (datum == null || datum.isEmpty());
    }
// 使用可能判定
    public boolean isUsable(){
        // Unlike isEmpty, texts must pass the stricter usable test, and any non-null children list
        // counts without checking whether its TCs hold anything.
        if (EDB.EIDisValid(d_eid)) return true;
        if (EnglishIsUsable()) return true;
        if (JapaneseIsUsable()) return true;
        if (PronounceIsUsable()) return true;
        if (children != null) return true;
        return false;
    }
    public static boolean isUsable(EdbDatum datum){
        return (datum != null && datum.isUsable());
    }

// XN（xml name）
    public String getXN(){
        return tc.getColumn().getXN();
    }
    public boolean equalsXN(String xn){
        // The given name is normalized relative to the parent of this datum's TC before the
        // comparison.
        return getXN().equals(EDB.normalizeXN((EdbXMLSpi)tc.getParent(),xn));
    }
// 対応Column（ColumnInfo）
    public EdbColumn getColumn(){
        return tc.getColumn();
    }

// 型
    public EdbType getType(){
        return tc.getType();
    }
    public String getTypeName(){
        return tc.getTypeName();
    }

//////////////////////////////////////////////////////////////////////////////////////

// 代行ID（TupleID）
    public int getEID(){return d_eid;}
    public EdbEID eid(){return new EdbEID(d_eid);}

// english（表示名）
    public String getEnglish(){
        if (d_english == null) return "";
        else return d_english;
}

// japanese（表示名）
    public String getJapanese(){
        if (d_japanese == null) return "";
        else return d_japanese;
}

// pronounce（表示名）
    public String getPronounce(){
        if (d_pronounce == null) return "";
        else return d_pronounce;
    }

// ラインテキスト化された値
    public String getUsableEnglish(){return EdbText.getUsable(d_english);}
    public String getUsableJapanese(){return EdbText.getUsable(d_japanese);}
    public String getUsablePronounce(){return EdbText.getUsable(d_pronounce);}

// 各属性値の設定
    public boolean set(int eid,String en,String ja,String pr){
        // The current values are saved so that they can be restored if the type check fails.
        int s_eid = d_eid;
        String s_en = d_english;
        String s_ja = d_japanese;
        String s_pr = d_pronounce;

        EDB edb = getEDB();
// 全置換される
        eid = EDB.EIDisValid(eid)?eid:0;
        en = EdbText.isValid(en)?edb.textConversion(en):"";
        ja = EdbText.isValid(ja)?edb.textConversion(ja):"";
        pr = EdbText.isValid(pr)?edb.textConversion(pr):"";

// 各属性値を一時セット
        d_eid = eid;
        // Each text is collapsed to a single line first and then passed through its
        // language-specific conversion.
        d_english = edb.textToEnglish(EdbText.makeOneLine(en));
        d_japanese = edb.textToJapanese(EdbText.makeOneLine(ja));
        d_pronounce = edb.textToPronounce(EdbText.makeOneLine(pr));
// modify→check（失敗したら元に戻す）
        getType().modifyDatum(this);

        if (getType().checkDatum(this)) return true;

        d_eid = s_eid;
        d_english = s_en;
        d_japanese = s_ja;
        d_pronounce = s_pr;
        return false;
}

// 各属性値の有効/使用可能判定
    public boolean EIDisValid(){return EDB.EIDisValid(d_eid);}
    public boolean EnglishIsValid(){return EdbText.isValid(d_english);}
    public boolean JapaneseIsValid(){return EdbText.isValid(d_japanese);}
    public boolean PronounceIsValid(){return EdbText.isValid(d_pronounce);}
    public boolean EnglishIsUsable(){return EdbText.isUsable(d_english);}
    public boolean JapaneseIsUsable(){return EdbText.isUsable(d_japanese);}
    public boolean PronounceIsUsable(){return EdbText.isUsable(d_pronounce);}

// DateとしてのenglishをEdbDateオブジェクト化
    public EdbDate getDate(){
        return new EdbDate(getEnglish());
    }

// 日付期間
    public EdbDate2 getDate2(){
        // English is split on single spaces: the first token gives the start and the second the
        // end, and extra tokens are ignored. For "A B" the result is A to B; for "A" it is A to
        // the open upper bound; empty text gives both open bounds.
        EdbDate[] d = new EdbDate[]{new EdbDate(0),new EdbDate(99999999)};
        if (EdbText.isValid(getEnglish())){
            String[] ss = getEnglish().split(" ");
            if (ss.length >= 1)
                d[0] = new EdbDate(ss[0]);
            if (ss.length >= 2)
                d[1] = new EdbDate(ss[1]);
        }
        return new EdbDate2(d[0],d[1]);
    }

// 整数化
    public int getInteger(){return EdbText.atoi(getEnglish());}
// 実数化
    public double getReal(){return EdbText.atof(getEnglish());}

// text2
// ２本のテキスト
    public String[] getText2(){
        // English is split at the first space only: "abc def ghi" gives "abc" and "def ghi", while
        // "abc" with no space gives "abc" in both slots. Empty text gives two empty strings.
        String[] ss = new String[]{"",""};
        if (EdbText.isValid(getEnglish())){
            String s = getEnglish();
            int idx = getEnglish().indexOf(" ");
            if (idx < 0){
                ss[0] = ss[1] = s;
            } else {
                ss[0] = s.substring(0,idx);
                ss[1] = s.substring(idx+1);
            }
        }
        return ss;
    }

////////////////////////////////////////////////////////////////////////////////////////////
// children

// childrenのリコール
    public Iterator getChildrenIterator(){
        // The iterator runs over a shallow copy, so append or remove can be called while
        // iterating. It returns null when there are no children, which is why every loop here also
        // checks for null.
        if (children == null) return null;
        return ((ArrayList)children.clone()).iterator();
    }
    public boolean hasChildren(){
        return (children != null && !children.isEmpty());
    }

////////////////////////////////////////////////////////////////////////////////////////////
// xml化
//		<datum empty>
//			<tc>...</tc>
//		</datum>

    public StringBuffer makeXML(){return makeXML(0);}
    /**
     * Passes mode 2; whether reference captions are expanded depends on EdbXML.isCompletion for
     * that mode.
     */
    public StringBuffer makeCompletedXML(){return makeXML(2);}

    public StringBuffer makeXML(int mode){
// 空
        if (isEmpty()) return new StringBuffer();
// まず内容
        StringBuffer content = new StringBuffer();
// 内容
        if (!EIDisValid() || EdbXML.isCompletion(mode)){
// 再解釈
            if (EIDisValid()){
                EdbCaption cap = getEDB().getCaption(getEID());
                content.append(EdbXML.makeStringElement(EN_ENGLISH,mode,cap.main_en));
                content.append(EdbXML.makeStringElement(EN_JAPANESE,mode,cap.main_ja));
                content.append(EdbXML.makeStringElement(EN_PRONOUNCE,mode,cap.main_pr));
            } else {
                content.append(EdbXML.makeStringElement(EN_ENGLISH,mode,d_english));
                content.append(EdbXML.makeStringElement(EN_JAPANESE,mode,d_japanese));
                content.append(EdbXML.makeStringElement(EN_PRONOUNCE,mode,d_pronounce));
            }
        }
// 子ツリー
        for (Iterator iter = getChildrenIterator();iter != null && iter.hasNext();)
            content.append(((EdbTC)(iter.next())).makeXML(mode));
// 属性
        StringBuffer attr = new StringBuffer();
        // mapto is written whenever the reference is valid, even when the texts above were
        // skipped, so reading the XML back restores the reference.
        if (EDB.EIDisValid(d_eid))
            attr.append(" "+AN_MAPTO+"=\""+d_eid+"\"");
        if (this.date_from > 0)
            attr.append(" "+AN_DATE_FROM+"=\""+EdbDate.toString(this.date_from)+"\"");
        if (this.date_to < 99999999)
            attr.append(" "+AN_DATE_TO+"=\""+EdbDate.toString(this.date_to)+"\"");
        if (this.p_read != 0)
            attr.append(" "+AN_READ+"=\""+EdbPermission.getXMLString(this.p_read,false)+"\"");
// parent要素で包む
        return EdbXML.makeEncloseNodeWithAttribute(tc.ci.xmlname,mode,attr,content);
    }

////////////////////////////////////////////////////////////////////////////////////////////

// 所属EDBの参照
    public EDB getEDB(){
        return tc.getEDB();
    }
// 所属Tupleの参照
    public EdbTuple getTuple(){
        return tc.getTuple();
    }
// 所属Tableの参照
    public EdbTable getTable(){
        return tc.getTuple().getTable();
    }

// 親TCの参照
    public EdbTC getParent(){
        return tc;
    }

// 親TCの中で次の値 (なければ null)
    public EdbDatum next(){
        // Returns null when this datum is not found in its parent TC or is the last entry there.
        int idx = (tc != null) ? tc.indexOf(this) : -1;
        if (idx < 0 || idx+1 >= tc.size()) return null;
        return (EdbDatum)tc.getDatumList().get(idx+1);
    }

// 親TCのリストから外す (別のTCに加える前に)
    public void isolate(){
        // Only the parent TC's list is changed; this datum's own tc field is left as it is.
        if (tc != null) tc.remove(this);
    }

////////////////////////////////////////////////////////////////////////////////////////////

// duplicate
// clone処理＋children再リンク処理
    public EdbDatum duplicate(EdbTC parent){
// オリジナルで複製
        EdbDatum datum = null;
        // clone copies the fields shallowly, including the children reference, which is replaced
        // below.
        try {
            datum = (EdbDatum) clone();
        } catch (CloneNotSupportedException ex) {
            getEDB().trace(ex);
        }
        // A failed clone is logged through the EDB trace, and null is returned.
        if (datum == null) return null;

// 連結再設定
        datum.tc = parent;
        if (children != null){
            datum.children = new ArrayList();
            for (Iterator iter=getChildrenIterator();iter != null && iter.hasNext();)
                datum.children.add(((EdbTC)(iter.next())).duplicate(datum));
// 空なら解除
            if (datum.children.isEmpty())
                datum.children = null;
        }
        return datum;
    }

////////////////////////////////////////////////////////////////////////////////////////////
// caption

    private String makeCaption(EdbPhantomListener lis,int mode,int recurse){
        // recurse only guards entry here and is not passed on to the tuple's caption. With a
        // listener the phantom may still be loading, giving "(loading...)", or may be absent,
        // giving the bracketed ID.
        String cap = "";
// 再帰参照
        if (recurse <= 0)
            return cap;
        if (EDB.EIDisValid(d_eid)){
// gen-phantom
            if (lis != null){
                EdbObject obj = getEDB().getPhantom(d_eid,lis);
                if (obj == null)
                    return "["+d_eid+"]";
// loading→check again!
                if (!obj.isTuple())
                    return "(loading...)";
                EdbTuple tuple = (EdbTuple)obj;
                return("["+tuple.makeCaption(mode,lis)+"]");
            } else {
              EdbTuple tuple = getEDB().getTuple(d_eid);
              if (tuple != null)
                  return("["+tuple.makeCaption(mode)+"]");
              else
                  return("["+d_eid+"]");
            }
        } else {
            // Plain texts are preferred in the order japanese, pronounce, english; the last
            // fallback returns d_english as is, which is null when no english text was set.
            if (EdbText.isValid(this.d_japanese))
                return(this.d_japanese);
            if (EdbText.isValid(this.d_pronounce))
                return(this.d_pronounce);
            return(this.d_english);
        }
    }
    public String makeCaption(int mode,EdbPhantomListener lis){
        return makeCaption(lis,mode,MAX_CAP_RECURSE);
    }
    public String makeCaption(EdbPhantomListener lis){
        return makeCaption(lis,0,MAX_CAP_RECURSE);
    }
    public String makeCaption(int mode){
        return makeCaption(null,mode,MAX_CAP_RECURSE);
    }
    public String makeCaption(){
        return makeCaption(null,0,MAX_CAP_RECURSE);
    }

    EdbCaption getCaption(int mode,EdbPhantomListener lis,int recurse){
// initial caption
        EdbCaption cap = new EdbCaption(mode);
// 再帰参照
        if (recurse <= 0)
            return cap;
        // Following a reference passes recurse-1, so a chain of references stops after
        // MAX_CAP_RECURSE levels and contributes an empty caption from there on.
        if (EDB.EIDisValid(d_eid)){
            EdbCaption scap = getEDB().getCaption(this.d_eid,mode,lis,recurse-1);
            if (!scap.mainIsEmpty()){
// mode の 8 ビットが立っていなければ [] で囲む
                if ((mode & 8) == 0)
                    cap.concatenate("["+scap.getMainEnglish()+"]","["+scap.getMainJapanese()+"]",scap.getMainPronounce());
                else
                    cap.concatenate(scap.getMainEnglish(),scap.getMainJapanese(),scap.getMainPronounce());
                // The result counts as complete only if the referenced caption was complete as
                // well.
                cap.complete = (cap.complete && scap.complete);
            }
        } else {
            cap.concatenate(this.d_english,this.d_japanese,this.d_pronounce);
        }
        return cap;
    }

    public EdbCaption getCaption(int mode,EdbPhantomListener lis){
        return getCaption(mode,lis,MAX_CAP_RECURSE);
    }
    public EdbCaption getCaption(EdbPhantomListener lis){
        return getCaption(0,lis,MAX_CAP_RECURSE);
    }
    public EdbCaption getCaption(int mode){
        return getCaption(mode,null,MAX_CAP_RECURSE);
    }
    public EdbCaption getCaption(){
        return getCaption(0,null,MAX_CAP_RECURSE);
    }
// 多言語の名称
    public MLText getMLName(){
        // The caption is taken without brackets; MLText receives japanese first and english
        // second.
        EdbCaption cap = getCaption(EdbCaption.CAP_nobracket);
        return new MLText(cap.getMainJapanese(),cap.getMainEnglish());
    }

////////////////////////////////////////////////////////////////////////////////////////////
// キャプションの再解釈取得（すべてphantomを表記）
    public String makeLongCaption(EdbPhantomListener lis){
        // Resolves a reference the same way as makeCaption, but the tuple's long caption is
        // returned without surrounding brackets and no recursion limit applies here.
        if (EDB.EIDisValid(d_eid)){
            if (lis != null){
              EdbObject obj = getEDB().getPhantom(d_eid,lis);
              if (obj == null)
                  return("["+d_eid+"]");
// loading→check again!
              if (!obj.isTuple())
                  return("(loading...)");
              EdbTuple tuple = (EdbTuple)obj;
              return tuple.makeLongCaption(lis);
            } else {
              EdbTuple tuple = getEDB().getTuple(d_eid);
              if (tuple != null)
                return(tuple.makeLongCaption());
              else
                return("["+d_eid+"]");
            }
        } else {
            if (EdbText.isValid(this.d_japanese))
                return(this.d_japanese);
            if (EdbText.isValid(this.d_pronounce))
                return(this.d_pronounce);
            return(this.d_english);
        }
    }
    public String makeLongCaption(){
        return makeLongCaption(null);
    }

////////////////////////////////////////////////////////////////////////////////////////////
// children seek & set

// 子機能はEdbTupleに委託
    public EdbTC seek(String s){return getTuple().seek(this,s);}
    /**
     * Both lookups are handled by the owning tuple, with this datum as the starting point.
     */
    public Iterable<EdbDatum> iterable(String s){return getTuple().iterable(this,s);}

////////////////////////////////////////////////////////////////////////////////////////////
// children append/remove

// append
    public boolean append(EdbTC tc){
        // A null TC is rejected; the list is created on first use and the TC's parent is pointed
        // at this datum. The same TC can be added more than once.
        if (tc == null) return false;
        if (children == null) children = new ArrayList();
        tc.parent = this;
        return children.add(tc);
    }

// remove all children
    public boolean removeAll(){
        // Only the list is dropped; the removed TCs keep their parent field.
        children = null;
        return true;
    }

// children remove specified object
    public boolean remove(EdbTC tc){
        if (children == null) return false;
        // An emptied list is reset to null, keeping the rule that null means no children.
        boolean st = children.remove(tc);
// 不必要なら空集合化
        if (children.isEmpty())
            children = null;
        return st;
    }

////////////////////////////////////////////////////////////////////////////////////////////
// mapped継承
    public boolean isMapped(){
// 親TCに委託
        return tc.isMapped();
    }

////////////////////////////////////////////////////////////////////////////////////////////
// 適用期間判定
// 自身の適用期間→passしたら親のperiodに沿って再帰的に判定する
    public boolean inPeriod(int d){
        // The date must first fall within this datum's own range, and then within the parent
        // datum's range or, at the top, the tuple's. For example, a date inside this datum's range
        // but outside its parent's gives false.
        if (!EdbDate.isInner(d,date_from,date_to))
            return false;
        if (tc == null) return true;
        EdbDatum p;
        if ((p = tc.getParentDatum()) != null){
            return p.inPeriod(d);
        } else {
            return getTuple().inPeriod(d);
        }
    }
    /**
     * Same walk as the int version, using EdbDate's own range test.
     */
    public boolean inPeriod(EdbDate d) {
        EdbDatum p;
        if (d.isInner(date_from, date_to) == false)
            return false;
        if (tc == null)
            return true;
        if ((p = tc.getParentDatum()) != null)
            return p.inPeriod(d);
        return getTuple().inPeriod(d);
    }

    public boolean overlapPeriod(int f, int t) {
        EdbDatum p;

        // The range from f to t must overlap this datum's range and then every ancestor's up to
        // the tuple.
        if (!EdbDate.isOverlap(f, t, date_from, date_to))
            return false;
        if (tc == null)
            return true;
        if ((p = tc.getParentDatum()) != null)
            return p.overlapPeriod(f, t);
        return getTuple().overlapPeriod(f, t);
    }

    public boolean overlapPeriod(EdbDate f, EdbDate t) {
        // Converts both dates with toDate, so neither may be null.
        return overlapPeriod(f.toDate(), t.toDate());
    }

    public boolean overlapPeriod(EdbDate2 p) {
        return overlapPeriod(p.getDateFrom(), p.getDateTo());
    }

// 有効期間（自身の適用期間を親の期間で切り詰めたもの）
    public EdbDate2 getAvailablePeriod(){
        // Starts from this datum's own range and intersects it with the parent's available period,
        // recursively, ending at the tuple's range.
        EdbDate2 period = new EdbDate2(getDateFrom(),getDateTo());
        if (tc == null) return period;
        EdbDatum p;
        if ((p = tc.getParentDatum()) != null)
            return period.intersection(p.getAvailablePeriod());
        return period.intersection(new EdbDate2(getTuple().getDateFrom(),getTuple().getDateTo()));
    }

    public boolean atPresent(){
        // Tests against the EDB's presentDate.
        return inPeriod(getEDB().presentDate);
    }

// PrimaryText
// 思い当たる最初のText（English/Japanese/Pronounce）
    public String getPrimaryText(){
        // English is tried before japanese and pronounce, the reverse of the caption order, and
        // null is returned when no text is usable.
        if (EnglishIsUsable()) return getUsableEnglish();
        if (JapaneseIsUsable()) return getUsableJapanese();
        if (PronounceIsUsable()) return getUsablePronounce();
        return null;
    }

}
