/*
 * Base class for output engines. EdbDoc creates a subclass instance, binds it with
 * engineInitialize and then forwards each output request to an engine method. Subclasses write
 * back through the protected putc, puts, textPutc, textPuts, textPuts3 and append helpers, which
 * call into the bound EdbDoc so its prefix and character counting apply. The class also holds the
 * math-mode state that EdbDoc closes after outermost text output, plus default text forms for
 * dates, pages, money, e-mail and URLs. A default tree printer maps Content elements onto the
 * older begin and end hooks.
 */
package jp.ac.ixteria.edb;

import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

public abstract class EdbDocSpi {

    /**
     * EDBオブジェクト
     */
    protected EDB	edb;

    /**
     * EdbTextオブジェクト
     */
    protected EdbText	edbtext;

    /**
     * Set only by engineInitialize; every protected output helper calls through it, so none work
     * before initialization.
     */
    private EdbDoc	engineDoc;

    // engineGetDMLSet() の結果 (limitDMLの判定用)
    private Set<String>	dmlSet;

    // 現在のMathモード
    private int		math;

    /**
     * Mathモード解除状態。
     */
    protected static final int MATH_NONE = 0;
    /**
     * Mathモード内状態。暗黙のMathモード。
     */
    protected static final int MATH_IMPL = 1;
    /**
     * Mathモード内状態。明示的なMathモード。
     */
    protected static final int MATH_EXPL = 2;

    // 直前に処理した文字。
    /**
     * エンジン派生クラスからのみ変更参照。
     */
    protected char	lastc;

    /**
     * Called by EdbDoc after the output target is set. The DML set is computed once here, so an
     * engineGetDMLSet override must already work at this point, and later changes are not seen by
     * enginePrint.
     */
    void engineInitialize(EDB ec, EdbDoc doc)
    {
        edb = ec;
        // Reads edb.edbtext, so ec must not be null.
        edbtext = edb.edbtext;
        engineDoc = doc;
        dmlSet = engineGetDMLSet();
        math = MATH_NONE;
        // Only reset here: this class reads lastc in engineContainerEnd but never updates it, so
        // that newline check depends on the engine keeping it current.
        lastc = 0;
    }

    /**
     * engine派生クラスからのみ参照
     * @param c 出力文字
     * @return 出力された文字数
     */
    protected final int putc(char c) {
        // Goes back through EdbDoc.putc, which flushes a pending prefix and then calls enginePutc,
        // so calling putc from inside enginePutc recurses.
        return engineDoc.putc(c);
    }
    /**
     * engine派生クラスからのみ参照
     * @param s 出力文字列
     * @return 出力された文字数
     */
    protected final int puts(String s) {
        return engineDoc.puts(s);
    }
    /**
     * engine派生クラスからのみ参照
     * @param c 出力文字
     * @return 出力された文字数
     */
    protected final int textPutc(char c) {
        return engineDoc.textPutc(c);
    }
    /**
     * engine派生クラスからのみ参照
     * @param s 出力文字列
     * @return 出力された文字数
     */
    protected final int textPuts(String s) {
        return engineDoc.textPuts(s);
    }
    /**
     * engine派生クラスからのみ参照
     * @param l 出力文字列
     * @param s 出力文字列
     * @param r 出力文字列
     * @return 出力された文字数
     */
    protected final int textPuts3(String l, String s, String r) {
        return engineDoc.textPuts3(l, s, r);
    }
    /**
     * engine派生クラスからのみ参照
     */
    protected final int append(char c) {
        // Writes straight to the output target, past the prefix and the engine hooks; this is the
        // call that actually stores output.
        return engineDoc.append(c);
    }
    /**
     * engine派生クラスからのみ参照
     */
    protected final int append(String s) {
        return engineDoc.append(s);
    }

    /**
     * engine派生クラスからのみ参照: バイナリを出力するエンジンの出力先 (PrintStreamを指定したときだけ)
     */
    protected final OutputStream getOutputStream() {
        // Null when the document writes to a PrintWriter or a buffer.
        return engineDoc.getOutputStream();
    }

