/*
 * Holds the UPath locations of the Japanese, English and reading forms of the name in person
 * documents.
 */
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 人(学生・職員)の文書に共通の場所．
 */
public class Person {
	public static final UPath Path_NameJa = new UPath("氏名", "日本語");
	public static final UPath Path_NameEn = new UPath("氏名", "英語");
	/** 読み(ひらがな) */
	public static final UPath Path_NamePr = new UPath("氏名", "読み");
}
