/*
 * Builds a bilingual index of words used by person pages and writes it as HTML and LaTeX. regist
 * turns a datum, either a database tuple or free text, into one WordItem per language, and merges
 * it into that language's table under its uppercased word. It attaches the person page, follows
 * mapto links to the mapped word, and follows "@.super" references up to super terms, whose
 * m_subitem maps hold their sub terms. The page writer runs after registration:
 * erd_word_index_page assigns anchors to every item of one table and writes the header with
 * caption-letter links, then erd_word_index_page_sub sorts the items by their order key and writes
 * caption rows and word rows, recursing into sub terms. The two tables and their items are shared
 * by all these methods, and MAX_LAYERs bounds every recursion.
 */
package jp.ac.ixteria.edb.erd;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;

public class WordIndex {

    /**
     * Leading articles dropped from English sort keys; each entry ends with a space so only whole
     * words match, and the first match in array order wins, e.g. "AN APPLE" fails "a " because its
     * second character is N, then matches "an " and gives "APPLE".
     */
    static String[] omit_articles = { "a ", "an ", "the " };

    /**
     * One index entry for a word in one language; the same object is shared by the language table,
     * the m_subitem maps of its super terms and the mapto of words redirected to it, so changes
     * made while merging show in all of them.
     */
    static class WordItem {
        String word;
        /**
         * Pronunciation used for Japanese ordering; for English, makeOrder fills it with the
         * uppercased word.
         */
        String pr;
        /**
         * Sort key used by the page writer; at the top layer its first character also chooses the
         * caption row the word falls under.
         */
        String order;
        /**
         * Item this word was redirected to through a tuple's mapto; a row whose mapto has text
         * shows a link instead of persons.
         */
        WordItem mapto;
        /**
         * Set when order came from ErdDict.JapaneseToPronounce rather than a stored reading; pr
         * itself is left unset.
         */
        boolean pr_synth;
        /**
         * True for words taken from a database caption; their rows print bold and open with the
         * \WORDINDEX macro.
         */
        boolean isRegistered;
        /**
         * Set once the word sits under at least one super term; later registrations then skip
         * walking super terms, and the special edition leaves it out of the top layer.
         */
        boolean isSub;
        /**
         * Person pages using the word, keyed by the person's EID and looked up by EID when rows
         * are written.
         */
        EdbCatalogue ca_page= new EdbCatalogue();
        /**
         * Sub terms keyed by uppercased word; created only when the first sub term arrives, so
         * null means none.
         */
        Map<String,WordItem> m_subitem;
        /**
         * HTML id of the item's top-layer row, reassigned as "w-N" each time a page is written.
         */
        String anchor = "";

        /**
         * English: pr becomes the word on one line in upper case and order drops one leading
         * article, so "The Cell" gives pr "THE CELL" and order "CELL". Japanese: when no valid pr
         * is stored and the word itself passes textIsPronounce, the word serves as its own
         * reading, and order is derived from pr.
         */
        void makeOrder(boolean japanese) {
            if (!japanese) {
                pr= TextUtility.textToOneLine(word).toUpperCase();
                order= pr;
                for (String art : omit_articles) {
                    int len= art.length();
                    // The length check keeps substring from throwing on keys shorter than the
                    // article.
                    if (order.length() >= len &&
                        order.substring(0,len).equalsIgnoreCase(art)) {
                        order= order.substring(len);
                        break;
                    }
                }
                return;
            }
            if (!TextUtility.textIsValid(pr) && TextUtility.textIsPronounce(word))
                pr= word;
            order=TextUtility.textToPronounceOrder(TextUtility.textToOneWord(pr));
        }
        boolean hasSubItem() {
            return m_subitem!=null && m_subitem.size()>0;
        }
        /**
         * An item with no pages, no sub terms and no mapto has nothing to show and is skipped when
         * rows are written.
         */
        boolean isEmpty() {
            return ca_page.size()==0 && !hasSubItem() && mapto==null;
        }
    }

