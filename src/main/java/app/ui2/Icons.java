/*
 * Holds the shared menu and check-box icons as static BitmapHolders, all created in one static
 * initializer. Each holder gets a loader that loads an image through GameEngine and scales it to a
 * square based on GameEngine.lineHeight. For example, with a lineHeight of 20, the default icon
 * becomes 80×80 and the others 60×60. If building any holder throws, the exception is logged, and
 * every field after it stays null.
 */
package app.ui2;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.util.FileUtil;

/**
 * 图标资源类
 */

public class Icons {
	public static BitmapHolder defaultIcon;
	public static BitmapHolder blankIcon;
	public static BitmapHolder radioCheckedIcon;
	public static BitmapHolder radioUncheckedIcon;
	public static BitmapHolder checkedIcon ;
	public static BitmapHolder uncheckedIcon;

	static {
		try {
			defaultIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {

						@Override
						public BitmapHolder load() {
							// The source path comes from the input state rather than a bundled
							// resource, so the default icon follows whatever that state reports
							// when the loader runs.
							BitmapHolder image = GameEngine.loadImage(GameEngine.inputState
									.getDefaultImagePath());
							// The default icon is four line heights on each side, and the other
							// icons are three.
							int thumbW = GameEngine.lineHeight * 4, thumbH = GameEngine.lineHeight * 4;
							return FileUtil
									.resize(image, thumbW, thumbH);
						}
					});
			blankIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {
						@Override
						public BitmapHolder load() {
							BitmapHolder image = GameEngine
									.loadImage("/res/blank20.png");
							int thumbW = GameEngine.lineHeight * 3, thumbH = GameEngine.lineHeight * 3;
							return FileUtil.resize(image, thumbW,
									thumbH);
						}
					});
			radioCheckedIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {

						@Override
						public BitmapHolder load() {
							BitmapHolder image = GameEngine
									.loadImage("/res/radio_checked.png");
							int thumbW = GameEngine.lineHeight * 3, thumbH = GameEngine.lineHeight * 3;
							return FileUtil.resize(image, thumbW,
									thumbH);
						}
					});
			radioUncheckedIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {

						@Override
						public BitmapHolder load() {
							BitmapHolder image = GameEngine
									.loadImage("/res/radio_unchecked.png");
							int thumbW = GameEngine.lineHeight * 3, thumbH = GameEngine.lineHeight * 3;
							return FileUtil.resize(image, thumbW,
									thumbH);
						}
					});
			checkedIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {

						@Override
						public BitmapHolder load() {
							BitmapHolder image = GameEngine
									.loadImage("/res/checked.png");
							int thumbW = GameEngine.lineHeight * 3, thumbH = GameEngine.lineHeight * 3;
							return FileUtil.resize(image, thumbW,
									thumbH);
						}
					});
			uncheckedIcon = new BitmapHolder(
					new BitmapHolder.BitmapLoader() {

						@Override
						public BitmapHolder load() {
							BitmapHolder image = GameEngine
									.loadImage("/res/unchecked.png");
							int thumbW = GameEngine.lineHeight * 3, thumbH = GameEngine.lineHeight * 3;
							return FileUtil.resize(image, thumbW,
									thumbH);
						}
					});
		} catch (Exception ex) {
			GameEngine.logException(ex);
		}

	}

}
