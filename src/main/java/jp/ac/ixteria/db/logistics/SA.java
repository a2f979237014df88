/*
 * Declares the student affairs system id and a UTLF handler for student numbers made of ASCII
 * letters and digits after "SID=".
 */
package jp.ac.ixteria.db.logistics;

/**
 * 教務(SA)システム．
 */
public class SA {
	public static final String SystemId = "SA.jim.example";

	/** 学籍番号の扱い．学生の文書(学籍簿，sa.StudentBook)は UTLF リポジトリにある． */
	public static final Logistics.DefaultUTLFHandler idHandler_Student
		= new Logistics.DefaultUTLFHandler(SystemId, "SID=%s", "^SID=([0-9A-Za-z]+)$", null);
}
