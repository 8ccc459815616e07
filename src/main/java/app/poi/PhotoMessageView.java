/*
 * A map widget at a fixed coordinate that stands for a photo message, showing a red caption and,
 * once data arrives, an image icon. setDetails stores the photo's metadata, splits the
 * pipe-separated field string and asks storage for the data named by its first part; onComplete
 * turns the reply into the icon. setImage instead takes image bytes directly and shrinks them to
 * fit 80 by 60. Tapping the widget opens a dialog built from whichever data is held, or asks the
 * network manager to load content if setDetails has not run.
 */
package app.poi;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.RefreshListener;
import app.anchor.SubmitPage;
import app.drawing2.BitmapHolder;
import app.drawing2.FontCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceDialog;
import app.util.ApiService;
import app.util.FileUtil;

public class PhotoMessageView extends Widget implements ResponseListener{
	int photoNumber = 0;
	String author = null;
	String date = null;
	String caption = null;
	String source = null;
	String []fields = null;	
	int count = 0;
	int index = 0;
	boolean hasImageData = false;
	byte[] imageData = null;
	String fileName = null;
	String text2 = null;
	boolean contentLoaded = false;

	public PhotoMessageView(int id, String caption, GeoPoint msgCoord){
		super(id);
		mode3 = 8; // the kind that ElementLayer.findElementById looks up
		setFont(FontCache.obtain(0, 0, 32));
		setAnchor(9);
		setLabel(caption, 0xff0000, -1, -1, 9);
		setBorder(1, 0xffffff);
		setCoord(msgCoord);
		setSelectable(false);
		setListener(this);
	}

	public void setDetails(int photoNumber, String author, String dateString, String caption, String source,
			String fields, int count, int index) {
		this.photoNumber = photoNumber;
		this.author = author;
		this.date = dateString;
		this.caption = caption;
		this.source = source;
		// Index 0 names the data fetched below and index 2 the file shown in the details dialog,
		// so that branch needs at least three parts.
		this.fields = FileUtil.split(fields, '|');
		this.count = count;
		this.index = index;
		// This flag is what makes onEvent show a dialog instead of requesting content.
		this.contentLoaded = true;

		// Request id 0 is the only id onComplete reacts to.
		ApiService.getStorageData(0L, this.fields[0], 0, this);
	}

	public void setImage(byte[] data, String caption, String text) {
		hasImageData = true;
		imageData = data;
		fileName = caption;
		text2 = text;
		BitmapHolder img = BitmapHolder.decodeBytes(imageData, 0, imageData.length);
		// Images within 80 by 60 keep their size. Otherwise the 4:3 comparison picks the side to
		// fit: 100x200 gives 800 > 300, so width 60*100/200 = 30 at height 60; 200x100 gives 400 <
		// 600, so height 80*100/200 = 40 at width 80.
		if(img.getWidth() > 80 || img.getHeight() > 60) {
			if(img.getHeight() * 4 > img.getWidth() * 3) {
				int w = 60 * img.getWidth() / img.getHeight();
				img = FileUtil.scaleImage(img, w, 60);
			} else {
				int h = 80 * img.getHeight() / img.getWidth();
				img = FileUtil.scaleImage(img, 80, h);
			}
		}
		setIcon(img);
	}

	@Override
	public void onComplete(Request r) {
		// An unsent request or an empty reply leaves the current icon in place; decoding failures
		// are logged, not thrown.
		if((int)r.id == 0 && r.sent) {
			try {
				byte[] data = r.getResponseBytes();
				if(data == null || data.length == 0)
					return;
				setIcon(BitmapHolder.decodeBytes(data, 0, data.length));
				invalidate();
			} catch(Exception ex) {
				GameEngine.logException(ex);
			}
		}
	}

	@Override
	public void onEvent(NamedItem c) {
		// The widget is its own listener, so events from any other item are ignored.
		if(c != this)
			return;
		if(contentLoaded) {
			if(hasImageData) {
				// Each array added to root becomes one entry of the dialog, in the order added.
				JsonItem root = new JsonItem(11, null, null);
				JsonItem item = root.addArray(null);
				item.putString("type", "image");
				item.putBytes("data", imageData);
				item = root.addArray(null);
				item.putString("text", text2);
				item.putString("type", "text");
				item.putLong("lineFeed", 1);
				ChoiceDialog imgd = new ChoiceDialog(fileName, root);
				GameEngine.registerScene(imgd);
			} else {
				JsonItem root = new JsonItem(11, null, null);
				JsonItem item = root.addArray(null);
				item.putString("type", "image");
				item.putString("file", fields[2]);
				item.putLong("lineFeed", 1);
				item = root.addArray(null);
				item.putString("text", caption);
				item.putString("type", "text");
				item.putLong("lineFeed", 1);
				item = root.addArray(null);
				item.putString("type", "text");
				item.putString("text", GameEngine.getLocalizedString(1177)+":"+photoNumber);
				item.putLong("lineFeed", 1);				

				
				item = root.addArray(null);
				item.putString("type", "text");
				// Keeps only the first ten characters of the date, so the stored date string must
				// be at least that long.
				item.putString("text", GameEngine.getLocalizedString(1178)+":"+date.substring(0,10));
				item.putLong("lineFeed", 1);				

				// The section is named "comments" so that CommentsScene.onRefresh can reload it;
				// its content is fetched through poi.getPhotoComments with this widget's id.
				item = root.addArray("comments");
				item.putString("type", "text");
				JsonItem netfile = item.addArray("netfile");
				netfile.putString("rs", "poi.getPhotoComments");
				netfile.putLong("id", getId());
				item.putLong("lineFeed", 1);
				String title = getText();
				// An empty or missing label falls back to a localized default title.
				if(title == null || title.equals(""))
					title = GameEngine.getLocalizedString(51);

				class CommentsScene extends ChoiceDialog implements RefreshListener{

					MenuItem refreshItem;
					int pageCode;

					CommentsScene(String title, JsonItem root, int poiId) {
						super(title, root);
						refreshItem = new MenuItem(GameEngine.getLocalizedString(50));
						// Packs the photo id with a low byte of 4, e.g. id 7 gives 7*256+4 = 1796,
						// which is handed to SubmitPage.
						pageCode = poiId * 256 + 4;
						addChoice(refreshItem);
					}
					@Override
					public void onRefresh(){
						reloadSection("comments");
					}
					@Override
					public void onEvent(NamedItem c){
						if(c == refreshItem){
							// If the engine is not ready, the current input state's message is
							// shown instead of opening the submit page.
							if(GameEngine.checkReady())
								GameEngine.registerScene(new SubmitPage(this, pageCode, this));
							else
								FileUtil.showError(GameEngine.inputState.getMessage());
							return;
						} 
						// Every choice other than refresh keeps the base dialog's handling.
						super.onEvent(c);
					}
				}
				// The title carries the count in parentheses, e.g. "Bridge (3)".
				CommentsScene scene = new CommentsScene(title+" ("+count+')', root, (int)getId());
				GameEngine.registerScene(scene);				
			}
		} else {
			GameEngine.getNetworkManager().loadContent(this);
		}
	}

}
