/*
 * A tree of UI nodes in which each node holds child nodes, a bounds rectangle relative to its
 * parent, a Style and an optional click listener. layout(width) sizes a node and places its
 * children left to right in rows, starting a new row after a child that asks for a line break or
 * that uses up the remaining width, and then clears the dirty flag. isDirty reports whether any
 * node in the subtree still needs layout. paint and hitTest walk the same tree, each adding or
 * removing a node's bounds offset so that children work in parent-relative coordinates.
 */
package ui;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.util.IntRect;

import java.util.Vector;

public class Component {

	/**
	 * Size of one padding step in pixels, a quarter of the engine font height; every packed
	 * padding byte is multiplied by it.
	 */
	public static final int unitScale = GameEngine.fontHeight / 4;
	
	/**
	 * Counter shared by all instances, starting at 1; it gives each new component a distinct
	 * numeric label.
	 */
	static int instanceCount = 1;

	public boolean dirty = true; // new Component need layout first
	
	ClickListener hitArea = null;

	public Vector<Component> children = new Vector<Component>();
	
	public String label = null;
	
	public IntRect bounds = new IntRect(0,0,0,0);
	
	public boolean lineBreak = false;

	public Style style = new Style();
	
	public Component() {
		// The default label is the creation number, such as "1" or "2", until the caller replaces
		// it.
		label = String.valueOf( instanceCount ++ );
	}
	
	public void addChild( Component c ) {
		children.addElement( c );
	}
	
	public void appendChild( Component c ) {
		addChild( c );
	}
	
	public void paint( CanvasPainter g, int x, int y, int w, int h ) {
		for( int k = 0 ; k < children.size() ; k++ ) {
			Component c = (Component)children.elementAt( k );
			if( c != null )
			c.paint( g, x + this.bounds.x, y + this.bounds.y, this.bounds.width, this.bounds.height );
		}
	}
		
	public Component childAt( int i ) {
		return (Component)children.elementAt( i );
	}
	
	/**
	 * Searches direct children only and returns the first one whose label matches, or null if none
	 * does.
	 */
	public Component findChild( String label ) {
		for( Component c : children ) {
			if( c.label.equals( label ) ) {
				return c;
			}
		}
		return null;
	}

	public Component firstChild() {
		return (Component)children.firstElement();
	}

	public ClickListener getHitArea() {
		return this.hitArea;
	}
	
	/**
	 * Moves the point into this node's child space and descends into the first child, in list
	 * order, whose bounds contain it. Returns this node when no child matches, and also when it
	 * has no children, without checking its own bounds.
	 */
	Component hitTest( int x, int y ) {
		if( children.size() > 0 ) {
			int tx = x - bounds.x;
			int ty = y - bounds.y;
			for( int i = 0 ; i < children.size() ; i++ ) {
				Component c = (Component)children.elementAt( i );
				if( c != null && c.bounds.containsPoint( tx, ty ) ) {
					return c.hitTest( tx, ty );
				}
			}
		} 
		return this;
	}
	
	public int getHeight() {
		return bounds.height;
	}

	public Component lastChild() {
		return (Component)children.lastElement();
	}
	
	public boolean isDirty() {
		if( dirty ) {
			return true;
		} else {
			for( int i = 0 ; i < children.size() ; i++ ) {
				Component c = (Component)children.elementAt( i );
				if( c != null ) {
					if( c.isDirty() ) {
						return true;
					}
				}
			}
		} 
		return false;
	}


	public boolean isHitAt(int x, int y) {
		// Only the listener of the deepest hit node is asked; if it has none, the result is false
		// and parent listeners are not tried.
		ClickListener hit = hitTest(x, y).hitArea;
		if( hit != null ) {
			return hit.onClick(x, y);
		} else {
			return false;
		}
	}
	
	public void invalidate() {
		dirty = true;
	}
	
	public void layout( int nw  ) {		
		
		Style s = this.style;
		
		// A fixedWidth above 0 is used exactly and -1 takes all of nw; any other value is added to
		// nw, so -10 with nw 200 gives 190.
		this.bounds.width = s.fixedWidth > 0 ? 	
					 s.fixedWidth :
					 s.fixedWidth == -1 ?
					 nw : 
					 nw + s.fixedWidth ;
			
		int ncw = this.bounds.width;
		
		// Each padding int packs four bytes, left to right being the top to the low byte. The
		// default borderPadding 1<<24|1<<8 gives left 1 and right 1 steps, 4 px each when
		// unitScale is 4.
		int bgPadL = ((s.backgroundPadding >> 24) & 0xFF) * unitScale;
		int bgPadT = ((s.backgroundPadding >> 16) & 0xFF) * unitScale;
		int bgPadR = ((s.backgroundPadding >> 8 ) & 0xFF) * unitScale;
		int bgPadB = (s.backgroundPadding         & 0xFF) * unitScale;
		
		int bdrPadL = ((s.borderPadding >> 24 ) & 0xFF) * unitScale;
		int bdrPadT = ((s.borderPadding >> 16 ) & 0xFF) * unitScale;
		int bdrPadR = ((s.borderPadding >> 8  ) & 0xFF) * unitScale;
		int bdrPadB = ((s.borderPadding       ) & 0xFF) * unitScale;
			
		ncw = ncw - bgPadL - bdrPadL - bgPadR - bdrPadR;
		int width = ncw;

		int cx = bgPadL + bdrPadL;
		int cy = bgPadT + bdrPadT;
		int maxH = 0;
		
		// Package Up the padding and pre-padding into cx,cy
		
		for( int i = 0 ; i < children.size() ; i++ ) {
			Component c = (Component)children.elementAt( i );
			if( c != null ) {
				
				c.bounds.x = cx;
				c.bounds.y = cy;
	
				// The child gets only the width left in the current row, so a child with
				// fixedWidth -1 fills the rest of the row.
				c.layout( ncw );
				
				if( maxH < c.bounds.height ) {
					maxH = c.bounds.height;
				}
				
				ncw -= c.bounds.width;
				
				// The child is moved after ncw has dropped by its width, so it ends at the row's
				// right edge and cx stays put. For example, with width 100 and a 30-wide docked
				// child, it lands at cx+70.
				if( c.style.dockMode == 2 ) {
					// push to the right edge
					c.bounds.x = cx + ncw;
				} else {
					cx += c.bounds.width;
				}
				
				// The check runs after the child is placed, so a child wider than the space left
				// still sits on the current row before the next row starts below the tallest
				// child.
				if( c.lineBreak || ncw <= 0 ) {
					cy += maxH;
					ncw = width;
					cx = bgPadL + bdrPadL;
					maxH = 0;
				} 
			}
		}
		
		// If the last child ended a row, maxH is already 0 and only the bottom padding is added.
		this.bounds.height = cy + maxH + bgPadB + bdrPadB;
	
		// Only this node and the children laid out above are cleared; isDirty still reports any
		// dirty node found deeper down.
		this.dirty = false;
		// reset flag for subsequent paintings
	}
	
	public void removeChild( Component c ) {
		if( c != null ) {
			children.remove( c );
		}
	}
	
	public void setHitArea( ClickListener a ) {
		this.hitArea = a;
	}
	
	public void setChildAt( Component c, int i ) {
		children.setElementAt( c, i );
	}
	
	public void setChildCount( int i ) {
		// Vector.setSize pads the list with nulls or cuts it short; paint, hitTest, isDirty and
		// layout skip null children.
		children.setSize( i );
	}
	
	public int childCount() {
		return children.size();
	}
}
