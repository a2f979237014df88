/*
 * Builds and runs the Swing dialogue that connects an EDB instance to a server, offering
 * anonymous, EID plus passphrase, or PKCS#12 certificate authentication through three radio
 * buttons. The private ConnectDialogue constructor lays out all rows once and wires each radio
 * button to enable its own components. Its show method then opens a modal option dialog and calls
 * the matching EDB.connect overload. On success it saves the certificate path and operator EID to
 * EdbPreferences for the next run. The static helpers create the assistance area before each
 * dialogue, and separate prompts acquire or drop staff rights.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPreferences;

public class EdbConnect {

    /**
     * Holds one dialogue's widgets and choices. It must be built before show is called, because
     * show reads the radio buttons, fields and panel made by the constructor.
     */
    static private class ConnectDialogue {
	/**
	 * Each list collects the widgets belonging to one authentication choice, so that choice's
	 * radio listener can enable or disable them together.
	 */
	ArrayList nologinComponents = new ArrayList();
	ArrayList passphraseComponents = new ArrayList();
	ArrayList x509Components = new ArrayList();
	JTextField pkcs12Field, userField;
	/**
	 * Starts from the stored preference, changes when a file is chosen, and is overwritten from
	 * pkcs12Field when the certificate route is confirmed.
	 */
	String pkcs12 = null;
	JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * Zero means no stored EID; the EID field is then left empty instead of showing 0.
	 */
	int userEID = 0;
	JRadioButton nologin = null, passphrase = null, x509 = null;
	JPasswordField phraseField, pwdField;
	EDB edb;
	String server = null;
	int port = 0;
	
	ConnectDialogue(EDB edb, String server, int port, boolean needLogin) {
	    this.edb = edb;
	    this.server = server;
	    this.port = port;
	    this.pkcs12 = EdbPreferences.getAccountPKCS12();
	    this.userEID = EdbPreferences.getAccountEID();
	    // The field is not editable, so the path can only change through the file chooser; a null
	    // path shows a placeholder message.
	    this.pkcs12Field = new JTextField(pkcs12 == null ? "選択されていません．" : pkcs12);
	    this.pkcs12Field.setColumns(16);
	    this.pkcs12Field.setEditable(false);
	    ButtonGroup group = new ButtonGroup();
	    int row = 0;
	    userField = new JTextField(userEID == 0 ? "" : Integer.toString(userEID));
	    userField.setColumns(8);
	    phraseField = new JPasswordField();
	    phraseField.setColumns(16);
	    pwdField = new JPasswordField();
	    pwdField.setColumns(12);
	    // The anonymous choice is added only when login is not required, so nologin stays null
	    // otherwise and later code checks for that.
	    if (!needLogin) {
		group.add(nologin = new JRadioButton(""));
		EdbGUI.addGridBag(panel,row,0,nologin);
		EdbGUI.addGridBag(panel,row++,1,2,new JLabel("認証を受けず匿名で接続する．"));
		JLabel label;
		EdbGUI.addGridBag(panel,row++,1,2,label = new JLabel("この接続は学内に制限されています．"));
		label.setFont(EdbGUI.SMALL_FONT);
		nologinComponents.add(label);
		EdbGUI.addGridBag(panel,row++,1,2,label = new JLabel("この接続により得られる情報は，匿名に対して公表されているものに限定されます．"));
		label.setFont(EdbGUI.SMALL_FONT);
		nologinComponents.add(label);
		// Because the buttons share a ButtonGroup, this fires on both selection and deselection,
		// keeping the anonymous rows enabled only while their button is chosen. On selection it
		// replaces the assistance text.
		nologin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			    JRadioButton radio = (JRadioButton)(e.getSource());
			    boolean selected = radio.isSelected();
			    Iterator iterator = nologinComponents.iterator();
			    while (iterator.hasNext()) {
				JComponent component = (JComponent)(iterator.next());
				component.setEnabled(selected);
			    }
			    if (selected) {
				EdbGUI.clearAssistanceMessage();
				EdbGUI.showAssistanceMessage("この接続は学内に制限されています．");
				EdbGUI.showAssistanceMessage("学内に公表される情報のみの閲覧が可能です．");
				EdbGUI.showAssistanceMessage("情報の編集を行うことはできません．");
			    }
			}});
		nologin.setSelected(true);
	    }
	    group.add(passphrase = new JRadioButton(""));
	    EdbGUI.addGridBag(panel,row,0,passphrase);
	    EdbGUI.addGridBag(panel,row++,1,2,new JLabel("EIDとログインパスフレーズによる認証を経て接続する．"));
	    JLabel label;
	    // The label and the EID field share a row; row advances only after the search button
	    // placed in column 3.
	    EdbGUI.addGridBag(panel,row,1,label = new JLabel("貴方の個人情報のEID:"));
	    passphraseComponents.add(label);
	    JPanel serverPanel = new JPanel(new GridBagLayout());
	    EdbGUI.addGridBag(serverPanel,0,0,label = new JLabel("S"), GridBagConstraints.EAST);
	    passphraseComponents.add(label);
	    EdbGUI.addGridBag(serverPanel,0,1,userField);
	    passphraseComponents.add(userField);
	    EdbGUI.addGridBag(panel,row,2,serverPanel);
	    JButton button;
	    EdbGUI.addGridBag(panel,row++,3,button = new JButton("検索"));
	    button.setFont(EdbGUI.MENU_FONT);
	    // The search button opens the help viewer on the web browser URL for "person", so the user
	    // can look up their EID.
	    button.addActionListener(new EdbHelpViewer.Action(edb,"検索",EDB.createWebBrowserURL("person").toString()));
	    passphraseComponents.add(button);

	    EdbGUI.addGridBag(panel,row,1,2,label = new JLabel("EDBのログインパスフレーズ:"));
	    passphraseComponents.add(label);
	    EdbGUI.addGridBag(panel,row++,2,phraseField);
	    passphraseComponents.add(phraseField);
	    EdbGUI.addGridBag(panel,row++,1,2,label = new JLabel("この接続は学内に制限されています．"));
	    label.setFont(EdbGUI.SMALL_FONT);
	    passphraseComponents.add(label);
	    passphrase.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
			JRadioButton radio = (JRadioButton)(e.getSource());
			boolean selected = radio.isSelected();
			Iterator iterator = passphraseComponents.iterator();
			while (iterator.hasNext()) {
			    JComponent component = (JComponent)(iterator.next());
			    component.setEnabled(selected);
			}
			if (selected) {
			    EdbGUI.clearAssistanceMessage();
			    EdbGUI.showAssistanceMessage("この接続は学内に制限されています．");
			    EdbGUI.showAssistanceMessage("情報の編集が可能になります．");
			    EdbGUI.showAssistanceMessage("EIDはEDBの閲覧画面で貴方自身の個人情報を閲覧したときに閲覧画面左上の方にEID=123456のように表示される整数値のことです．");
			    EdbGUI.showAssistanceMessage("パスフレーズは，EIDはWWWブラウザなどでEDBにログインするときのパスフレーズです．");
			}
		    }});
	    // Selecting passphrase deselects nologin through the group, which fires its listener and
	    // disables the anonymous rows. Each group is therefore set to a consistent enabled state
	    // before the final choice is made.
	    passphrase.setSelected(true);
	    group.add(x509 = new JRadioButton(""));
	    EdbGUI.addGridBag(panel,row,0,x509);
	    EdbGUI.addGridBag(panel,row++,1,2,new JLabel("X.509個人証明書による認証を経て接続する．"));
	    EdbGUI.addGridBag(panel,row,1,label = new JLabel("X.509個人証明書(PKCS#12):"));
	    x509Components.add(label);
	    EdbGUI.addGridBag(panel,row,2,pkcs12Field);
	    x509Components.add(pkcs12Field);
	    EdbGUI.addGridBag(panel,row++,3,button = new JButton("選択"));
	    button.setFont(EdbGUI.MENU_FONT);
	    // Cancel leaves the path untouched; otherwise the chosen file's path becomes both the
	    // shown text and the pkcs12 value used by show.
	    button.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			JFileChooser chooser = new JFileChooser();
			int result = chooser.showOpenDialog(null);
			if(result == JFileChooser.CANCEL_OPTION){
			    return;
			}
			try{
			    File file = chooser.getSelectedFile();
			    pkcs12Field.setText(pkcs12 = file.getPath());
			}catch(Exception ex){
			    System.err.println(ex);
			}
		    }
		});
	    x509Components.add(button);

	    EdbGUI.addGridBag(panel,row,1,label = new JLabel("証明書鍵を復号するパスワード:"));
	    x509Components.add(label);
	    EdbGUI.addGridBag(panel,row++,2,2,pwdField);
	    x509Components.add(pwdField);
	    x509.addChangeListener(new ChangeListener() {
		    public void stateChanged(ChangeEvent e) {
			JRadioButton radio = (JRadioButton)(e.getSource());
			boolean selected = radio.isSelected();
			Iterator iterator = x509Components.iterator();
			while (iterator.hasNext()) {
			    JComponent component = (JComponent)(iterator.next());
			    component.setEnabled(selected);
			}
			if (selected) {
			    EdbGUI.clearAssistanceMessage();
			    EdbGUI.showAssistanceMessage("この接続は学外からも行うことができます．");
			    EdbGUI.showAssistanceMessage("情報の編集が可能になります．");
			    EdbGUI.showAssistanceMessage("EDBにおいて発行されたX.509個人証明書ファイル(PKCS#12; 拡張子 \".p12\")ファイルを選択し，そのファイルを解凍するためのパスワードを入力してください．");
			}
		    }});
	    // Selecting x509 disables the passphrase rows through their listener, just as the earlier
	    // selection did for the anonymous rows.
	    x509.setSelected(true);
	    // The last setSelected decides the initial choice: x509 when a PKCS#12 path is stored,
	    // otherwise passphrase. Each change re-runs the listeners, so the enabled rows and
	    // assistance text follow it.
	    if (nologin != null) {
		nologin.setSelected(true);
	    }
	    if (userEID != 0)
		passphrase.setSelected(true);
	    if (pkcs12 != null)
		x509.setSelected(true);
	    else
		passphrase.setSelected(true);
	}

	/**
	 * Returns true only when OK was pressed and EDB.connect reported success. Cancel, a closed
	 * dialog or a bad EID all yield false.
	 */
	boolean show() {
	    int result = JOptionPane.showOptionDialog(null,
						      new Object[]{"EDBサーバに接続します．","接続方法を選択してください．",panel},
						      "Connect to EDB",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
	    boolean connected = false;
	    if (result == JOptionPane.OK_OPTION) {
		if (x509.isSelected()) {
		    // The field text is written back to pkcs12 here, so a successful certificate login
		    // saves exactly the path used.
		    connected = edb.connect(server,port,pkcs12 = pkcs12Field.getText(),pwdField.getPassword());
		} else if (passphrase.isSelected()) {
		    // Integer.parseInt throws NumberFormatException on an empty or non-numeric EID; that
		    // is reported and no connection is made.
		    try {
			userEID = Integer.parseInt(userField.getText());
		    } catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(null,"EIDが正しくありません．");
			return false;
		    }
		    connected = edb.connect(server,port,userEID,phraseField.getPassword());
		} else {
		    connected = edb.connect(server,port);
		}
	    }
	    // The EID saved is the one the connection reports through getOperator, not the typed
	    // value. A zero EID is not stored.
	    if (connected) {
		userEID = edb.getOperator();
		if (pkcs12 != null)
		    EdbPreferences.putAccountPKCS12(pkcs12);
		if (userEID != 0)
		    EdbPreferences.putAccountEID(userEID);
	    }
	    return connected;
	}
    }

    /**
     * Passes a null server and port 0 to the dialogue, which hands them unchanged to EDB.connect.
     */
    static public boolean connect(EDB edb, boolean needLogin) {
	EdbGUI.makeAssistance();
	ConnectDialogue dialogue = new ConnectDialogue(edb,null,0,needLogin);
	return dialogue.show();
    }

    /**
     * Uses a fixed server and port with needLogin true, so the anonymous choice is not offered.
     */
    static public boolean connectPKIX(EDB edb) {
	EdbGUI.makeAssistance();
	ConnectDialogue dialogue = new ConnectDialogue(edb,"pkix.server.example",44443,true);
	return dialogue.show();
    }

    /**
     * Shows no prompt and returns false when the operator EID is not valid or the session already
     * has staff rights. Otherwise the result of EDB.loginAsStaff decides success.
     */
    static public boolean loginAsStaff(EDB edb) {
	if (!EDB.EIDisValid(edb.getOperator())) return false;
	if (edb.isStaff()) return false;
	JPasswordField passwdField = new JPasswordField();
	passwdField.setColumns(12);
	int result = JOptionPane.showOptionDialog(null,
						  new Object[]{"スタッフ権限を取得するためのパスフレーズを入力してください．",passwdField},
						  "Login as Staff",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
	boolean st = false;
	if (result == JOptionPane.OK_OPTION) {
	    st = edb.loginAsStaff(passwdField.getPassword());
	}
	return st;
    }

    /**
     * Returns false without asking when the session is not staff. After confirmation it returns
     * what EDB.logoutFromStaff reports.
     */
    static public boolean logoutFromStaff(EDB edb) {
	if (!edb.isStaff()) return false;
	int result = JOptionPane.showOptionDialog(null,
						  new Object[]{"スタッフ権限からログアウトします．"},
						  "Logout from Staff",JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,null,null);
	boolean st = false;
	if (result == JOptionPane.OK_OPTION) {
	    st = edb.logoutFromStaff();
	}
	return st;
    }
}
