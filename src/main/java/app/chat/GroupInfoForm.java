/*
 * Shows a chat group's details as a dialog of keyed text blocks and handles the actions on them.
 * The constructor adds the description block, the edit blocks shown only to the creator, and the
 * quit block. It then starts an asynchronous bulletin fetch and registers the form with the
 * session manager as a GroupListener. Each block key is bound to a NamedItem whose listener is
 * this form, and onEvent compares the pressed item by identity to choose an action. onGroupUpdated
 * rebuilds the description when an update for the same group id arrives.
 */
package app.chat;

import app.GameEngine;
import app.filebrowser.FileBrowserScreen;
import app.filebrowser.SelectionListener;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.NamedItem;
import app.ui3.ChoiceDialog;
import app.ui3.Dismissable;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.RecordStore;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.ProgressDialog;

import java.util.Vector;

/**
 * Of the GroupListener callbacks, only onGroupUpdated does any work here; the others are empty.
 */
public class GroupInfoForm extends ChoiceDialog implements GroupListener {
    static final String BLOCK_DESCRIPTION = "Description";
    static final String BLOCK_DESC_EDIT = "DescriptionEdit";
    static final String BLOCK_LOGO_EDIT = "LogoEdit";
    static final String BLOCK_QUIT = "Quit";
    /**
     * The key's value is "bulletin": this block shows the bulletin text, and its action is
     * inviteButton.
     */
    static final String BLOCK_MEMBERS = "bulletin";
    int foregroundColor;
    /**
     * Bound to the bulletin block in loadBulletin; pressing it opens a dialog for posting bulletin
     * text.
     */
    NamedItem inviteButton = new NamedItem("");
    NamedItem editDescriptionButton = new NamedItem("");
    NamedItem editLogoButton = new NamedItem("");
    int backgroundColor;
    GroupData group;
    NamedItem quitButton = new NamedItem("");
    NamedItem shareButton = new NamedItem("");
    NamedItem tracksButton = new NamedItem("");
    /**
     * Holds the last non-empty bulletin text, or "" until one is loaded; it pre-fills the posting
     * dialog.
     */
    String bulletin;
    
    /**
     * Builds one description block from the group's fields. Admins see the last join, start and
     * end times; others see only the create time.
     */
    public GroupInfoForm( GroupData group ) {
        super(group.groupName, "");
        // When no skin is set, fixed colour values are used instead.
        this.backgroundColor = GameEngine.skin != null ? GameEngine.skin.listBg2Color : 16250871;
        this.foregroundColor = GameEngine.skin != null ? GameEngine.skin.listBorderColor : 14606302;
        this.bulletin = "";
        this.group = group;
        upsertBlock(16843009,16843009, 0, 1, this.foregroundColor, this.backgroundColor, true,  -1, BLOCK_DESCRIPTION ,
                describe(group), null).setAlignment(0);
        // The edit-description and edit-logo blocks appear only when the group's creatorId equals the
        // current user id. The quit label below uses the same test to pick its text.
        if (group.creatorId == GameEngine.settings.userId) {
            upsertBlock(16843009,16843009, 1, 1, this.foregroundColor, this.backgroundColor, false,  4210943, BLOCK_DESC_EDIT, GameEngine.getLocalizedString(924), null).setAlignment(0);
            this.editDescriptionButton.setListener(this);
            setBlockAction(BLOCK_DESC_EDIT, this.editDescriptionButton);
            upsertBlock(16843009,16843009, 1, 1, this.foregroundColor, this.backgroundColor, true,  4210943, BLOCK_LOGO_EDIT, GameEngine.getLocalizedString(923), null).setAlignment(0);
            this.editLogoButton.setListener(this);
            setBlockAction(BLOCK_LOGO_EDIT, this.editLogoButton);
        }
        // The creator and other members see different quit labels, but both go to
        // confirmLeaveGroup.
        upsertBlock(16843009,16843009, 1, 1, this.foregroundColor, this.backgroundColor, true,  4210943, BLOCK_QUIT, GameEngine.getLocalizedString(group.creatorId == GameEngine.settings.userId ? 210 : 312), null).setAlignment(0);
        this.quitButton.setListener(this);
        setBlockAction(BLOCK_QUIT, this.quitButton);
        // The bulletin's own block, which its post dialog (inviteButton) pre-fills from, opens that dialog.
        loadBulletin();
        // After registering, the form receives updates for any group, so onGroupUpdated filters
        // them by id.
        GameEngine.getSessionManager().register(this);
    }
    
    @Override
    public void onMemberRemoved(final int id) {
    }
    
    @Override
    public void onMessageReceived(final int groupId, final String name, final String uid, final int messageId) {
    }
    
    @Override
    public void onStatusChanged(final int groupId, final int data) {
    }
    
