/*
 * Serves raw map tile bytes from SQLite tile files in .mbtiles or .sqlitedb layout, taken from a
 * comma-separated list of files and directories. Each file is opened once per process as a
 * SqliteTileDatabase, kept in OPEN_DATABASES with a reference count, and each MbTilesSource holds
 * one reference. The constructor opens the sources. getTile filters by the provider's zoom range
 * and returns the first tile any source yields, and close releases every reference.
 */
package app.map5;

import app.GameEngine;
import app.map.Database;
import app.util.FileUtil;
import app.util.FileUtil2;

import geometry.Rect2;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MbTilesProvider {
	static final String[] SUFFIXES = new String[] {".mbtiles", ".sqlitedb"};
	static class SqliteTileDatabase {
		String filePath;
		Database connection;
		/**
		 * The creator holds the first reference; open adds one per reuse, and release closes the
		 * connection when the count reaches zero.
		 */
		int refCount = 1;
		Rect2 bounds = null;
		int maxZoom = 0;
		int minZoom = 0;
		int format; // 0 = .mbtiles (TMS rows), 1 = .sqlitedb
		SqliteTileDatabase(String file) {
			connection = null;
			filePath = file;
			loadMetadata();
		}
		
		/**
		 * Reuse is keyed by the exact path string, so two spellings of one file open two
		 * connections.
		 */
		static SqliteTileDatabase open(String filepath) {
			SqliteTileDatabase db = OPEN_DATABASES.get(filepath);
			if(db != null) {
				db.addRef();
				return db;
			} else
				return new SqliteTileDatabase(filepath);
		}
		
		void addRef() {
			this.refCount++;
		}
		
		void release() {
			this.refCount--;
			if(this.refCount == 0) {
				try {
					if(this.connection != null) {
						this.connection.close();
						connection = null;
						OPEN_DATABASES.remove(filePath);
					}
				} catch(Exception e) {
					GameEngine.logException(e);
				}
			}
		}
		
		Rect2 getBounds() {
			return this.bounds;
		}
		
		/**
		 * A query exception is logged and gives null, which getTile treats as no tile.
		 */
		byte[] readTile(int x, int y, int zoom) {
			byte[] data = null;
			try {
				String sql = "";
				if(format == 0) { // tms
					// MBTiles counts rows from the bottom: at zoom 3 there are 8 rows, so y = 1
					// becomes tileRow 8 - 1 - 1 = 6.
					int tileRow = (1 << zoom) - 1 - y;
					sql = "select tile_data from tiles where zoom_level=" + zoom + " and tile_row=" + tileRow + " and tile_column=" + x;
					data = connection.queryBlob(sql);
				} else { // xyz
					// This layout stores zoom as 17 minus the zoom level, so zoom 15 is looked up
					// at z = 2.
					sql = "select image from tiles where z=" + (17 - zoom) + " and y=" + y + " and x=" + x;
					data = connection.queryBlob(sql);
				}
			} catch(Exception e) {
				GameEngine.logException(e);
			}
			return data;
		}
		
		/**
		 * Metadata errors are logged, but the database is still registered in OPEN_DATABASES; only
		 * a failure to open the connection skips registration.
		 */
		void loadMetadata() {
			try {
				connection = new Database(filePath);
				if(this.filePath.endsWith(SUFFIXES[0])) { // mbtiles
					format = 0; // tms
					try {
						String bounds = connection.queryString("select value from metadata where name = 'bounds'");
						if(bounds != null) {
							String[] parts = FileUtil.split(bounds, ',');
							double left = Double.parseDouble(parts[0]);
							double bottom = Double.parseDouble(parts[1]);
							double right = Double.parseDouble(parts[2]);
							double top = Double.parseDouble(parts[3]);
							// Bounds text is left,bottom,right,top in degrees, scaled by 100000
							// and truncated, with right and top turned into width and height:
							// 116.25,39.75,116.5,40 gives 11625000, 3975000, 25000, 25000.
							this.bounds = new Rect2((int)(left * 100000), (int)(bottom * 100000),
								(int)((right - left) * 100000), (int)((top - bottom) * 100000));
						}
						
						Integer minZoom = connection.queryInt("select value from metadata where name = 'minzoom'");
						if(minZoom != null) {
							this.minZoom = minZoom;
						}
						
						Integer maxZoom = connection.queryInt("select value from metadata where name = 'maxzoom'");
						if(maxZoom != null) {
							this.maxZoom = maxZoom;
						}
						
						// If either zoom limit is missing or zero, the range comes from a scan of
						// the tiles table, with the maximum in column 1 and the minimum in column
						// 2.
						if(this.minZoom == 0 || this.maxZoom == 0) {
							Database.Row row = connection.queryRow("select max(zoom_level),min(zoom_level) from tiles");
							if(row != null) {
								this.maxZoom = row.getInt(1);
								this.minZoom = row.getInt(2);
								row.close();
							}
							
							GameEngine.logWarning("Use full table search for zoom level");
						}
					} catch(Exception e) {
						GameEngine.logException(e);
					}
				} else if(this.filePath.endsWith(SUFFIXES[1])) { // .sqlitedb
					format = 1; // xyz
					try {
						Database.Row row = connection.queryRow("select minzoom,maxzoom from info");
						if(row != null) {
							// Stored values use the same 17-minus scheme as readTile, so a stored
							// 5 becomes 12.
							this.minZoom = 17 - row.getInt(1);
							this.maxZoom = 17 - row.getInt(2);
							row.close();
						}
						
						if(this.minZoom == 0 || this.maxZoom == 0) {
							row = connection.queryRow("select max(zoom_level),min(zoom_level) from tiles");
							if(row.moveNext()) {
								this.maxZoom = 17 - row.getInt(1);
								this.minZoom = 17 - row.getInt(2);
							}
							row.close();
							GameEngine.logWarning("Use full table search for zoom level");
						}
					} catch(Exception e) {
						GameEngine.logException(e);
					}
				}
				OPEN_DATABASES.put(this.filePath, this);
			} catch(Exception e) {
				GameEngine.logException(e);
			}
		}
	}
	/**
	 * Shared by every provider in the process and keyed by file path; entries are added in
	 * loadMetadata and removed when a reference count drops to zero.
	 */
	static Hashtable<String, SqliteTileDatabase> OPEN_DATABASES = new Hashtable<String, MbTilesProvider.SqliteTileDatabase>();
	class MbTilesSource {
		SqliteTileDatabase database = null;
		int minZoom = 12;
		int maxZoom = 20;
		Rect2 bounds = null;
		String path;
		/**
		 * Bounds and zoom range are copied once here; acquire does not refresh them.
		 */
		private MbTilesSource(String path) {
			this.path = path;
			SqliteTileDatabase db = SqliteTileDatabase.open(path);
			this.bounds = db.getBounds();
			this.maxZoom = db.maxZoom;
			this.minZoom = db.minZoom;
			this.database = db;
		}
		
		void release() {
			if(this.database != null) {
				this.database.release();
				this.database = null;
			}
		}
		
		/**
		 * Reopening after release takes a fresh reference, or a new connection if the entry was
		 * closed.
		 */
		void acquire() {
			if(this.database == null) {// try reopen
				this.database = SqliteTileDatabase.open(this.path);
			}
		}
	}
	/**
	 * The provider's own zoom range, from the constructor; getTile checks this range and not the
	 * per-file ranges.
	 */
	public int minZoom;
	public int maxZoom;
	private boolean opened = false;
	Vector<MbTilesSource> sources = null;
	public String path;

	public MbTilesProvider(String path, int minZoom, int maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.path = path;
		
		System.currentTimeMillis();
		open();
	}
	
	/**
	 * Blank entries and missing paths are skipped, and a file that fails to open is logged and
	 * skipped. An exception outside those per-file blocks stops the scan and returns false,
	 * keeping the sources added so far.
	 */
	private boolean loadSources() {
		if(this.sources == null) {
			sources = new Vector<MbTilesSource>();
		}
		this.sources.clear();
		try {
			String[] files = this.path.split(",");
			for(int i = 0; i < files.length; i++) {
				String file = files[i];
				if(file.equals(""))
					continue;
				file = FileUtil2.resolvePath(file);
				File f = new File(file);
				
				if(f.exists()) {
					if(f.isDirectory()) {
						String[] childs = f.list();
						for(int j = 0; j < childs.length; j++) {
							String m = childs[j];
							// end with .mbtiles or .sqlitedb
							if(m.endsWith(SUFFIXES[0]) || m.endsWith(SUFFIXES[1])) {
								try {
									// The child name is appended to the resolved directory string
									// with no separator added.
									MbTilesSource source = new MbTilesSource(file + m);
									sources.addElement(source);
								} catch(Exception e) {
									GameEngine.logTrace("Open " + file + m + " failed!");
									GameEngine.logException(e);
								}
							}
						}
					} else {
						try {
							MbTilesSource source = new MbTilesSource(file);
							sources.addElement(source);
						} catch(Exception e) {
							GameEngine.logTrace("Open " + file + " failed!");
							GameEngine.logException(e);
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public synchronized void close() {
		if(this.opened) {
			closeSources();
			this.opened = false;
		}
	}
	
	/**
	 * Leaves sources null, so open must run again before getTile is used.
	 */
	public void closeSources() {
		if(this.sources != null && this.sources.size() > 0) {
			Enumeration<MbTilesSource> en = this.sources.elements();
			while(en.hasMoreElements()) {
				en.nextElement().release();
			}
		}

		if(this.sources != null) {
			this.sources.clear();
		}
		this.sources = null;
		this.opened = false;
	}
	
	/**
	 * A zoom outside the provider range returns null without touching any file; otherwise sources
	 * are asked in load order and the first non-null result wins.
	 */
	public byte[] getTile(int col, int row, int zoom) {
		if(zoom > this.maxZoom || zoom < this.minZoom) {
			return null;
		}
		byte[] data = null;
		Enumeration<MbTilesSource> en = this.sources.elements();
		while(en.hasMoreElements()) {
			MbTilesSource source = en.nextElement();
			source.acquire();
			data = source.database.readTile(col, row, zoom);
			if(data != null)
				break;
		}
		return data;
	}

	/**
	 * Loads sources once until close; opened is set even when loading fails, so a second call does
	 * not retry.
	 */
	public synchronized void open() {
		if(this.opened) return;
		loadSources();
		this.opened = true;
	}
}
