/*
 * Starts the EDB client. A leading -version argument prints the version number and exits.
 * Otherwise the arguments are first offered through EdbIPC to a client already running under the
 * same name, and this process ends if one accepts them. If none does, it builds an EDB with a
 * tracer and a UTLF repository resolver and connects. It then registers its own IPC server, so
 * later launches reach open here, and finally opens its own arguments.
 */
import java.io.PrintStream;

import javax.swing.JOptionPane;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.client.EdbIPC;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbConnect;
import jp.ac.ixteria.edb.gui.EdbTableCatalogueBrowser;
import jp.ac.ixteria.edb.gui.EdbTracer;

/**
 * EDBクライアント: ログインして，引数のEIDの情報（引数がなければテーブルの一覧）を開く．
 * 既に動いているクライアントがあれば，引数をそちらに渡して終わる．
 */
public class EdbClient {
  static private final double EdbClient_VERSION=1.00;
  static private final String IPC_NAME="EdbClient";
  static EDB edb;

  /**
   * Reached only when the connection fails, so the dialog reports that failure and the process
   * ends with status 1.
   */
  static private void usage_and_exit() {
    JOptionPane.showMessageDialog(null,"EDBへの接続に失敗しました．");
    System.err.println("Usage: EdbClient [-version] [EID ...]");
    System.exit(1);
  }

  /**
   * 引数のEIDごとにブラウザを開く．引数がなければテーブルカタログブラウザを開く．
   * @return 全て開けたら 0
   */
  static int open(String[] args) {
    // With no arguments the table catalogue is opened and 0 is returned unconditionally.
    if (args.length==0) {
      EdbTableCatalogueBrowser.open(edb);
      return 0;
    }
    int status=0;
    for (int i=0;i<args.length;i++) {
      // Each argument is converted with EdbText.atoi; a browser that fails to open sets status to
      // 1, but the loop still tries the remaining arguments.
      if (!EdbBrowser.openBrowser(edb,EdbText.atoi(args[i]))) status=1;
    }
    return status;
  }

  static public void main(String args[]) throws Exception {
    // Both standard streams are rewrapped with autoflush and UTF-8, so output is encoded as UTF-8
    // whatever the platform default charset is.
    System.setOut(new PrintStream(System.out, true, "UTF-8"));
    System.setErr(new PrintStream(System.err, true, "UTF-8"));

    if (args.length>=1 && args[0].equals("-version")) {
      System.out.println(Double.toString(EdbClient_VERSION));
      System.exit(0);
    }
    // 既に動いているクライアントが受け取れば，ここで終わる
    if (EdbIPC.sendMessage(IPC_NAME,args)>=0) {
      System.exit(0);
    }
    edb=new EDB();
    edb.setTrace(new EdbTracer());
    // 外部の識別子の文書(雑誌の指標など)は UTLF リポジトリ(-Dedb.repository)から取り出す
    edb.setUTLFResolver(new UTLFRepositoryResolver(Logistics.createRepositoryClient(),1));
    if (!EdbConnect.connect(edb,false)) {
      usage_and_exit();
    }
    // The server is registered only after a successful connect, so arguments forwarded by later
    // launches are opened against this connected edb; the listener hands back open's status.
    EdbIPC.createIPCServer(IPC_NAME,new EdbIPC.IPCListener() {
        public int ipcListenerPerformed(String[] a) {
          return open(a);
        }
      });
    open(args);
  }
}
