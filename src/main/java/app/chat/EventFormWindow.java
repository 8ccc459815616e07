/*
 * Collects the fields for creating or editing a group and submits them to the session manager. A
 * new form shows only city, name, type, description and size, while the edit form adds the three
 * dates and an image path. fillFields then loads an existing group and sets groupId, which makes
 * submit call updateGroup instead of createGroup. The map position comes from visit or fillFields,
 * or, failing both, from the network selection at submit time. Submit checks the fields in a fixed
 * order and shows the message for the first failure; otherwise it sends, releases pendingRequest
 * and closes.
 */
package app.chat;

import app.GameEngine;
import app.GeoPoint;
import app.poi.PanelVisitor;
import app.poi.Widget;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.FilePathField;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.map4.CityListScreen;
import app.map4.NameFilter;
import app.util.DateUtil;
import app.util.FileUtil;

public class EventFormWindow extends ItemListView implements PanelVisitor {


    TextField cityField;
    TextField nameField;
    ChoiceBox typeChoice;
    TextField descriptionField;
    TextField maxParticipantsField;
    TextField startTimeField;
    TextField endTimeField;
    TextField deadlineField;
    TextButton submitButton;

    FilePathField imageField;
    /**
     * Map point for the group; null means the network selection is used at submit.
     */
    GeoPoint position;

    /**
     * Widget that is detached from the network manager and destroyed on destroy or after a
     * successful submit.
     */
    Widget pendingRequest = null;

    /**
     * Stays -1 for a new group; any value above 0 makes submit update that group.
     */
    int groupId;

    public EventFormWindow(Dismissable host, boolean newItem) {
        // newItem picks title 214 over 215, and type choice 0 over 1.
        super(GameEngine.getLocalizedString(newItem ? 214 : 215), host);

        cityField = new TextField(GameEngine.getLocalizedString(183), "", 32,
                8);
        nameField = new TextField(GameEngine.getLocalizedString(27), "", 32,
                8);
        typeChoice = new ChoiceBox(GameEngine.getLocalizedString(184),
		                           1, new String[]{GroupData.TYPE_MEMBER,
                                                   GroupData.TYPE_ADMIN}, null);
        descriptionField = new TextField(GameEngine.getLocalizedString(185), "", 128,
                8);



        // Defaults to 100, the largest size the submit check accepts.
        maxParticipantsField = new TextField(GameEngine.getLocalizedString(186), "100", 32,
                8);

        // Start defaults to 604800000 ms (7 days) ahead, end to 1209600000 ms (14 days) and the
        // join deadline to 6 x 86400000 ms (6 days), all in Y-m-d H:i:s.
        startTimeField = new TextField(GameEngine.getLocalizedString(187),
                DateUtil.formatWithPattern(
                        System.currentTimeMillis() + 604800000L, "Y-m-d H:i:s"),
                32, 64);

        endTimeField = new TextField(GameEngine.getLocalizedString(188), DateUtil
                .formatWithPattern(
                        System.currentTimeMillis() + 1209600000L, "Y-m-d H:i:s"),
                32, 64);

        deadlineField = new TextField(GameEngine.getLocalizedString(189), DateUtil
                .formatWithPattern(
                        System.currentTimeMillis() + 86400000L * 6,
                        "Y-m-d H:i:s"), 32, 64);

        imageField = new FilePathField(GameEngine.getLocalizedString(190), "", 64, 8);

        submitButton = new TextButton(GameEngine.getLocalizedString(169), false);
        position = null;
        groupId = -1;
        pendingRequest = null;

        descriptionField.alignMode = 4;

        addItem(cityField);
        addItem(nameField);
        addItem(typeChoice);

        typeChoice.setSelection(newItem ? 0 : 1);

        addItem(descriptionField);
        addItem(maxParticipantsField);

        // The new form never shows the date and image fields, but their default values are still
        // validated and sent on submit.
        if (!newItem) {
            addItem(startTimeField);
            addItem(endTimeField);
            addItem(deadlineField);
            addItem(imageField);
            imageField.setDialogTitle("ltt");
            imageField.setDefaultPath(GameEngine.getImageCacheDir() + "tracks/");
        }
        // The city defaults to the network manager's title, and its listener lets a name be
        // picked from the city list.
        cityField.applyText(GameEngine.getNetworkManager().getTitle());

        addItem(submitButton);
        setListener(this);

        cityField.setListener(new Listener() {

            @Override
            public void onEvent(NamedItem item) {
                GameEngine.registerScene(new CityListScreen(new NameFilter() {
                    @Override
                    public boolean accepts(String s) {
                        // Every picked name is entered into the city field and accepted.
                        cityField.onTextEntered(s);
                        return true;
                    }
                }, true));
            }
        });
    }

