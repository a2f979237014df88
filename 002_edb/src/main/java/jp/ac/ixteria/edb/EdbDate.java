/*
 * Holds a calendar date packed as one YYYYMMDD integer and converts it to padded digit strings,
 * Western-year and Japanese-era text, and English or Japanese formatted text. Constructors clamp
 * the value into 0..99999999 with round. The accessors split it back by integer division, so a
 * month or day of 0 or 99 is kept and printed as the first or last month or day. Static helpers
 * pack HHMMSS times the same way and compare dates or closed date ranges numerically, which works
 * because YYYYMMDD order matches calendar order.
 */
package jp.ac.ixteria.edb;

// 日付クラス
// YYYYMMDD 整数値

public class EdbDate implements Cloneable {
    // 上下限定数
    public static final int DATE_MIN   = 0;
    public static final int DATE_MAX   = 99999999;

    // 日付
    protected int date;

    public EdbDate(int d){
        // Out-of-range input is clamped, not rejected: -5 becomes 0 and 123456789 becomes
        // 99999999, and isUsable then reports both as not usable.
        date = round(d);
    }
    public EdbDate(String s){
        date = toDate(s);
    }
    public EdbDate(int y,int m,int d){
        // YMD keeps only the low digits of each part, so (2004,3,11) packs to 20040311, while a
        // month of 13 is stored as 13.
        date = round(YMD(y,m,d));
    }

    // 複製
    public EdbDate duplicate(){
        EdbDate d = null;
        try {
            // The class implements Cloneable and holds only an int, so the copy is independent of
            // this instance.
            d = (EdbDate)clone();
        }catch(CloneNotSupportedException ex){
            System.err.println(ex);
        }
        return d;
    }

    // 年月日取得
    public static int toDate(String s){
        // The parsed integer goes through the same clamping as the int constructor.
        return round(EdbText.atoi(s));
    }
    public int toDate(){
        return date;
    }

    // 文字列への変換
    public static String toString(int date){
        // Left-pads to eight digits by prefixing zeros and keeping the last eight characters: 311
        // becomes 00000311.
        String s = "00000000"+String.valueOf(date);
        return s.substring(s.length()-8);
    }
    public String toString(){
        return toString(date);
    }

    // 明治元年9月8日
    private static final EdbDate JEraMeiji = new EdbDate(18680908);
    // 大正元年7月30日
    private static final EdbDate JEraTaisho = new EdbDate(19120730);
    // 昭和元年12月25日
    private static final EdbDate JEraShowa = new EdbDate(19261225);
    // 平成元年1月8日
    private static final EdbDate JEraHeisei = new EdbDate(19890108);
    // 令和元年5月1日
    private static final EdbDate JEraReiwa = new EdbDate(20190501);

    // 年月日表記指定
    public static final int FMT_default= 0;
    private static final int FMT_Y	= 4;
    private static final int FMT_M	= 2;
    private static final int FMT_D	= 1;
    private static final int FMT_YM	= FMT_Y+FMT_M;
    private static final int FMT_YMD= FMT_Y+FMT_M+FMT_D;
    private static final int FMT_lang=0x08;
    private static final int FMT_EN = 0x00;
    private static final int FMT_JA = FMT_lang;
    public static final int FMT_EN_Y  = FMT_EN+FMT_Y;
    public static final int FMT_EN_YM = FMT_EN+FMT_YM;
    public static final int FMT_EN_YMD= FMT_EN+FMT_YMD;
    static final int FMT_EN_M  = FMT_EN+FMT_M;
    static final int FMT_EN_MD = FMT_EN+FMT_M+FMT_D;
    static final int FMT_EN_D  = FMT_EN+FMT_D;
    public static final int FMT_JA_Y  = FMT_JA+FMT_Y;
    public static final int FMT_JA_YM = FMT_JA+FMT_YM;
    public static final int FMT_JA_YMD= FMT_JA+FMT_YMD;
    static final int FMT_JA_M  = FMT_JA+FMT_M;
    static final int FMT_JA_MD = FMT_JA+FMT_M+FMT_D;
    static final int FMT_JA_D  = FMT_JA+FMT_D;


