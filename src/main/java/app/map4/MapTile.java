/*
 * Holds one map tile: a TileImage built from its packed key, an optional bitmap of its own, and a
 * screen position and size. draw prefers the tile's own bitmap, then the loaded TileImage. While
 * data is not ready, draw and drawTo fall back to a quarter of the parent tile or a sixteenth of
 * the grandparent tile, looked up in the shared cache by packed key. lastUsed is stamped on each
 * draw and on each ancestor used as a placeholder. When a listener is given, the TileImage gets
 * this tile as callback, and onComplete passes the key on.
 */
package app.map4;

import app.GameEngine;
import app.catalog.Destroyable;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.poi.SceneItem;
import app.render.TextBatch;
import app.util.IntRect;
import java.util.ArrayList;
import java.util.Hashtable;


public class MapTile implements TileImage.TileCallback {
	/**
	 * When true, the transparent colour fill for state-1 data is skipped in both draw paths.
	 */
	final boolean cached;
	private volatile boolean loading;
	int screenX;
	int screenY;
	/**
	 * Used by draw as the drawn edge length in pixels; bitmaps of any other width are scaled to
	 * zoom by zoom.
	 */
	int zoom;
	boolean visible;
	TileImage data;

	BitmapHolder image;
	volatile boolean ready;
	final IntRect viewport;
	final int tileSize;
	/**
	 * draw writes the current wall-clock time here, while the constructor and ancestor placeholder
	 * use write GameEngine.startTime.
	 */
	public long lastUsed;

	public final SceneItem listener;
	/**
	 * Shared table from packed tile key to tile, searched for parent and grandparent placeholders.
	 */
	Hashtable<Long, MapTile> cache;

	public MapTile(long tileKey, Hashtable<Long, MapTile>  cache
			, final SceneItem listener, int zoom, int tileSize, final IntRect viewport, boolean cached) {

		loading = false;
		this.screenX = 0;
		this.screenY = 0;
		visible = true;
		this.data = null;
		this.image = null;
		this.lastUsed = GameEngine.startTime;

		this.listener = listener;
		this.cache = cache;
		this.zoom = zoom;
		this.tileSize = tileSize;
		this.viewport = viewport;
		this.cached = cached;
		
		data = new TileImage(tileKey);
		// The callback is wired only when a listener exists, so onComplete can only be reached
		// through the TileImage in that case.
		if (listener != null) {
			data.callback = this;
		}
		data.ready = false;
	}

	@Override
	public void onComplete() {

		// Raises the loading flag and reports this tile's key to the listener through
		// setStartTime.
		setLoading(true);
		if (listener != null && data != null) {
			listener.setStartTime(data.tileKey);
		}
	}



	/**
	 * Frees only the tile's own bitmap; the TileImage stays, so the tile can still draw from its
	 * data.
	 */
	public void releaseImage() {
		if (image != null) {
			image.recycle();
			image = null;
		}
	}

	public void dispose() {
		if (image != null) {
			image.recycle();
			image = null;
		}
		if (data != null) {
			data.release();
			data = null;
		}
		// After dispose, getKey returns -1 and isEmpty returns true because data is null.
		ready = false;
	}

