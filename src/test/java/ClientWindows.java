import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Finds and works the client's real windows from a test, on the event thread, as a user would. */
class ClientWindows {
	/** the windows whose shown event has been dispatched (a JOptionPane resets its value on it) */
	static final Set<Window> shown = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
	static {
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof Window) shown.add((Window) e.getSource());
		}, AWTEvent.COMPONENT_EVENT_MASK);
	}

	static <T> T onEDT(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) return c.call();
		Object[] out = new Object[1];
		Throwable[] ex = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try { out[0] = c.call(); } catch (Throwable e) { ex[0] = e; }
		});
		if (ex[0] instanceof Error) throw (Error) ex[0];
		if (ex[0] != null) throw (Exception) ex[0];
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	static void onEDT(Runnable r) throws Exception {
		onEDT(() -> { r.run(); return null; });
	}

	/** runs the lookup on the event thread until it finds what it looks for */
	static <T> T when(Callable<T> c) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try {
				return onEDT(c);
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	/** waits for a showing popup menu */
	static JPopupMenu popup() throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			JPopupMenu p = onEDT(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof javax.swing.RootPaneContainer && w.isShowing())
						for (JPopupMenu m : all(((javax.swing.RootPaneContainer) w).getRootPane(), JPopupMenu.class)) if (m.isShowing()) return m;
				return null;
			});
			if (p != null) return p;
		}
		throw new AssertionError("no popup menu");
	}

	/** waits for a showing window, after its shown event, of the class that the predicate accepts */
	static <T extends Window> T window(Class<T> c, Predicate<T> p) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T w = onEDT(() -> {
				for (Window x : Window.getWindows()) if (c.isInstance(x) && x.isShowing() && shown.contains(x) && p.test(c.cast(x))) return c.cast(x);
				return null;
			});
			if (w != null) return w;
		}
		throw new AssertionError("no " + c.getSimpleName() + " window");
	}

	static JFrame frame(String className, String titlePart) throws Exception {
		return window(JFrame.class, f -> f.getClass().getSimpleName().equals(className) && f.getTitle().contains(titlePart));
	}

	/** waits for a JOptionPane dialog and answers it */
	static void answer(Object value) throws Exception {
		JDialog d = window(JDialog.class, x -> !all(x.getContentPane(), JOptionPane.class).isEmpty());
		onEDT(() -> find(d.getContentPane(), JOptionPane.class, x -> true).setValue(value));
	}

	/** waits for a file chooser dialog, chooses the file (and the type offered beside it) and approves */
	static void choose(File file, String type) throws Exception {
		JDialog d = window(JDialog.class, x -> !all(x.getContentPane(), JFileChooser.class).isEmpty());
		onEDT(() -> {
			JFileChooser fc = find(d.getContentPane(), JFileChooser.class, x -> true);
			if (type != null) {
				javax.swing.JComboBox<?> types = find((Container) fc.getAccessory(), javax.swing.JComboBox.class, x -> true);
				for (int i = 0; i < types.getItemCount(); i++) if (types.getItemAt(i).toString().equals(type)) types.setSelectedIndex(i);
			}
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	static <T extends Component> List<T> all(Container root, Class<T> c) {
		List<T> l = new ArrayList<T>();
		for (Component x : root.getComponents()) {
			if (c.isInstance(x)) l.add(c.cast(x));
			if (x instanceof Container) l.addAll(all((Container) x, c));
		}
		return l;
	}

	static <T extends Component> T find(Container root, Class<T> c, Predicate<T> p) {
		for (T x : all(root, c)) if (p.test(x)) return x;
		throw new AssertionError("no " + c.getSimpleName() + " found");
	}

	/** the texts of the labels and buttons (called on the event thread) */
	static List<String> textsNow(Container root) {
		List<String> l = new ArrayList<String>();
		for (Component x : all(root, JComponent.class)) {
			if (x instanceof javax.swing.JLabel) l.add(((javax.swing.JLabel) x).getText());
			if (x instanceof AbstractButton) l.add(((AbstractButton) x).getText());
		}
		return l;
	}

	/** the item at the path of menu texts (prefixes) in the frame's menu bar; each menu is opened on the way */
	static JMenuItem menu(JFrame f, String... path) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
			try {
				return menuNow(f, path);
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	private static JMenuItem menuNow(JFrame f, String... path) throws Exception {
		return onEDT(() -> {
			MenuElement cur = f.getJMenuBar();
			if (cur == null) throw new AssertionError("no menu bar");
			JMenuItem found = null;
			for (String s : path) {
				found = null;
				for (JMenuItem mi : items(cur)) if (mi.getText() != null && mi.getText().startsWith(s)) found = mi;
				if (found == null) throw new AssertionError("no menu " + s + " in " + names(cur));
				if (found instanceof JMenu) {
					((JMenu) found).setSelected(false);
					((JMenu) found).setSelected(true);
					cur = found;
				}
			}
			return found;
		});
	}

	/** the texts of the items of the menu at the path */
	static List<String> menuTexts(JFrame f, String... path) throws Exception {
		MenuElement m = path.length == 0 ? f.getJMenuBar() : menu(f, path);
		return onEDT(() -> names(m));
	}

	private static List<JMenuItem> items(MenuElement m) {
		List<JMenuItem> l = new ArrayList<JMenuItem>();
		for (MenuElement e : m.getSubElements()) {
			if (e instanceof JPopupMenu) { for (MenuElement e2 : e.getSubElements()) if (e2 instanceof JMenuItem) l.add((JMenuItem) e2); }
			else if (e instanceof JMenuItem) l.add((JMenuItem) e);
		}
		return l;
	}

	private static List<String> names(MenuElement m) {
		List<String> l = new ArrayList<String>();
		for (JMenuItem mi : items(m)) l.add(mi.getText());
		return l;
	}

	/** chooses a menu item; it runs later on the event thread, as it may open a modal dialog */
	static void click(JMenuItem mi) { SwingUtilities.invokeLater(mi::doClick); }

	/** a left click, or a popup trigger, on the component */
	static void mouse(Component c, int x, int y, boolean popup) throws Exception {
		onEDT(() -> {
			long now = System.currentTimeMillis();
			if (popup) {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
				return;
			}
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}

	static void pressEnter(Component c) throws Exception {
		onEDT(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED)));
	}

	/** the rows of the table, each as the texts of its cells */
	static List<List<String>> rows(JTable t) throws Exception {
		return onEDT(() -> {
			List<List<String>> rows = new ArrayList<List<String>>();
			for (int r = 0; r < t.getRowCount(); r++) {
				List<String> row = new ArrayList<String>();
				for (int c = 0; c < t.getColumnCount(); c++) row.add(String.valueOf(t.getValueAt(r, c)));
				rows.add(row);
			}
			return rows;
		});
	}

	/** waits until the table's rows satisfy the predicate */
	static List<List<String>> rowsWhen(JTable t, Predicate<List<List<String>>> p) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			List<List<String>> r = rows(t);
			if (p.test(r)) return r;
		}
		return rows(t);
	}

	static List<String> column(List<List<String>> rows, int c) {
		List<String> l = new ArrayList<String>();
		for (List<String> r : rows) l.add(r.get(c));
		return l;
	}

	static boolean anyContains(List<String> l, String s) {
		return l.stream().anyMatch(x -> x != null && x.contains(s));
	}
}
