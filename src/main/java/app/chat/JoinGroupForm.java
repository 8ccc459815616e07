/*
 * Form for asking to join a group: the id and name fields are pre-filled from the given group, and
 * the user adds a note. The title depends on whether the group's role is admin. Submit parses the
 * id field, sends the id with the note through the session manager's joinGroup and closes the
 * form.
 */
package app.chat;

import app.GameEngine;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil;
import app.ui2.NamedItem;

public class JoinGroupForm extends ItemListView {
    TextField groupIdField;
    TextField groupNameField;
    TextField noteField;
    TextButton submitButton;
    
    public JoinGroupForm( GroupData group) {
        super( GameEngine.getLocalizedString(group.isAdmin() ? 921 : 922), null);
        this.groupIdField = new TextField(GameEngine.getLocalizedString(26), "", 32, 32);
        this.groupNameField = new TextField(GameEngine.getLocalizedString(27), "", 32, 32);
        this.noteField = new TextField(GameEngine.getLocalizedString(108), "", 32, 8);
        this.submitButton = new TextButton(GameEngine.getLocalizedString(1097), false);
        this.addItem(this.groupIdField);
        this.addItem(this.groupNameField);
        this.addItem(this.noteField);
        this.groupIdField.applyText(String.valueOf(group.groupId));
        this.groupNameField.applyText(group.groupName);
        this.addItem( this.submitButton);
        this.setListener( this);
    }
    
    @Override
    public void applyDocks() {
        // Focus goes to the note field, because id and name are already filled.
        this.setFocusTo(this.noteField);
        super.applyDocks();
    }
    
    @Override
    public void onEvent( NamedItem button) {
        if (button == this.submitButton) {
            int id;
            try {
                // The text is trimmed before parsing, so " 42 " gives 42. Text that is not a
                // number shows a toast, and the form stays open.
                id = Integer.parseInt(this.groupIdField.getText().trim());
            }
            catch (Exception ex) {
                FileUtil.showToast(GameEngine.getLocalizedString(1098));
                return;
            }
            // The name field is not sent; only the parsed id and the note are.
            GameEngine.getSessionManager().joinGroup(id, this.noteField.getText());
            this.close();
        } else {
            super.onEvent(button);
        }
    }
}
