/*
 * Lays out and paints plain text. On layout, a component without children splits its text into
 * lines at each newline and, when wrapping, wherever the next character would pass the padded
 * width, then stores the lines and sets the height to 1.5 line heights per line plus padding. A
 * component with children uses the base row layout instead. paint draws the stored lines in the
 * font picked by fontStyle, optionally over a filled rectangle as wide as the longest line, and
 * then restores the painter's colour.
 */
package ui;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;

import java.util.Vector;

// Text component: splits its text into lines on layout and draws them,
// optionally over a filled background rectangle.

public class TextComponent extends Component {	

	public String text = "";
	/**
	 * Result of the last layout; it stays null, and nothing is drawn, until layout has run.
	 */
	String[] lines = null;
	
	
	
	@Override
	public void paint( CanvasPainter g, int x, int y, int w, int h ) {

		if( lines != null && lines.length > 0 ) {

			Style s = this.style;
		
			int bgPadL = ((s.backgroundPadding >> 24) & 0xFF) * unitScale;
			int bgPadT = ((s.backgroundPadding >> 16) & 0xFF) * unitScale;
			int bgPadR = ((s.backgroundPadding >> 8 ) & 0xFF) * unitScale;
			
			int bdrPadL = ((s.borderPadding >> 24 ) & 0xFF) * unitScale;
			int bdrPadT = ((s.borderPadding >> 16 ) & 0xFF) * unitScale;
			int bdrPadR = ((s.borderPadding >> 8  ) & 0xFF) * unitScale;
			
			int justify = s.textAlign & 0x03;
			
			FontCache font;
			
			// Layout picks the font the same way, so the measured widths match what is drawn here.
			if( s.fontStyle == 0 ) {
				font = GameEngine.fontOutline;
			} else {
				font = GameEngine.bodyFont;
			}
						
			g.setTextStyle( font );
			
			// charPadX is the margin around the background rectangle. stepY, 1.5 line heights,
			// matches the per-line height that layout adds.
			int charPadX = font.getLineHeight() / 4;
			int stepY = font.getLineHeight() * 3/2;
			
			int tx = x + this.bounds.x + bgPadL + bdrPadL;
			int ty = y + this.bounds.y + bgPadT + bdrPadT + font.getLineHeight() / 4;
			
			// px holds the painter's colour only when textColor or fillColor will replace it, so
			// that colour can be restored after drawing.
			int px = -1;
			
			if( this.style.textColor != -1 || s.fillColor != -1 ) {
				px = g.getFillColor();				
			}
				
			// The rectangle is as wide as the widest stored line plus charPadX on each side, and
			// as tall as the number of lines times stepY.
			if( s.fillColor != -1 ) {
				int maxW = 0;
				for( int i = 0 ; i < lines.length ; i++ ) {
					int mw = font.measureString( lines[ i ] );
					if( mw > maxW ) {
						maxW = mw;
					}
				}
				
				int rw = maxW + charPadX * 2;
				int rh = lines.length * stepY;
				
				int rx = 0;
				
				// After the common subtraction of charPadX, a left rectangle starts charPadX
				// before the text. A centred one is centred on tx + width/2, the same point the
				// centred text uses, and a right one ends charPadX past the inner right edge.
				switch( justify ) {
				case 0: rx = tx; break;
				case 1: rx = tx + bounds.width / 2 - rw / 2 + charPadX; break;
				case 2: rx = x + this.bounds.x + this.bounds.width 
						- bgPadR - bdrPadR - rw + charPadX * 2;
				}
				rx -= charPadX;
				
				int ry = ty - charPadX;
				
				
				g.setFillColor( s.fillColor );
				
				// A non-zero borderWidth is used as both corner arc sizes of the rounded
				// rectangle.
				if( s.borderWidth != 0 ) {
					g.fillRoundRect( rx, ry, rw, rh, s.borderWidth, s.borderWidth );
				} else {
					g.fillRect( rx, ry, rw, rh );
				}
					
				// After the fill, the text colour or the saved colour is set, so the text is not
				// drawn in the fill colour.
				if( s.textColor != -1 ) {
					g.setFillColor( s.textColor );
				} else {
					g.setFillColor( px );
				}
			} else {
				if( s.textColor != -1 ) {
					g.setFillColor( s.textColor );
				}
			}
			
			for( int i = 0 ; i < lines.length ; i++ ) {
				String t = lines[ i ];
				
				switch( justify ) {
					case 0: g.drawTextAligned( t, tx, ty, 20 ); break;
					case 1: g.drawTextAligned( t, tx + bounds.width / 2, ty, 17 );break;
					case 2: g.drawTextAligned( t, x + this.bounds.x + this.bounds.width - bgPadR - bdrPadR, ty, 24 );break;
				}
				ty += stepY;
				
			}	
			
			if( px != -1 ) {
				g.setFillColor( px );
			}
		}
		
		// Children get this component's own size instead of the w and h passed in.
		super.paint( g, x, y, this.bounds.width, this.bounds.height );
	}
	
	
	@Override
	public void layout( int nw ) {
		
		if( this.children.size() == 0 ) {
				
			Style s = this.style;
			
			// Unlike the base layout, a positive fixedWidth is capped at the space offered, so
			// fixedWidth 120 with nw 100 gives 100.
			this.bounds.width = s.fixedWidth > 0 ? 	
									( nw > s.fixedWidth ? s.fixedWidth : nw ) :
									( s.fixedWidth == -1 ?
									nw : 
									nw + s.fixedWidth );
	
			int width = bounds.width;
			int h = 0;
			int mw = 0;
			String st = text;
			
			int bgPadL = ((s.backgroundPadding >> 24) & 0xFF) * unitScale;
			int bgPadT = ((s.backgroundPadding >> 16) & 0xFF) * unitScale;
			int bgPadR = ((s.backgroundPadding >> 8 ) & 0xFF) * unitScale;
			int bgPadB = ( s.backgroundPadding        & 0xFF) * unitScale;
			
			int bdrPadL = ((s.borderPadding >> 24 ) & 0xFF) * unitScale;
			int bdrPadT = ((s.borderPadding >> 16 ) & 0xFF) * unitScale;
			int bdrPadR = ((s.borderPadding >> 8  ) & 0xFF) * unitScale;
			int bdrPadB = (s.borderPadding          & 0xFF) * unitScale;
			
			// rw is the room left for text after both side paddings, and it is the limit for
			// wrapping.
			int rw = width - bgPadL - bdrPadL - bgPadR - bdrPadR;
			
			int justify = s.textAlign & 0x03;
			
			FontCache font;
			
			if( s.fontStyle == 0 ) {
				font = GameEngine.fontOutline;
			} else {
				font = GameEngine.bodyFont;
			}
			
			int lineH = font.getLineHeight();
			int dx = 0;
			
			Vector<String> lines = new Vector<String>();
			
			StringBuffer line = new StringBuffer();
			
			// The newline itself is never stored. For example, with rw 50 and 10-px characters,
			// "abcdefg" keeps "abcde" on one line, and "f" starts the next line with dx 10.
			for( int i= 0 ; i < st.length() ; i ++ ) {
				char ch = st.charAt( i );
				int chW = ch != '\n' ? font.charWidth( ch ) : 0;
				
				if( ch == '\n' ) {
					h += lineH * 3/2 ;
					if( dx > mw ) {
						mw = dx;
					}
					lines.addElement( line.toString() );
					dx = 0;
					
					line.setLength( 0 );
				}else if( dx + chW  > rw ) {
					if( s.wrapText ) {
						h += lineH * 3/2 ;
						lines.addElement( line.toString() );
						
						line.setLength( 0 );
						line.append( ch );
						dx = chW;
						// A line cut by wrapping counts as filling the whole width.
						mw = rw;
					} else {
						// without wrapping, characters past the width are dropped
						mw = rw;
					}

				} else {
					dx += chW;
					line.append( ch );
				}
			}
			
			// A trailing partial line is added only if it has width, so text ending in a newline
			// adds no empty last line and empty text gives no lines and a height of padding only.
			if( dx > 0 ) {			
				h += lineH * 3/2 ;
				if( dx > mw ) {
					mw = dx;
				}
				
				lines.addElement( line.toString() );
				
				line.setLength( 0 );
			}
			
			this.bounds.height = h + bgPadT + bdrPadT + bgPadB + bdrPadB;
			this.lines = new String[  lines.size() ];
			lines.copyInto( this.lines );
			lines.removeAllElements();
			
			// Centred text keeps the full width so that paint's centre point stays in place; other
			// alignments shrink to the widest line plus padding.
			if( justify == 1 ) {
				bounds.width = width;
			} else {				
				bounds.width = mw + bgPadL + bdrPadL + bgPadR + bdrPadR;
			}
		} else {
			super.layout( nw );
		}
		
		this.dirty = false;
		
	}	
	
	/**
	 * Layout does not run here; the stored lines keep the old text until layout is called.
	 */
	public void setText( String text ) {
		this.text = text;
		invalidate(); // force a relayout
	}
	
}
