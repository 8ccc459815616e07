/*
 * Builds a form for exporting tracks into a map layer, with a mode choice, two text fields, a unit
 * choice, a level choice and a toggle button. The constructor seeds the mode and both text fields
 * from the stored settings "MFEFT", "MFEB" and "MFEW". When the toggle fires onEvent, the form
 * saves those settings and resets the target layer if it is already added. It then starts an
 * asynchronous track conversion and dismisses itself. The conversion's completion callback
 * recreates the layer.
 */
package app.footprint;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import gps.track.TrackFileConverter;

public class FootprintSettingsPage extends ItemListView {

    ChoiceBox modeList = new ChoiceBox(GameEngine.getLocalizedString(150), 1);
    ChoiceBox unitList = new ChoiceBox(GameEngine.getLocalizedString(1177), 1);
    TextButton enableToggle = new TextButton(GameEngine.getLocalizedString(1178), false);
    TextField bodyField = new TextField(GameEngine.getLocalizedString(1683), "", 9, 8);
    TextField webField = new TextField(GameEngine.getLocalizedString(1684), "", 9, 8);
    ChoiceBox levelList = new ChoiceBox(GameEngine.getLocalizedString(33), 1);

    String trackLabel;
    int variant;

    public FootprintSettingsPage(String trackPath) {

        super(GameEngine.getLocalizedString(1009), null);
        // A null or empty path gives variant 1, otherwise 0; onEvent uses it to index its parallel
        // arrays, so "" selects "MY_FOOTPRINT", the true route flag and the label "MY".
        int variant = trackPath == null || trackPath.equals("") ? 1 : 0;

        trackLabel = trackPath == null ? "" : trackPath;
        this.variant = variant;

        int modeIndex = GameEngine.getIntSetting("MFEFT", 0);
        String comp = GameEngine.getStringSetting("MFEB", "");
        String email = GameEngine.getStringSetting("MFEW", "");


        modeList.addItem(GameEngine.getLocalizedString(1176), null);
        modeList.addItem(GameEngine.getLocalizedString(351), null);
        modeList.addItem(GameEngine.getLocalizedString(54), null);

        modeList.setSelection(modeIndex);
        addItem(modeList);

        // The saved strings are pushed in through onTextEntered, so the fields open with the
        // values written by the previous onEvent.
        bodyField.onTextEntered(comp);
        webField.onTextEntered(email);
        addItem(bodyField);
        addItem(webField);

        unitList.addItem(GameEngine.getLocalizedString(263), null);
        unitList.addItem(GameEngine.getLocalizedString(264), null);
        // The second unit is preselected; onEvent passes true to the converter exactly when index
        // 1 is selected.
        unitList.setSelection(1);
        addItem(unitList);

        // The levels are listed in ascending order from 10, so onEvent recovers the shown number
        // as index + 10; for example, index 2 gives 12.
        levelList.addItem("10", null);
        levelList.addItem("11", null);
        levelList.addItem("12", null);
        levelList.addItem("13", null);

        addItem(levelList);

        addItem(enableToggle);
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == enableToggle) {
            String[] ids = {"FOOTPRINTS", "MY_FOOTPRINT"};
            boolean[] routes_ls = {false, true};

            String[] labels = {trackLabel, "MY"};

            GameEngine.applySetting("MFEFT", modeList.getSelectedIndex());
            GameEngine.saveStringSetting("MFEB", bodyField.getText().trim());
            GameEngine.saveStringSetting("MFEW", webField.getText().trim());

            LayerRegistry.Layer layer = LayerRegistry.getLayerById(ids[variant]);

            // Only a layer that is already added is reset before it is refilled.
            if (layer.isAdded()) {
                layer.applyLayerAndReset();
            }

            // Mode index 0 is sent as compression 3, while indices 1 and 2 pass through unchanged.
            int compression = modeList.getSelectedIndex() == 0 ? 3 : modeList.getSelectedIndex();
            int avg_shift = levelList.getSelectedIndex() + 10;


            // The layer is created only in the completion callback, after conversion finishes; the
            // dismiss below runs immediately without waiting for it.
            TrackFileConverter.convertTracksAsync(
                trackLabel, ids[variant],
                routes_ls[variant], labels[variant], compression,
                 bodyField.getText().trim(),  webField.getText().trim(),
                 unitList.getSelectedIndex() == 1, avg_shift, new Runnable() {
                        @Override
                        public void run() {
                            layer.createLayer();
                        }
                    });


            this.dismiss();
        }


    }


}
