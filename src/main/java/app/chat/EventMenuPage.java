/*
 * Builds a tabbed dialog for one group, with tabs for its chat, a group search form, a transfer
 * tree and a share and settings form. The share form is described by pipe-separated spec strings.
 * Its value rows write settings through the change listener, and the action names of its two
 * button rows, Share and Detail, reach the style provider. Choosing GUE value 1 also makes this
 * group the current CRCI radio channel.
 */
package app.chat;

import app.GameEngine;
import app.anchor.TransferTree;
import app.map4.FormPanel;
import app.map4.SelectionListener;
import app.ui3.AlertDialog2;
import app.ui3.ComboBox;
import app.util.RecordStore;

import java.util.Vector;

public class EventMenuPage extends AlertDialog2 {
    int groupId;
    GroupData group;

    public EventMenuPage(GroupData group) {
        super(group.groupName);
        groupId = 0;
        // groupId comes from getId(), while the transfer tab reads group.groupId directly.
        this.groupId = group.getId();
        this.group = group;
        setTabMode(1);
        setCloseButtonShown(false);
        // Only the chat tab is added with true as third argument.
        addTitled(GameEngine.getLocalizedString(180), new EventChatWindow(group), true);

        addTitled(GameEngine.getLocalizedString(181), new GroupSearchForm(group), false);

        addTitled(GameEngine.getLocalizedString(182), new TransferTree(null, group.groupId), false);

        addTitled(GameEngine.getLocalizedString(274), createShareMenu(), false);

    }

    public int getGroupId() {
        return groupId;
    }
    

    public FormPanel createShareMenu() {

        Vector specs = new Vector();
        // Each value row's second field is the setting key, such as GUE, that onChoose later
        // receives along with the chosen value.
        specs.addElement(GameEngine.getLocalizedString(1282) + "|SSPT|0|0|" + GameEngine.getLocalizedString(1359));
        specs.addElement(GameEngine.getLocalizedString(207) + "|GUE|0|0|" + GameEngine.getLocalizedString(1359));
        specs.addElement(GameEngine.getLocalizedString(1655) + "|GUDI|1|0|" + GameEngine.getLocalizedString(1656));
        specs.addElement(GameEngine.getLocalizedString(1657) + "|GUTI|2|0|" + GameEngine.getLocalizedString(1658));
        specs.addElement(GameEngine.getLocalizedString(208) + "|GTS|0|0|" + GameEngine.getLocalizedString(1359));

        // Button rows start with ~B and end with the action name passed to onSelected.
        specs.addElement("~B" + GameEngine.getLocalizedString(1462) + "|Share");
        specs.addElement("~B" + GameEngine.getLocalizedString(51) + "|Detail");

        String[] controlSpec = new String[specs.size()];
        specs.copyInto(controlSpec);

        ComboBox.SelectionListener styleProvider = new ComboBox.SelectionListener() {
            @Override
            public void onSelected(String label) {
                if (label.equals("Share")) {
                    // writes a KML invitation file and hands it to the platform's share handler
                    try {
                        // The invitation carries only groupId, inside the JoinGroup element.
                        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n" +
                                "<JoinGroup>" + groupId +
                                "<JoinGroup/>" +
                                "\t\n</Document>\n</kml>";
                        RecordStore rs = GameEngine.getLocalStorage();
                        // The file name joins localized string 1103, this dialog's getName(), a
                        // closing bracket character and .kml.
                        String fileName = GameEngine.getLocalizedString(1103) + getName() + "\u3011.kml";

                        rs.createFile(fileName, true);
                        // Truncating to 0 drops whatever an earlier share left in the same file
                        // before the new text is written.
                        rs.truncate(0L);

                        rs.writeString(kml);

                        rs.close();
                        // The share request names the image cache directory plus the same file
                        // name.
                        GameEngine.midlet.platformRequest("share:" + GameEngine.getImageCacheDir() + fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (label.equals("Detail")) {
                    GameEngine.registerScene(new GroupInfoForm(group));
                }

            }
        };


        app.map4.SelectionListener changeListener = new app.map4.SelectionListener() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onChoose(String key, int value) {
                // Every chosen value is stored under its key before the GUE case is checked.
                GameEngine.applySetting(key, value);
                if (key.equals("GUE") && value == 1) {
                    // Turning GUE on also selects this group as the CRCI channel and opens storage
                    // if it is closed.
                    boolean channelChanged = GameEngine.getIntSetting("CRCI", 0) != groupId;

                    if (channelChanged)
                        GameEngine.applySetting("CRCI", groupId);
                    if (!GameEngine.getStorage().isOpen())
                        GameEngine.getStorage().open();
                }

            }
        };

        FormPanel panel = new FormPanel(GameEngine.getLocalizedString(274));
        panel.setStyleProvider(styleProvider);
        panel.setChangeListener(changeListener);
        panel.addControlArray(controlSpec);

        return panel;
    }
}