	// draws the matching part of a loaded parent (or grandparent) tile as a placeholder
	void drawParent(CanvasPainter g, int bgcolor, boolean solid) {
		TileImage source = null;

		if (bgcolor != -1 && solid) {
			g.setFillColor(bgcolor);
			g.fillRect(screenX, screenY, zoom, zoom);
		}

		if (data == null) {
			return;
		}
		// key layout: level << 40 | col << 20 | row
		long key = data.tileKey;
		long level = (key >> 40);
		long col = (key >> 20) & 0xFFFFFl;
		long row = (key) & 0xFFFFFl;

		// Parent key: level minus one, column and row halved. For example level 5, col 13, row 6
		// gives level 4, col 6, row 3.
		MapTile parentTile = cache.get(
			((level) - 1l) << 40
						|
				((col >> 1) << 20)
				|
				(row >> 1)
				);
		if (parentTile != null) {
			source = parentTile.data;
		}

		int w, gx, gy;

		if (source != null && source.ready) {
			// Keeps the parent's use stamp current while it serves as a placeholder.
			parentTile.lastUsed = GameEngine.startTime;
				BitmapHolder img = source.image;
				// A ready parent without a bitmap ends drawing, leaving only the background fill.
				if (img == null) {
					return;
				}
			w = img.getWidth();
			// Row parity picks the horizontal half and column parity the vertical half, inverted.
			// With w 256, row 6 gives gx 0 and odd col 13 gives gy 0, so the 128 by 128 top-left
			// quarter is stretched to zoom.
			gx = (int) (row) % 2 * w / 2;
			gy = (1 - (int) (col) % 2) * w / 2;
			g.drawBitmapRegion(source.image
					, screenX, screenY, zoom, zoom
					, gx, gy, w / 2, w / 2
					, 20);
		} else {

			// Grandparent fallback: level minus two, column and row divided by four. For row 6 and
			// col 13 with w 256, gx = 2*64 = 128 and gy = (3-1)*64 = 128, a 64 by 64 region.
			MapTile source21 = cache.get(((level) - 2) << 40
					|
					((col >> 2) << 20)
					|
					(row >> 2)
					);
			source = null;
			if (source21 != null) {
				source = source21.data;
			}



			if (source != null && source.ready) {
				source21.lastUsed = GameEngine.startTime;
				BitmapHolder img = source.image;
				if (img == null) {
					return;
				}
				w = img.getWidth();
				gx = (int) (row) % 4 * w / 4;
				gy = (3 - (int) (col) % 4) * w / 4;
				g.drawBitmapRegion(source.image
						, screenX, screenY, zoom, zoom
						, gx, gy, w / 4, w / 4
						, 20);
			}
		}
	}

