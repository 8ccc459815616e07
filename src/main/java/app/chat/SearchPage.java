/*
 * Pairs a search field with a SearchResultList placed below it. Confirming non-empty text or
 * tapping the search icon starts a new search, and the first dock pass runs one with the field's
 * current text. setBounds sizes the list to the height left under the field, and back cancels the
 * page's parent.
 */
package app.chat;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.ui3.TextField;
import ui.dialog.ConfirmListener;

public class SearchPage extends ItemListView {

    TextField searchField = new TextField(" ", "", 100, 0);
    EventCache host = GameEngine.getEventBus();
    SearchResultList resultList = null;
    private boolean initialSearchDone = false;

    public SearchPage() {
        super(GameEngine.getLocalizedString(1107));
        resultList = new SearchResultList();
        resultList.attachTo(this);
        // search form
        searchField.setHint(GameEngine.getLocalizedString(225));
        searchField.submitOnEdit = false;
        searchField.setConfirmListener(new ConfirmListener() {
            @Override
            public boolean onConfirm(int flags, String value, Object arg) {
                String text = value;
                if (!text.equals("")) {
                    // The query goes in the third argument, which SearchResultList stores as
                    // keyword.
                    resultList.search("", "", text);
                }
                return true;
            }
        });
        searchField.setActionIcon("/res/images/search.png", new Runnable() {
            @Override
            public void run() {
                final String text = searchField.getText();
                resultList.search("", "", text);
            }

        });
        addItem(searchField);
        addItem(resultList);
    }

    @Override
    public void applyDocks() {
        super.applyDocks();
        // The first dock pass runs the search with the current text; later passes keep the
        // loaded pages.
        if (!initialSearchDone) {
            initialSearchDone = true;
            resultList.search("", "", searchField.getText());
        }
    }

    /**
     * Gives the list the view height minus the field's height; nothing changes while the field is
     * null.
     */
    void adjustResultHeight() {
        if (searchField != null) {
            resultList.setHeight(viewBounds.height - searchField.bounds.height);
        }
    }

    public void applyText(String event) {
        searchField.applyText(event);
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == this.toggleItem) {
            parent.cancel();

        } else {
            super.onEvent(item);
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // The list height is recomputed after every bounds change, so the list keeps filling the
        // space under the field.
        super.setBounds(x, y, w, h);
        adjustResultHeight();
        onHide();
    }
}
