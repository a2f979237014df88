/*
 * Prints a person tuple as a name in the CAPTION and STANDARD styles, and both classes do the same
 * thing. English order is given name, middle name, surname; otherwise it is surname, middle name,
 * given name. For TeX documents the parts are wrapped in \EdbGMS or \EdbSMG with one brace group
 * per part, and each group is written even when its TC is missing. Otherwise the parts are joined
 * by spaces.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;

//
// E-DB filter for person
//

public class Person {

  static final String XN = "person";

  // service providers

  static {
    EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
    EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
  }

  // CAPTION

  public static class caption extends CAPTION {
    public boolean epPrint(EdbTuple tuple) {
      if (tuple == null) { return false; }
      EdbTC tc;
      boolean tex = ep.getDoc().isTeX();
      if (ep.languageIsEnglish()) {
	boolean st = false;
	if (tex) { ep.puts("\\EdbGMS{"); }
	if ((tc = tuple.seek("@.givenname")) != null) { ep.print(tc); }
	// Plain text always gets a space after the first part. After the middle part a space is added
	// only when printing it returned true, so a name with no middle name comes out as "Given
	// Surname" with a single space.
	ep.puts(tex ? "}{" : " ");
	if ((tc = tuple.seek("@.middlename")) != null) { st = ep.print(tc); }
	ep.puts(tex ? "}{" : st ? " " : "");
	if ((tc = tuple.seek("@.surname")) != null) { ep.print(tc); }
	if (tex) { ep.puts("}"); }
      } else {
	boolean st = false;
	if (tex) { ep.puts("\\EdbSMG{"); }
	if ((tc = tuple.seek("@.surname")) != null) { ep.print(tc); }
	ep.puts(tex ? "}{" : " ");
	// Same spacing rule as the English branch, with the surname first.
	if ((tc = tuple.seek("@.middlename")) != null) { st = ep.print(tc); }
	ep.puts(tex ? "}{" : st ? " " : "");
	if ((tc = tuple.seek("@.givenname")) != null) { ep.print(tc); }
	if (tex) { ep.puts("}"); }
      }
      return true;
    }
  }

  // STANDARD

  public static class standard extends STANDARD {
    /**
     * Identical to caption.epPrint, so any change to the name layout has to be made in both.
     */
    public boolean epPrint(EdbTuple tuple) {
      if (tuple == null) { return false; }
      EdbTC tc;
      boolean tex = ep.getDoc().isTeX();
      if (ep.languageIsEnglish()) {
	boolean st = false;
	if (tex) { ep.puts("\\EdbGMS{"); }
	if ((tc = tuple.seek("@.givenname")) != null) { ep.print(tc); }
	ep.puts(tex ? "}{" : " ");
	if ((tc = tuple.seek("@.middlename")) != null) { st = ep.print(tc); }
	ep.puts(tex ? "}{" : st ? " " : "");
	if ((tc = tuple.seek("@.surname")) != null) { ep.print(tc); }
	if (tex) { ep.puts("}"); }
      } else {
	boolean st = false;
	if (tex) { ep.puts("\\EdbSMG{"); }
	if ((tc = tuple.seek("@.surname")) != null) { ep.print(tc); }
	ep.puts(tex ? "}{" : " ");
	if ((tc = tuple.seek("@.middlename")) != null) { st = ep.print(tc); }
	ep.puts(tex ? "}{" : st ? " " : "");
	if ((tc = tuple.seek("@.givenname")) != null) { ep.print(tc); }
	if (tex) { ep.puts("}"); }
      }
      return true;
    }
  }

}
