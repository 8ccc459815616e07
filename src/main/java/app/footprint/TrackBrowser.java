/*
 * Shows the track library as a tree of folder rows and track rows, and turns menu choices into
 * calls on the StorageService held in library. reload builds the rows from the library's recent
 * list, its top-level tracks, its folder contents and any leftover cached names, filtered by the
 * filterMode bits and the filterText substring. Library callbacks then update single rows through
 * findFirstNode or findItems followed by refreshEntry, which redraws text, color and icon from a
 * TrackEntry's flags, rank and cache info. onSelectionChanged and onSelectionUpdate fill the
 * primary popup with items that onEvent later matches by identity, and each row's icon gets a
 * TrackMenu for actions on that one track. The constructor registers the panel as a library
 * listener and destroy removes it, after which getInstance builds a fresh panel.
 */
package app.footprint;

import app.GameEngine;
import app.catalog.CodeTable;
import app.catalog.SentenceBundle;
import config.MapColors;
import app.drawing2.BitmapHolder;
import app.editor.GpsFile;
import app.editor.MapEditor;
import app.files.FileStore;
import app.filebrowser.FileBrowserScreen;
import app.filebrowser.FileSelectionListener;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.FormPanel;
import app.map4.LayerRegistry;
import app.map4.SelectionListener;
import app.storage.StorageListener;
import app.storage.StorageService;
import app.tasks.TaskBase;
import app.track3.Waypoint;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.Pair;
import connection.Connector;
import ui.ClickListener;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmListener;
import ui.dialog.IdentifiedItemList;
import ui.dialog.OptionList;
import ui.dialog.ProgressDialog;
import ui.dialog.SelectionListener2;

import java.io.File;
import java.util.Set;
import java.util.Vector;

public class TrackBrowser extends AbstractTreePanel implements Listener, StorageListener, SelectionListener2 {
    /**
     * Shared panel; getInstance replaces it once it is null or reports isDestroyed, so a closed
     * panel is not handed out again.
     */
    private static volatile TrackBrowser instance;
    /**
     * Copy of the checked nodes taken when importItem is chosen; onConfirmed later reads its first
     * element, so the choice applies to the rows that were checked when the dialog opened.
     */
    Vector<TreeNode> selectedEntries = new Vector<>();
    final int modeLoad = 1;
    final int modeSave = 2;
    MenuItem exportItem;
    MenuItem infoItem;
    MenuItem mapItem;
    MenuItem copyItem;
    MenuItem moveItem;
    MenuItem mergeItem;
    MenuItem sortItem;
    MenuItem shareItem;
    MenuItem renameItem;
    MenuItem deleteItem;
    MenuItem selectAllItem;
    MenuItem importItem;
    MenuItem addFolderItem;
    MenuItem refreshItem;
    MenuItem loadItem;
    MenuItem playItem;
    MenuItem backupItem;
    MenuItem closeItem;
    MenuItem settingsItem;
    StorageService library;
    BitmapHolder folderIcon;
    BitmapHolder trackIcon;
    BitmapHolder eyeIcon2;
    BitmapHolder blankIcon3;
    BitmapHolder editIcon;
    /**
     * Bit mask read by onTrackWritten and reload. Bit 1 shows entries known to the library, bit 2 shows
     * names found only on disk. For example 3 shows both, 1 only library entries and 2 only
     * disk-only names.
     */
    int filterMode;
    int sortOrder;
    String searchText;
    /**
     * Substring that row paths must contain to be listed; null means no text filter. search stores
     * null for a null or blank query, and both reload and onTrackWritten test it with contains.
     */
    String filterText;

    /**
     * Returns the shared panel, building a new one, which registers itself with the library, when
     * none exists or the last one was destroyed.
     */
    public static TrackBrowser getInstance() {
        if(instance == null || instance.isDestroyed()) {
            instance = new TrackBrowser();
        }

        return instance;
    }

    /**
     * Builds the menu items and registers this panel as a library listener; destroy removes that
     * registration. Items added with addMenuItem get this panel as listener here, while the other
     * items are routed through onEvent by identity.
     */
    protected TrackBrowser() {
        super(GameEngine.getLocalizedString(767));
        this.exportItem = new MenuItem(GameEngine.getLocalizedString(891));
        this.infoItem = new MenuItem(GameEngine.getLocalizedString(892));
        this.mapItem = new MenuItem(GameEngine.getLocalizedString(1009));
        this.copyItem = new MenuItem(GameEngine.getLocalizedString(892));
        this.moveItem = new MenuItem(GameEngine.getLocalizedString(893));
        this.mergeItem = new MenuItem(GameEngine.getLocalizedString(455));
        this.sortItem = new MenuItem(GameEngine.getLocalizedString(586));
        this.shareItem = new MenuItem(GameEngine.getLocalizedString(886));
        this.renameItem = new MenuItem(GameEngine.getLocalizedString(895));
        this.deleteItem = new MenuItem(GameEngine.getLocalizedString(896));
        this.selectAllItem = new MenuItem(GameEngine.getLocalizedString(1629));
        this.importItem = new MenuItem(GameEngine.getLocalizedString(17));
        this.addFolderItem = new MenuItem(GameEngine.getLocalizedString(897));
        this.refreshItem = new MenuItem(GameEngine.getLocalizedString(1713));
        this.loadItem = new MenuItem(GameEngine.getLocalizedString(898));
        this.playItem = new MenuItem(GameEngine.getLocalizedString(274));
        this.backupItem = new MenuItem(GameEngine.getLocalizedString(1694));
        this.closeItem = new MenuItem(GameEngine.getLocalizedString(702));
        this.settingsItem = new MenuItem(GameEngine.getLocalizedString(121));
        this.library = null;
        this.folderIcon = null;
        this.trackIcon = null;
        this.eyeIcon2 = null;
        this.blankIcon3 = null;
        this.editIcon = null;
        // Starts with both filterMode bits set, so the first reload lists library tracks and
        // cached names alike.
        this.filterMode = 3;
        this.sortOrder = 0;
        this.searchText = "";
        this.filterText = null;
        this.swipeEnabled = true;
        this.touchFocusEnabled = true;
        this.showDetails = false;
        this.setShowAll(false);
        this.showIndent = false;
        // settingsItem is added as a panel item rather than a menu item; choosing it toggles check
        // mode in onEvent.
        this.addItem(this.settingsItem);
        int button1Color = 0;
        int button1TextColor = 0;
        int button1BorderColor = 0;
        if(GameEngine.skin != null) {
            button1Color = GameEngine.skin.buttonBackground1;
            button1TextColor = GameEngine.skin.buttonFontColor;
            button1BorderColor = GameEngine.skin.buttonBoldColor;
        }

        this.setShowAll(false);
        // The listener added here must be matched by the removeListener call in destroy, or the closed
        // panel keeps receiving callbacks.
        this.library = GameEngine.getAudioManager();
        this.library.addListener(this);

        // Image loads are best effort: an exception stops the remaining loads, leaves those icon
        // fields null, and construction continues.
        try {
            this.eyeIcon2 = GameEngine.getCachedImage("/res/eye_mid.png");
            this.blankIcon3 = GameEngine.getCachedImage("/res/blank26.png");
            BitmapHolder buttonSize = GameEngine.loadImage("/res/images/edit.png");
            // The edit icon is scaled to a square four line heights on each side; the eye and
            // blank icons are used at their cached size.
            this.editIcon = FileUtil.resize(buttonSize, GameEngine.lineHeight * 4, GameEngine.lineHeight * 4);
        } catch (Exception ignored) {
        }

        this.addMenuItem(this.exportItem);
        this.addMenuItem(this.addGroupButton);
        this.addMenuItem(this.refreshItem);
        this.addMenuItem(this.mapItem);
        this.addMenuItem(this.loadItem);
        this.addMenuItem(this.backupItem);
        this.addMenuItem(this.addFolderItem);
        this.mapItem.setListener(this);
        this.exportItem.setListener(this);
        this.refreshItem.setListener(this);
        this.addGroupButton.setListener(this);
        this.loadItem.setListener(this);
        this.backupItem.setListener(this);
        this.addFolderItem.setListener(this);
    }

    /**
     * Moves a track into another folder by renaming its file from the current full path to the
     * path of a clone carrying the new group. The row's group changes only after the library
     * reports success, so a failed rename leaves the row as it was and returns false. Example:
     * group "a", name "t" moved to "b" renames "a/t" to "b/t"; moving to the ungrouped label gives
     * just "t", because getFullPath drops that group.
     */
    @Override
    protected boolean checkItemTarget(TreeItem item, String newName) {
        TrackEntry track = (TrackEntry)item;
        TrackEntry trackTmp = track.clone();
        trackTmp.group = newName;
        if(!this.library.renameTrackFile(track.getFullPath(), trackTmp.getFullPath(), true)) {
            GameEngine.showMessage(GameEngine.getLocalizedString(899));
            return false;
        } else {
            track.group = newName;
            track.refreshInfo();
            return true;
        }
    }

    /**
     * Removes the library listener before the base teardown; after this, getInstance sees
     * isDestroyed and builds a new panel on its next call.
     */
    @Override
    public void destroy() {
        this.library.removeListener(this);
        super.destroy();
    }

