/*
 * Holds a calendar date packed into one decimal integer, year*10000 + month*100 + day, clamped to
 * 0..99999999 but not otherwise checked, so month or day values such as 0 or 99 pass through.
 * Static helpers split and pack that integer (and HHMMSS times the same way), and each instance
 * method hands the stored field to its static twin. Ordering, range and overlap tests compare the
 * integers directly, which works because the packing sorts in date order. The text methods render
 * Western, Japanese-era or format-code output and return an empty string for dates outside the
 * usable open range.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.utlf.content.UDate;

//////////////////////////////////////////////////////
//  日付を表すクラス
//  - チェックを行わない
//////////////////////////////////////////////////////

	public class EdbDate implements Cloneable
	{
	    public final static int DATE_MIN 		=          0;
	    /**
	     * round clamps to this value and isUsable rejects it, so any overflowing input ends up
	     * reading as unusable.
	     */
	    public final static int DATE_MAX 		= 0x05F5E0FF;	//99999999

	    /**
	     * Packed value; for example, 2024-03-15 is stored as 20240315.
	     */
	    protected int date=0;

//////////////////////////////////////////////////////
//  構築子＆複製
//////////////////////////////////////////////////////
	    public EdbDate(int d)
	    {
		// Only the range is clamped, so a value like 20241399 is kept as given.
		date = round(d);
	    }
	    public EdbDate(String s)
	    {
		date = toDate(s);
	    }
	    public EdbDate(int y, int m, int d)
	    {
		// Negative parts can make YMD negative, which round then raises to 0, an unusable date.
		date = round(YMD(y,m,d));
	    }
	    public EdbDate duplicate()
	    {
		EdbDate d=null;
		try{
			// The only state is an int, so the shallow clone is fully independent; on failure null
			// is returned after logging.
			d=(EdbDate)clone();;
		}catch(CloneNotSupportedException ex){
			System.err.println(ex);
		}
		return d;
	    }

//////////////////////////////////////////////////////
//  値
//////////////////////////////////////////////////////
	    public static int toDate(String s)
	    {
		return round(EdbText.atoi(s));
	    }
	    public int toDate()
	    {
		return date;
	    }
	    public int intValue()
	    {
		return date;
	    }
	    public UDate toUDate()
	    {
		return new UDate(year(), month(), day());
	    }
	    public static String toString(int date)
	    {
		// Left-pads with zeros and keeps the last eight characters, e.g. 1010101 becomes
		// "01010101".
		String s=("00000000"+String.valueOf(date));
		return s.substring(s.length()-8);
	    }
	    public String toString()
	    {
		return toString(this.date);
	    }

//////////////////////////////////////////////////////
//  和暦
//////////////////////////////////////////////////////
	private final static EdbDate JEraMeiji=new EdbDate(1868, 9, 8);
	private final static EdbDate JEraTaisho=new EdbDate(1912, 7, 30);
	private final static EdbDate JEraShowa=new EdbDate(1926,12,25);
	private final static EdbDate JEraHeisei=new EdbDate(1989, 1, 8);
	/**
	 * Start dates of each era, compared as packed integers by the era methods below.
	 */
	private final static EdbDate JEraReiwa=new EdbDate(2019, 5, 1);

	public String toADString()
	{
		if(!isUsable()) return "";

		String s="";
		int m=month();
		int d=day();

		s ="西暦" + year() + "年";
		// Month 0 and 99 are printed as the first and last month rather than as numbers; the day
		// line does the same for days.
		s+=(m==0? "初月": (m==99? "末月": m+"月"));
		s+=(d==0? "初日": (d==99? "末日": d+"日"));
		return s;

	}

	public String toJEraString()
	{
		if(!isUsable()) return "";

		String s="";
		int y=year();
		int m=month();
		int d=day();

		// Eras are tested newest first, so the first start date not after this date wins; the year
		// becomes y-(start-1), e.g. 20200101 gives 2020-2018 = 令和2年, and dates before Meiji keep
		// the Western year.
		if(date>=JEraReiwa.date)       {s="令和";y-=JEraReiwa.year()-1;}
		else if(date>=JEraHeisei.date) {s="平成";y-=JEraHeisei.year()-1;}
		else if(date>=JEraShowa.date)  {s="昭和";y-=JEraShowa.year()-1;}
		else if(date>=JEraTaisho.date) {s="大正";y-=JEraTaisho.year()-1;}
		else if(date>=JEraMeiji.date)  {s="明治";y-=JEraMeiji.year()-1;}
		else                           {s="西暦";}

		// Year 1 of an era is written 元年, e.g. 20190501 gives 令和元年.
		s+=(y==1? "元年": y+"年");
		s+=(m==0? "初月": (m==99? "末月": m+"月"));
		s+=(d==0? "初日": (d==99? "末日": d+"日"));
		return s;
	}
	public String toJEraYearString()
	{
		if(!isUsable()) return "";

		String s="";
		int y=year();

		// Same era selection as toJEraString, giving only the year part.
		if(date>=JEraReiwa.date)       {s="令和";y-=JEraReiwa.year()-1;}
		else if(date>=JEraHeisei.date) {s="平成";y-=JEraHeisei.year()-1;}
		else if(date>=JEraShowa.date)  {s="昭和";y-=JEraShowa.year()-1;}
		else if(date>=JEraTaisho.date) {s="大正";y-=JEraTaisho.year()-1;}
		else if(date>=JEraMeiji.date)  {s="明治";y-=JEraMeiji.year()-1;}
		else                           {s="西暦";}

		s+=(y==1? "元年": y+"年");
		return s;
	}

