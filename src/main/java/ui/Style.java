package ui;

public class Style {

	public int imageSlot = 2;
	public int imageMode = 1;
	// bits 0-1: horizontal alignment, bits 2-3: vertical alignment
	public int textAlign = 0 | 0<<2 ;
	
	// Packed spacing in unitScale steps, one byte each: left, top, right, bottom
	public int backgroundPadding = 0;
	/**
	 * Packed like backgroundPadding; this default reserves one unitScale step left and right, none
	 * top or bottom.
	 */
	public int borderPadding = 1<<24 | 1<<8;
	public int textColor = 0xFFFFFFFF;
	public int fillColor = 0xFFFFFFFF;
	public int borderWidth = 0;
	public int fontStyle = 1;
	public boolean wrapText = true;
	public int fixedWidth = -1;
	public int padding = 0;
	public int fixedHeight = -1;
	public int margin = 0;
	
	public int dockMode = -1; 
}