    /**
     * 数式処理status取得
     * @return 数式処理中ならtrue
     */
    protected boolean isMath() {
        return math != MATH_NONE;
    }
    /**
     * 数式処理status取得
     * @return MATH_IMPL状態ならtrue
     */
    protected boolean isMathImplicit() {
        return math == MATH_IMPL;
    }
    /**
     * 数式処理status取得
     * @return MATH_EXPL状態ならtrue
     */
    protected boolean isMathExplicit() {
        return math == MATH_EXPL;
    }
    /**
     * 数式処理status取得
     * @return mathモードstatus
     */
    protected int mathMode() {
        return math;
    }
    /**
     * 数式処理status登録
     * @param m mathモードstatus
     */
    protected void setMathMode(int m) {
        // Sets the state without calling engineMathEnter or engineMathLeave.
        math = m;
    }
    /**
     * 数式開始status登録
     * @param m mathモードstatus
     */
    protected void mathEnter(int m) {
        // The enter hook runs only when coming from MATH_NONE; switching between MATH_IMPL and
        // MATH_EXPL only changes the state.
        if (math == MATH_NONE) engineMathEnter();
        math = m;
    }
    /**
     * 数式終了status登録
     */
    protected void mathLeave() {
        // Does nothing outside math mode, so EdbDoc can call it after every outermost text output.
        if (math != MATH_NONE) {
            engineMathLeave();
            math = MATH_NONE;
        }
    }

    public abstract String engineGetDML();

    /**
     * このエンジンとして出力されるDMLの組 (limitDML/limitExceptDMLの判定に使う)。
     * 派生したエンジンは基のDMLに自分のDMLを加える。
     */
    public Set<String> engineGetDMLSet() {
        // Example: an engine whose engineGetDML returns "HTML" yields {"HTML"}; a subclass can add
        // names, so elements limited to any of them are printed.
        Set<String> s = new HashSet<String>();
        s.add(engineGetDML());
        return s;
    }
    public abstract void engineMathEnter();
    public abstract void engineMathLeave();
    public abstract void enginePutc(char c);
    public abstract void engineTextPutc(char c);
    public abstract void engineTextParse(char c, String s);
    public abstract void enginePutComment(String s);
    public abstract void enginePutSMGBegin();  // SMG状態へ
    public abstract void enginePutSMGDelimiter(boolean verbose);
    public abstract void enginePutSMGEnd();    // SMG状態解除
    public abstract void enginePutGMSBegin();  // GMS状態へ
    public abstract void enginePutGMSDelimiter(boolean verbose);
    public abstract void enginePutGMSEnd();    // GMS状態解除
    public abstract void enginePutAND();
    public abstract void enginePutDocumentHeader(String title);
    public abstract void enginePutDocumentTrailer();
    public abstract void engineListingBegin(boolean opt);
    public abstract void engineListingEnd(boolean opt);
    public abstract void engineListingItemBegin(String plain);
    public abstract void engineListingItemEnd(String plain);
    public abstract void engineColorBegin(int fgc);
    public abstract void engineColorEnd();
    public abstract void engineUnderlineBegin();
    public abstract void engineUnderlineEnd();
    public abstract void engineBoldBegin();
    public abstract void engineBoldEnd();
    public abstract void engineItalicBegin();
    public abstract void engineItalicEnd();
    public abstract void engineEOIBegin(int eid);
    public abstract void engineEOIEnd(int eid);

    // メールアドレス出力
    public void enginePutEMAIL(String email) {
        textPuts(email);
    }

    // URL出力
    public void enginePutURL(String url) {
        textPuts(url);
    }

    // 日時出力
    public void enginePutDATE(EdbDate date, int fmt) {
        textPuts(date.toText(fmt) );
    }