//////////////////////////////////////////////////////
//  判定
//////////////////////////////////////////////////////
	public static final boolean isUsable(int date)
	{
		// Both bounds are excluded, so 0 and 99999999, which round produces for out-of-range
		// input, count as unusable.
		if(date<=DATE_MIN) return false;
		if(date>=DATE_MAX) return false;
		return true;
	}
	public boolean isUsable()
	{
		return isUsable(date);
	}

//////////////////////////////////////////////////////
//  演算
//////////////////////////////////////////////////////
	    public final static int round(int date)
	    {
		if(date<DATE_MIN) date=DATE_MIN;
		if(date>DATE_MAX) date=DATE_MAX;
		return date;
	    }

	    public final static int year(int d)
	    {
		// For example, 20240315/10000 = 2024.
		return ((d/10000)%10000);
	    }
	    public final int year()
	    {
		return year(this.date);
	    }
	    /**
	     * 年度（4月始まり）。1月から3月は前年の年度になる。
	     */
	    public final int getFiscalYear()
	    {
		int m=month();
		// Months 0 and 99 fall outside 1..3 and stay in the calendar year; 20240215 gives 2023.
		return (1<=m && m<=3)? year()-1: year();
	    }

	    public final static int month(int d)
	    {
		return ((d/100)%100);
	    }
	    public final int month()
	    {
		return month(this.date);
	    }

	    public final static int day(int d)
	    {
		return (d%100);
	    }
	    public final int day()
	    {
		return day(this.date);
	    }

	    public final static int YMD(int y,int m,int d)
	    {
		// Each part is cut by modulo, not validated: month 13 stays 13, month 123 becomes 23.
		return (y%10000)*10000+(m%100)*100+(d%100);
	    }

	    public final static int hour(int t)
	    {
		// Same digit layout as the date, read as HHMMSS, e.g. 134502 gives hour 13.
		return ((t/10000)%100);
	    }
	    public final static int minute(int t)
	    {
		return ((t/100)%100);
	    }
	    public final static int second(int t)
	    {
		return (t%100);
	    }

	    public final static int HMS(int h, int m, int s)
	    {
		return ((h%100)*10000+(m%100)*100+(s%100));
	    }

//////////////////////////////////////////////////////
//  処理
//////////////////////////////////////////////////////
	static public final boolean isInner(int d, int f, int t)
	{
		// Both bounds are inclusive; if f is greater than t the result is always false.
		return (f<=d)&&(d<=t);
	}
	public final boolean isInner(int f, int t)
	{
		return isInner(this.date, f, t);
	}
	public final boolean isInner(EdbDate f, EdbDate t)
	{
		return isInner(this.date, f.toDate(), t.toDate());
	}
	static public final boolean isFuture(int d, int f, int t)
	{
		// True only when the date is before both bounds, so the order of f and t does not matter.
		return d<f && d<t;
	}
	public final boolean isFuture(int f, int t)
	{
		return isFuture(this.date, f, t);
	}
	static public final boolean isPast(int d, int f, int t)
	{
		return f<d && t<d;
	}
	public final boolean isPast(int f, int t)
	{
		return isPast(this.date, f, t);
	}
	static public final boolean isOverlap(int f1, int t1, int f2, int t2)
	{
		// Closed ranges overlap when each starts no later than the other ends; touching ranges
		// such as 1..5 and 5..9 count.
		return f1<=t2&&f2<=t1;
	}
	static public final boolean isOverlap(EdbDate f1, EdbDate t1, EdbDate f2, EdbDate t2)
	{
		return f1.date<=t2.date&&f2.date<=t1.date;
	}

