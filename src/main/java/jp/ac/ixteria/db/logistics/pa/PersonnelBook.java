/*
 * Gives typed access to a personnel record. The nested handler maps identifiers of the form
 * PID=<digits> in the personnel system to documents, and wraps each resolved document in a
 * PersonnelBook. That book's dictionary is then read with the path constants declared here.
 */
package jp.ac.ixteria.db.logistics.pa;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.Person;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 人事台帳．個人番号の文書の中身で，職員番号，職名，所属，任免区分などと，次の場所のものを持つ．
 * 履歴は「期間/BEGIN」「期間/END」(日付)と「所属」「職名」の辞書の並び，学位は「名称」「授与機関」
 * 「年月日」の辞書の並び．
 */
public class PersonnelBook {
	/**
	 * Shares the Japanese-name path with Person, so names are read from the same key across
	 * systems.
	 */
	public static final UPath Path_Name = Person.Path_NameJa;
	/** 読み(ひらがな) */
	public static final UPath Path_NamePr = Person.Path_NamePr;
	public static final UPath Path_OldName = new UPath("旧姓");
	public static final UPath Path_Birthdate = new UPath("生年月日");
	public static final UPath Path_Sex = new UPath("性別");
	public static final UPath Path_History = new UPath("履歴");
	public static final UPath Path_Degree = new UPath("学位");

	/** 人事台帳の識別子(個人番号と同じ局所部)の扱い．文書を PersonnelBook にする． */
	public static class BookHandler extends Logistics.DefaultUTLFHandler {
		/**
		 * The format and the pattern are inverses: local id 123 becomes "PID=123", and the
		 * pattern's group takes 123 back; only digits match.
		 */
		BookHandler() {
			super(PA.SystemId, "PID=%s", "^PID=([0-9]+)$", null);
		}

		/**
		 * Called by the handler when a document is resolved, so each lookup through idHandler
		 * yields a PersonnelBook rather than the raw UTLF.
		 */
		@Override
		protected Object createUTLFHandler(UTLF utlf, UTLFId id) {
			return new PersonnelBook(utlf);
		}
	}

	public static final BookHandler idHandler = new BookHandler();

	private final UDict dict;

	PersonnelBook(UTLF utlf) {
		dict = utlf.getContentDict();
	}

	/** 台帳の中身．無ければ null． */
	public UDict getDict() {
		return dict;
	}
}