    // 二組日時出力
    public void enginePutDATE2(EdbDate[] date, int fmt) {
        EdbDate f = date[0];
        EdbDate t = date[1];
        // Nothing is written when neither date is usable or when the end lies before the start.
        if (!f.isUsable() && !t.isUsable() ) {
            return;
        } else if (t.toDate() < f.toDate() ) {
            return;
        }
        // These parts decide how much of the end date is repeated; the fmt codes are passed on to
        // EdbDate.toText.
        int y0 = f.year();
        int y1 = t.year();
        int m0 = f.month();
        int m1 = t.month();
        String s = "";
        switch(fmt) {
        case 4:
            // In each listed format an equal pair prints once, as the start date alone.
            if (f.equals(t) ) {
                s = f.toText(4);
            } else {
                if (f.isUsable()) s += y0;
                if (y0 != y1) s += "--";
                if (t.isUsable()) s += y1;
            }
            break;
        case 6:
            if (f.equals(t) ) {
                s = f.toText(6);
            } else {
                if (f.isUsable()) s += f.toText(y0 != y1 ? 6 : 2);
                s += "--";
                if (t.isUsable()) s += t.toText(6);
            }
            break;
        case 7:
            if (f.equals(t) ) {
                s = f.toText(7);
            } else {
                if (!t.isUsable() ) {
                    s = f.toText(7);
                    s += "--";
                } else {
                    if (f.isUsable()) s = f.toText(3);
                    s += "--";
                    s += t.toText(m0 != m1 ? 3 : 1);
                    s += ", " + t.toText(4);
                }
            }
            break;
        // Example: start and end years both 2020 but different dates give "2020年"; years 2019 and
        // 2020 with a usable end give "2019〜" followed by the end date's own text.
        case 12:
            if (f.equals(t) ) {
                s = f.toText(12);
            } else {
                if (f.isUsable()) s += y0;
                if (y0 == y1) {
                    s += "年";
                } else if (t.isUsable()) {
                    s += "〜" + t.toText(12);
                } else {
                    s += "年〜";
                }
            }
            break;
        case 14:
            if (f.equals(t) ) {
                s = f.toText(14);
            } else {
                if (f.isUsable()) s += f.toText(14);
                s += "〜";
                if (f.isUsable()) s += t.toText(y0 != y1 ? 14 : 10);
            }
            break;
        case 15:
            if (f.equals(t) ) {
                s = f.toText(15);
            } else {
                if (f.isUsable()) s += f.toText(15);
                s += "〜";
                if (f.isUsable()) {
                    if (y0 != y1) {
                        s += t.toText(15);
                    } else if (m0 != m1) {
                        s += t.toText(11);
                    } else {
                        s += t.toText(9);
                    }
                }
            }
            break;
        default:
            // Unlisted formats fall back to both toString forms joined by a hyphen.
            s = f.toString() + "-" + t.toString();
        };
        textPuts(s);
    }

    /**
     * ページ番号出力。
     * @param page ページ番号 [0]:開始 [1]:終了
     * @param latin TrueラテンFalse日本語
     */
    public void enginePutPageNumber(String[] page, boolean latin) {
        // Example: latin with ["3","7"] gives "pp.3--7" and with ["5","5"] gives "p.5"; otherwise
        // ["3","7"] gives "3〜7頁". Prefixes and suffixes go through puts as markup, and page
        // strings through textPuts.
        if (latin) {
            if (page[0].equals(page[1]) ) {
                textPuts3("p.", page[0], "");
            } else {
                textPuts3("pp.", page[0], "--");
                textPuts(page[1]);
            }
        } else {
            if (page[0].equals(page[1]) ) {
                textPuts3("", page[0], "頁");
            } else {
                textPuts( page[0] );
                textPuts3("〜", page[1], "頁");
            }
        }
    }

    /**
     * 金額出力。
     * @param amount 金額(×千円)
     * @param latin TrueラテンFalse日本語
     */
    public void enginePutMONETARY(double amount, boolean latin) {
        // NumberFormat.getInstance follows the default locale, and the fraction is fixed at one
        // digit. Example: 1234.5 gives "1,234,500.0JYEN" in the latin form and "1,234.5×千円"
        // otherwise, with the comma grouping taken from the locale.
        NumberFormat	nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        if (latin) {
            textPuts(nf.format(amount * 1000) + "JYEN");
        } else {
            textPuts(nf.format(amount) + "×千円");
        }
    }

    //------------------------------------------------------------------------
    //  文書ツリーの出力 (EdbDoc.print)
    //  既定では旧来の出力メソッド(engineBoldBegin, engineListingBegin ...)で描く。
    //  エンジンは要素の種類ごとに engineContainerBegin/End, engineTextPrint を，
    //  全体を自分で扱うなら enginePrint を上書きする。
    //------------------------------------------------------------------------

    // 行内のセルの番号
    private int cellIndex;

