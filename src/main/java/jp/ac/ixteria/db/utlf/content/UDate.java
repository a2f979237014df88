/*
 * Immutable year, month and day. A zero month or day marks an unknown part and prints as 00.
 */
package jp.ac.ixteria.db.utlf.content;

/**
 * UTLF の日付．月や日の分からないものは 0．
 * 文字列は "yyyy-MM-dd"(文字列の順が日付の順になる)．
 */
public class UDate extends UObject implements Comparable<UDate> {
	private final int year;
	private final int month;
	private final int day;

	public UDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** "yyyyMMdd"，"yyyy-MM-dd"，"yyyy/MM/dd"(月日は省いてもよい)を読む． */
	public UDate(String text) {
		String[] f = text.trim().split("[-/]");
		// An 8-character field with no separator is cut into 4, 2 and 2 digits. "2024-04" gives
		// month 4 and day 0. Non-numeric fields throw NumberFormatException.
		if(f.length == 1 && f[0].length() == 8) f = new String[]{ f[0].substring(0, 4), f[0].substring(4, 6), f[0].substring(6) };
		year = Integer.parseInt(f[0]);
		month = f.length > 1 ? Integer.parseInt(f[1]) : 0;
		day = f.length > 2 ? Integer.parseInt(f[2]) : 0;
	}

	public int year() {
		return year;
	}

	public int month() {
		return month;
	}

	public int day() {
		return day;
	}

	/** "yyyy-MM-dd" */
	@Override
	public String getText() {
		return String.format("%04d-%02d-%02d", year, month, day);
	}

	/** "yyyy-MM-dd" */
	public String getYMDText() {
		return getText();
	}

	@Override
	public int compareTo(UDate d) {
		// Text order matches date order only for years 0 to 9999. Unknown parts print as 00 and so
		// sort before any known month or day.
		return getText().compareTo(d.getText());
	}
}
