/*
 * Declares the personnel system id and a UTLF handler for personnel numbers of the form "PID="
 * plus digits. PersonnelCode builds an id through that handler and can re-wrap the same local part
 * under PersonnelBook's handler.
 */
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * 人事(PA)システム．
 */
public class PA {
	/** 人事システムのシステムID(EvalSheetProcessor の ESPerson もこの名で個人番号を引く)． */
	public static final String SystemId = "PA.jim.tokushima-u.ac.jp";

	/** 個人番号の扱い．個人番号の文書(人事台帳)は UTLF リポジトリにある． */
	public static class PersonnelHandler extends Logistics.DefaultUTLFHandler {
		PersonnelHandler() {
			super(SystemId, "PID=%s", "^PID=([0-9]+)$", null);
		}

		/** 個人番号．人事システムの個人番号でなければ null． */
		public String getPersonnelNumber(UTLFId id) {
			return getLocalId(id, 1);
		}
	}

	public static final PersonnelHandler idHandler_Personnel = new PersonnelHandler();

	/** 個人番号． */
	public static class PersonnelCode extends Logistics.Id<PersonnelHandler> {
		public PersonnelCode(String pin) {
			super(idHandler_Personnel, idHandler_Personnel.localPart(new String[]{ pin }));
		}

		/** 人事台帳(PersonnelBook)としての識別子． */
		public Logistics.Id<PersonnelBook.BookHandler> createBookId() {
			// The local part is reused unchanged, so a personnel number and its book id carry the
			// same digits.
			return new Logistics.Id<>(PersonnelBook.idHandler, getLocalPart());
		}
	}
}