    @Override
    public void destroy() {
        // Releases the pending widget before the view itself is torn down.
        if (pendingRequest != null) {
            GameEngine.getNetworkManager().detachWidget(pendingRequest);
            pendingRequest.destroy();
            pendingRequest = null;
        }
        super.destroy();
    }

    @Override
    public void visit(Widget w) {
        // The visiting widget's item becomes the submitted position, replacing any earlier value.
        position = w.getItem();
    }

    @Override
    public void onShow() {
        nameField.invalidate();
        super.onShow();
    }


    public void fillFields(GroupData g) {

        // Both the title and the submit label use string 5 once an existing group is loaded.
        setTitle(GameEngine.getLocalizedString(5) + g.groupName);
        submitButton.setLabel(GameEngine.getLocalizedString(5));


        groupId = g.groupId;
        cityField.applyText(g.location);

        nameField.applyText(g.groupName);

        descriptionField.applyText(g.description);
        maxParticipantsField.applyText(String.valueOf(g.maxMembers));
        // Dates are read back from lastJoinTime, startTime and endTime, in the same deadline, start,
        // end order that updateGroup sends them.
        deadlineField.applyText(g.lastJoinTime);
        startTimeField.applyText(g.startTime);
        endTimeField.applyText(g.endTime);

        if (g.logoBytes != null) {
            // This text marks an existing logo; submit then leaves imageBytes null instead of
            // reading a file.
            imageField.setText(GameEngine.getLocalizedString(191));
        }
        // Rebuilds the stored position from longitude and latitude.
        position = new GeoPoint(g.longitude, g.latitude, (byte) 1);
    }

    @Override
    public void refresh() {

        super.refresh();
    }

    @Override
    public void onEvent(NamedItem item) {

        // Selecting the pending widget returns to the parent scene.
        if (item == pendingRequest) {
            GameEngine.registerScene(parent);
        } else if (item == submitButton) {
            int error = 0;
            int participants = 0;

            if (position == null) {
                // The selection is stored in position, so later submits from this form reuse it.
                position = GameEngine.getNetworkManager().getSelection();
            }

            // Converts a clone so that position itself is left unchanged.
            GeoPoint g = position.clone();
            g.convertTo((byte) 1);

            // validation: each failed check selects the message that is shown
            if (cityField.getText().equals("")) {
                error = 1088;
            } else if (nameField.getText().trim().equals("")) {
                error = 1089;
            } else if (descriptionField.getText().equals("")) {
                error = 1090;
            } else if ((participants = FileUtil.parseInt(maxParticipantsField.getText()
                    .trim(), 0)) == 0) {
                error = 1091;
            } else if ((participants = FileUtil.parseInt(maxParticipantsField.getText()
                    .trim(), 0)) > 100) {
                error = 1092;
            } else if (!DateUtil.isValidDate(deadlineField.getText(),
                    "Y-m-d H:i:s")) {
                error = 1093;
            } else if (!DateUtil.isValidDate(startTimeField.getText(),
                    "Y-m-d H:i:s")) {

                error = 1094;

            } else if (!DateUtil.isValidDate(endTimeField.getText(),
                    "Y-m-d H:i:s")) {
                error = 1095;
            } else {
                byte[] imageBytes = null;

                // Image bytes are read only when the field holds something other than the
                // existing-logo text.
                if (!imageField
                        .getText()
                        .equals(GameEngine.getLocalizedString(191))) {
                    imageBytes = imageField.loadBytes();
                }

                if (groupId > 0) {
                    // g.x and g.y come from the converted clone, so the coordinates are sent in
                    // format 1.
                    GameEngine
                            .getSessionManager()
                            .updateGroup(
                                    groupId,
                                    nameField.getText(),
                                    typeChoice.getSelectedText(),
                                    descriptionField.getText(),
                                    cityField.getText(),
                                    deadlineField.getText(),
                                    startTimeField.getText(),
                                    endTimeField.getText(),
                                    participants, g.x, g.y, imageBytes);
                } else {
                    GameEngine.getSessionManager().createGroup(nameField.getText(),
                            typeChoice.getSelectedText(),
                            descriptionField.getText(),
                            cityField.getText(),
                            deadlineField.getText(),
                            startTimeField.getText(),
                            endTimeField.getText(),
                            participants, g.x, g.y, imageBytes);
                }
                if (pendingRequest != null) {
                    GameEngine.getNetworkManager().detachWidget(pendingRequest);
                    pendingRequest.destroy();
                    pendingRequest = null;
                }
                close();
                return;
            }

            // Reached only after a failed check, with error holding the string id of that check's
            // message.
            FileUtil.showMessage(GameEngine.getLocalizedString(error));

        } else {
            super.onEvent(item);
        }

    }

}
