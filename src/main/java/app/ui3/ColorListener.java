/*
 * Callback for receiving a newly chosen colour as an int; ColorSwatch implements it.
 */
package app.ui3;

public interface ColorListener
{
	
	void onColorChanged(int color);

}
