/*
 * A shared dictionary maps terms to pronunciation strings, and the remaining methods convert text
 * using it. register stores each term under its upper-cased one-word form, so lookups ignore case.
 * JapaneseToPronounce splits text on spaces and resolves each word either as a whole entry or as a
 * dictionary prefix followed by a recursively resolved remainder. If any word fails, punctuation
 * is turned into spaces and the conversion is tried once more.
 */
package jp.ac.ixteria.edb.erd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;

public class ErdDict {
    public static final int DICT_CONF = 0;
    public static final int DICT_FIELD = 1;
    public static final int DICT_KEYWORD = 2;
    public static final int DICT_USER = 3;

    /**
     * Each entry's key is the upper-cased dict_ja, and ja_to_pr and JaToPrCompound upper-case
     * their input the same way before lookup.
     */
    static Map<String, ErdDict> ht_dict_ja2pr
            = Collections.synchronizedMap(new HashMap<String, ErdDict>());
    String dict_ja;
    String dict_pr;
    int dict_level;

    public static boolean register(String ja, String pr, int level) {
        ja = TextUtility.textToOneWord(ja);
        pr = TextUtility.textToOneWord(pr);

        ErdDict j2p = ht_dict_ja2pr.get(ja.toUpperCase());
        // Warns when the existing entry has level DICT_CONF (0) and the new level is 0, 1 or 2;
        // registration still continues.
        if (j2p != null && j2p.dict_level == DICT_CONF && level <= DICT_KEYWORD) {
            System.err.println("ErdDict.register : " + j2p.dict_ja + " : duplicated(" + level + ").");
        }

        // The first registration of a term wins, and a later call never replaces it.
        if (j2p == null) {
            j2p = new ErdDict();
            j2p.dict_ja = ja;
            j2p.dict_pr = pr;
            j2p.dict_level = level;
            ht_dict_ja2pr.put(j2p.dict_ja.toUpperCase(), j2p);
        } else {
            // Pronunciations are compared only when the stored level is not lower than the new
            // one. For example, stored 3 and new 1 are compared, while stored 0 and new 3 are not.
            if (j2p.dict_level >= level) {
                String p1 = TextUtility.textToPronounceOrder(j2p.dict_pr);
                String p2 = TextUtility.textToPronounceOrder(pr);
                if (!p1.equals(p2)) {
                    System.err.println("ErdDict.register : " + j2p.dict_ja + " : (" + j2p.dict_pr + ")!=(" + pr + ")");
                }
            }
        }
        return true;
    }

    /**
     * Only a whole-word match is tried; if there is no match, the word is returned only when it
     * already counts as pronunciation text, and otherwise null.
     */
    private static String ja_to_pr(String word) {
        String p = null;
        ErdDict j2p = ht_dict_ja2pr.get(word.toUpperCase());
        if (j2p != null) {
            p = j2p.dict_pr;
        } else if (TextUtility.textIsPronounce(word)) {
            p = word;
        }
        return p;
    }

    private static String JaToPrCompound(String word) {
        String pr = null;
        ErdDict j2p = ht_dict_ja2pr.get(word.toUpperCase());
        if (j2p != null) {
            pr = j2p.dict_pr;
        } else if (TextUtility.textIsPronounce(word)) {
            pr = word;
        } else if (word.length() > 1) {
            String p2;
            // Split points run from right to left and are skipped between two alphanumeric
            // characters, so a run such as "AB" is never cut. The first successful split has the
            // longest resolvable prefix and sets pr; later splits are only compared against it and
            // logged.
            for (int i = word.length() - 1; i >= 1; i--) {
                if (!TextUtility.textIsAlNum(word.charAt(i - 1)) || !TextUtility.textIsAlNum(word.charAt(i))) {
                    String p1 = ja_to_pr(word.substring(0, i));
                    if (p1 != null) {
                        p2 = JaToPrCompound(word.substring(i));
                        if (p2 != null) {
                            String p = p1 + p2;
                            if (pr != null) {
                                String ss1 = TextUtility.textToPronounceOrder(pr);
                                String ss2 = TextUtility.textToPronounceOrder(p);
                                if (!ss1.equals(ss2)) System.err.println("ja_to_pr : " + word + " : (" + pr + ")!=(" + p + ")\n");
                            } else {
                                pr = p;
                            }
                        }
                    }
                }
            }
        }
        return pr;
    }

    private static String JapaneseToPronounce_sub(String ja_orig) {
        String pr = null;
        String word = TextUtility.textToOneLine(ja_orig);
        String[] words = word.split(" ");
        StringBuilder out = new StringBuilder(word.length());
        // One unresolved word makes the whole result null, and word pronunciations are joined
        // without separators.
        for (String w : words) {
            String p = JaToPrCompound(w);
            if (p == null) {
                out = null;
                break;
            } else {
                out.append(p);
            }
        }
        if (out != null) pr = out.toString();
        return pr;
    }

    static String JapaneseToPronounce(String ja_orig) {
        String pr = JapaneseToPronounce_sub(ja_orig);
        if (pr != null) return pr;

        // Fallback path: ASCII non-alphanumerics and the listed brackets, dot, slash, fullwidth
        // comma and tilde become spaces before retrying, and the result may still be null.
        StringBuilder out = ja_orig.codePoints()
                .map(cp -> {
                    if (TextUtility.textIsAscii(cp) && !TextUtility.textIsAlNum(cp)) return (int) ' ';
                    switch (cp) {
                        case '(':
                        case ')':
                        case '\u00b7':
                        case '/':
                        case '\uff0c':
                        case '\u223c':
                            return (int) ' ';
                        default:
                            break;
                    }
                    return cp;
                })
                .collect(StringBuilder::new,
                        StringBuilder::appendCodePoint, StringBuilder::append);
        pr = JapaneseToPronounce_sub(out.toString());
        return pr;
    }
}
