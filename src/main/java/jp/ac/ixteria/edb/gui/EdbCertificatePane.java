/*
 * Shows an X.509 certificate stored as text in an EDB field, as an icon plus the subject name,
 * using the picture pane it extends. setText parses the text through EdbPKI, puts the subject's
 * components one per line in the description box, and picks the normal or revoked icon from the
 * result of EdbPKI.checkValidate. show() then scales that icon into the picture box. Dragging the
 * picture exports the certificate as PEM text or as a temporary .crt file, and only while the
 * stored text is valid.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbText;

public class EdbCertificatePane extends EdbPicturePane implements MouseListener, ActionListener, FocusListener, DragSourceListener, DragGestureListener {
	/**
	 * The short form passes empty pre and post strings.
	 */
	EdbCertificatePane(EdbEditorOwner eo, String tit, String text) {
		this(eo,tit,"",text,"");
	}
	EdbCertificatePane(EdbEditorOwner eo, String tit, String pre, String text, String post) {
		super(eo,tit,pre,text,post);
	}
	/**
	 * A width of 96 with height -1 keeps the aspect ratio when scaling; with no picture the
	 * previous icon stays in place.
	 */
	void show() {
		if(myPicture!=null) {
			pictureBox.setIcon(new ImageIcon(myPicture.getScaledInstance(96,-1,0)));
		}
		setVisible(true);
	}

	@Override
	public boolean setText(String t) {
		boolean revoked=false;
		myText=t;
		if(EdbText.isValid(myText)) {
			X509Certificate certificate=EdbPKI.generateX509Certificate(getEDB(), myText);
			// Revoked means checkValidate returned false for the parsed certificate.
			revoked=!EdbPKI.checkValidate(getEDB(), certificate);
			if(certificate!=null) {
				descriptionBox.setText("<html>"+certificate.getSubjectX500Principal().toString().replaceAll(",\\s","<br>")+"</html>");
			}
			myPicture=revoked?EdbGUI.ICON_IMAGE_CERTIFICATE_REVOKED:EdbGUI.ICON_IMAGE_CERTIFICATE;
		}
		else {
			myPicture=null;
		}
		return true;
	}
	@Override
	public String getText() {
		return myText;
	}
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if(flavor.match(DataFlavor.stringFlavor)) return true;
		else if(flavor.isFlavorJavaFileListType()) return true;
		else return false;
	}
	@Override
	public Object getTransferData(DataFlavor flavor) {
		// Invalid text yields null for every flavor.
		if(!EdbText.isValid(myText)) return null;
		else if(flavor.match(DataFlavor.stringFlavor)) {
			return EdbText.isValid(myText)?EdbPKI.certificate2pem(getEDB(),myText):null;
		}
		else if(flavor.isFlavorJavaFileListType()) {
			try {
				// createTempFile adds a unique part between "EDB<eid>-" and ".crt". The file holds
				// the PEM text, is removed when the JVM exits, and is returned as a one-element
				// list.
				File file=File.createTempFile("EDB"+getEditor().getEID()+"-", ".crt");
				file.deleteOnExit();
				PrintStream ps=EdbFile.openForPrint(file);
				ps.print(EdbPKI.certificate2pem(getEDB(),myText));
				ps.close();
				ArrayList<File> list=new ArrayList<File>();
				list.add(file);
				return list;
			}
			catch(IOException ex) {System.err.println(ex);return null;}
		}
		else return null;
	}
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// No flavors are offered while the stored text is invalid.
		if(!EdbText.isValid(myText)) return null;
		else return new DataFlavor[]{DataFlavor.stringFlavor,DataFlavor.javaFileListFlavor};
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// The picture panel is the drag source component, and this pane is both the Transferable
		// and the drag-source listener.
		if(EdbText.isValid(myText)) {
			EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, picturePanel, this, this);
		}
	}
	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
	}
	@Override
	public void dragExit(DragSourceEvent dse) {
	}
	@Override
	public void dragOver(DragSourceDragEvent dsde) {
	}
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
	}
	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
}
