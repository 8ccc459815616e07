/*
 * Builds a group's chat page from three stacked items: the message panel, a text input and a voice
 * button panel. History is replayed into the panel only on the first onShow, so it is not added
 * twice when the page is shown again. The input's menu toggles the microphone, which swaps the
 * input icon and either gives the voice panel room under the input or hides it. Typed text goes
 * out through the panel's sendMessage; sending blank text instead sends the current map selection
 * as a packed number.
 */
package app.chat;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.catalog.SentenceBundle;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.ui3.TextField;
import ui.dialog.ConfirmListener;
import ui.dialog.SelectionListener2;

public class EventChatWindow extends ItemListView {
    /**
     * True until the first onShow has replayed the stored messages.
     */
    boolean firstShow;
    GroupData group;
    EventChatPanel chatPanel;
    EventCache eventCache;
    TextField inputField;
    VoiceButtonPanel voicePanel;
    boolean micOn;
    SelectionListener2 crciListener;
    BitmapHolder micOpenIcon;
    BitmapHolder micCloseIcon;

    @Override
    public void onShow() {
        super.onShow();
        if (firstShow) {
            chatPanel.replayEvents();
            firstShow = false;
        }
    }


    @Override
    public boolean canCancel() {


        return super.canCancel();
    }

    @Override
    public boolean canClose2() {
        // The input field is disposed before the close check runs, whatever that check returns.
        inputField.dispose();
        return super.canClose2();
    }


    // the voice panel takes space below the input field only while the microphone is on
    public void updateLayout() {
        // inputField is null until the constructor assigns it, so a layout request before then is
        // skipped.
        if (inputField != null) {
            if (!micOn) {
                // Example: a 400 high view with a 40 high input leaves the panel 360 high, or 300
                // when a 60 high voice panel is shown.
                chatPanel.setHeight(viewBounds.height - inputField.bounds.height);
                voicePanel.setVisible2(false);
            } else {
                int h = viewBounds.height - inputField.bounds.height - voicePanel.bounds.height;
                chatPanel.setHeight(h);
                voicePanel.setVisible2(true);
            }

        }
    }

    void setMicOn(boolean on) {
        micOn = on;
        inputField.setIcon(micOn ? micOpenIcon : micCloseIcon);
    }


    public EventChatWindow(GroupData g) {
        super(SentenceBundle.formatById(7,g.groupName));

        // Sets CRCI to this group's id for any nonzero value and to 0 for zero, writing only when
        // value differs from the current setting.
        crciListener = new SelectionListener2() {
            @Override
            public void onClosed(int option) {
            }

            @Override
            public boolean onConfirmed(int option, int value, Object data) {
                if (value != GameEngine.getIntSetting("CRCI", 0)) {
                    GameEngine.applySetting("CRCI", (value == 0 ? 0 : chatPanel.group.groupId));
                }
                return true;
            }
        };

        micOpenIcon = GameEngine.getCachedImage("/res/images/buttons/microphone_open.png");
        micCloseIcon = GameEngine.getCachedImage("/res/images/buttons/microphone_close.png");
        group = g;
        inputField = new TextField(GameEngine.getLocalizedString(172), "", 100, 0);
        eventCache = GameEngine.getEventBus();
        firstShow = true;
        chatPanel = null;
        focusable = false;
        // The microphone starts on, so the open icon and the visible voice panel are the first
        // state.
        micOn = true;

        inputField.setIcon(micOpenIcon);
        inputField.setIcon(micOn ? micOpenIcon : micCloseIcon);
        chatPanel = new EventChatPanel(group);
        chatPanel.setParentPanel(this);
        inputField.setHint(GameEngine.getLocalizedString(105));
        inputField.submitOnEdit = false;
        inputField.setConfirmListener(new ConfirmListener() {
            @Override
            public boolean onConfirm(int id, String text, Object value) {

                // Text is sent untrimmed, as typed; only the exact empty string is dropped.
                if (!text.equals("")) {
                    chatPanel.sendMessage(text);
                    inputField.applyText("");
                }

                return true;
            }
        });

        inputField.setActionButton("/res/images/send.png", new Runnable() {
            @Override
            public void run() {

                String s = inputField.getText();

                if (!s.trim().equals("")) {
                    chatPanel.sendMessage(s.trim());
                    inputField.applyText("");
                } else {
                    // an empty message sends the current map position instead
                    GeoPoint g = GameEngine.getNetworkManager().getSelection();
                    // The selection is converted to format 1 first; the packed number then holds x
                    // unsigned in the low 32 bits and y in the high bits, so x=5, y=2 gives
                    // 8589934597 and x=-1, y=0 gives 4294967295.
                    g.convertTo((byte) 1);
                    chatPanel.sendMessage(GameEngine.getLocalizedString(1081) + ((g.x & 0xFFFFFFFFL) + ((long) g.y << 32)) + "$");
                }

            }
        });
        addItem(chatPanel);
        addItem(inputField);

        inputField.setMenu(new Listener() {
            @Override
            public void onEvent(NamedItem item) {
                setMicOn(!micOn);
                updateLayout();
                onHide();

            }
        });


        // Added last so it sits below the input field, matching the heights updateLayout
        // subtracts.
        addItem(voicePanel = new VoiceButtonPanel(this));

    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == toggleItem) {
            // toggleItem (back) cancels the dialog the page sits in (the recents' input dialog);
            // the page is built without a parent form, so parent is null here.
            getTopPanel().cancel();
        } else {
            super.onEvent(item);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Each resize recomputes the panel and voice panel heights.
        super.setBounds(x, y, width, height);
        updateLayout();
        onHide();
    }

}