	public int draw(CanvasPainter g, int bgColor, boolean solid) {
		// An invisible tile draws nothing; every path returns 0.
		if (!visible) {
			return 0;
		}

		try {
		
			lastUsed = System.currentTimeMillis();
			
			if (image != null) {
				if (image.getWidth() != zoom) {
					g.drawBitmapScaled(image, screenX, screenY
							, zoom, zoom, 20);
				
				} else {
					g.drawBitmap(image, screenX, screenY
							, 20);
				}
				// Text batches among the bitmap's disposables are drawn over it in the same
				// rectangle.
				ArrayList<Destroyable> disposes = image.getDisposables();
				if (disposes != null) {
					for (Destroyable x: disposes) {
						if (x instanceof TextBatch) {
							((TextBatch) x).drawItems(g, screenX, screenY, zoom, zoom);
						}
					}
				}
				return 0;
			} else if (data == null || data.state == 0
					|| !data.ready	) {
				drawParent(g, bgColor, solid);
				return 0;
			} 

			// State 1 is a flat fill in transparentRgb unless cached; state 2 draws the image. Any
			// other state draws nothing.
			if (data.state == 1) {
				if (!cached) {
					g.setFillColor(data.transparentRgb);
					g.fillRect(screenX, screenY, zoom, zoom);
				}
			} else if (data.state == 2) {
				if (data.image == null) {
					return 0;
				}
				if (data.image.getWidth() != zoom) {
					g.drawBitmapScaled(data.image, screenX, screenY
						, zoom, zoom, 20);
				} else {
					g.drawBitmap(data.image, screenX, screenY
						, 20);
				}
				ArrayList<Destroyable> disposables = data.image.getDisposables();
				if (disposables != null) {
					for (Destroyable x: disposables) {
						if (x instanceof TextBatch) {
							((TextBatch) x).drawItems(g, screenX, screenY, zoom, zoom);
						}
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged with code -1132 and swallowed, so the caller still gets 0.
			GameEngine.logError(-1132, e);
		}

		return 0;
		

	}

	/**
	 * Renders into a square bitmap of its own width; unlike draw it ignores the tile's own bitmap
	 * and visibility.
	 */
	public void drawTo(BitmapHolder canvasBitmap, int bgColor) {
		int w = canvasBitmap.getWidth();

		if (data == null || !data.ready) {
			CanvasPainter g = canvasBitmap.getCanvas();
			if (data == null || data.state == 0) {
				if (bgColor != -1) {
					g.setFillColor(bgColor);
					g.fillRect(0, 0, w, w);
				}
				return;

			} 

			if (data.state == 1) {
				if (!cached) {
					g.setFillColor(data.transparentRgb);
					g.fillRect(0, 0, w, w);
				}
			} else if (!data.ready) {
				if (bgColor != -1) {
					g.setFillColor(bgColor);
					g.fillRect(0, 0, w, w);
				}
				long key = data.tileKey;

				long level = (key >> 40);
				long col = (key >> 20) & 0xFFFFFl;
				long row = (key) & 0xFFFFFl;

				MapTile ancestorTile = cache.get(
						((level) - 1l) << 40
								|
						((col >> 1) << 20)
						|
						(row >> 1)
						);
				int w1;
				int gx;
				int gy;
				TileImage source = null;
				if (ancestorTile != null) {
					source = ancestorTile.data;
				}
				if (source != null && source.ready) {
					ancestorTile.lastUsed = GameEngine.startTime;
					BitmapHolder img = source.image;
					if (img == null) {
						return;
					}
					w1 = img.getWidth();
					gx = (int) (row) % 2 * w1 / 2;
					gy = (1 - (int) (col) % 2) * w1 / 2;
					g.drawBitmapRegion(source.image, 0, 0, w, w
							, gx, gy, w1 / 2, w1 / 2
							, 20);
				} else {

					// The same grandparent key as in drawParent, with the OR terms in a different
					// order.
					ancestorTile = cache.get(
							((col >> 2) << 20)
									|

									((level) - 2l) << 40
									|

							(row >> 2)
							);
					if (ancestorTile == null) {
						return;
					}
					source = ancestorTile.data;
					if (source == null) {
						return;
					}


					if (source.ready) {
						ancestorTile.lastUsed = GameEngine.startTime;

						BitmapHolder img = source.image;
						if (img == null) {
							return;
						}
						w1 = img.getWidth();
						gx = (int) (row) % 4 * w1 / 4;
						gy = (3 - (int) (col) % 4) * w1 / 4;
						g.drawBitmapRegion(source.image, 0, 0, w, w
								, gx, gy, w1 / 4, w1 / 4
								, 20);
					}
				}

			}
			return;
		}
		// A data listener takes over completely: it receives the bitmap and nothing else is drawn.
		if (data.listener != null) {
			data.listener.onImageReady(canvasBitmap);
			return;
		} 
		if (data.image == null) {
			return;
		}
		CanvasPainter g = canvasBitmap.getCanvas();



		if (data.image.getWidth() != w) {
			g.drawBitmapScaled(data.image, 0, 0
				, w, w, 20);
		} else {
			g.drawBitmap(data.image, 0, 0
				, 20);
		}
		ArrayList<Destroyable> disposables = data.image.getDisposables();
		if (disposables != null) {
			for (Destroyable d: disposables) {
				// Here the source's disposables are attached to the target bitmap rather than
				// drawn as in draw.
				canvasBitmap.addDisposable(d);
			}
		}

	}

	public BitmapHolder getImage() {
		
			// Creates a tileSize square bitmap on first use, or again after releaseImage or
			// dispose cleared it.
			if (image == null) {
				image = BitmapHolder.createBitmap(tileSize, tileSize);
			}
			return image;
	}


	public long getKey() {
		if (data == null) return -1;
		return data.tileKey;
	}

	public boolean isEmpty() {
		return this.data == null;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setPosition(int x, int y) {
		// Writes only when the position actually changes.
		if (x == this.screenX && y == this.screenY) {
			return;
		}
		this.screenX = x;
		this.screenY = y;
	}

	public void setLevel(int value) {
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