    /**
     * Track rows can be checked only while not pinned, marked, missing, locked or a group row; any
     * other userData is cast to a folder name, which is checkable unless it is the root.
     */
    @Override
    public boolean isCheckable(TreeNode e) {
        if(e.userData instanceof TrackEntry) {
            TrackEntry track = (TrackEntry)e.userData;
            return !track.isPinned() && !track.isMarked() && !track.isMissing() && !track.isLocked() && !track.isGroupRow;
        } else {
            return !((String)e.userData).equals(this.rootName);
        }
    }

    /**
     * Builds a row keyed by the track name, with a text cell and a share icon chosen by iconFor;
     * refreshEntry later rewrites the text and sets the icon again together with its click
     * listener.
     */
    @Override
    protected TreeNode createItemNode(TreeItem item) {
        TrackEntry pin = (TrackEntry)item;
        TreeNode e = new TreeNode(pin.getName(), pin);
        e.addItem(0, "name", 0, 0, pin.getName(), 0, 0, 0, false, 1, 0, -GameEngine.lineHeight * 5);
        BitmapHolder icon = this.iconFor(pin);
        e.addIcon("share", 0, 2, icon, 5, false, GameEngine.lineHeight * 4, GameEngine.lineHeight * 6);
        return e;
    }

    /**
     * Recording has ended: the pinned flag is cleared and the reported rank stored, which lets the
     * row be checked, deleted and edited again.
     */
    @Override
    public void onRecordingStopped(String pinId, int pinRank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            TrackEntry pin = (TrackEntry)e.userData;
            pin.setPinned(false);
            pin.rank = pinRank;
            this.refreshEntry(e);
        }
    }

    /**
     * Refreshes both the node found by key and the node found by path; when both lookups return
     * the same node it is simply redrawn twice.
     */
    @Override
    public void onTrackChanged(String pinId) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            this.refreshEntry(e);
        }

        e = this.findNodeByPath(pinId);
        if(e != null) {
            this.refreshEntry(e);
        }

    }

    /**
     * Marks the row locked, which keeps it out of check mode and makes the edit actions show a
     * message instead; onTrackDownloaded clears the flag again.
     */
    @Override
    public void onTrackLoaded(String pinId, int rank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            ((TrackEntry)e.userData).setLocked(true);
            this.refreshEntry(e);
        }
    }

    @Override
    public void onTitleChanged(String pinId) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            this.refreshEntry(e);
        }
    }

    /**
     * Brings this panel back as the current scene; the state argument is not read.
     */
    public void onRefresh(int downloadState) {
        GameEngine.registerScene(this);
    }

    /**
     * Updates a known row, or adds a new one subject to the same filters reload uses. Names the
     * library does not hold need bit 2 of filterMode, names it holds need bit 1. Example: with
     * filterMode 1 a name without a library file is dropped, with 3 it is added through editItem.
     */
    @Override
    public synchronized void onTrackWritten(String pinId, int pinRank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            if(e.userData instanceof TrackEntry) {
                ((TrackEntry)e.userData).refreshInfo();
                this.refreshEntry(e);
            }
        } else {
            // A filter that does not match stops here, before any library lookup is made.
            if(this.filterText != null && !pinId.contains(this.filterText)) {
                return;
            }

            TrackEntry pin;
            if(!this.library.hasTrackFile(pinId)) {
                if((this.filterMode & 2) == 0) {
                    return;
                }

                // TrackEntry(String) splits the id on '/', so "f/t" becomes group "f" and name
                // "t"; both branches build the row the same way and differ only in which filter
                // bit admits it.
                pin = new TrackEntry(pinId);
            } else {
                if((this.filterMode & 1) == 0) {
                    return;
                }

                pin = new TrackEntry(pinId);
            }

            this.editItem(pin);
        }

    }

    /**
     * A removed file may still have cache info: then the row stays and shows the cached size as
     * its rank; only when no cache info is left are all rows with this key removed.
     */
    @Override
    public void onTrackRemoved(String pinId) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            TrackEntry pinEntry = (TrackEntry)e.userData;
            Waypoint pinInfo = this.library.getCacheInfo(pinId);
            pinEntry.cacheInfo = pinInfo;
            if(pinInfo != null) {
                pinEntry.rank = pinInfo.size;
                this.refreshEntry(e);
            } else {
                this.removeItemsByKey(pinId);
            }

        }
    }

    /**
     * Clears the marked flag on every row with this name, which ends the upload prefix
     * refreshEntry shows while marked, and re-reads size and cache info from the library.
     */
    @Override
    public void onUploadFinished(String pinId) {
        for(TreeNode e : this.findItems(pinId)) {
            if(e != null) {
                TrackEntry pinEntry = (TrackEntry)e.userData;
                pinEntry.setMarked(false);
                pinEntry.refreshInfo();
                this.refreshEntry(e);
            }
        }
    }

    /**
     * Creates the matching folder in the library when a group is added in the tree.
     */
    @Override
    protected void onGroupAdded(String pinId) {
        this.library.ensureFolder(pinId);
    }

    /**
     * When the panel cannot be dismissed, finding the row also triggers registerUiManager. As in
     * onTrackChanged, the path lookup runs even when the key lookup already found a node.
     */
    @Override
    public void onTrackAdded(String pinId) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            this.refreshEntry(e);
            if(!this.dismissable) {
                GameEngine.registerUiManager();
            }
        }

        e = this.findNodeByPath(pinId);
        if(e != null) {
            this.refreshEntry(e);
        }

    }

    @Override
    protected void onItemRemoved(TreeItem item) {
    }

    @Override
    protected void onItemRenamed(TreeItem item) {
    }

    @Override
    protected void onItemEdited(TreeItem item) {
    }

    @Override
    protected void renderItem(TreeNode entry) {
        this.refreshEntry(entry);
    }

    /**
     * Dispatches every menu item by identity. The selected index is read once at entry and used by
     * the folder and single-row actions; check-mode actions work on getCheckedNodes instead. Items
     * not matched here go to the base panel.
     */
    @Override
    public void onEvent(NamedItem item) {
        int selectedIndex = this.getSelectedIndex();
        if(item == this.closeItem) {
            if(this.isCheckMode()) {
                // Folder rows in the checked set are skipped; only TrackEntry rows reach the
                // status test.
                for(TreeNode node : this.getCheckedNodes()) {
                    Object data = node.userData;
                    if(data instanceof String) {
                        continue;
                    }

                    TrackEntry gpsFile = (TrackEntry)data;
                    boolean inLibrary = this.library.hasTrackFile(gpsFile.getFullPath());
                    Waypoint info = gpsFile.cacheInfo;
                    int status;
                    // A row without cache info gets status 2, the same value refreshEntry and
                    // iconFor use for that case.
                    if(info == null) {
                        status = 2;
                    } else {
                        status = info.checkStatus();
                    }

                    // With short-circuiting, createFile runs only when the track is outside the
                    // library or its status is -1. When status is -1 the rank clause is always
                    // true, because status is not 1. removeData runs only after createFile reports
                    // success; without cache info neither runs.
                    if(info != null && (!inLibrary || (status != 1 || gpsFile.getRank() <= 128) && status == -1) && GameEngine.getAudioManager().createFile(gpsFile.getFullPath(), null)) {
                        GameEngine.getAudioManager().removeData((int)gpsFile.cacheInfo.serverId, gpsFile.getFullPath());
                    }
                }
            }
        } else if(item == this.exportItem) {
            // With storage open, the save is refused if any row returned by getVisibleNode is
            // pinned: the first one found is named in the error and nothing is saved.
            if(GameEngine.getStorage().isOpen()) {
                for(int i = 0; i < this.getVisibleNodeCount(); ++i) {
                    Object data = this.getVisibleNode(i).userData;
                    if(data instanceof TrackEntry) {
                        TrackEntry track = (TrackEntry)data;
                        if(track.isPinned()) {
                            String message = SentenceBundle.formatById(30, track.getFullPath());
                            FileUtil.showError(message);
                            return;
                        }
                    }
                }

                this.library.saveLibrary(null, true);
            } else {
                // With storage closed the save runs with false and without the pinned check.
                this.library.saveLibrary(null, false);
            }
        } else if(item == this.selectAllItem) {
            if(this.isCheckMode()) {
                // Moves the checked tracks into a named folder. Paths of unpinned, unlocked tracks
                // are collected before the prompt opens, so changes to the checks afterwards do
                // not alter what is moved.
                Vector<TreeNode> checked = this.getCheckedNodes();
                final Vector<String> paths = new Vector<>();

                for(int i = 0; i < checked.size(); ++i) {
                    if(!(checked.elementAt(i).userData instanceof String)) {
                        TrackEntry track = (TrackEntry)checked.elementAt(i).userData;
                        if(!track.isPinned() && !track.isLocked()) {
                            paths.addElement(track.getFullPath());
                        }
                    }
                }

                for(int i = 0; i < this.getVisibleNodeCount(); ++i) {
                    this.refreshEntry(this.getVisibleNode(i));
                }

                this.invalidate();
                GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(901), "", null, new ConfirmListener() {
                    @Override
                    public boolean onConfirm(int type, String inputFileName, Object temp) {
                        // Blank or null input moves nothing; the name is trimmed first, so "
                        // hikes " creates and fills folder "hikes". Tracks are moved only when
                        // ensureFolder reports success.
                        if(inputFileName != null && !inputFileName.trim().equals("")) {
                            inputFileName = inputFileName.trim();
                            if(TrackBrowser.this.library.ensureFolder(inputFileName)) {
                                for(int i = 0; i < paths.size(); ++i) {
                                    TrackBrowser.this.library.moveToGroup(paths.elementAt(i), inputFileName);
                                }
                            }
                        }

                        // The dialog is closed whether or not anything moved.
                        return true;
                    }
                }, 0));
            }
        } else if(item == this.mapItem) {
            // Opens the settings page only for a folder row with children; track rows and empty
            // folders do nothing.
            TreeNode groupNode = this.getVisibleNode(selectedIndex);
            if(!(groupNode.userData instanceof String) || !groupNode.hasChildren()) {
                return;
            }

            String groupName = (String)groupNode.userData;
            FootprintSettingsPage page = new FootprintSettingsPage(groupName);
            GameEngine.registerScene(page);
        } else if(item == this.copyItem) {
            TreeNode groupNode = this.getVisibleNode(selectedIndex);
            if(groupNode.userData instanceof String && groupNode.hasChildren()) {
                // Opens each track directly under the selected folder.
                Vector children = groupNode.getChildren();

                for(int i = 0; i < children.size(); ++i) {
                    if(((TreeNode)children.get(i)).userData instanceof TrackEntry) {
                        this.library.openTrack(((TrackEntry)((TreeNode)children.get(i)).userData).getFullPath());
                    }
                }
            }
        } else if(item == this.moveItem) {
            TreeNode groupNode = this.getVisibleNode(selectedIndex);
            if(groupNode.userData instanceof String && groupNode.hasChildren()) {
                // Closes each track directly under the selected folder on the map.
                Vector children = groupNode.getChildren();

                for(int i = 0; i < children.size(); ++i) {
                    if(((TreeNode)children.get(i)).userData instanceof TrackEntry) {
                        this.library.closeOpenTrack(((TrackEntry)((TreeNode)children.get(i)).userData).getFullPath());
                    }
                }
            }
        } else if(item == this.mergeItem) {
            if(!this.isCheckMode()) {
                return;
            }

            // The checked rows are read before check mode is turned off. The UI manager is
            // registered once after the loop, only when some importTrack call returned true and
            // the engine is not quitting.
            Vector<TreeNode> checked = this.getCheckedNodes();
            this.setCheckMode(false);
            boolean imported = false;

            for(int i = 0; i < checked.size(); ++i) {
                if(!(checked.elementAt(i).userData instanceof String) && this.importTrack((TrackEntry)checked.elementAt(i).userData)) {
                    imported = true;
                }
            }

            if(!imported || GameEngine.isQuitting()) {
                return;
            }

            GameEngine.registerUiManager();
        } else if(item == this.infoItem) {
            TreeNode node = this.getVisibleNode(selectedIndex);
            // Assumes the selected row is a track; notifyChanged adds this item only for
            // TrackEntry rows.
            if(!this.importTrack((TrackEntry)node.userData)) {
                return;
            }

            if(GameEngine.isQuitting()) {
                return;
            }

            GameEngine.registerUiManager();
        } else if(item == this.deleteItem) {
            if(this.isCheckMode()) {
                // For each checked track with cache info the server record is renamed to its
                // display name plus a localized suffix, e.g. "a/t" becomes "a/t(" + suffix + ")";
                // tracks without cache info are skipped. iconFor tests path endings against the
                // same suffix, and registerUiManager runs once per renamed track.
                Vector<TreeNode> checked = this.getCheckedNodes();
                this.setCheckMode(false);

                for(int i = 0; i < checked.size(); ++i) {
                    if(!(checked.elementAt(i).userData instanceof String)) {
                        TrackEntry track = (TrackEntry)checked.elementAt(i).userData;
                        String displayName = track.getDisplayName();
                        Waypoint gpsInfo = track.cacheInfo;
                        if(gpsInfo != null) {
                            this.library.renameRecord((int)gpsInfo.serverId, displayName + "(" + GameEngine.getLocalizedString(1004) + ")");
                            if(!GameEngine.isQuitting()) {
                                GameEngine.registerUiManager();
                            }
                        }
                    }
                }
            }
        } else if(item == this.renameItem) {
            if(this.isCheckMode()) {
                Vector<TreeNode> checked = this.getCheckedNodes();
                this.setCheckMode(false);

                for(int i = 0; i < checked.size(); ++i) {
                    if(!(checked.elementAt(i).userData instanceof String)) {
                        String displayName = ((TrackEntry)checked.elementAt(i).userData).getDisplayName();
                        // Each checked track is duplicated under its display name plus "_" and a
                        // localized suffix; iconFor gives rows ending in that suffix a blank icon
                        // while their status is 2.
                        this.library.duplicateEntry(displayName, displayName + "_" + GameEngine.getLocalizedString(1003));
                    }
                }
            }
        } else if(item == this.sortItem) {
            if(this.isCheckMode()) {
                Vector<TreeNode> checked = this.getCheckedNodes();
                this.setCheckMode(false);

                for(int i = 0; i < checked.size(); ++i) {
                    if(!(checked.elementAt(i).userData instanceof String)) {
                        TrackEntry track = (TrackEntry)checked.elementAt(i).userData;
                        // Per track: a locked one shows a message, a present one opens in the
                        // editor with editing on and recording off, and a missing one shows
                        // another message. The row is redrawn afterwards in each case.
                        if(track.isLocked()) {
                            GameEngine.showMessage(GameEngine.getLocalizedString(1632));
                        } else if(!track.isMissing()) {
                            MapEditor editor = this.library.openTrack(track.getFullPath());
                            if(editor != null) {
                                editor.setEditing(true);
                                editor.recording = false;
                                if(!GameEngine.isQuitting()) {
                                    GameEngine.registerUiManager();
                                }
                            }
                        } else {
                            GameEngine.showMessage(GameEngine.getLocalizedString(1633));
                        }

                        this.refreshEntry(checked.elementAt(i));
                    }
                }

                this.invalidate();
                return;
            }

            // Outside check mode the same steps run on the selected row alone; folder rows are
            // ignored.
            TreeNode node = this.getSelectedNode();
            Object data = node.userData;
            if(data instanceof TrackEntry) {
                TrackEntry track = (TrackEntry)data;
                if(track.isLocked()) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1632));
                } else if(!track.isMissing()) {
                    MapEditor editor = this.library.openTrack(track.getFullPath());
                    if(editor != null) {
                        editor.setEditing(true);
                        editor.recording = false;
                        if(!GameEngine.isQuitting()) {
                            GameEngine.registerUiManager();
                        }
                    }
                } else {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1633));
                }

                this.refreshEntry(node);
            }
        } else if(item == this.shareItem) {
            if(!this.isCheckMode()) {
                return;
            }

            // Unpinned, unlocked checked tracks are exported together through exportSelected; when
            // none qualify an error is shown and check mode stays on. Example: three checked rows
            // that are all pinned give the error.
            Vector<TreeNode> checked = this.getCheckedNodes();
            Vector<String> paths = new Vector<>();

            for(int i = 0; i < checked.size(); ++i) {
                if(!(checked.elementAt(i).userData instanceof String)) {
                    TrackEntry track = (TrackEntry)checked.elementAt(i).userData;
                    boolean inLibrary = this.library.hasTrackFile(track.getFullPath());
                    Waypoint info = track.cacheInfo;
                    int status;
                    if(info == null) {
                        status = 2;
                    } else {
                        status = info.checkStatus();
                    }

                    if(inLibrary && (status != 2 || track.getRank() <= 128) && status == 1) {
                        track.getRank();
                    }

                    if(!track.isPinned() && !track.isLocked()) {
                        paths.addElement(track.getFullPath());
                    }
                }
            }

            if(paths.size() != 0) {
                this.setCheckMode(false);

                for(TreeNode node : checked) {
                    this.refreshEntry(node);
                }

                this.invalidate();
                this.library.exportSelected(paths, 2);
                return;
            }

            String message = GameEngine.getLocalizedString(1634);
            FileUtil.showError(message);
        } else if(this.refreshItem == item) {
            // Only moves focus to the game view; the list itself is rebuilt by loadItem and by
            // search.
            GameEngine.gameView.requestFocus();
        } else if(this.addFolderItem == item) {
            // The file browser starts in the tracks folder under the image cache directory and
            // filters on the three track extensions.
            String tracksDir = GameEngine.getImageCacheDir() + "tracks/";
            FileBrowserScreen browser = new FileBrowserScreen(this, new FileSelectionListener() {
                @Override
                public boolean onSelect(String fileName) {
                    // A null selection closes the browser without importing anything.
                    if(fileName == null) {
                        return true;
                    } else {
                        // The import runs as a task whose name holds the selection, a
                        // '|'-separated list of files and folders, and whose payload is read as
                        // the target folder.
                        TaskBase task = new TaskBase(fileName) {
                            @Override
                            public void run() {
                                String fileList = this.name;
                                String importPath = (String)this.payload;
                                String root = "";
                                // A blank or null payload stores tracks at top level; otherwise
                                // the trimmed folder and a slash prefix every stored name.
                                if(importPath != null && !importPath.trim().equals("")) {
                                    root = importPath.trim() + "/";
                                }

                                String[] fileNames = FileUtil.split(fileList, '|');
                                IdentifiedItemList resultList = new IdentifiedItemList(GameEngine.getLocalizedString(362));
                                GameEngine.registerScene(resultList);
                                Vector allFiles = new Vector();

                                // First pass expands the selection: an entry ending in a slash or
                                // backslash is listed and its files kept by extension, any other
                                // entry is tested directly. A failure on one entry, such as a name
                                // under three characters or a folder that cannot be listed, is
                                // logged and the rest continue.
                                for(int i = 0; i < fileNames.length; ++i) {
                                    String filePath = fileNames[i];

                                    try {
                                        String ex;
                                        if(!filePath.endsWith("/") && !filePath.endsWith("\\")) {
                                            // The extension is the last three characters,
                                            // lowercased, so "Run.GPX" passes as "gpx".
                                            ex = filePath.substring(filePath.length() - 3, filePath.length()).toLowerCase();
                                            if(ex.equals("kml") || ex.equals("gpx") || ex.equals("plt")) {
                                                allFiles.add(filePath);
                                            }
                                        } else {
                                            String[] dirFiles = (new File(filePath)).list();

                                            for(int j = 0; j < dirFiles.length; ++j) {
                                                // The folder path already ends in a separator, so
                                                // the listed name is appended directly.
                                                String file = filePath + dirFiles[j];
                                                ex = file.substring(file.length() - 3, file.length()).toLowerCase();
                                                if(ex.equals("kml") || ex.equals("gpx") || ex.equals("plt")) {
                                                    allFiles.add(file);
                                                }
                                            }
                                        }
                                    } catch (Exception error) {
                                        GameEngine.logError(-2012, error);
                                    }
                                }

                                // Second pass: each kept file gets result id i + 1, so ids start
                                // at 1, and its outcome is written to the result list opened
                                // above.
                                for(int i = 0; i < allFiles.size(); ++i) {
                                    String path = (String)allFiles.get(i);

                                    try {
                                        String extension = path.substring(path.length() - 3, path.length()).toLowerCase();
                                        // baseName lies between the last '/' and the last '.',
                                        // e.g. "/sd/tracks/Run.gpx" gives "Run".
                                        String baseName = path.substring(path.lastIndexOf(47) + 1, path.lastIndexOf(46));
                                        long itemKey = (long)(i + 1);
                                        resultList.addEntryWithId(baseName, itemKey);
                                        FileStore fileStore = (FileStore)Connector.openWithMode("file:///" + path, 1);
                                        GpsFile gpsFile = new GpsFile();
                                        // The parser is picked by extension; any other extension
                                        // counts as a failed read.
                                        boolean isOk = extension.equals("kml")?gpsFile.readKml(fileStore.openInputStream(), null):(extension.equals("gpx")?gpsFile.readGpx(fileStore.openInputStream()):(extension.equals("plt")?gpsFile.readPlt(fileStore.openInputStream()):false));
                                        fileStore.close();
                                        String resultText;
                                        if(isOk) {
                                            byte[] fileData = gpsFile.toBinary();
                                            if(fileData != null) {
                                                // uniqueTrackName supplies a free name under the
                                                // target folder before saving, and the entry is
                                                // marked successful; continue skips the text update
                                                // below.
                                                String storeName = GameEngine.getAudioManager().uniqueTrackName(root + baseName);
                                                GameEngine.getAudioManager().saveTrack(storeName, fileData);
                                                resultList.markEntry(itemKey, true);
                                                continue;
                                            }

                                            // A parsed file with no binary form and a file that
                                            // fails to parse get different localized messages
                                            // after the base name.
                                            resultText = baseName + "，" + GameEngine.getLocalizedString(1648);
                                        } else {
                                            resultText = baseName + "，" + GameEngine.getLocalizedString(1649);
                                        }

                                        resultList.setEntry(resultText, itemKey);
                                    } catch (Exception error) {
                                        GameEngine.logError(-2012, error);
                                        // Any exception marks the entry failed under the same id
                                        // given to addEntryWithId.
                                        resultList.markEntry((long)(i + 1), false);
                                    }
                                }

                            }
                        };
                        // The task is flagged done and handed to showMoveDialog rather than run
                        // here.
                        task.done = true;
                        TrackBrowser.this.showMoveDialog(task);
                        return true;
                    }
                }
            }, GameEngine.getLocalizedString(903), "kml|gpx|plt", true, true, tracksDir);
            browser.enableRefresh();
            GameEngine.registerScene(browser);
        } else if(this.importItem == item) {
            // The checked rows are copied for onConfirmed, which the OptionList calls with request
            // code 0; there the chosen index, 0 or 1, becomes the first row's rank.
            this.selectedEntries.clear();
            this.selectedEntries.addAll(this.getCheckedNodes());
            String[] formats = new String[]{"Google KML", "GPX"};
            OptionList dialog = new OptionList(GameEngine.getLocalizedString(904), formats, 0, this);
            dialog.requestCode = 0;
            GameEngine.registerScene(dialog);
        } else if(this.loadItem == item) {
            this.reload(true);
        } else if(this.backupItem == item) {
            Vector pages = new Vector();
            // Every line-style key starts with "MS_BG", the current render level and "_", so each
            // level keeps its own styles.
            String keyPrefix = "MS_BG" + GameEngine.renderState.level + "_";
            String widthOptions = GameEngine.getLocalizedString(1681) + "|" + GameEngine.getLocalizedString(1680) + "|" + GameEngine.getLocalizedString(1679) + "|" + GameEngine.getLocalizedString(1678);
            Vector pageR = new Vector();
            pageR.add(GameEngine.getLocalizedString(1693));
            // Each row is a '|'-separated string carrying a label and then a setting key, and a
            // "~c" prefix marks a color row; the first element of every page is its title.
            pageR.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_R|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageR.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_R|-2134900736|0|");
            // The six line pages follow one pattern with key suffixes R, S, T_1, T_2, T_3 and T_0;
            // the third field of their width rows is 3, 3, 3, 2, 1 and 1, and the four T pages
            // take their color from MapColors.trackColor.
            pageR.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_R|3|0|" + widthOptions);
            pages.add(pageR);
            Vector pageS = new Vector();
            pageS.add(GameEngine.getLocalizedString(1692));
            pageS.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_S|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageS.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_S|-2134900736|0|");
            pageS.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_S|3|0|" + widthOptions);
            pages.add(pageS);
            Vector pageT1 = new Vector();
            pageT1.add(GameEngine.getLocalizedString(1688));
            pageT1.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_T_1|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageT1.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_T_1|" + MapColors.trackColor + "|0|");
            pageT1.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_T_1|3|0|" + widthOptions);
            pages.add(pageT1);
            Vector pageT2 = new Vector();
            pageT2.add(GameEngine.getLocalizedString(1689));
            pageT2.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_T_2|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageT2.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_T_2|" + MapColors.trackColor + "|0|");
            pageT2.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_T_2|2|0|" + widthOptions);
            pages.add(pageT2);
            Vector pageT3 = new Vector();
            pageT3.add(GameEngine.getLocalizedString(1690));
            pageT3.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_T_3|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageT3.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_T_3|" + MapColors.trackColor + "|0|");
            pageT3.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_T_3|1|0|" + widthOptions);
            pages.add(pageT3);
            Vector pageT0 = new Vector();
            pageT0.add(GameEngine.getLocalizedString(1691));
            pageT0.addElement(GameEngine.inputState.getVisibilityLabel() + "|" + keyPrefix + "DMLTSC_T_0|0|0|" + GameEngine.inputState.getVisibilityOptions());
            pageT0.addElement("~c" + GameEngine.inputState.getLineColorLabel() + "|" + keyPrefix + "DMLTC_T_0|" + MapColors.trackColor + "|0|");
            pageT0.addElement(GameEngine.inputState.getLineWidthLabel() + "|" + keyPrefix + "DMLTLW_T_0|1|0|" + widthOptions);
            pages.add(pageT0);
            // The font page holds one column of shared rows and then one column per CodeTable
            // entry.
            Vector fontPage = new Vector();
            fontPage.addElement(GameEngine.getLocalizedString(1408));
            Vector types = new Vector();
            types.addElement(GameEngine.getLocalizedString(835));
            types.addElement(GameEngine.getLocalizedString(193) + "|DAFS|1|0|0.8|1.0|1.25|1.5");
            types.addElement(GameEngine.getLocalizedString(464) + "|DAFB|1|0|" + GameEngine.getLocalizedString(1359));
            // Label color and background keys end in "_1" when renderState.isZero() and in "_0"
            // otherwise, each with its own default for that case.
            types.addElement("~c" + GameEngine.inputState.getLabelColorLabel() + "|" + "DAFC" + (GameEngine.renderState.isZero()?"_1":"_0") + "|" + (GameEngine.renderState.isZero()?2105376:14737632) + "|0|");
            types.addElement("~c" + GameEngine.inputState.getLabelBackgroundLabel() + "|" + "DAFSC" + (GameEngine.renderState.isZero()?"_1":"_0") + "|" + (GameEngine.renderState.isZero()?-2132746016:-2145378272) + "|0|");
            fontPage.add(types);

            for(Pair pair : CodeTable.getEntries()) {
                // The per-code key suffix is bits 8 to 15 of the code as unpadded lowercase hex;
                // e.g. code 0x1A05 gives 0x1A, so "1a", and keys such as "DAFS_1a" and
                // "DAFC_1a_0".
                String codeHex = Integer.toHexString(((Integer)pair.first).intValue() >> 8 & 255);
                String name = (String)pair.second;
                Vector col = new Vector();
                col.addElement(name);
                col.addElement(GameEngine.getLocalizedString(193) + "|DAFS_" + codeHex + "|0|0|" + GameEngine.getLocalizedString(835) + "|0.8|1.0|1.25|1.5");
                col.addElement(GameEngine.getLocalizedString(464) + "|DAFB_" + codeHex + "|0|0|" + GameEngine.getLocalizedString(835) + "|" + GameEngine.getLocalizedString(1359));
                int lineColorDefault = GameEngine.renderState.isZero()?2105376:14737632;
                // Per-code colors default to the current shared setting; a stored -1 is replaced
                // by the built-in value for the render state.
                int lineColor = GameEngine.getIntSetting("DAFC" + (GameEngine.renderState.isZero()?"_1":"_0"), lineColorDefault);
                if(lineColor == -1) {
                    lineColor = GameEngine.renderState.isZero()?2105376:14737632;
                }

                int lineColorSelectedDefault = GameEngine.renderState.isZero()?-2132746016:-2145378272;
                int lineColorSelected = GameEngine.getIntSetting("DAFSC" + (GameEngine.renderState.isZero()?"_1":"_0"), lineColorSelectedDefault);
                if(lineColorSelected == -1) {
                    lineColorSelected = GameEngine.renderState.isZero()?-2132746016:-2145378272;
                }

                col.addElement("~c" + GameEngine.inputState.getLabelColorLabel() + "|" + "DAFC" + "_" + codeHex + (GameEngine.renderState.isZero()?"_1":"_0") + "|" + lineColor + "|0|");
                col.addElement("~c" + GameEngine.inputState.getLabelBackgroundLabel() + "|" + "DAFSC" + "_" + codeHex + (GameEngine.renderState.isZero()?"_1":"_0") + "|" + lineColorSelected + "|0|");
                fontPage.add(col);
            }

            pages.add(fontPage);
            // onChoose saves the value and, for footprint style keys, rebuilds the FOOTPRINTS
            // layer only when isAdded reports true; dismissing the form refreshes the UI.
            SelectionListener listener = new SelectionListener() {
                @Override
                public void onDismiss() {
                    GameEngine.uiManager.refreshUi();
                }

                @Override
                public void onChoose(String settingKey, int value) {
                    GameEngine.applySetting(settingKey, value);
                    if(settingKey.startsWith("MS_BG") || settingKey.startsWith("DAFS") || settingKey.startsWith("DAFC") || settingKey.startsWith("DAFSC") || settingKey.startsWith("DAFB")) {
                        LayerRegistry.Layer layer = LayerRegistry.getLayerById("FOOTPRINTS");
                        if(layer.isAdded()) {
                            layer.applyLayerAndReset();
                            layer.createLayer();
                        }
                    }

                }
            };
            GameEngine.registerScene(new FormPanel(GameEngine.getLocalizedString(1694), pages, this, listener));
        } else if(this.settingsItem == item) {
            // Toggles the check-mode popup: an open popup with a parent is closed and check mode
            // left; otherwise a fresh popup opens in check mode holding the refresh button.
            if(this.primarySession != null && this.primarySession.hasParent()) {
                this.setCheckMode(false);
                this.primarySession.close();
                this.invalidate();
            } else {
                this.closePrimary();
                this.addToPrimary(this.refreshButton);
                this.setCheckMode(true);
                this.showPrimaryPopup();
            }
        } else {
            super.onEvent(item);
        }

    }

    /**
     * Re-reads size, cache info and flags for every row with this name and redraws it.
     */
    @Override
    public void onTrackEntry(String name, Waypoint gpsInfo) {
        for(TreeNode e : this.findItems(name)) {
            if(e != null) {
                ((TrackEntry)e.userData).refreshInfo();
                this.refreshEntry(e);
            }
        }
    }

    /**
     * Download finished: the locked flag set by onTrackLoaded is cleared and the row re-read from
     * the library.
     */
    @Override
    public void onTrackDownloaded(String pinId, int rank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            TrackEntry pinEntry = (TrackEntry)e.userData;
            pinEntry.setLocked(false);
            pinEntry.refreshInfo();
            this.refreshEntry(e);
        }
    }

    /**
     * Recording started: the row is pinned, so isCheckable, canDelete and onSelectionChanged leave
     * it out until onRecordingStopped.
     */
    @Override
    public void onRecordingStarted(String pinId, int rank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            TrackEntry pinEntry = (TrackEntry)e.userData;
            pinEntry.setPinned(true);
            pinEntry.rank = rank;
            this.refreshEntry(e);
        }
    }

    /**
     * Marks every matching row and stores the reported length, which refreshEntry shows in
     * parentheses in the upload prefix.
     */
    @Override
    public void onUploadStart(String pinId, int length) {
        for(TreeNode e : this.findItems(pinId)) {
            if(e != null) {
                TrackEntry pinEntry = (TrackEntry)e.userData;
                pinEntry.setMarked(true);
                pinEntry.setLength(length);
                this.refreshEntry(e);
            }
        }
    }

    /**
     * The rank is stored before cache info is re-read, so a row left in place shows the new size.
     */
    @Override
    public void onTrackSizeChanged(String pinId, int pinRank) {
        TreeNode e = this.findFirstNode(pinId);
        if(e != null) {
            TrackEntry pinEntry = (TrackEntry)e.userData;
            pinEntry.rank = pinRank;
            pinEntry.cacheInfo = this.library.getCacheInfo(pinId);
            // A row with neither a library entry nor cache info is removed. An unknown id goes
            // through onTrackWritten, so the filters apply.
            if(!this.library.hasTrackFile(pinId) && pinEntry.cacheInfo == null) {
                this.removeItemsByKey(pinId);
            } else {
                this.refreshEntry(e);
            }
        } else {
            this.onTrackWritten(pinId, pinRank);
        }

    }

    /**
     * A blank query clears the filter. The reload is posted with a delay of 100 while the
     * searching text is shown at once; reload later replaces it with the empty-list text.
     */
    public void search(String name) {
        this.filterText = name != null && !name.trim().equals("")?name:null;
        GameEngine.postRunnable(new Runnable() {
            @Override
            public void run() {
                TrackBrowser.this.reload(false);
            }
        }, 100);
        this.setEmptyText(GameEngine.getLocalizedString(828));
    }

    /**
     * Rebuilds the whole tree. With bit 1 of filterMode set it adds matching recent entries as
     * group rows, then top-level tracks, then folder contents, removing each listed path from the
     * cached name set; with bit 2 set the names left in that set become extra rows. Example: with
     * filterMode 2 nothing is removed first, so every cached name is listed.
     */
    void reload(boolean forceRefresh) {
        System.currentTimeMillis();
        this.resetTree();
        // The names this set still holds after the library listings are the ones none of those
        // listings produced.
        Set<String> diskTracks = this.library.cachedNames();
        Vector<TreeItem> nodes = new Vector<>();
        Vector<String> groups = new Vector<>();

        try {
            // A failing getRecent leaves the empty list, so only the recent rows are lost.
            groups = this.library.getRecent();
        } catch (Exception error) {
            error.printStackTrace();
        }

        if((this.filterMode & 1) != 0) {
            // Recent entries are walked from last to first and kept only while the library still
            // has the file.
            for(int i = groups.size() - 1; i >= 0; --i) {
                String rid = groups.get(i);
                if((this.filterText == null || rid.contains(this.filterText)) && this.library.hasTrackFile(rid)) {
                    String[] entries = splitPath(rid);
                    TreeItem group = new TrackEntry(entries[0], entries[1]);
                    // Group rows are never deletable (see isCheckable).
                    group.isGroupRow = true;
                    nodes.add(group);
                }
            }

            // Top-level tracks get an empty group, so their full path is the bare name.
            String[] rids = this.library.listTracks();

            for(int i = 0; i < rids.length; ++i) {
                if(this.filterText == null || rids[i].contains(this.filterText)) {
                    nodes.add(new TrackEntry("", rids[i]));
                    diskTracks.remove(rids[i]);
                }
            }

            String[] folders = this.library.listFolders();
            if(folders != null && folders.length > 0) {
                for(int i = 0; i < folders.length; ++i) {
                    // A folder with no tracks still gets a row with an empty name so it stays
                    // visible; refreshInfo skips library lookups for such rows.
                    String[] items = this.library.listTracksIn(folders[i]);
                    if(items.length > 0) {
                        for(int j = 0; j < items.length; ++j) {
                            // The text filter is tested against "folder/track".
                            if(this.filterText == null || (folders[i] + "/" + items[j]).contains(this.filterText)) {
                                TrackEntry track = new TrackEntry(folders[i], items[j]);
                                nodes.add(track);
                                diskTracks.remove(track.getFullPath());
                            }
                        }
                    } else {
                        nodes.add(new TrackEntry(folders[i], ""));
                    }
                }
            }
        }

        if((this.filterMode & 2) != 0) {
            for(String diskName : diskTracks) {
                if(this.filterText != null && !diskName.contains(this.filterText)) {
                    continue;
                }

                nodes.add(new TrackEntry(diskName));
            }
        }

        // After the rows are set, commitList receives forceRefresh: true from loadItem, false from
        // search.
        super.setItems(nodes);
        this.library.commitList(forceRefresh);
        this.setEmptyText(GameEngine.getLocalizedString(900));
    }

    /**
     * Rebuilds the check-mode popup from the number of checked rows. Example: three rows checked
     * with filterMode 1 give merge, share, move, selectAllItem, sort, delete and refresh; one row
     * with filterMode 3 gives rename, close, move, import, sort, delete and refresh.
     */
    @Override
    public void onSelectionUpdate() {
        this.getPrimaryRoot().clearItems();
        // With no checked list nothing is added, leaving the popup empty.
        if(this.getCheckedNodes() == null) {
            return;
        }

        int checkedCount = this.getCheckedNodes().size();
        if(checkedCount > 1 && !GameEngine.quitting) {
            this.addToPrimary(this.mergeItem);
        }

        if(checkedCount == 1) {
            TrackEntry selectedEntry = (TrackEntry)this.getCheckedNodes().firstElement().userData;
            this.addToPrimary(this.renameButton);
        }

        this.addToPrimary(this.filterMode == 1?this.shareItem:this.closeItem);
        this.addToPrimary(this.moveButton);
        if(checkedCount > 1 && this.filterMode == 1) {
            this.addToPrimary(this.selectAllItem);
        }

        if(checkedCount == 1) {
            this.addToPrimary(this.importItem);
        }

        this.addToPrimary(this.sortItem);

        this.addToPrimary(this.deleteButton);
        this.addToPrimary(this.refreshButton);
    }

    /**
     * Fills the popup for the selected row. The ungrouped folder gets the open-all and close-all
     * items only; other folders add the settings page, rename and, when empty, delete; the root
     * gets nothing. Pinned, missing or marked tracks return early with the popup closed and
     * without the base call.
     */
    @Override
    public void onSelectionChanged() {
        this.closePrimary();
        TreeNode node = this.getSelectedNode();
        if(node == null) {
            return;
        }

        if(node.userData instanceof String) {
            String track = (String)node.userData;
            if(!track.equals(this.rootName)) {
                if(track.equalsIgnoreCase(AbstractTreePanel.ungroupedLabel)) {
                    this.addToPrimary(this.copyItem);
                    this.addToPrimary(this.moveItem);
                } else {
                    this.addToPrimary(this.copyItem);
                    this.addToPrimary(this.moveItem);
                    this.addToPrimary(this.mapItem);
                    this.addToPrimary(this.renameButton);
                    if(!node.hasChildren()) {
                        this.addToPrimary(this.deleteButton);
                    }
                }

                this.primarySession.setViewMode(1);
            }
        } else {
            TrackEntry entry = (TrackEntry)node.userData;
            if(entry.isPinned() || entry.isMissing() || entry.isMarked()) {
                return;
            }

            // Library tracks get the full set of actions; other rows get move, rename and delete,
            // plus closeItem unless filterMode is 1.
            if(this.library.hasTrackFile(entry.getFullPath())) {
                this.addToPrimary(this.moveButton);
                this.addToPrimary(this.renameButton);
                this.addToPrimary(this.shareItem);
                this.addToPrimary(this.deleteButton);
                this.addToPrimary(this.renameItem);
                this.addToPrimary(this.importItem);
                this.addToPrimary(this.sortItem);
            } else {
                if(this.filterMode != 1) {
                    this.addToPrimary(this.closeItem);
                }

                this.addToPrimary(this.moveButton);
                this.addToPrimary(this.renameButton);
                this.addToPrimary(this.deleteButton);
            }

            this.addToPrimary(this.refreshButton);
            this.primarySession.setViewMode(2);
        }

        super.onSelectionChanged();
    }

    /**
     * These setters change filterMode only; the list follows on the next reload.
     */
    public void setFilterAll() {
        if(this.filterMode != 3) {
            this.filterMode = 3;
        }

    }

    public void showSaved() {
        if(this.filterMode != 2) {
            this.filterMode = 2;
        }

    }

    public void showLoaded() {
        if(this.filterMode != 1) {
            this.filterMode = 1;
        }

    }

    /**
     * Redraws one track row: builds a status prefix, picks a suffix and color from library
     * membership and cache status, then resets the icon and its TrackMenu. Folder rows and null
     * are ignored.
     */
    void refreshEntry(TreeNode e) {
        if(e != null && e.userData instanceof TrackEntry) {
            TrackEntry pinEntry = (TrackEntry)e.userData;
            if(pinEntry == null) {
                GameEngine.showMessage(GameEngine.getLocalizedString(1636) + ":" + pinEntry.getLabel());
            }

            if(e.userData instanceof TrackEntry) {
                // A marked row gets an upload prefix with its length, e.g. length 40 gives the
                // localized word and "(40) "; a locked row adds another word; any non-empty prefix
                // ends with "-".
                boolean pinnedOrLocked = pinEntry.isMarked();
                String iconKey = "";
                String statusLabel;
                if(pinnedOrLocked) {
                    statusLabel = GameEngine.getLocalizedString(15) + "(" + pinEntry.length + ") ";
                } else {
                    statusLabel = "";
                }

                if(pinEntry.isLocked()) {
                    statusLabel = statusLabel + GameEngine.getLocalizedString(702);
                }

                if(!statusLabel.equals("")) {
                    statusLabel = statusLabel + "-";
                }

                // The size shown is the rank for library tracks, else the cached size, else 0.
                boolean primaryMatch = this.library.hasTrackFile(pinEntry.getFullPath());
                Waypoint secondaryMatch = pinEntry.cacheInfo;
                int status = secondaryMatch == null?2:secondaryMatch.checkStatus();
                String message = statusLabel + pinEntry.getLabel() + "(" + FileUtil.formatSize(primaryMatch?pinEntry.getRank():(secondaryMatch == null?0:secondaryMatch.size)) + ")";
                // Rows outside the library get their own suffix and color value; pinned library
                // rows show the bare message.
                if(!primaryMatch) {
                    this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(905), 12632256);
                } else if(!pinEntry.isPinned()) {
                    // Status 2 covers rows without cache info. Paths starting with a localized
                    // prefix show plainly; otherwise the suffix depends on whether the rank is at
                    // most 100.
                    if(status == 2) {
                        if(pinEntry.getFullPath().startsWith(GameEngine.getLocalizedString(906))) {
                            this.setNodeColoredText(e, message, 64);
                        } else if(pinEntry.getRank() <= 100) {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(907), 16711680);
                        } else {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(908), 16711680);
                        }
                    } else if(status == 1) {
                        this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(909), 16711680);
                    } else if(status != -2 && status != -1) {
                        if(status == -3) {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(913), 16711680);
                        } else if(status == -4) {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(445), 16711680);
                        } else {
                            this.setNodeColoredText(e, message, 64);
                        }
                    } else {
                        if(!secondaryMatch.serverMd5.equals(secondaryMatch.localMd5)) {
                            iconKey = GameEngine.getLocalizedString(754);
                        }

                        if(iconKey.length() > 0) {
                            iconKey = "(" + iconKey + " " + GameEngine.getLocalizedString(910) + ")";
                        }

                        if(status == -1) {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(911) + iconKey, 16711680);
                        } else {
                            this.setNodeColoredText(e, message + " - " + GameEngine.getLocalizedString(912) + iconKey, 16711680);
                        }
                    }
                } else {
                    this.setNodeColoredText(e, message, 64);
                }

                BitmapHolder icon = this.iconFor(pinEntry);
                // The icon cell gets a TrackMenu only when the icon differs from blankIcon3, so
                // blank icons do not respond to clicks.
                e.addIconItem(1, "share", 0, 2, icon, 5, false, GameEngine.lineHeight * 4, GameEngine.lineHeight * 6).setClickListener(icon != this.blankIcon3?new TrackBrowser.TrackMenu(pinEntry.getFullPath(), e):null);
            }

            // Outside check mode the row gets the edit icon when missing and read-only, the eye
            // icon when missing otherwise, and the blank icon when not missing.
            if(!this.isCheckMode()) {
                this.applyNodeColor(e, pinEntry.isMissing()?(pinEntry.isReadOnly()?this.editIcon:this.eyeIcon2):this.blankIcon3);
            }

            this.invalidate();
        }
    }

    /**
     * Shows infoItem in the secondary popup when the selected row is a track; a folder selection
     * leaves that popup closed.
     */
    @Override
    public void notifyChanged() {
        TreeNode entry = this.getSelectedNode();
        if(entry != null) {
            this.closeSecondary();
            if(entry.userData instanceof TrackEntry) {
                TrackEntry track = (TrackEntry)entry.userData;
                this.addToSecondary(this.infoItem);
            }
        }

    }


    @Override
    public void onClosed(int requestCode) {
    }

    /**
     * Handles the OptionList opened by importItem: request code 0 sets the first saved row's rank
     * to the chosen index, after the panel is registered as the scene again.
     */
    @Override
    public boolean onConfirmed(int requestCode, int selectedIndex, Object userData) {
        GameEngine.registerScene(this);
        if(requestCode == 0 && this.selectedEntries.size() > 0) {
            TrackEntry track = (TrackEntry)this.selectedEntries.firstElement().userData;
            this.library.setRank(track.getFullPath(), selectedIndex);
        }

        return true;
    }

    /**
     * Hands the chosen path to the library and reports success whatever openTrack returns.
     */
    @Override
    public boolean openFile(String path) {
        this.library.openTrack(path);
        return true;
    }

    /**
     * Deletes through the library and returns false on every path, so the base panel never removes
     * the row itself. Only rows that are not pinned, marked, missing or locked are touched: a
     * library file is deleted locally, otherwise a nonzero server id is deleted remotely.
     */
    @Override
    protected boolean canDelete(TreeItem item) {
        TrackEntry pin = (TrackEntry)item;
        if(!pin.isPinned() && !pin.isMarked() && !pin.isMissing() && !pin.isLocked()) {
            if(this.library.hasTrackFile(pin.getFullPath())) {
                this.library.deleteTrack(pin.getFullPath());
                return false;
            }

            Waypoint info = pin.cacheInfo;
            if(info != null && info.serverId != 0L) {
                this.library.deleteRemoteTrack((int)info.serverId);
            }
        }

        return false;
    }

    /**
     * Renames a track within its folder. An unchanged path returns true without a library call; a
     * failed rename shows an error and keeps the old name. Example: group "a", name "t" renamed to
     * "u" renames "a/t" to "a/u".
     */
    @Override
    protected boolean canMoveItem(TreeItem item, String newName) {
        TrackEntry track = (TrackEntry)item;
        TrackEntry trackTmp = track.clone();
        trackTmp.name = newName;
        if(track.getFullPath().equals(trackTmp.getFullPath())) {
            return true;
        } else if(!this.library.renameTrackFile(track.getFullPath(), trackTmp.getFullPath(), true)) {
            FileUtil.showError(GameEngine.getLocalizedString(899));
            return false;
        } else {
            track.name = newName;
            track.refreshInfo();
            return true;
        }
    }

    /**
     * Closes the panel itself and returns false.
     */
    @Override
    public boolean canCancel() {
        this.close();
        return false;
    }

    /**
     * Chooses a row's icon. Pinned or read-only rows keep blankIcon3, as do status-2 rows whose
     * path ends in the suffixes renameItem and deleteItem append or starts with the localized
     * prefix. Otherwise valid cache info gives the cloud or share icon by its shared flag, and
     * without it a rank of 100 or more gives the upload icon. Example: no cache info, rank 150,
     * plain name, not pinned or read-only gives cloudUploadIcon.
     */
    BitmapHolder iconFor(TrackEntry node) {
        BitmapHolder iconImage = this.blankIcon3;
        Waypoint info = node.cacheInfo;
        if(((info == null?2:info.checkStatus()) != 2
                || !node.getFullPath().endsWith(GameEngine.getLocalizedString(1003)) && !node.getFullPath().endsWith(GameEngine.getLocalizedString(1004)) && !node.getFullPath().startsWith(GameEngine.getLocalizedString(906)))
                && !node.isPinned() && !node.isReadOnly()) {
            Waypoint current = node.cacheInfo;
            iconImage = current != null && current.isValid()?(node.cacheInfo.shared?AbstractTreePanel.cloudIcon:AbstractTreePanel.shareIcon):(node.getRank() >= 100?AbstractTreePanel.cloudUploadIcon:this.blankIcon3);
        }

        return iconImage;
    }

    /**
     * Returns true only when a record was renamed or an editor opened. A track shown on the map is
     * closed and returns false, and a locked one shows an error.
     */
    boolean importTrack(TrackEntry entry) {
        // When isMissing reports true the track is passed to closeOpenTrack and false is returned.
        if(entry.isMissing()) {
            this.library.closeOpenTrack(entry.getFullPath());
        } else {
            // A track without a library file is renamed on the server to its display name; this
            // path expects cacheInfo to be set.
            if(!this.library.hasTrackFile(entry.getFullPath())) {
                String finalTrackName = entry.getDisplayName();
                this.library.renameRecord((int)entry.cacheInfo.serverId, finalTrackName);
                return true;
            }

            // Unlocked library tracks open in the editor with recording off; a null editor returns
            // false.
            if(!entry.isLocked()) {
                MapEditor editor = this.library.openTrack(entry.getFullPath());
                if(editor == null) {
                    return false;
                }

                editor.recording = false;
                return true;
            }

            FileUtil.showError(GameEngine.getLocalizedString(1635));
        }

        return false;
    }

    /**
     * Click and menu handler for one row's icon, holding the row node and its full path; it sends
     * share requests and receives their replies in onComplete.
     */
    class TrackMenu implements ClickListener, ResponseListener, Listener {
        MenuItem openItem = new MenuItem(GameEngine.getLocalizedString(881));
        MenuItem saveItem = new MenuItem(GameEngine.getLocalizedString(882));
        MenuItem exportMenuItem = new MenuItem(GameEngine.getLocalizedString(883));
        MenuItem removeMenuItem = new MenuItem(GameEngine.getLocalizedString(884));
        MenuItem copyMenuItem = new MenuItem(GameEngine.getLocalizedString(885));
        MenuItem shareMenuItem = new MenuItem(GameEngine.getLocalizedString(886));
        MenuItem deleteMenuItem = new MenuItem(GameEngine.getLocalizedString(887));
        MenuItem infoMenuItem = new MenuItem(GameEngine.getLocalizedString(888));
        MenuItem mapMenuItem = new MenuItem(GameEngine.getLocalizedString(889));
        TreeNode entry;
        String entryName;

        TrackMenu(String name, TreeNode n) {
            this.entry = n;
            this.entryName = name;
        }

        /**
         * Handles a finished share request. A sent request whose first value is zero flips the
         * shared flag of the row found by entryName and shows which state it is now in; a nonzero
         * value or an unsent request shows the input state's message.
         */
        @Override
        public void onComplete(Request request) {
            if(request.sent) {
                String message;
                if(request.parseResponse().getIntAt(0) != 0) {
                    message = GameEngine.inputState.getMessage();
                } else {
                    TreeNode mapNode = TrackBrowser.this.findFirstNode(this.entryName);
                    TrackEntry markerEntry = (TrackEntry)mapNode.userData;
                    markerEntry.cacheInfo.shared = !markerEntry.cacheInfo.shared;
                    TrackBrowser.this.refreshEntry(mapNode);
                    message = GameEngine.getLocalizedString(markerEntry.cacheInfo.shared?1001:1002);
                }

                GameEngine.showMessage(message);
            } else {
                FileUtil.showError(GameEngine.inputState.getMessage());
            }

        }

        /**
         * A row with no cache info or a zero server id is queued for upload unless pinned;
         * otherwise a popup opens. The share toggle, map, info and open items are added in every
         * case; remove and copy when status is not 0 or the file is not in the library, share when
         * status is not 0 and it is, delete only for library files. Example: status 0 in the
         * library gives toggle, map, info, open and delete.
         */
        @Override
        public boolean onClick(int x, int y) {
            TrackEntry trackEntry = (TrackEntry)this.entry.userData;
            if(trackEntry != null && (trackEntry.cacheInfo == null || trackEntry.cacheInfo.serverId == 0L)) {
                if(!trackEntry.isPinned()) {
                    TrackBrowser.this.library.enqueueUpload(trackEntry.getFullPath(), 2, false);
                }

                return true;
            } else if(trackEntry != null && trackEntry.cacheInfo != null) {
                boolean isInLibrary = TrackBrowser.this.library.hasTrackFile(trackEntry.getFullPath());
                int status = trackEntry.cacheInfo == null?2:trackEntry.cacheInfo.checkStatus();
                ItemListView menu = new ItemListView();
                menu.setListener(this);
                menu.setViewMode(1);
                menu.getRootItem().appendItem(trackEntry.cacheInfo.shared?this.exportMenuItem:this.saveItem);
                if(status != 0 || !isInLibrary) {
                    menu.getRootItem().appendItem(this.removeMenuItem);
                    menu.getRootItem().appendItem(this.copyMenuItem);
                }

                if(status != 0 && isInLibrary) {
                    menu.getRootItem().appendItem(this.shareMenuItem);
                }

                menu.getRootItem().appendItem(this.mapMenuItem);
                menu.getRootItem().appendItem(this.infoMenuItem);
                menu.getRootItem().appendItem(this.openItem);
                if(isInLibrary) {
                    menu.getRootItem().appendItem(this.deleteMenuItem);
                }

                IntRect bounds = this.entry.bounds;
                // The popup opens at the click point shifted left by three line heights, with the
                // row bounds added and the scroll offset taken off.
                menu.openAt(bounds.x + x - 3 * GameEngine.lineHeight, y + bounds.y - TrackBrowser.this.getScrollY(), 6, TrackBrowser.this);
                return true;
            } else {
                return true;
            }
        }

        /**
         * Dispatches popup choices for this row. Confirmations use showTimedDialog and go ahead
         * only on 1; the info and map items forward moveButton and renameButton to the panel's
         * onEvent.
         */
        @Override
        public void onEvent(NamedItem item) {
            TrackEntry trackEntry = (TrackEntry)this.entry.userData;
            if(this.openItem == item) {
                // openItem deletes the server copy after confirmation, and only when a nonzero
                // server id exists.
                if(trackEntry.cacheInfo != null && trackEntry.cacheInfo.serverId != 0L && ProgressDialog.showTimedDialog(null, GameEngine.inputState.getConfirmTitle(), GameEngine.getLocalizedString(890) + " " + trackEntry.name + "？", 0, -1) == 1) {
                    TrackBrowser.this.library.deleteRemoteTrack((int)trackEntry.cacheInfo.serverId);
                }
            } else {
                String text;
                TrackBrowser library;
                MenuItem menuItem;
                if(this.deleteMenuItem == item) {
                    text = GameEngine.getLocalizedString(890) + " " + trackEntry.name + "？";
                    if(ProgressDialog.showTimedDialog(null, GameEngine.inputState.getConfirmTitle(), text, 0, -1) == 1) {
                        TrackBrowser.this.library.deleteTrack(trackEntry.getFullPath());
                    }
                } else if(this.infoMenuItem == item) {
                    library = TrackBrowser.this;
                    menuItem = TrackBrowser.this.moveButton;
                    library.onEvent(menuItem);
                } else if(this.mapMenuItem == item) {
                    library = TrackBrowser.this;
                    menuItem = TrackBrowser.this.renameButton;
                    library.onEvent(menuItem);
                } else if(this.saveItem == item) {
                    // saveItem is shown for unshared rows and sends true, exportMenuItem for
                    // shared rows and sends false; onComplete then flips the local flag.
                    ApiService.shareTrack(2L, (int)trackEntry.cacheInfo.serverId, true, this);
                } else if(this.exportMenuItem == item) {
                    ApiService.shareTrack(2L, (int)trackEntry.cacheInfo.serverId, false, this);
                } else if(this.removeMenuItem == item) {
                    text = trackEntry.getDisplayName();
                    if(trackEntry.cacheInfo != null) {
                        // The server record is renamed with a localized suffix, and
                        // registerUiManager follows unless the engine is quitting.
                        TrackBrowser.this.library.renameRecord((int)trackEntry.cacheInfo.serverId, text + "(" + GameEngine.getLocalizedString(905) + ")");
                        if(GameEngine.isQuitting()) {
                            return;
                        }

                        GameEngine.registerUiManager();
                    }
                } else if(this.copyMenuItem == item) {
                    int recordId = (int)trackEntry.cacheInfo.serverId;
                    String path = trackEntry.getFullPath();
                    // Removing data asks for confirmation only when a library file exists;
                    // otherwise it goes ahead at once.
                    boolean confirmed = TrackBrowser.this.library.hasTrackFile(path)?ProgressDialog.showTimedDialog(null, GameEngine.inputState.getConfirmTitle(), SentenceBundle.formatById(29, trackEntry.name), 0, -1) == 1:true;
                    if(confirmed) {
                        GameEngine.getAudioManager().removeData(recordId, path);
                    }
                } else if(this.shareMenuItem == item) {
                    // Pinned tracks are refused with a message; others are queued for upload after
                    // confirmation.
                    if(trackEntry.isPinned()) {
                        GameEngine.showMessage(GameEngine.getLocalizedString(53));
                        return;
                    }

                    text = SentenceBundle.formatById(28, trackEntry.name);
                    if(ProgressDialog.showTimedDialog(null, GameEngine.inputState.getConfirmTitle(), text, 0, -1) == 1) {
                        TrackBrowser.this.library.enqueueUpload(trackEntry.getFullPath(), 2, false);
                    }
                }
            }

        }
    }

    /**
     * Row data for one track. rank is the library rank or the cache level, and length is the value
     * set by onUploadStart.
     */
    class TrackEntry extends TreeItem {
        String fileName;
        int rank;
        int order;
        int length;
        Waypoint cacheInfo;
        // bit 1: pinned, bit 2: marked, bit 8: locked
        int flags = 0;

        /**
         * Splits on '/': "f/t" gives group "f" and name "t", a name with no slash gets an empty
         * group, and segments after the second are not used. Both name constructors draw a fresh
         * id from tempIdCounter through setNames.
         */
        TrackEntry(String name) {
            String[] parts = name.split("/");
            if(parts.length == 1) {
                this.setNames("", parts[0], true);
            } else {
                this.setNames(parts[0], parts[1], true);
            }

        }

        TrackEntry(String group, String name) {
            this.setNames(group, name, true);
        }

        /**
         * Copies state without calling setNames, so no new id is drawn from tempIdCounter; clone
         * uses it for the trial paths in checkItemTarget and canMoveItem.
         */
        TrackEntry(TrackEntry toCopy) {
            this.copyFrom(toCopy);
        }

        @Override
        public long getId() {
            return this.id;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public void copyFrom(TreeItem item) {
            TrackEntry copy = (TrackEntry)item;
            this.fileName = copy.fileName;
            this.order = copy.order;
            this.flags = copy.flags;
            this.rank = copy.rank;
            this.length = copy.length;
            this.cacheInfo = copy.cacheInfo;
            super.copyFrom(item);
        }

        @Override
        public TrackEntry clone() {
            return new TrackEntry(this);
        }

        /**
         * An empty group gives the bare name; group "a" and name "t" give "a/t".
         */
        public String getDisplayName() {
            return this.group.equals("")?this.name:this.group + "/" + this.name;
        }

        /**
         * Tracks in the ungrouped folder use the bare name as their path; any other group falls
         * back to getDisplayName.
         */
        String getFullPath() {
            return this.group != null && this.group.equals(AbstractTreePanel.ungroupedLabel)?this.name:this.getDisplayName();
        }

        int getRank() {
            return this.rank;
        }

        /**
         * The third argument decides whether a new id is drawn; refreshInfo then reloads library
         * state for the new path.
         */
        void setNames(String group, String name, boolean temp) {
            if(temp) {
                this.id = tempIdCounter--;
            }

            this.group = group;
            this.name = name;
            this.refreshInfo();
        }

        boolean isLocked() {
            return (this.flags & 8) > 0;
        }

        boolean isReadOnly() {
            return TrackBrowser.this.library.isOpenable(this.getFullPath());
        }

        boolean isMissing() {
            return TrackBrowser.this.library.isDownloadPending(this.getFullPath());
        }

        boolean isPinned() {
            return (this.flags & 1) > 0;
        }

        boolean isMarked() {
            return (this.flags & 2) > 0;
        }

        /**
         * Each setter sets or clears one bit; the clear masks keep only the low byte, which holds
         * bits 1, 2 and 8, every flag in use.
         */
        void setLocked(boolean locked) {
            this.flags = locked?this.flags | 8:this.flags & 0xf7;
        }

        void setLength(int len) {
            this.length = len;
        }

        void setPinned(boolean locked) {
            this.flags = locked?this.flags | 1:this.flags & 0xfe;
        }

        void setMarked(boolean downloading) {
            this.flags = downloading?this.flags | 2:this.flags & 0xfd;
        }

        /**
         * Skipped for rows with an empty name, such as empty-folder rows. The rank falls back to
         * the cached size when the library reports 0 or less and cache info exists; the flags are
         * rebuilt from the library, and syncSortKey copies the name into label.
         */
        void refreshInfo() {
            if(this.name != null && !this.name.equals("")) {
                String path = this.getFullPath();
                this.rank = TrackBrowser.this.library.trackSize(path);
                this.cacheInfo = TrackBrowser.this.library.getCacheInfo(path);
                if(this.cacheInfo != null && this.rank <= 0) {
                    this.rank = this.cacheInfo.size;
                }

                this.setLocked(TrackBrowser.this.library.isLockedEntry(path));
                this.setMarked(TrackBrowser.this.library.isMarkedEntry(path));
                this.setPinned(TrackBrowser.this.library.isRecordingTrack(path));
                this.syncSortKey();
            }
        }

        void syncSortKey() {
            this.label = this.name;
        }
    }
}
