/*
 * Entry point that switches standard output and error to UTF-8, prints a version string and exits
 * on -version, and otherwise shows a notice dialog, opens a web page in the system browser and
 * exits. The browser helper tries the open command first and then rundll32's URL handler, alerting
 * the user only if both launches throw IOException. The connection helper reads either a PKCS#12
 * path or a numeric person EID from the arguments, connects the shared static EDB instance and,
 * when no EID was given, takes the connection's operator as the person.
 */
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * <h3>成績評価表補助アプリケーションプログラム(Java版)</h3>
 */
public class EvalSheet {

	/* 基本情報 */
	private static EDB edb;
	/** 対応する個人のEID */
	private static int personEID;

	/* Web ブラウザ指定 */
	private static boolean webBrowse(String url) {
		boolean fail = false;
		try {
			// exec throws IOException when the command cannot be started, which is what moves
			// control on to the second launcher.
			Runtime.getRuntime().exec(new String[]{ "open", url });
		} catch ( IOException ex ) {
			System.err.println(ex);
			fail = true;
		}
		if ( fail ) {
			// Reset before the second attempt so the flag reflects only the rundll32 launch.
			fail = false;
			try {
				Runtime.getRuntime().exec(new String[]{ "rundll32.exe", "url.dll,FileProtocolHandler", url });
			} catch ( IOException ex ) {
				System.err.println(ex);
				fail = true;
			}
		}
		if ( fail ) {
			JOptionPane.showMessageDialog(null, "Webブラウザを起動できませんでした．\n"+url+"をご利用のWeb ブラウザで開いてください．", "ERROR", JOptionPane.ERROR_MESSAGE);
		}
		// True when either launcher started; the browser itself may still fail without being
		// reported.
		return !fail;
	}

	/** 引数違反の場合の使用法表示および起動失敗メッセージの表示
	 */
	private static void usage_and_exit() {
		System.err.println("EID-of-person or PKCS#12 file is required!");
		System.err.println("Usage: EvalSheet -pkcs12 <PKCS#12>");
		System.err.println("Usage: EvalSheet <EID-of-person>");
		System.err.println("Usage: EvalSheet -version");
		System.exit(0);
	}

	private static void showAlert(String msg) {
		JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
		// usage_and_exit calls System.exit, so showAlert does not return to its caller.
		usage_and_exit();
	}

	/** データベース接続および対応する個人情報の取得
	 */
	private static boolean edb_connect(String[] args) {
		JPasswordField passField = new JPasswordField();
		String pkcs12 = null;
		edb = new EDB();
		if ( args.length == 0 ) {
			showAlert("プログラムの起動に必要なパラメータが指定されていません．");
			usage_and_exit();
		}
		// "-pkcs12" without a following path falls through to parseInt, fails, and ends in an
		// alert.
		if ( args[0].equals("-pkcs12") && args.length > 1 ) {
			pkcs12 = args[1];
		}
		else {
			try {
				personEID = Integer.parseInt(args[0]);
			}
			catch ( NumberFormatException ex ) {
				showAlert("不正なユーザEID("+args[0]+")が指定されています．");
			}
		}
		if ( pkcs12 != null ) {
			int result = JOptionPane.showOptionDialog(null, new Object[] {
														  "Enter Password for PKCS#12 Decrypting", passField
													  },
													  "Login",				//title
													  JOptionPane.OK_CANCEL_OPTION, //option type
													  JOptionPane.QUESTION_MESSAGE, //message type
													  null,					//icon
													  null,					//option values
													  null					//initial values
													  );
			// Only Cancel exits; closing the dialog yields CLOSED_OPTION and still attempts the
			// connection.
			if ( result == JOptionPane.CANCEL_OPTION ) System.exit(0);
			edb.connect(pkcs12, passField.getPassword());
		}
		else edb.connect();
		// personEID is still its static default 0 on the PKCS#12 path (or when "0" was passed), so
		// the operator's EID is used.
		if ( personEID == 0 ) personEID = edb.getOperator();
		else {
			EdbTuple tuple = edb.getPerson(personEID);
			if ( tuple == null ) {
				showAlert("不正なEID("+personEID+")が指定されています．\n--- 対応する個人情報がありません．");
				personEID = 0;
			}
		}
		if ( personEID == 0 ) {
			showAlert("プログラムの起動に何らかの不都合がありました．\n正しくないEIDが指定された，もしくはデータベースとの接続が正常に行えなかった可能性があります．");
			usage_and_exit();
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		// Autoflush streams encoding UTF-8 so Japanese messages print intact.
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		// Checked before any dialog, so -version works without a display.
		if ( args.length >= 1 &&
			 ( args[0].equals("-version") ) ) {
			System.out.println("1.137");
			System.exit(0);
		}
		JOptionPane.showMessageDialog(null,
									  "2006年5月の試行時に配布されたプログラムは現在利用できません．\n"+
									  "次に表示されるページを参照して新しいプログラムをご利用下さい．\n",
									  "プログラム変更のお知らせ",
									  JOptionPane.INFORMATION_MESSAGE);
		webBrowse("http://dist.example/dist/EDB/Java/EvalSheet/");
		System.exit(0);
	}

}