//////////////////////////////////////////////////////
//  比較
//////////////////////////////////////////////////////
	public final boolean equals(EdbDate d)
	{
		// An overload taking EdbDate, so it is chosen only where the argument's static type is
		// EdbDate; a null argument throws.
		return this.date==d.date;
	}
	public final boolean equals(int d)
	{
		return this.date==d;
	}

	public final int hashCode()
	{
		return this.date;			//Object.hashCode()を再定義。
	}
	public final int compareTo(EdbDate d)
	{
		// Both values lie in 0..99999999, so the difference cannot overflow and its sign gives the
		// order.
		return this.date-d.date;		//比較可能にする。
	}
	public final int compareTo(int d)
	{
		return this.date-d;
	}
//////////////////////////////////////////////////////
//  表示
//////////////////////////////////////////////////////
    public static final int FMT_default     = 0x00;

    /**
     * Format codes are bit sums: year 4, month 2, day 1, with bit 8 selecting Japanese, e.g.
     * FMT_JA_YMD is 8+4+2+1 = 15.
     */
    private static final int FMT_Y          = 0x04;
    private static final int FMT_M          = 0x02;
    private static final int FMT_D          = 0x01;
    private static final int FMT_YM         = FMT_Y+FMT_M;
    private static final int FMT_YMD        = FMT_Y+FMT_M+FMT_D;
    private static final int FMT_lang       = 0x08;
    private static final int FMT_EN         = 0x00;
    private static final int FMT_JA         = 0x08;

    public static final int FMT_EN_Y        = FMT_EN+FMT_Y;
    public static final int FMT_EN_YM       = FMT_EN+FMT_Y+FMT_M;
    public static final int FMT_EN_YMD      = FMT_EN+FMT_Y+FMT_M+FMT_D;
    static final int FMT_EN_M               = FMT_EN+FMT_M;
    static final int FMT_EN_MD              = FMT_EN+FMT_M+FMT_D;
    static final int FMT_EN_D               = FMT_EN+FMT_D;

    public static final int FMT_JA_Y        = FMT_JA+FMT_Y;
    public static final int FMT_JA_YM       = FMT_JA+FMT_Y+FMT_M;
    public static final int FMT_JA_YMD      = FMT_JA+FMT_Y+FMT_M+FMT_D;

    /** toText の書式 */
    public static final class FMT {
        /**
         * Exposes the two full-date codes under shorter names.
         */
        public static final int ja_YMD = FMT_JA_YMD;
        public static final int en_YMD = FMT_EN_YMD;
    }

    static final int FMT_JA_M               = FMT_JA+FMT_M;
    static final int FMT_JA_MD              = FMT_JA+FMT_M+FMT_D;
    static final int FMT_JA_D               = FMT_JA+FMT_D;

    /**
     * Indexed by month-1, which is why callers first check the month lies in 1..12.
     */
    private static String []month2string=
    {
        "Jan.","Feb.","Mar.","Apr.","May","Jun.","Jul.","Aug.","Sep.","Oct.","Nov.","Dec."
    };

    public final String toText(int fmt)
    {
	if(!this.isUsable()) return "";

	int y=this.year();
	int m=this.month();
	int d=this.day();

	// A month outside 1..12 or a day outside 1..31 is dropped from the text, e.g. 20240300 with
	// FMT_EN_YMD gives "Mar. 2024".
	switch(fmt){

	    case FMT_EN_Y:		//YYYY
		return ""+y;
	    case FMT_EN_YM:		//Mon. YYYY
		return         ((0<m && m<=12)? month2string[m-1]+" ":"")+y;
	    case FMT_EN_M:		//Mon.
		return         ((0<m && m<=12)? month2string[m-1]+" ":"");
	    case FMT_EN_MD:		//Mon.dd
		return         ((0<m && m<=12)? month2string[m-1]+" ":"")
		        +((0<d && d<=31)? d+", ":"");
	    case FMT_EN_D:		//dd
		return         ((0<d && d<=31)? d+", ":"");
	    case FMT_EN_YMD:		//Mon.dd,YYYY
		return         ((0<m && m<=12)? month2string[m-1]+" ":"")
		        +((0<d && d<=31)? d+", ":"")+y;

	    case FMT_JA_Y:		//YYYY年
		return "" +y +"年";
	    case FMT_JA_YM:		//YYYY年MM月
		return "" +y +"年"
		        +((0<m && m<=12)? m+"月":""); 
	    case FMT_JA_M:		//MM月
		return         ((0<m && m<=12)? m+"月":"");
	    case FMT_JA_MD:		//MM月dd日
		return         ((0<m && m<=12)? m+"月":"")
		        +((0<d && d<=31)? d+"日":"");
	    case FMT_JA_D:		//dd日
		return 	       ((0<d && d<=31)? d+"日":"");
	    case FMT_JA_YMD:		//YYYY年MM月dd日
		return "" +y +"年"
		        +((0<m && m<=12)? m+"月":"")
		        +((0<d && d<=31)? d+"日":"");
	}
	// FMT_default and any code without a case give the eight-digit form.
	return toString();
    }
}
