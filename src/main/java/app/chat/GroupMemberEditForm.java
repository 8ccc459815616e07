/*
 * Lets the user edit a group member's name and second text field and save them. The constructor
 * fills the fields from the member, and the name field gets focus when docks are applied. Save
 * checks that the name is not empty, then sends the group id, member id and both texts to the
 * session manager's saveMember and closes the form.
 */
package app.chat;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil;

public class GroupMemberEditForm extends ItemListView {
    TextField nameField;
    TextField descriptionField;
    TextButton saveButton;
    GroupMember member;
    int groupId;
    
    public GroupMemberEditForm( final int groupId,  final GroupMember member) {
        super(GameEngine.getLocalizedString(202), null);
        this.nameField = new TextField( GameEngine.getLocalizedString(27), "", 32, 8);
        this.descriptionField = new TextField( GameEngine.getLocalizedString(205), "", 32, 8);
        this.saveButton = new TextButton(GameEngine.getLocalizedString(262), false);
        this.groupId = groupId;
        this.member = member;
        this.addItem( this.nameField);
        this.addItem( this.descriptionField);
        this.addItem( this.saveButton);
        this.setListener( this);
        this.nameField.applyText( member.name);
        // The second field shows member.phoneNum, and its text is sent back as the last argument
        // of saveMember.
        this.descriptionField.applyText( member.phoneNum);
    }
    
    @Override
    public void applyDocks() {
        // Focus is set before the base layout runs, so the name field is active when the form
        // appears.
        this.setFocusTo( this.nameField);
        super.applyDocks();
    }
    
    @Override
    public void onEvent( final NamedItem button) {
        if (button == this.saveButton) {
            // Only an exactly empty name is refused, with a toast, and the form stays open; a name
            // of spaces passes.
            if (this.nameField.getText().equals("")) {
                FileUtil.showToast(GameEngine.getLocalizedString( 1102));
                return;
            }
            GameEngine.getSessionManager().saveMember( this.groupId, this.member.id, this.nameField.getText(), this.descriptionField.getText());
            this.close();
        }
        else {
            super.onEvent( button);
        }
    }
}
