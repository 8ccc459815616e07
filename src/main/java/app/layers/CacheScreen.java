/*
 * Lists the cache directories of each related map layer in a checkable tree and lets the user
 * compact or delete the files behind the chosen rows. The constructor builds one CacheEntry per
 * layer; refreshList turns them into root rows and starts a SizeCalculator thread that fills in
 * sizes and a total row. Both buttons copy the selection on the UI thread, then run a worker
 * thread that closes the layer's open tile cache and walks the entry's directories, reporting
 * per-entry percentages in the shared progress list through currentIndex and currentName.
 * Compaction rewrites each .dat file so its records sit packed right after the header.
 */
package app.layers;

import app.GameEngine;
import app.map4.LayerRegistry;
import app.map4.TileLayer;
import app.poi.SceneItem;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.FileUtil;
import app.util.FileUtil2;
import ui.dialog.IdentifiedItemList;
import ui.dialog.ProgressDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

public class CacheScreen extends OptionDialog
{
	MenuItem downloadButton = new MenuItem(GameEngine.getLocalizedString(41));
	MenuItem deleteButton = new MenuItem(GameEngine.getLocalizedString(42));
	
	/**
	 * One entry per related layer, in registry order; the root rows and SizeCalculator's row
	 * indexes follow this order.
	 */
	public Vector<CacheScreen.CacheEntry> entries;
	
	IdentifiedItemList progress = null;
	
	public CacheScreen(Dismissable parent)
	{
		super(GameEngine.getLocalizedString(40), parent);
		entries = new Vector<CacheScreen.CacheEntry>();
		Vector<LayerRegistry.Layer> layers = LayerRegistry.getRelatedLayers();
		for (int i = 0; i < layers.size(); ++i)
		{
			CacheEntry e = new CacheEntry(layers.get(i));
			entries.add(e);
		}
		
		autoCloseEnabled = false;
		closeRootOnHide = false;
	}
	@Override
	public boolean isCheckable(TreeNode node)
	{
		// Only rows carrying a CacheEntry can be checked; the total row added by SizeCalculator
		// has null data.
		return node.userData != null;
	}
	@Override
	public void initialize()
	{
		refreshList();
		// The rows start checkable, with the popup of both buttons shown beside them.
		addToPrimary(downloadButton);
		addToPrimary(deleteButton);
		setCheckMode(true);
		showPrimaryPopup();
		
		super.initialize();
	}
	
