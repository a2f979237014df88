package jp.ac.ixteria.db.utlf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;

/** UTLF documents as the batch programs save and load them. */
class UTLFTest {
	@TempDir
	Path dir;

	@Test
	void documentIsWrittenAndReadBack() throws Exception {
		UDict dict = new UDict();
		dict.addNodeObject("Teacher", new UString("101"));
		dict.addNodeObject("Teacher", new UString("102"));
		dict.putNodeObject(new UPath("PROFESSORS-EMERITI", "ORGAN-EID"), new UInteger(8000));
		dict.addNodeObject(new UPath("A", "VALUE"), new UReal(2.5));
		dict.putNodeObject(new UPath("入学", "年月日"), new UDate(2020, 4, 1));
		dict.putNodeObject(new UPath("BID"), new UReference("B=1/budget.example"));
		dict.putNodeObject(new UPath("a/b[0]", "text"), new UString("tab\there\nline \\ end"));
		UArray array = new UArray();
		for (int eid : new int[] { 11, 12 }) {
			UDict d = new UDict();
			d.putNodeObject(new UPath("EID"), new UInteger(eid));
			array.addObject(d);
		}
		dict.putObject(new UPath("(6)", "①-1"), array);
		dict.putObject(new UPath("EMPTY"), new UArray());
		UTLF u = new UTLF();
		u.setTitle("teachers");
		u.setDateNow();
		u.setContentDict(dict);
		File file = dir.resolve("teachers.utlf").toFile();
		u.save(file);

		UTLF r = new UTLF(file);
		UDict d = r.getContentDict();
		assertEquals("teachers", r.getTitle());
		List<UString> teachers = d.getNodeObjectList(UString.class, "Teacher");
		assertEquals(2, teachers.size());
		assertEquals("102", teachers.get(1).getText());
		assertEquals(8000, d.getInteger(new UPath("PROFESSORS-EMERITI", "ORGAN-EID"), 0));
		assertEquals(2.5, d.getReal(new UPath("A", "VALUE"), 0), 0.0);
		assertEquals("2020-04-01", d.getDate(new UPath("入学", "年月日"), null).getYMDText());
		assertEquals(new UTLFId("B=1", "budget.example"), d.getNodeObject(UReference.class, new UPath("BID")).toUTLFId());
		assertEquals("tab\there\nline \\ end", d.getText(new UPath("a/b[0]", "text"), null));
		assertEquals(12, d.getObjectList(UDict.class, new UPath("(6)", "①-1")).get(1).getInteger("EID", 0));
		assertNull(d.getObject(new UPath("EMPTY")));
		assertEquals(8, d.getKeySet().size());

		UTLF reported = new UTLF();
		reported.setContentArray(array);
		reported.save(file);
		assertEquals(List.of(), new UTLF(file).getObjectList(UString.class));
		assertEquals(2, new UTLF(file).getObjectList(UDict.class).size());
	}
}
