package jp.ac.ixteria.edb;

/**
 * 日付に関するクラス
 */
public class EdbDate{
    /*
     * 日付の最小・最大値
     */
    public final static int DATE_MIN = 0;
    /**
     * YYYYMMDD values; isUsable treats DATE_MAX itself as unusable, so it serves as an open upper
     * bound.
     */
    public final static int DATE_MAX = 99999999;
    /**
     * 日付　YYYYMMDD
     */
    protected int date = 0;
    /**
     * int から日付を作成
     * @param d YYYYMMDDのint値
     */
    public EdbDate(int d){
	// Out-of-range input is clamped, not rejected: -5 becomes 0 and 123456789 becomes DATE_MAX.
	date = round(d);
    }
    /**
     * String から日付を作成
     * @param s YYYYMMDDのString
     */
    public EdbDate(String s){
	date = toDate(s);
    }
    /**
     * 年月日から日付を作成
     * @param y 年
     * @param m 月
     * @param d 日
     */
    public EdbDate(int y,int m,int d){
	date = round(YMD(y,m,d));
    }
    /**
     * String から日付に変換
     * @param s YYYYMMDDのString
     *
     * @return YYYYMMDDのint値
     */
    public static int toDate(String s){
	return round(EdbText.atoi(s));
    }
    /**
     * 日付をintで取得
     */
    public int toDate(){
	return date;
    }
    /**
     * int から文字列に変換　YYYYMMDD方式
     * @param date 日付 YYYYMMDDのint値
     *
     * @return YYYYMMDDのString値
     */
    public static String toString(int date){
	// Left-pads to eight digits, e.g. 3150 gives "00003150"; longer values keep only their last
	// eight digits.
	String s = "00000000" + String.valueOf(date);
	return s.substring(s.length()-8);
    }
    /**
     * 日付の文字列化　YYYYMMDD方式
     */
    public String toString(){
	return toString(date);
    }

