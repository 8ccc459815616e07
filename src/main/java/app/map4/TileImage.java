/*
 * Holds one map tile's picture through decoding, delivery and release, keyed by tileKey so that
 * data meant for another key is dropped. Raw bytes arrive in setData, and decode turns them into
 * an image or a solid colour. state records the outcome: 2 for an image, 1 for a colour in
 * transparentRgb, 0 for nothing or failure. setImage and setListener hand over a finished bitmap
 * or a listener instead. When any of these setters accepts its input, ready becomes true and the
 * callback runs if set. release recycles the bitmaps and destroys the listener.
 */
package app.map4;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.util.ImageDecoder;
import app.util.PixelBuffer;
import java.io.ByteArrayInputStream;

public class TileImage {
    /**
     * Starts at 2, the same value as a decoded image, before any data arrives.
     */
    volatile byte state;
    BitmapHolder image;
    /**
     * Recycled only once decode yields a new image, so a failed decode keeps it.
     */
    BitmapHolder pendingImage;
    byte[] rawData;
    BitmapHolder[][] tiles;
    short[][] shortTable;
    volatile boolean ready;
    /**
     * Packed as 0xRRGGBB; starts at 0xFFFFFF and is changed only by a four-byte colour payload.
     */
    int transparentRgb;
    int maxWidth;
    int maxHeight;
    TileCallback callback;
    public volatile TileListener listener;
    final long tileKey;

    public interface TileCallback {
        public abstract void onComplete();
    }

    public interface TileListener {
        public abstract void destroy();

        public abstract void onImageReady(BitmapHolder bitmapHolder);
    }

    public TileImage(long tileKey) {
        this.state = (byte) 2;
        this.image = null;
        this.pendingImage = null;
        this.rawData = null;
        this.tiles = null;
        this.shortTable = null;
        this.ready = false;
        this.transparentRgb = 16777215;
        this.maxWidth = -1;
        this.maxHeight = -1;
        this.callback = null;
        this.listener = null;
        this.tileKey = tileKey;
    }

    /**
     * Consumes rawData. With rawData null, nothing is decoded, but a repaint is still requested
     * and ready is set. A successful image decode drops rawData, while a null result from
     * decodeScaled sets state 0 and keeps the bytes.
     */
    public void decode(int[] colorReplaceFrom, int[] colorReplaceTo, int[] colorReplaceMode, int transparencyMode) {
        BitmapHolder newImg;
        try {
            if (this.rawData != null) {
                // The first byte selects the payload kind: 0/2 empty, 1 solid colour, otherwise image data
                switch (this.rawData[0] & 255) {
                    case 0:
                        this.state = (byte) 0;
                        this.rawData = null;
                        newImg = null;
                        break;
                    case 1:
                        if (this.rawData.length == 4) {
                            // Bytes 1..3 are packed big-endian, so 0x12 0x34 0x56 gives 0x123456;
                            // any other length is treated as empty.
                            this.transparentRgb = ((this.rawData[1] & 255) << 16) + ((this.rawData[2] & 255) << 8) + (this.rawData[3] & 255);
                            this.state = (byte) 1;
                        } else {
                            this.state = (byte) 0;
                        }
                        this.rawData = null;
                        newImg = null;
                        break;
                    case 2:
                        this.rawData = null;
                        this.state = (byte) 0;
                        newImg = null;
                        break;
                    case 71:
                    case 137:
                        try {
                            if (this.rawData == null) {
                                GameEngine.logTrace("Map ImageData is null ");
                            }
                            newImg = BitmapHolder.decodeScaled(this.rawData, 0, this.rawData.length, this.maxWidth, this.maxHeight);
                            if (newImg == null) {
                                this.state = (byte) 0;
                            } else {
                                this.state = (byte) 2;
                                this.rawData = null;
                            }
                        } catch (Exception e) {
                            GameEngine.logError(-1120, e);
                            this.state = (byte) 0;
                            newImg = null;
                            break;
                        }
                        break;
                    case 82:
                        // Decodes only when bytes 1..3 and then 8..11 match the values checked
                        // here; any mismatch discards the data.
                        if (this.rawData[1] != 73 || this.rawData[2] != 70 || this.rawData[3] != 70) {
                            this.state = (byte) 0;
                            this.rawData = null;
                            newImg = null;
                            break;
                        } else if (this.rawData[8] != 87 || this.rawData[9] != 69 || this.rawData[10] != 66 || this.rawData[11] != 80) {
                            this.state = (byte) 0;
                            this.rawData = null;
                            newImg = null;
                            break;
                        } else {
                            newImg = BitmapHolder.decodeScaled(this.rawData, 0, this.rawData.length, this.maxWidth, this.maxHeight);
                            if (newImg == null) {
                                this.state = (byte) 0;
                            } else {
                                this.state = (byte) 2;
                                this.rawData = null;
                            }
                            break;
                        }
                    case 255:
                        if (GameEngine.softJpegDecoder) {
                            ImageDecoder soft = new ImageDecoder();
                            PixelBuffer sec = new PixelBuffer();
                            ByteArrayInputStream in = new ByteArrayInputStream(this.rawData);
                            soft.decode(in, sec);
                            try {
                                BitmapHolder.fromPixels(sec.pixels, sec.width, sec.width, false);
                            } catch (Exception e) {
                                GameEngine.logError(-1121, e);
                            }
                            in.close();
                            sec.release();
                            newImg = BitmapHolder.decodeScaled(this.rawData, 0, this.rawData.length, this.maxWidth, this.maxHeight);
                            if (newImg == null) {
                                this.state = (byte) 0;
                                break;
                            }
                            this.state = (byte) 2;
                            this.rawData = null;
                            break;
                        }
                        newImg = BitmapHolder.decodeScaled(this.rawData, 0, this.rawData.length, this.maxWidth, this.maxHeight);
                        if (newImg == null) {
                            this.state = (byte) 0;
                            break;
                        } else {
                            this.state = (byte) 2;
                            this.rawData = null;
                            break;
                        }
                    default:
                        this.rawData = null;
                        this.state = (byte) 0;
                        newImg = null;
                        break;
                }
                // Colour replacement runs only when some option is given and an image exists.
                if (transparencyMode != 0 || colorReplaceFrom != null || colorReplaceTo != null || colorReplaceMode != null) {
                    if (newImg != null) {
                        newImg.replaceColorKey(colorReplaceFrom, colorReplaceTo, colorReplaceMode, transparencyMode);
                    }
                }
                // image is overwritten even with null, but pendingImage is recycled only when the
                // new image is non-null.
                this.image = newImg;
                if (newImg != null && this.pendingImage != null) {
                    this.pendingImage.recycle();
                    this.pendingImage = null;
                }
            }
        } catch (Exception err) {
            // An Exception marks the tile empty. An Error only triggers a collection and a stack
            // trace, leaving state as it stood. Both fall through, so ready becomes true even
            // after a failure.
            this.state = (byte) 0;
            GameEngine.logError(-1122, err);
            GameEngine.logTrace("Create Image failed " + err.toString());
        } catch (Error error) {
            System.gc();
            error.printStackTrace();
        }
        GameEngine.requestRepaint();
        this.ready = true;
    }

