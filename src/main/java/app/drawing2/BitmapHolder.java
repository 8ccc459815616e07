/*
 * Wraps an Android Bitmap with optional lazy reloading and a list of Destroyable objects whose
 * lifetime is tied to it. Holders built from a BitmapLoader are registered by weak reference in a
 * shared static list. recycleAll() can then free their pixels, and ensureLoaded() later rebuilds
 * them through the loader. The static factories decode or create bitmaps and wrap them without
 * registering them. The size and pixel accessors go through ensureLoaded(), and return 0 or do
 * nothing once recycle() has marked the holder recycled. replaceColorKey rewrites the pixels
 * according to color-key tables and a global alpha.
 */
package app.drawing2;

import app.catalog.Destroyable;
import app.util.FileUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class BitmapHolder
{
	/**
	 * Every access locks on the list itself, so holders can be created, recycled or recycled all
	 * at once from different threads. Weak references let a listed holder still be garbage
	 * collected; recycleAll() and recycle() prune the cleared entries.
	 */
	static LinkedList<WeakReference<BitmapHolder>> bitmapRefs = new LinkedList<WeakReference<BitmapHolder>>();
	/**
	 * Rebuilds the bitmap after recycleAll() has cleared it. recycle() sets it to null, after
	 * which no reload happens.
	 */
	BitmapLoader loader = null;
	private Bitmap bitmap = null;
	/**
	 * Set only by recycle(). Once true, ensureLoaded() never reloads and the size queries return
	 * 0.
	 */
	boolean recycled = false;
	/**
	 * Created lazily on the first addDisposable; null means nothing is registered.
	 */
	ArrayList<Destroyable> disposables = null;

	public interface BitmapLoader
	{
		BitmapHolder load();
	}

	public interface Loader extends BitmapLoader
	{
	}

	/**
	 * Not added to bitmapRefs, so recycleAll() never frees bitmaps wrapped this way.
	 */
	public BitmapHolder(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * Starts with no bitmap; the first accessor that calls ensureLoaded() invokes the loader.
	 */
	public BitmapHolder(BitmapLoader loader)
	{
		//keep a weak reference so that recycleAll() can release the bitmap; it is reloaded on demand
		synchronized(bitmapRefs)
		{
			bitmapRefs.add(new WeakReference<BitmapHolder>(this));
		}
		this.loader = loader;
	}

	public static BitmapHolder createBitmap(int width, int height)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return new BitmapHolder(b);
	}

	public static BitmapHolder decodeStream(InputStream is)
	{
		Bitmap b = BitmapFactory.decodeStream(is);
		// decodeStream yields null when the data cannot be decoded, and that null is passed on
		// instead of an empty holder.
		return b == null ? null : new BitmapHolder(b);
	}

	public static BitmapHolder fromAsset(String name)
	{
		return loadAsset(name, false);
	}

	/**
	 * compressed is passed to FileUtil.readAsset unchanged. Any exception while reading or
	 * decoding is printed and becomes a null result, the same as undecodable data.
	 */
	public static BitmapHolder loadAsset(String name, boolean compressed)
	{
		try
		{
			byte[] buffer = FileUtil.readAsset(name, compressed);
			InputStream is = new ByteArrayInputStream(buffer);
			BitmapHolder ret = BitmapHolder.decodeStream(is);
			is.close();
			return ret;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static BitmapHolder decodeBytes(byte[] buffer, int offset, int length)
	{
		Bitmap b = BitmapFactory.decodeByteArray(buffer, offset, length);
		return b == null ? null : new BitmapHolder(b);
	}

	public static BitmapHolder decodeSampled(byte[] buffer, int offset, int length, int sampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize subsamples while decoding; e.g. 4 gives a quarter of the width and height,
		// so 1/16 of the pixels.
		options.inSampleSize = sampleSize;
		Bitmap b = BitmapFactory.decodeByteArray(buffer, offset, length, options);
		return b == null ? null : new BitmapHolder(b);
	}

	public static BitmapHolder decodeScaled(byte[] buffer, int offset, int length, int imageSize, int scaleWidth)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap b = null;

		// Passing -1 for either size skips scaling and decodes at the native size.
		if(imageSize != -1 && scaleWidth != -1)
		{
			// The first pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(buffer, offset, length, options);
			int w = options.outWidth;
			int h = options.outHeight;

			if(w == imageSize && h == imageSize)
			{
				//the image already has the requested size, decode it as is
				b = BitmapFactory.decodeByteArray(buffer, offset, length);

			}
			else
			{
				//otherwise decode with the requested width
				options.inJustDecodeBounds = false;
				options.inScaled = true;
				// Decoding scales by inTargetDensity / inDensity. Setting them to the wanted width
				// and the native width gives an image scaleWidth pixels wide, with the height
				// following the same ratio; e.g. w=200 and scaleWidth=100 halve both sides.
				options.inDensity = w;
				options.inTargetDensity = scaleWidth;
				b = BitmapFactory.decodeByteArray(buffer, offset, length, options);
			}
		}
		else
		{
			b = BitmapFactory.decodeByteArray(buffer, offset, length);
		}

		return b == null ? null : new BitmapHolder(b);
	}

	public static BitmapHolder fromPixels(int[] argb, int width, int height, boolean withAlpha)
	{
		return new BitmapHolder(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}

	public static BitmapHolder createEmpty(int width, int height)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return new BitmapHolder(b);
	}

	private boolean isRecycled()
	{
		return recycled;
	}

	public static void recycleAll()
	{
		//recycle the bitmaps of all loader-backed holders and drop collected entries
		synchronized(bitmapRefs)
		{
			for(Iterator<WeakReference<BitmapHolder>> it = bitmapRefs.iterator(); it.hasNext(); )
			{
				WeakReference<BitmapHolder> ref = it.next();
				BitmapHolder bmp = ref.get();
				if(bmp != null)
				{
					if(bmp.bitmap != null)
					{
						bmp.bitmap.recycle();
						// Nulling the field without setting recycled is what lets ensureLoaded()
						// rebuild this holder later from its loader.
						bmp.bitmap = null;
					}
				}
				else if(bmp == null)
				{
					// The referent was collected. Removing through the iterator avoids a
					// ConcurrentModificationException during the loop.
					it.remove();
				}
			}
		}
	}

	/**
	 * Replaces an immutable bitmap, such as one decoded by BitmapFactory, with a mutable ARGB_8888
	 * copy, which a Canvas needs to draw into. The original is recycled right after copying. The
	 * field is read directly, so the bitmap must already be loaded.
	 */
	public void makeMutable()
	{
		if(!bitmap.isMutable())
		{
			Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			bitmap = newBitmap;
		}
	}

	public void addDisposable(Destroyable disposable)
	{
		if(disposables == null)
		{
			disposables = new ArrayList<Destroyable>();
		}

		// contains uses equals, so registering the same object twice still destroys it only once.
		if(!disposables.contains(disposable))
		{
			disposables.add(disposable);
		}
	}

	/**
	 * Destroys every registered object in insertion order and forgets them; the bitmap is left
	 * untouched.
	 */
	public void releaseDisposables()
	{
		if(disposables != null)
		{
			for(Destroyable disp : disposables)
			{
				disp.destroy();
			}
			disposables.clear();
			disposables = null;
		}
	}

	@Override
	public BitmapHolder clone()
	{
		// Copies only the currently loaded pixels into a new unregistered holder. A holder whose
		// bitmap is not loaded yields null, and the clone gets no loader or disposables.
		if(bitmap != null)
		{
			Bitmap clonedBmp = Bitmap.createBitmap(bitmap);
			return new BitmapHolder(clonedBmp);
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Lets garbage collection of a holder unlist it and free its pixels and disposables.
		recycle();
	}

	public void recycle()
	{
		synchronized(bitmapRefs)
		{
			// Scans from the end so that removing index r does not shift entries not yet visited.
			// It stops at this holder's own entry and prunes cleared entries met on the way.
			for(int r = bitmapRefs.size() - 1; r >= 0; r--)
			{
				WeakReference<BitmapHolder> ref = bitmapRefs.get(r);
				BitmapHolder bmp = ref.get();
				if(bmp == this)
				{
					bitmapRefs.remove(r);
					break;
				}
				else if(bmp == null)
				{
					bitmapRefs.remove(r);
				}
			}
		}

		if(bitmap != null)
		{
			bitmap.recycle();
			bitmap = null;
		}

		if(disposables != null)
		{
			for(Destroyable disp : disposables)
			{
				disp.destroy();
			}
			disposables.clear();
			disposables = null;
		}

		// Dropping the loader together with setting recycled=true makes the release final.
		loader = null;

		//mark as released to allow quick checks
		recycled = true;
	}

	public Bitmap getBitmap()
	{
		ensureLoaded();
		return bitmap;
	}

	public ArrayList<Destroyable> getDisposables()
	{
		return disposables;
	}

	public CanvasPainter getCanvas()
	{
		Canvas canvas = new Canvas(bitmap);
		return new CanvasPainter(canvas);
	}

	public int getHeight()
	{
		if(isRecycled())
		{
			return 0;
		}
		ensureLoaded();
		return bitmap.getHeight();
	}

	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height)
	{
		if(isRecycled())
		{
			return;
		}
		ensureLoaded();
		bitmap.getPixels(pixels, offset, stride, x, y, width, height);
	}

	public int getWidth()
	{
		if(isRecycled())
		{
			return 0;
		}
		ensureLoaded();
		return bitmap.getWidth();
	}

	public void ensureLoaded()
	{
		if(!recycled)
		{
			if(bitmap == null)
			{
				if(loader != null)
				{
					// The loader returns a temporary holder. Its bitmap is taken over and its
					// field nulled, so recycling or finalizing that temporary holder cannot
					// recycle the pixels now owned here.
					BitmapHolder bmp = loader.load();
					bitmap = bmp.bitmap;
					bmp.bitmap = null;
				}
			}
		}
	}

	public void scale(int dstWidth, int dstHeight)
	{
		if(bitmap != null)
		{
			if(dstWidth != bitmap.getWidth() || dstHeight != bitmap.getHeight())
			{
				// createScaledBitmap may hand back the source itself, so the old bitmap is
				// recycled only when a distinct one was created.
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
				if(newBitmap != bitmap)
				{
					bitmap.recycle();
					bitmap = newBitmap;
				}
			}
		}
	}

	public boolean saveJpeg(File file)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				// Quality is 80 on the 0-100 scale. The stream is closed in finally even if
				// compress throws; open or write failures are printed and give false.
				boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				return ok;
			}
			finally
			{
				out.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public void setPixels(int width, int height, int[] platformBmpPixels)
	{
		if(isRecycled())
		{
			return;
		}
		ensureLoaded();
		// The array is read with stride width starting at index 0 and written from the top-left
		// corner, so it must hold at least width*height values.
		bitmap.setPixels(platformBmpPixels, 0, width, 0, 0, width, height);
	}

	public void replaceColorKey(int[] replaceMap,
			int[] replaceRanges,
			int[] replaceRegex,
			int globalAlpha) {

		// Keeps only the top byte of globalAlpha as a 0-255 factor; e.g. 0x80xxxxxx gives 128.
		// Both 0 and 255 mean no alpha change on their own.
		int globalAlphaPlatform = 0x00FFFFFF & (globalAlpha >>> 24);

		//process pixels only when needed
		if(bitmap == null)
		{
			return;
		}

		boolean needProcessing = replaceMap != null || replaceRanges != null || replaceRegex != null || (globalAlphaPlatform != 0 && globalAlphaPlatform != 255);
		if(!needProcessing)
		{
			return;
		}

		// These dimension calls read the bitmap, so they must run before it is recycled below.
		int imageHeight = getHeight();
		int imageWidth = getWidth();

		int[] bmpPixels = new int[imageWidth * imageHeight];
		int[] newBmpPixels = bmpPixels;
		bitmap.getPixels(bmpPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		bitmap.recycle();
		bitmap = null;

		Bitmap newBmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

		//Replace key colors if any is found
		for(int hh = 0; hh < imageHeight; hh++)
		{
			for(int ww = 0; ww < imageWidth; ww++)
			{
				int x = hh * imageWidth + ww;
				// Matching ignores the source alpha; only the RGB bits are compared.
				int pixelColor = 0x00FFFFFF & newBmpPixels[x];

				//Forces replacement color
				boolean replaced = false;
				// Each table is a run of triples: key color, per-channel tolerance, replacement. A
				// pixel matches when it equals the key or, with a nonzero tolerance, when every
				// channel differs by at most the tolerance; e.g. key 0xFF0000 with tolerance 10
				// matches 0xF50005. The first matching triple wins. replaceRanges is consulted
				// only when replaceMap is null.
				if(replaceMap != null)
				{
					for (int c = 0; c < replaceMap.length; c += 3) {
						int clr = replaceMap[c];
						int delta = replaceMap[c + 1];

						if (pixelColor == clr
								|| (delta != 0
								&& ((Math.abs((pixelColor & 0xFF) - (clr & 0xFF)) <= delta)
								&& (Math.abs((pixelColor >> 8 & 0xFF) - (clr >> 8 & 0xFF)) <= delta)
								&& (Math.abs((pixelColor >> 16 & 0xFF) - (clr >> 16 & 0xFF)) <= delta)))) {
							c += 2;
							// The replacement is ORed onto the pixel's RGB, so it also supplies
							// the alpha byte.
							newBmpPixels[x] = pixelColor | replaceMap[c];
							replaced = true;
							break;
						}
					}
				}
				else if(replaceRanges != null)
				{
					for (int c = 0; c < replaceRanges.length; c += 3)
					{
						int rangeStart = replaceRanges[c];
						int rangeDelta = replaceRanges[c + 1];

						if (pixelColor == rangeStart
								|| (rangeDelta != 0
								&& ((Math.abs((pixelColor & 0xFF) - (rangeStart & 0xFF)) <= rangeDelta)
								&& (Math.abs((pixelColor >> 8 & 0xFF) - (rangeStart >> 8 & 0xFF)) <= rangeDelta)
								&& (Math.abs((pixelColor >> 16 & 0xFF) - (rangeStart >> 16 & 0xFF)) <= rangeDelta)))) {
							c += 2;
							newBmpPixels[x] = pixelColor | replaceRanges[c];
							replaced = true;
							break;
						}
					}
				}

				// Checked independently of the two tables above, so a match here overrides their
				// result.
				if(replaceRegex != null)
				{
					//Replace the whole pixel, including alpha
					for (int p = 0; p < replaceRegex.length; p += 3)
					{
						int regexColor = replaceRegex[p];
						int delta = replaceRegex[p + 1];

						if (pixelColor == regexColor
								|| (delta != 0
								&& ((Math.abs((pixelColor & 0xFF) - (regexColor & 0xFF)) <= delta)
								&& (Math.abs((pixelColor >> 8 & 0xFF) - (regexColor >> 8 & 0xFF)) <= delta)
								&& (Math.abs((pixelColor >> 16 & 0xFF) - (regexColor >> 16 & 0xFF)) <= delta))))
						{
							newBmpPixels[x] = replaceRegex[p + 2];
							replaced = true;
							break;
						}
					}
				}

				//Apply the global alpha
				//Alpha can be forced only for pixels that do not have a replacement color!
				if(!replaced && globalAlphaPlatform != 0)
				{
					int localAlpha = newBmpPixels[x] >>> 24;
					// Scales the pixel's own alpha; e.g. with factor 128, alpha 255 becomes 128
					// and alpha 64 becomes 32.
					int localAlphaPartial = localAlpha * globalAlphaPlatform / 255; //[0-255]
					newBmpPixels[x] = (localAlphaPartial << 24) | pixelColor;
				}
			}
		}

		newBmp.setPixels(newBmpPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		// The processed pixels live in a fresh mutable ARGB_8888 bitmap that takes the place of
		// the recycled one.
		bitmap = newBmp;
	}

	public static BitmapHolder load(String name)
	{
		return fromAsset(name);
	}

	public static BitmapHolder loadLocal(String name, boolean compressed)
	{
		return loadAsset(name, compressed);
	}

	public static BitmapHolder create(int width, int height)
	{
		return createBitmap(width, height);
	}

	public static BitmapHolder createFromPixels(int[] argb, int width, int height, boolean withAlpha)
	{
		return fromPixels(argb, width, height, withAlpha);
	}

	public CanvasPainter getPainter()
	{
		return getCanvas();
	}

	public void getRGB(int[] pixels, int offset, int stride, int x, int y, int width, int height)
	{
		getPixels(pixels, offset, stride, x, y, width, height);
	}

	public void applyTint(int[] replaceMap, int[] replaceRanges, int[] replaceRegex, int globalAlpha)
	{
		replaceColorKey(replaceMap, replaceRanges, replaceRegex, globalAlpha);
	}
}
