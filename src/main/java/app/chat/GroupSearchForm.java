/*
 * Search view for a group: a text field on top and a FriendListPage for the group below it. A
 * filter reaches the list either when the field is confirmed or when its search icon is pressed.
 * onHide sets the bounds of both items by stacking the list under the field. The list is created
 * after the field's handlers are attached, and those handlers read it through the field at run
 * time.
 */
package app.chat;

import app.GameEngine;
import app.ui3.ItemListView;
import app.ui3.TextField;
import ui.dialog.ConfirmListener;

public class GroupSearchForm extends ItemListView {
    TextField searchField;
    FriendListPage resultsList;
    
    public GroupSearchForm( GroupData group) {
        super( group.groupName + GameEngine.getLocalizedString(200), null);
        this.searchField = new TextField( " ", "", 100, 0);
        this.resultsList = null;
        this.searchField.setHint(GameEngine.getLocalizedString(201));
        this.searchField.submitOnEdit = false;
        this.searchField.setConfirmListener(new ConfirmListener() {
            @Override
            public boolean onConfirm( final int type, final String text, final Object data) {
                // When confirming, empty text is ignored; the search icon below passes the text on
                // as it is, even when empty.
                if (!text.equals("")) {
                    GroupSearchForm.this.resultsList.setFilter(text);
                }
                return true;
            }
        });
        this.searchField.addCommand("/res/images/search.png", new Runnable() {
            @Override
            public void run() {
                final String text = GroupSearchForm.this.searchField.getText();
                GroupSearchForm.this.resultsList.setFilter(text);
            }
        });
        this.addItem( this.searchField);
        this.resultsList = new FriendListPage(  group,  this);
        this.resultsList.addSubscriber( this);
        // The local copy is used only to set draggable to false and add the list.
        final FriendListPage resultsList = this.resultsList;
        resultsList.draggable = false;
        this.addItem( resultsList);
    }
    
    @Override
    public void onHide() {
        // Example: bounds x=0, width=240 give startX 1 and width 234; the list starts below the
        // field's preferred height and fills the rest of the height.
        final int margin = 1;
        final int startX = this.bounds.x + margin;
        final int width = this.bounds.width - 5 - margin;
        this.searchField.setBounds( startX, this.bounds.y,  width, this.searchField.getPreferredHeight());
        int offsetY = 0 + this.searchField.getPreferredHeight();
        if (this.resultsList != null) {
            this.resultsList.setBounds( startX, this.bounds.y + offsetY,  width, this.bounds.height - offsetY);
        }
    }
}
