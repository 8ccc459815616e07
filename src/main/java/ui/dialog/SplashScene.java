/*
 * Runs the startup splash: it shows an ad image or a default image with a progress bar, requires a
 * one-time agreement, and waits on a background VersionChecker before handing over to login.
 * recordTouchTime drives the flow. Once the user has agreed, it starts the checker a single time,
 * sets ready when the check settles or 15 seconds pass, and then calls checkVersion. checkVersion
 * waits for the GPS map scan, dismisses the splash and acts on the status that the checker thread
 * writes. updateHandled keeps login from being pushed more than once.
 */
package ui.dialog;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.chat2.AlertCallback;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.json.Request;
import app.json.ResponseListener;
import app.login.LoginHandler;
import app.map2.GpsPathScanner;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.ui2.PanelView;
import app.ui2.ThemeConfig;
import app.ui3.Dismissable;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.IniFile;
import app.util.Pair;
import app.util.RecordStore;
import license.LicenseManager;

import java.util.Vector;

public class SplashScene extends PanelView implements Dismissable {
	/**
	 * Name returned with the ad image; it is null when the default image is shown, which lets
	 * recordTouchTime skip the 5 second minimum for ads.
	 */
	String imageName = null;
	/**
	 * Reference time for the 5 and 15 second limits and for the progress bar; it is reset while
	 * the agreement is pending and by restartCheck.
	 */
	long startTime = GameEngine.startTime;
	BitmapHolder image = null;
	boolean agreed = false;
	boolean updateHandled = false;
	VersionChecker versionChecker = new VersionChecker(this);
	/**
	 * Ensures the GPS map scan is started only once across repeated checkVersion calls.
	 */
	boolean needsLoader = true;
	GpsPathScanner loader = null;
	/**
	 * Set from the constructor argument and cleared when the checker thread starts, so the thread
	 * is started at most once here.
	 */
	boolean checkPending = true;
	boolean ready = false;

	@Override
	public boolean isDismissable() {
		return true;
	}

	/**
	 * A zero value in the setting that onConfirm writes means the agreement was never accepted, so
	 * the dialog is shown; otherwise the splash proceeds at once.
	 */
	@Override
	public void applyDocks() {
		if(GameEngine.getLongSetting("", 0L) == 0L) {
			GameEngine.inForeground = true;
			this.showAgreement();
		} else {
			this.agreed = true;
			GameEngine.gameView.refresh();
		}

		super.applyDocks();
	}

	/**
	 * Defaults SKIN_TYPE to 1 when it is unset, then loads the ad or default image. With
	 * checkVersion false, the checker is marked done and never started, so recordTouchTime does
	 * not wait for it. Any exception is logged, and the fields keep their initial values.
	 */
	public SplashScene(boolean checkVersion) {
		this.visible = false;

		try {
			if(ConfigStore.getInt("SKIN_TYPE", -1) == -1) {
				GameEngine.applySetting("SKIN_TYPE", 1);
			}

			Pair adConfig = this.loadAdConfig();
			this.image = (BitmapHolder)adConfig.first;
			this.imageName = (String)adConfig.second;
			this.checkPending = checkVersion;
			if(!checkVersion) {
				this.versionChecker.done = true;
			}
		} catch (Exception e) {
			GameEngine.logError(-1073, e);
		}

	}

