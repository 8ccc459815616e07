/*
 * Provides heights for a square area, either as a float grid read whole from the first raster of a
 * TIFF file, or from an .lht file of five detail levels whose 225x225 blocks are decoded on
 * demand. The constructor picks the source from its arguments; sampleGrid then fills an output
 * array with cubic, bilinear or linear samples, reading cells through readRegion, readPatch or
 * valueAt, which go to loadBlock. Loaded blocks are tracked in blockTable and activeBlocks, shared
 * under the activeBlocks lock with a CacheCleaner thread that drops blocks idle for 30 seconds.
 * close stops that thread and releases the file.
 */
package app.grid;

import app.GameEngine;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TiffReader;
import app.util.ByteReader;
import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Height grid read either whole from a raster file or block by block from an
 * .lht file of delta-coded 225x225 blocks, with a timed block cache.
 */
public class TileGrid {

	/**
	 * Each entry is half the one before: the first is 1/225 and the last 1/3600, the reciprocals
	 * of levelWidth (225 << level) in sampleGrid for levels 0 to 4.
	 */
	final static double cellScales[] = { 0.0044444444444444444, 0.0022222222222222222, 0.0011111111111111111,
			0.0005555555555555556, 0.0002777777777777778 };

	// These find the block of a given level with a given row and column
	final static short levelBase[] = { 0, 1, 5, 21, 85 };
	/**
	 * Level L has levelStep[L] x levelStep[L] blocks, stored row by row after those of the lower
	 * levels, so levelBase[L] is the sum of 4^k for k < L and the 5 levels hold 85 + 256 = 341
	 * blocks.
	 */
	final static short levelStep[] = { 1, 2, 4, 8, 16 };

	/**
	 * In the code shown this map is only sized by statsString and emptied by resetCache.
	 */
	static HashMap<Integer, Block> blockMap = new HashMap<>();

	static long loadNanos = 0L;
	static int loadCount = 0;

	/**
	 * Counters reported by statsString; resetCache zeroes the ones it lists.
	 */
	static int openCount = 0;
	static int closeCount = 0;

	static int allocCount = 0;

	static int requestCount = 0;
	static int destroyCount = 0;

	static int reuseCount = 0;

	// File offset of each block, plus the end of the last one
	int blockOffsets[] = null;

	/**
	 * Indexed by block id; an entry is null until loadBlock fills it and again once the cleaner
	 * drops it.
	 */
	Block blockTable[] = null;

	// Indices of loaded blocks, checked by the cleaner
	int activeBlocks[] = null;
	/**
	 * Only the first activeCount entries of activeBlocks are valid; it changes only under the
	 * activeBlocks lock.
	 */
	int activeCount = 0;

	/**
	 * Set only for raster input; when present, sampleGrid reads it and ignores level and the block
	 * tables.
	 */
	float floatGrid[][] = null;
	CacheCleaner cleaner;

	String path = null;
	RandomAccessFile file = null;
	FileChannel channel = null;
	/**
	 * Becomes true only when the constructor finishes without an exception; the cleaner loop runs
	 * while it stays true.
	 */
	boolean open = false;

	String tileName;

	// Used when building the key of a block
	int keyBase;

	/**
	 * Read from the first four bytes of the .lht header as two shorts.
	 */
	int cols;
	int rows;

