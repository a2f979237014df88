/*
 * Shows one text value as an HTML-rendered label inside a bordered panel, with title, prefix,
 * status and postfix rows, and swaps in a JTextPane while it is being edited. The owning editor
 * drives the cycle: startEdit hides the label and adds a TextEditor holding the text padded with
 * one space on each side. endEdit removes that pane, folds its content to one line and, if it
 * differs from myText, stores it through setText and reports the change. setText always re-renders
 * through show, which also recomputes the person-name alert in statusLabel. The outer popup menu,
 * clipboard and drop handlers all store their results through setText, then call the editorObject
 * notification methods.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.text.Keymap;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbText;

public
class EdbTextObject extends EdbEditorObject	implements ClipboardOwner, DragSourceListener, ComponentListener, DragGestureListener {

    /**
     * The stored value; invalid input is replaced by "" in the constructor and in setText, so
     * later code can call equals and length on it.
     */
    protected String myText;
    protected boolean editable = true;

    protected JPanel panel;
    protected JPanel textPanel;
    protected String  title;
    protected String  prefix;
    protected String  postfix;
    protected JLabel  titleLabel;
    protected JLabel  prefixLabel;
    protected JLabel  statusLabel;
    protected JLabel  postfixLabel;

    /**
     * Read-only display of myText; show fills it with HTML. It is hidden while textEditor exists.
     */
    protected JLabel   textBox;

    /**
     * Non-null only between startEdit and endEdit; show checks it to decide whether to update the
     * pane or the label.
     */
    protected TextEditor textEditor;
    /**
     * What was actually added to textPanel: the editor itself, or a JScrollPane around it in
     * paragraph mode. endEdit removes this one.
     */
    protected JComponent  textEditorPane;

    JPanel getPanel() {
        return panel;
    }
    int getWidth() {
        // Returns 0 when the panel does not exist, instead of failing.
        return( panel != null ? (int)panel.getSize().getWidth() : 0 );
    }

    /**
     * Paragraph mode is fixed at construction: it selects the scroll-pane editor and the
     * table-wrapped HTML in show.
     */
    private boolean  paragraph = false;
    private boolean  latin = false;
    private boolean  pronounce = false;
    private boolean  personname = false;

    /**
     * Set and cleared by show; a non-empty value enables the status-label dialog and the alert in
     * mouseEntered.
     */
    private String  alertReason = null;

    int maxWidth = 512;

    /**
     * 0 until componentResized finds the label too wide; after that show adds a width attribute
     * and componentResized does nothing more.
     */
    int width;
    protected DragSource dragSource;

    void setMaximumWidth( int w ) {
	maxWidth = w;
    }

    EdbTextObject( EdbEditorOwner eo, String tit, String text ) {
	// Delegates with empty prefix and postfix and paragraph mode off.
	this( eo, tit, "", text, "" );
    }

    EdbTextObject( EdbEditorOwner eo, String tit, String pre, String text, String post ) {
	this( eo, false, tit, pre, text, post );
    }

    EdbTextObject( EdbEditorOwner eo, boolean para, String tit, String pre, String text, String post ) {
	super( eo );
	myText = text;

	paragraph = para;

	title = tit;
	prefix = pre;
	postfix = post;

	// The panel stacks, in rows 0 to 4, the title, prefix, bordered text box, status icon and
	// postfix.
	panel = new JPanel( new GridBagLayout() );
	panel.setOpaque( false );

	if( !EdbText.isValid( myText ) ) {
	    myText = "";
	}

	textBox = new JLabel();

	textPanel = new JPanel( new GridBagLayout() );

	textPanel.add( textBox );
	textPanel.setBorder( EdbGUI.etchedBorder );

    	EdbGUI.addGridBag( panel, 0, 0, titleLabel = new JLabel( title ) );
	titleLabel.setFont( EdbGUI.SMALL_FONT );

    	EdbGUI.addGridBag( panel, 0, 1, prefixLabel = new JLabel( prefix ) );
	prefixLabel.setFont( EdbGUI.SMALL_FONT );

    	EdbGUI.addGridBag( panel, 0, 2, textPanel );
	textBox.setFont( EdbGUI.NORMAL_FONT );

    	EdbGUI.addGridBag( panel, 0, 3, statusLabel = new JLabel() );

    	EdbGUI.addGridBag( panel, 0, 4, postfixLabel = new JLabel( postfix ) );
	postfixLabel.setFont( EdbGUI.SMALL_FONT );

	// The resize listener enforces maxWidth. The mouse listeners give the popup, click-to-edit and
	// the alert dialog.
	textBox.addComponentListener( this );
	textBox.addMouseListener( this );
	statusLabel.addMouseListener( this );

	dragSource = new DragSource();
	// Drags can start from the frame or from the label, but only the label accepts drops.
	dragSource.createDefaultDragGestureRecognizer( textPanel, DnDConstants.ACTION_COPY, this );
	dragSource.createDefaultDragGestureRecognizer( textBox, DnDConstants.ACTION_COPY, this );
	new DropTarget( textBox, new TextDropListener() );
    }

    public void addMouseListener(MouseListener ml) {
	// Forwarded to the outer panel, so the listener sees clicks on the panel and not on its child
	// labels.
	panel.addMouseListener(ml);
    }

    public void componentHidden( ComponentEvent ce ) {
    }

    public void componentMoved( ComponentEvent ce ) {
    }

    // Once the label grows wider than maxWidth, fix the width and re-render the text.
    public void componentResized( ComponentEvent ce ) {
	// Runs only until width is first set. Example: with maxWidth 512 and a preferred label width
	// of 700, width becomes 504 and show re-renders with width="512".
	if( width != 0 ) return;
	Dimension d = textBox.getPreferredSize();
	boolean changed = false;
	int w = (int)d.getWidth();
	if( w > maxWidth ) {
	    changed = width != maxWidth;
	    width = maxWidth-8;
	}
	if( changed ) {
	    show();
	}
	// Revalidates on every resize before width is set, whether or not the text was re-rendered.
	panel.revalidate();
    }

    public void componentShown( ComponentEvent ce ) {
    }

    /**
     * While editing, inherited names win over the enclosing class: getText, setText, cut, copy and
     * paste here act on the pane's own content. pastable, myText and the editorObject calls reach
     * EdbTextObject.
     */
    private class TextEditor extends JTextPane implements MouseListener {
	private JPopupMenu  pm;

	TextEditor() {
	    // A keymap of its own: the look and feel's keymap is shared by every text pane.
	    Keymap km = addKeymap( null, getKeymap() );
	    setKeymap( km );
	    // Enter and Tab both call registEditorObject(null) on the editor. Tab also asks to move
	    // focus to the next object.
	    km.addActionForKeyStroke( KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new AbstractAction() {
		public void actionPerformed( ActionEvent ae ) {
		    getEditor().registEditorObject( null );
		}
	    } );
	    km.addActionForKeyStroke( KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new AbstractAction() {
		public void actionPerformed( ActionEvent ae ) {
		    getEditor().registEditorObject( null );
		    editorObjectRotateFocus();
		}
	    } );
	    addMouseListener( this );
	}

	public void mouseClicked( MouseEvent e ) {
	}

	private void edit() {
	}

	// Wraps the current selection with the markup strings s and e.
	private void beAttributed( String s, String e ) {
	    int st = getSelectionStart();
	    int en = getSelectionEnd();
	    try {
		Document d = getDocument();
		// The end marker goes in first so that st still points at the selection start. Example:
		// selection 3..7 gets "}" at 7, then the opening marker at 3. With no selection both land
		// at the caret as an empty pair. Insertion failures are ignored.
		d.insertString( en, e, null );
		d.insertString( st, s, null );
	    } catch( Exception ex ) {
	    }
	}

	private void mousePopupShow( MouseEvent e ) {
	    pm = new JPopupMenu();
	    String s = getSelectedText();
	    // Words are counted on the one-line form of the pane's text. n > 1 enables the reorder
	    // items.
	    String text = EdbText.makeOneLine( getText() );
	    String[] ss = text.split( " " );
	    int n = ss.length;
	    pm.add( new EdbMenu.Item( "編集終了", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    getEditor().registEditorObject( null );
		}
	    }, true ) );
	    pm.addSeparator();
	    // cut, copy and paste resolve to the JTextPane's own selection-based methods. The Cut,
	    // Copy and Delete items need a valid selection.
	    pm.add( new EdbMenu.Item( "カット", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    cut();
		}
	    }, EdbText.isValid( s ) ) );
	    pm.add( new EdbMenu.Item( "コピー", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    copy();
		}
	    }, EdbText.isValid( s ) ) );
	    pm.add( new EdbMenu.Item( "ペースト", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    paste();
		}
	    }, pastable() ) );
	    pm.add( new EdbMenu.Item( "削除", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    deleteText();
		}
	    }, EdbText.isValid( s ) ) );
	    pm.addSeparator();
	    pm.add( new EdbMenu.Item( "元に戻す", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    rewind();
		}
	    }, !myText.equals( text ) ) );
	    pm.add( new EdbMenu.Item( "逆順", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    reverse();
		}
	    }, EdbText.isValid( text ) && n > 1 ) );
	    pm.add( new EdbMenu.Item( "左回転", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    rotateLeft();
		}
	    }, EdbText.isValid( text ) && n > 1 ) );
	    pm.add( new EdbMenu.Item( "右回転", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    rotateRight();
		}
	    }, EdbText.isValid( text ) && n > 1 ) );
	    pm.addSeparator();
	    // The markup items are always enabled. With nothing selected they insert an empty pair at
	    // the caret.
	    pm.add( new EdbMenu.Item( "上付き", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\^{", "}" );
		}
	    }, true ) );
	    pm.add( new EdbMenu.Item( "下付き", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\_{", "}" );
		}
	    }, true ) );
	    pm.add( new EdbMenu.Item( "数式", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\M{", "}" );
		}
	    }, true ) );
	    pm.add( new EdbMenu.Item( "テクニカルターム", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\N{", "}" );
		}
	    }, true ) );
	    pm.add( new EdbMenu.Item( "削除線", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\D{", "}" );
		}
	    }, true ) );
	    pm.add( new EdbMenu.Item( "挿入印", new ActionListener() {
		public void actionPerformed( ActionEvent e ) {
		    beAttributed( "\\I{", "}" );
		}
	    }, true ) );
	    if( pm.getComponentCount() > 0 ) {
		pm.show( e.getComponent(), e.getX()+8, e.getY() );
	    } else {
		pm = null;
	    }
	}

	private void rewind() {
	    // Restores the stored value with the same one-space padding that startEdit uses.
	    setText( " "+myText+" " );
	}

	private void deleteText() {
	    // Only the selection goes; the menu item is enabled only while text is selected.
	    replaceSelection( "" );
	}

	private void reverse() {
	    // Works on the pane's text and keeps the padding. Example: "a b c" becomes " c b a" before
	    // makeOneLine and the re-padding.
	    String text = EdbText.makeOneLine( getText() );
	    String[] ss = text.split( " " );
	    String s = "";
	    for( int i=ss.length-1; i>=0; i-- ) {
		s += ( " "+ss[i] );
	    }
	    setText( " "+EdbText.makeOneLine(s)+" " );
	}

	private void rotateLeft() {
	    String text = EdbText.makeOneLine( getText() );
	    String[] ss = text.split( " " );
	    String s = "";
	    // Example: "a b c" gives " b c a"; the first word moves to the end.
	    for( int i=1; i<ss.length; i++ ) {
		s += ( " "+ss[i] );
	    }
	    s += ( " "+ss[0] );
	    setText( " "+EdbText.makeOneLine(s)+" " );
	}

	private void rotateRight() {
	    String text = EdbText.makeOneLine( getText() );
	    String[] ss = text.split( " " );
	    String s = "";
	    // Example: "a b c" gives " c a b"; the last word moves to the front.
	    s += ( " "+ss[ss.length-1] );
	    for( int i=0; i<ss.length-1; i++ ) {
		s += ( " "+ss[i] );
	    }
	    setText( " "+EdbText.makeOneLine(s)+" " );
	}

	public void mousePressed( MouseEvent e ) {
	    // Both press and release are checked, because platforms differ on which event is the popup
	    // trigger.
	    if( e.isPopupTrigger() ) {
		mousePopupShow( e );
	    }
	}

	public void mouseReleased( MouseEvent e ) {
	    if( e.isPopupTrigger() ) {
		mousePopupShow( e );
	    }
	}

	public void mouseEntered( MouseEvent e ) {
	}

	public void mouseExited( MouseEvent e ) {
	}
    }

    public void setToolTipText( String t ) {
	textBox.setToolTipText( t );
    }

    public void setLabelFont( Font f ) {
	textBox.setFont( f );
    }
    public void setSubFont( Font f ) {
	prefixLabel.setFont( f );
	postfixLabel.setFont( f );
    }
    public void setTitleFont( Font f ) {
	titleLabel.setFont( f );
    }
    public void setFont( Font f ) {
	setLabelFont( f );
	setSubFont( f );
	setTitleFont( f );
    }

    public void setLabelFgc( Color c ) {
	textBox.setForeground( c );
    }
    public void setSubFgc( Color c ) {
	titleLabel.setForeground( c );
	prefixLabel.setForeground( c );
	postfixLabel.setForeground( c );
    }
    public void setFgc( Color c ) {
	setLabelFgc( c );
	setSubFgc( c );
    }

    public boolean isEditable() {
	// Editing needs this object's own flag and the editor's editing mode together.
	return( editable && getEditor().isEditting() );
    }

    void setEditable( boolean e ) {
	editable = e;
	if( textPanel != null ) {
	    // A null background lets the parent's background show through, marking the field
	    // read-only.
	    textPanel.setBackground( ( editable ? Color.WHITE : null ) );
	}
    }

    boolean startEdit() {
	// Calling it again while already editing does nothing and still reports success.
	if( textEditor != null ) return true;
	textBox.setVisible( false );
	textEditor = new TextEditor();
	String tip = textBox.getToolTipText();
	// The label's tooltip is copied to the editor only when it is valid.
	if( EdbText.isValid( tip ) ) textEditor.setToolTipText( tip );
	textEditor.setText( " "+myText+" " );
	textEditor.setFont( textBox.getFont() );
	textEditor.setBorder( EdbGUI.etchedBorder );
	textEditor.setEditable( true );
	if( paragraph ) {
	    Dimension dim = textPanel.getSize();
	    JScrollPane sp;
	    EdbGUI.addGridBag( textPanel, 0, 0, sp=new JScrollPane( textEditor ) );
	    // The scroll pane is 512 wide and twice the current text panel height. Example: a 40-pixel
	    // panel gives 512 by 80.
	    sp.setPreferredSize( new Dimension( 512, (int)(dim.getHeight()*2) ) );
	    textEditorPane = sp;
	} else {
	    EdbGUI.addGridBag( textPanel, 0, 0, textEditor );
	    textEditorPane = textEditor;
	}
	textEditor.requestFocus();
	// Selecting everything lets the first keystroke replace the whole value.
	textEditor.selectAll();
	return true;
    }
    boolean endEdit() {
	boolean changed = false;
	if( textEditor != null ) {
	    // Removes whichever component was added, the scroll pane or the bare editor, if it is
	    // still attached.
	    if( textEditorPane.getParent() != null ) {
		textEditorPane.getParent().remove( textEditorPane );
	    }
	    String s = EdbText.makeOneLine( textEditor.getText() );
	    changed = ( !myText.equals( s ) );
	    // Both references are cleared before setText, so show renders into the label instead of
	    // writing back into the discarded pane.
	    textEditorPane = null;
	    textEditor = null;
	    if( changed ) setText( s );
	}
	textBox.setVisible( true );
	if( changed ) {
	    // The change is reported only after the label is visible again. An unchanged text, or no
	    // active editor, returns false with no notification.
	    editorObjectNotifyChanged();
	}
	return changed;
    }
    public void mouseClicked( MouseEvent e ) {
	Component co = e.getComponent();
	// A plain button-1 click on the text starts editing only while editable. A click on the status
	// icon shows the alert text in a dialog.
	if( isEditable() && co == textBox && isSimpleButton1Click( e ) ) {
	    getEditor().registEditorObject( this );
	}
	if( co == statusLabel && isSimpleButton1Click( e ) && EdbText.isValid( alertReason ) ) {
	    JOptionPane.showMessageDialog( null, alertReason );
	}
    }

    protected void edit() {
	getEditor().registEditorObject( this );
    }

    private void reverse() {
	// Outer versions reorder the stored myText, not a pane. The result is stored unpadded, then
	// reported through both notification calls.
	if( !isEditable() ) return;
	String text = EdbText.makeOneLine( getText() );
	String[] ss = text.split( " " );
	String s = "";
	for( int i=ss.length-1; i>=0; i-- ) {
	    s += ( " "+ss[i] );
	}
	setText( EdbText.makeOneLine(s) );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    private void rotateLeft() {
	if( !isEditable() ) return;
	String text = EdbText.makeOneLine( getText() );
	String[] ss = text.split( " " );
	String s = "";
	for( int i=1; i<ss.length; i++ ) {
	    s += ( " "+ss[i] );
	}
	s += ( " "+ss[0] );
	setText( EdbText.makeOneLine(s) );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    private void rotateRight() {
	if( !isEditable() ) return;
	String text = EdbText.makeOneLine( getText() );
	String[] ss = text.split( " " );
	String s = "";
	s += ( " "+ss[ss.length-1] );
	for( int i=0; i<ss.length-1; i++ ) {
	    s += ( " "+ss[i] );
	}
	setText( EdbText.makeOneLine(s) );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    protected void mousePopupShow( MouseEvent e ) {
	String text = EdbText.makeOneLine( getText() );
	String[] ss = text.split( " " );
	int n = ss.length;
	// This menu is assembled by the browser. Copy is enabled whenever there is text, even when
	// editing is not allowed.
	EdbBrowser browser = getBrowser();
	browser.popupMake( e );
	browser.popupAdd( new EdbMenu.Item( "編集", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		edit();
	    }
	}, isEditable() ) );
	browser.popupAdd( new EdbMenu.Item( "カット", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		cut();
	    }
	}, isEditable() && EdbText.isValid( myText ) ) );
	browser.popupAdd( new EdbMenu.Item( "コピー", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		copy();
	    }
	}, EdbText.isValid( myText ) ) );
	browser.popupAdd( new EdbMenu.Item( "ペースト", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		paste();
	    }
	}, isEditable() && pastable() ) );
	browser.popupAdd( new EdbMenu.Item( "削除", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		// The outer delete clears the whole value.
		delete();
	    }
	}, isEditable() ) );
	browser.popupSeparator();
	browser.popupAdd( new EdbMenu.Item( "逆順", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		reverse();
	    }
	}, isEditable() && EdbText.isValid( text ) && n > 1 ) );
	browser.popupAdd( new EdbMenu.Item( "左回転", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		rotateLeft();
	    }
	}, isEditable() && EdbText.isValid( text ) && n > 1 ) );
	browser.popupAdd( new EdbMenu.Item( "右回転", new ActionListener() {
	    public void actionPerformed( ActionEvent e ) {
		rotateRight();
	    }
	}, isEditable() && EdbText.isValid( text ) && n > 1 ) );
	browser.popupShow( e );
    }
    public void mousePressed( MouseEvent e ) {
	if( e.isPopupTrigger() ) {
	    mousePopupShow( e );
	}
    }

    public void mouseReleased( MouseEvent e ) {
	if( e.isPopupTrigger() ) {
	    mousePopupShow( e );
	}
    }

    public void mouseEntered( MouseEvent e ) {
	EdbCursor.setHandCursor( e );
	EdbGUI.clearAssistanceMessage();
	EdbGUI.showAssistanceMessage( textBox.getToolTipText() );
	// Messages stack after the clear: tooltip, popup hint, then how to start editing, which
	// depends on the editor's mode.
	EdbGUI.showAssistanceMessage( "ポップアップメニューが表示されます．" );
	if( getEditor().isEditting() ) {
	    EdbGUI.showAssistanceMessage( "クリックで編集を開始します．" );
	} else {
	    EdbGUI.showAssistanceMessage( "編集を行うにはプルダウンメニューから「編集開始」を選択してください．" );
	}
	if( personname ) {
	    EdbGUI.showAssistanceMessage( "人名の記述は，英語の場合でも，必ず「姓」「名」の順に記述してください．" );
	    EdbGUI.showAssistanceMessage( "「姓」と「名」間には空白を入れてください．" );
	    // The "." escape hint is left out when pronounce is set, matching show, which skips the
	    // alert in that case.
	    if( !pronounce ) {
		EdbGUI.showAssistanceMessage( "人名以外を記述する場合には，最初に半角の「.」を記してください．" );
	    }
	}
	if( EdbText.isValid( alertReason ) ) {
	    EdbGUI.showAssistanceAlert( alertReason );
	}
    }

    public void mouseExited( MouseEvent e ) {
	EdbCursor.setNormalCursor( e );
    }

    void show() {
	if( textEditor != null ) {
	    // While editing, only the pane is refreshed. The HTML, background and alert are left until
	    // the label is shown again.
	    textEditor.setText( " "+myText+" " );
	} else {
	    // The text is converted by the "HTML" EdbDoc instance, and the result is wrapped so the
	    // JLabel renders it as HTML.
	    EdbDoc doc = EdbDoc.getInstance( getEDB(), "HTML" );
	    doc.textPuts( myText );
	    // The width attribute is added only after componentResized has set width. It uses
	    // maxWidth, not width.
	    String wstr = ( width != 0 ?
			    " width=\""+maxWidth+"\"" : "" );
	    if( !EdbText.isValid( myText ) ) {
		// Empty text is shown as two spaces instead of an empty HTML body.
		textBox.setText( "  " );
	    } else {
		if( paragraph ) {
		    String s = doc.getString();
		    textBox.setText( "<html><body>"
				 +"<table"+wstr+" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">"
				 +"<tr><td>"
				 +s
				 +"</td></tr></table>"
				 +"</body></html>" );
		} else {
		    String s = doc.getString();
		    textBox.setText( "<html><body>"+s+"</body></html>" );
		}
	    }
	    textPanel.setBackground( ( editable ? Color.WHITE : null ) );
	    // A person's name without a space between family and given name gets an alert icon.
	    if( personname && !pronounce && myText.length() > 0 && myText.charAt(0) != '.' && myText.indexOf(" ") < 0 ) {
		statusLabel.setIcon( new ImageIcon( EdbGUI.ICON_IMAGE_ALERT ) );
		alertReason = "人名の「姓」と「名」の間に空白をいれてください．";
		statusLabel.setToolTipText( alertReason );
	    } else {
		statusLabel.setIcon( null );
		alertReason = null;
		statusLabel.setToolTipText( "" );
	    }
	}
	// Every call makes the panel visible, whichever branch ran.
	setVisible( true );
    }
    public void setVisible( boolean v ) {
	panel.setVisible( v );
    }
    public boolean isVisible() {
	return panel.isVisible();
    }
    public boolean isParagraph() {
	return paragraph;
    }
    public void setLatin( boolean b ) {
	latin = b;
    }
    public boolean isLatin() {
	return latin;
    }
    public void setPronounce( boolean b ) {
	pronounce = b;
    }
    public boolean isPronounce() {
	return pronounce;
    }
    public void setPersonname( boolean b ) {
	personname = b;
    }
    public boolean isPersonname() {
	return personname;
    }
    public boolean setText( String t ) {
	myText = t;
	// Always returns true. Each call re-renders through show.
	if( !EdbText.isValid( myText ) ) {
	    myText = "";
	}
	show();
	return true;
    }
    public String getText() {
	return myText;
    }
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
	// Reports every flavor as supported.
	return true;
    }

    public void dragGestureRecognized( DragGestureEvent dge ) {
	// Empty text starts no drag. Otherwise myText is offered as a StringSelection for a copy drag.
	if( EdbText.isValid( myText ) ) {
	    Transferable tr = new StringSelection( myText );
	    EdbDnD.startDrag( dge, DragSource.DefaultCopyDrop, textBox, tr, this );
	}
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }
    public void dragExit(DragSourceEvent dse) {
    }
    public void dragOver(DragSourceDragEvent dsde) {
    }
    public void dragDropEnd(DragSourceDropEvent dsde) {
    }
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public class TextDropListener implements DropTargetListener {
	public void dragEnter( DropTargetDragEvent dtde ) {
	    // Grey highlights an editable target only while the drag offers a text flavor. dragExit
	    // resets it to white.
	    if( !isEditable() ) return;
	    DataFlavor[] flavors = dtde.getCurrentDataFlavors();
	    try {
		for( int i=0; i<flavors.length; i++ ) {
		    if( flavors[i].isFlavorTextType() ) {
			textPanel.setBackground( Color.LIGHT_GRAY );
			return;
		    }
		}
	    } catch( Exception ex ) {
		ex.printStackTrace();
	    }
	}
	public void dragExit( DropTargetEvent dte ) {
	    if( !isEditable() ) return;
	    textPanel.setBackground( Color.WHITE );
	}
	public void dragOver( DropTargetDragEvent dtde ) {
	}
	public void dropActionChanged( DropTargetDragEvent dtde ) {
	}
	public void drop( DropTargetDropEvent dtde ) {
	    // The highlight is cleared before any checks, so a rejected drop leaves no grey.
	    textPanel.setBackground( Color.WHITE );
	    if( !isEditable() ) {
		dtde.rejectDrop();
		return;
	    }
	    try {
		Transferable tr = dtde.getTransferable();
		DataFlavor[] flavors = tr.getTransferDataFlavors();
		for( int i=0; i<flavors.length; i++ ) {
		    // The string flavor of a StringSelection is a serialized-object flavor, so a plain
		    // string drag matches here. Only the first such flavor is tried; non-String data
		    // completes the drop as failed.
		    if( flavors[i].isFlavorSerializedObjectType() ) {
			dtde.acceptDrop( DnDConstants.ACTION_COPY );
			Object o = tr.getTransferData( flavors[i] );
			if( o instanceof String ) {
			    dropSetText( (String)o );
			    dtde.dropComplete( true );
			} else {
			    dtde.dropComplete( false );
			}
			return;
		    }
		}
		dtde.rejectDrop();
	    } catch( Exception ex ) {
		ex.printStackTrace();
		dtde.rejectDrop();
	    }
	}
    }

    private void dropSetText( String s ) {
	// An identical value is ignored, so no change is reported. paste also passes through here.
	if( myText.equals( s ) ) return;
	setText( s );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    public void lostOwnership( Clipboard cb, Transferable tr ) {
    }

    protected void cut() {
	// Does nothing on empty text. Otherwise it puts the value on the clipboard, then clears it and
	// reports the change.
	if( !EdbText.isValid( myText ) ) return;
	EdbGUI.clipboardPutString( myText, this );
	setText( "" );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }

    protected void copy() {
	if( !EdbText.isValid( myText ) ) return;
	EdbGUI.clipboardPutString( myText, this );
    }
    protected boolean pastable() {
	// Reads the clipboard on every call, so the menu state matches the clipboard when the menu is
	// built.
	String s = EdbGUI.clipboardGetString();
	return EdbText.isValid( s );
    }

    protected void paste() {
	String s = EdbGUI.clipboardGetString();
	if( EdbText.isValid( s ) ) {
	    dropSetText( s );
	}
    }

    protected void delete() {
	// Clears and notifies even when the value is already empty.
	setText( "" );
	editorObjectNotifyChanged();
	editorObjectInnovateEditor();
    }
}
