/*
 * Holds one choice entry: text, value, optional icon and menu marker flag.
 */
package app.ui3;

import app.drawing2.BitmapHolder;

class ChoiceItem {
	String text="";
	Object value=null;
	BitmapHolder icon=null;
	boolean selected=false;
	void setText(String s){
		text=s;
	}
}