	/**
	 * For raster input only floatGrid is filled and no cleaner is started; for other paths a
	 * cleaner is created, and an .lht path also gets its offset table loaded.
	 */
	public TileGrid(String requestPath, boolean isRaster, int x, int y, int level) {

		// Shifts bind looser than addition, so x + 180 is shifted by 21, y + 128 by 12 and level
		// by 30; the low 9 bits stay free for a block id, which is at most 340.
		keyBase = (x + 180) << 9 + 12 | (y + 128) << 12 | level << 21 + 9;

		System.currentTimeMillis();

		path = requestPath;
		try {

			if (isRaster) {

				// The whole grid is read into memory from the first raster
				Rasters tile = ((FileDirectory) TiffReader.readTiff(new File(path)).getFileDirectories().get(0))
						.readRasters();

				int cols = tile.getWidth();
				int rows = tile.getHeight();
				floatGrid = new float[rows][cols];
				ByteBuffer buffers[] = tile.getSampleValues();

				// Only a single sample buffer is read, as shorts in row order; other sample
				// layouts leave the grid at zero.
				if (buffers.length == 1) {
					for (int i = 0; i < rows; i++) {
						for (int j = 0; j < cols; j++) {
							floatGrid[i][j] = buffers[0].getShort();
						}
					}
				}

			} else {

				if (path.endsWith("lht")) {
					// 341 block starts plus one end offset, so the length of block id is
					// blockOffsets[id + 1] - blockOffsets[id].
					blockOffsets = new int[85 + 256 + 1];
					blockTable = new Block[85 + 256];
					activeBlocks = new int[85 + 256];
					activeCount = 0;

					// Load offset table
					file = new RandomAccessFile(path, "r");
					// The header is 342 four-byte slots, 1368 bytes, and block 0 starts right
					// after it.
					int offset = (85 + 256 + 1) * 4;
					byte bytes[] = new byte[offset];
					file.readFully(bytes);

					cols = FileUtil.readShort(bytes, 0);
					rows = FileUtil.readShort(bytes, 2);
					int index = 0;
					blockOffsets[index++] = offset;

					// The header holds the length of each block
					for (int lev = 1; lev < 85 + 256 + 1; lev++) {
						// Slot lev holds the length of block lev - 1; slot 0 holds cols and rows
						// instead.
						int len = FileUtil.readInt(bytes, lev * 4);
						offset += len;
						blockOffsets[index++] = offset;
					}
				}

				cleaner = new CacheCleaner();
			}

			// Takes the seven characters before a four-character suffix, e.g. "abcdefg" from a
			// path ending "abcdefg.lht".
			int index = path.length() - 11;
			tileName = path.substring(index, path.length() - 4);
			open = true;
			if (cleaner != null) {
				cleaner.start();
			}

		} catch (Exception e) {
			// On failure open stays false, so isOpen reports it and no cleaner is started.
			e.printStackTrace();
			if (file != null) {
				try {
					file.close();
				} catch (IOException ignored) {
				}
				file = null;
			}
		}
	}

	/**
	 * Cubic B-spline through four values.
	 *
	 * @param t offset along the four values (1 is at q1)
	 */
	static float BSpline(float q0, float q1, float q2, float q3, float t) {

		// At t = 1 the result is exactly q1 and at t = 2 exactly q2, so callers pass offsets in
		// 1..2 to land between q1 and q2.
		float tI = t;
		float tII = 2 - t;
		float tIII = t - 1;
		float tIV = 3 - t;
		float mid = q1 * tII + tIII * q2;

		return tII * (tII / 2 * ((1 - t) * q0 + tI * q1) + tI / 2 * mid)
				+ tIII * (tIV / 2 * mid + tIII / 2 * (tIV * q2 + (t - 2) * q3));
	}

	/**
	 * q is the offset down the rows and fy the offset along the columns, both from the cell at
	 * [gridy + 1][gridx + 1]; sampleGrid passes fy then fx.
	 */
	public static double interpolateCubic(double q, double fy, float[][] grid, int gridx, int gridy) {
		// interpolate each of the 4 columns in direction q
		double p[] = new double[4];
		for (int i = 0; i < 4; i++) {
			double qq;
			qq = grid[0 + gridy][i + gridx] - grid[1 + gridy][i + gridx];
			double r = grid[2 + gridy][i + gridx] - grid[1 + gridy][i + gridx];
			double s = grid[3 + gridy][i + gridx] - grid[1 + gridy][i + gridx];
			// These coefficients make the cubic pass through the four values at offsets -1, 0, 1
			// and 2: at q = 1 the sum p2 + q2 + r2 reduces to r, giving grid[2 + gridy].
			double p2 = -qq / 3 + r - s / 6;
			double q2 = qq / 2 + r / 2;
			double r2 = -qq / 6 - r / 2 + s / 6;
			p[i] = grid[1 + gridy][i + gridx] + p2 * q + q2 * q * q + r2 * q * q * q;
		}
		// and again in direction fy
		double qq = p[0] - p[1];
		double r = p[2] - p[1];
		double s = p[3] - p[1];
		double p2 = -qq / 3 + r - s / 6;
		double q2 = qq / 2 + r / 2;
		double r2 = -qq / 6 - r / 2 + s / 6;
		return p[1] + p2 * fy + q2 * fy * fy + r2 * fy * fy * fy;
	}

