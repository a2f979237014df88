/*
 * Builds and runs the Swing dialogs that connect an EDB client to a server and that switch staff
 * rights on or off. ConnectDialogue lays out three radio-button login choices: anonymous, EID plus
 * passphrase, and an X.509 PKCS#12 file with its password. Each choice has its own list of
 * components, and only the list of the selected choice is enabled. show() runs the chosen
 * EDB.connect overload and, on success, stores the operator EID and certificate path in
 * EdbPreferences. The static methods build a fresh dialogue per call, and the staff methods first
 * check the operator's current state.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbEID;

/**
 * GUI classes for connect with EDB.
 * @see jp.ac.ixteria.edb.gui.EdbGUI EdbGUI
 */
public class EdbConnect {

  //
  // Connection Dialogue
  //

  static private class ConnectDialogue {
    /**
     * Raw lists of the components that belong to each login choice; a choice's ChangeListener
     * casts each entry to JComponent and enables the list only while its radio button is selected.
     */
    ArrayList nologinComponents
      = new ArrayList();
    ArrayList passphraseComponents
      = new ArrayList();
    ArrayList x509Components
      = new ArrayList();
    JTextField pkcs12Field;
    /**
     * Certificate path, preloaded from preferences, replaced by the file chooser, re-read from
     * pkcs12Field in show() and saved after a successful connect.
     */
    String pkcs12 = null;
    EdbPanel panel;
    /**
     * Account EID from preferences; 0 leaves userField blank, and after a connect it holds
     * whatever edb.getOperator() returns.
     */
    int userEID;
    /**
     * Stays null when reqlogin is true, because the anonymous choice is then never built; later
     * code checks for null before using it.
     */
    JRadioButton nologin = null;
    JRadioButton passphrase = null;
    JRadioButton x509 = null;
    JTextField userField;
    JPasswordField phraseField;
    JPasswordField pwdField;
    EDB edb = null;
    String server = null;
    int port = 0;
    /**
     * Lays out the panel row by row: row++ ends a row, and a plain row leaves later cells on the
     * same row. For example, the EID row puts a label in column 1, the "S" prefix and userField in
     * column 2, and the search button in column 3 before moving on.
     */
    ConnectDialogue(EDB set_edb, String srv, int prt, boolean reqlogin) {
      panel = new EdbPanel();
      edb = set_edb;
      server = srv;
      port = prt;
      pkcs12 = EdbPreferences.getAccountPKCS12();
      userEID = EdbPreferences.getAccountEID().get();
      // Not editable, so the path can only be changed through the 選択 button.
      pkcs12Field = new JTextField
        (pkcs12 == null ? "選択されていません．" : pkcs12);
      pkcs12Field.setColumns(16);
      pkcs12Field.setEditable(false);
      ButtonGroup buttonGroup = new ButtonGroup();
      int row = 0;
      userField = new JTextField
        (userEID == 0 ? "" : Integer.toString(userEID));
      userField.setColumns(8);
      phraseField = new JPasswordField();
      phraseField.setColumns(16);
      pwdField = new JPasswordField();
      pwdField.setColumns(12);
      if (!reqlogin) {
        buttonGroup.add(nologin = new JRadioButton(""));
        panel.add(row, 0, nologin);
        panel.add(row++, 1, 2, new EdbLabel
          ("認証を受けず匿名で接続する．"));
        EdbLabel label;
        panel.add(row++, 1, 2, label = new EdbLabel
          ("この接続は学内に制限されています．",EdbGUI.SMALL_FONT));
        nologinComponents.add(label);
        panel.add(row++, 1, 2, label = new EdbLabel
          ("この接続により得られる情報は，匿名に対して公表されているものに限定されます．",EdbGUI.SMALL_FONT));
        nologinComponents.add(label);
        // A blank label that adds a spacer row between choices.
        panel.add(row++, 1, 2, new EdbLabel(" "));
        nologin.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
              JRadioButton rb = (JRadioButton)(e.getSource());
              boolean st = rb.isSelected();
              Iterator it = nologinComponents.iterator();
              while (it.hasNext()) {
                JComponent co = (JComponent)(it.next());
                co.setEnabled(st);
              }
              if (st) {
                EdbGUI.clearAssistanceMessage();
                EdbGUI.showAssistanceMessage
                  ("この接続は学内に制限されています．");
                EdbGUI.showAssistanceMessage
                  ("学内に公表される情報のみの閲覧が可能です．");
                EdbGUI.showAssistanceMessage
                  ("情報の編集を行うことはできません．");
              }
            }
          });
        // Selecting each button as soon as it joins the group means the next button's selection
        // deselects it, which fires its listener and disables its components, so unselected
        // choices start out disabled.
        nologin.setSelected(true);
      }
      buttonGroup.add(passphrase = new JRadioButton(""));
      panel.add(row, 0, passphrase);
      panel.add(row++, 1, 2, new EdbLabel
        ("EIDとログインパスフレーズによる認証を経て接続する．"));
      EdbLabel label;
      panel.add(row, 1, label =  new EdbLabel
        ("貴方の個人情報のEID:"));
      passphraseComponents.add(label);
      EdbPanel subPanel = new EdbPanel();
      subPanel.add(0, 0, label =  new EdbLabel
        ("S"),GridBagConstraints.EAST);
      passphraseComponents.add(label);
      subPanel.add(0, 1, userField);
      passphraseComponents.add(userField);
      panel.add(row, 2, subPanel); 
      JButton button;
      panel.add(row++, 3, button = new JButton("検索"));
      button.setFont(EdbGUI.MENU_FONT);
      // The search button hands EdbHelpViewer.Action the URL that EDB.createWebBrowserURL builds
      // for "person".
      button.addActionListener
        (new EdbHelpViewer.Action
         (set_edb, "検索",
          EDB.createWebBrowserURL("person").toString()));
      passphraseComponents.add(button);
      panel.add(row, 1, 2, label = new EdbLabel
        ("EDBのログインパスフレーズ:"));
      passphraseComponents.add(label);
      panel.add(row++, 2, phraseField);
      passphraseComponents.add(phraseField);
      panel.add(row++, 1, 2, label = new EdbLabel
        ("この接続は学内に制限されています．",EdbGUI.SMALL_FONT));
      passphraseComponents.add(label);
      panel.add(row++, 1, 2, new EdbLabel(" "));
      passphrase.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            JRadioButton rb = (JRadioButton)(e.getSource());
            boolean st = rb.isSelected();
            Iterator it = passphraseComponents.iterator();
            while (it.hasNext()) {
              JComponent co = (JComponent)(it.next());
              co.setEnabled(st);
            }
            if (st) {
              EdbGUI.clearAssistanceMessage();
              EdbGUI.showAssistanceMessage
                ("この接続は学内に制限されています．");
              EdbGUI.showAssistanceMessage
                ("情報の編集が可能になります．");
              EdbGUI.showAssistanceMessage
                ("EIDはEDBの閲覧画面で貴方自身の個人情報を閲覧したときに"+
                 "閲覧画面左上の方にEID=123456のように表示される整数値の"+
                 "ことです．");
              EdbGUI.showAssistanceMessage
                ("パスフレーズは，"+
                 "EIDはWWWブラウザなどでEDBにログインするときの"+
                 "パスフレーズです．");
            }
          }
        });
      passphrase.setSelected(true);
      buttonGroup.add(x509 = new JRadioButton(""));
      panel.add(row, 0, x509);
      panel.add(row++, 1, 2, new EdbLabel
        ("X.509個人証明書による認証を経て接続する．"));
      panel.add(row, 1, label = new EdbLabel
        ("X.509個人証明書(PKCS#12):")); 
      x509Components.add(label);
      panel.add(row, 2, pkcs12Field);
      x509Components.add(pkcs12Field);
      panel.add(row++, 3, button = new JButton("選択")); 
      button.setFont(EdbGUI.MENU_FONT);
      button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JFileChooser chooser =new JFileChooser();
            int result = chooser.showOpenDialog(null);
            // Only an explicit cancel returns early; any other result tries to read the selected
            // file.
            if (result == JFileChooser.CANCEL_OPTION) {
              return;
            }
            try {
              File file = chooser.getSelectedFile();
              pkcs12Field.setText
                (pkcs12 = file.getPath());
            } catch (Exception ex) {
              System.err.println(ex);
            }
          }
        });
      x509Components.add(button);
      panel.add(row, 1, label = new EdbLabel
        ("証明書鍵を復号するパスワード:"));
      x509Components.add(label);
      panel.add(row++, 2, 2, pwdField);
      x509Components.add(pwdField);
      x509.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            JRadioButton rb = (JRadioButton)(e.getSource());
            boolean st = rb.isSelected();
            Iterator it = x509Components.iterator();
            while (it.hasNext()) {
              JComponent co = (JComponent)(it.next());
              co.setEnabled(st);
            }
            if (st) {
              EdbGUI.clearAssistanceMessage();
              EdbGUI.showAssistanceMessage
                ("この接続は学外からも行うことができます．");
              EdbGUI.showAssistanceMessage
                ("情報の編集が可能になります．");
              EdbGUI.showAssistanceMessage
                ("EDBにおいて発行されたX.509個人証明書ファイル"+
                 "(PKCS#12; 拡張子 \".p12\")ファイルを選択し，"+
                 "そのファイルを解凍するためのパスワードを入力してください．");
            }
          }
        });
      // These calls decide which choice is selected when the dialog opens. The last if/else
      // decides the final state: x509 when a stored certificate path exists, otherwise passphrase.
      // Each change fires the listeners, which re-enable the matching components and refresh the
      // assistance messages.
      x509.setSelected(true);
      if (nologin != null) {
        nologin.setSelected(true);
      }
      if (userEID != 0) {
        passphrase.setSelected(true);
      }
      if (pkcs12 != null) {
        x509.setSelected(true);
      } else {
        passphrase.setSelected(true);
      }
    }
    /**
     * Returns false on cancel, on a closed dialog or on a failed connect; nothing is saved unless
     * the connect succeeds.
     */
    boolean show() {
      int result = JOptionPane.showOptionDialog
        (null,
         new Object[] {
           "EDBサーバに接続します．",
           "接続方法を選択してください．",
           panel },
         "Connect to EDB", JOptionPane.OK_CANCEL_OPTION, 
         JOptionPane.QUESTION_MESSAGE , null, null, null);
      boolean st = false;
      if (result == JOptionPane.OK_OPTION) {
        if (x509.isSelected()) {
          // Uses the field text as the path and records it in pkcs12, so that path is what gets
          // saved afterwards.
          st = edb.connect(server,port,
                           pkcs12 = pkcs12Field.getText(),
                           pwdField.getPassword());
        } else if (passphrase.isSelected()) {
          try {
            // A blank or non-numeric EID such as "12a" makes parseInt throw, which is caught below
            // and counts as a failed connect, without contacting the server.
            st = edb.connect(server,port,
                             userEID = Integer.parseInt(userField.getText()),
                             phraseField.getPassword());
          } catch (NumberFormatException ex) {
            System.err.println(ex);
            st = false;
          }
        } else {
          // The anonymous choice uses the overload that takes only server and port.
          st = edb.connect(server,port);
        }
      }
      if (st) {
        // Takes the EID from the connection rather than the form, so a certificate login also
        // records the operator EID, and an operator of 0 is not saved.
        userEID = edb.getOperator();
        if (pkcs12 != null) {
          EdbPreferences.putAccountPKCS12(pkcs12);
        }
        if (userEID != 0) {
          EdbPreferences.putAccountEID(new EdbEID(userEID));
        }
      }
      return st;
    }
  };

  /**
   * Passes a null server and port 0, leaving the choice of target to EDB.connect.
   */
  static public boolean connect(EDB edb, boolean reqlogin) {
    EdbGUI.makeAssistance();
    ConnectDialogue cd = new ConnectDialogue(edb,null,0,reqlogin);
    return cd.show();
  }

  /**
   * Always requires login and targets a fixed host on port 44443 (-Dedb.gate=host:port names
   * another, as for EdbGate.chooseServer).
   */
  static public boolean connectPKIX(EDB edb) {
    EdbGUI.makeAssistance();
    // Splits the property on ":", so "host:8443" gives host and port 8443. A value without a colon
    // has no gate[1] and throws, a non-numeric port throws NumberFormatException, and any parts
    // after a second colon are ignored.
    String[] gate = System.getProperty("edb.gate", "edb-server.example:44443").split(":");
    ConnectDialogue cd = new ConnectDialogue
      (edb,gate[0],Integer.parseInt(gate[1]),true);
    return cd.show();
  }

  //
  // Staff login
  //

  static public boolean loginAsStaff(EDB edb) {
    // Refuses without a dialog when the current operator EID is not valid, which includes the
    // anonymous case.
    if (!edb.EIDisValid(edb.getOperator())) {
      return false;
    }
    // Also returns false when staff rights are already held, so false alone does not tell the
    // caller why nothing happened.
    if (edb.isStaff()) {
      return false;
    }
    int result;
    boolean st = false;
    {
      JPasswordField passwdField = new JPasswordField();
      passwdField.setColumns(12);
      result = JOptionPane.showOptionDialog
        (null,
         new Object[] {
           "スタッフ権限を取得するためのパスフレーズを入力してください．",
           passwdField },
         "Login as Staff", JOptionPane.OK_CANCEL_OPTION, 
         JOptionPane.QUESTION_MESSAGE, null, null, null);
      if (result == JOptionPane.OK_OPTION) {
        // Only an OK press sends the entered passphrase; cancel or close leaves st false.
        st = edb.loginAsStaff(passwdField.getPassword());
      }
    }
    return st;
  }

  /**
   * Returns false without asking when the operator is not staff; otherwise the result of
   * edb.logoutFromStaff() is returned only after the user confirms with OK.
   */
  static public boolean logoutFromStaff(EDB edb) {
    if (!edb.isStaff()) {
      return false;
    }
    int result;
    boolean st = false;
    {
      result = JOptionPane.showOptionDialog
        (null,
         new Object[] {
           "スタッフ権限からログアウトします．" },
         "Logout from Staff", JOptionPane.OK_CANCEL_OPTION, 
         JOptionPane.QUESTION_MESSAGE, null, null, null);
      if (result == JOptionPane.OK_OPTION) {
        st = edb.logoutFromStaff();
      }
    }
    return st;
  }

}
