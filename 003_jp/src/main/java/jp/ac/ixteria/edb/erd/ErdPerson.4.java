package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;

public class ErdPerson implements ImageObserver, ErdTable.DataProvider {

    boolean is_fresh_professor = false;
    EdbDate fresh_professor_date;

    /**
     * Keys are Japanese titles. getTitle treats only these as known, and getEvent(false) uses the
     * values as English text.
     */
    static Map<String,String>wellknownTitles = new HashMap<>();

    /**
     * Titles treated as professor posts when finding a recent professor appointment.
     */
    static Map<String,String>wellknownProfessors = new HashMap<>();

	/**
	 * Keys are Japanese affiliations, whose values become the English text in getEvent(false).
	 */
	static Map<String,String>wellknownDivisions = new HashMap<>();
    List<UDict> pa_retireddate;

    class PossessDegreeInfo {
        List<UDict> l_other = new ArrayList<>();
        List<UDict> l_bachelor = new ArrayList<>();
        List<UDict> l_master = new ArrayList<>();
        List<UDict> l_doctor = new ArrayList<>();

        /**
         * A dict with several 区分 values goes into every matching list. A dict with no valid 区分 is
         * logged and stored nowhere.
         */
        void add(UDict dict) {
            for (UString us : dict.getNodeObjectList(UString.class, "区分")) {
                String kind = us.getText();
                if(!TextUtility.textIsValid(kind)){
                    System.err.println("PossessDegreeInfo: unknown kind (none)");
                }else {
                    switch (kind) {
                        case "学士": {
                            l_bachelor.add(dict);
                            break;
                        }
                        case "修士": {
                            l_master.add(dict);
                            break;
                        }
                        case "博士": {
                            l_doctor.add(dict);
                            break;
                        }
                        default: {
                            System.err.println("PossessDegreeInfo: unknown kind: " + kind);
                            l_other.add(dict);
                            break;
                        }
                    }
                }
            }
        }