	/**
	 * q is a 4x4 patch read from one cell up and left of the sample, so q[1][1] is the cell the
	 * offsets start from; the +1 moves each offset into BSpline's 1..2 range.
	 */
	public static double bicubicValue(float qY, float qX, float[][] q) {
		qX += 1;
		float cubed[] = new float[4];
		for (int i = 0; i < 4; i++)
			cubed[i] = BSpline(q[i][0], q[i][1], q[i][2], q[i][3], qX);
		return BSpline(cubed[0], cubed[1], cubed[2], cubed[3], qY + 1);
	}

	// B-spline over the 4x4 cells starting at (x0, y0); a zero offset only
	// needs one direction
	static public double bsplineValue(float qY, float qX, float[][] a, int x0, int y0) {

		qX += 1;
		qY += 1;

		// An offset of 0 becomes t = 1, where BSpline returns q1 exactly, so one or both
		// directions can be skipped.
		if (qX == 1) {
			if (qY == 1)
				return a[y0 + 1][x0 + 1];
			return BSpline(a[y0][x0 + 1], a[y0 + 1][x0 + 1], a[y0 + 2][x0 + 1], a[y0 + 3][x0 + 1], qY);
		}
		if (qY == 1) {
			if (qX == 1)
				return a[y0 + 1][x0 + 1];
			return BSpline(a[y0 + 1][x0], a[y0 + 1][x0 + 1], a[y0 + 1][x0 + 2], a[y0 + 1][x0 + 3], qX);
		}

		return BSpline(
				BSpline(a[y0][x0], a[y0][x0 + 1], a[y0][x0 + 2], a[y0][x0 + 3], qX),
				BSpline(a[y0 + 1][x0], a[y0 + 1][x0 + 1], a[y0 + 1][x0 + 2], a[y0 + 1][x0 + 3], qX),
				BSpline(a[y0 + 2][x0], a[y0 + 2][x0 + 1], a[y0 + 2][x0 + 2], a[y0 + 2][x0 + 3], qX),
				BSpline(a[y0 + 3][x0], a[y0 + 3][x0 + 1], a[y0 + 3][x0 + 2], a[y0 + 3][x0 + 3], qX),
				qY);
	}

	/**
	 * Clears the shared map and counters; blocks held in blockTable by open grids stay loaded.
	 */
	public static void resetCache() {
		printStats();
		blockMap.clear();
		allocCount = 0;
		reuseCount = 0;
		requestCount = 0;
		destroyCount = 0;

		openCount = 0;
		closeCount = 0;

		System.gc();
	}

	static String statsString() {
		return " current:" + blockMap.size() + " load: " + requestCount + " destroy:" + destroyCount + " reused:"
				+ reuseCount + " opened:" + openCount + " closed:" + closeCount;
	}

	static void printStats() {
		GameEngine.logWarning(statsString());
	}

