/*
 * Builds table conditions from column conditions and logic nodes, and checks the query string
 * makeEGCondition writes for the gate.
 */
package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The search conditions that the programs send to the EDB gate, as EdbCondition writes them. */
class EdbConditionTest {
	private final EDB edb = new EDB();

	@Test
	void tableConditionJoinsColumnConditionsUnderTheirLogic() {
		EdbCatalogue kinds = new EdbCatalogue(edb);
		kinds.add(20001);
		kinds.add(20002);
		EdbCondition or = EdbCondition.applyLogic(edb, EdbCondition.LOGIC_OR, new EdbCondition[] {
			EdbColumnCondition.createCondition(edb, "@.affiliation", new EdbEID(10992)),
			EdbColumnCondition.createRegexCondition(edb, "@.name.english", "Sato"),
		});
		EdbCondition not = EdbCondition.applyLogic(edb, EdbCondition.LOGIC_NOT,
			EdbColumnCondition.createCondition(edb, EdbCondition.SpecialColumn_OWN, new EdbEID(10001), false));
		EdbTableCondition tcon = new EdbTableCondition(edb, "person", new EdbCondition[] {
			or, not, EdbColumnCondition.createCondition(edb, "@.kind", kinds),
		});
		// EIDs are written as \E{...} and, for the OWN column with false, as \e{...}; a regex as
		// ~"..."; a catalogue as a braced list; the parts are separated by spaces.
		assertEquals("person.{OR{@.affiliation=\\E{10992} @.name.english~\"Sato\"} NOT{OWN=\\e{10001}}"
			+ " @.kind={\\E{20001} \\E{20002}}}", tcon.makeEGCondition());
	}

	@Test
	void emptyPartsAreLeftOut() {
		// A catalogue with no entries makes a condition that is left out, as is the null entry;
		// the integer year is written quoted.
		EdbColumnCondition noValue = EdbColumnCondition.createCondition(edb, "@.kind", new EdbCatalogue(edb));
		EdbTableCondition tcon = new EdbTableCondition(edb, "article",
			new EdbCondition[] { noValue, null, EdbColumnCondition.createCondition(edb, "@.year", 2024) });
		assertEquals("article.{@.year=\"2024\"}", tcon.makeEGCondition());
	}
}
