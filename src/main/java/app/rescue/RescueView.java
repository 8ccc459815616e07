/*
 * Dialog listing rescue teams sorted by distance from the current position. The list lives in the
 * local file rescue.dat: the constructor shows what is stored, applyDocks requests a fresh list
 * through ApiService, and onComplete writes the returned result to the file and rebuilds the tree
 * from it. Each tree node carries a five-string array (logo, label, description, phone, distance)
 * as userData, which onEvent reads to dial the selected team and the logo loader reads to match
 * images to nodes. Scaled logos stay in imageCache, keyed by logo string, until destroy recycles
 * them.
 */
package app.rescue;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SentenceBundle;
import app.chat2.AlertCallback;
import app.drawing2.BitmapHolder;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.FileUtil;
import ui.dialog.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RescueView extends OptionDialog implements ResponseListener {
    MenuItem callButton = new MenuItem(GameEngine.getLocalizedString(3));
    BitmapHolder placeholderImage = null;
    Hashtable<String, BitmapHolder> imageCache = new Hashtable<String, BitmapHolder>();

    public RescueView() {
        super(GameEngine.getLocalizedString(867), null);
        setShowAll(false);
        touchFocusEnabled = true;
        addToSecondary(callButton);
        // Loaded before loadRescueList, which sets it as the icon of every node it builds.
        placeholderImage = GameEngine.getCachedImage("/res/images/rescue.png");
        // Shows the list stored from the last response before any new request has completed.
        loadRescueList();
    }

    @Override
    public void applyDocks() {
        if (GameEngine.isEnabled()) {
            // request the rescue team list for the current position
            GeoPoint position = GameEngine.getNetworkManager().getCurrentPosition();
            // The same conversion loadRescueList applies before computing distances, so request
            // and distances use one coordinate form.
            position.convertTo((byte) 1);
            // The request runs with this view as listener; its answer arrives through onComplete.
            ApiService.getRescueTeamList(0, position.x, position.y, this);
            setEmptyText(GameEngine.getLocalizedString(1621));
        }
        super.applyDocks();
    }

    @Override
    public void onComplete(Request httpRequest) {
        // Requests that were not sent are ignored, leaving the stored list and the view unchanged.
        if (httpRequest.sent) {
            JsonItem response = httpRequest.parseResponse();
            JsonItem result = response.findItem("result");
            // A response without result changes nothing; otherwise the file is written first
            // because loadRescueList reads its data back from rescue.dat, not from the response.
            if (result != null) {
                FileUtil.writeText("rescue.dat", result.toString());
                loadRescueList();
            }
        }
    }

    @Override
    public void destroy() {
        // Every scaled logo in the cache is recycled before the cache is cleared; placeholderImage
        // is never put in the cache, so it is not recycled here.
        Enumeration<BitmapHolder> bitmaps = imageCache.elements();
        while (bitmaps.hasMoreElements()) {
            bitmaps.nextElement().recycle();
        }
        imageCache.clear();
        super.destroy();
    }

    @Override
    public void onEvent(NamedItem menu) {
        if (menu == callButton) {
            TreeNode selectedNode = getSelectedNode();
            // userData is the array built in loadRescueList, where index 3 holds the phone string;
            // it is final so the callback below can read it.
            final String phone = ((String[]) selectedNode.userData)[3];
            ProgressDialog.createProgressWithListener(this,
                    GameEngine.getLocalizedString(511),
                    SentenceBundle.formatById(27), 0, -1, new AlertCallback() {
                        @Override
                        public void onShow() {
                        }

                        @Override
                        public void onConfirm() {
                            try {
                                // The number is dialled only on confirmation; a failing platform
                                // request is printed and not rethrown.
                                GameEngine.midlet.platformRequest("tel:" + phone);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            // Any item other than the call button goes to the dialog's default handling.
            super.onEvent(menu);
        }
    }

    void loadRescueList() {
        resetTree();
        String file = FileUtil.readText("rescue.dat");
        JsonItem parentItem = JsonItem.createArray();
        try {
            // If rescue.dat cannot be parsed the exception is printed and the loop runs over
            // whatever the array holds, so the list can end up empty.
            parentItem.parse(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Vector<String[]> temp = new Vector<String[]>();
        GeoPoint position = GameEngine.getNetworkManager().getCurrentPosition();
        position.convertTo((byte) 1);
        for (int i = 0; i < parentItem.size2(); i++) {
            JsonItem item = parentItem.getItem(i);
            String logo = item.getStringByKey("logo");
            String address = item.getStringByKey("desc");
            String phone = item.getStringByKey("phone");
            // A lat or lon that is not an integer string throws NumberFormatException, which is
            // outside the try and leaves this method.
            int lon = Integer.parseInt(item.getStringByKey("lon"));
            int distance = (int) GeoPoint.scaledDistance(
                    Integer.parseInt(item.getStringByKey("lat")),
                    lon, position.y, position.x);
            String name = item.getStringByKey("name");
            // The (int) cast drops any fraction, so a distance of 12.7 gives the label name:12km;
            // the whole number is also kept as a string in slot 4 for sorting.
            temp.add(new String[] { logo, name + ":" + distance + "km", address, phone, String.valueOf(distance) });
        }
        // sort by distance
        Collections.sort(temp, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // Ascending by distance, nearest first: for distances 30 and 5 this gives 25,
                // placing 5 before 30.
                return Integer.parseInt(a[4]) - Integer.parseInt(b[4]);
            }
        });
        for (int i = 0; i < temp.size(); i++) {
            String[] item = temp.get(i);
            String logo = item[0];
            String name = item[1];
            String address = item[2];
            String phone = item[3];
            final TreeNode child = new TreeNode();
            child.userData = item;
            child.addItemAt("name", 0, name, 0, -1, -1, true);
            // The description line is added only when it is non-empty and not "0".
            if (address.length() > 0 && !address.equals("0")) {
                child.addChildItem("desc", 0, address, 0, 0x808080, 0x808080, false, 0);
            }
            child.setIcons(placeholderImage, placeholderImage);
            addNodeInternal(child);
            // A logo that is null, empty or "0" leaves the node with the placeholder icon.
            if (logo != null && !logo.equals("") && !logo.equals("0")) {
                BitmapHolder image = null;
                if (imageCache.containsKey(logo)) {
                    image = imageCache.get(logo);
                } else if (logo.startsWith("/res/images/")) {
                    image = GameEngine.loadImage(logo);
                    // Scaled to a width of 8 line heights, keeping the aspect ratio in integer
                    // math: with lineHeight 20 a 300x150 image becomes 160x80, since 8*20*150/300
                    // = 80.
                    image = FileUtil.scaleImage(image, 8 * GameEngine.lineHeight,
                            8 * GameEngine.lineHeight * image.getHeight() / image.getWidth());
                    imageCache.put(logo, image);
                } else {
                    // remote logo: use the cached copy now, or update matching nodes once it is loaded
                    byte[] bytes = ResourceCache.loadCached(logo, new ResourceCallback() {
                        @Override
                        public void onLoaded(String resource) {
                            byte[] decompress = ResourceCache.loadBytes(resource, null);
                            // A null result means the bytes could not be read, and the node keeps
                            // its placeholder.
                            if (decompress != null) {
                                BitmapHolder image = BitmapHolder.decodeBytes(decompress, 0, decompress.length);
                                image = FileUtil.scaleImage(image, 8 * GameEngine.lineHeight,
                                        8 * GameEngine.lineHeight * image.getHeight() / image.getWidth());
                                // Cached under the resource string, and only visible nodes whose
                                // logo slot equals that string get the image.
                                imageCache.put(resource, image);
                                for (int i = 0; i < getVisibleNodeCount(); i++) {
                                    TreeNode node = getVisibleNode(i);
                                    if (((String[]) node.userData)[0].equals(resource)) {
                                        applyNodeColor(node, image);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailed(String resource) {
                        }
                    }, 1000L * 60 * 60 * 24);
                    // No stored copy yet: continue skips applyNodeColor, so the node keeps its
                    // placeholder until onLoaded finds it among the visible nodes. The last
                    // loadCached argument is one day in milliseconds, 1000*60*60*24 = 86,400,000.
                    if (bytes == null) {
                        continue;
                    }
                    image = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
                    image = FileUtil.scaleImage(image, 8 * GameEngine.lineHeight,
                            8 * GameEngine.lineHeight * image.getHeight() / image.getWidth());
                    imageCache.put(logo, image);
                }
                // Cache hits, bundled images and stored remote copies are applied to the node
                // right away.
                applyNodeColor(child, image);
            }
        }
        // Set after the tree is rebuilt, replacing any empty text applyDocks set.
        setEmptyText(GameEngine.getLocalizedString(48));
    }
}