    // 日付表現(西暦)
	public String toADString(){
		//  20040311 --> 西暦2004年3月11日
		// 月・日が 0 なら初月・初日、99 なら末月・末日
		if( !isUsable() ) return "";
		String s = "";
		int m = month();
		int d = day();
		s = "西暦" + year() + "年";
		s += m ==  0 ? "初月"
		  :( m == 99 ? "末月"
		    : m+"月");
		s += d ==  0 ? "初日"
		  :( d == 99 ? "末日"
		    : d+"日");
		return s;
	}

    // 日付表現(日本年号)
	public String toJEraString(){
		if( !isUsable() ) return "";
		String s = "";
		int y = year();
		int m = month();
		int d = day();
		// Eras are tested newest first, so the first era whose start date is not after this date
		// wins. The era year is the Western year minus the start year plus one: 20040311 is
		// Heisei, and 2004-1988 = 16 gives 平成16年3月11日. Dates before the Meiji start keep the
		// Western year.
		if( date >= JEraReiwa.date ){ s = "令和"; y -= JEraReiwa.year()-1; }
		else if( date >= JEraHeisei.date ){ s = "平成"; y -= JEraHeisei.year()-1; }
		else if( date >= JEraShowa.date ){ s = "昭和"; y -= JEraShowa.year()-1; }
		else if( date >= JEraTaisho.date ){ s = "大正"; y -= JEraTaisho.year()-1; }
		else if( date >= JEraMeiji.date ){ s = "明治"; y -= JEraMeiji.year()-1; }
		else s = "西暦";
		// Year 1 of an era is written 元年 instead of 1年.
		s += y==1?"元年":""+y+"年";
		s += m ==  0 ? "初月"
		  :( m == 99 ? "末月"
		    : m+"月");
		s += d ==  0 ? "初日"
		  :( d == 99 ? "末日"
		    : d+"日");
		return s;
	}

    // 日付表現(日本年号・年のみ)
	public String toJEraYearString(){
		// Chooses the era exactly as toJEraString does but stops after the year, e.g. 20190501
		// gives 令和元年.
		if( !isUsable() ) return "";
		String s = "";
		int y = year();
		if( date >= JEraReiwa.date ){ s = "令和"; y -= JEraReiwa.year()-1; }
		else if( date >= JEraHeisei.date ){ s = "平成"; y -= JEraHeisei.year()-1; }
		else if( date >= JEraShowa.date ){ s = "昭和"; y -= JEraShowa.year()-1; }
		else if( date >= JEraTaisho.date ){ s = "大正"; y -= JEraTaisho.year()-1; }
		else if( date >= JEraMeiji.date ){ s = "明治"; y -= JEraMeiji.year()-1; }
		else s = "西暦";
		s += y==1?"元年":""+y+"年";
		return s;
	}

    // 利用可能状態
    public static final boolean isUsable(int date){
        // Both bounds are exclusive, so the clamped extremes 0 and 99999999 count as unset.
        if( date<=DATE_MIN ) return false;
        if( date>=DATE_MAX ) return false;
        return true;
    }
    public boolean isUsable(){
        return isUsable(date);
    }

    // 数値の調整
    public static final int round(int date){
        if( date<0 ) date = 0;
        if( date>99999999 ) date = 99999999;
        return date;
    }

    // 西暦年取得
    public static int year(int d){
        return (d/10000)%10000;
    }
    public int year(){
        return year(date);
    }

    // 月取得
    public static int month(int d){
        return (d/100)%100;
    }
    public int month(){
        return month(date);
    }

    // 日取得
    public static int day(int d){
        return d%100;
    }
    public int day(){
        return day(date);
    }

    // 年月日→date
    public static int YMD(int y,int m,int d){
        // Example: YMD(2004,3,11) = 2004*10000 + 3*100 + 11 = 20040311; a year above 9999 loses
        // its leading digits.
        return (y%10000)*10000+(m%100)*100+(d%100);
    }

