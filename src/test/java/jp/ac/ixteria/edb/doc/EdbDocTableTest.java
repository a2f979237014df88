package jp.ac.ixteria.edb.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/** A document table as the ERD pages print it, once through the HTML engine and once through TeX. */
class EdbDocTableTest {

	private static String print(EDB edb, Class<?> engine, EdbDoc.Content content) {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, engine, pw));
		ep.print(content);
		pw.flush();
		return out.toString();
	}

	@Test
	void tablePrintsAsHtmlAndTeX() {
		EDB edb = new EDB();
		edb.standalone();
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none).add(
			EdbDoc.createTableTitle("Grants"),
			EdbDoc.createTableRow().add(EdbDoc.createCell("Project", EdbDoc.CellType.Header),
				EdbDoc.createCell("Amount", EdbDoc.CellType.Header)).enclosedBy(EdbDoc.CT.TableHead),
			EdbDoc.createTableBody().add(EdbDoc.createTableRow().add(
				EdbDoc.createCell(new EdbDoc.Text("R&D 50%").linkTo("p.html?a=1&b=2", HTML.Attr.Target_blank)),
				EdbDoc.createCell(new EdbDoc.IntegerText(1200), EdbDoc.TextAlign.Right))));

		assertEquals("<table style=\"border:none;\">\n"
			+ "<caption>Grants</caption>\n"
			+ "<thead>\n<tr>\n<th>Project</th><th>Amount</th></tr>\n</thead>\n"
			+ "<tbody>\n<tr>\n"
			+ "<td><a href=\"p.html?a=1&amp;b=2\" target=\"_blank\">R&amp;D 50%</a></td>"
			+ "<td style=\"text-align:right;\">1200</td></tr>\n</tbody>\n"
			+ "</table>\n", print(edb, HTML.class, table));
		assertEquals("\\begin{tabular}{ll}\n"
			+ "{\\bfseries Project} & {\\bfseries Amount} \\\\\n\\hline\n"
			+ "{R\\&D 50\\%} & \\multicolumn{1}{r}{1200} \\\\\n"
			+ "\\end{tabular}\n", print(edb, TeX.class, table));
	}
}