	/**
	 * Centres the image horizontally within the top three quarters of the panel, clamped to the
	 * top edge: a height of 800 and an image 400 high give (600 - 400) / 2 = 100.
	 * GameEngine.startTime serves as the current time here.
	 */
	@Override
	public void drawBackground(CanvasPainter painter) {
		long now = GameEngine.startTime;
		ThemeConfig skin = GameEngine.skin;
		int bgColor;
		if(skin != null) {
			bgColor = skin.flashBgColor;
			int fontColor = skin.flashFontColor;
		} else {
			bgColor = 16777215;
		}

		painter.setFillColor(bgColor);
		int width = this.getWidth();
		int height = this.getHeight();
		painter.fillRect(0, 0, width, height);
		if(this.image != null) {
			int top = (this.getHeight() * 3 / 4 - this.image.getHeight()) / 2;
			int imageTop = top >= 0 ? top : 0;
			this.image.getHeight();
			FileUtil.drawBitmap(painter, this.image, (this.getWidth() - this.image.getWidth()) / 2, imageTop, 20);
		}

		int elapsed = (int)(now - this.startTime) / 1000;
		int areaWidth = this.getWidth();
		int barHeight = GameEngine.lineHeight * 2;
		int barY = this.getHeight() - GameEngine.lineHeight * 16;
		int barX = areaWidth / 6;
		painter.setFillColor(16777215);
		int barWidth = areaWidth - barX * 2;
		painter.strokeRect(barX, barY, barWidth, barHeight + 1);
		painter.setFillColor(16777215);
		// the progress bar fills up over 15 seconds
		int progress = elapsed * barWidth / 15;
		// A bar 400 wide at 6 seconds fills 6 * 400 / 15 = 160 pixels; from 15 seconds on it stays
		// full.
		painter.fillRect(barX + 1, barY + 1, progress <= barWidth ? progress : barWidth, barHeight);
		painter.setTextStyle(FontCache.getDefault());
		painter.setFillColor(16777215);
		// The seconds counter is drawn only after 60 seconds; before that the text is empty.
		int seconds = (int)((now - this.startTime) / 1000L);
		PathDrawer.drawPlainText(painter, "" + (seconds > 60 ? " " + seconds : ""), -2139062144, 16777215, GameEngine.lineHeight / 4 + 1, areaWidth / 2, barY - barHeight * 3, 17);
	}

	@Override
	public void recordTouchTime() {
		this.invalidate();
		// Resetting startTime while the agreement is unanswered keeps the timers from running
		// during the dialog.
		if(!this.agreed) {
			this.startTime = GameEngine.startTime;
			return;
		}

		if(this.checkPending) {
			this.checkPending = false;
			this.versionChecker.start();
		}

		// Once ready, an ad stays up for at least 5 seconds, while the default image (null name)
		// moves on immediately.
		if(this.ready && (this.imageName == null || GameEngine.startTime - this.startTime > 5000L)) {
			this.checkVersion();
		}

		// Within 15 seconds, an unfinished check holds back readiness until it reports some
		// status. After 15 seconds, or once the check is done, the splash is marked ready
		// regardless.
		if(GameEngine.startTime - this.startTime <= 15000L) {
			VersionChecker checker = this.versionChecker;
			if(!checker.done) {
				if(checker.status == null) {
					return;
				}

				super.recordTouchTime();
				if(!this.updateHandled) {
					this.markReady();
				}

				return;
			}
		}

		this.markReady();
	}

	/**
	 * Called on every tick; it returns early until the GPS scan finds a map, so the splash stays
	 * up during the scan.
	 */
	void checkVersion() {
		try {
			if(this.needsLoader) {
				this.needsLoader = false;
				(this.loader = new GpsPathScanner()).scanForGpsMaps();
			}

			GpsPathScanner scanner = this.loader;
			if(scanner != null && !scanner.mapFound) {
				return;
			}

			GameEngine.displayView.showMenu();
			if(this.getRootView() != null) {
				this.dismiss();
			}

			String status = this.versionChecker.status;
			if(status == null) {
				GameEngine.logTrace("Check Version failed");
			} else if(status.equals(this.versionChecker.statusOk)) {
				// updateHandled ensures the login scene and the ad update start only once, even
				// though this method runs repeatedly.
				if(!this.updateHandled) {
					this.updateHandled = true;
					LoginHandler.pushLoginScene(null, null, true);
					new AdConfigUpdater().start();
				}
			} else if(this.versionChecker.status.equals(this.versionChecker.statusWarn)) {
				// The warning dialog times out after 30000 ms. Only a result of 1 with an apkUrl
				// starts a download into a new temp file named by the current milliseconds, which
				// is truncated if it already holds data.
				if(1 == ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), this.versionChecker.message, 1, 30000) && this.versionChecker.apkUrl != null) {
					RecordStore storage = GameEngine.getLocalStorage();
					storage.openWritable("temp/" + String.valueOf(System.currentTimeMillis()) + ".apk");
					if(storage.getFilePointer() > 0L) {
						storage.truncate(0L);
					}

					GameEngine.showMessage(GameEngine.getLocalizedString(1037));
					ApiService.sendWithHandler(0L, this.versionChecker.apkUrl, storage, new ResponseListener() {
						@Override
						public void onComplete(Request request) {
							// On success, the handler's file name is read and the file is closed
							// before activation and install; on failure only a message is shown.
							if(request.sent) {
								try {
									String name = request.handler.getName();
									request.handler.close();
									LicenseManager.activate(null);
									GameEngine.midlet.install("apk:" + name);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								GameEngine.showMessage(GameEngine.getLocalizedString(1038));
							}
						}
					});
				}

				// The login scene is pushed whether or not the update was accepted.
				if(!this.updateHandled) {
					this.updateHandled = true;
					LoginHandler.pushLoginScene(null, null, true);
				}
			} else if(this.versionChecker.status.equals(this.versionChecker.statusError)) {
				// An error status shows the message, installs from apkUrl if one is given, and
				// then stops the engine with code -5.
				ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), this.versionChecker.message, 1, 30000);
				if(this.versionChecker.apkUrl != null) {
					GameEngine.midlet.install(this.versionChecker.apkUrl);
				}

