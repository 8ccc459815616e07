/*
 * Lets the user edit a contact record's name and value in two text fields, followed by a hint
 * label and a save button. Saving hands the record id, both texts and the unchanged extra text
 * back to the owning ContactListPage through updateContact, then closes the form.
 */
package app.contact;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;

public class EditForm extends ItemListView {
	int recordId = 0;
	TextField hintLabel;
	TextField nameField = new TextField(GameEngine.getLocalizedString(110), "", 16, 8);
	TextField valueField = new TextField(GameEngine.getLocalizedString(111), "", 32, 8);
	TextButton saveButton;
	/**
	 * Not editable here; it is passed through to updateContact as it was given to the constructor.
	 */
	String extraText = "";
	ContactListPage owner;
	public EditForm(ContactListPage owner, int recId, String title, String query, String extText) {
		super(GameEngine.getLocalizedString(112), owner);
		this.owner = owner;
		hintLabel = new TextField("", GameEngine.getLocalizedString(1024), 0, 32);
		saveButton =  new TextButton(GameEngine.getLocalizedString(115), false);
		recordId = recId;
		addItem(nameField);
		addItem(valueField);
		nameField.applyText(title);
		valueField.applyText(query);
		extraText = extText;
		
		
		this.addItem(hintLabel);
		addItem(saveButton);
		setListener(this);
	}
	@Override
	public boolean isDismissable() {
		return true;
	}
	@Override
	public void applyDocks() {
		// Focus is set before super.applyDocks so the name field is focused when the form is laid
		// out.
		setFocusTo(nameField);
	    super.applyDocks();
	}
	@Override
	public void onEvent(NamedItem c) {
		if(c == saveButton){
			owner.updateContact(recordId, nameField.getText(), valueField.getText(), extraText);
			this.close();
		}else{
			super.onEvent(c);	
		}
	}

}
