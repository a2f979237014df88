/*
 * Drives the Swing client end to end. A BeforeAll starts a local EDB gate on the temporary work
 * directory, points the client at it through system properties, runs EdbClient.main on its own
 * thread and logs in as 30001 through the connect dialog, then keeps the table catalogue frame
 * that opens. Each test opens browsers through menus or EdbBrowser, works them with the
 * ClientWindows helpers, and checks either what the windows show or what a separate EDB connection
 * reads back from the gate. The gate, the logged-in client and the catalogue frame are shared by
 * every test, so a test that changes global GUI settings restores them in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateStandIn;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.client.EdbIPC;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbConnect;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * The Swing client, started as EdbClient and logged in through its dialog, against the EDB gate
 * stand-in; each test works the real windows (needs a display: Xvfb in CI).
 */
class EdbClientTest extends ClientWindows {
	/**
	 * JUnit creates this static directory before BeforeAll runs, so startClient can hand it to the
	 * gate. The tests also write their saved tables, HTML output and PKCS#12 files under it.
	 */
	@TempDir
	static Path work;
	static EdbGateStandIn gate;
	static JFrame tableCatalogue;

	@BeforeAll
	static void startClient() throws Exception {
		gate = EdbGateStandIn.start(0, 0, new File("stubs/edbgate/data"), work.toFile());
		// These properties are set before EdbClient.main runs. The loginDialog test shows that
		// edb.gate is read at connect time: pointing it at a closed port makes a login fail.
		System.setProperty("edb.gate", "localhost:" + gate.getPort());
		System.setProperty("edb.ca", gate.getCACertFile().getPath());
		System.setProperty("edb.crl", gate.getCRLURL());
		// main runs on its own thread so that this thread stays free to find and answer the
		// connect dialog that main waits on.
		new Thread(() -> {
			try { EdbClient.main(new String[0]); } catch (Exception e) { throw new RuntimeException(e); }
		}).start();
		// Choice 1 is EID and passphrase. The empty title part matches any title, since every
		// string contains "".
		fillLoginDialog(1, "30001", "taro-pass", null);
		tableCatalogue = frame("EdbTableCatalogueBrowser", "");
	}

	@AfterAll
	static void stopGate() throws Exception {
		// The gate is stopped once, after all tests, because every test uses the same one.
		gate.stop();
	}

	/** answers the login dialog: choice 0 anonymous, 1 EID and passphrase, 2 PKCS#12 file and password */
	static void fillLoginDialog(int choice, String eid, String pass, File p12) throws Exception {
		// The radio buttons and password fields are picked by their position in the order all()
		// walks the content pane. With choice 2 the password goes to the second password field,
		// otherwise to the first. The editable non-password field takes the EID, and the read-only
		// one takes the PKCS#12 path. Setting the option pane's value to OK_OPTION answers the
		// dialog as the OK button would.
		javax.swing.JDialog d = window(javax.swing.JDialog.class, x -> "Connect to EDB".equals(x.getTitle()));
		onEDT(() -> {
			Container c = d.getContentPane();
			all(c, JRadioButton.class).get(choice).setSelected(true);
			if (eid != null) find(c, JTextField.class, x -> !(x instanceof JPasswordField) && x.isEditable()).setText(eid);
			if (p12 != null) find(c, JTextField.class, x -> !x.isEditable()).setText(p12.getPath());
			if (pass != null) all(c, JPasswordField.class).get(choice == 2 ? 1 : 0).setText(pass);
			find(c, JOptionPane.class, x -> true).setValue(JOptionPane.OK_OPTION);
		});
	}

