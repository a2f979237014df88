/*
 * Renders E-DB records as LaTeX markup. A tuple becomes an environment named after its table, and
 * each datum becomes an \EdbColDef line tagged with its column name, an index and a language mark.
 * epPrint for a tuple hands each TC to ep. The TC method numbers its datums through the shared
 * tcdIdx field. The datum method writes both the E and J forms and then passes child TCs back to
 * ep.
 */
package jp.ac.ixteria.edb.print;

import java.util.Iterator;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrintSpi;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbXML;

//
// E-DB filter for LaTeX
//

public class LaTeX extends EdbPrintSpi {

  // service providers

  static { registerPrintSpiModule("LaTeX", LaTeX.class); }

  public void epInit() {
  }

  public String getStyle() { return "LaTeX"; }

  public boolean epPrintStart() { return false; }

  public boolean epPrintEnd() { return false; }

  public boolean epListingStart(int edbListingMode) {
    // Both listing hooks reset the listing mode to 0 and report true.
    ep.setListingMode(0); return true;
  }

  public boolean epListingEnd(int edbListingMode) {
    ep.setListingMode(0); return true;
  }

  public boolean epPrint(EdbTable table) {
    return true;			// tables produce no output
  }

  public boolean epPrint(EdbTuple tuple) {
    if (tuple == null) { return false; }
    ep.setUnderlineEnabled(false);
    // The environment name comes from the table's XN through makeNSEN, and the closing line uses
    // the same call, so begin and end always match.
    ep.puts("\\begin{" + EdbXML.makeNSEN(tuple.getTable().getXN()) + "}%\n");
    ep.puts("\\EdbEID{" + tuple.getEID() + "}\\EdbEOID{" + tuple.getEOID() + "}%\n");

    Iterator iter = tuple.getTCIterator();
    while (iter != null && iter.hasNext()) { ep.print((EdbTC) iter.next()); }

    ep.puts("\\end{" + EdbXML.makeNSEN(tuple.getTable().getXN()) + "}%\n");
    return true;
  }

  public boolean epPrint(EdbTC tc) {
    if (!EdbTC.isUsable(tc)) { return false; }
    // tcdIdx is built hierarchically. With a valid tcdIdx of "2" the datums get "2:1", "2:2" and
    // so on; without one they get "1", "2". The field keeps the last index after the loop, so
    // child TCs printed from a datum take it as their prefix.
    int cnt = 1;
    String tcdIdx00 = EdbText.isValid(tcdIdx) ? tcdIdx + ":" : "";
    Iterator iter = tc.getDatumIterator();
    while (iter != null && iter.hasNext()) {
      tcdIdx = tcdIdx00 + cnt++; ep.print((EdbDatum) iter.next());
    }
    return true;
  }

  public String datumPrefix(EdbDatum datum) {
    // Opens an \EdbColDef with the datum's column name, the current tcdIdx, and E or J according
    // to the current language; datumPostfix closes the last brace.
    if (ep.languageIsEnglish()) { return "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}{E}{"; }
    else { return "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}{J}{"; }
  }

  public String datumPostfix(EdbDatum datum) {
    return "}%\n";
  }

  public boolean epPrint(EdbDatum datum) {
    // str holds the column name and current index. Each branch appends a language mark ({@} for
    // the EID, {E} or {J}) and a braced value.
    String str = "\\EdbColDef{" + EdbXML.makeNSEN(datum.getXN()) + "}{" + tcdIdx + "}";
    // A datum with a valid EID prints the raw EID, then the referenced entry in CAPTION style in
    // both languages, the language not currently selected first; pop restores the pushed state.
    if (datum.EIDisValid()) {
      ep.puts(str + "{@}{" + datum.getEID() + "}%\n");
      ep.push("CAPTION");
      if (ep.languageIsEnglish()) {
        ep.setLanguage(2);
        ep.print(str + "{J}{", new EdbEID(datum.getEID()), "}%\n", null);
        ep.setLanguage(1);
        ep.print(str + "{E}{", new EdbEID(datum.getEID()), "}%\n", null);
      } else {
        ep.setLanguage(1);
        ep.print(str + "{E}{", new EdbEID(datum.getEID()), "}%\n", null);
        ep.setLanguage(2);
        ep.print(str + "{J}{", new EdbEID(datum.getEID()), "}%\n", null);
      }
      ep.pop();
    } else if (datum.isUsable()) {
      // For a plain value, the other language is printed first inside push/pop, so the current
      // language is back in place for the second line. This gives J then E in English mode and E
      // then J otherwise; language 1 pairs with {E} and 2 with {J}.
      if (ep.languageIsEnglish()) {
        ep.push();
        ep.setLanguage(2);
        ep.printValue(str + "{J}{", datum, "}%\n");
        ep.pop();
        ep.printValue(str + "{E}{", datum, "}%\n");
      } else {
        ep.push();
        ep.setLanguage(1);
        ep.printValue(str + "{E}{", datum, "}%\n");
        ep.pop();
        ep.printValue(str + "{J}{", datum, "}%\n");
      }
    }
    // Child TCs are printed after the datum's own lines, so they carry the current tcdIdx as their
    // prefix.
    Iterator iter = datum.getChildrenIterator();
    while (iter != null && iter.hasNext()) { ep.print((EdbTC) iter.next()); }
    return true;
  }

  public boolean epPrintValue(EdbDatum datum) {
    if (!datum.isUsable()) { return false; }
    String s = "";
    // Prefers the text in the current language and falls back to the other. If neither is usable,
    // an empty string is written and the method still returns true.
    if (ep.languageIsEnglish()) {
      s = datum.EnglishIsUsable() ? datum.getEnglish()
        : datum.JapaneseIsUsable() ? datum.getJapanese() : "";
    } else {
      s = datum.JapaneseIsUsable() ? datum.getJapanese()
        : datum.EnglishIsUsable() ? datum.getEnglish() : "";
    }
    ep.textPuts(s);
    return true;
  }

}
