/*
 * Parses a lookup definition into the XML name of a target table plus optional candidate
 * conditions, and uses them to check whether an EID belongs to that table and to build a search
 * condition from a tuple's values. The constructor splits the one-line form of the definition on
 * spaces: the first word is the target name and each later word becomes one candidate condition.
 * The EDB passed in is kept and asked for tables and tuples on every call, so results follow its
 * current contents.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;

/**
 * 検索語正規化情報 (maplookup): 値として参照できるタプルのテーブルと、その候補を絞る条件。
 * <p>定義の文字列は「テーブルのXML名」に続けて空白区切りで候補条件「カラム=@@1[パス]」を並べたもの。
 * 例: {@code organization}、{@code person @.affiliation=@@1.organization}
 */
public class EdbMaplookup extends EdbList<EdbMaplookup> {
	EDB edb;
	/** 定義の文字列 */
	String content;
	/** 参照先テーブルのXML名 */
	String mappingXN;
	/** 候補条件 */
	ArrayList<EdbCandidateCondition> candidates;

	public EdbMaplookup(EDB edb, String content) {
		this(edb, null, content);
	}

	public EdbMaplookup(EDB edb, EdbTable table, String content) {
		this.edb = edb;
		this.content = content;
		// Example: "person @.affiliation=@@1.organization" gives mappingXN "person" and one
		// candidate condition, while "organization" alone gives only the target name.
		String[] words = EdbText.makeOneLine(content).split(" ");
		mappingXN = words[0];
		for (int i = 1; i < words.length; i++) {
			// The list is created on the first condition word, so it stays null when none follow;
			// getCandidateConditions and makeTableCondition depend on that null.
			if (candidates == null) candidates = new ArrayList<EdbCandidateCondition>();
			candidates.add(new EdbCandidateCondition(edb, mappingXN, words[i]));
		}
	}

	/** 所有者として指定できる個人の検索語正規化情報 */
	public static EdbMaplookup createOwnerMaplookup(EDB edb) {
		// Only the person table's XML name is passed as the whole definition, so this lookup has
		// no candidate conditions.
		return new EdbMaplookup(edb, EdbTable.Person_XN);
	}

	/** 定義の文字列 */
	public String getContent() {
		return content;
	}

	/** 参照先のテーブル */
	public EdbTable getMappingTable() {
		return edb.getTable(mappingXN);
	}

	/** 候補条件の一覧、なければ null */
	public ArrayList<EdbCandidateCondition> getCandidateConditions() {
		return candidates;
	}

	/** 検索語正規化情報のいずれかがEIDを受け入れるか */
	public static boolean acceptableEID(EDB edb, ArrayList<EdbMaplookup> maps, int eid) {
		// A null list accepts nothing.
		if (maps != null) for (EdbMaplookup map : maps) if (map.acceptableEID(eid)) return true;
		return false;
	}

	/** EIDが参照先テーブルのタプルなら受け入れる */
	public boolean acceptableEID(int eid) {
		EdbTuple tuple = edb.getTuple(eid);
		// An EID with no tuple is rejected; otherwise the tuple's table XML name must equal the
		// target name exactly.
		return tuple != null && tuple.getXN().equals(mappingXN);
	}

	/** タプルの値から候補を絞る検索条件をつくる。条件をつくれなければ null */
	public EdbTableCondition makeTableCondition(EdbTuple tuple) {
		EdbTable mtable = getMappingTable();
		// Without a target table or any candidate conditions, null is returned instead of an
		// unrestricted condition.
		if (mtable == null || candidates == null) return null;
		EdbTableCondition tcon = new EdbTableCondition(mtable);
		for (EdbCandidateCondition ccon : candidates) {
			EdbColumnCondition cc = ccon.makeColumnCondition(mtable, tuple);
			// If any one condition cannot be built from this tuple, the whole result is null, so a
			// partly built condition is never returned.
			if (cc == null) return null;
			tcon.addCondition(cc);
		}
		return tcon;
	}

	/** XMLを出力する */
	public StringBuffer makeXML(int mode) {
		return EdbXML.makeStringElement(EdbTable.EN_MAPLOOKUP, mode, content);
	}
}
