/*
 * Takes a longitude and latitude as text, a coordinate-system byte and sign choices, and turns
 * them into a point on the map. It then either opens a waypoint screen or places a marker widget.
 * The text is kept in one of three formats, indexed by formatIndex and persisted as CIF. The
 * confirm option cycles that format and rewrites both fields. The go button converts the text to
 * format 0, scales it by 100000, applies lonSign and latSign, and stores goto_lon, goto_lat and
 * goto_type for the next opening. The static gotoOverlay is shared by every instance: the
 * constructor removes it, the go handler creates or moves it, and its click listener clears it.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.anchor.AnchorManager;
import app.anchor.EventListener;
import app.anchor.ShareTree;
import app.anchor.WaypointScreen;
import app.catalog.SentenceBundle;
import app.poi.Widget;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.IntPoint;
import ui.dialog.ProgressDialog;

/**
 * Dialog for entering coordinates manually and navigating to a point on the map.
 * Supports several coordinate input formats and coordinate systems
 * (WGS84, GCJ-02, BD-09).
 */
public class GotoScreen extends ItemListView {
    /**
     * Marker shared by all screens; null means the next go that needs a marker creates one.
     */
    static Widget gotoOverlay;
    /**
     * Index 0..2 into formatLabels, and the input type passed to GeoFormat. Format 0 is the form
     * the go handler feeds to Double.parseDouble.
     */
    int formatIndex;
    /**
     * Multipliers of 1 or -1, kept apart from the field text and applied only when the go handler
     * builds the point.
     */
    int lonSign;
    int latSign;
    MenuItem confirmButton = null;
    TextField lonField;
    TextField latField;
    ChoiceBox navigateCheck;
    ChoiceBox openInMapCheck;
    ChoiceBox coordSystemSelector;
    ChoiceBox reuseCheck;
    TextField nameField;
    TextField coordSummary;
    TextField hintField;
    TextButton goButton;
    String formatLabelThird;
    String formatLabelSecond;
    String formatLabelFirst;
    String[] formatLabels;

