/*
 * Draws one bitmap inside the area left after background and border padding, placed by the
 * alignment bits of textAlign, and then paints any children through the base class. Its layout
 * does no sizing, so the bounds must be set by the caller before painting, and the alignment is
 * worked out from those bounds.
 */
package ui;

import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;

// Draws a bitmap aligned inside the component's padded area.

public class IconComponent extends Component {

	public BitmapHolder icon = null;
	
	@Override
	public void paint( CanvasPainter g, int x, int y, int w, int h ) {
		
		// Nothing is drawn without an icon, when imageSlot is -1, or when imageMode is 2; children
		// are still painted.
		if( icon != null && style.imageSlot != -1 && style.imageMode != 2 )  {
		
			Style s = this.style;
			
			int bgPadL = ((s.backgroundPadding >> 24) & 0xFF) * unitScale;
			int bgPadT = ((s.backgroundPadding >> 16) & 0xFF) * unitScale;
			int bgPadR = ((s.backgroundPadding >> 8 ) & 0xFF) * unitScale;
			int bgPadB = ( s.backgroundPadding        & 0xFF) * unitScale;
			
			int bdrPadL = ((s.borderPadding >> 24 ) & 0xFF) * unitScale;
			int bdrPadT = ((s.borderPadding >> 16 ) & 0xFF) * unitScale;
			int bdrPadR = ((s.borderPadding >> 8  ) & 0xFF) * unitScale;
			int bdrPadB = (s.borderPadding          & 0xFF) * unitScale;
						
			int justify = s.textAlign & 0x03;
			
			int cx = x + this.bounds.x + bgPadL + bdrPadL;
			int cy = y + this.bounds.y + bgPadT + bdrPadT;
			
			int cw = this.bounds.width - bgPadL - bdrPadL - bgPadR - bdrPadR;
			int ch = this.bounds.height - bgPadT - bdrPadT - bgPadB - bdrPadB;
			
			int dx = 0;
			int dy = 0;
			
			// Alignment value 1 centres and 2 pushes to the right or bottom; 0 and 3 keep the
			// offset at 0. For example, cw 40 with a 16-wide icon centres at dx 12.
			switch( justify ) {

			case 1: dx = (cw - icon.getWidth()) / 2; break;
			case 2: dx = cw - icon.getWidth(); break;
			}
			
			switch( style.textAlign >> 2 & 0x03 ) {
			case 1: dy = (ch - icon.getHeight()) / 2; break;
			case 2: dy = ch - icon.getHeight(); break;
			}
			
			g.drawBitmap( icon, cx + dx, cy + dy, 20 );
		}

		// Children are painted after the icon, so they appear on top of it.
		super.paint( g, x, y, w, h );
	}
	
	/**
	 * Children of this component are not positioned here either, so their bounds also have to come
	 * from the caller.
	 */
	@Override
	public void layout( int nw ) {
		// size is set from outside; nothing to lay out
		this.dirty = false;
	}

}