				GameEngine.stopEngine(-5);
			} else if(this.versionChecker.status.equals(this.versionChecker.statusUnknown)) {
				// nothing to do for an unknown status
			}
		} catch (Exception e) {
			GameEngine.logError(-1074, e);
		}

	}

	@Override
	public void cancel() {
	}

	/**
	 * Releases the ad image by name from the game view on each call before delegating.
	 */
	@Override
	public boolean isOutside(int x, int y) {
		String name = this.imageName;
		if(name != null) {
			GameEngine.gameView.releaseImage(name);
		}

		return super.isOutside(x, y);
	}

	/**
	 * Recycles the bitmap and drops the reference, so drawBackground skips the image afterwards.
	 */
	@Override
	public void destroy() {
		BitmapHolder bitmap = this.image;
		if(bitmap != null) {
			bitmap.recycle();
			this.image = null;
		}

		super.destroy();
	}

	@Override
	public int getIdleTime() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Builds the dialog body as JSON-like text with runs named 'service' and 'policy'; the items
	 * vector pairs each name with a NamedItem whose listener requests the matching document.
	 */
	void showAgreement() {
		String text = "[{'type':'text','font_size':0,'line_feed':'1','text':'" + SentenceBundle.formatById(6) + "'},{'name':'service','type':'text','font_size':0,'line_feed':'0','text':'" + GameEngine.getLocalizedString(1300) + "','color':'128'},{'name':'policy','font_size':0,'type':'text','line_feed':'1','text':'" + GameEngine.getLocalizedString(1301) + "','color':'128'}]";
		NamedItem serviceItem = new NamedItem();
		serviceItem.setListener(new Listener() {
			@Override
			public void onEvent(NamedItem ui) {
				try {
					ApiService.getAgreement(0L, FileUtil.readText(GameEngine.getLocalizedString(127), -1, false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		NamedItem policyItem = new NamedItem();
		policyItem.setListener(new Listener() {
			@Override
			public void onEvent(NamedItem ui) {
				try {
					ApiService.getPrivacy(0L, FileUtil.readText(GameEngine.getLocalizedString(128), -1, false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		Vector items = new Vector();
		items.add("service");
		items.add(serviceItem);
		items.add("policy");
		items.add(policyItem);
		AlertCallback callback = new AlertCallback() {
			@Override
			public void onShow() {
			}

			@Override
			public void onConfirm() {
				// Marks agreement, stores the acceptance time in seconds in the setting that
				// applyDocks checks, and refreshes the view.
				SplashScene.this.agreed = true;
				GameEngine.lastTouchTime = System.currentTimeMillis();
				GameEngine.saveLongSetting("", System.currentTimeMillis() / 1000L);
				GameEngine.gameView.refresh();
			}

			@Override
			public void onCancel() {
				// Declining stops the engine with code -4.
				GameEngine.stopEngine(-4);
			}
		};
		ProgressDialog.createFullDialog(null, GameEngine.getLocalizedString(129), text, 0, -1, callback, null, true, GameEngine.getLocalizedString(1035), GameEngine.getLocalizedString(1036), items, false);
	}

	/**
	 * Uses an ad only while play_times is positive. current_index is advanced and saved before the
	 * image is decoded. Returns the bitmap with its name, or the default image with a null name.
	 */
	Pair loadAdConfig() {
		RecordStore storage = GameEngine.getLocalStorage();
		String name;
		BitmapHolder bitmap;
		if(storage.exists("ad/conf.ini")) {
			IniFile ini = new IniFile("ad/conf.ini", false);
			int playTimes = ini.getNumber("default", "play_times", 0);
			if(playTimes > 0) {
				int index = ini.getNumber("default", "current_index", 0);
				int imageCount = ini.getNumber("default", "images", 0);
				name = ini.getString("default", "", null);
				String imagePath = "" + index + ".jpg";
				if(storage.exists(imagePath)) {
					// rotate to the next image, counting down a play once all were shown
					if(++index >= imageCount) {
						// With images=3, index 2 and play_times 4, the index reaches 3, so
						// play_times becomes 3 and the index wraps to 0.
						playTimes--;
						ini.putString("default", "play_times", String.valueOf(playTimes));
						index = 0;
					}

					ini.putString("default", "current_index", String.valueOf(index));
					ini.save("ad/conf.ini");
					byte[] bytes = FileUtil.readFile(imagePath);
					bitmap = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
					if(bitmap != null) {
						int screenWidth = GameEngine.getScreenWidth();
						int screenHeight = GameEngine.getScreenHeight();
						int imageWidth = bitmap.getWidth();
						int imageHeight = bitmap.getHeight();
						// Fits the image inside the screen by cross-multiplying, keeping its
						// aspect ratio: a 600x400 image on a 480x800 screen gives 480000 > 192000,
						// so the height becomes 192000 / 600 = 320 and the target is 480x320.
						int widthScaled = imageWidth * screenHeight;
						int heightScaled = imageHeight * screenWidth;
						if(widthScaled > heightScaled) {
							screenHeight = heightScaled / imageWidth;
						} else {
							screenWidth = widthScaled / imageHeight;
						}

						bitmap = FileUtil.scaleBitmap(bitmap, screenWidth, screenHeight);
					}
				} else {
					bitmap = null;
				}
			} else {
				bitmap = null;
				name = null;
			}
		} else {
			bitmap = null;
			name = null;
		}

		if(bitmap == null) {
			return new Pair(this.loadDefaultImage(), null);
		}
		return new Pair(bitmap, name);
	}

	/**
	 * With a skin, scales the resource to cover the screen: 600x400 on 480x800 gives 192000 <
	 * 480000, so the width becomes 600*800/400 = 1200 and the target is 1200x800. Otherwise, or on
	 * failure, it tries the asset and then res/logo.png.
	 */
	BitmapHolder loadDefaultImage() {
		BitmapHolder bitmap;
		if(GameEngine.skin != null) {
			bitmap = GameEngine.loadImage("/res/graze.jpg");
			if(bitmap != null) {
				int width = GameEngine.getScreenWidth();
				int height = GameEngine.getScreenHeight();
				if(bitmap.getHeight() * width < bitmap.getWidth() * height) {
					width = bitmap.getWidth() * height / bitmap.getHeight();
				} else {
					height = bitmap.getHeight() * width / bitmap.getWidth();
				}

				bitmap = FileUtil.scaleBitmap(bitmap, width, height);
			}
		} else {
			bitmap = null;
		}

		if(bitmap == null) {
			try {
				bitmap = BitmapHolder.fromAsset("/res/graze.jpg");
			} catch (Exception e) {
				// fall back to the bundled logo below
			}

			if(bitmap == null) {
				byte[] bytes = FileUtil.readFile("res/logo.png");
				bitmap = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
			}
		}

		return bitmap;
	}

	/**
	 * A Thread can be started only once, so a new VersionChecker replaces the old one; the timer
	 * and updateHandled are reset so the new check gets its own 15 seconds.
	 */
	void restartCheck() {
		this.startTime = GameEngine.startTime;
		this.updateHandled = false;
		(this.versionChecker = new VersionChecker(this)).start();
	}

	void markReady() {
		this.ready = true;
	}

	/**
	 * Only resets the API server host and does not start a new check.
	 */
	public void retryVersionCheck() {
		this.versionChecker.resetServerHost();
	}
}