	/** a login through the dialog on a new connection; returns the connection, or null if it was refused */
	static EDB loginThroughDialog(int choice, String eid, String pass, File p12) throws Exception {
		EDB edb = new EDB();
		// connect runs on a pool thread because it blocks until the dialog is answered. The result
		// is awaited for at most 60 seconds, and false becomes null.
		CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> EdbConnect.connect(edb, false));
		fillLoginDialog(choice, eid, pass, p12);
		return done.get(60, TimeUnit.SECONDS) ? edb : null;
	}

	static JFrame openBrowser(int eid) throws Exception {
		// The browser is opened on the event thread. frame then waits for a title containing
		// "(EID=n) --- ", whatever follows.
		javax.swing.SwingUtilities.invokeLater(() -> EdbBrowser.openBrowser(EdbClient.edb, eid));
		return frame("EdbTupleBrowser", "(EID=" + eid + ") --- ");
	}

	static JFrame openTable(String name, String condition) throws Exception {
		// Table items in the catalogue's menu are written as 【name】 and matched as a prefix. The
		// condition text is then looked for in the new table browser's title.
		click(menu(tableCatalogue, "テーブル", "【" + name + "】"));
		return frame("EdbTableBrowser", condition);
	}

	static JTable table(JFrame f) throws Exception {
		return onEDT(() -> find(f.getContentPane(), JTable.class, x -> true));
	}

	/** clicks the value shown after the label (e.g. " (英文) ") of the column, types the text and ends with Enter */
	static void typeInto(JFrame f, String columnName, String label, String text) throws Exception {
		JTextPane editor = edit(f, columnName, label);
		onEDT(() -> editor.setText(text));
		pressEnter(editor);
	}

	/** clicks the value shown after the label of the column; returns the editor that opens */
	static JTextPane edit(JFrame f, String columnName, String label) throws Exception {
		// The lookup runs inside when, so any failed find is retried for up to 30 seconds while
		// the record loads. The path is: the column's label, then its parent, then the next
		// sibling container holding the values, then the field whose label matches, and finally
		// the first EdbLabel in the EdbPanel directly under that field.
		EdbLabel box = when(() -> {
			Container col = find(f.getContentPane(), EdbLabel.class, x -> columnName.equals(x.getText())).getParent();
			Container values = (Container) col.getParent().getComponent(List.of(col.getParent().getComponents()).indexOf(col) + 1);
			Container field = find(values, EdbLabel.class, x -> label.equals(x.getText())).getParent();
			return all(find(field, EdbPanel.class, x -> x.getParent() == field), EdbLabel.class).get(0);
		});
		mouse(box, 2, 2, false);
		// The click at (2, 2) opens an editor; the one returned is the JTextPane that is both
		// showing and editable.
		return onEDT(() -> find(f.getContentPane(), JTextPane.class, x -> x.isShowing() && x.isEditable()));
	}

	static String readBack(int eid) {
		EDB edb = new EDB();
		// A separate connection is used, so the result reflects what the gate stores rather than
		// what the client's windows show.
		assertTrue(edb.connect());
		return edb.getTuple(eid).makeXML().toString();
	}

	static String waitForFile(File f, String end) throws Exception {
		// Polls every 100 ms for up to 30 seconds. Waiting for the end marker, not just for the
		// file to exist, avoids reading a file that is still being written.
		for (long t = System.currentTimeMillis() + 30000; System.currentTimeMillis() < t; Thread.sleep(100)) {
			if (f.exists()) {
				String s = Files.readString(f.toPath(), StandardCharsets.UTF_8);
				if (s.contains(end)) return s;
			}
		}
		throw new AssertionError("not written: " + f);
	}

	@Test
	void startWithoutArgumentsLogsInAndListsTheTablesWithTheirCounts() throws Exception {
		// The operator is set by the login in startClient.
		assertEquals(30001, EdbClient.edb.getOperator());
		// the counts replace their "?" as they come
		when(() -> {
			List<String> texts = textsNow(tableCatalogue.getContentPane());
			int person = texts.indexOf("【個人】");
			assertTrue(person >= 0, texts.toString());
			// Within the six texts from 【個人】 on, the first all-digit text is the record count, and
			// it must be 5; the output test likewise waits for five person rows.
			assertEquals("5", texts.subList(person, person + 6).stream().filter(s -> s.matches("\\d+")).findFirst().orElse(null));
			return texts;
		});
	}

	@Test
	void loginDialogConnectsAnonymouslyOrWithACertificate() throws Exception {
		// Choice 0 connects without an account, which the gate reports as operator 0.
		EDB anonymous = loginThroughDialog(0, null, null, null);
		assertTrue(anonymous != null && anonymous.isConnected());
		assertEquals(0, anonymous.getOperator());
		// a mistyped EID is a refused login
		assertNull(loginThroughDialog(1, "3000l", "taro-pass", null));
		// so is a login while the gate can't be reached
		int closed;
		// Port 0 makes the socket take a free port, which is closed again as the try ends, so
		// nothing listens there. The finally block restores edb.gate so later logins reach the
		// gate.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closed = s.getLocalPort(); }
		System.setProperty("edb.gate", "localhost:" + closed);
		try {
			assertNull(loginThroughDialog(1, "30001", "taro-pass", null));
		} finally {
			System.setProperty("edb.gate", "localhost:" + gate.getPort());
		}
		// a request that the gate closes the connection on ends, and the connection is gone
		anonymous.egClose();
		// Runs off the test thread with a 30-second bound. The result must be false: either egEnd
		// fails or the connection is no longer connected.
		assertFalse(CompletableFuture.supplyAsync(() -> anonymous.egEnd() && anonymous.isConnected()).get(30, TimeUnit.SECONDS));
		// 30003's certificate logs in by itself (autologin in the stand-in's accounts)
		File p12 = work.resolve("ichiro.p12").toFile();
		// The gate issues a PKCS#12 file for 30003 under this password. Choice 2 then puts the
		// path in the read-only field and the password in the second password field.
		gate.issuePKCS12(30003, p12, "p12-pass".toCharArray());
		EDB byCertificate = loginThroughDialog(2, null, "p12-pass", p12);
		assertTrue(byCertificate != null);
		assertEquals(30003, byCertificate.getOperator());
	}

	@Test
	void certificateIsMadeSignedByTheCAAndStoredInTheRecord() throws Exception {
		JFrame browser = openBrowser(30001);
		click(menu(browser, "情報(EID=30001)", "X.509証明書を作成する"));
		JDialog register = window(JDialog.class, d -> d.getTitle().equals("RSA鍵の作成と証明書の作成，登録"));
		// Stages 1 to 3 run straight on. After stage 3, a connect dialog appears for the CA's
		// connection and must be answered before stage 4.
		for (int stage = 1; stage <= 3; stage++) next(register, stage);
		fillLoginDialog(0, "30001", "taro-pass", null);    // the CA's connection logs in
		next(register, 4);
		next(register, 5);
		File p12 = work.resolve("S30001-made.p12").toFile();
		// The PKCS#12 file is chosen in a file chooser, then its encryption password is entered in
		// a separate dialog.
		choose(p12, null);
		JDialog pass = window(JDialog.class, d -> d.getTitle().equals("ファイル暗号化パスワード入力"));
		onEDT(() -> {
			find(pass.getContentPane(), JPasswordField.class, x -> true).setText("made-pass");
			find(pass.getContentPane(), JOptionPane.class, x -> true).setValue(JOptionPane.OK_OPTION);
		});
		next(register, 6);
		// Refusing the certificate login closes the certificate dialog, which when waits to see.
		answer(JOptionPane.NO_OPTION);                       // no login by the certificate
		when(() -> { assertFalse(register.isDisplayable()); return null; });

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The stored file must open with the password given above; the subject of its first
		// entry's certificate must name S30001.
		ks.load(new FileInputStream(p12), "made-pass".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=S30001"), cert.toString());
		String stored = readBack(30001);
		// readBack checks that the PEM certificate was written into the record's
		// person.certificate field.
		assertTrue(stored.contains("<edb:person.certificate><edb:english>-----BEGIN CERTIFICATE-----"), stored);
	}

	/** clicks Continue of the certificate dialog once its stage (1-6) is the one shown */
	static void next(JDialog register, int stage) throws Exception {
		JButton go = when(() -> {
			// The stage label is enabled only while that stage is current; failing this assertion
			// makes when retry.
			assertTrue(find(register.getContentPane(), JLabel.class, l -> l.getText().startsWith("(手順" + stage + ")")).isEnabled());
			return find(register.getContentPane(), JButton.class, b -> b.getText().equals("Continue"));
		});
		// The click runs later on the event thread because Continue may open a modal dialog, which
		// would block invokeAndWait.
		javax.swing.SwingUtilities.invokeLater(go::doClick);
	}

	@Test
	void aSecondStartHandsItsEidToTheRunningClientWhichShowsTheRecord() throws Exception {
		// The test expects 0 from sending 30001 to the running EdbClient, which should then open a
		// browser for that record.
		assertEquals(0, EdbIPC.sendMessage("EdbClient", new String[] {"30001"}));
		JFrame browser = frame("EdbTupleBrowser", "(EID=30001) --- ");
		// the browser fills in its title and columns as the record comes
		when(() -> {
			// The title is completed with the record's name once it arrives, and the field values
			// show as HTML labels.
			assertTrue(browser.getTitle().endsWith("--- 山田 太郎"), browser.getTitle());
			List<String> texts = textsNow(browser.getContentPane());
			assertTrue(texts.contains("<html>山田</html>") && texts.contains("<html>yamada@example.ac.jp</html>"), texts.toString());
			return texts;
		});
	}

	@Test
	void tableBrowserSearchesSortsByAColumnAndClassifies() throws Exception {
		JFrame browser = openTable("著作", "(article.{})");
		JTable t = table(browser);
		// Waits until the table holds its rows and the classification tree has loaded more than
		// its root.
		rowsWhen(t, r -> r.size() >= 3);
		JTree tree = when(() -> find(browser.getContentPane(), JTree.class, x1 -> x1.getRowCount() > 1));
		JTextField search = onEDT(() -> find(browser.getContentPane(), JTextField.class, x -> true));
		// postActionEvent fires the field's action as Enter would, starting the search.
		onEDT(() -> { search.setText("Database"); search.postActionEvent(); });
		List<String> found = column(rowsWhen(t, r -> r.size() == 2), 0);
		assertEquals(List.of("40001", "40002"), found.stream().sorted().toList());

		JTableHeader header = onEDT(() -> t.getTableHeader());
		// x falls 4 pixels inside column 2 of the header; the popup trigger there opens the sort
		// menu.
		int x = onEDT(() -> header.getHeaderRect(2).x + 4);
		mouse(header, x, 4, true);
		JPopupMenu popup = popup();
		onEDT(() -> find(popup, JMenuItem.class, i -> i.getText().startsWith("降順")).doClick());
		// Waits until the column-0 order changes; descending order must then be the reverse of the
		// search result's order.
		List<String> descending = column(rowsWhen(t, r -> !column(r, 0).equals(found)), 0);
		assertEquals(List.of(found.get(1), found.get(0)), descending);

		onEDT(() -> tree.expandRow(0));
		int kind = when(() -> {
			// The tree's kinds load after it expands, so when retries until a 研究論文 node is
			// present.
			for (int r = 0; r < tree.getRowCount(); r++) if (tree.getPathForRow(r).getLastPathComponent().toString().startsWith("研究論文")) return r;
			throw new AssertionError("the kinds are still loading");
		});
		onEDT(() -> tree.setSelectionRow(kind));
		// Selecting that kind leaves only 40001 in the table.
		assertEquals(List.of("40001"), column(rowsWhen(t, r -> r.size() == 1), 0));
	}

	@Test
	void tableSavedAsXMLReopensAsACatalogue() throws Exception {
		JFrame browser = openTable("職名", "(title.{})");
		rowsWhen(table(browser), r -> r.size() == 3);
		click(menu(browser, "【職名】", "名前をつけて保存"));
		File saved = work.resolve("titles").toFile();
		// The file chooser's accessory offers the type XML, and the saved name gets ".xml"
		// appended.
		choose(saved, "XML");
		String xml = waitForFile(new File(saved.getPath() + ".xml"), "</edb:database>");
		// The saved database must include base 10046, one of the three titles.
		assertTrue(xml.contains("<edb:base eid=\"10046\""), xml);

		click(menu(browser, "【職名】", "カタログを開く"));
		choose(new File(saved.getPath() + ".xml"), null);
		JFrame catalogue = frame("EdbCatalogueBrowser", "Untitled");
		List<List<String>> rows = rowsWhen(table(catalogue), r -> r.size() == 3);
		// In the reopened catalogue, column 1 holds the EIDs and column 4 a text containing 事務職員.
		assertEquals(List.of("10045", "10046", "10047"), column(rows, 1));
		assertTrue(anyContains(column(rows, 4), "事務職員"), rows.toString());
	}

	@Test
	void recentRecordsListTheRecordJustUpdated() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect(30001, "taro-pass".toCharArray()));
		// A separate login as 30001 stores 40002 again unchanged, so it becomes a recent record.
		assertTrue(edb.egUpdate(edb.egModify(edb.getTuple(40002))) != null);
		click(menu(tableCatalogue, "テーブル", "最近の登録情報"));
		answer(JOptionPane.OK_OPTION);
		// Accepting the dialog's default gives a catalogue over the last 1.0 days, whose column 1
		// must list 40002.
		JFrame fresh = frame("EdbCatalogueBrowser", "過去1.0日間");
		assertTrue(column(rowsWhen(table(fresh), r -> !r.isEmpty()), 1).contains("40002"));
	}

	@Test
	void relatedMenuCountsTheRecordsReferringToARecordAndOpensThem() throws Exception {
		JFrame browser = openBrowser(30001);
		// Each entry counts the records referring to 30001: one 【組織】 and two 【著作】.
		assertTrue(menuTexts(browser, "関連情報", "参照している情報").containsAll(List.of("【組織】(1)", "【著作】(2)")));
		click(menu(browser, "関連情報", "参照している情報", "【著作】"));
		// The title holds the reference condition REF=\E{30001}; the Java string writes its
		// backslash twice.
		JFrame referring = frame("EdbTableBrowser", "REF=\\E{30001}");
		assertEquals(List.of("40001", "40002"), column(rowsWhen(table(referring), r -> r.size() == 2), 0).stream().sorted().toList());
	}

	@Test
	void editedRecordIsSavedAndShownAgain() throws Exception {
		JFrame browser = openBrowser(40002);
		// its date is given in the era of the day too
		when(() -> { assertTrue(textsNow(browser.getContentPane()).contains("(令和4年1月15日)")); return null; });
		click(menu(browser, "情報(EID=40002)", "編集開始"));
		window(JFrame.class, f -> f == browser && f.getTitle().endsWith("[編集中]"));
		// the popup's 削除 deletes the selected word alone, and the value shows as the edit ends
		JTextPane editor = edit(browser, "題名", " (英文) ");
		onEDT(() -> {
			editor.setText("Database Systems, Second Edition Draft");
			// The selection runs from " Draft" to the end, so 削除 must remove only that selection.
			editor.select(editor.getText().indexOf(" Draft"), editor.getText().length());
		});
		mouse(editor, 2, 2, true);
		JPopupMenu popup = popup();
		onEDT(() -> find(popup, JMenuItem.class, i -> i.getText().equals("削除")).doClick());
		pressEnter(editor);
		// Enter ends the edit, and the value then shows between the tags of an HTML label.
		when(() -> { assertTrue(anyContains(textsNow(browser.getContentPane()), ">Database Systems, Second Edition<")); return null; });
		// closing the save question keeps the edit going, with its changes
		click(menu(browser, "情報(EID=40002)", "編集終了"));
		// Closing the save question must keep editing, so the second 編集終了 can save with YES.
		answer(JOptionPane.CLOSED_OPTION);
		click(menu(browser, "情報(EID=40002)", "編集終了"));
		answer(JOptionPane.YES_OPTION);
		// A title without "[" means editing has ended.
		window(JFrame.class, f -> f == browser && !f.getTitle().contains("[")
			&& textsNow(f.getContentPane()).stream().anyMatch(s -> s.contains("Database Systems, Second Edition")));
		assertTrue(readBack(40002).contains("<edb:english>Database Systems, Second Edition</edb:english>"));
	}

	@Test
	void newRecordIsCreatedInTheEditorAndStored() throws Exception {
		JFrame browser = openBrowser(40003);
		click(menu(browser, "【著作】", "新規情報を作成して編集"));
		// The new record has EID 0 until it is stored.
		JFrame editor = frame("EdbTupleBrowser", "(EID=0) --- ");
		typeInto(editor, "題名", " (英文) ", "A New Article");
		click(menu(editor, "情報(新規)", "編集終了"));
		answer(JOptionPane.YES_OPTION);
		JFrame stored = window(JFrame.class, f -> f == editor && f.getTitle().endsWith("--- A New Article"));
		// The regex keeps the digits after "EID=". For example, "X (EID=123) --- T" gives 123.
		int eid = Integer.parseInt(stored.getTitle().replaceAll(".*\\(EID=(\\d+)\\).*", "$1"));
		assertTrue(readBack(eid).contains("<edb:article.title><edb:english>A New Article</edb:english></edb:article.title>"));
	}

	@Test
	void outputDialogWritesTheTableInTheChosenStyle() throws Exception {
		JFrame browser = openTable("個人", "(person.{})");
		rowsWhen(table(browser), r -> r.size() == 5);
		click(menu(browser, "【個人】", "出力..."));
		File out = work.resolve("persons").toFile();
		// Choosing the type 台帳 writes an HTML ledger, with ".html" appended to the name.
		choose(out, "台帳");
		assertTrue(waitForFile(new File(out.getPath() + ".html"), "</html>").contains("yamada@example.ac.jp"));
	}

	@Test
	void windowAndHelpMenusListTheWindowsAndOpenHelp() throws Exception {
		JFrame browser = openBrowser(30003);
		// The catalogue is hidden so that the Window menu must still list it and bring it back.
		onEDT(() -> tableCatalogue.setVisible(false));
		List<String> windows = menuTexts(browser, "ウィンドウ");
		assertTrue(windows.contains("テーブルカタログブラウザ") && windows.contains(browser.getTitle()), windows + " " + browser.getTitle());
		click(menu(browser, "ウィンドウ", "テーブルカタログブラウザ"));
		window(JFrame.class, f -> f == tableCatalogue);
		click(menu(browser, "ウィンドウ", "高さを最大化"));
		// 高さを最大化 must set the browser's height to the screen height from EdbGUI.
		window(JFrame.class, f -> f == browser && f.getHeight() == EdbGUI.getScreenHeight());

		List<String> help = menuTexts(browser, "ヘルプ");
		assertTrue(help.containsAll(List.of("情報ブラウザ...", "【個人】について...", "EDB/Java...")), help.toString());
		click(menu(browser, "ヘルプ", "EDB/Java..."));
		JFrame viewer = window(JFrame.class, f -> f.getTitle().equals("Help: http://cms.db.campus.example/dist/EDB/Java/doc/index.html"));
		// The help viewer is disposed so it does not stay open for later tests.
		onEDT(() -> viewer.dispose());
	}

	@Test
	void languageZoomAndScrollingSettingsApplyToNewWindows() throws Exception {
		try {
			// Each setting is changed from the catalogue's menus and confirmed with OK. The checks
			// then use a new browser, since the settings apply to new windows.
			click(menu(tableCatalogue, "ヘルプ", "Language Setting", "English"));
			answer(JOptionPane.OK_OPTION);
			assertEquals(MLText.EN, EdbGUI.getLanguage());
			assertEquals("EN", EdbPreferences.getString("GUI/LANGUAGE", ""));
			click(menu(tableCatalogue, "ヘルプ", "Zoom", "150%"));
			answer(JOptionPane.OK_OPTION);
			click(menu(tableCatalogue, "ヘルプ", "Scrolling Speed", "×3.0"));
			answer(JOptionPane.OK_OPTION);

			JFrame browser = openBrowser(30004);
			assertTrue(menuTexts(browser).containsAll(List.of("Table", "Related", "Window", "Help")), menuTexts(browser).toString());
			EdbLabel surname = when(() -> find(browser.getContentPane(), EdbLabel.class, x -> "姓".equals(x.getText())));
			// The label's font must be 11 × 1.5 = 16.5, rounded to 17 by Math.round.
			assertEquals(Math.round(11 * 1.5), surname.getFont().getSize());
			EdbPanel panel = onEDT(() -> find(browser.getContentPane(), EdbPanel.class, x -> true));
			// With a scrolling speed of 3.0, one unit scroll moves 3 pixels.
			assertEquals(3, panel.getScrollableUnitIncrement(new Rectangle(), 1, 1));
			List<String> zoom = menuTexts(browser, "Help", "Zoom");
			assertTrue(zoom.get(zoom.size() - 1).endsWith("150%"), zoom.toString());
		} finally {
			// Resets the shared GUI settings so the other tests run in Japanese at 100% and normal
			// speed.
			EdbGUI.setLanguage(MLText.JA);
			EdbGUI.setMagnification(1.0);
			EdbGUI.setScrollingSpeed(1.0);
		}
	}
}
