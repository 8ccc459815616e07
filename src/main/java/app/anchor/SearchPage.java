/*
 * Search form that takes a city and a keyword and sends a place search. search checks both fields,
 * stores them in ConfigStore, updates the keyword history under "SWH" and calls
 * ApiService.searchPlace with this page as listener. It then creates a ResultListPage, shows it
 * and closes itself; onComplete later fills that page through loadResults. The city comes from
 * CityListScreen via accepts, and a past keyword from an OptionList via onConfirmed.
 */
package app.anchor;

import app.GameEngine;
import app.core.StringCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.CityListScreen;
import app.map4.NameFilter;
import app.catalog.SentenceBundle;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.FileUtil;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

import java.util.Vector;

// 航点搜索页
public class SearchPage extends ItemListView implements ResponseListener, SelectionListener2, NameFilter {

    TextField cityField = new TextField(GameEngine.getLocalizedString(183), "", 0, 8);
    TextField wordField = new TextField(GameEngine.getLocalizedString(743), "", 20, 8);
    TextButton searchButton = new TextButton(GameEngine.getLocalizedString(1557), false);
    MenuItem historyButton = new MenuItem(GameEngine.getLocalizedString(744));
    StringCache settings;
    /**
     * Handed to the result page when a search starts, so it must be set before searching for the
     * result page to open in pick mode.
     */
    public ItemChosenListener callback;
    /**
     * Null until search runs; onComplete and loadResults write into it.
     */
    ResultListPage resultPage;

    public SearchPage(Dismissable previousScene) {
        super(GameEngine.getLocalizedString(745), previousScene);
        callback = null;
        resultPage = null;
        settings = StringCache.getInstance();
        addItem(cityField);
        cityField.setListener(this);
        addItem(wordField);
        addItem(searchButton);
        addOption(historyButton);
        setListener(this);
        // The default city is taken from the map title; an empty match falls back to the last
        // stored city, which may itself be null.
        String defaultCity = FileUtil.findMatchingPart(GameEngine.getNetworkManager().getTitle());
        if (defaultCity.equals("")) {
            defaultCity = ConfigStore.get("current_city");
        }
        String defaultWord = ConfigStore.get("current_word");
        if (defaultCity != null) {
            cityField.onTextEntered(defaultCity);
        }
        if (defaultWord != null) {
            wordField.applyText(defaultWord);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        setFocusTo(wordField);
    }

    @Override
    public void onClosed(int id) {
        GameEngine.registerScene(this);
    }

    /**
     * Expects element 1 to hold the result count and the result texts to follow from element 2: a
     * count of 3 reads elements 2, 3 and 4. Each text becomes an Anchor through Anchor.of. A bad
     * cast or a short vector is logged, and results already added stay in the list.
     */
    void loadResults(Vector vector) {
        try {
            int count = ((Integer) vector.elementAt(1)).intValue();

            // A zero or negative count replaces the "searching" text with the no-result text.
            if (count <= 0) {
                resultPage.setEmptyText(GameEngine.getLocalizedString(747));
                return;
            }


            GameEngine.getNetworkManager().invalidate();

            for (int j = 0; j < count; j++) {
                String text = (String) vector.elementAt(j + 2);
                resultPage.addAnchor(Anchor.of(0, text));
            }

        } catch (Exception exception) {
            GameEngine.logError(-1195, exception);
        }
    }

    void search(boolean bool) {
        if (wordField.getText().equals("")) {
            FileUtil.showMessage(GameEngine.getLocalizedString(1558));
            return;
        }

        // With no city the picker opens instead; the chosen city only fills the field, so the user
        // has to press search again.
        if (cityField.getText().equals("")) {
            GameEngine.registerScene(new CityListScreen(this));
            return;
        }

        ConfigStore.put("current_city", cityField.getText());
        ConfigStore.put("current_word", wordField.getText());
        String keyword = wordField.getText();
        String swh = ConfigStore.get("SWH");
        Vector vSwh;
        if (swh == null || swh.equals("")) {
            vSwh = new Vector();
        } else {
            vSwh = FileUtil.splitEscaped('|', swh);
        }
        // History is kept newest first without duplicates: with "a|b|c" stored and keyword "b",
        // the list becomes b, a, c.
        int index = -1;
        for (int i = 0; i < vSwh.size(); i++) {
            if (vSwh.elementAt(i).equals(keyword)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            vSwh.removeElementAt(index);
        }
        vSwh.insertElementAt(keyword, 0);
        // Only the first 20 entries are written back, so older keywords drop off.
        ConfigStore.put("SWH", FileUtil.joinEscapedRange('|', vSwh, 0, vSwh.size() <= 20 ? vSwh.size() : 20));
        if (GameEngine.isEnabled()) {
            ApiService.searchPlace(1L, cityField.getText(), wordField.getText(), this);
            resultPage = new ResultListPage(this, callback);
            // The empty text names the searched city and stays until results or an error replace
            // it.
            resultPage.setEmptyText(SentenceBundle.formatById(5, cityField.getText()));
            GameEngine.registerScene(resultPage);
            close();
        } else {
            FileUtil.showMessage(GameEngine.inputState.getUnavailableText());
        }
    }


    @Override
    public void onComplete(Request request) {
        if (request.sent) {
            try {
                if (request.sent) {
                    JsonItem json = request.parseResponse();
                    // A non-negative status at index 0 passes every value to loadResults;
                    // otherwise the text at index 1 is shown as an error.
                    if (json.getIntAt(0) >= 0) {
                        loadResults(json.getValues(0, json.size2()));
                    } else {
                        FileUtil.showMessage(json.getStringAt(1));
                    }
                }
            } catch (Exception exception) {
                GameEngine.logError(-1196, exception);
            }
        } else {
            // A request that was not sent reports the failure on the result page.
            resultPage.setEmptyText(GameEngine.inputState.getRequestFailedText());
        }
    }


    @Override
    public void onEvent(NamedItem eventItem) {
        if (eventItem == searchButton) {
            search(false);
        } else if (eventItem == cityField) {
            GameEngine.registerScene(new CityListScreen(this));
        } else if (historyButton == eventItem) {
            String swh = ConfigStore.get("SWH");
            if (swh != null && !swh.equals("")) {
                GameEngine.registerScene(new OptionList(GameEngine.getLocalizedString(746), swh, 0, this));
            }
        } else {
            super.onEvent(eventItem);
        }
    }

    /**
     * Choosing a history entry returns to this form and fills the keyword without starting a
     * search.
     */
    @Override
    public boolean onConfirmed(int id, int index, Object value) {
        GameEngine.registerScene(this);
        wordField.applyText(value.toString());
        return true;
    }

    /**
     * Called by the city list with the chosen name; the field takes it and the choice is always
     * accepted.
     */
    @Override
    public boolean accepts(String value) {
        cityField.onTextEntered(value);
        return true;
    }
}