    public GotoScreen(Dismissable parent) {
        super(GameEngine.getLocalizedString(421), parent);
        this.formatIndex = 0;
        this.lonSign = 1;
        this.latSign = 1;
        this.formatLabelThird = GameEngine.getLocalizedString(1254);
        this.formatLabelSecond = GameEngine.getLocalizedString(1255);
        this.formatLabelFirst = GameEngine.getLocalizedString(1256);
        // Array order ties labels to formatIndex: string 1256 for 0, 1255 for 1, 1254 for 2.
        this.formatLabels = new String[]{this.formatLabelFirst, formatLabelSecond, formatLabelThird};
        this.lonField = new TextField(GameEngine.getLocalizedString(1257), "", 9, 8);
        this.latField = new TextField(GameEngine.getLocalizedString(1258), "", 8, 8);
        this.navigateCheck = new ChoiceBox(GameEngine.getLocalizedString(418), 1);
        this.openInMapCheck = new ChoiceBox(GameEngine.getLocalizedString(594), 1);
        this.coordSystemSelector = new ChoiceBox(GameEngine.getLocalizedString(32), 1);
        this.reuseCheck = new ChoiceBox(GameEngine.getLocalizedString(420), 1);
        this.nameField = new TextField(GameEngine.getLocalizedString(778), GameEngine.getLocalizedString(938), 0, 8);
        this.coordSummary = new TextField("", "", 0, 32);
        this.hintField = new TextField("", "", 0, 32);
        this.goButton = new TextButton(GameEngine.getLocalizedString(1259), false);
        this.confirmButton = null;
        // Restores the last chosen format; the stored goto values below are converted from format
        // 0 into it.
        this.formatIndex = GameEngine.getIntSetting("CIF", 0);
        this.lonSign = 1;
        this.latSign = 1;
        // A marker left by an earlier screen is taken off the network manager and forgotten.
        if (gotoOverlay != null) {
            GameEngine.getNetworkManager().removeWidget(gotoOverlay);
            gotoOverlay = null;
        }
        addItem(this.coordSummary);
        addItem(this.lonField);
        addItem(this.latField);
        addItem(this.coordSystemSelector);
        // Each entry carries the byte that the go handler stores as goto_type, and the saved type
        // is reselected by that value.
        this.coordSystemSelector.addItemWithValue("WGS84", null, (byte) 1);
        this.coordSystemSelector.addItemWithValue("GCJ02", null, (byte) 5);
        this.coordSystemSelector.addItemWithValue("BD09", null, (byte) 6);
        String coordTypeStr = ConfigStore.get("goto_type");
        if (coordTypeStr != null) {
            this.coordSystemSelector.selectByValue((byte) Integer.parseInt(coordTypeStr));
        }
        addItem(this.openInMapCheck);
        this.openInMapCheck.addItem(GameEngine.getLocalizedString(422), null);
        this.openInMapCheck.addItem(GameEngine.getLocalizedString(423), null);
        addItem(this.navigateCheck);
        this.navigateCheck.addItem(GameEngine.getLocalizedString(263), null);
        this.navigateCheck.addItem(GameEngine.getLocalizedString(264), null);
        this.navigateCheck.setSelection(0);
        this.coordSummary.onTextEntered(this.formatLabels[this.formatIndex]);
        // Opening a field's menu shows a two-entry popup that sets the sign for that axis.
        this.lonField.setMenu(new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.showLonPicker();
            }
        });
        this.latField.setMenu(new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.showLatPicker();
            }
        });
        this.confirmButton = addTextOption(GameEngine.getLocalizedString(424));
        // Stored values are signed integers scaled by 100000. For example, "-11650000" sets
        // lonSign to -1, gives the field the same string as the negative picker entry, and fills
        // in 116.5 converted from format 0. A value that fails to parse is ignored.
        String lastLon = ConfigStore.get("goto_lon");
        if (lastLon != null) {
            try {
                int lonInt = Integer.parseInt(lastLon);
                if (lonInt < 0) {
                    this.lonField.setText(GameEngine.getLocalizedString(1260));
                    this.lonSign = -1;
                    lonInt *= -1;
                }
                this.lonField.applyText(formatCoord(String.valueOf(((double) lonInt) / 100000.0d), 0, this.formatIndex));
            } catch (Exception e) {
            }
        }
        String lastLat = ConfigStore.get("goto_lat");
        if (lastLat != null) {
            try {
                int latInt = Integer.parseInt(lastLat);
                if (latInt < 0) {
                    this.latField.setText(GameEngine.getLocalizedString(1261));
                    this.latSign = -1;
                    latInt *= -1;
                }
                this.latField.applyText(formatCoord(String.valueOf(((double) latInt) / 100000.0d), 0, this.formatIndex));
            } catch (Exception e2) {
            }
        }
        addItem(this.nameField);
        addItem(this.reuseCheck);
        this.reuseCheck.addItem(GameEngine.getLocalizedString(422), null);
        this.reuseCheck.addItem(GameEngine.getLocalizedString(423), null);
        // With index 1 preselected, the go handler moves an existing marker instead of creating a
        // new one.
        this.reuseCheck.setSelection(1);
        addItem(this.goButton);
        addItem(this.hintField);
        setListener(this);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
    }

    @Override
    public void applyDocks() {
        removeChild(this.lonField);
        super.applyDocks();
    }

    /**
     * Null or blank text yields "" without calling GeoFormat, and Double.parseDouble in the go
     * handler then fails into its error message. Otherwise the text is reparsed from inputType to
     * outputType.
     */
    String formatCoord(String raw, int inputType, int outputType) {
        return (raw == null || raw.trim().equals("")) ? "" : GeoFormat.parseCoordinate(raw, inputType, outputType, '-');
    }

    /**
     * The first entry sets latSign to 1 and the second to -1, and each also sets the matching
     * field string. The popup opens one line height right of the field's left edge, directly below
     * its bottom edge.
     */
    void showLatPicker() {
        app.ui2.ItemListView popup = new app.ui2.ItemListView();
        MenuItem root = popup.getRootItem();
        root.addItemWithAction(-1, GameEngine.getLocalizedString(1258), new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.latField.setText(GameEngine.getLocalizedString(1258));
                GotoScreen.this.latSign = 1;
            }
        });
        root.addItemWithAction(-1, GameEngine.getLocalizedString(1261), new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.latField.setText(GameEngine.getLocalizedString(1261));
                GotoScreen.this.latSign = -1;
            }
        });
        popup.setViewMode(1);
        IntPoint pos = new IntPoint(this.latField.bounds.x + GameEngine.lineHeight, this.latField.bounds.y + this.latField.bounds.height);
        popup.setPositionFrom(pos);
        popup.setAlignFlags(0);
        popup.openInWindow(this);
    }

    /**
     * Same as showLatPicker, for lonField and lonSign.
     */
    void showLonPicker() {
        app.ui2.ItemListView popup = new app.ui2.ItemListView();
        MenuItem root = popup.getRootItem();
        root.addItemWithAction(-1, GameEngine.getLocalizedString(1257), new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.lonField.setText(GameEngine.getLocalizedString(1257));
                GotoScreen.this.lonSign = 1;
            }
        });
        root.addItemWithAction(-1, GameEngine.getLocalizedString(1260), new Listener() {
            /** {@inheritDoc} */
            @Override
            public void onEvent(NamedItem namedItem) {
                GotoScreen.this.lonField.setText(GameEngine.getLocalizedString(1260));
                GotoScreen.this.lonSign = -1;
            }
        });
        popup.setViewMode(1);
        IntPoint pos = new IntPoint(this.lonField.bounds.x + GameEngine.lineHeight, this.lonField.bounds.y + this.lonField.bounds.height);
        popup.setPositionFrom(pos);
        popup.setAlignFlags(0);
        popup.openInWindow(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(NamedItem item) {
        if (item == this.confirmButton) {
            // The format advances cyclically, so 2 becomes 0. If either conversion throws, the
            // error is shown and formatIndex and CIF stay unchanged.
            int newFormat = (this.formatIndex + 1) % 3;
            try {
                String lon = this.lonField.getText().trim();
                String lat = this.latField.getText().trim();
                this.lonField.applyText(formatCoord(lon, this.formatIndex, newFormat));
                this.latField.applyText(formatCoord(lat, this.formatIndex, newFormat));
            } catch (Exception e) {
                FileUtil.showError(GameEngine.getLocalizedString(1262));
                return;
            }
            this.formatIndex = newFormat;
            // Persisting CIF makes the next GotoScreen open in this format.
            GameEngine.applySetting("CIF", this.formatIndex);
            this.coordSummary.onTextEntered(this.formatLabels[this.formatIndex]);
        } else if (item == this.goButton) {
            String lonText = this.lonField.getText().trim();
            String latText = this.latField.getText().trim();
            // Every entry was given a byte value in the constructor, so this cast holds.
            byte coordType = ((Byte) this.coordSystemSelector.getSelectedValue()).byteValue();
            int lonE5;
            int latE5;
            try {
                // The int cast truncates toward zero before the sign is applied; for example,
                // 116.5 with lonSign -1 gives -11650000. Empty or unparseable input lands in the
                // catch, and nothing is stored.
                String cleanLon = formatCoord(lonText, this.formatIndex, 0);
                String cleanLat = formatCoord(latText, this.formatIndex, 0);
                lonE5 = (int) (Double.parseDouble(cleanLon) * 100000.0d) * this.lonSign;
                latE5 = (int) (Double.parseDouble(cleanLat) * 100000.0d) * this.latSign;
            } catch (Exception e2) {
                FileUtil.showError(GameEngine.getLocalizedString(1262));
                return;
            }
            // These values are stored before the confirmation, so a declined dialog still keeps
            // them for the next opening.
            ConfigStore.putInt("goto_lon", lonE5);
            ConfigStore.putInt("goto_lat", latE5);
            ConfigStore.putInt("goto_type", (int) coordType);
            // Type 1 proceeds directly. Any other type first shows a timed dialog naming the
            // selected system, and a result of zero returns without setting a point.
            if (coordType == 1 || ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(939), SentenceBundle.formatById(2, this.coordSystemSelector.getSelectedText()), 0, 10000) != 0) {
                GeoPoint point = new GeoPoint(lonE5, latE5, coordType);
                GameEngine.getNetworkManager().setPoint(point);
                boolean shouldStayOnPage = true;
                // Index 1 opens a waypoint screen for a new anchor named from nameField. The
                // anchor is saved and added to AnchorManager only when that screen reports an add,
                // with openInMapCheck index 1 passed as the flag.
                if (this.navigateCheck.getSelectedIndex() == 1) {
                    final Anchor anchor = new Anchor();
                    anchor.anchorId = 0;
                    anchor.location = point;
                    anchor.name = this.nameField.getText();
                    EventListener listener = new EventListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onAdd(Anchor an) {
                            ShareTree.saveEntry(an);
                            AnchorManager.getInstance().addAnchor(an, GotoScreen.this.openInMapCheck.getSelectedIndex() == 1);
                        }

                        /** {@inheritDoc} */
                        @Override
                        public void onRemove(Anchor an) {
                        }
                    };
                    WaypointScreen detailScreen = new WaypointScreen(listener, anchor, null, this, true, false, true);
                    GameEngine.registerScene(detailScreen);
                    // The waypoint path skips registerUiManager below.
                    shouldStayOnPage = false;
                } else if (this.openInMapCheck.getSelectedIndex() == 1) {
                    if (gotoOverlay == null) {
                        gotoOverlay = GameEngine.getNetworkManager().createWidget(-1, this.nameField.getText(), point, true, true);
                        gotoOverlay.setChildPanelVisible(true);
                        // A click clears the static reference, so the next go creates a fresh
                        // marker.
                        gotoOverlay.addClickListener(new Widget.ClickListener() {
                            /** {@inheritDoc} */
                            @Override
                            public void onClick() {
                                GotoScreen.gotoOverlay = null;
                            }
                        });
                    } else {
                        gotoOverlay.setText(this.nameField.getText());
                        gotoOverlay.setItem(point);
                    }
                    GameEngine.getNetworkManager().addWidget(gotoOverlay);
                } else if (this.reuseCheck.getSelectedIndex() == 0 || gotoOverlay == null) {
                    gotoOverlay = GameEngine.getNetworkManager().createWidget(-1, this.nameField.getText(), point, true, true);
                    gotoOverlay.setChildPanelVisible(true);
                    gotoOverlay.addClickListener(new Widget.ClickListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onClick() {
                            GotoScreen.gotoOverlay = null;
                        }
                    });
                } else {
                    gotoOverlay.setText(this.nameField.getText());
                    gotoOverlay.setItem(point);
                }
                // Each path that stays on the page ends with registerUiManager; the waypoint path
                // returns without it.
                if (shouldStayOnPage) {
                    GameEngine.registerUiManager();
                    return;
                }
                return;
            }
            return;
        } else {
            super.onEvent(item);
        }
    }
}