    /**
     * Japanese entries keyed by word.toUpperCase(), so spellings differing only in case share one
     * item.
     */
    protected Map<String,WordItem> m_word_ja= Collections.synchronizedMap(new HashMap<String,WordItem>());
    /**
     * English entries, keyed the same way.
     */
    protected Map<String,WordItem> m_word_en= Collections.synchronizedMap(new HashMap<String,WordItem>());

    // merges the item into the word table, returning the registered item
    protected WordItem registWord(WordItem wi, boolean japanese) {
        
        // On a key clash the stored item wins and absorbs the new one: it takes the
        // lexicographically smaller spelling, e.g. stored "data" becomes "Data" because
        // "data".compareTo("Data") is positive, and the registered flag is OR-ed in. Callers must
        // use the returned item, since the argument is dropped when a match exists.
        if (japanese) {
            WordItem rwi= m_word_ja.get(wi.word.toUpperCase());
            if (rwi==null) {
                m_word_ja.put(wi.word.toUpperCase(),wi);
            } else {
                if (rwi.word.compareTo(wi.word) > 0)
                    rwi.word= wi.word;
                // A stored item without a reading takes the newcomer's pr and order together, so
                // the two stay consistent.
                if (!TextUtility.textIsValid(rwi.pr) && TextUtility.textIsValid(wi.pr)) {
                    rwi.pr= wi.pr;
                    rwi.order= wi.order;
                }
                // Two differing valid readings are only reported on standard error; the stored one
                // is kept.
                if (TextUtility.textIsValid(rwi.order) && TextUtility.textIsValid(wi.order) &&
                    TextUtility.textIsPronounce(rwi.order) && TextUtility.textIsPronounce(wi.order) &&
                    !rwi.order.equals(wi.order)) {
                    System.err.println(rwi.word+": ("+rwi.order+")!=("+wi.order+")");
                }
                if (wi.isRegistered) rwi.isRegistered= true;
                wi= rwi;
            }
        } else {
            WordItem rwi= m_word_en.get(wi.word.toUpperCase());
            if (rwi==null) {
                m_word_en.put(wi.word.toUpperCase(),wi);
            } else {
                // English order follows the kept spelling, so it is copied along with it.
                if (rwi.word.compareTo(wi.word) > 0) {
                    rwi.word= wi.word;
                    rwi.order= wi.order;
                }
                if (wi.isRegistered) rwi.isRegistered= true;
                wi= rwi;
            }
        }
        return wi;
    }

    /**
     * Registers the tuple's main caption in one language and returns the item pages should be
     * attached to: the mapto target's item when one gets registered, else the word's own item.
     * iterate counts the tuples still allowed along a mapto chain; starting from MAX_LAYERs, a
     * chain or cycle is cut after 12 tuples, and the null from the cut leaves the previous item in
     * place.
     */
    protected WordItem registWord(EdbTuple tuple, boolean japanese, int iterate) {

        if (iterate<=0) return null;

        EdbCaption cap= tuple.getCaption();
        String en= cap.getMainEnglish();
        String ja= cap.getMainJapanese();
        String pr= cap.getMainPronounce();

        WordItem wi= new WordItem();
        wi.isRegistered= true;

        if (japanese) {
            // Returns null when the caption has no text in this language, so regist attaches no
            // page.
            if (!TextUtility.textIsValid(ja)) return null;
            wi.word= ja;
            wi.pr= pr;
        } else {
            if (!TextUtility.textIsValid(en)) return null;
            wi.word= en;
        }
        wi.makeOrder(japanese);

        wi= registWord(wi, japanese);

        // register the super terms
        if (!wi.isSub) {
            // Runs only for an item not yet under a super term; each "@.super" reference that
            // yields a word in this language marks it as a sub term.
            for (EdbDatum sup : tuple.iterable("@.super")) {
                if (registSubWord(sup, japanese, wi, MAX_LAYERs)) {
                    wi.isSub= true;
                }
            }
        }

        // follow mapto to the mapped word
        if (tuple.maptoIsValid()) {
            // The mapped tuple is resolved through the manager's database and mapping() is applied
            // before its caption is read, as regist does for the source tuple.
            EdbTuple mtuple= ErdCommon.erdMgr.getEDB().getTuple(tuple.mapto());
            if (mtuple!=null) {
                mtuple.mapping();
                cap= mtuple.getCaption();
                WordItem mwi= null;
                String mname= (japanese ? cap.getMainJapanese() : cap.getMainEnglish());
                // A target whose name equals this word ignoring case is not followed, so the word
                // keeps its own item and gets no mapto.
                if (!wi.word.equalsIgnoreCase(mname))
                    mwi= registWord(mtuple,japanese,iterate-1);
                if (mwi!=null) {
                    wi.mapto= mwi;
                    // From here on the caller works with the target item, so pages land on it.
                    wi= mwi;
                }
            }
        }

        return wi;
    }

