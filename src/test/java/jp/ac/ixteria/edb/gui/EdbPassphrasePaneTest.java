/*
 * Checks that starting an edit in a passphrase pane leaves no Enter or Tab action in the keymap
 * that a new JPasswordField receives.
 */
package jp.ac.ixteria.edb.gui;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/** The record editor's passphrase pane, as EdbDatumPane makes it for a PASSPHRASE column. */
class EdbPassphrasePaneTest {
	@Test
	void editingAPassphraseLeavesTheKeysOfOtherPasswordFieldsAlone() {
		EdbPassphrasePane pane = new EdbPassphrasePane(null, "パスフレーズ", "", "", "", 8, 64);
		// The edit starts before the other field exists, so any keymap change it makes is already
		// in place.
		pane.startEdit();
		JPasswordField other = new JPasswordField();
		// Keymap lookups also search parent keymaps, so null means Enter is unbound anywhere in
		// the chain.
		assertNull(other.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
		assertNull(other.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
	}
}