        EdbDoc.Content getDegreeContent(EdbDoc.Content delim) {
            EdbDoc.Container container = new EdbDoc.Container();

            // doctor => master => bachelorの順に表示する(第一候補)
            List<UDict> list = l_doctor;
            if (list.isEmpty()) {
                list = l_master;
            }
            if (list.isEmpty()) {
                list = l_bachelor;
            }
            if (list.isEmpty()) {
                list = l_other;
            }

            //区分＋名称が等しいものは、一つにする．
            HashSet<String> s_printed = new HashSet<>();

            for (UDict d : list) {
                String name = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("名称"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        name = n;
                        break;
                    }
                }
                String kind = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("区分"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        kind = n;
                        break;
                    }
                }
                // Entries with no valid 名称 are skipped even when a 区分 exists.
                if (!TextUtility.textIsValid(name)) {
                    continue;
                }
                //区分もある場合
                if (TextUtility.textIsValid(kind)) {
                    name = kind + " / " + name;
                }
                //改行コードによる変換
                name=TextUtility.textToOneLine(name);
                //すでにあるなら追加しない．
                if (!s_printed.add(name)) {
                    continue;
                }
                container.delimit(delim).add(new EdbDoc.Text(name));
            }
            return container;
        }

        //DegreeInfo のリスト．
        List<DegreeInfo> getDegreeInfo(){
            ArrayList<DegreeInfo> l_di = new ArrayList<>();

            // Uses the same tier choice as getDegreeContent.
            List<UDict> list = l_doctor;
            if (list.isEmpty()) {
                list = l_master;
            }
            if (list.isEmpty()) {
                list = l_bachelor;
            }
            if (list.isEmpty()) {
                list = l_other;
            }

            // Unlike getDegreeContent, duplicates here are detected by 名称 alone.
            HashSet<String> s_printed = new HashSet<>();

            for (UDict d : list) {
                DegreeInfo di=new DegreeInfo();
                String name = null;
                for (UString us : d.getNodeObjectList(UString.class, new UPath("区分"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        di.degree=new MLText(n);
                        break;
                    }
                }
                for (UString us : d.getNodeObjectList(UString.class, new UPath("名称"))) {
                    String n = us.getText();
                    if (TextUtility.textIsValid(n)) {
                        name = n;
                        break;
                    }
                }
                for(UString us : d.getNodeObjectList(UString.class,new UPath("取得学校"))){
                    String n = us.getText();
                    if(TextUtility.textIsValid(n)){
                        di.conferrer=new MLText(n);
                        break;
                    }
                }

                if (!TextUtility.textIsValid(name)) {
                    continue;
                }

                //名称だけでいいや．すでにあるなら追加しない．
                if (!s_printed.add(name)) {
                    continue;
                }

                di.name=new MLText(name);
                di.source= ErdCommon.DataSource.PersonnelAffairs;
                di.adjust();
                l_di.add(di);

            }
            return l_di;
        }

    }

    /**
     * True once makeRetiredDate has collected at least one 退職等 entry.
     */
    boolean hasBeenRetired(){
        return pa_retireddate != null && pa_retireddate.size() > 0;
    }
    static class WorkHistory implements Comparable<WorkHistory> {

        private UDict dict;
        private EdbDate dateFrom;
        private EdbDate dateTo;
        private int sequence;

        WorkHistory(UDict d, int seq){
            dict = d;
            sequence = seq;
            dateFrom = new EdbDate(0);
            dateTo = new EdbDate(99999999);
            String s;
            s = dict.getText(new UPath("期間", "BEGIN"), "0000-00-00");
            // BEGIN is compared as a zero-padded string, so only dates after 2000-00-00 with three
            // parts are parsed. Anything else, such as "1999-04-01" or a missing value, leaves
            // dateFrom at EdbDate(0).
            if("2000-00-00".compareTo(s) < 0){//年が2000年より大きい場合
                String[] ymd = s.split("-");
                if(ymd.length == 3){
                    dateFrom = new EdbDate(
                            TextUtility.textToInteger(ymd[0]),
                            TextUtility.textToInteger(ymd[1]),
                            TextUtility.textToInteger(ymd[2]));
                }
            }
            s = dict.getText(new UPath("期間", "END"), "9999-99-99");
            // Only ENDs before 2100-00-00 are parsed. The default "9999-99-99" keeps dateTo at
            // EdbDate(99999999), which marks an open-ended post.
            if("2100-00-00".compareTo(s) > 0){//年が2100年より小さい場合
                String[] ymd = s.split("-");
                if(ymd.length == 3){
                    dateTo = new EdbDate(
                            TextUtility.textToInteger(ymd[0]),
                            TextUtility.textToInteger(ymd[1]),
                            TextUtility.textToInteger(ymd[2]));
                }
            }
        }

        WorkHistory(UDict d){
            this(d, 0);
        }

        public UDict getDict() {
            return dict;
        }

        public String getPID() {
            return dict.getText(
                       new UPath("職員番号"),
                       "");
        }

        public EdbDate getFrom() {
            return dateFrom;
        }

        public EdbDate getTo() {
            return dateTo;
        }

        public void setTo(EdbDate d) {
            dateTo = d;
            dict.putNodeObject(
                new UPath("期間", "END"),
                new UDate(dateTo.year(), dateTo.month(), dateTo.day())
            );
        }

        /**
         * Days are ignored. Any start month in the same year that is not earlier than this end
         * month counts as adjacent. Across years, only a December-or-later end followed by a
         * January start counts: 2019-12-99 then 2020-01-01 is adjacent.
         */
        public boolean isAdjacent(WorkHistory post){
            if(post.dateFrom.year() == dateTo.year()){
                if(post.dateFrom.month() - dateTo.month() >= 0){
                    return true;
                }else{
                    return false;
                }
            }else if(post.dateFrom.year() - dateTo.year() == 1
                     && post.dateFrom.month() <= 1
                     && dateTo.month() >= 12){
                return true;
            }else{
                return false;
            }
        }

        public String getTitle() {
            String title = dict.getText(
                               new UPath("職種"),
                               "");
            // 職種 is used only when it is a known title. Otherwise 職名 is normalised, and anything
            // still unknown becomes "○○".
            if ( !TextUtility.textIsValid(title) || !ErdPerson.wellknownTitles.containsKey(title)) {
                title = dict.getText(
                            new UPath("職名"),
                            "○○");
                if (TextUtility.textIsValid(title)) {
                    if (title.equals("教授(指定)")) {
                        title = "教授";
                    }
                    if (title.equals("教務補佐員(委任経理金)")) {
                        title = "教務補佐員";
                    }
                }
                if (!ErdPerson.wellknownTitles.containsKey(title)) {
                    System.err.println("Unknown title: " + title);
                    title = "○○";
                }
            }
            // Applied last, so this only affects a title that survived the checks above.
            if (title.equals("病院長(指定)")) {
                title = "病院長";
            }
            return title;
        }

        public String getEvent() {
            String title = getTitle();
            String affiliate = dict.getText(
                                   new UPath("所属"),
                                   "");
            //人事発令
            String event = "徳島大学 " + title;
            if (TextUtility.textIsValid(affiliate)) {
                event += ", " + affiliate;
            }
            return event;
        }

        public String getEvent(boolean japanese) {
            String title = getTitle();
            String affiliate = dict.getText(
                                   new UPath("所属"),
                                   "");
            //人事発令
            String event = "";
            // 事務局付 produces an empty event in both languages.
            if ("事務局付".equals(affiliate)) {
                //事務局付は無視
            } else {
				if(japanese) {
					event = "徳島大学 " + title;
					if (TextUtility.textIsValid(affiliate)) {
						event += ", " + affiliate;
					}
				}else{
					// The English form uses the values mapped in wellknownTitles and
					// wellknownDivisions. An unknown affiliate is logged and left off.
					event=ErdPerson.wellknownTitles.get(title)+" at Tokushima University";
					if (TextUtility.textIsValid(affiliate)) {
						if(ErdPerson.wellknownDivisions.containsKey(affiliate)) {
							event += ", " + ErdPerson.wellknownDivisions.get(affiliate);
						}else{
							System.err.println("Unknown affiliate: " + affiliate);
						}
					}
				}
            }
            return event;
        }

        /*
         *  期間の開始日、読み込み順、職名の順に比較する。
         */
        @Override
        public int compareTo(WorkHistory wh){
            // A non-null history sorts after null.
            if(wh == null){
                return 1;
            }
            // Raw BEGIN strings are compared here, not the parsed dates. This keeps pre-2000
            // entries, whose dateFrom is 0, in their real order.
            String s1 = (dict != null) ? dict.getText(new UPath("期間", "BEGIN"), "0000-00-00") : "0000-00-00";
            String s2 = (wh.dict != null) ? wh.dict.getText(new UPath("期間", "BEGIN"), "0000-00-00") : "0000-00-00";
            int st = s1.compareTo(s2);
            if(st != 0){
                return st;
            }
            st = sequence - wh.sequence;
            if(st != 0){
                return st;
            }
            s1 = (dict != null) ? getTitle() : "○○";
            s2 = (wh.dict != null) ? wh.getTitle() : "○○";
            return s1.compareTo(s2);
        }
    }

    private List<UDict> makeWorkHistory(List<UDict> dicts) {
        Set<WorkHistory> whs = new TreeSet<>();

        EdbDate today = ErdCommon.erdMgr.getEDB().getPresentDate();
        UDate utoday = new UDate(today.year(), today.month(), today.day());

        int seq = 0;
        for (UDict dict : dicts) {
            Set<WorkHistory> ts_whs = new TreeSet<>();
            for (UDict hdict : dict.getObjectList(UDict.class, PersonnelBook.Path_History)) {
                UDate begin = hdict.getDate(new UPath("期間", "BEGIN"), null);
                // Histories with no BEGIN or a BEGIN after today are left out.
                if (begin != null && begin.compareTo(utoday) <= 0) {
                    // seq runs across all input dicts. Entries with equal BEGIN strings therefore
                    // keep read order and never compare equal, so the TreeSet drops none of them.
                    ts_whs.add(new WorkHistory(hdict, ++seq));
                }
            }
            WorkHistory prev = null;
            for(WorkHistory wh : ts_whs) {
                if(prev != null && !prev.getTo().isUsable()) {
                    EdbDate from = wh.getFrom();
                    int y = from.year();
                    int m = from.month();
                    // When the next post's start date has no usable end date before it, the end
                    // becomes the day before it. Day 1 becomes day 99 of the previous month, and
                    // January rolls back a year: a start of 2020-01-01 gives 2019-12-99. setTo
                    // also writes this end into the source UDict.
                    int d = from.day() - 1;
                    if (d <= 0) {
                        d = 99;
                                   if (--m <= 0) {
                            y--; m = 12;
                        }
                    }
                    prev.setTo(new EdbDate(y, m, d));
                }
                prev = wh;
            }
            for(WorkHistory wh : ts_whs) {
                String div = wh.getDict().getText(new UPath("任免区分"), null);
                // Only the listed active statuses are kept. A null status, 退職者, the transfer-out
                // statuses and any unlisted status are all dropped, and unlisted ones are logged.
                if (div == null) {
                } else if (div.equals("退職者")) {
                } else if (div.equals("一般在職者") || div.equals("在職者") ||
                           div.equals("任期付教員(1号)") ||
                           div.equals("その他の任期付職員(4号)") ||
                           div.equals("休職者") ||
                           div.equals("休職者(研究)") ||
                           div.equals("休職者(病気)") ||
                           div.equals("休職者(その他)") ||
                           div.equals("配偶者同行休業者") ||
                           div.equals("育児休業者") ||
                           div.equals("育児短時間勤務者") ||
                           div.equals("育休代替職員(3号)") ||
                           div.equals("代替採用者") ||
                           div.equals("代替採用者(社保)") ||
                           div.equals("俸給半減者") ||
                           div.equals("在籍出向者") ||
                           div.equals("再雇用(月給)")) {
                    whs.add(wh);
                } else if (div.equals("離職他省庁") ||
                           div.equals("文部転出者") ||
                           div.equals("転出者") ||
                           div.equals("-")) {
                    continue;
                } else {
                    System.err.println("AppDis: " + div);
                }
            }
        }
        // 同一事跡が重複したエントリを削除
        {
            String pevent = null;
            WorkHistory pwh = null;
            List<WorkHistory> rlist = new ArrayList<>();
            for (WorkHistory wh : whs) {
                String event = wh.getEvent();
                //事跡が重複
                if (event.equals(pevent)
                        //かつ前の職歴があって
                        && pwh != null
                        //かつ期間がつながっているなら
                        && pwh.isAdjacent(wh)){
                    //破棄リストに突っ込む．
                    rlist.add(wh);
                    //さらに，前の職歴の期限をこの職歴の期限まで延長する．
                    pwh.setTo(wh.getTo());
                } else {
                    pevent = event;
                    pwh = wh;
                }
            }
            // Removal waits until after the loop because the TreeSet is being iterated above.
            whs.removeAll(rlist);
        }
        // Built after merging, so merged duplicates never reach the result.
        List<UDict> al_dicts = new ArrayList<>();
        for (WorkHistory wh : whs) {
            al_dicts.add(wh.getDict());
        }
        //教授の着任時期把握用
        if(ErdCommon.erd_new_professors && whs.size() > 0){
            // Walks from the newest post back through adjacent posts whose titles are in
            // wellknownProfessors. date ends as the start of the earliest post in that unbroken
            // chain.
            WorkHistory[] a_whs = whs.toArray(new WorkHistory[0]);
            EdbDate date = null;
            WorkHistory pwh=null;
            for(int i=a_whs.length-1; i>=0; i--){
                WorkHistory wh = a_whs[i];
                //wellknownProfessorsに含まれないなら，着任後の異動とかは見ない．
                if(!wellknownProfessors.containsKey(wh.getTitle())){
                    break;
                }
                if (pwh != null){
                    //最新(i=n)の次の職歴(i=n-1)は，連続する職歴のみ対象とする．
                    if(!wh.isAdjacent(pwh)){
                        //離れている場合，処理は終了
                        break;
                    }
                }else{
                    //最新処理の場合．
                    EdbDate to = wh.getTo();
                    // An open-ended newest post has dateTo 99999999, so it never stops here.
                    if(to != null && to.compareTo(today)<0){
                        //最新の辞令の期限が現在を過ぎていたら、処理を終了する。
                        break;
                    }
                }
                date=wh.getFrom();
                pwh=wh;
            }
            if(date != null){
                LocalDateTime tdt = ChronoUtility.localDateTimeOf(today.year(), today.month(), today.day(), 0, 0, 0, 0);
                LocalDateTime edt = ChronoUtility.localDateTimeOf(date.year(), date.month(), date.day(), 0, 0, 0, 0);
                //赴任日から今日までがn日未満なら，赴任日を記録する（ハイライト判定）
                if(edt.until(tdt, ChronoUnit.DAYS) < ErdCommon.erd_fresh_days){
                    is_fresh_professor = true;
                    fresh_professor_date = date;
                }
            }
        }
        return al_dicts;
    }

    private PossessDegreeInfo makeDegree(List<UDict> dicts) {
        PossessDegreeInfo di = new PossessDegreeInfo();
        for (UDict dict : dicts) {
            for (UDict d : dict.getObjectList(UDict.class,
                                              PersonnelBook.Path_Degree)) {
                di.add(d);
            }
        }

        return di;
    }

    private List<UDict> makeRetiredDate(List<UDict> dicts) {
        List<UDict> al_dicts = new ArrayList<>();

        for (UDict dict : dicts) {
            // Only dicts carrying 官名 contribute their 退職等 entries.
            UObject uo = dict.getObject(new UPath("官名"));
            if(uo==null){
                continue;
            }

            for (UDict rdict : dict.getObjectList(UDict.class, new UPath("退職等"))) {
                al_dicts.add(rdict);
            }
        }
        return al_dicts;
    }

}
