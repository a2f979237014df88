/*
 * Draws every icon at class load into a transparent 16×16 ARGB image, using the create, graphics
 * and shape helpers. Each image is then wrapped as an ImageIcon, and the arrows also get grayed
 * disabled versions. The images are declared before the icons because static initialisers run in
 * textual order; reversed, the ImageIcon fields would wrap null. Each helper disposes its
 * Graphics2D before returning the image.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;

/**
 * アイコン（16×16の図形として描く）
 */
public class EdbIcon {
    private static final int SIZE = 16;

    private static BufferedImage create() {
	// ARGB pixels start fully transparent, so anything not drawn shows the background.
	return new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
    }
    private static Graphics2D graphics(BufferedImage im) {
	Graphics2D g = im.createGraphics();
	// Antialiasing smooths the diagonal edges of the triangles, circles and crosses.
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	return g;
    }
    /** 三角形（矢印） */
    private static Image triangle(int[] xs, int[] ys) {
	BufferedImage im = create();
	Graphics2D g = graphics(im);
	g.setColor(Color.DARK_GRAY);
	g.fillPolygon(xs, ys, 3);
	g.dispose();
	return im;
    }
    /** 色つきの円に記号 */
    private static Image mark(Color c, String s) {
	BufferedImage im = create();
	Graphics2D g = graphics(im);
	g.setColor(c);
	// Inset by one pixel, so the circle's diameter is 14 and it does not touch the edges.
	g.fillOval(1, 1, SIZE-2, SIZE-2);
	g.setColor(Color.WHITE);
	// The baseline is at y=13, so the symbol sits roughly centred in the 16-pixel circle.
	g.drawString(s, 6, 13);
	g.dispose();
	return im;
    }
    /** 証明書（失効していれば×印） */
    private static Image certificate(boolean revoked) {
	BufferedImage im = create();
	Graphics2D g = graphics(im);
	g.setColor(new Color(1f, 1f, 0.85f));
	// The fill covers x 1–14 and y 2–12. drawRect paints width+1 pixels, so the 13×10 outline
	// lands on the same edge pixels.
	g.fillRect(1, 2, SIZE-2, SIZE-5);
	g.setColor(Color.DARK_GRAY);
	g.drawRect(1, 2, SIZE-3, SIZE-6);
	g.drawLine(4, 6, 11, 6);
	g.drawLine(4, 9, 9, 9);
	g.setColor(new Color(0.8f, 0f, 0f));
	// A red seal 5 pixels across at the lower right, overlapping the paper's bottom edge.
	g.fillOval(10, 9, 5, 5);
	if(revoked) {
	    // A 2-pixel stroke from corner (1,1) to (14,14) and back across, drawn over the seal.
	    g.setStroke(new BasicStroke(2f));
	    g.drawLine(1, 1, SIZE-2, SIZE-2);
	    g.drawLine(SIZE-2, 1, 1, SIZE-2);
	}
	g.dispose();
	return im;
    }
    private static ImageIcon disabled(Image im) {
	return new ImageIcon(GrayFilter.createDisabledImage(im));
    }

    /**
     * Entirely transparent, for places that need an icon of the standard size with nothing shown.
     */
    public static final Image ICON_IMAGE_NULL = create();
    /**
     * The point is at (4,8) and the vertical base at x=11 runs from y=3 to y=13. The other three
     * arrows mirror or transpose these coordinates.
     */
    public static final Image ICON_IMAGE_LEFT = triangle(new int[]{11, 11, 4}, new int[]{3, 13, 8});
    public static final Image ICON_IMAGE_RIGHT = triangle(new int[]{5, 5, 12}, new int[]{3, 13, 8});
    public static final Image ICON_IMAGE_UP = triangle(new int[]{3, 13, 8}, new int[]{11, 11, 4});
    public static final Image ICON_IMAGE_DOWN = triangle(new int[]{3, 13, 8}, new int[]{5, 5, 12});
    public static final Image ICON_IMAGE_WARNING = mark(new Color(1f, 0.6f, 0f), "!");
    public static final Image ICON_IMAGE_ALERT = mark(Color.RED, "!");
    public static final Image ICON_IMAGE_NOTICE = mark(new Color(0f, 0.4f, 1f), "i");
    public static final Image ICON_IMAGE_CERTIFICATE = certificate(false);
    public static final Image ICON_IMAGE_CERTIFICATE_REVOKED = certificate(true);

    public static final ImageIcon ICON_NULL = new ImageIcon(ICON_IMAGE_NULL);
    public static final ImageIcon ICON_LEFT = new ImageIcon(ICON_IMAGE_LEFT);
    public static final ImageIcon ICON_RIGHT = new ImageIcon(ICON_IMAGE_RIGHT);
    public static final ImageIcon ICON_UP = new ImageIcon(ICON_IMAGE_UP);
    public static final ImageIcon ICON_DOWN = new ImageIcon(ICON_IMAGE_DOWN);
    /**
     * GrayFilter gives a lighter gray version of each arrow for disabled buttons.
     */
    public static final ImageIcon ICON_LEFT_disabled = disabled(ICON_IMAGE_LEFT);
    public static final ImageIcon ICON_RIGHT_disabled = disabled(ICON_IMAGE_RIGHT);
    public static final ImageIcon ICON_UP_disabled = disabled(ICON_IMAGE_UP);
    public static final ImageIcon ICON_DOWN_disabled = disabled(ICON_IMAGE_DOWN);
    public static final ImageIcon ICON_WARNING = new ImageIcon(ICON_IMAGE_WARNING);
    public static final ImageIcon ICON_ALERT = new ImageIcon(ICON_IMAGE_ALERT);
    public static final ImageIcon ICON_NOTICE = new ImageIcon(ICON_IMAGE_NOTICE);
    public static final ImageIcon ICON_CERTIFICATE = new ImageIcon(ICON_IMAGE_CERTIFICATE);
    public static final ImageIcon ICON_CERTIFICATE_REVOKED = new ImageIcon(ICON_IMAGE_CERTIFICATE_REVOKED);
}
