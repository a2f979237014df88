/*
 * Splits a SciVal export into the lines before the CSV header, the CSV block itself, and the lines
 * after it. It then offers parsing of that block and tolerant readers for single cells. Subclasses
 * choose the start and end markers, and the CSV text is kept in memory so parsers can be built
 * from it repeatedly.
 */
package com.valronor.scival;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class SciValCSV {
	ArrayList<String> head_part = new ArrayList<>();
	StringBuilder csv_part = new StringBuilder();
	int csv_part_lines = 0;
	ArrayList<String> tail_part = new ArrayList<>();
	long lastModified;

	/**
	 * Lines before the first line starting with csv_start go to head_part. That line and the lines
	 * after it form the CSV block until end of file, a line starting with csv_end (never when
	 * csv_end is null), or a line textIsValid rejects; that ending line is dropped. Every later
	 * line goes to tail_part, and those not starting with a quoted © are echoed to err.
	 */
	SciValCSV(File file, String csv_start, String csv_end, boolean escape_dquote, PrintWriter err) {
		lastModified = file.lastModified();
		try (BufferedReader rdr = new BufferedReader(IOUtility.openReader(file))) {
			LOOP: while (true) {
				String line = rdr.readLine();
				if (line == null || line.startsWith(csv_start)) {
					if (line != null) {
						csv_part.append(line).append("\n");
						++csv_part_lines;
					}
					while (true) {
						String line1 = rdr.readLine();
						if (line1 == null || csv_end != null && line1.startsWith(csv_end)
								|| !TextUtility.textIsValid(line1)) {
							break;
						}
						// With escape_dquote set, every backslash-quote pair is removed before
						// commons-csv parses the text.
						csv_part.append(escape_dquote ? line1.replaceAll("\\\\\"", "") : line1).append("\n");
						++csv_part_lines;
					}
				} else {
					head_part.add(line);
					continue;
				}
				// remaining lines after the CSV part
				do {
					String line2 = rdr.readLine();
					if (line2 == null) {
						break LOOP;
					}
					if (!line2.startsWith("\"© ") && err != null) {
						err.println("\t" + line2);
					}
					tail_part.add(line2);
				} while (true);
			}
		} catch (IOException ex) {
			if (err != null) {
				err.println(ex);
			}
		}
	}

	/**
	 * Subtracts the header line, so it returns -1 when no header line was found.
	 */
	public int getNumberOfCSVLines() {
		return csv_part_lines - 1;
	}

	CSVParser createCSVParser() throws IOException {
		return new CSVParser(new StringReader(csv_part.toString()), CSVFormat.DEFAULT.withFirstRecordAsHeader());
	}

	static String csv_value_compact(String s) {
		if (!TextUtility.textIsValid(s)) {
			return "";
		}
		// Example: "  Univ   of  X " becomes "Univ of X".
		return s.trim().replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s\\s+", " ");
	}

	public static String getRecText(CSVRecord rec, String cn, String dv) {
		String v = rec.get(cn);
		// A lone dash and empty text both yield the default dv.
		if (!TextUtility.textIsValid(v) || "-".equals(v)) {
			return dv;
		}
		return v;
	}

	public static int getRecInteger(CSVRecord rec, String cn, int dv) {
		String v = rec.get(cn);
		// Text that is empty, a dash, or rejected by textIsInteger falls back to dv.
		if (!TextUtility.textIsValid(v) || "-".equals(v) || !TextUtility.textIsInteger(v)) {
			return dv;
		}
		return TextUtility.textToInteger(v);
	}

	public static double getRecReal(CSVRecord rec, String cn, double dv) {
		String v = rec.get(cn);
		if (!TextUtility.textIsValid(v) || "-".equals(v) || !TextUtility.textIsReal(v)) {
			return dv;
		}
		return TextUtility.textToReal(v);
	}
}
