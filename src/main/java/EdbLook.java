/*
 * Command-line tool that connects to EDB, reads options for print style, DML, column order,
 * listing flags and a condition, then looks up the matching catalogue and prints each entry. The
 * calls run in a fixed order: connect, egBegin, parse arguments, egLook, register the custom CSV
 * article printer, create the EdbPrint instance, fetch phantoms, print, then egEnd and egClose.
 * MyCSVArticle writes one tab-separated line per article tuple.
 */
import java.io.PrintStream;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.print.Article;

public class EdbLook {
  static private final double EdbLook_VERSION=1.00;
  static private EDB edb;
  static private String[] usage={
    "Usage: EdbLook [options] <condition>",
    "Usage: EdbLook -version",
    "conditions:",
    "\t-s|--style <style>",
    "\t\t<style>...ITEMIZE, STANDARD, CSV, LaTeX, CAPTION, CATALOGUE, cCATALOGUE, XML, cXML",
    "\t-d|--dml <dml>",
    "\t\t<dml>... PLAIN, XML, HTML, TeX",
    "\t-o|--order <list-of-columns>"
  };
  static private void usage_and_exit() {
    for (int i=0;i<usage.length;i++) {
      System.err.println(usage[i]);
    }
    // Exits with status 0 even when reached from a failure path.
    System.exit(0);
  }
  static private boolean edb_connect() {
    edb=new EDB();
    if (!edb.connect()) {
      System.err.println("Cannot connect to EDB");
      return false;
    }
    return true;
  }
  static public void main(String args[]) throws Exception {
    System.setOut(new PrintStream(System.out, true, "UTF-8"));
      System.setErr(new PrintStream(System.err, true, "UTF-8"));

    // -version is only recognised as the first argument and is handled before any connection is
    // made.
    if (args.length>=1 && args[0].equals("-version")) {
      System.out.println(Double.toString(EdbLook_VERSION));
      System.exit(0);
    }
    if (!edb_connect()) {
      usage_and_exit();
    }
    edb.egBegin();
    String style="ITEMIZE";
    String dml="PLAIN";
    String order=null;
    String condition="";
    int n=0;
    // Bit flags passed to listingStart: --listing sets 1, --with-prefix 4, --with-postfix 8; all
    // three together give 13.
    int listingMode=0;
    for (n=0;n<args.length;n++) {
      // A value option is consumed only when a value follows it, so a trailing "-s" falls through
      // to the else branch and becomes the condition; each unrecognised argument overwrites
      // condition, so the last one wins.
      if ((args[n].equals("-s") || args[n].equals("--style")) && n+1<args.length) {
        style=args[++n];
      } else if ((args[n].equals("-d") || args[n].equals("--dml")) && n+1<args.length) {
        dml=args[++n];
      } else if ((args[n].equals("-o") || args[n].equals("--order")) && n+1<args.length) {
        order=args[++n];
      } else if (args[n].equals("--listing")) {
        listingMode|=1;
      } else if (args[n].equals("--with-prefix")) {
        listingMode|=4;
      } else if (args[n].equals("--with-postfix")) {
        listingMode|=8;
      } else {
        condition=args[n];
      }
    }
    if (!EdbText.isValid(condition)) {
      usage_and_exit();
    }
    condition=EdbText.makeOneLine(condition);
    EdbCatalogue ca=edb.egLook(condition,order);
    // Registration happens before getInstance creates the printer.
    EdbPrint.registerXNSpi("CSV","article",MyCSVArticle.class);
    EdbPrint ep=EdbPrint.getInstance(edb,style,dml,System.out);
    if (ep==null) {
      usage_and_exit();
    }
    ep.clearEOI();
    int size=ca.size();
    // Every phantom is fetched before any output starts; the results are not kept here.
    for (int i=0;i<size;i++) {
      edb.getPhantom(ca.getEID(i));
    }
    ep.printStart("Style: " + style + ", DML: " + dml + ", Condition: " + condition);
    ep.listingStart(listingMode);
    for (int i=0;i<size;i++) {
      ep.print(new EdbEID(ca.getEID(i)));
    }
    ep.listingEnd();
    ep.printEnd();
    edb.egEnd();
    edb.egClose();
    System.exit(0);
  }
  /**
   * EDB Print Extension; CSV print- ''article''
   */
  static public class MyCSVArticle extends Article.csv {
    String[] columns={"@.author","@.title","@.subtitle","@.keyword","@.publisher","@.magazine","@.volume","@.number","@.page","@.city","@.date"};
    @Override
    public boolean epPrint(EdbTuple tuple) {
      if (tuple==null) {
        return false;
      }
      // Row layout: EID, first valid kind EID, date, then one tab-terminated cell per column, so
      // missing values leave empty cells and columns stay aligned; @.date appears a second time
      // within columns.
      ep.puts(tuple.getEID() +"\t");
      ep.puts(EdbTC.getFirstValidEID(tuple.seek("@.kind"))+"\t");
      EdbDatum datum=EdbTC.getFirstDatum(tuple.seek("@.date"));
      if (datum!=null) {
        ep.puts(datum.getDate().toString());
      }
      ep.puts("\t");
      for (int i=0;i<columns.length;i++) {
        EdbTC tc=tuple.seek(columns[i]);
        if (tc!=null) {
          ep.print(tc);
        }
        ep.puts("\t");
      }
      return ep.puts("\n");
    }
    @Override
    public boolean epPrint(EdbDatum datum) {
      boolean st=false;
      // A datum with a valid EID is printed in CAPTION style, pushed and then popped; otherwise
      // its value is printed with empty prefix and suffix, and false is returned.
      if (datum.EIDisValid()) {
        ep.push("CAPTION");
        st=ep.print(new EdbEID(datum.getEID()));
        ep.pop();
      } else {
        ep.printValue("",datum,"");
      }
      return st;
    }
  }
}
