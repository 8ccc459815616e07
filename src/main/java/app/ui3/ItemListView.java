package app.ui3;

/**
 * A form: a modal panel whose fields (TextField, ChoiceBox, TextButton and the other widgets) are
 * stacked vertically with key links between them. ParentPanel does the work; the app's screens
 * name it by this name.
 */
public abstract class ItemListView extends ParentPanel {
	public ItemListView(String title) {
		super(title);
	}

	public ItemListView(String title, Dismissable parent) {
		super(title, parent);
	}
}
