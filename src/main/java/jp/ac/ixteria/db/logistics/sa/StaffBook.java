/*
 * Holds the key path for a staff member's Japanese name, shared with Person so staff and timetable
 * dictionaries are read alike.
 */
package jp.ac.ixteria.db.logistics.sa;

import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 教務システムの教職員の文書(時間割の担当教員の辞書も同じ形)．
 */
public class StaffBook {
	public static final UPath Path_NameJa = Person.Path_NameJa;
}
