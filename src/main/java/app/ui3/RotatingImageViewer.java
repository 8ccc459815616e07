/*
 * Shows one photo at a time from a comma-separated list of names, each optionally followed by a
 * colon and a rotation in degrees. setPhotoList parses the list into the parallel names and
 * rotations arrays. showCurrentPhoto loads the selected name from the resource cache, or downloads
 * it, and hands the bitmap to setImage. drawBackground scales the bitmap to fit viewBounds,
 * turning it when a rotation is set. Left and right keys or taps on the arrows move currentIndex;
 * the rotate button adds 90 degrees. The held bitmap is recycled whenever it is replaced and on
 * onDestroyed.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.ui2.Button2;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.KeyMapConfig;
import java.util.Vector;

public class RotatingImageViewer extends ItemListView
{
	/**
	 * -1 means no list is loaded; otherwise it indexes both names and rotations.
	 */
	int currentIndex = -1;

	int mode5 = 0;

	Dismissable owner = null;

	BitmapHolder image = null;

	String[] names = null;

	MenuItem helpButton = new MenuItem(GameEngine.getLocalizedString(848));

	MenuItem infoButton = new MenuItem(GameEngine.getLocalizedString(849));

	MenuItem closeButton = new MenuItem(GameEngine.getLocalizedString(263));

	Button2 rotateButton = null;

	IntRect leftArrowRect = null;

	IntRect rightArrowRect = null;

	BitmapHolder leftArrowImage = null;

	BitmapHolder rightArrowImage = null;

	boolean loadFailed = false;

	boolean showControls;

	/**
	 * Kept so that a list parsed later opens at this name instead of the first one.
	 */
	String initialName = null;

	String photoList;
	
	int[] rotations = null;
	
	public RotatingImageViewer(String title, String list, boolean showControls3)
	{
		super("");

		mode = 1;
		showControls = showControls3;
		photoList = list;
		
		// The help and info options appear only when showControls3 is false.
		if (!showControls3)
		{
			addOption(helpButton);
			addOption(infoButton);
		}

		addOption(closeButton);

		leftDockShown = false;

		draggable = false;

		leftArrowImage = GameEngine.getCachedImage("/res/left.png");
		rightArrowImage = GameEngine.getCachedImage("/res/right.png");

		// Only sized here; setBounds positions these rectangles beside the view's vertical centre.
		leftArrowRect = new IntRect(0, 0, leftArrowImage.getWidth(), leftArrowImage.getHeight());
		rightArrowRect = new IntRect(0, 0, rightArrowImage.getWidth(), rightArrowImage.getHeight());

		rotateButton = new Button2(-1L);
		BitmapHolder rotateImage = GameEngine.loadImage("/res/images/buttons/rotation.png");
		rotateButton.setImage(FileUtil.scaleImage(rotateImage, GameEngine.lineHeight * 6, GameEngine.lineHeight * 6));
		rotateButton.setAlignment(2);
		rotateButton.setActive(true);
		rotateButton.modal = true;
		
		attachView(rotateButton, false);
	}

	@Override
	public boolean isDismissable()
	{
		return true;
	}

	@Override
	public void onDestroyed()
	{
		if (image != null)
		{
			image.recycle();
			image = null;
		}

		super.onDestroyed();
	}

	@Override
	public void applyDocks()
	{
		super.applyDocks();
		
		// Each call reparses the stored list, which resets currentIndex to 0 or to initialName's
		// position and reloads the photo.
		if (photoList != null && !photoList.equals(""))
		{
			setPhotoList(photoList);
		}
	}
	
	@Override
	public void drawBackground(CanvasPainter c)
	{
		super.drawBackground(c);
		{
			c.saveCanvas();

			c.setFillColor(0x000000);

			final int SCROLL_WIDTH = 4;

			// Clips SCROLL_WIDTH/2 pixels off each side of the view.
			c.clipRect(viewBounds.x + SCROLL_WIDTH / 2, viewBounds.y, viewBounds.width - SCROLL_WIDTH, viewBounds.height);

			c.fillRect(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height);

			c.setFillColor(0x808080);
			c.drawLine(viewBounds.x + 2, viewBounds.y, viewBounds.x + viewBounds.width - SCROLL_WIDTH / 2, viewBounds.y);

			if (image != null)
			{
				int w = image.getWidth();
				int h = image.getHeight();

				int viewWidth = viewBounds.width;
				int viewHeight = viewBounds.height;

				// Fits the image inside viewBounds by comparing aspect ratios through
				// cross-multiplication. Example: a 400x200 image in a 300x300 area gives 300x150.
				if (w * viewHeight > h * viewWidth)
				{
					h = h * viewWidth / w;
					w = viewWidth;
				}
				else
				{
					w = w * viewHeight / h;
					h = viewHeight;
				}

				// 180 degrees reuses the fitted size. 90 and 270 refit with width and height
				// swapped: a 400x200 image in a 300x200 view gives w 200 and h 100, which is 100
				// wide by 200 tall once turned.
				if ((rotations[currentIndex]) != 0)
				{
					int cx = 0, cy = 0;
					int px = 0, py = 0;

					if ((rotations[currentIndex]) == 180)
					{
						cx = viewBounds.x + viewBounds.width / 2;
						cy = viewBounds.y + viewBounds.height / 2;

						px = viewBounds.width / 2;
						py = viewBounds.height / 2;
					}
					else
					{
						w = image.getWidth();
						h = image.getHeight();

						viewWidth = viewBounds.width;
						viewHeight = viewBounds.height;

						if (h * viewHeight > w * viewWidth)
						{
							w = w * viewWidth / h;
							h = viewWidth;
						}
						else
						{
							h = h * viewHeight / w;
							w = viewHeight;
						}

						cx = viewBounds.x + viewWidth / 2;
						cy = viewBounds.y + viewHeight / 2;

						px = viewWidth / 2;
						py = viewHeight / 2;
					}

					c.drawBitmapRotatedScaled(image, cx, cy, w, h, px, py, rotations[currentIndex], 3);
				}
				else
				{
					c.drawBitmapScaled(image, viewBounds.x + viewBounds.width / 2, viewBounds.y + viewBounds.height / 2, w, h, 3);
				}
			}
			else if (names != null && names.length > 0)
			{
				// The message id depends on whether the last load failed.
				int code = (loadFailed) ? 1603 : 1604;

				c.drawTextAligned(GameEngine.getLocalizedString(code), viewBounds.x + viewBounds.width / 2, viewBounds.y + viewBounds.height / 2, 3);
			}
			else if (names == null || names.length == 0)
			{
				c.drawTextAligned(GameEngine.getLocalizedString(1605), viewBounds.x + viewBounds.width / 2, viewBounds.y + viewBounds.height / 2, 3);
			}

			// Arrows show only when there are at least two names, and the one pointing past the
			// first or last photo is hidden.
			if (names != null && names.length > 1)
			{
				if (currentIndex != 0)
				{
					c.drawBitmap(leftArrowImage, leftArrowRect.x, leftArrowRect.y, 20);
				}
				if (currentIndex != names.length - 1)
				{
					c.drawBitmap(rightArrowImage, rightArrowRect.x, rightArrowRect.y, 20);
				}
			}

			if (currentIndex != -1)
			{
				// One-based counter, for example " 2 / 5 " for the second of five names.
				String caption = " " + (currentIndex + 1) + " / " + names.length + " ";
				FileUtil.drawTextLine(c, caption, viewBounds.x + viewBounds.width, viewBounds.y + viewBounds.height - GameEngine.lineHeight * 6, 24, 0x808080, 0xffffff, -1);
			}

			c.restoreCanvas();
		}
	}

	@Override
	public boolean canClose()
	{
		return true;
	}

	@Override
	public void onHide()
	{
		// Stretches the view area down to the bottom edge of the panel.
		viewBounds.height = bounds.height + bounds.y - viewBounds.y;

		super.onHide();
	}

	BitmapHolder loadPhoto(String fileName)
	{
		BitmapHolder photo = null;

		// Returns null when the cache has no bytes. Any Throwable from a full decode retries with
		// sampling factor 2 and then 4; a failure at 4 propagates.
		byte[] bytes = ResourceCache.loadBytes(fileName, "photos/");

		if (bytes != null && bytes.length > 0)
		{
			try
			{
				photo = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
			}
			catch (Throwable t1)
			{
				try
				{
					photo = BitmapHolder.decodeSampled(bytes, 0, bytes.length, 2);
				}
				catch (Throwable t2)
				{
					photo = BitmapHolder.decodeSampled(bytes, 0, bytes.length, 4);
				}
			}
		}

		return photo;
	}

	void showCurrentPhoto()
	{
		loadFailed = false;

		// The old bitmap is released before loading, so nothing stale stays on screen while a
		// download is pending.
		if (image != null)
		{
			image.recycle();
			image = null;
		}

		if (currentIndex >= 0)
		{
			final String fileName = names[currentIndex];

			BitmapHolder photo = loadPhoto(fileName);

			if (photo == null)
			{
				loadFailed = false;

				// The callback compares fileName with the current name because the user may have
				// moved on before the download finished.
				ResourceCache.download(fileName, new ResourceCallback()
				{
					@Override
					public void onLoaded(String filePath)
					{
						BitmapHolder photo = loadPhoto(filePath);

						if (names == null || !fileName.equals(names[currentIndex]))
						{
							// A stale result is recycled instead of shown.
							if (photo != null)
							{
								photo.recycle();
							}
						}
						else if (photo == null)
						{
							loadFailed = true;
						}
						else
						{
							setImage(photo);
						}
					}

					@Override
					public void onFailed(String path)
					{
						if (names != null && fileName.equals(names[currentIndex]))
						{
							loadFailed = true;
						}
					}
				});
			}
			else
			{
				setImage(photo);
			}
		}
	}

	public void setHelpVisible(boolean visible)
	{
		if (visible)
		{
			addOption(helpButton);
		}
		else
		{
			addOptionAndRefresh(helpButton);
		}
	}

	public void selectName(String name)
	{
		initialName = name;

		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				// Switches and reloads only when the name is found and is not already showing.
				if (names[i].equals(name) && i != currentIndex)
				{
					currentIndex = i;

					showCurrentPhoto();
				}
			}
		}
	}

	void setImage(BitmapHolder newImage)
	{
		// Passing the same bitmap again must not recycle the one that is being kept.
		if (image != null && image != newImage)
		{
			image.recycle();
		}

		image = newImage;

		// Reruns the layout before repainting with the new image.
		onHide();

		invalidate();
	}

	public void setPhotoList(String s)
	{
		if (s != null && !s.equals(""))
		{
			Vector<String> buffer = FileUtil.splitToVector(',', s);

			if (buffer.size() > 0)
			{
				// Starts at the first name; a match with initialName overrides that, and the last
				// match wins. Example: "a.jpg:90,b.jpg" gives names [a.jpg, b.jpg] and rotations
				// [90, 0]. A non-numeric rotation makes Integer.parseInt throw.
				currentIndex = 0;

				names = new String[buffer.size()];
				
				rotations = new int[names.length];

				for (int i = 0; i < buffer.size(); i++)
				{
					String[] segs = FileUtil.splitToArray(buffer.get(i), ':');
					
					names[i] = segs[0];

					if (segs.length > 1)
					{
						rotations[i] = Integer.parseInt(segs[1]);						
					}
					
					if (segs[0].equals(initialName))
					{
						currentIndex = i;
					}
				}

				showCurrentPhoto();
			}
		}
		else
		{
			names = null;
			rotations = null;
			currentIndex = -1;
		}
	}

	@Override
	public void destroy()
	{
		// close() is called only while the viewer is still attached to a root view.
		if (getRootView() != null)
		{
			close();
		}
		
		super.destroy();
	}

	@Override
	public boolean isBeyond(int y, int x)
	{
		return super.isBeyond(y, x);
	}

	@Override
	public boolean isWithin(int x, int y)
	{
		return super.isWithin(x, y);
	}

	@Override
	public int getIdleTime()
	{
		// Integer.MAX_VALUE as the idle time.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public void onEvent(NamedItem item)
	{
		if (item == closeButton)
		{
			dismiss();
		}
		else if (item == helpButton)
		{

		}
		else if (item == infoButton)
		{
			GameEngine.showMessage(GameEngine.getLocalizedString(850));
		}
		else if (item == rotateButton)
		{
			if (currentIndex >= 0)
			{
				// Cycles the current photo through 0, 90, 180 and 270 degrees.
				rotations[currentIndex] += 90;
				rotations[currentIndex] %= 360;
			}
		}
		else
		{
			super.onEvent(item);
		}
	}

	@Override
	public void setBounds(int a, int b, int c, int d)
	{
		super.setBounds(a, b, c, d);

		viewBounds.height = bounds.height + bounds.y - viewBounds.y;

		leftArrowRect.setPosition(viewBounds.x + GameEngine.lineHeight, viewBounds.y + viewBounds.height / 2 - leftArrowRect.height / 2);
		rightArrowRect.setPosition(viewBounds.x + viewBounds.width - GameEngine.lineHeight - rightArrowRect.width, viewBounds.y + viewBounds.height / 2 - rightArrowRect.height / 2);

		rotateButton.setOrigin(viewBounds.x + viewBounds.width - (GameEngine.lineHeight * 2), viewBounds.y + (GameEngine.lineHeight * 2));
	}

	@Override
	public boolean isEnabledIndex(int key)
	{
		// Menu and enter keys close the viewer, left and right change the photo, and other keys go
		// to the superclass. Every key handled here triggers a repaint and returns true.
		if (key == KeyMapConfig.LEFT_MENU_KEY || key == KeyMapConfig.ENTER_KEY_CODE || key == KeyMapConfig.RIGHT_MENU_KEY)
		{
			close();
		}
		else if (key == KeyMapConfig.LEFT_KEY)
		{
			if (currentIndex > 0 && names.length > 0)
			{
				if (--currentIndex == -1)
				{
					currentIndex = 0;
				}

				showCurrentPhoto();
			}
		}
		else if (key == KeyMapConfig.RIGHT_KEY_CODE)
		{
			// Moves right only while the current photo is not the last.
			if (names != null && names.length > 0 && names.length - 1 != currentIndex)
			{
				if (++currentIndex >= names.length)
				{
					currentIndex = names.length - 1;
				}

				showCurrentPhoto();
			}
		}
		else
		{
			return super.isEnabledIndex(key);
		}

		invalidate();

		return true;
	}

	@Override
	public boolean isRightOf(int x, int y)
	{
		return super.isRightOf(x, y);
	}

	@Override
	public boolean isOutside(int x, int y)
	{
		if (names != null)
		{
			if (names.length > 1)
			{
				// A tap inside a visible arrow acts like the matching left or right key.
				if (currentIndex != 0 && leftArrowRect.containsPoint(x, y))
				{
					isEnabledIndex(KeyMapConfig.LEFT_KEY);
					return true;
				}
				else if (currentIndex != names.length - 1 && rightArrowRect.containsPoint(x, y))
				{
					isEnabledIndex(KeyMapConfig.RIGHT_KEY_CODE);
					return true;
				}
			}
		}

		return super.isOutside(x, y);
	}
}
