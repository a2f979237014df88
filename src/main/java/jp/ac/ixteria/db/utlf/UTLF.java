/*
 * Reads and writes a UTLF document: a magic first line, optional title and date header lines, and
 * content lines starting with "/" that ULines turns into one UObject tree. The constructors parse
 * a file or URL through read. save writes the header back and hands the content to ULines. The
 * content is a UDict or a UArray, and getContentDict and getObjectList pick values out of it by
 * type.
 */
package jp.ac.ixteria.db.utlf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.ULines;
import jp.ac.ixteria.db.utlf.content.UObject;

/**
 * UTLF (Unique Text Line Format) の文書．UTF-8 の行の並びで，区切りは TAB．
 * <pre>
 * UTLF	1
 * title	題名              (省略可)
 * date	2024-04-01T12:00:00 (省略可)
 * /場所	型	値           (中身．ULines を見よ)
 * </pre>
 */
public class UTLF {
	private static final String MAGIC = "UTLF";
	private static final String VERSION = "1";

	private String title = null;
	private String date = null;
	private UObject content = null;

	public UTLF() {
	}

	/** A document that can't be read is reported as UTLFException, the form the callers catch. */
	public UTLF(File file) throws UTLFException, IOException {
		try(InputStream in = new FileInputStream(file)) {
			read(in);
		} catch(IOException ex) {
			throw new UTLFException(ex.toString());
		}
	}

	/**
	 * Works like the file constructor: a failure while opening or reading the URL becomes
	 * UTLFException.
	 */
	public UTLF(URL url) throws UTLFException, IOException {
		try(InputStream in = url.openStream()) {
			read(in);
		} catch(IOException ex) {
			throw new UTLFException(ex.toString());
		}
	}

	private void read(InputStream in) throws UTLFException, IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line = rd.readLine();
		// The first line must begin with MAGIC and a tab, so an empty input fails here as well.
		if(line == null || !line.startsWith(MAGIC + "\t")) throw new UTLFException("Illegal UTLF");
		List<String> lines = new ArrayList<>();
		while((line = rd.readLine()) != null) {
			// Blank lines are skipped. Content lines are kept in order and parsed together after
			// the loop, so header lines may sit between them.
			if(line.isEmpty()) continue;
			if(line.startsWith("/")) {
				lines.add(line);
				continue;
			}
			// The split is on the first tab only, so a title may itself contain tabs. A repeated
			// key keeps its last value.
			String[] f = line.split("\t", 2);
			if(f.length != 2) throw new UTLFException("Illegal UTLF line: " + line);
			switch(f[0]) {
				case "title": title = f[1]; break;
				case "date": date = f[1]; break;
				default: throw new UTLFException("Illegal UTLF line: " + line);
			}
		}
		content = ULines.read(lines);
	}

	public void save(File file) throws UTLFException, IOException {
		// This is checked before the file is opened, so an existing file is not truncated when
		// there is nothing to write.
		if(content == null) throw new UTLFException("UTLF has no content");
		try(PrintWriter wr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			wr.print(MAGIC + "\t" + VERSION + "\n");
			// Tabs and line breaks in the title become spaces, so the title stays on one header
			// line that read can split.
			if(title != null) wr.print("title\t" + title.replaceAll("[\t\r\n]", " ") + "\n");
			if(date != null) wr.print("date\t" + date + "\n");
			ULines.write(content, wr);
			// PrintWriter does not throw on write errors, so its error flag is tested here. The
			// throw still closes the writer.
			if(wr.checkError()) throw new IOException("UTLF: cannot write " + file);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDateNow() {
		// Truncating to whole seconds keeps the ISO form free of a fraction, giving
		// yyyy-MM-ddTHH:mm:ss.
		date = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	/** 中身が辞書ならそれ，でなければ null． */
	public UDict getContentDict() {
		return content instanceof UDict ? (UDict)content : null;
	}

	public void setContentDict(UDict dict) {
		content = dict;
	}

	public void setContentArray(UArray array) {
		content = array;
	}

	/** 中身が配列ならその要素のうち cls のもの，中身が cls ならそれだけ． */
	public <T extends UObject> List<T> getObjectList(Class<T> cls) {
		List<T> list = new ArrayList<>();
		// Only top-level array elements are tested, and nested arrays are not searched. A null
		// content yields an empty list because isInstance(null) is false.
		if(content instanceof UArray) {
			for(UObject o : (UArray)content)
				if(cls.isInstance(o)) list.add(cls.cast(o));
		} else if(cls.isInstance(content))
			list.add(cls.cast(content));
		return list;
	}
}