    /**
     * Era start dates checked in descending order by toJEraString; each is the first day of that
     * era.
     */
    private static final EdbDate JEraMeiji = new EdbDate(18680908);
    private static final EdbDate JEraTaisho = new EdbDate(19120730);
    private static final EdbDate JEraShowa = new EdbDate(19261225);
    private static final EdbDate JEraHeisei = new EdbDate(19890108);
    private static final EdbDate JEraReiwa = new EdbDate(20190501);
    /**
     * 文字列化　西暦方式
     */
    public String toADString(){
	if(!isUsable()) return "";
	String s = "";
	int m = month();
	int d = day();
	s = "西暦" + year() + "年";
	// Month 0 and 99 mean the first and last month, and day 0 and 99 the first and last day, so
	// partial dates such as 20010099 stay ordered.
	s = s + (m==0?"初月":m==99?"末月":(m + "月"));
	s = s + (d==0?"初日":d==99?"末日":(d + "日"));
	return s;
    }
    /**
     * 文字列化　元号方式
     */
    public String toJEraString(){
	if(!isUsable()) return "";
	String s = "";
	int y = year();
	int m = month();
	int d = day();
	// Era year is counted from 1 at the era's start year, e.g. 19890108 is Heisei 1 (shown as 元年)
	// and 19900101 is Heisei 2.
	if(date >= JEraReiwa.date){ s = "令和"; y -= JEraReiwa.year() - 1; }
	else if(date >= JEraHeisei.date){ s = "平成"; y -= JEraHeisei.year() - 1; }
	else if(date >= JEraShowa.date){ s = "昭和"; y -= JEraShowa.year() - 1; }
	else if(date >= JEraTaisho.date){ s = "大正"; y -= JEraTaisho.year() - 1; }
	else if(date >= JEraMeiji.date){ s = "明治"; y -= JEraMeiji.year() - 1; }
	else s = "西暦";
	s = s + (y==1?"元年":(y+"年"));
	s = s + (m==0?"初月":m==99?"末月":(m + "月"));
	s = s + (d==0?"初日":d==99?"末日":(d + "日"));
	return s;
    }
    /**
     * ある値が正当な日付か否か
     * @param date 値　0以下およびDATE_MAX以上は正当ではない
     *
     * @return 値が正当な日付か否か
     */
    public static final boolean isUsable(int date){
	if(date <= 0) return false;
	if(date >= DATE_MAX) return false;
	return true;
    }
    /**
     * 日付が正当な値か否か
     * @return 日付が正当な値か否か
     */
    public boolean isUsable(){ return isUsable(date); }
    /**
     * ある値を日付の範囲に収める
     * @param date 値
     *
     * @return 0未満は0、DATE_MAXを超える値はDATE_MAX、それ以外はそのままの値
     */
    public static final int round(int date){
	if(date < 0) date = 0;
	if(date > DATE_MAX) date = DATE_MAX;
	return date;
    }
    /**
     * ある値の年を取得
     * @param d YYYYMMDD
     *
     * @return 年
     */
    public static int year(int d){
	// Example: 20010315 gives year 2001, month 3, day 15.
	return (d / 10000) % 10000;
    }
    /**
     * 年を取得
     */
    public int year(){ return year(date); }
    /**
     * ある値の月を取得
     * @param d YYYYMMDD
     *
     * @return 月
     */
    public static int month(int d){
	return (d / 100) % 100;
    }
    /**
     * 月を取得
     */
    public int month(){ return month(date); }
    /**
     * ある値の日を取得
     * @param d YYYYMMDD
     *
     * @return 日
     */
    public static int day(int d){
	return d % 100;
    }
    /**
     * 日を取得
     */
    public int day(){ return day(date); }
    /**
     * 年月日からYYYYMMDDの値を取得
     * @param y 年
     * @param m 月
     * @param d 日
     *
     * @return YYYYMMDD
     */
    public static int YMD(int y,int m,int d){
	// Each part is reduced modulo its field width, so YMD(2001,3,15) = 20010315 and overflowing
	// parts wrap rather than spill into the next field.
	return (y % 10000) * 10000 + (m % 100) * 100 + (d % 100);
    }
    /*
     * 時刻
     */
    /**
     * 時を取得
     * @param t HHMMSS
     *
     * @return 時
     */
    public static int hour(int t){ return (t / 10000) % 100; }
    /**
     * 分を取得
     * @param t HHMMSS
     *
     * @return 分
     */
    public static int minute(int t){ return (t / 100) % 100; }
    /**
     * 秒を取得
     * @param t HHMMSS
     *
     * @return 秒
     */
    public static int second(int t){ return t % 100; }
    /**
     * 時分秒からHHMMSSの値を取得
     * @param h 時
     * @param m 分
     * @param s 秒
     *
     * @return HHMMSS
     */
    public static int HMS(int h,int m,int s){
	return (h % 100) * 10000 + (m % 100) * 100 + (s % 100);
    }
    /*
     * 時期の検査
     */
    /**
     * ある値が期間内にあるか否か
     * @param d　　　　日付
     * @param from 　期間の始め
     * @param to 　　 期間の終わり
     *
     * @return dがfrom〜toの間にあるか否か
     */
    public static boolean isInner(int d,int from,int to){
	// Both ends are inclusive.
	return (from <= d && d <= to);
    }
    /**
     * 日付が指定された期間内にあるか否か
     * @param from　期間の始め
     * @param to　　期間の終わり
     *
     * @return この日付がfrom〜toの間にあるか否か
     */
    public boolean isInner(int from,int to){ return isInner(date,from,to); }
    /**
     * 期間がある値より未来にあるか否か
     * @param d　　　　日付
     * @param from 　期間の始め
     * @param to 　　 期間の終わり
     *
     * @return dがfromおよびtoより前にあるか否か
     */
    public static boolean isFuture(int d,int from,int to){
	// True only when d is strictly before both ends, so a period starting on d is not future.
	return (d < from && d < to);
    }
    /**
     * 指定された期間がこの日付より未来にあるか否か
     * @param from　期間の始め
     * @param to　　期間の終わり
     *
     * @return この日付がfromおよびtoより前にあるか否か
     */
    public boolean isFuture(int from,int to){ return isFuture(date,from,to); }
    /**
     * 期間がある値より過去にあるか否か
     * @param d　　　　日付
     * @param from 　期間の始め
     * @param to 　　 期間の終わり
     *
     * @return dがfromおよびtoより後にあるか否か
     */
    public static boolean isPast(int d,int from,int to){
	return (from < d && to < d);
    }
    /**
     * 指定された期間がこの日付より過去にあるか否か
     * @param from　期間の始め
     * @param to　　期間の終わり
     *
     * @return この日付がfromおよびtoより後にあるか否か
     */
    public boolean isPast(int from,int to){ return isPast(date,from,to); }
    /**
     * ２つの期間が重なるか否か
     * @param f1　期間の始め１
     * @param t1　期間の終わり１
     * @param f2　期間の始め２
     * @param t2　期間の終わり２
     *
     * @return 指定された期間が重なるところがあるか否か
     */
    public static boolean isOverlap(int f1,int t1,int f2,int t2){
	// Inclusive overlap test for from<=to periods; periods sharing just one endpoint count as
	// overlapping.
	return (f1 <= t2 && f2 <= t1);
    }
}