    /**
     * A failure recycling image is printed, and the listener, raw bytes and tile grid are still
     * cleared. state drops to 0, while ready is left as it was.
     */
    void release() {
        if (this.image != null) {
            try {
                this.image.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.image = null;
        }
        if (this.listener != null) {
            this.listener.destroy();
        }
        this.listener = null;
        this.rawData = null;
        if (this.tiles != null) {
            // Rows may differ in length, and null cells are skipped.
            for (int i = 0; i < this.tiles.length; i++) {
                for (int j = 0; j < this.tiles[i].length; j++) {
                    if (this.tiles[i][j] != null) {
                        this.tiles[i][j].recycle();
                    }
                }
            }
            this.tiles = null;
        }
        this.state = (byte) 0;
    }

    /**
     * Accepts only this exact key; unlike setData, a tileKey of 0 does not match every key. It
     * marks the tile as an image without decoding and drops any raw bytes.
     */
    public void setImage(BitmapHolder img, long dataId) {
        if (dataId == this.tileKey) {
            this.rawData = null;
            this.image = img;
            this.ready = true;
            this.state = (byte) 2;
            if (this.callback != null) {
                this.callback.onComplete();
            }
            GameEngine.requestRepaint();
        }
    }

    public void setData(byte[] data, long dataId, int[] colorReplaceFrom, int[] colorReplaceTo, int[] colorReplaceMode, int transparencyMode) {
        // A tileKey of 0 accepts any key. The callback runs after decode, so it sees the final
        // state and image.
        if (dataId == this.tileKey || this.tileKey == 0) {
            this.rawData = data;
            decode(colorReplaceFrom, colorReplaceTo, colorReplaceMode, transparencyMode);
            if (this.callback != null) {
                this.callback.onComplete();
            }
        }
    }

    /**
     * A listener counts as completion, with ready set and the callback and repaint following, just
     * as for a delivered image.
     */
    public void setListener(TileListener listener) {
        this.listener = listener;
        this.ready = true;
        if (this.callback != null) {
            this.callback.onComplete();
        }
        GameEngine.requestRepaint();
    }
}
