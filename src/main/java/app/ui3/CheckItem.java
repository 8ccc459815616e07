/*
 * Draws one checkable row: a radio icon picked by the checked flag, then the label to its right,
 * both vertically centred, before the base bar draws its own part. Each tap that reaches isOutside
 * flips the flag, which isChecked reports.
 */
package app.ui3;

import static app.GameEngine.*;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.ui2.Icons;

public class CheckItem extends CommandBar{
	final int textColor=0x404040;
	final int highlightColor=0xafafff;
	int hintColor=0x808080;
	String label="";
	boolean checked=false;
	BitmapHolder[]checkImages={Icons.radioUncheckedIcon,Icons.radioCheckedIcon};
	FontCache font=bodyFont;
	public void setFont(FontCache f){
		font=f;
	}
	@Override
	public void drawBackground(CanvasPainter g){
		int x,y;
		x=bounds.x+lineHeight*4;
		y=bounds.y+bounds.height/2-checkImages[0].getHeight()/2;
		int w=checkImages[0].getWidth();
		
	
		g.drawBitmap(
				checkImages[checked?1:0], x,y, 
				20);
				
				
		

		// unchecked items are drawn in red
		g.setFillColor(!this.checked?0xff0000:this.hintColor);
		int fh=font.getLineHeight();
		g.setTextStyle(font);
		int xend=lineHeight;
		// The label starts one lineHeight past the right edge of the icon.
		x+=w+xend;
		g.drawTextAligned(label,
				x, bounds.y+bounds.height/2-fh/2, 20);

		super.drawBackground(g);
	}


	
public CheckItem(String text, boolean initiallyChecked) {
		label=text;
		bounds.height=lineHeight*8;
		checked=initiallyChecked;
	}

@Override
public boolean isScrollable() {
	return true;
}
@Override
public void layoutCommands(){
	super.layoutCommands();
}
@Override
public boolean isOutside(int x, int y){
	// The state flips before the base hit test runs, so a tap toggles it whatever that call
	// returns.
	checked^=true;
	return super.isOutside(x,y);
}
public boolean isChecked() {
	return this.checked;
}

}
