/*
 * Shows attachments (voice clips, photos and text notes) as laid-out tiles and lets the user add,
 * play, view, edit, reorder and remove them. The outer view owns the item vector and lays it out
 * in onHide, which setBounds, onSizeChanged, setEditable, loadItems, loadJson and most item
 * actions call after changing the list or the size. drawBackground then paints each item in the
 * bounds that onHide computed. Each inner AttachmentItem carries a state code that decides its
 * icon, its layout slot, how a tap is handled and how toJson, getPhotoIds and getVoiceIds report
 * it. Unless flag 0x20 is set, four add buttons sit at the end of the vector, and each new
 * attachment is inserted just before them.
 */
package app.ui3;

import app.GameEngine;
import app.audio.AudioInfo;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.filebrowser.MessageListener;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.json.JsonItem;
import app.map.ImageRotator;
import app.map.VoiceRecorder;
import app.photo.PhotoCallback;
import app.speech.Speaker;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.ItemListView;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui2.ViewNode;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.IntRect;
import ui.dialog.ConfirmListener;
import ui.dialog.ConfirmDialog;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class AttachmentListView extends BaseContainer {
    /**
     * Every constructor call reloads and rescales these static icons. AttachmentItem copies them
     * into its icons array when it is created, so they must be loaded before any item exists.
     */
    static BitmapHolder iconVoiceAdd , iconVoiceRecording , iconVoice , iconVoicePlay,iconPhoto,iconPhotoAdd,iconText;
    /**
     * A value of 0 places items in a grid; any other value stacks them in a single column with the
     * add buttons in one row. The constructor starts with 1, and setEditable(false) switches to 0.
     */
    int layoutMode;
    /**
     * Index into items of the tile whose menu is open and which is framed in red, or -1 for none.
     */
    int selectedIndex;
    /**
     * Side of a grid tile, 12 line heights; icons are scaled to 2 line heights less.
     */
    int itemSize;
    String text = "";
    Object tag10 = null;
    /**
     * Bit 0x20 marks the view as read-only: there are no add buttons, taps near items open no
     * menu, and new attachments are appended rather than inserted before the buttons.
     */
    int flags = 0;
    /**
     * Reused for every item menu. showItemMenu clears and refills its root item each time, and
     * isOutside treats a non-null parent as the menu being shown.
     */
    ItemListView menuPanel ;
    /**
     * Attachments come first, then, when not read-only, the four add buttons in the order
     * STATE_TEXT_ADD, STATE_VOICE_ADD, STATE_PHOTO_ADD, STATE_PHOTO_CAMERA. The size()-4 and
     * size()-5 indexes used elsewhere depend on that tail.
     */
    Vector<AttachmentItem> items = new Vector<AttachmentItem>();

    /**
     * Builds an array with one object per attachment: type 1 for a voice (id), 2 for a photo (id
     * and rotation), 0 for a text note (text only). loadJson reads the same keys back.
     */
    public JsonItem toJson(){
        JsonItem json = JsonItem.createArray();
        for(int i = 0 ; i < items.size() ; i ++){
            AttachmentItem item  = items.elementAt(i);
            // Add buttons and a recording button match no case and are not saved; a voice that is
            // playing is saved like an idle one.
            switch (item.state){
                case 0:
                case AttachmentItem.STATE_VOICE_PLAY:{
                    JsonItem elem = json.addArray(null);
                    elem.putLong("type",1L);
                    elem.putString("id",item.data);
                    break;
                }
                case 2:{
                    JsonItem elem = json.addArray(null);
                    elem.putLong("type",2L);
                    elem.putString("id",item.data);
                    elem.putLong("rotation",item.rotation);
                    break;
                }
                case 6:{
                    JsonItem elem = json.addArray(null);
                    elem.putLong("type",0L);
                    elem.putString("text",item.text);
                    break;
                }
            }
        }
        return json;
    }

    /**
     * Joins photo ids with commas in list order; for example, photos "a" and "b" around a text
     * note give "a,b". An empty result means there are no photos.
     */
    public String getPhotoIds(){
        String ids = "";
        for(int i = 0 ; i < items.size() ; i ++){
            AttachmentItem item = items.elementAt(i);
            if (item.state == AttachmentItem.STATE_PHOTO){
                if (!ids.equals("")){
                    ids += ",";
                }
                ids += item.data;
            }
        }
        return ids;
    }

    /**
     * Gives the same ids as getPhotoIds, but every id carries the fixed suffix ":90", e.g.
     * "a:90,b:90". onTap passes this list to RotatingImageViewer.
     */
    public String getPhotoIdsRotated(){
        String ids = "";
        for(int i = 0 ; i < items.size() ; i ++){
            AttachmentItem item = items.elementAt(i);
            if (item.state == AttachmentItem.STATE_PHOTO){
                if (!ids.equals("")){
                    ids += ",";
                }
                ids += item.data+":90";
            }
        }
        return ids;
    }

    /**
     * Includes both idle and playing voice items, so a clip that is being played is still
     * reported.
     */
    public String getVoiceIds(){
        String ids = "";
        for(int i = 0 ; i < items.size() ; i ++){
            AttachmentItem item = items.elementAt(i);
            if (item.state == AttachmentItem.STATE_VOICE||item.state == AttachmentItem.STATE_VOICE_PLAY){
                if (!ids.equals("")){
                    ids += ",";
                }
                ids += item.data;
            }
        }
        return ids;
    }

    /**
     * Lays out the parent panel rather than this view. Only showItemMenu's delete action calls it,
     * and that action then clears the selection.
     */
    void removeItem(AttachmentItem item){
        items.remove(item);
        ((ParentPanel)getParentView()).onHide();
    }

    /**
     * Loads and scales the icons first because the add buttons created below capture them. It then
     * seeds the list and adds any comma-separated voice and photo ids before the buttons.
     */
    public AttachmentListView(String text, String voiceIds,String photoIds,int flags0) {
        int scaled = GameEngine.lineHeight;
        // With a line height of 10, a tile is 120 square and each icon 100 square.
        itemSize =  12*scaled;
        layoutMode = 1;
        selectedIndex = -1;
        int iconSize =  itemSize-scaled*2;
        iconVoiceAdd = FileUtil.scaleImage(GameEngine.loadImage("/res/images/voice_add.png"), iconSize, iconSize);
        iconVoiceRecording = FileUtil.scaleImage(GameEngine.loadImage("/res/images/voice_recording.png"), iconSize, iconSize);
        iconPhoto = FileUtil.scaleImage(GameEngine.loadImage("/res/images/photo.png"), iconSize, iconSize);
        iconPhotoAdd = FileUtil.scaleImage(GameEngine.loadImage("/res/images/photo_add.png"), iconSize, iconSize);
        iconVoice = FileUtil.scaleImage(GameEngine.loadImage("/res/images/voice.png"), iconSize, iconSize);
        iconVoicePlay = FileUtil.scaleImage(GameEngine.loadImage("/res/images/voice_play.png"), iconSize, iconSize);
        iconText = FileUtil.scaleImage(GameEngine.loadImage("/res/images/text.png"), iconSize, iconSize);
        menuPanel = new ItemListView();
        setText(text);
        flags = flags0;
        // Placeholder height until the first layout pass with a width replaces it.
        bounds.height  = GameEngine.lineHeight *4+GameEngine.fontHeight;
        if ((flags0&0x20)!=0){// read-only: no add buttons
            focusable = false;
        }else {
            // The order here fixes the button slots in the list layout. The camera button must
            // come last because only it advances the row.
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_TEXT_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_VOICE_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_PHOTO_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_PHOTO_CAMERA));
        }
        // Runs after the buttons exist, so the inserts at size()-4 land before them.
        loadItems(voiceIds,photoIds);
    }

    /**
     * Reopens the item menu after a delay of 100 through the engine's queue, so the menu is
     * rebuilt from the updated selectedIndex and item state.
     */
    void scheduleRefresh(){
        GameEngine.postRunnable(new Runnable() {
            @Override
            public void run() {
                showItemMenu();
            }
        },100);
    }

    /**
     * Rebuilds the menu for the selected item with move-earlier, move-later, delete, rotate
     * (photos only) and close actions, then opens it over the parent panel. Does nothing when
     * nothing is selected.
     */
    void showItemMenu(){
        if (selectedIndex >= 0){
            MenuItem menu = menuPanel.getRootItem();
            AttachmentItem item = items.get(selectedIndex);
            menu.clearItems();
            menu.addItemWithAction(-1,GameEngine.getLocalizedString(844), new Listener() {
                @Override
                public void onEvent(NamedItem item) {
                    // Moves the item one place earlier by removing and reinserting it, keeps the
                    // selection on it, and relays out. At index 0 it only reopens the menu.
                    if (selectedIndex > 0){
                        AttachmentItem moved = items.get(selectedIndex);
                        items.remove(selectedIndex);
                        selectedIndex --;
                        items.insertElementAt(moved,selectedIndex);
                        onHide();
                    }
                    scheduleRefresh();
                }
            });
            menu.addItemWithAction(-1, GameEngine.getLocalizedString(845), new Listener() {
                @Override
                public void onEvent(NamedItem item) {
                    // The size()-5 bound keeps an attachment from passing the four trailing
                    // buttons. With three attachments and four buttons the limit is 2, so indexes
                    // 0 and 1 can move later and index 2 cannot.
                    if (selectedIndex < items.size()-5){
                        AttachmentItem moved = items.get(selectedIndex);
                        items.remove(selectedIndex);
                        selectedIndex ++;
                        items.insertElementAt(moved,selectedIndex);
                        onHide();
                    }
                    scheduleRefresh();
                }
            });
            menu.addItemWithAction(-1, GameEngine.getLocalizedString(7), new Listener() {
                @Override
                public void onEvent(NamedItem item) {
                    // Looks the item up by index when the entry is chosen, because isOutside can
                    // change selectedIndex while the menu is shown.
                    AttachmentItem selected = items.get(selectedIndex);
                    removeItem(selected);
                    selectedIndex = -1;
                }
            });
            if (item.state == AttachmentItem.STATE_PHOTO){
                menu.addItemWithAction(-1,GameEngine.getLocalizedString(846), new Listener() {
                    @Override
                    public void onEvent(NamedItem item) {
                        items.get(selectedIndex).rotate90();
                        scheduleRefresh();
                    }
                });
            }
            menu.addItemWithAction(-1,GameEngine.getLocalizedString(10), new Listener() {
                @Override
                public void onEvent(NamedItem item) {
                    selectedIndex = -1;
                }
            });
            menuPanel.browseMode = 1;
            menuPanel.openForMode((PanelView) this.getParentView(),
                    32,false);
        }
    }

    /**
     * Clips to the view plus one pixel on the right and bottom, so strokes on the last column and
     * row are not cut off. Each item is then painted, with the red frame for the selected index.
     */
    @Override
    public void drawBackground(CanvasPainter g) {
        super.drawBackground(g);
        g.saveCanvas();
        IntRect R = bounds;
        g.clipRect(R.x,R.y,R.width+1,R.height+1);
        g.setTextStyle(GameEngine.bodyFont);
        for(int i = 0 ; i <items.size() ; i ++){
            AttachmentItem item = items.elementAt(i);
            if (i == selectedIndex) {
                item.draw(g, true);
            }else{
                item.draw(g, false);
            }
        }
        g.restoreCanvas();
    }

    /**
     * Used as the layout pass: it positions every item and recomputes bounds.height. It does nothing
     * until the view has a width.
     */
    @Override
    public void onHide() {
        if (bounds.width > 0){
            if (layoutMode == 0){//two dimension grid
                // Grid example with line height 10, width 500 and seven items: 460/120 gives 3
                // columns of 153, and 7/3 rounds up to 3 rows. The height becomes 3*140+20 = 440,
                // and item 4 sits in column 1, row 1, with a 16-pixel centring offset.
                int itemUnitSize = itemSize+ GameEngine.lineHeight *2;
                int columnCount = (bounds.width - GameEngine.lineHeight * 4) / itemSize;
                // A view narrower than one tile still gets one column, which avoids a division by
                // zero below.
                if (columnCount == 0){
                    columnCount = 1;
                }
                int columnWidth = (bounds.width - GameEngine.lineHeight * 4)/columnCount;
                int rowCount = items.size()/columnCount;
                if (rowCount*columnCount != items.size()){
                    rowCount ++;
                }
                bounds.height = rowCount*itemUnitSize +GameEngine.lineHeight*2;
                for (int i = 0; i < items.size() ; i ++){
                    AttachmentItem item = items.elementAt(i);
                    // Only the position changes; each tile keeps the size it was given at creation
                    // or by an earlier list layout.
                    IntRect R = item.bounds;
                    R.setPosition(bounds.x+columnWidth*(i%columnCount)+GameEngine.lineHeight *2+ (columnWidth-itemSize)/2,
                            bounds.y+itemUnitSize*(i/columnCount)+GameEngine.lineHeight *2);
                }
            }else {
                // List example with line height 10 and width 500: items are 460 wide, photos are
                // 460*10/16+20 = 307 high and voices are 120 high. Each add button is a 100-pixel
                // square in one of four 120-wide columns, at x offsets 20, 140, 260 and 380.
                int itemWidth  = bounds.width-GameEngine.lineHeight *4;
                int columnCount  = 4;
                int imgHeight  = itemWidth*10/16+GameEngine.lineHeight*2;
                int columnWidth = (bounds.width - GameEngine.lineHeight*2)/columnCount;
                int y = 0;
                // y and bounds.height always advance by the same amount, so y is the running
                // height and the view ends just below its last row.
                bounds.height = 0;
                for(int i = 0 ; i < items.size(); i++){
                    AttachmentItem item = items.elementAt(i);
                    if (item.state == AttachmentItem.STATE_TEXT){
                        // measureHeight also fills the item's wrapped lines, which draw reads, so
                        // a text note has nothing to paint until this pass has run.
                        int itemHeight = item.measureHeight(itemWidth);
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+GameEngine.lineHeight *2,bounds.y+y,itemWidth,itemHeight);
                        y+= itemHeight+GameEngine.lineHeight;
                        bounds.height += itemHeight+GameEngine.lineHeight;
                    }else if (item.state == AttachmentItem.STATE_PHOTO){
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+GameEngine.lineHeight *2,bounds.y+y,itemWidth,imgHeight);
                        y+= imgHeight+GameEngine.lineHeight;
                        bounds.height += imgHeight+GameEngine.lineHeight;
                    }else if (item.state == AttachmentItem.STATE_VOICE||item.state == AttachmentItem.STATE_VOICE_PLAY){
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+GameEngine.lineHeight *2,bounds.y+y,itemWidth,columnWidth);
                        y += columnWidth+GameEngine.lineHeight;
                        bounds.height += columnWidth+GameEngine.lineHeight;
                    }else if (item.state == AttachmentItem.STATE_TEXT_ADD){
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+columnWidth*0+GameEngine.lineHeight *2,
                                bounds.y+y+GameEngine.lineHeight,columnWidth-GameEngine.lineHeight*2,columnWidth-GameEngine.lineHeight*2);
                    }else if (item.state == AttachmentItem.STATE_VOICE_ADD||item.state == AttachmentItem.STATE_VOICE_RECORD){
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+columnWidth*1+GameEngine.lineHeight *2,
                                bounds.y+y+GameEngine.lineHeight,columnWidth-GameEngine.lineHeight*2,columnWidth-GameEngine.lineHeight*2);
                    } else if (item.state == AttachmentItem.STATE_PHOTO_ADD){
                        IntRect R = item.bounds;
                        R.setBounds(bounds.x+columnWidth*2+GameEngine.lineHeight *2,
                                bounds.y+y+GameEngine.lineHeight,columnWidth-GameEngine.lineHeight*2,columnWidth-GameEngine.lineHeight*2);
                    }else if (item.state == AttachmentItem.STATE_PHOTO_CAMERA){
                        IntRect box = item.bounds;
                        box.setBounds(bounds.x+columnWidth*3+GameEngine.lineHeight *2,
                                bounds.y+y+GameEngine.lineHeight,columnWidth-GameEngine.lineHeight*2,columnWidth-GameEngine.lineHeight*2);
                        // Advances by columnWidth: the button square plus a one-line-height margin
                        // above and below.
                        y += columnWidth-GameEngine.lineHeight*2+GameEngine.lineHeight*2;
                        bounds.height += columnWidth-GameEngine.lineHeight*2+GameEngine.lineHeight*2;
                    }
                }
            }
        }
    }

    /**
     * Walks backwards so removals do not shift indexes that have not been visited yet. Only the
     * add buttons (the voice one also while recording) survive, so they stay the last four.
     */
    public void clear(){
        for(int i = items.size()-1; i >= 0 ; i--){
            AttachmentItem item = items.elementAt(i);
            if (item.state == AttachmentItem.STATE_VOICE_ADD||item.state == AttachmentItem.STATE_VOICE_RECORD||item.state == AttachmentItem.STATE_TEXT_ADD||
                    item.state == AttachmentItem.STATE_PHOTO_ADD||item.state == AttachmentItem.STATE_PHOTO_CAMERA){
                ;
            }else{
                items.remove(i);
            }
        }
    }

    public void setText(String text){
        this.text = text;
    }

    /**
     * Passing true sets the read-only flag and removes the add buttons. Passing false clears
     * flags, switches to grid layout and appends four new buttons, so it expects none to be
     * present. Both branches relayout.
     */
    public void setEditable(boolean b){
        if (b){
            flags = 32;
            for (int i = items.size()-1; i >= 0 ; i--){
                AttachmentItem item = items.elementAt(i);
                // A button in STATE_VOICE_RECORD is not matched here and remains in the list.
                if (item.state == AttachmentItem.STATE_VOICE_ADD||item.state == AttachmentItem.STATE_TEXT_ADD||
                        item.state == AttachmentItem.STATE_PHOTO_ADD||item.state == AttachmentItem.STATE_PHOTO_CAMERA){
                    items.remove(i);
                }
            }
        }else {
            layoutMode = 0;
            flags = 0;
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_TEXT_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_VOICE_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_PHOTO_ADD));
            items.addElement(new AttachmentItem(null,AttachmentItem.STATE_PHOTO_CAMERA));
        }
        onHide();
    }

    /**
     * Any bounds change relays out the items against the new position and width.
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        onHide();
    }

    /**
     * Acts as a tap on an item: it selects the first item under the point and opens its menu. It
     * reports false in every case, and read-only views skip the search.
     */
    @Override
    public boolean isNear(int x, int y) {
        if ((flags&0x20)!= 0){
            return false;
        }
        for(int i = 0; i < items.size() ; i++){
            AttachmentItem item = items.elementAt(i);
            if (item.contains(x,y)){
                selectedIndex = i;
                showItemMenu();
                break;
            }
        }
        return false;
    }

    /**
     * Range checks for this whole area are answered by the parent view.
     */
    @Override
    public boolean isInRange(int x, int y, int s) {
        return getParentView().isInRange(x,y,s);
    }

    /**
     * Expects an array as written by toJson. Entries with other type values are skipped, and text
     * notes are rebuilt with a null id.
     */
    public void loadJson(JsonItem elem){
        int size = elem.size2();
        for(int i = 0 ; i < size ; i ++){
            JsonItem entry = elem.getItem(i);
            int type = entry.getIntByKey("type");
            switch (type){
                case 1:
                    addVoice(entry.getStringByKey("id"));
                    break;
                case 2:
                    addPhoto(entry.getStringByKey("id"), entry.getIntByKey("rotation"));
                    break;
                case 0:
                    addText(null,entry.getStringByKey("text"));
                    break;
            }
        }
        onHide();
    }

    /**
     * In editable mode the photo is inserted before the four buttons; for example, with [voice, 4
     * buttons] it goes to index 1. The thumbnail load starts at once and applies the rotation.
     */
    public void addPhoto(String id, int rotation){
        AttachmentItem item = new AttachmentItem(id,AttachmentItem.STATE_PHOTO);
        item.rotation = rotation;
        if ((flags&0x20)!= 0){
            items.addElement(item);
        }else {
            // keep the four add buttons at the end
            items.insertElementAt(item,items.size()-4);
        }
        item.loadThumbnail();
    }

    /**
     * Uses the same placement rule as addPhoto. It does not relayout, so callers follow it with
     * onHide.
     */
    public void addText(String id, String content){
        if ((flags&0x20)!= 0){
            items.addElement(new AttachmentItem(id,AttachmentItem.STATE_TEXT,content));
        }else {
            items.insertElementAt(new AttachmentItem(id,AttachmentItem.STATE_TEXT,content),items.size()-4);
        }
    }

    /**
     * Relays out on a size change, as setBounds does.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        onHide();
    }

    /**
     * Uses the same placement rule as addText and likewise leaves the relayout to the caller.
     */
    public void addVoice(String id){
        if ((flags&0x20)!= 0){
            items.addElement(new AttachmentItem(id,AttachmentItem.STATE_VOICE));
        }else {
            items.insertElementAt(new AttachmentItem(id,AttachmentItem.STATE_VOICE),items.size()-4);
        }
    }

    /**
     * Handles taps. While the item menu has a parent, a tap only moves the selection among the
     * entries before the last four and is not consumed. Otherwise the first item whose onTap
     * accepts the point handles it, and onTap accepts any point inside its bounds.
     */
    @Override
    public boolean isOutside(int x, int y) {
        ViewNode parentView = menuPanel.getParentView();
        if (parentView != null){
            // item menu is open: only change the selection
            for(int i = 0; i < items.size()-4 ; i++){
                if (items.elementAt(i).contains(x,y)){
                    selectedIndex = i;
                    break;
                }
            }
            return false;
        }
        boolean handled = false;
        for(int i = 0; i < items.size() ; i++){
            handled = items.elementAt(i).onTap(x,y);
            if (handled){
                break;
            }
        }
        return handled;
    }

    /**
     * Voices are added before photos, so they appear first. Each id has its own try, so one
     * failing entry does not stop the rest. Null or empty strings add nothing, and photos start
     * unrotated.
     */
    public void loadItems(String voiceIds, String photoIds){
        if (voiceIds != null && !voiceIds.equals("")){
            String[] ids = FileUtil.split(voiceIds,',');
            for(int i = 0 ; i < ids.length ; i ++){
                try{
                    addVoice(ids[i]);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        if (photoIds != null && !photoIds.equals("")){
            String[] ids = FileUtil.split(photoIds,',');
            for(int i = 0 ; i < ids.length ; i ++){
                try{
                    addPhoto(ids[i],0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        onHide();
    }

    /**
     * Only items in STATE_VOICE_RECORD act on this call; each one saves its clip as a new voice
     * item.
     */
    public void finishAllRecordings(){
        for (int i = items.size()-1;i >= 0 ; i--){
            AttachmentItem item = items.elementAt(i);
            item.finishRecording();
        }
    }

    /**
     * Used in finally blocks after an explicit close. A second close of a FileInputStream has no
     * effect, and any error is only printed.
     */
    private static void closeQuietly(FileInputStream in){
        if (in != null){
            try{
                in.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * One tile. Its state chooses the icon, the layout slot, the tap action and how toJson saves
     * it. Taps move it between the two voice states and between the add and record states.
     */
    class AttachmentItem{
        /**
         * These values double as indexes into icons, so their order must match that array.
         */
        static final int STATE_VOICE = 0;
        static final int STATE_VOICE_PLAY = 1;
        static final int STATE_PHOTO = 2;
        static final int STATE_VOICE_ADD = 3;
        static final int STATE_VOICE_RECORD = 4;
        static final int STATE_PHOTO_ADD = 5;
        static final int STATE_TEXT = 6;
        static final int STATE_TEXT_ADD = 7;
        static final int STATE_PHOTO_CAMERA = 8;

        int state;
        String data = "";
        int padding = 0;
        /**
         * Starts as a tile-sized square; onHide sets its position and size.
         */
        IntRect bounds = new IntRect(0,0,itemSize,itemSize);
        int rotation = 0;
        long startTime;
        /**
         * Taken from the outer static icons when the item is built. Text and text-add share an
         * icon, as do photo and camera.
         */
        BitmapHolder[] icons = new BitmapHolder[]{iconVoice,iconVoicePlay,iconPhoto,iconVoiceAdd,iconVoiceRecording,
        iconPhotoAdd,iconText,iconText,iconPhoto};
        /**
         * Set only for photos, through setBitmap. When present, draw shows it instead of the icon.
         */
        BitmapHolder bitmap = null;
        String text = "";
        /**
         * Wrapped text rows, filled by measureHeight.
         */
        Vector<String> lines = new Vector<String>();
        /**
         * Non-null only after a recording has started; the state reaches STATE_VOICE_RECORD only
         * when the recorder was created.
         */
        VoiceRecorder recorder = null;

        AttachmentItem(String data0,int state0){
            data = data0;
            state = state0;
        }

        boolean contains(int x,int y){
            return bounds.containsPoint(x,y);
        }

        AttachmentItem(String data0,int state0,String text0){
            data = data0;
            state = state0;
            text = text0;
        }

        /**
         * Stops and saves an unfinished recording the same way a second tap does, but without
         * relayout. recorder is non-null here because the record state is entered only after a
         * successful create.
         */
        void finishRecording(){
            if (state == STATE_VOICE_RECORD){
                recorder.stop();
                String dir = GameEngine.getImageCacheDir()+"/voices/";
                GameEngine.getLocalStorage().createFile(dir, false);
                String id = GeoFormat.nextIdText();
                recorder.saveTo(dir+id+".dat");
                addVoice(id);
                state = STATE_VOICE_ADD;
                invalidate();
            }
        }

        /**
         * Reads the cached bytes and decodes them. If the full decode throws, for example by
         * running out of memory, it retries at sample size 2 and then 4; a failure at 4 is thrown.
         * Missing or empty bytes give null.
         */
        BitmapHolder decodePhoto(String id){
            byte[] bytes = ResourceCache.loadBytes(id,"photos/");
            if (bytes != null && bytes.length > 0){
                BitmapHolder holder = null;
                try{
                    holder = BitmapHolder.decodeBytes(bytes, 0,bytes.length);
                }catch (Throwable t){
                    try{
                        holder = BitmapHolder.decodeSampled(bytes,0,bytes.length, 2);
                    }catch (Throwable t2){
                        holder = BitmapHolder.decodeSampled(bytes,0,bytes.length, 4);
                    }
                }

                return holder;
            }
            return null;
        }

        /**
         * Returns the cached path, or null. When the clip is not cached, a download starts whose
         * success calls prepareVoice again and whose failure shows a toast. Meanwhile the null
         * return makes prepareVoice fall back to the idle state.
         */
        String fetchVoice( String id){
            String cachedPath = ResourceCache.resolvePath(id,"voices/");
            if (cachedPath != null ){
            }else{
                ResourceCache.download(id, new ResourceCallback() {
                    @Override
                    public void onLoaded(String id) {
                        prepareVoice();
                    }

                    @Override
                    public void onFailed(String id) {
                        FileUtil.showToast(GameEngine.getLocalizedString(1602));
                    }
                });
            }
            return cachedPath;
        }

        /**
         * Marks the item as playing, plays the cached clip and schedules a return to STATE_VOICE
         * after the clip's duration. Without a cached path it returns to STATE_VOICE at once.
         */
        void prepareVoice(){
            String path = fetchVoice(data+"");
            state = STATE_VOICE_PLAY;
            if (path != null){
                AudioInfo info = new AudioInfo(path);
                int duration = info.duration;
                Speaker.sayWords(path);
                startTime = System.currentTimeMillis();
                // The reset is timed by the duration from AudioInfo, not by the end of playback.
                GameEngine.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        state = STATE_VOICE;
                        getOuter().invalidate();
                    }
                }, duration);
            }else {
                state = STATE_VOICE;
            }
        }

        /**
         * Returns true for any point inside the item, whatever its state, and false otherwise.
         */
        boolean onTap(int x,int y) {
            if (contains(x,y)){
                if (state == STATE_VOICE){
                    prepareVoice();
                }else if (state == AttachmentItem.STATE_PHOTO){
                    // Opens the viewer on all photos with this one selected.
                    final RotatingImageViewer dialog = new RotatingImageViewer(GameEngine.getLocalizedString(842), getPhotoIdsRotated(),true);
                    dialog.selectName(data+"");
                    dialog.setHelpVisible(false);
                    GameEngine.registerScene(dialog);
                }
                else if (state == AttachmentItem.STATE_VOICE_ADD){
                    // If the recorder cannot be created, the button stays in the add state and
                    // only repaints.
                    recorder = VoiceRecorder.create(8000,16,1);
                    if (recorder != null){
                        recorder.start();
                        state = STATE_VOICE_RECORD;
                    }
                    invalidate();
                    return true;
                }else if (state == STATE_VOICE_RECORD){
                    if (recorder != null){
                        recorder.stop();
                        String dir = GameEngine.getImageCacheDir()+"/voices/";
                        GameEngine.getLocalStorage().createFile(dir, false);
                        String id = GeoFormat.nextIdText();
                        recorder.saveTo(dir+id+".dat");
                        addVoice(id);
                    }
                    state = STATE_VOICE_ADD;
                    onHide();
                    ((ParentPanel)getParentView()).onHide();
                    invalidate();
                    return true;
                }
                 else if (state == AttachmentItem.STATE_TEXT){
                    // Edits an existing note. An empty or null value keeps the old text; otherwise
                    // both views are laid out again so the wrapped height follows the new text.
                    GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(843),text,null,new ConfirmListener() {
                        @Override
                        public boolean onConfirm(int id, String value, Object tag) {
                            if (value != null && !"".equals(value)){
                                text = value;
                                getOuter().onHide();
                                ((ParentPanel)(getParentView())).onHide();
                            }
                            return true;
                        }
                    },0));
                    return true;
                 }else if (state == AttachmentItem.STATE_TEXT_ADD){
                    // New notes get an empty id and go before the buttons through addText.
                    GameEngine.registerScene(new ConfirmDialog(GameEngine.getLocalizedString(843),text,null,new ConfirmListener() {
                        @Override
                        public boolean onConfirm(int id, String value, Object tag) {
                            if (value != null && !"".equals(value)){
                                addText("",value);
                                ((ParentPanel)(getParentView())).onHide();
                            }
                            return true;
                        }
                    },0));
                    return true;
                 }else if (state == AttachmentItem.STATE_PHOTO_ADD){
                    // The id is chosen before the capture, so the camera writes straight to its
                    // cache file; the callback then reads that file back.
                    final String photoId = GeoFormat.nextIdText();
                    GameEngine.pickingPhoto = true;
                    PhotoCallback callback = new PhotoCallback() {
                        @Override
                        public void onResult(boolean success) {
                            try{
                                String path = ResourceCache.findCachedFile(photoId,"/photos/");
                                if (path != null){
                                    FileInputStream in = null;
                                    try {
                                        File file = new File(path);
                                        in = new FileInputStream(file);
                                        BitmapHolder holder = BitmapHolder.decodeStream(in);
                                        int width = holder.getWidth();
                                        int height = holder.getHeight();
                                        // Images within 1024 by 768 are kept. Larger ones shrink
                                        // to fit with their aspect ratio kept and are saved over
                                        // the same file as JPEG. For example, 4000x3000 becomes
                                        // 1024x768, and 3000x4000 becomes 1024x1365 and then
                                        // 576x768.
                                        if (width <= 1024 && height <= 768) {
                                        }else{
                                            int scaledWidth = width;
                                            int scaledHeight = height;
                                            if (width > 1024){
                                                scaledWidth = 1024;
                                                scaledHeight = height*scaledWidth/width;
                                            }
                                            if (scaledHeight > 768){
                                                scaledWidth = scaledWidth*768/scaledHeight;
                                                scaledHeight = 768;
                                            }
                                            holder.scale(scaledWidth,scaledHeight);
                                            holder.saveJpeg(file);
                                            holder.recycle();
                                        }
                                        in.close();
                                    }catch (Exception t){
                                        t.printStackTrace();
                                    }finally {
                                        closeQuietly(in);
                                    }
                                }
                                // Runs whether or not a cached file was found; the success flag is
                                // not read.
                                addPhoto(photoId,0);
                                onHide();
                                ((ParentPanel)(getParentView())).onHide();
                            }catch (Exception t2){
                                GameEngine.logError(-2060,t2);
                            }
                        }
                    };
                    GameEngine.gameView.takePhoto(GameEngine.getImageCacheDir()+"photos/"+photoId+".dat",callback);
                }else if (state == AttachmentItem.STATE_PHOTO_CAMERA){
                    // Receives a file path from the picker and copies the image into the photos
                    // cache under a new id, with the same 1024 by 768 limit. It then adds the
                    // image as a photo and relays out.
                    MessageListener callback = new MessageListener() {
                        @Override
                        public void onReceive(String content) {
                            FileInputStream in = null;
                            try{
                                String photoId = GeoFormat.nextIdText();
                                File file = new File(content);
                                in = new FileInputStream(file);
                                BitmapHolder holder = BitmapHolder.decodeStream(in);
                                int width = holder.getWidth();
                                int height = holder.getHeight();
                                if (width <= 1024 && height <= 768){
                                    holder.saveJpeg(new File(GameEngine.getImageCacheDir()+"photos/"+photoId+".dat"));
                                }else {
                                    int w = width;
                                    int h = height;
                                    if (w > 1024){
                                        w = 1024;
                                        h = height*w/width;
                                    }
                                    if (h > 768){
                                        w = w*768/h;
                                        h = 768;
                                    }
                                    holder.scale(w,h);
                                    holder.saveJpeg(new File(GameEngine.getImageCacheDir()+"photos/"+photoId+".dat"));
                                }
                                holder.recycle();
                                in.close();
                                addPhoto(photoId,0);
                                onHide();
                                ((ParentPanel)(getParentView())).onHide();
                            }catch (Exception t){
                                GameEngine.logError(-2060,t);
                            }finally {
                                closeQuietly(in);
                            }
                        }
                    };
                    GameEngine.gameView.pickImage(callback);
                }
                return true;
            }
            return false;
        }

        /**
         * Selected tiles get a red frame, others grey. A loaded bitmap is drawn inside a two-pixel
         * frame; otherwise text notes show their wrapped lines and every other state shows its
         * icon.
         */
        void draw(CanvasPainter g,boolean selected) {
            int frameColor = selected ? 0xff0000:0x808080;
            if (bitmap != null){
                g.setFillColor(frameColor);
                IntRect R = bounds;
                g.strokeRect(R.x,R.y,R.width,R.height);
                R = bounds;
                // The second rectangle, one pixel inside the first, makes the frame two pixels
                // wide, and the image is inset by 2 to sit inside it.
                g.strokeRect(R.x+1,R.y+1,R.width-2,R.height-2);
                IntRect R2 = bounds;
                g.drawBitmapScaled(bitmap,R2.x+2,R2.y+2,R2.width-4,R2.height-4,20);
            }else {
                if (state == AttachmentItem.STATE_TEXT){
                    g.setFillColor(0xfffff0);
                    IntRect R = bounds;
                    g.fillRoundRect(R.x,R.y,R.width,R.height,GameEngine.lineHeight*2,GameEngine.lineHeight*2);
                    g.setFillColor(frameColor);
                    R = bounds;
                    g.strokeRoundRect(R.x,R.y,R.width,R.height,GameEngine.lineHeight*2,GameEngine.lineHeight*2);
                    g.setFillColor(0x404040);
                    // Rows step by six line heights, the same pitch measureHeight uses for the
                    // item height.
                    for(int i = 0; i < lines.size() ; i ++){
                        String line = lines.get(i);
                        IntRect R3 = bounds;
                        g.drawTextAligned(line,R3.x+GameEngine.lineHeight*2,R3.y+GameEngine.lineHeight+i*(GameEngine.lineHeight*6),20);
                    }
                }else {
                    if (state == AttachmentItem.STATE_VOICE||state == AttachmentItem.STATE_VOICE_PLAY){
                        g.setFillColor(0xfffff0);
                    }else{
                        // Voice items use the same light fill as notes; add and record buttons use
                        // a different fill.
                        g.setFillColor(0xffa0a000);
                    }
                    IntRect R = bounds;
                    g.fillRoundRect(R.x,R.y,R.width,R.height,GameEngine.lineHeight*2,GameEngine.lineHeight*2);
                    g.setFillColor(frameColor);
                    R = bounds;
                    g.strokeRoundRect(R.x,R.y,R.width,R.height,GameEngine.lineHeight*2,GameEngine.lineHeight*2);
                    BitmapHolder icon = icons[state];

                    if (icon != null){
                        IntRect R2 = bounds;
                        // The icon is a square whose side is the shorter tile side minus two line
                        // heights, centred. For example, a 100 by 100 button with line height 10
                        // gets an 80-pixel square offset by 10.
                        int n = R2.width > R2.height ? R2.height :R2.width;
                        n = n-GameEngine.lineHeight*2;
                        int sx = R2.x+(R2.width-n)/2;
                        int sy = R2.y+(R2.height-n)/2;
                        g.drawBitmapScaled(icon,sx,sy,n,n,20);
                    }

                }

            }
        }

        /**
         * Gives the anonymous callbacks access to the enclosing view.
         */
        final AttachmentListView getOuter(){
            return AttachmentListView.this;
        }

        /**
         * Wraps text character by character into lines and returns their total height. The usable
         * width is the given width less four line heights: with 460 and line height 10 it is 420,
         * so 14-pixel characters fit 30 per line, and 70 characters give 3 lines and a height of
         * 180. Empty text gives 0.
         */
        int measureHeight(int width){
            FontCache f = GameEngine.bodyFont;
            lines.clear();
            width = width - GameEngine.lineHeight*4;
            StringBuffer buf = new StringBuffer();
            int hx = 0;
            for(int i = 0 ; i < text.length() ; i ++){
                char ch = text.charAt(i);
                int chWidth = f.charWidth(ch);
                // A line breaks before the character that would overflow it; word boundaries are
                // not considered.
                if (hx + chWidth > width){
                    lines.add(buf.toString());
                    buf.setLength(0);
                    hx = 0;
                }
                buf.append(ch);
                hx += chWidth;
            }
            if (buf.length() > 0){
                lines.add(buf.toString());
            }
            return lines.size()*GameEngine.lineHeight*6;
        }

        /**
         * The rotation cycles 0, 90, 180, 270, 0. A loaded bitmap is turned a further 90 and the
         * old one is recycled. Without a bitmap only the angle changes, and setBitmap applies it
         * once the image arrives.
         */
        void rotate90(){
            rotation += 90;
            rotation = rotation%360;
            BitmapHolder old = bitmap;
            if (old != null){
                bitmap = ImageRotator.rotateBitmap(old,90);
                old.recycle();
            }
        }

        /**
         * Only photos load. The cached copy is decoded at once; otherwise a download starts, and
         * the image is set and repainted when it arrives. On failure the tile keeps its icon.
         */
        void loadThumbnail(){
            if (state == STATE_PHOTO){
                String id = data;
                BitmapHolder holder = decodePhoto(id);
                if (holder == null){
                    Long startTime = System.currentTimeMillis();
                    ResourceCache.download(id, new ResourceCallback() {
                        @Override
                        public void onLoaded(String id) {
                            BitmapHolder bitmapHolder =decodePhoto(id);
                            setBitmap(bitmapHolder);
                            long spend = (System.currentTimeMillis()-startTime);
                            GameEngine.logWarning("Load photo spend "+spend);
                            invalidate();
                        }

                        @Override
                        public void onFailed(String id) {
                        }
                    });
                }else {
                    setBitmap(holder);
                }
            }
        }

        /**
         * Applies the stored rotation to a new image and recycles the unrotated one, so bitmap
         * holds the displayed orientation.
         */
        void setBitmap(BitmapHolder holder){
            bitmap = holder;
            if (rotation > 0 && bitmap != null){
                bitmap = ImageRotator.rotateBitmap(bitmap,rotation);
                holder.recycle();
            }
        }
    }

}
