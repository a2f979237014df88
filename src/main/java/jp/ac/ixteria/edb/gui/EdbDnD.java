/*
 * Helpers for drag and drop. A shared DragSource creates gesture recognizers, and startDrag begins
 * a drag carrying a translucent snapshot of the dragged component. The snapshot from
 * createDragImage is also shown in EdbGUI.assistance when that is set.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class EdbDnD {
	private static DragSource dragSource = new DragSource();

	public static DragGestureRecognizer createDefaultDragGestureRecognizer(Component co,int act,DragGestureListener dgl){
		return dragSource.createDefaultDragGestureRecognizer(co,act,dgl);
	}

	private static AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,3f/4f);

	private static int count = 0;
	private static int dcount = 0;

	public static Image createDragImage(JComponent co){
		// Components taller than 128 pixels are drawn at three quarters size; a 200 by 400
		// component gives w 151 and h 301. The image is then capped at half the screen width and
		// at the full screen height, and is never smaller than 8 by 8.
		double scale = 1.0f;
		int cw = co.getWidth();
		int ch = co.getHeight();
		if(ch > 128) scale *= (3.0 / 4.0);
		int w = (int)(cw * scale) + 1;
		int h = (int)(ch * scale) + 1;
		int iw,ih;
		iw = w > EdbGUI.getScreenWidth() / 2 ? EdbGUI.getScreenWidth() / 2 : w; if(iw < 8) iw = 8;
		ih = h > EdbGUI.getScreenHeight() ? (h = EdbGUI.getScreenHeight()) : h; if(ih < 8) ih = 8;

		GraphicsConfiguration gc = co.getGraphicsConfiguration();
		BufferedImage image = gc.createCompatibleImage(iw,ih,Transparency.TRANSLUCENT);
		Graphics2D g = image.createGraphics();
		// The 75 percent opacity composite is set before scaling, so the printed component and its
		// light gray border both come out translucent and shrunk.
		g.setComposite(composite);
		g.scale(scale,scale);
		co.print(g);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0,0,cw - 1,ch - 1);
		return image;
	}

	public static void startDrag(DragGestureEvent dge,Cursor cur,JComponent co,Transferable tr,DragSourceListener dsl){
		DragSource ds = dge.getDragSource();
		Image image = createDragImage(co);
		if(EdbGUI.assistance != null){
			EdbGUI.assistance.clearMessage();
			EdbGUI.assistance.showIcon(new ImageIcon(image));
			EdbGUI.assistance.showMessage("をドラッグしています．");
		}
		// The image, offset by (16,0) from the cursor hotspot, is used only where the platform
		// supports drag images; otherwise a plain drag starts.
		if(DragSource.isDragImageSupported()) ds.startDrag(dge,cur,image,new Point(16,0),tr,dsl);
		else { ds.startDrag(dge,cur,tr,dsl);}
	}
}
