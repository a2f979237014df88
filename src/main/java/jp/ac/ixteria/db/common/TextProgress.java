package jp.ac.ixteria.db.common;

import java.io.PrintStream;

/**
 * 端末への進捗表示．dot 件ごとに "." を，line 件ごとに件数(全体が分かれば "件数/全体")を出して改行する．
 */
public class TextProgress {
	private final PrintStream out;
	private final String label;
	private final int dot;
	private final int line;
	private final int total;
	private int count = 0;

	public TextProgress(PrintStream out, int dot, int line) {
		this(out, "", dot, line, 0);
	}

	public TextProgress(PrintStream out, int dot, int line, int total) {
		this(out, "", dot, line, total);
	}

	public TextProgress(PrintStream out, String label, int dot, int line) {
		this(out, label, dot, line, 0);
	}

	public TextProgress(PrintStream out, String label, int dot, int line, int total) {
		this.out = out;
		this.label = label != null ? label : "";
		// Values below 1 become 1, which also keeps the modulo in incrementAndGet from dividing by
		// zero.
		this.dot = Math.max(1, dot);
		this.line = Math.max(1, line);
		this.total = total;
	}

	public synchronized void begin() {
		count = 0;
		out.print(label);
		out.flush();
	}

	public synchronized int incrementAndGet() {
		++count;
		if(count % dot == 0) out.print(".");
		if(count % line == 0) {
			out.println(" " + countText());
			out.print(label);
		}
		out.flush();
		return count;
	}

	public synchronized void end() {
		out.println(" " + countText());
		out.flush();
	}

	private String countText() {
		return total > 0 ? count + "/" + total : "" + count;
	}
}