    /**
     * Only a dialog result of 1 calls leaveGroup with the current user id; any other result does
     * nothing.
     */
    void confirmLeaveGroup() {
        GroupData group = this.group;
        // The prompt text depends on the same creator-versus-user test as the quit button label.
        int result = ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), new StringBuilder().append("").append(GameEngine.getLocalizedString(group.creatorId == GameEngine.settings.userId ? 925 : 926)).append("?").toString(), 0, -1);
        if (1 == result) {
            GameEngine.getSessionManager().leaveGroup(group.groupId, GameEngine.settings.userId);
        }
    }
    
    void openGroupEditor() {
        // The editor is given this form and whether the user is not an admin, and is filled from
        // the current group before it is shown.
        EventFormWindow form = new EventFormWindow(this, this.group.isNotAdmin());
        form.fillFields(group);
        GameEngine.registerScene(form);
    }
    
    void chooseLogo() {
        // The browser starts in the directory stored under "LUD", or else in the "tracks/" folder
        // under ImageCacheDir.
        String lud = ConfigStore.get("LUD");
        if (null == lud) {
            lud = ConfigStore.get("ImageCacheDir") + "tracks/";
        }
        // The id is copied into a final local, so the listener uploads to the group that was open
        // when the browser started, even if onGroupUpdated later replaces this.group.
        final int eventId = this.group.groupId;
        GameEngine.registerScene(new FileBrowserScreen(this, new SelectionListener() {
            @Override
            public boolean onSelect(String id) {
                // A null id returns true without uploading anything.
                if (id == null) {
                    return true;
                }
                try {
                    // The type is taken from the last three characters of the path: "a.PNG"
                    // passes, "a.jpeg" gives "peg" and is rejected with a toast. A path shorter
                    // than three characters throws here, and the error is logged.
                    String fmt = id.substring(id.length() - 3, id.length()).toLowerCase();
                    if (!(fmt.equalsIgnoreCase("png") || fmt.equalsIgnoreCase("jpg") ||
                            fmt.equalsIgnoreCase("gif"))) {
                        FileUtil.showToast(GameEngine.getLocalizedString(212));
                        return false;
                    }
                    byte[] imgData = FileUtil.readBytes(id, true);
                    // The raw file bytes are sent for this group id through the session manager.
                    GameEngine.getSessionManager().setTrackImage(eventId, imgData);
                } catch (Exception ex) {
                    GameEngine.logError( -2012, ex);
                }
                return true;
            }
        }, GameEngine.getLocalizedString(213), "png|jpg|gif", false, lud));
    }
    
    void shareGroup() {
        try {
            // The text embeds the group id in a KML document so that another client can read which
            // group to join.
            String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">" + "\n" + "<Document>" + "\n" + "<JoinGroup>" + this.group.groupId + "<JoinGroup/>" + "\t\n" + "</Document>" + "\n" + "</kml>";
            RecordStore store = GameEngine.getLocalStorage();
            // The file name is a localized prefix followed by the group name, so each group gets
            // its own share file.
            String fileName = GameEngine.getLocalizedString(1103) + group.groupName + "\u3011.kml";
            store.openWritable(fileName);
            // The file is truncated first, so no text from a longer earlier write is left after
            // the new content.
            store.truncate(0L);
            store.writeString(s);
            store.close();
            // The share request points to the file by the image cache directory plus the same file
            // name.
            GameEngine.midlet.handleShare("share:" + GameEngine.getImageCacheDir() + fileName);
 
        } catch (Exception ex) {
            // Failures are printed and reported to the user; the share step is skipped.
            ex.printStackTrace();
            GameEngine.showMessage(GameEngine.getLocalizedString(53));
        }
    }
    
    void loadBulletin() {
        // The fetch is asynchronous: the bulletin block appears only when the callback runs with
        // req.sent true, and nothing happens on failure.
        GameEngine.getSessionManager().getBulletin(this.group.groupId, new ResponseListener() {
            @Override
            public void onComplete(Request req) {
                if (req.sent) {
                    String bulletinText = req.parseResponse().getStringByKey("data");
                    // An empty bulletin shows a localized placeholder, but bulletin keeps its old
                    // value, so the posting dialog is never pre-filled with the placeholder.
                    if (bulletinText.equals("")) {
                        bulletinText = GameEngine.getLocalizedString(1096);
                    } else {
                        GroupInfoForm.this.bulletin = bulletinText;
                    }
                    GroupInfoForm.this.upsertBlock(16843009, 16843009, 0, 1, GroupInfoForm.this.foregroundColor, GroupInfoForm.this.backgroundColor, true, -1, GroupInfoForm.BLOCK_MEMBERS, "" + GameEngine.getLocalizedString(1303) + "\n　 　" + bulletinText, null);
                    // The listener and action are bound on every successful load, including
                    // reloads after a post.
                    GroupInfoForm.this.inviteButton.setListener(GroupInfoForm.this);
                    GroupInfoForm.this.setBlockAction(GroupInfoForm.BLOCK_MEMBERS, GroupInfoForm.this.inviteButton);
                }
            }
        });
    }
    
    @Override
    public void onClosed() {
    }
    
    @Override
    public void onGroupUpdated(GroupData group) {
        // Updates for other groups are ignored, because the form is registered for all of them.
        if (group.groupId == this.group.groupId) {
            // The updated group replaces this.group and the whole description block is rebuilt
            // from it.
            this.group = group;
            this.upsertBlock(16843009,16843009, 0, 1, this.foregroundColor, this.backgroundColor, true,  -1, BLOCK_DESCRIPTION, describe(group), null).setAlignment(0);
        }
    }

    /**
     * Builds text such as "ID:7", then a member line like 3/20 from memberCount and maxMembers,
     * then role-dependent times, then the description on its own indented line.
     */
    private String describe(GroupData group) {
        String infoText = new StringBuilder()
                .append("ID:")
                .append(group.groupId)
                .append("\n")
                .append(GameEngine.getLocalizedString(181))
                .append("\uff1a")
                .append(group.memberCount).append("/").append(group.maxMembers)
                .toString();
        
        // the last value of the block is cut to 16 characters for admins, 10 otherwise
        int width = 10;
        StringBuilder partyInfo;
        String lastValue;
        // Admins see the last join time (cut to 10 characters), the start time (cut to 16) and the
        // end time. Everyone else sees only the create time.
        if (group.isAdmin()) {
            partyInfo = new StringBuilder()
                    .append(infoText)
                    .append("\n")
                    .append(GameEngine.getLocalizedString(189))
                    .append("\uff1a")
                    .append(FileUtil.trimTo(group.lastJoinTime, 10))
                    .append(GameEngine.getLocalizedString(1179))
                    .append("\uff1a")
                    .append(FileUtil.trimTo(group.startTime, 16))
                    .append("\n")
                    .append(GameEngine.getLocalizedString(188))
                    .append("\uff1a");
            width = 16;
            lastValue = group.endTime;
        } else {
            partyInfo = new StringBuilder()
                    .append(infoText)
                    .append("\n")
                    .append(GameEngine.getLocalizedString(1306))
                    .append("\uff1a");
            lastValue = group.createTime;
        }
        String information = partyInfo
                .append(FileUtil.trimTo(lastValue, width))
                .append("\n")
                .append(GameEngine.getLocalizedString(185))
                .append("\uff1a\n") //ユニコードの全角スペース 
                .append("　 　 ")
                .append(group.description)
                .toString();
        return information;
    }
    
    @Override
    public void onListLoaded( int typeId, Vector entries) {
    }
    
    /**
     * Only the invite and tracks branches reach registerScene; every other recognised button acts
     * directly and returns.
     */
    @Override
    public void onEvent( NamedItem button) {
        Dismissable form = null;
        if (button == this.inviteButton) {
            // When the engine is not ready, the current input status is shown and no dialog opens.
            if (!GameEngine.checkReady()) {
                FileUtil.showToast(GameEngine.inputState.getStatusMessage());
                return;
            }
            form = new ConfirmDialog(GameEngine.getLocalizedString(194), this.bulletin, null, new ConfirmListener() {
                @Override
                public boolean onConfirm(int index, String text, Object data) {
                    // Empty or null text closes the dialog without sending anything.
                    if (text == null || "".equals(text)) {
                        return true;
                    }
                    GameEngine.getSessionManager().sendInvite(GroupInfoForm.this.group.groupId, text, new ResponseListener(){
                        @Override
                        public void onComplete(Request req){
                            if (req.sent){
                                // After a successful post the bulletin is fetched again, so both
                                // the block and the pre-fill text update.
                                GroupInfoForm.this.loadBulletin();
                            }
                        }
                    });
                    return true;
                }
            }, 0);
        } else if (button == this.editDescriptionButton) {
            this.openGroupEditor();
            return;
        } else if (button == this.editLogoButton) {
            this.chooseLogo();
            return;
        } else if (button == this.shareButton) {
            // shareGroup already catches its own errors; this outer catch reports anything it lets
            // through with the same message.
            try {
                this.shareGroup();
            } catch (Exception ex) {
                GameEngine.showMessage(GameEngine.getLocalizedString(53));
            }
            return;
        } else if (button == this.quitButton) {
            this.confirmLeaveGroup();
            return;
        } else if (button == this.closeButton) {
            this.cancel();
            return;
        } else {
            if (button == this.tracksButton) {
                form = new TrackPickerForm(this.group);
            } else {
                // Unrecognised items, for example ones from the base dialog, go to the superclass
                // handler.
                super.onEvent(button);
                return;
            }
        }
        GameEngine.registerScene(form);
    }
    
}
