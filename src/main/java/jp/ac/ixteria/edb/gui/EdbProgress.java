package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * 進行状況の表示
 */
public class EdbProgress extends JDialog {
    JProgressBar bar;
    /**
     * 進行状況の表示
     * @param owner 親ウィンドウ
     * @param title 題目
     * @param max 件数
     */
    public EdbProgress(Frame owner, String title, int max) {
	// false makes the dialog non-modal, so the caller keeps working and calls setValue while it is
	// shown.
	super(owner, title, false);
	bar = new JProgressBar(0, max);
	bar.setStringPainted(true);
	getContentPane().add(bar, BorderLayout.CENTER);
	setSize(320, 64);
	setLocationRelativeTo(owner);
	// The dialog is visible as soon as it is constructed.
	setVisible(true);
    }
    /**
     * 進行状況の設定
     * @param n 処理済みの件数
     */
    public void setValue(int n) {
	bar.setValue(n);
    }
}