    /**
     * 文書要素出力。
     * @param con 文書要素 (nullとこのDMLで出力しない要素は飛ばす)
     */
    public void enginePrint(EdbDoc.Content con) {
        // Skipping here drops the whole subtree, children included; elements that are neither
        // Container nor Text are ignored.
        if (con == null || !con.isToBePrinted(dmlSet)) return;
        if (con instanceof EdbDoc.Container) {
            EdbDoc.Container c = (EdbDoc.Container)con;
            // Begin, then each child recursively, then end, so structure and decorations nest in
            // tree order.
            engineContainerBegin(c);
            for (EdbDoc.Content x : c.getContents()) {
                enginePrint(x);
            }
            engineContainerEnd(c);
        } else if (con instanceof EdbDoc.Text) {
            engineTextPrint((EdbDoc.Text)con);
        }
    }

    /**
     * 文字列要素出力。RawTextはそのまま，Textはテキスト文字として出力する。
     */
    public void engineTextPrint(EdbDoc.Text text) {
        engineDecorationBegin(text);
        if (text instanceof EdbDoc.RawText) {
            // RawText is written as markup without escape parsing; other Text goes through
            // textPuts, which parses backslash escapes and closes math mode afterwards.
            puts(text.getText().toString());
        } else {
            textPuts(text.getText().toString());
        }
        engineDecorationEnd(text);
    }

    /**
     * 要素の開始。
     */
    public void engineContainerBegin(EdbDoc.Container con) {
        EdbDoc.CT type = con.getType();
        if (type == EdbDoc.CT.NewLine) {
            puts("\n");
        } else if (type == EdbDoc.CT.TableRow) {
            // One counter per engine, reset at the start of each TableRow.
            cellIndex = 0;
        } else if (type == EdbDoc.CT.Cell) {
            // A tab goes before every cell but the first in its row; three cells print "a\tb\tc".
            if (cellIndex++ > 0) puts("\t");
        } else if (type == EdbDoc.CT.UnorderedList) {
            // Only unordered lists map onto the listing hooks; DefinitionList and its parts get no
            // listing code here.
            engineListingBegin(false);
        } else if (type == EdbDoc.CT.ListItem) {
            engineListingItemBegin(null);
        }
        // Decorations start after the structural code, so they open inside it, and
        // engineContainerEnd closes them before the structural end.
        engineDecorationBegin(con);
    }

    /**
     * 要素の終了。ブロック要素の後は改行する。
     */
    public void engineContainerEnd(EdbDoc.Container con) {
        engineDecorationEnd(con);
        EdbDoc.CT type = con.getType();
        if (type == EdbDoc.CT.UnorderedList) {
            engineListingEnd(false);
        } else if (type == EdbDoc.CT.ListItem) {
            engineListingItemEnd(null);
        } else if (type == EdbDoc.CT.Division || type == EdbDoc.CT.Paragraph || type == EdbDoc.CT.Heading
                   || type == EdbDoc.CT.TableTitle || type == EdbDoc.CT.TableRow
                   || type == EdbDoc.CT.DefinitionTerm || type == EdbDoc.CT.DefinitionDescription) {
            // Block kinds end with one line break, skipped when lastc shows the last character was
            // already a newline.
            if (lastc != '\n') puts("\n");
        }
    }

    /**
     * 文字の飾りの開始 (太字・斜体・下線・文字色)。
     */
    public void engineDecorationBegin(EdbDoc.Content con) {
        String fgc = con.getFGC();
        // Only "#" plus exactly six hex digits starts a colour; colour names and the background
        // colour are ignored here. Example: "#0000ff" passes 255.
        if (fgc != null && fgc.matches("#[0-9a-fA-F]{6}")) engineColorBegin(Integer.parseInt(fgc.substring(1), 16));
        if (con.hasAttribute(EdbDoc.TextWeight.Bold)) engineBoldBegin();
        if (con.hasAttribute(EdbDoc.TextShape.Italic)) engineItalicBegin();
        if (con.hasAttribute(EdbDoc.TextDecoration.Underline)) engineUnderlineBegin();
    }

    /**
     * 文字の飾りの終了。
     */
    public void engineDecorationEnd(EdbDoc.Content con) {
        // Closes in the reverse order of engineDecorationBegin so the markup nests, and the same
        // regex test keeps colour begin and end paired.
        if (con.hasAttribute(EdbDoc.TextDecoration.Underline)) engineUnderlineEnd();
        if (con.hasAttribute(EdbDoc.TextShape.Italic)) engineItalicEnd();
        if (con.hasAttribute(EdbDoc.TextWeight.Bold)) engineBoldEnd();
        String fgc = con.getFGC();
        if (fgc != null && fgc.matches("#[0-9a-fA-F]{6}")) engineColorEnd();
    }

}