	/**
	 * Clearing open before notifying lets the cleaner's loop end as soon as its wait returns.
	 * closeCount is raised even if the grid was already closed.
	 */
	public void close() {
		try {
			if (open) {
				open = false;
				CacheCleaner cleaner = this.cleaner;
				if (cleaner != null) {
					synchronized (cleaner) {
						this.cleaner.notify();
					}
					this.cleaner = null;
				}
				blockOffsets = null;
				FileChannel channel = this.channel;
				if (channel != null) {
					channel.close();
					this.channel = null;
				}
				RandomAccessFile file = this.file;
				if (file != null) {
					file.close();
					this.file = null;
				}
			}
			closeCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the still empty (0.0) cells of out with heights sampled at x0 + col * dx
	 * and ys[row], both given as fractions of the grid.
	 */
	public void sampleGrid(int level, double x0, double dx, double[] ys, double[][] out, int outCol, int outRow,
			int width, int height) {
		// Output cells holding exactly 0.0 are filled and any other value is kept. Sample
		// positions are fractions of the level, shifted by half a cell so that cell centres fall
		// on whole numbers.
		System.currentTimeMillis();
		try {
			float[][] patch = null;
			// Above level 0 the whole needed region is read at once
			boolean region = level > 0;
			float[][] grid = this.floatGrid;
			int regionX = -1;
			int regionY;
			int levelWidth;
			int levelHeight;
			// Level is clamped to 0..4, so each level is 225 << level cells wide and high.
			if (grid == null) {
				if (level < 0) {
					level = 0;
				} else if (level > 4) {
					level = 4;
				}
				levelWidth = 225 << level;
				if (region) {
					double size = levelWidth;
					double firstY = ys[0] * size;
					// The region starts one cell before the first sample and ends one after the
					// last, giving the cubic its margin. For level 1 (450 cells), x0 = 0.1, dx =
					// 0.01 and width 10: start (int)44.5 - 1 = 43, end ceil(85) + 1 = 86, so 44
					// columns.
					regionX = (int) (x0 * size - 0.5) - 1;
					regionY = (int) (firstY - 0.5) - 1;
					double lastY = ys[height - 1] * size - 0.5;
					int endX = (int) Math.ceil((x0 + (width - 1) * dx) * size - 0.5) + 1;
					int endY = (int) Math.ceil(lastY) + 1;
					if (regionX < 0) {
						regionX = 0;
					}
					if (regionY < 0) {
						regionY = 0;
					}
					int regionWidth = (endX >= levelWidth ? levelWidth - 1 : endX) - regionX + 1;
					int regionHeight = (endY >= levelWidth ? levelWidth - 1 : endY) - regionY + 1;
					patch = new float[regionHeight][regionWidth];
					readRegion(patch, level, regionX, regionY, regionWidth, regionHeight);
				} else {
					// At level 0 a single 4x4 patch is read per position; regionX and regionY then
					// record where that patch starts, with -1 meaning none yet.
					patch = new float[4][4];
					regionY = -1;
				}
				levelHeight = levelWidth;
			} else {
				levelWidth = grid[0].length;
				levelHeight = grid.length;
				regionY = -1;
			}
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int outY = row + outRow;
					double[] outLine = out[outY];
					int outX = col + outCol;
					if (outLine[outX] == 0.0) {
						double px = (x0 + col * dx) * levelWidth - 0.5;
						double py = ys[row] * levelHeight - 0.5;
						int ix = (int) px;
						int iy = (int) py;
						if (iy >= levelHeight || ix >= levelWidth) {
							// A sample past the right or bottom edge ends this row, since later
							// columns only move further right.
							break;
						}
						double fx = px - ix;
						int ix1 = ix + 1;
						double fy = py - iy;
						int iy1 = iy + 1;
						double gx = ix1 - px;
						double gy = iy1 - py;
						// The cubic needs cells ix - 1 to ix + 2 and iy - 1 to iy + 2, so it is
						// used only when all of them lie inside the level.
						if (ix + 2 < levelWidth && iy + 2 < levelHeight && ix >= 1 && iy >= 1) {
							// Cubic inside the grid
							float[][] values = this.floatGrid;
							if (values == null) {
								// Moving back one cell makes ix, iy the corner of the 4x4
								// neighbourhood, which the region offsets and patch reuse key on.
								ix--;
								iy--;
								if (region) {
									outLine[outX] = bsplineValue((float) fy, (float) fx, patch, ix - regionX,
											iy - regionY);
								} else {
									// Reuse the 4x4 patch while the position stays the same
									if (ix == regionX && iy == regionY) {
										ix = regionX;
									} else {
										readPatch(patch, level, ix, iy);
										regionY = iy;
									}
									out[outY][outX] = bicubicValue((float) fy, (float) fx, patch);
									regionX = ix;
								}
							} else {
								outLine[outX] = interpolateCubic(fy, fx, values, ix - 1, iy - 1);
							}
						} else if (ix < 0) {
							float[][] values = this.floatGrid;
							// Left of the grid the first column is repeated; with blocks nothing
							// is written, so the cell stays 0.0.
							if (values != null) {
								outLine[outX] = iy < 0 ? values[0][0] : values[iy][0];
							}
						} else if (iy < 0) {
							float[][] values = this.floatGrid;
							if (values != null) {
								outLine[outX] = ix < 0 ? values[0][0] : values[0][ix];
							}
						} else if (ix1 < levelWidth && iy1 < levelHeight) {
							// Bilinear near the edges
							float[][] values = this.floatGrid;
							if (values == null) {
								float v00;
								float v10;
								float v01;
								float v11;
								if (region) {
									int rx = ix - regionX;
									int ry = iy - regionY;
									float[] line = patch[ry];
									v00 = line[rx];
									v10 = line[rx + 1];
									float[] next = patch[ry + 1];
									v01 = next[rx];
									v11 = next[rx + 1];
								} else {
									v00 = valueAt(level, ix, iy);
									v10 = valueAt(level, ix1, iy);
									v01 = valueAt(level, ix, iy1);
									v11 = valueAt(level, ix1, iy1);
								}
								double left = v00 * gy + v01 * fy;
								double right = v10 * gy + v11 * fy;
								double top = v00 * gx + v10 * fx;
								double bottom = v01 * gx + v11 * fx;
								// Each of the two sums equals the bilinear value, so halving their
								// total gives it: with v00 = v01 = 0, v10 = v11 = 10 and fx = 0.5,
								// left = 0, right = 10, top = bottom = 5 and the result is 5.
								out[outY][outX] = (left * gx + right * fx + top * gy + bottom * fy) / 2.0;
							} else {
								float[] line = values[iy];
								float v00 = line[ix];
								float[] next = values[iy1];
								float v01 = next[ix];
								float v10 = line[ix1];
								float v11 = next[ix1];
								outLine[outX] = ((v00 * gy + v01 * fy) * gx + (v10 * gy + v11 * fy) * fx
										+ (v00 * gx + v10 * fx) * gy + (v01 * gx + v11 * fx) * fy) / 2.0;
							}
						} else if (ix1 < levelWidth) {
							// Last row: linear in x only
							float[][] values = this.floatGrid;
							if (values == null) {
								double right;
								double left;
								if (region) {
									int rx = ix - regionX;
									float[] line = patch[iy - regionY];
									left = line[rx];
									right = line[rx + 1];
								} else {
									left = valueAt(level, ix, iy);
									right = valueAt(level, ix1, iy);
								}
								out[outY][outX] = left * gx + right * fx;
							} else {
								float[] line = values[iy];
								outLine[outX] = line[ix] * gx + line[ix1] * fx;
							}
						} else if (iy1 < levelHeight) {
							// Last column: linear in y only
							float[][] values = this.floatGrid;
							if (values == null) {
								double top;
								double bottom;
								if (region) {
									int rx = ix - regionX;
									int ry = iy - regionY;
									top = patch[ry][rx];
									bottom = patch[ry + 1][rx];
								} else {
									top = valueAt(level, ix, iy);
									bottom = valueAt(level, ix, iy1);
								}
								out[outY][outX] = top * gy + bottom * fy;
							} else {
								outLine[outX] = values[iy][ix] * gy + values[iy1][ix] * fy;
							}
						} else {
							// Reached only when ix and iy are both the last index.
							GameEngine.logWarning("Error " + outX + " " + outY + " " + ix + " " + iy);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cached block only has its lastUsed time updated. Otherwise the block's bytes are read at
	 * its offset and 225 * 225 values decoded, each the running sum of the deltas so far.
	 */
	short[] loadBlock(int id) throws IOException {

		Block haveBlock = blockTable[id];

		if (haveBlock != null) {

			blockTable[id].lastUsed = System.currentTimeMillis();

			return blockTable[id].data;
		}

		// The key keeps the block id in the low bits of keyBase.
		int key = keyBase | id;

		requestCount++;

		Block b = new Block();
		allocCount++;

		b.lastUsed = System.currentTimeMillis();
		b.key = key;

		short[] nextData = b.data;

		int ofin = 0;
		long time = System.currentTimeMillis();

		int len = blockOffsets[id + 1] - blockOffsets[id];
		byte bytes[] = new byte[len];
		file.seek(blockOffsets[id]);
		file.readFully(bytes);

		ByteReader buffer = new ByteReader(bytes);

		// Values are stored as deltas to the previous one
		int last = 0;
		for (int y = 0; y < 225; y++) {
			for (int x = 0; x < 225; x++) {
				int c = buffer.readBits();
				last += c;
				nextData[ofin++] = (short) last;
			}
		}

		buffer.close();

		loadNanos += System.currentTimeMillis() - time;
		loadCount++;

		// Taking the same lock as the cleaner keeps blockTable and activeBlocks consistent while
		// it scans them.
		synchronized (activeBlocks) {
			blockTable[id] = b;
			activeBlocks[activeCount++] = id;
		}
		return b.data;
	}

	short[] getBlock(int level, int x, int y) throws IOException {

		// Blocks of a level are stored row by row: level 2, x = 3, y = 1 gives 5 + 1 * 4 + 3 = 12.
		int index = levelBase[level] + y * levelStep[level] + x;

		return loadBlock(index);

	}

	short valueAt(int level, int x, int y) throws IOException {
		// Level 1, x = 300, y = 10 reads block (1, 0), id 2, at index 10 * 225 + 75 = 2325.
		short data[] = getBlock(level, x / 225, y / 225);
		return data[(y % 225) * 225 + x % 225];
	}

	// Reads the 4x4 values starting at (x, y) of a level
	void readPatch(float[][] patch, int level, int x, int y) throws IOException {
		for (int n = 0; n < 4; n++) {
			int row = y + n;
			int rowStart = row % 225 * 225;
			// Each of the four rows may fall in a different block row, so the block is found again
			// per row.
			int id = levelBase[level] + row / 225 * levelStep[level] + x / 225;
			short[] borrow;
			Block b = blockTable[id];
			if (b != null) {
				borrow = b.data;
				b.lastUsed = System.currentTimeMillis();
			} else {
				borrow = loadBlock(id);
			}
			int ofin = x % 225 + rowStart;
			int rowEnd = rowStart + 225;
			float[] src = patch[n];
			src[0] = borrow[ofin++];
			for (int m = 1; m < 4; m++) {
				if (ofin < rowEnd) {
					src[m] = borrow[ofin++];
				} else {
					// Continue in the next block to the right
					id++;
					b = blockTable[id];
					if (b != null) {
						borrow = b.data;
						b.lastUsed = System.currentTimeMillis();
					} else {
						borrow = loadBlock(id);
					}
					ofin = rowStart;
					src[m] = borrow[ofin++];
				}
			}
		}
	}

	public boolean isOpen() {
		return this.open;
	}

	// Reads a width x height region starting at (x, y) of a level
	void readRegion(float[][] dest, int level, int x, int y, int width, int height) throws IOException {
		for (int n = 0; n < height; n++) {
			int row = y + n;
			int rowStart = row % 225 * 225;
			int id = levelBase[level] + row / 225 * levelStep[level] + x / 225;
			short[] borrow;
			Block b = blockTable[id];
			if (b != null) {
				borrow = b.data;
				b.lastUsed = System.currentTimeMillis();
			} else {
				borrow = loadBlock(id);
			}
			int ofin = x % 225 + rowStart;
			int rowEnd = rowStart + 225;
			float[] src = dest[n];
			src[0] = borrow[ofin++];
			// Unlike readPatch, a row here may cross several blocks; rowEnd still works since
			// every block's row spans rowStart to rowEnd.
			for (int m = 1; m < width; m++) {
				if (ofin < rowEnd) {
					src[m] = borrow[ofin++];
				} else {
					// Continue in the next block to the right
					id++;
					b = blockTable[id];
					if (b != null) {
						borrow = b.data;
						b.lastUsed = System.currentTimeMillis();
					} else {
						borrow = loadBlock(id);
					}
					ofin = rowStart;
					src[m] = borrow[ofin++];
				}
			}
		}
	}

	class CacheCleaner extends Thread {

		@Override
		public void run() {
			while (open) {
				try {
					synchronized (this) {
						// The wait ends after 30 seconds or when close notifies this thread; open
						// is then checked by the loop.
						this.wait(30000L); // 30 seconds
						if (activeCount > 0) {
							long time = System.currentTimeMillis() - 30000L;

							synchronized (activeBlocks) {
								// Scanning from the end means the entry swapped into a removed
								// slot has already been checked.
								for (int index = activeCount - 1; index >= 0; index--) {
									int id = activeBlocks[index];
									// Drop blocks unused for 30 seconds
									if (blockTable[id].lastUsed < time) {
										blockTable[id] = null;
										activeCount--;
										// Replace with last
										if (index != activeCount)
											activeBlocks[index] = activeBlocks[activeCount];
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
