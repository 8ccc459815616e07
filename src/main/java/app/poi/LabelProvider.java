/*
 * Declares index-based lookups of a label and an integer value, plus a start/end range setter.
 */
package app.poi;

public interface LabelProvider {

	String labelAt(int bi);

	void setRange(int start, int end);

	int valueAt(int i);

}
