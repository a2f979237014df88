/*
 * Wraps one ASJC subject dictionary, which is either a whole document or an entry of the
 * subject-list document, and reads its abbreviation, name and the identifiers of its areas. The
 * identifier comes from the dictionary's own ID reference when it is present and converts;
 * otherwise it comes from the caller. A null dictionary is allowed, and every getter then returns
 * its default or an empty list.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * Scopus の ASJC の分野(Subject，2桁のコード)．文書(または分野の一覧の辞書の要素)は「ID」(参照)，
 * 「Abbreviation」(略称)，「Name」(名称)と，その細目(ASJCSubjectArea)の参照の並び「Area」を持つ．
 */
public class ASJCSubject {
	/** 分野の一覧の文書．中身はコードごとの分野の辞書． */
	public static final UTLFId ID_SubjectList = new UTLFId("list=ASJC", Scopus.SystemId);

	private final UDict dict;
	private final UTLFId id;

	/** id は中身に「ID」が無いときの識別子． */
	public ASJCSubject(UTLF utlf, UTLFId id) {
		this(utlf != null ? utlf.getContentDict() : null, id);
	}

	public ASJCSubject(UDict dict, UTLFId id) {
		this.dict = dict;
		// The ID reference wins over the passed id; if it cannot become a UTLFId, the error is
		// printed and the passed id is kept.
		UReference ur = dict != null ? dict.getObject(UReference.class, new UPath("ID")) : null;
		UTLFId id1 = id;
		if(ur != null) {
			try {
				id1 = ur.toUTLFId();
			} catch(UTLFException ex) {
				System.err.println(ex);
			}
		}
		this.id = id1;
	}

	public UTLFId getId() {
		return id;
	}

	/** 略称．無ければ defaultValue． */
	public String getAbbreviation(String defaultValue) {
		return dict != null ? dict.getText("Abbreviation", defaultValue) : defaultValue;
	}

	/** 名称．無ければ defaultValue． */
	public String getName(String defaultValue) {
		return dict != null ? dict.getText("Name", defaultValue) : defaultValue;
	}

	/** 細目の識別子． */
	public List<UTLFId> getAreaIds() {
		List<UTLFId> l_ids = new ArrayList<>();
		if(dict == null) return l_ids;
		// Each reference that fails to convert is printed and skipped, so the list may be shorter
		// than the Area sequence.
		for(UReference ur : dict.getObjectList(UReference.class, "Area")) {
			try {
				l_ids.add(ur.toUTLFId());
			} catch(UTLFException ex) {
				System.err.println(ex);
			}
		}
		return l_ids;
	}
}
