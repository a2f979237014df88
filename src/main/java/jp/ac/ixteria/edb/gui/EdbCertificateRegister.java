/*
 * Runs a modal dialog that registers an RSA key and X.509 certificate for a subject in six steps.
 * The steps are: make a key pair, build a PKCS#10 request, connect to a CA-side EDB, send the
 * request and receive the certificate, save the certificate and private key as PKCS#12, and
 * optionally turn on certificate login. Each Continue press runs one step through execStage. The
 * fields kp, pkcs10, edbCA and mycert pass each step's result to the next, so the steps only work
 * in order. A failing step shows an alert, terminates the CA connection if one was created, and
 * closes the dialog.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTuple;

import sun.security.pkcs10.PKCS10;

/**
 * 公開鍵と証明書の登録画面．
 */
public class EdbCertificateRegister extends JDialog {
	/**ウィンドウの幅．*/
	static final int WIDTH=768;
	/**ウィンドウの高さ．*/
	static final int HEIGHT=256;

	/**EDB.*/
	EDB edb;
	/**認証局.*/
	EDB edbCA;

	/**登録対象サブジェクト.*/
	EdbTuple subject;
	/**作成されたRSA鍵ペア.*/
	KeyPair kp;
	/**作成されたX.509証明書.*/
	X509Certificate mycert;
	/**作成されたX.509証明書要求.*/
	PKCS10 pkcs10;
	/**コモンネーム.*/
	String cn;

	/**パネル.*/
	JPanel panel;
	/**ボタン: 続行.*/
	JButton continueButton;
	/**ボタン: キャンセル.*/
	JButton cancelButton;
	/**ステージの状態表示ラベル.*/
	JLabel[] stageLabel=new JLabel[6];
	/**現在の手順.*/
	int stage;

