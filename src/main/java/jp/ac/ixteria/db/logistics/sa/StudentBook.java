/*
 * Holds the key path for a student's name, reusing Person's Japanese-name path so the record is
 * read with the same key as other people.
 */
package jp.ac.ixteria.db.logistics.sa;

import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 学籍簿(学籍番号の文書)．氏名のほか「学籍番号」「所属/FACULTY」「所属/学生等区分」
 * 「入学/年月日」「出学/年月日」「出学/区分」「学位/…」を持つ．
 */
public class StudentBook {
	public static final UPath Path_Name = Person.Path_NameJa;
}