    // registers the super term and puts sub under it
    protected boolean registSubWord(EdbEIDHolder sup, boolean japanese, WordItem sub, int iterate) {
        // Registers the super term as an item of the given language, hangs sub beneath it, then
        // climbs to that term's own super terms with iterate-1, so at most MAX_LAYERs levels are
        // walked. Returns true only when the super term had text in this language; a missing tuple
        // or an exhausted iterate gives false.
        boolean status= false;

        if (iterate<=0) return false;

        EdbTuple tuple= ErdCommon.erdMgr.getEDB().getTuple(sup);
        if (tuple==null) return false;
        tuple.mapping();

        EdbCaption cap= tuple.getCaption();

        String en= cap.getMainEnglish();
        String ja= cap.getMainJapanese();
        String pr= cap.getMainPronounce();
        // A Japanese caption equal to the English one ignoring case is treated as absent, and an
        // ASCII-only Japanese caption with no English one is moved to English, so the term is
        // filed under the language its text belongs to.
        if (ja!=null && en!=null && ja.equalsIgnoreCase(en)) {
            ja= null;
        }
        if (!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsAscii(ja)) {
            en= ja; ja= null;
        }

        WordItem wi= new WordItem();
        wi.isRegistered= true;

        if (japanese) {
            if (TextUtility.textIsValid(ja)) {
                wi.word= ja;
                wi.pr= pr;
                status= true;
            }
        } else {
            if (TextUtility.textIsValid(en)) {
                wi.word= en;
                status= true;
            }
        }

        if (status) {
            wi.makeOrder(japanese);

            wi= registWord(wi,japanese);

            if (wi.m_subitem==null)
                wi.m_subitem= Collections.synchronizedMap(new HashMap<String,WordItem>());
            // A term listed as its own super is not put under itself, and when two sub terms share
            // an uppercased key the first one stays.
            if (wi!=sub && wi.m_subitem.get(sub.word.toUpperCase())==null)
                wi.m_subitem.put(sub.word.toUpperCase(),sub);

            // register the further super terms
            if (!wi.isSub) {
                // As in registWord, a super term already under another term does not walk upward
                // again; the depth of this walk is bounded by iterate.
                for (EdbDatum sd : tuple.iterable("@.super")) {
                    if (registSubWord(sd, japanese, wi, iterate-1)) {
                        wi.isSub= true;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Depth bound shared by mapto chains, super-term chains and the nesting of rows in the page
     * writer.
     */
    protected static final int MAX_LAYERs= 12;

    /**
     * Adds a datum used by a person page to both language tables. A datum with a valid EID is read
     * from its database tuple and registered in Japanese and English, each returned item getting
     * the page keyed by the person's EID; an unknown EID adds nothing. Other data are free text,
     * normalized as in registSubWord. A null page registers the words without any page reference.
     */
    void regist(EdbDatum datum, ErdPerson page) {
        EdbTuple tuple= null;

        if (datum.eidIsValid()) {
            tuple= ErdCommon.erdMgr.getEDB().getTuple(datum);
            if (tuple==null) return;
            tuple.mapping();
            WordItem wi= registWord(tuple, true, MAX_LAYERs);
            if (wi!=null && page!=null)
                wi.ca_page.add(page.person.eid(),page);
            wi= registWord(tuple, false, MAX_LAYERs);
            if (wi!=null && page!=null)
                wi.ca_page.add(page.person.eid(),page);

        } else {
            String en= datum.getEnglish();
            String ja= datum.getJapanese();
            String pr= datum.getPronounce();
            if (ja!=null && en!=null && ja.equalsIgnoreCase(en)) {
                ja= null;
            }
            if (!TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsAscii(ja)) {
                en= ja; ja= null;
            }

            // Japanese
            if (TextUtility.textIsValid(ja)) {
                WordItem wi= new WordItem();

                if (tuple!=null) wi.isRegistered= true;

                wi.word= ja;
                wi.pr= pr;
                wi.makeOrder(true);

                // A free-text word that comes with a reading is also recorded in ErdDict's user
                // dictionary.
                if (tuple==null && TextUtility.textIsValid(wi.pr)) {
                    ErdDict.register(wi.word, wi.pr, ErdDict.DICT_USER);
                }

                // Pages go onto the merged item returned here, not onto the new object.
                wi= registWord(wi,true);

                if (page!=null)
                    wi.ca_page.add(page.person.eid(),page);

                if (tuple!=null && !wi.isSub) {
                    for (EdbDatum sup : tuple.iterable("@.super")) {
                        if (registSubWord(sup, true, wi, MAX_LAYERs)) {
                            wi.isSub= true;
                        }
                    }
                }
            }

            // English
            if (TextUtility.textIsValid(en)) {
                WordItem wi= new WordItem();

                if (tuple!=null) wi.isRegistered= true;

                wi.word= en;
                wi.makeOrder(false);

                wi= registWord(wi,false);

                if (page!=null)
                    wi.ca_page.add(page.person.eid(),page);

                if (tuple!=null && !wi.isSub) {
                    for (EdbDatum sup : tuple.iterable("@.super")) {
                        if (registSubWord(sup, false, wi, MAX_LAYERs)) {
                            wi.isSub= true;
                        }
                    }
                }
            }
        }
    }

    /**
     * LaTeX macro names opening each entry; the first marks words from the database, which the
     * HTML also shows in bold.
     */
    protected String TeX_WORDINDEX= "\\WORDINDEX";
    protected String TeX_WordIndex= "\\WordIndex";

    /**
     * Writes the whole index page for one language. With an organization, its title, additions and
     * menu precede a heading and a bar of caption letters; without one, a header table holds the
     * title, the same caption letters and the language button. Each caption letter links to the
     * toHex08 id of its code point, which the row writer puts on the matching caption row;
     * print_all is passed on to decide whether captions without words get rows of their own.
     */
    protected void erd_word_index_page(
	ErdPage page, boolean japanese, boolean print_all,
	ErdOrganization org) {

        EdbPrint ep_html= page.getHTML(japanese);
        EdbPrint ep_tex= page.getLaTeX(japanese);
        ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());

        page.begin(japanese);
        page.menu(japanese, false);

	if (org!=null) {
            ep_html.print(org.createPageTitle(page, japanese));
            org.makePageBodyAdditional(page,japanese);
            ep_html.print(org.createPageMenu(page,japanese));

            ep_html.print(EdbDoc.createHeading(2,page.getSubTitle(japanese)));
            ep_html.puts("<div class=\"contents\">\n");

            EdbDoc.Container div= new EdbDoc.Container(EdbDoc.CT.Division,
                                                       HTML.Attr.Class_contents,
                                                       EdbDoc.TextWeight.Bold,
                                                       EdbDoc.TextSize.p200);
            int[] cap_index0= (japanese ?
                               "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093".codePoints().toArray() :
                               "ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray());
            int[] cap_index1= (japanese ?
                               TextUtility.textHiraganaToKatakana("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093").codePoints().toArray() :
                               cap_index0);
            int cap_max= cap_index0.length;
            // One link per caption letter; onclick replaces top.location with the anchor so the
            // jump happens in the topmost window, and returns false to cancel the plain link.
            for (int i=0; i<cap_max; i++) {
                int u= cap_index0[i];
                div.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
                        linkTo("#"+ErdCommon.toHex08(u),
                               HTML.Attr.v_onclick("top.location.replace('#"+
                                                   ErdCommon.toHex08(u)+"'); return false;")),
                        EdbDoc.RawText.NewLine);
            }
            ep_html.print(div);

	} else {
            // The upper block refers to the page's own EID, falling back to the top organization
            // when the page has no valid EID.
            ep_html.print(ErdOrganization.erd_organization_create_upper(
                              ep_html, page,
                              (page.eid().isValid() ?
                               page.eid() : ErdCommon.erdMgr.getTopOrganization()))
                          .enclosedBy(EdbDoc.CT.Block, EdbDoc.TextWeight.Bold));

            // header
            EdbDoc.Container row= EdbDoc.createTableRow();

            row.add(EdbDoc.createCell(EdbDoc.createHeading(1, page.getTitle(japanese)),
                                      new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap}));

            EdbDoc.Container cell= EdbDoc.createCell(
                new EdbDoc.AttributeSpi[]{HTML.Attr.Width_p100,
                                          new HTML.Style("padding-left","20px"),
                                          new HTML.Style("padding-right","20px"),
                                          EdbDoc.TextWeight.Bold});

            int[] cap_index0= (japanese ?
                               "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093".codePoints().toArray() :
                               "ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray());
            int[] cap_index1= (japanese ?
                               TextUtility.textHiraganaToKatakana("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093").codePoints().toArray() :
                               cap_index0);
            int cap_max= cap_index0.length;
            for (int i=0; i<cap_max; i++) {
                int u= cap_index0[i];
                cell.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
                         linkTo("#"+ErdCommon.toHex08(u),
                                HTML.Attr.v_onclick("top.location.replace('#"+
                                                    ErdCommon.toHex08(u)+"'); return false;"),
                                EdbDoc.TextSize.p200),
                         EdbDoc.RawText.NewLine);
            }
            row.add(cell);

            row.add(EdbDoc.createCell(page.createLanguageButton(japanese)));

            ep_html.print(row.enclosedBy(EdbDoc.CT.Table,
                                         HTML.Style.Border_none)
                          .enclosedBy(EdbDoc.CT.Division,
                                      ErdCommon.HTML_id_header));

            if (org!=null) {
                org.makePageBodyAdditional(page,japanese);
                ep_html.print(org.createPageMenu(page,japanese));
            }
            ep_html.puts("<div class=\"contents\">\n");
        }

        ep_html.puts("<table border=\"0\" width=\"100%\">\n");

        Map<String,WordItem> ht_word= (japanese ? m_word_ja : m_word_en);

        // Every item gets a fresh id "w-1", "w-2", ... in map iteration order before any row is
        // written, so mapto links to later rows already have a target.
        int anc= 0;
        for (WordItem wi : ht_word.values()) {
            wi.anchor= "w-"+(++anc);
        }

        // Rows start at layer 0 with an empty background; the row writer picks colors from there.
        erd_word_index_page_sub(page, ht_word, japanese, 0, "", print_all);

        ep_html.puts("</table>\n");
        ep_html.puts("</div>\n");

        page.end(japanese);
    }

    /**
     * Writes the rows for one map of items in sorted order and calls itself for each item's sub
     * terms one layer deeper. Caption rows are handled only at layer 0, where cap_idx walks the
     * caption list once, in step with the sorted words.
     */
    private void erd_word_index_page_sub(
        ErdPage page, Map<String,WordItem> ht_word, boolean japanese, int layer, String bgc, boolean print_all) {
        EdbPrint ep_html= page.getHTML(japanese);
        EdbPrint ep_tex= page.getLaTeX(japanese);

        // Past MAX_LAYERs the words are listed on standard error and nothing is written, which
        // bounds recursion through nested sub-term maps.
        if (layer>MAX_LAYERs) {
            System.err.println("WordIndex.erd_word_index_page_sub: "+
                               "number of layers is exceeded.");
            for (WordItem wi : ht_word.values()) {
                System.err.println(wi.word);
            }
            return;
        }

        // caption letters: A-Z, or the kana rows (hiragana shown, katakana compared)
        int[] cap_index0;
        // cap_index0 holds the letters shown; cap_index1 holds the characters compared with the
        // first character of each order key, which for Japanese is the same string passed through
        // textHiraganaToKatakana.
        int[] cap_index1;
        if (japanese) {
            cap_index0= "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093".codePoints().toArray();
            cap_index1= TextUtility.textHiraganaToKatakana("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093").codePoints().toArray();
        } else {
            cap_index0= "ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
            cap_index1= cap_index0;
        }
        int cap_max= cap_index0.length;

        // Returning here also matters for toArray below: with an empty map, toArray(new
        // WordItem[1]) would return its one-slot array holding null.
        if (ht_word.isEmpty()) return;

        WordItem[] words= ht_word.values().toArray(new WordItem[1]);

        // synthesize pronunciations for words without one
        if (japanese) {
            // Readings are synthesized on each call for items still lacking pr; only order and
            // pr_synth change, so an item met again in a sub map is recomputed.
            for (WordItem wi : words) {
                String pr= null;
                if (!TextUtility.textIsValid(wi.pr)) {
                    pr= ErdDict.JapaneseToPronounce(wi.word);
                    if (pr!=null) {
                        wi.order=TextUtility.textToPronounceOrder(pr);
                        wi.pr_synth= true;
                    }
                }
            }
        }
        // sort
        Arrays.sort(words,(japanese ? 
			   new Comparator<WordItem>() {
			       // Japanese ties in order are broken by the word; English ties keep their map
			       // order because Arrays.sort on objects is stable.
			       public int compare(WordItem wi1, WordItem wi2) {
				   int cmp= wi1.order.compareTo(wi2.order);
				   if (cmp!=0) return cmp;
				   return wi1.word.compareTo(wi2.word);
			       }
			       public boolean equals(Object o) {
				   return false;
			       }
			   } :
			   new Comparator<WordItem>() {
			       public int compare(WordItem wi1, WordItem wi2) {
				   return wi1.order.compareTo(wi2.order);
			       }
			       public boolean equals(Object o) {
				   return false;
			       }
			   }
			));
        // cap_idx is the index of the last caption emitted, -1 before the first.
        int u, cap_idx= -1;
        char new_cap;

	if (layer==0) {
	    // Words sorted before every caption use this color: cap_idx is -1 and -1 % 2 is -1 in
	    // Java, so "#e0ffd0".
	    bgc= (cap_idx % 2)!=0 ? "#e0ffd0" : "#e0e0ff";
	}

        for (WordItem wi: words) {

	    if (layer==0) {
		// An empty key gives '\0', which no caption is at or below, so such words print above the
		// first caption row; a key beginning with "1" does the same because '1' sorts before 'A'.
		new_cap= (wi.order.length()>0 ? wi.order.charAt(0) : '\0');
		// A top-layer word whose key starts with a character that is neither ASCII nor katakana is
		// left out of the page altogether.
		if (new_cap!='\0' &&
		    !TextUtility.textIsAscii(new_cap) &&
		    !TextUtility.textIsKatakana(new_cap)) continue;

		// Captions advance when the word's first character passes the current one. Without
		// print_all, captions strictly below it are gathered into one row, each letter keeping its
		// id; then each caption up to and including the character gets a full row with a
		// return-to-top text. With words APPLE and CELL: APPLE writes row A (cap_idx 0); CELL
		// gathers B and writes row C (cap_idx 2).
		if (cap_idx<0 || cap_index1[cap_idx]<new_cap) {
		    // captions skipped over are gathered into one row
		    if (!print_all && cap_idx+1<cap_max &&
			cap_index1[cap_idx+1]<new_cap) {
			EdbDoc.Container c= EdbDoc.createCell
			    (1,2,new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left});
			while (cap_idx+1<cap_max && cap_index1[cap_idx+1]<new_cap) {
			    u= cap_index0[++cap_idx];
			    c.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
				  add(ErdCommon.HTML_class_cap,
				      HTML.Attr.v_id(ErdCommon.toHex08(u))));
			    // The LaTeX side gets one \CAPTION per letter whether gathered or not.
			    ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),
					 new EdbDoc.Text(String.valueOf(Character.toChars(u))),
					 new EdbDoc.RawText("}%\n"));
			}
			ep_html.print(c.enclosedBy(EdbDoc.CT.TableRow,
						   EdbDoc.TextAlign.Left,
						   EdbDoc.TextAlign.Top));
		    }
		    while (cap_idx+1<cap_max && cap_index1[cap_idx+1]<=new_cap) {
			u= cap_index0[++cap_idx];
			// Bands alternate by caption index parity, and each word row takes the band of the
			// caption above it.
			bgc= (cap_idx % 2)!=0 ? "#e0ffd0" : "#e0e0ff";
			ep_html.print
			    (EdbDoc.createTableRow
			     (EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).
			     add(EdbDoc.createCell(EdbDoc.TextAlign.Left).
				 bgc(bgc).
				 add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
				     add(ErdCommon.HTML_class_cap,
					 HTML.Attr.v_id(ErdCommon.toHex08(u))),
				     ErdCommon.BILINGUAL(japanese,
							 ErdCommon.ERD_RtnTOP_ja,
							 ErdCommon.ERD_RtnTOP_en)
				     ),
				 EdbDoc.BlankCell));
			ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),
				     new EdbDoc.Text(String.valueOf(Character.toChars(u))),
				     new EdbDoc.RawText("}%\n"));
		    }
		}
	    }

	    if (wi.isEmpty()) continue;

            // In the special edition, top-layer rows omit sub terms; they appear only nested under
            // their super terms.
            if (ErdCommon.erd_specialEdition &&
                layer==0 && wi.isSub) continue;

            if (!TextUtility.textIsValid(wi.word)) continue;
            if (wi.isEmpty()) continue;
            
	    // A word redirected to another word with text gets one cell spanning two columns that
	    // links to that word's anchor, and no person list.
	    boolean maptoOtherWord=
                (wi.mapto!=null && TextUtility.textIsValid(wi.mapto.word));

            EdbDoc.Container row= EdbDoc.createTableRow
		(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).bgc(bgc);
            EdbDoc.Container cell= EdbDoc.createCell
                (1,(maptoOtherWord ? 2 : 1),new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left});

            // Registered words open with \WORDINDEX and bold HTML text, others with \WordIndex;
            // every entry is closed in the form {word}{references}.
            if (wi.isRegistered) {
                ep_tex.print(new EdbDoc.RawText(TeX_WORDINDEX+"{"));
                cell.add(EdbDoc.TextWeight.Bold);
            } else {
                ep_tex.print(new EdbDoc.RawText(TeX_WordIndex+"{"));
            }

	    // indent by layer
	    for (int i=0; i<layer; i++) {
		ep_tex.print(new EdbDoc.RawText("\\ \\ \\ "));
		// Each layer indents by three TeX spaces and four non-breaking spaces.
		cell.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace,HTML.RawText.NBSpace,HTML.RawText.NBSpace);
	    }

	    // Nested rows get a marker and no id, so in-page links always land on an item's top-layer
	    // row.
	    if (layer>0) {
		ep_tex.print(new EdbDoc.RawText("$\\triangleright$"));
		cell.add(new EdbDoc.Text("\u226b "));
	    }
	    ep_tex.print(new EdbDoc.Text(wi.word));
	    if (layer>0) {
		cell.add(new EdbDoc.Text(wi.word));
	    } else {
		cell.add(new EdbDoc.Text(wi.word).
			 add(HTML.Attr.v_id(wi.anchor)));
	    }

	    // link to the mapped word
	    if (maptoOtherWord) {
		cell.
		    add(new EdbDoc.Text(" (\u2192 "),
			new EdbDoc.Text(wi.mapto.word).
			linkTo("#"+wi.mapto.anchor),
			new EdbDoc.Text(")"));
		ep_tex.print(new EdbDoc.Text(" (\u2192 "+wi.mapto.word+")"));
	    }
	    ep_tex.puts("}{");

	    // list the persons using this word
	    if (!maptoOtherWord) {
		row.add(cell);
		cell= EdbDoc.createCell(HTML.Attr.v_width("60%"));
		int nperson= 0;
		// Persons follow the manager's person order for this language and are looked up in the
		// item's catalogue, so the listing does not depend on when pages were added; a slash
		// separates them and each link is kept unbroken.
		for (EdbEID eid : ErdCommon.erdMgr.getPersonOrder(japanese)) {
		    ErdPerson ppage= (ErdPerson)wi.ca_page.lookup(eid);
		    if (ppage==null) continue;

		    if (nperson>0) {
			cell.add(EdbDoc.Text.Space,HTML.RawText.NBSpace,
				 new HTML.Text("/"),HTML.RawText.NBSpace,EdbDoc.Text.Space);
		    }
		    cell.add(ppage.
			     linktoPage(page,32,japanese,EdbEID.NULL).
			     enclosedBy(EdbDoc.CT.Block,EdbDoc.Attribute.NoWrap));
		    // The LaTeX entry refers to each person by EID only.
		    ep_tex.print(new EdbDoc.RawText("\\REFERENCE{"+
						    ppage.person.eid()+
						    "}"));
		    ++nperson;
		}
	    }

            row.add(cell);
            ep_html.print(row);

            ep_tex.puts("}%\n");

            // sub items
            if (wi.hasSubItem()) {
                // Sub terms follow their super term directly, one layer deeper and in its band
                // color; print_all does not matter there since captions are handled only at layer
                // 0.
                erd_word_index_page_sub(page,wi.m_subitem,japanese,layer+1,bgc,false);
            }
	}

	// remaining captions
	if (layer==0 && print_all) {
	    // With print_all, every caption after the last word gets its own row with a return-to-top
	    // text, so all caption links have targets.
	    while (cap_idx+1<cap_max) {
		u= cap_index0[++cap_idx];
		bgc= (cap_idx % 2)!=0 ? "#e0ffd0" : "#e0e0ff";
		ep_html.print
		    (EdbDoc.createTableRow
		     (EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top).
		     add(EdbDoc.createCell(EdbDoc.TextAlign.Left).
			 bgc(bgc).
			 add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
			     add(ErdCommon.HTML_class_cap,
				 HTML.Attr.v_id(ErdCommon.toHex08(u))),
			     ErdCommon.BILINGUAL(japanese,
						 ErdCommon.ERD_RtnTOP_ja,
						 ErdCommon.ERD_RtnTOP_en)
			     ),
			 EdbDoc.BlankCell));
		ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),
			     new EdbDoc.Text(String.valueOf(Character.toChars(u))),
			     new EdbDoc.RawText("}%\n"));
	    }

	} else if (layer==0 && cap_idx+1<cap_max) {
	    // Otherwise the trailing captions are gathered into one row that still carries their ids,
	    // keeping the caption links valid in little space.
	    EdbDoc.Container c= EdbDoc.createCell
		(1,2,new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left});
	    while (cap_idx+1<cap_max) {
		u= cap_index0[++cap_idx];
		c.add(new EdbDoc.Text(String.valueOf(Character.toChars(u))).
		      add(ErdCommon.HTML_class_cap,
			  HTML.Attr.v_id(ErdCommon.toHex08(u))));
		ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),
			     new EdbDoc.Text(String.valueOf(Character.toChars(u))),
			     new EdbDoc.RawText("}%\n"));
	    }
	    ep_html.print(c.enclosedBy(EdbDoc.CT.TableRow,
				       EdbDoc.TextAlign.Left,
				       EdbDoc.TextAlign.Top));
	}
    }
}
