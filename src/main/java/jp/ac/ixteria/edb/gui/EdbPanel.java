/*
 * Lays components out on a GridBagLayout by row and column through a family of add helpers. Each
 * helper first detaches the component from any current parent and then builds fresh
 * GridBagConstraints. As a Scrollable, the panel decides on each call whether to stretch to the
 * viewport, and with width tracking on it clamps its preferred width between a minimum and a
 * maximum. As an Autoscroll, it scrolls a square around the drag point into view. setSelected
 * shows the selection color while keeping the normal background, so deselecting restores it.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

public class EdbPanel extends JPanel
	implements Autoscroll, Scrollable {
	/**
	 * With trackWidth on, the width getter follows the viewport but clamps to minWidth and
	 * maxWidth. A negative bound turns that side off, and maxWidth starts at the screen width.
	 */
	private boolean trackWidth=false;
	private int minWidth=0, maxWidth=EdbGUI.getScreenWidth();

	/**
	 * Remembers the color for setSelected(false). The panel is opaque only when a color is given,
	 * so a null background lets the parent show through.
	 */
	public void setBackground(Color bgc) {
		backgroundColor=bgc;
		setOpaque(bgc!=null);
		super.setBackground(bgc);
	}
	/**
	 * Selection paints through super.setBackground, so backgroundColor keeps the normal color.
	 * Deselecting goes through the override, which also resets opacity.
	 */
	public void setSelected(boolean sel) {
		if(sel) {
			setOpaque(true);
			super.setBackground(EdbGUI.SELECTION_COLOR);
		} else setBackground(backgroundColor);
	}
	private Color backgroundColor=null;
	public EdbPanel(Color c) {
		super(new GridBagLayout());
		setBackground(c);
		setAutoscrolls(true);
	}
	public EdbPanel() { this(null); }
	private static final int margin=32;
	/**
	 * Scrolls a square of 2*margin pixels centered on p into view. For p=(100,50) the rectangle is
	 * (68,18,64,64).
	 */
	public void autoscroll(Point p) {
		scrollRectToVisible(new Rectangle(p.x-margin, p.y-margin, margin*2, margin*2));
	}
	/**
	 * Each inset is the distance from this panel's edge to the parent's visible bounds, plus
	 * margin, so autoscroll starts 32 pixels inside the visible border. For example, with the
	 * panel at y=-200 and the parent at y=0, the top inset is 0-(-200)+32=232. A parent must
	 * exist.
	 */
	public Insets getAutoscrollInsets() {
		Rectangle outer=getBounds();
		Rectangle inner=getParent().getBounds();
		return new Insets(inner.y-outer.y+margin, inner.x-outer.x+margin,
			       outer.height-inner.height-inner.y+outer.y+margin,
			       outer.width-inner.width-inner.x+outer.x+margin);
	}
	/**
	 * This getter has side effects. With tracking on, the preferred size is reset to null so the
	 * layout recomputes the height, then pinned to minWidth or maxWidth when the viewport is
	 * outside that range. Returning false there stops the viewport from stretching the panel: with
	 * minWidth=400 and a viewport 300 wide, the panel stays 400 wide and scrolls. Without
	 * tracking, the panel stretches only when the viewport is wider than its preferred width.
	 */
	public boolean getScrollableTracksViewportWidth() { 
		if(trackWidth) {
			if(getParent() instanceof JViewport) {
				int w=((JViewport)getParent()).getWidth();
				setPreferredSize(null);
				if(minWidth>=0 && w<minWidth) {
					setPreferredSize(new Dimension(minWidth, (int)getPreferredSize().getHeight()));
					return false;
				} else if(maxWidth>=0 && w>maxWidth) {
					setPreferredSize(new Dimension(maxWidth, (int)getPreferredSize().getHeight()));
					return false;
				}
				return true;
			} 
			return true;
		}
		if(getParent() instanceof JViewport) {
			return ((JViewport)getParent()).getWidth()>getPreferredSize().width;
		} else return false;
	}
	/**
	 * Follows the same rule vertically: the panel fills a taller viewport and otherwise keeps its
	 * preferred height and scrolls.
	 */
	public boolean getScrollableTracksViewportHeight() {
		if(getParent() instanceof JViewport) {
			return ((JViewport)getParent()).getHeight()>getPreferredSize().height;
		} else return false;
	}
	/**
	 * Block increments move one pixel; unit increments (the pointer's wheel) move as many pixels
	 * as the scrolling speed set in the Help menu.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return 1; }
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return (int)EdbGUI.getScrollingSpeed(); }
	public Dimension getPreferredScrollableViewportSize() { Dimension size=getPreferredSize(); return size; }
	public void setTrackWidth(boolean t) { trackWidth=t; }
	public void setMinimumWidth(int w) { minWidth=w; }
	public void setMaximumWidth(int w) { maxWidth=w; }
	/**
	 * Places the component at row y and column x, spanning w columns, with zero weight and no
	 * fill, so it keeps its preferred size at anchor align. Removing it from its old parent first
	 * lets a component move between cells or panels.
	 */
	public void add(int y, int x, int w, Component co, int align) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=w; constraints.gridheight=1; constraints.gridy=y;
		constraints.weightx=0.0; constraints.weighty=0.0; constraints.anchor=align; constraints.fill=GridBagConstraints.NONE;
		add(co, constraints);
	}
	public void add(int y, int x, int w, int h, Component co, int align) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=w; constraints.gridheight=h; constraints.gridy=y;
		constraints.weightx=0.0; constraints.weighty=0.0; constraints.anchor=align; constraints.fill=GridBagConstraints.NONE;
		add(co, constraints);
	}
	public void add(int y, int x, Component co, int align) {
		add(y,x,1,co, align);
	}
	public void add(int y, int x, Component co) {
		add(
			y, x, 1, co, GridBagConstraints.NORTHWEST
		);
	}
	/**
	 * Fills horizontally with weight wx, so extra row width is shared among cells in proportion to
	 * their weights.
	 */
	public void add(int y, int x, double wx, Component co) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=1; constraints.gridheight=1; constraints.gridy=y;
		constraints.weightx=wx; constraints.weighty=0.0; constraints.anchor=GridBagConstraints.NORTHWEST; 
		constraints.fill=GridBagConstraints.HORIZONTAL;
		add(co, constraints);
	}
	public void add(int y, int x, int w, Component co) {
		add(
			y, x, w, co, 
			GridBagConstraints.NORTHWEST
		);
	}
	public void add(int y, int x, int w, double wx, Component co) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=w; constraints.gridheight=1; constraints.gridy=y;
		constraints.weightx=wx; constraints.weighty=0.0; constraints.anchor=GridBagConstraints.NORTHWEST; 
		constraints.fill=GridBagConstraints.HORIZONTAL;
		add(co, constraints);
	}

	/**
	 * Weight 1 on both axes with BOTH fill makes this component soak up leftover space, pushing
	 * zero-weight neighbors toward the north-west.
	 */
	public void addDummy(int y, int x, Component co) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=1; constraints.gridheight=1; constraints.gridy=y;
		constraints.weightx=1; constraints.weighty=1; 
		constraints.fill=GridBagConstraints.BOTH;
		add(co, constraints);
	}
	/**
	 * Weights follow the fill: each axis that fills gets 1.0 and the others get 0. A fill outside
	 * the four cases keeps the default weights of 0.
	 */
	public void addFill(int y, int x, int w, int h, Component co, int align, int fill) {
		GridBagConstraints constraints=new GridBagConstraints();
		if(co.getParent()!=null) co.getParent().remove(co);
		constraints.gridx=x; constraints.gridwidth=w; constraints.gridheight=h; constraints.gridy=y;
		switch(fill) {
		case GridBagConstraints.NONE: constraints.weightx=0.0; constraints.weighty=0.0; break;
		case GridBagConstraints.BOTH: constraints.weightx=1.0; constraints.weighty=1.0; break;
		case GridBagConstraints.HORIZONTAL: constraints.weightx=1.0; constraints.weighty=0.0; break;
		case GridBagConstraints.VERTICAL: constraints.weightx=0.0; constraints.weighty=1.0; break;
		}
		constraints.anchor=align; constraints.fill=fill;
		add(co, constraints);
	}
	public void addFill(int y, int x, int w, int h, Component co, int align) {
		addFill(y, x, w, h, co, align, GridBagConstraints.BOTH);
	}
	public void addFill(int y, int x, Component co, int align) {
		addFill(y, x, 1, 1, co, align);
	}
	public void addHFill(int y, int x, int w, int h, Component co, int align) {
		addFill(y, x, w, h, co, align, GridBagConstraints.HORIZONTAL);
	}
	/**
	 * A new small-font label that fills its cell and serves as a spacer.
	 */
	public void addPadding(int y, int x) {
		addFill(y, x, 1, 1, new EdbLabel(EdbGUI.SMALL_FONT), GridBagConstraints.NORTHWEST);
	}
	public void addPadding(int y, int x, int w) {
		addFill(y, x, w, 1, new EdbLabel(EdbGUI.SMALL_FONT), GridBagConstraints.NORTHWEST);
	}
	/**
	 * Re-adds the component through the NORTHWEST, one-column helper, so its earlier span, anchor
	 * and weights are replaced. Returns false when the layout is not a GridBagLayout or the
	 * component already sits at (x,y).
	 */
	public boolean move(int y, int x, Component co) {
		LayoutManager lm=getLayout();
		if(lm!=null && lm instanceof GridBagLayout) {
			GridBagConstraints constraints=((GridBagLayout)lm).getConstraints(co);
			if(constraints==null) return false;
			if(constraints.gridx==x && constraints.gridy==y) return false;
			add(y, x, co);
			return true;
		}
		return false;
	}
}
