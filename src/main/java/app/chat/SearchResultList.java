/*
 * Lists the events found by EventService.queryEvents, one tree node per event, and loads further
 * pages as the user scrolls to the end. search resets paging and queries page 0. onScrolledToEnd
 * appends a loading row and queries the next page with the current position. onItemsLoaded removes
 * that row, appends the page and fetches each event's logo asynchronously. The loading and
 * endReached flags keep page requests from overlapping and stop them after the last page.
 */
package app.chat;

import java.util.Vector;

import app.GameEngine;
import app.GeoPoint;
import app.drawing2.BitmapHolder;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.ApiService;

/*
 * 搜索结果列表
 */
class SearchResultList extends OptionDialog implements ItemsCallback {

    MenuItem moreButton = new MenuItem(GameEngine.getLocalizedString(1108));
    MenuItem actionButton2 = new MenuItem(GameEngine.getLocalizedString(10));
    String city = null;
    String keyword = "";
    String catalog = "";
    BitmapHolder eventIcon = null;
    int pageSize = 10;
    int pageIndex = 0;
    /**
     * Set once a page returns a count other than pageSize; search clears it.
     */
    boolean endReached = false;
    /**
     * True from a page request in onScrolledToEnd until its results arrive in onItemsLoaded.
     */
    boolean loading = false;

    EventService service;

    public SearchResultList() {
        super(GameEngine.getLocalizedString(1104), null);
        addItem(moreButton);
        addItem(actionButton2);
        setDecorated(false);
        service = GameEngine.getSessionManager();
        eventIcon = GameEngine.getCachedImage("/res/event.png");
        GeoPoint pos = GameEngine.getNetworkManager().getPosition();
        pos.convertTo((byte) 1);
        setEmptyText(GameEngine.getLocalizedString(1109));
        this.selectable = false;
    }

    /** The search page that shows this list; its cancel closes both. */
    void attachTo(SearchPage page) {
        this.owner = page;
    }

    /**
     * Returns the attached search page when there is one, otherwise this list; back cancels
     * whichever is returned.
     */
    Dismissable getActivePanel() {
        return this.owner != null ? this.owner : this;
    }

    @Override
    public void applyDocks() {
        // When the list is shown inside a search page, focus is cleared before docking.
        if (getActivePanel() != this) {
            setFocusTo(null);
        }
        super.applyDocks();
    }

    @Override
    public void onItemsLoaded(Vector events) {
        // Page 0 replaces the list and later pages append to it. Example: with pageSize 10, a page
        // of 7 events sets endReached, so no further scroll request is made.
        if (pageIndex == 0)
            this.clearNodes();
        if (events.size() != pageSize)
            endReached = true;
        // drop the trailing "loading" entry
        if (getNodeCount() > 1 && this.getNode(getNodeCount() - 1).userData == null)
            this.removeNodeAt(getNodeCount() - 1);

        // The loading row is recognised by its null userData, while event rows carry their
        // GroupData.
        loading = false;
        for (int i = 0; i < events.size(); i++) {
            GroupData event = (GroupData) events.elementAt(i);
            TreeNode node = this.buildItem(event);
            this.addNode(node);

            // An empty logo or "0" means there is no image. The node serial serves as the request
            // id, so the response finds its node by serial.
            if (event.logo != null && !event.logo.equals("") && !event.logo.equals("0")) {
                ApiService.getStorageData(node.getSerial(), event.logo, 0, new ResponseListener() {
                    @Override
                    public void onComplete(Request req) {
                        if (req.sent) {
                            byte[] data = req.getResponseBytes();
                            if (data != null && data.length > 0) {
                                try {
                                    BitmapHolder image = BitmapHolder.decodeBytes(data, 0, data.length);
                                    // The node is found again through req.id, which holds the node
                                    // serial passed as request id; the same image is used for both
                                    // icon states.
                                    SearchResultList.this.setNodeIcons(SearchResultList.this.findNode((int) req.id), image, image);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
        // An empty page shows text 1114, which is visible when the list holds no rows.
        if (events.size() == 0) {
            setEmptyText(GameEngine.getLocalizedString(1114));
        }
    }

    @Override
    public void onEvent(NamedItem item) {
        getSelectedIndex();
        if (item == moreButton) {
            // Opens the join form for the event of the selected row.
            GroupData event = (GroupData) this.getSelectedNode().userData;
            GameEngine.registerScene(new JoinGroupForm(event));
        } else if (item == rightButton) {
            this.getActivePanel().cancel();
        } else {
            super.onEvent(item);
        }
    }

    /**
     * Builds one event row: the name, a grey line with location, member count and group id, a date
     * range for admin events, label 1113, the creator id with a nickname request attached, up to
     * 128 characters of description indented by two ideographic spaces, and a closing label 226.
     */
    TreeNode buildItem(GroupData event) {
        final String group = event.groupName;
        TreeNode node = new TreeNode();
        node.userData = event;
        node.addItemAt("name", 0, group, 0, -1, -1, true);
        node.addChildItem("", 0, event.location + "    " + GameEngine.getLocalizedString(1308) + "：" + event.memberCount + "   " + GameEngine.getLocalizedString(26) + "：" + event.groupId, 0, 0x808080, 0x808080, true, 0);
        if (event.isAdmin()) {
            // Assumes startTime and endTime have at least 10 characters; otherwise substring
            // throws StringIndexOutOfBoundsException.
            node.addChildItem("", 0, GameEngine.getLocalizedString(1111) + event.startTime.substring(0, 10) + GameEngine.getLocalizedString(1112) + event.endTime.substring(0, 10), 0, 0x808080, 0x808080, true, 0);
        }
        node.addChildItem("", 0, GameEngine.getLocalizedString(1113), 0, 0x808080, 0x808080, false, 0);
        node.addItemWithAction("", 0, String.valueOf(event.creatorId), ApiService.buildNickNameRequest(event.creatorId), 0, 0x808080, 0x808080, true, 0);
        if (event.description.length() > 0) {
            String desc = "\u3000\u3000" + (event.description.length() > 128 ? event.description.substring(0, 128) : event.description);
            node.addChildItem("desc", 0, desc, 0, 0x808080, 0x808080, true, 0);
        }
        node.createItem("", 0, 2, GameEngine.getLocalizedString(226), 2, 0x808080, 0x808080, false, 0);
        // The generic event icon stays until a logo response replaces it.
        node.setIcons(eventIcon,eventIcon);
        return node;
    }

    /**
     * The arguments are stored as city, catalog and keyword, in that order. Page 0 is requested
     * with longitude and latitude 0, while later pages send the current position.
     */
    public void search(String text, String path, String type) {
        city = text;
        catalog = path;
        keyword = type;
        pageIndex = 0;
        endReached = false;
        service.queryEvents(text, path, type, 0, 0, 0, pageSize, this);
    }

    @Override
    public void onScrolledToEnd() {
        // No request is made while one is pending or after the last page has arrived.
        if (loading || endReached)
            return;
        TreeNode node = new TreeNode();
        node.addItemAt("", 0, GameEngine.getLocalizedString(1110), 1, 0x104010, 0x104010, false);
        this.addNode(node);
        layoutNodes();
        // next page
        loading = true;
        GeoPoint point = GameEngine.getNetworkManager().getPosition();
        point.convertTo((byte) 1);
        // pageIndex is incremented before the call, so the first scroll asks for page 1.
        service.queryEvents(city, catalog, keyword, point.x, point.y, ++pageIndex, pageSize, this);
    }

}
