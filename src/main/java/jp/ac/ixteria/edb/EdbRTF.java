/*
 * Reads an RTF file through Swing's RTFEditorKit into a styled document and returns its plain text
 * split into lines.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTFファイルの読み込み
 */
public class EdbRTF {
	/**
	 * RTFファイルのテキストを行ごとに読み出す
	 * @param file RTFファイル
	 * @return 行のリスト (読めなければ空)
	 */
	public static ArrayList<String> readRTF(File file) {
		ArrayList<String> lines = new ArrayList<String>();
		DefaultStyledDocument doc = new DefaultStyledDocument();
		try (InputStream is = new FileInputStream(file)) {
			new RTFEditorKit().read(is, doc, 0);
			// The -1 limit keeps trailing empty strings, so text ending in a newline yields an
			// empty last line.
			for (String s : doc.getText(0, doc.getLength()).split("\n", -1)) lines.add(s);
		} catch (IOException | BadLocationException e) {
			// On a read failure nothing has been added, so the result falls through to the single
			// empty line below.
			System.err.println(e);
		}
		// 呼び出し側は先頭行を見るので，空でも1行は返す
		if (lines.isEmpty()) lines.add("");
		return lines;
	}
}