	/**
	 * コンストラクタ．
	 * @param ec login済みのEDB
	 * @param sub 登録対象サブジェクト
	 */
	public EdbCertificateRegister(EDB ec,EdbTuple sub){
		// The owner is null and the dialog is modal, so setVisible(true) at the end blocks the
		// caller until the dialog is disposed.
		super((JFrame)null,"RSA鍵の作成と証明書の作成，登録",true);
		edb=ec;
		subject=sub;
		// cn is computed once and reused for the caption, the default file name and the PKCS#12
		// store call.
		cn=EdbPKI.getCommonName(subject);
		panel=new JPanel(new GridBagLayout());
		int y=0;
		if(subject.isPerson()){
			EdbGUI.addGridBag(panel,y++,0,2,new JLabel(new StringBuffer()
				.append("指定されたサブジェクト「").append(subject.makeCaption())
				.append("」(").append(cn).append(")について証明書を登録します．")
				.toString()));
		}
		else{
			EdbGUI.addGridBag(panel,y++,0,2,new JLabel(new StringBuffer()
				.append("指定されたサブジェクト(").append(cn)
				.append(")について証明書を登録します．")
				.toString()));
		}
		// A non-null PEM means the subject already has a certificate, so a warning row is added in
		// column 1.
		if(EdbPKI.getCertificatePEM(subject)!=null){
			EdbGUI.addGridBag(panel,y++,1,new JLabel("(既登録の証明書は無効になります)"));
		}
		// Label index i matches stage value i, which lets showStage highlight the current step by
		// index alone.
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[0]=new JLabel(
			"(手順1) RSA鍵(公開鍵，秘密鍵)ペアの作成 (10秒程度かかります)"));
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[1]=new JLabel(
			"(手順2) 公開鍵からX.509証明書要求の作成"));
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[2]=new JLabel(
			"(手順3) 認証局(CA; Certificate Authority)への接続"));
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[3]=new JLabel(
			"(手順4) X.509証明書要求と送付とX.509証明書の受領"));
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[4]=new JLabel(
			"(手順5) X.509証明書，秘密鍵をファイルへ保存 (PKCS#12形式)"));
		EdbGUI.addGridBag(panel,y++,0,2,stageLabel[5]=new JLabel(
			"(手順6) X.509証明書によるEDBへのログイン設定"));
		getContentPane().add(panel);
		//最後の行/ボタン
		stage=0;
		continueButton=new JButton("Continue");
		continueButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					execStage();
				}
			});
		cancelButton=new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					quit();
				}
			});
		// Both buttons share row y, below the last label; y is not incremented.
		EdbGUI.addGridBag(panel,y,0,cancelButton);
		EdbGUI.addGridBag(panel,y,1,continueButton);
		setBounds(
			(EdbGUI.getScreenWidth()-WIDTH)/2,
			(EdbGUI.getScreenHeight()-HEIGHT)/2,
			WIDTH,HEIGHT
		);
		showStage(0);
		setVisible(true);
	}
	/**
	 * 設定画面終了作業．
	 */
	void quit(){
		dispose();
	}
	/**
	 * 段階実行．
	 */
	void execStage(){
		// Once stage reaches 6 the dialog is already disposed, so further clicks do nothing.
		if(stage>5) return;
		boolean st=false;
		switch(stage){
		case 0: st=generateKeyPair(); break;
		case 1: st=generateCertificateRequest(); break;
		case 2: st=connectEdbCA(); break;
		case 3: st=requestCertificate(); break;
		case 4: st=savePKCS12(); break;
		case 5: st=setSSLLoginAuto(); break;
		}
		// For example, if connectEdbCA fails at stage 2, edbCA is already non-null, so its
		// connection is still terminated.
		if(!st){
			EdbGUI.showAlert(null,"手順に失敗しました．");
			if(edbCA!=null) edbCA.terminate();
			dispose();
			return;
		}
		// After the sixth step stage becomes 6, showStage(6) disables every label, and edbCA is
		// non-null because step 3 succeeded.
		stage++;
		showStage(stage);
		if(stage>=6){
			edbCA.terminate();
			dispose();
		}
	}
	/**
	 * 状態表示．
	 */
	void showStage(int s){
		for(int i=0;i<stageLabel.length;i++){
			stageLabel[i].setEnabled(i==s);
		}
	}
	/**
	 * 手順1: RSA鍵の作成.
	 * @return 結果
	 */
	boolean generateKeyPair(){
		// A null result from EdbPKI counts as failure of step 1.
		kp=EdbPKI.generateRSAKeyPair(edb);
		return (kp!=null);
	}
	/**
	 * 手順2：X.509証明書要求の作成.
	 * @return 結果
	 */
	boolean generateCertificateRequest(){
		if(kp==null) return false;
		pkcs10=null;
		try{
			pkcs10=EdbPKI.generateCertificateRequest(edb,subject,kp);
			// The request is also printed to standard output.
			if(pkcs10!=null) pkcs10.print(System.out);
		}catch(SignatureException ex){
			System.err.println(ex);
		}catch(IOException ex){
			System.err.println(ex);
		}
		// Either exception leaves pkcs10 null, so the step reports failure.
		return (pkcs10!=null);
	}
	/**
	 * 手順3：認証局に接続.
	 * @return 結果
	 */
	boolean connectEdbCA(){
		// edbCA is assigned before connecting so that the failure path in execStage can terminate
		// it.
		edbCA=new EDB();
		return EdbConnect.connectPKIX(edbCA);
	}
	/**
	 * 手順4：X.509証明書要求の送付と証明書の受領.
	 * @return 結果
	 */
	boolean requestCertificate(){
		if(edbCA==null) return false;
		try{
			// The request is rendered as text into a byte buffer and decoded with the platform
			// default charset before sending.
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			PrintStream ps=new PrintStream(baos);
			pkcs10.print(ps);
			ps.close();
			// Sends the subject's EID with the request text; the CA's reply is a certificate
			// string.
			String cert=edbCA.egCARequestSignedCertificate(subject.getEID(),baos.toString());
			// A null reply counts as failure, since the save step needs mycert.
			if(cert!=null) mycert=EdbPKI.generateX509Certificate(edb,cert);
			return (mycert!=null);
		}catch(SignatureException ex){
			System.err.println(ex);
		}catch(IOException ex){
			System.err.println(ex);
		}
		return false;
	}
	/**
	 * 手順5：X.509証明書/秘密鍵の保存.
	 * @return 結果
	 */
	boolean savePKCS12(){
		// The loop exits only after a successful store; Cancel in the chooser or a failed store
		// shows the chooser again.
		for(;;){
			File file=new File(new StringBuffer().append(cn).append(".p12").toString());
			JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
			chooser.setSelectedFile(file);
			int result=chooser.showSaveDialog(this);
			if(result==JFileChooser.CANCEL_OPTION) continue;
			file=chooser.getSelectedFile();
			// A name with no dot gets ".p12" appended, e.g. "mykey" becomes "mykey.p12", while
			// "mykey.pfx" is kept unchanged.
			if(file.getName().lastIndexOf('.')<0) file=new File(new StringBuffer().append(file.getPath()).append(".p12").toString());
			char[] pass=getPassword(edb);
			boolean st=EdbPKI.storePKCS12(edb,file,pass,cn,mycert,kp);
			if(st) return true;
		}
	}
	/**
	 * 鍵保存用パスワード入力.
	 * @param edb EDB
	 * @return 入力されたパスワード
	 */
	char[] getPassword(EDB edb){
		JPasswordField passwdField=new JPasswordField();
		passwdField.setColumns(12);
		for(;;){
			// The Object array is shown stacked: the instruction, the password field and a note.
			int result=JOptionPane.showOptionDialog(
				null,
				new Object[]{
					"鍵を暗号化するためのパスワード(8文字以上)を入力して下さい．",
					passwdField,
					"作成されたファイルから鍵情報を読み出すには，ここで入力したパスワードを指定して下さい．"
				},
				"ファイル暗号化パスワード入力",
				JOptionPane.OK_CANCEL_OPTION,
				javax.swing.JOptionPane.QUESTION_MESSAGE,
				null,null,null
				);
			// Any result other than OK shows the dialog again, and a password under 8 characters
			// is rejected, so only a password of 8 or more characters is returned.
			if(result==JOptionPane.OK_OPTION){
				char[] pass=passwdField.getPassword();
				if(pass.length<8){
					EdbGUI.showAlert(null,"入力パスワードが短すぎます．");
					continue;
				}
				return pass;
			}
		}
	}
	/**
	 * 手順6：EDBに自動ログインを設定する.
	 * @return 結果
	 */
	boolean setSSLLoginAuto(){
		//操作者本人以外の証明書のときは確認しない
		if(edb.getOperator()!=subject.getEID()) return true;
		// Declining still returns true, so step 6 never fails the sequence.
		if(!EdbGUI.confirm("証明書でEDBにログイン可能にしますか?")) return true;
		// The notice appears only when the server reports success; the step returns true either
		// way.
		if(edb.egSSLLoginAuto(true)){
			EdbGUI.showNotice(null,"「証明書でEDBにログイン可能」に設定しました．");
		}
		return true;
	}
	/**
	 * ウィンドウを閉じる操作は無視する.
	 */
	public void processWindowEvent(WindowEvent ev){
		// WINDOW_CLOSING is swallowed, so only Cancel, a failure or completion of all steps closes
		// the dialog.
		switch(ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			return;
		default:
			super.processWindowEvent(ev);
		}
	}
}
