/*
 * Shows a two-level list of cities read from a stored or bundled text file, and hands the chosen
 * city either to navigation or to a NameFilter. loadCityList fills entries, and each entry splits
 * on "|" into name, x, y triples. showSection builds the visible list either from the first field
 * of every entry or from the triples inside one entry. nestingLevel and selectedIndex record which
 * level is shown and which entry was opened, and onEvent and canCancel read them to decide what a
 * selection or a back step does.
 */
package app.map4;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.OptionDialog;
import app.util.FileUtil;

public class CityListScreen extends OptionDialog {
    /**
     * This is the only command handled here; any other item goes to OptionDialog.onEvent.
     */
    MenuItem selectCommand = new MenuItem(GameEngine.getLocalizedString(115));
    /**
     * When null, a selection sets the network manager's target and target name directly. Otherwise
     * the filter's accepts result decides whether this dialog closes.
     */
    NameFilter listOwner = null;    
    Vector entries = new Vector();
    /**
     * Index in entries of the section last opened; it is restored as the highlight on return to
     * the top level.
     */
    int selectedIndex = 0;
    /**
     * 0 while the top-level list is shown. showSection raises it when a section opens and resets
     * it on showSection(-1).
     */
    int nestingLevel = 0;

    /**
     * Only used when listOwner is set; a selection then also sets the navigation target before the
     * filter is asked.
     */
    public boolean autoNavigate = false;

    public CityListScreen(NameFilter listOwner) {
        super(GameEngine.getLocalizedString(234));
        this.listOwner = listOwner;
        addCommand(selectCommand);
        loadCityList();
    }

    public CityListScreen(NameFilter listOwner, boolean autoNavigate) {
        this(listOwner);
        this.autoNavigate = autoNavigate;
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == selectCommand) {
            int index = getSelectedIndex();
            if (index >= 0) {
                // At the top level, an entry with more than three fields is a section and is
                // opened instead of chosen. For example, "A|10|20|B|30|40" has six fields and
                // opens a list of A and B, while "A|10|20" is chosen at once.
                if (nestingLevel == 0) {
                    Vector values = FileUtil
                            .split((String) entries.elementAt(index), "|");
                    if (values.size() > 3) {
                        showSection(index);
                        return;
                    } else {
                        if (listOwner == null) {
                            GameEngine.getNetworkManager().setGotoMode(
                                    7, false);
                            GeoPoint pnt = new GeoPoint(Integer.parseInt((String) values.elementAt(1)),
                                    Integer.parseInt((String) values.elementAt(2)),
                                    (byte) 3);
                            GameEngine.getNetworkManager().setTarget(pnt);
                            GameEngine.getNetworkManager().setTargetName((String) values.elementAt(0));
                        } else {
                            if (autoNavigate) {
                                GameEngine.getNetworkManager().setGotoMode(
                                        7, false);
                                GeoPoint pnt = new GeoPoint(Integer.parseInt((String) values.elementAt(1)),
                                        Integer.parseInt((String) values.elementAt(2)),
                                        (byte) 3);
                                GameEngine.getNetworkManager().setTarget(pnt);
                            }

                            if (listOwner
                                    .accepts((String) values.elementAt(0))) {
                                close();
                            }
                        }
                        if (GameEngine.quitting) return;
                    }
                } else {
                    // In a section, the list index counts triples inside the entry at
                    // selectedIndex. Index 1 of "A|10|20|B|30|40" reads name B at field 3 and x, y
                    // 30, 40 at fields 4 and 5.
                    Vector values = FileUtil.split(
                            (String) entries.elementAt(selectedIndex), "|");
                    if (listOwner == null) {
                        GameEngine.getNetworkManager().setGotoMode(10,
                                false);
                        GeoPoint pnt = new GeoPoint(Integer
                                .parseInt((String) values
                                        .elementAt(index * 3 + 1)), Integer
                                .parseInt((String) values
                                        .elementAt(index * 3 + 2)),
                                (byte) 3);
                        GameEngine.getNetworkManager().setTarget(pnt);
                        GameEngine.getNetworkManager().setTargetName((String) values
                                .elementAt(index * 3));
                    } else {

                        if (autoNavigate) {
                            GameEngine.getNetworkManager().setGotoMode(
                                    10, false);
                            GeoPoint pnt = new GeoPoint(Integer.parseInt((String) values.elementAt(index * 3 + 1)),
                                    Integer.parseInt((String) values.elementAt(index * 3 + 2)),
                                    (byte) 3);
                            GameEngine.getNetworkManager().setTarget(pnt);
                        }

                        if (listOwner
                                .accepts((String) values
                                        .elementAt(index * 3)))
                        {
                            close();
                        }
                    }
                    if (GameEngine.quitting) return;
                }

                // Reached after either branch unless the engine is quitting, so the host closes
                // even when the filter rejected the name.
                getHost().close();
            }
        } else {
            super.onEvent(item);
        }
    }

    @Override
    public boolean canCancel() {
        // At the top level the dialog is destroyed and may close. Inside a section, a back step
        // returns to the top list, and false keeps the dialog open.
        if (nestingLevel == 0) {
            destroy();
            return true;
        } else {
            showSection( -1);
            return false;
        }
    }

    void showSection(int index) {
        // The list is rebuilt from entries on every call, so no item state survives a change of
        // level.
        removeAllItems();
        if (index == -1) {
            nestingLevel = 0;
            for (int i = 0; i < entries.size(); i++) {
                Vector values = FileUtil.split((String) entries
                        .elementAt(i), "|");
                addItem((String) values.elementAt(0), null);
            }

            setSelectedIndex(selectedIndex);
        } else {
            nestingLevel++;
            selectedIndex = index;
            Vector values = FileUtil.split((String) entries
                    .elementAt(index), "|");
            // Each city in a section takes three fields: name, x, y
            for (int i = 0; i < values.size() / 3; i++) {
                addItem((String) values.elementAt(i * 3), null);
            }
            // A newly opened section always starts at its first city rather than at an earlier
            // selection.
            selectFirst();
        }
    }

    void loadCityList() {
        entries.removeAllElements();
        // A stored copy of the file takes precedence over the one bundled under /res. If both are
        // missing, entries stays empty and the list shows no items.
        String cityText = FileUtil.readStoredText("city_coord_list.dat");
        if (cityText == null) {
            cityText = FileUtil.readResourceText("/res/city_coord_list.dat");
        }
        if (cityText != null) {
            entries = FileUtil.splitEntries('|', cityText);
        }
        showSection( -1);
    }
}