    // 時間
    public static int hour(int t){
        return (t/10000)%100;
    }
    public static int minute(int t){
        return (t/100)%100;
    }
    public static int second(int t){
        return t%100;
    }
    /**
     * Packs HHMMSS the same way, e.g. HMS(9,5,30) = 90530, which hour, minute and second split
     * back.
     */
    public static int HMS(int h,int m,int s){
        return (h%100)*10000+(m%100)*100+(s%100);
    }

    // 期間内判定
    public static boolean isInner(int d,int f,int t){
        // Closed range check: d equal to f or t counts as inside.
        return f<=d && d<=t;
    }
    public boolean isInner(int f,int t){
        return isInner(date,f,t);
    }
    public static boolean isFuture(int d,int f,int t){
        // True only when d lies before both ends, so it does not rely on f <= t; isPast likewise
        // needs d after both ends.
        return d<f && d<t;
    }
    public boolean isFuture(int f,int t){
        return isFuture(date,f,t);
    }
    public static boolean isPast(int d,int f,int t){
        return f<d && t<d;
    }
    public boolean isPast(int f,int t){
        return isPast(date,f,t);
    }

    // 期間重複判定
    public static boolean isOverlap(int f1,int t1,int f2,int t2){
        // Closed ranges overlap when each starts no later than the other ends, so
        // 20040101..20040331 and 20040331..20040630 overlap on their shared day.
        return f1<=t2 && f2<=t1;
    }
    public static boolean isOverlap(EdbDate f1,EdbDate t1,EdbDate f2,EdbDate t2){
        return f1.date<=t2.date && f2.date<=t1.date;
    }

    // 日付比較
    public boolean equals(EdbDate d){
        return this.date == d.date;
    }
    public boolean equals(int d){
        return this.date == d;
    }
    public int compareTo(EdbDate d){
        // Returns the numeric difference, so only its sign orders two dates; clamped values within
        // 0..99999999 cannot overflow it.
        return this.date - d.date;
    }
    public int compareTo(int d){
        return this.date - d;
    }

    private static String month2string[] = {"Jan.","Feb.","Mar.","Apr.","May","Jun.","Jul.","Aug.","Sep.","Oct.","Nov.","Dec."};

    public final String toText(int fmt){
        if( !isUsable() ) return "";
        int y = year(); int m = month(); int d = day();
        // fmt is a bit set: 4 for year, 2 for month, 1 for day, plus 8 for Japanese text. Any
        // value without a case, FMT_default included, falls through to the eight-digit string.
        switch(fmt){
          case FMT_EN_Y:
            return ""+y;
          case FMT_EN_M:
            // Months outside 1..12, such as 0 or 99, are left out rather than printed.
            return (0<m && m<=12?month2string[m-1]+" ":"");
          case FMT_EN_MD:
            return (0<m && m<=12?month2string[m-1]+" ":"")
                  +(1<=d && d<=31?""+d+", ":"");
          case FMT_EN_D:
            return (1<=d && d<=31?""+d+", ":"");
          case FMT_EN_YM:
            return (0<m && m<=12?month2string[m-1]+" ":"")+y;

          case FMT_EN_YMD:
            // Example: 20040311 gives Mar. 11, 2004; with day 0 it gives Mar. 2004.
            return (0<m && m<=12?month2string[m-1]+" ":"")
                  +(1<=d && d<=31?""+d+", ":"")
                  +y;
          case FMT_JA_Y:
            return ""+y+"年";
          case FMT_JA_M:
            return (0<m && m<=12?""+m+"月":"");
          case FMT_JA_MD:
            return (0<m && m<=12?""+m+"月":"")
                  +(1<=d && d<=31?""+d+"日":"");
          case FMT_JA_D:
            return (1<=d && d<=31?""+d+"日":"");
          case FMT_JA_YM:
            return ""+y+"年"
                  +(0<m && m<=12?""+m+"月":"");

          case FMT_JA_YMD:
            // Example: 20040311 gives 2004年3月11日; the year is always printed, and month and day
            // only when they are in range.
            return ""+y+"年"
                  +(0<m && m<=12?""+m+"月":"")
                  +(1<=d && d<=31?""+d+"日":"");

        }
        return toString();
    }


}
