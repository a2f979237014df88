package jp.ac.ixteria.db.mtmp2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.ULines;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * MTMPエディタのwindow．開いた文書(識別子)ごとにタブを持つ．開いたこと，閉じたことを manager に知らせる．
 */
class MTMPEditor extends JFrame implements EdbWindow {
	private final MTMPEditorManager manager;
	private final MTMPStorage storage;
	private final JTabbedPane tabs = new JTabbedPane();

	MTMPEditor(MTMPEditorManager mgr, MTMPStorage st) {
		super("MTMP" + st.version + " Editor");
		manager = mgr;
		storage = st;
		add(tabs);
		setSize(640, 480);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				manager.mtmpEditorManagerEditorClosed(MTMPEditor.this);
			}
		});
		setVisible(true);
		manager.mtmpEditorManagerEditorOpened(this);
	}

	/** 識別子 id の文書のタブを開く(開いていればそれを選ぶ)． */
	public void openCEditor(String id) {
		int idx = tabs.indexOfTab(id);
		if(idx < 0) {
			JTextArea text = new JTextArea(contentText(id));
			tabs.addTab(id, new JScrollPane(text));
			idx = tabs.getTabCount() - 1;
		}
		tabs.setSelectedIndex(idx);
	}

	private String contentText(String id) {
		try {
			UTLF u = storage.retrieve(id);
			UDict dict = u != null ? u.getContentDict() : null;
			if(dict == null) return "(" + id + ": not found)";
			StringWriter sw = new StringWriter();
			ULines.write(dict, new PrintWriter(sw));
			return sw.toString();
		} catch(UTLFException ex) {
			manager.getEDB().trace(ex);
			return "(" + id + ": " + ex.getMessage() + ")";
		}
	}

	@Override
	public String edbWindowGetTitle() {
		return getTitle();
	}

	@Override
	public void edbWindowRedraw() {
		repaint();
	}

	@Override
	public void edbWindowSetVisible(boolean visible) {
		setVisible(visible);
	}

	@Override
	public boolean edbWindowClose(boolean modify) {
		dispose();
		return true;
	}
}
