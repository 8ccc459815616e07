/*
 * Declares one callback, visit, which receives a Widget to act on.
 */
package app.poi;

public interface PanelVisitor {
	void visit(Widget w);
	
}