	@Override
	public void onEvent(NamedItem item)
	{
		// The first button compacts the chosen caches; the second deletes them only when the
		// confirm dialog returns 1.
		if (item == downloadButton)
		{
			downloadCache();
		}
		else if (item == deleteButton)
		{
			if (ProgressDialog.showTimedDialog(this, GameEngine.getLocalizedString(43),
				GameEngine.getLocalizedString(44) , 0, -1) == 1)
			{
				deleteCache();
			}
		}
		else super.onEvent(item);
	}
	void deleteCache()
	{
		progress = new IdentifiedItemList(GameEngine.getLocalizedString(1420));
		GameEngine.registerScene(progress);
		Vector nodes;
		Vector selected = new Vector();
		// The selection is copied here, before the worker starts: checked rows in check mode,
		// otherwise every visible row.
		if (isCheckMode()) nodes = getCheckedNodes();
		else nodes = getVisibleNodes();	
		for (int i = 0; i < nodes.size(); ++i)
			selected.add(((TreeNode)nodes.get(i)).userData);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					for (int k = 0; k < selected.size(); ++k)
					{
						CacheEntry ce = (CacheEntry)selected.get(k);
							
						String url = ce.url;
						// Progress rows are keyed by the entry's 1-based position in the
						// selection.
						currentIndex = k + 1;
						if (url != null)
						{
							currentName = ce.title;
							progress.addEntryWithId(currentName, currentIndex);
							SceneItem scene = GameEngine.getNetworkManager().find(url);
							// A loaded layer keeps its tile cache open, so that cache is closed
							// before its files are removed.
							if (scene != null)
							{
								TileLayer tl = (TileLayer)scene;
								tl.cache.close();
							}
							
							int subItems = FileUtil2.countFilesAll(ce.files);
							int items = 0;
							LinkedList list = new LinkedList();
							for (int i = 0; i < ce.files.length; ++i)
								list.add(new File(ce.files[i]));
							// Breadth-first walk: files are handled as found and subdirectories
							// queued, so the directories themselves are left in place.
							while (list.size() > 0)
							{
								File d = (File)list.poll();
								File[] files = d.listFiles();
								// missing or unreadable directory
								if (files == null)
									continue;
								for (int i = 0; i < files.length; ++i)
								{
									File f = files[i];
									if (!f.isDirectory())
									{	
										// .cfg files are kept but still counted, so the percentage
										// reaches 100 once every file has been seen; with 3 of 8
										// files done it shows 37%.
										if (!f.getName().endsWith(".cfg"))
											f.delete();
										++items;
										String percent = ( items * 100 / subItems ) + "%";
										progress.setEntry(currentName + "..." + percent, currentIndex);
									}
									else list.add(f);
								}
							}
						}
					}

					progress.setTitle(GameEngine.getLocalizedString(497));
					progress.addEntry(GameEngine.getLocalizedString(1421));
					// The list is rebuilt after every entry is done, which also starts a new size
					// count.
					refreshList();
				}
				catch (Exception e)
				{
					GameEngine.logException(e);
				}
			}
		}.start();
	}
	void downloadCache()
	{
		Vector selected = new Vector();
		Vector nodes;
		if (isCheckMode()) nodes = getCheckedNodes();
		else nodes = getVisibleNodes();	
		for (int i = 0; i < nodes.size(); ++i)
			selected.add(((TreeNode)nodes.get(i)).userData);
		progress = new IdentifiedItemList(GameEngine.getLocalizedString(1418));
		GameEngine.registerScene(progress);
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					for (int k = 0; k < selected.size(); ++k)
					{
						CacheEntry ce = (CacheEntry)selected.get(k);
						// Null data (the total row) and disabled vector or DEM entries are
						// skipped.
						if (ce == null || !ce.enabled)
							continue;
						currentIndex = k + 1;
						String url = ce.url;
						if (url != null)
						{
							currentName = ce.title;
							progress.addEntryWithId(currentName, currentIndex);
							SceneItem scene = GameEngine.getNetworkManager().find(url);
							if (scene != null)
							{
								TileLayer tl = (TileLayer)scene;
								tl.cache.close();
							}
							
							for (int i = 0; i < ce.files.length; ++i)
								compactDirectory(ce.files[i]);
						}
					}

					progress.setTitle(GameEngine.getLocalizedString(496));
					progress.addEntry(GameEngine.getLocalizedString(1419));
					refreshList();
				}
				catch (Exception e)
				{
					GameEngine.logException(e);
				}
			}
		}.start();		
	}
	void refreshList()
	{
		// The tree is cleared and refilled from entries, then a fresh size thread starts; each
		// call starts its own thread.
		resetTree();
		Enumeration<CacheEntry> e = entries.elements();
		while (e.hasMoreElements())
		{
			CacheEntry item = e.nextElement();
			addRootNode(item.title, item);
		}
		SizeCalculator sc = new SizeCalculator();
		sc.start();
	}	
	class SizeCalculator extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(500);
				Enumeration<CacheEntry> e = entries.elements();
				long total = 0;
				int index = 0;
				while (e.hasMoreElements())
				{
					CacheEntry ce = e.nextElement();
					if (ce.files == null)
						continue;
					long size = FileUtil2.totalFileSizeAll(ce.files);
					total += size;
					ce.size = size;
					// The row index counts only entries with files, so it matches the rows added
					// in refreshList while no entry has null files.
					setNodeTextAt(index++, ce.title + " (" + FileUtil.formatSize(size) + ")");
				}
				// If the row count still equals the entry count, no total row exists yet and one
				// is appended with null data; otherwise the row after the last entry is
				// overwritten.
				if (getVisibleNodeCount() == entries.size())
					addRootNode(GameEngine.getLocalizedString(1417)+"：" + FileUtil.formatSize(total), null);
				else
					setNodeTextAt(index, GameEngine.getLocalizedString(1417)+"：" + FileUtil.formatSize(total));
			}
			catch (Exception e)
			{
				GameEngine.logException(e);
			}
		}
	}	
	/**
	 * Names a layer's cache directories under the image cache directory. For vector and DEM layers
	 * the config's second colon-separated part is split on '|', and each piece's first comma field
	 * is a directory: config "v:a,1|b,2" gives base+"a" and base+"b". Such entries are disabled,
	 * so they can only be deleted; other layers use base plus the whole config.
	 */
	class CacheEntry
	{
		boolean enabled = true;
		String url;
		String title;
		String[] files;
		long size;
		
		CacheEntry(LayerRegistry.Layer layer)
		{
			this.url = layer.sourceId;
			String base = GameEngine.getImageCacheDir();
			title = layer.displayName;
			if (layer.isVector() || layer.isDem())
			{
				enabled = false;
				String config = layer.config;
				String[] pieces = FileUtil.split(config, ':');
				config = pieces[1];
				pieces = FileUtil.split(config, '|');
				files = new String[pieces.length];
				for (int i = 0; i < pieces.length; ++i)
				{
					config = pieces[i];
					String[] parts = FileUtil.split(config, ',');
					files[i] = base + parts[0];
				}
			}
			else
			{
				files = new String[]{base + layer.config};
			}
		}
	}
	/**
	 * Reads 1024 eight-byte header slots; a slot is used when its int offset is positive, and its
	 * record length is the short at byte 6. An all-empty header gives -8192/0, negative infinity,
	 * so it is never compacted.
	 */
	boolean shouldCompact(byte[] header) // compact when the wasted space exceeds 20% of the used data
	{
		final int count = 1024;
		int dataEnd = 0;
		int offset = 0;
		int size = 0;
		for (int i = 0; i < count; ++i)
		{
			if ((offset = FileUtil.readInt(header, i * 8)) > 0)
			{
				int sz = FileUtil.readShort(header, i*8+6);
				if (dataEnd < offset + sz) dataEnd = offset + sz;
				size += sz;
			}
		}
		// dataEnd is the end of the furthest record. For example, 10000 used bytes ending at 8192 +
		// 13000 give 3000 / 10000 = 0.3, so the file is compacted.
		double wasted = (dataEnd - ( count * 8.0 + size) ) / (double)size;
		return wasted > 0.2;
	}
	/**
	 * Only files flagged by shouldCompact are rewritten, into file.tmp: a new header with each
	 * used slot's offset replaced and bytes 4 to 7 copied, then each record's bytes in slot order.
	 * Slot 0 at 20000 with 100 bytes and slot 3 at 9000 with 50 bytes become 8192 and 8292. The
	 * original is then deleted and the temp file renamed over it; on an exception the temp file is
	 * removed.
	 */
	void compactFile(File file)
	{
		RandomAccessFile raf = null;
		BufferedOutputStream bos = null;
		File temp = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			byte[] header = new byte[1024 * 8];
			raf.read(header);
			if (shouldCompact(header))
			{
				byte[] buffer = new byte[65536];
				temp = new File(file.getAbsolutePath() + ".tmp");
				FileOutputStream fos = new FileOutputStream(temp);
				bos = new BufferedOutputStream(fos);
				final int count = 1024;
				int n = count * 8;
				
				// Unused slots stay zero, so they remain empty in the new file.
				byte[] newheader = new byte[1024 * 8];
				for (int i = 0; i < count; ++i)
				{
					
					int offset;
					if ((offset = FileUtil.readInt(header, i * 8)) > 0)
					{
						FileUtil.writeInt(newheader, i * 8, n);
						int sz = FileUtil.readShort(header, i * 8 + 6);
						FileUtil.writeInt(newheader, i * 8 + 4, FileUtil.readInt(header, i * 8 + 4));
						n += sz;
					}
				}
				bos.write(newheader);
				for (int i = 0; i < count; ++i)
				{
					int offset, sz;
					if ((offset = FileUtil.readInt(header, i * 8)) > 0)
					{
						sz = FileUtil.readShort(header, i * 8 + 6);
						raf.seek(offset);
						raf.readFully(buffer, 0, sz);
						bos.write(buffer, 0, sz);
					}
				}
				bos.flush();
				bos.close();
				fos.close();
				raf.close();
				file.delete();
				temp.renameTo(file);
			}
			else raf.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			try { if (bos != null) bos.close(); } catch (Exception e2) {}
			try { if (raf != null) raf.close(); } catch (Exception e2) {}
			if (temp != null) temp.delete();
		}
	}
	/**
	 * Set by the worker for the entry in progress and read by compactDirectory to label its
	 * progress row.
	 */
	long currentIndex = 0;
	String currentName = "";
	void compactDirectory(String directory)
	{
		try
		{
			// The percentage is items*100/subItems in integer math and counts every file, not just
			// .dat ones.
			int subItems = FileUtil2.countFiles(directory);
			int items = 0;
			LinkedList list = new LinkedList();
			list.add(new File(directory));
			while (list.size() > 0)
			{
				File d = (File)list.poll();
				File[] files = d.listFiles();
				// missing or unreadable directory
				if (files == null)
					continue;
				for (int i = 0; i < files.length; ++i)
				{
					File f = files[i];
					if (!f.isDirectory())
					{	
						if (f.getAbsolutePath().endsWith(".dat"))
							compactFile(f);
						++items;
						String percent = ( items * 100 / subItems ) + "%";
						progress.setEntry(this.currentName + "..." + percent, this.currentIndex );
					}
					else list.add(f);
				}
			}
			// Once the walk completes, the row is set to 100%.
			progress.setEntry(this.currentName + "... 100%", this.currentIndex);
		}
		catch (Exception e)
		{
			GameEngine.logError(-1000, e);
		}
	}
	@Override
	public void onPreShow()
	{
		// The popup is rebuilt for the selected row: compact only for enabled entries, delete for
		// any entry, neither for the total row.
		closePrimary();
		CacheEntry ce = (CacheEntry)getSelectedNode().userData;
		if (ce != null)
		{
			if (ce.enabled)
				addToPrimary(downloadButton);
			addToPrimary(deleteButton);
		}
		super.onPreShow();
		primarySession.setMode(2);
	}
}
