/*
 * Starts a desktop name-card tool: main switches standard output to UTF-8, connects an EDB client
 * through edb_connect, then opens a NamecardGUI on that client that ends the process when closed.
 * Every failed connection ends the program through usage_and_exit.
 */
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.gui.EdbConnect;
import jp.ac.ixteria.edb.gui.EdbTracer;

import namecard.NamecardGUI;

public class Namecard {

    static EDB edb;
    static EdbTracer tracer;
    final static int EID_TU = 10992;

    public static void warningDlg(String mesg){
        JOptionPane.showMessageDialog(null,mesg);
    }

    /**
     * Shows a connection-failure dialog, prints usage and exits with status 0, so callers never
     * continue past it.
     */
    private static void usage_and_exit() {
        warningDlg("EDBへの接続に失敗しました．");
        System.err.println("Usage: EdbClient [-version]");
        System.exit(0);
    }
 
    /**
     * Connect To EDB
     */
    static boolean edb_connect(String[] args){
        String pkcs12 = null;
        boolean login = true;
        int person_eid = 0;
        // Only -nologin is recognized; any other argument is ignored.
        for (int i = 0 ; i < args.length ; ++i) {
            if (args[i].equals("-nologin")){
                login = false;
            }
        }
        edb = new EDB();
        tracer = new EdbTracer();
        edb.setTrace(tracer);
        if (login){
            if (!EdbConnect.connect(edb,true)) {
                usage_and_exit();
            }
            // An operator id of 0 after a successful connect counts as failure; otherwise the id
            // is saved as the account EID in preferences.
            person_eid = edb.getOperator();
            if (login && person_eid == 0) usage_and_exit();
            if (pkcs12 != null) EdbPreferences.putAccountPKCS12(pkcs12);
            EdbPreferences.putAccountEID(new EdbEID(person_eid));
        }else{
            boolean connected = edb.connect();
            if (!connected) usage_and_exit();
        }
        // Prefetches the objects found by three queries built around EID_TU before the GUI opens.
        edb.egLook("organization.{@.upper=\\E{" + EID_TU + "}}").prefetchObjects();
        edb.egLook("person.{@.affiliation=\\E{" + EID_TU + "}}").prefetchObjects();
        edb.egLook("personification.{@.affiliation=\\E{" + EID_TU + "}}").prefetchObjects();
        return(true);
    }

    /**
     * Main
     */
    public static void main(String[] args) throws Exception{

            // enable UTF-8
            System.setOut(new PrintStream(System.out, true, "UTF-8"));

            // Connect to EDB
            edb_connect(args);

            
            NamecardGUI frame = new NamecardGUI(edb);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
    }

}
