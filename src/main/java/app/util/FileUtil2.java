/*
 * Resolves relative paths against the engine's image cache directory, and walks directory trees
 * breadth-first to count files or total their sizes in bytes, for one root or summed over several
 * roots.
 */
package app.util;

import app.GameEngine;
import java.io.File;
import java.util.LinkedList;

public class FileUtil2
{
	public static String resolvePath(String path)
	{
		// A path is kept as given when it starts with '/' or has ':' as its second character, as
		// in a drive prefix; anything else gets the cache directory prepended, and an empty path
		// throws from charAt(0).
		if ((path.charAt(0) != '/') && (path.length() <= 1 || path.charAt(1) != ':'))
			return GameEngine.getImageCacheDir() + path;
		else
			return path;
	}
	
	public static int countFiles(String appPath)
	{
		LinkedList files = null;
		try
		{
			File appFile;
			File[] list;
			files = new LinkedList();
			appFile = new File(appPath);
			files.add(appFile);
			int total = 0;
			// The list works as a FIFO queue: each polled directory's files are counted and its
			// subdirectories are queued, so the tree is walked level by level.
			while (files.size() > 0)
			{
				appFile = (File)files.poll();
				list = appFile.listFiles();
				// A null listing, as for a plain file or an unreadable directory, is skipped, so a
				// root that is itself a file yields 0.
				if (list == null)
					continue;
				for (int i = 0; i < list.length; i++)
				{
					appFile = list[i];
					if (!appFile.isDirectory())
						total++;
					else
						files.add(appFile);
				}
			}
			return total;
		}
		catch (Exception ex)
		{
			GameEngine.logError(-1000, ex);
			return 0;
		}
	}
	
	public static int countFilesAll(String[] appPaths)
	{
		int total = 0;
		for (int i = 0; i < appPaths.length; i++)
			total += countFiles(appPaths[i]);
		return total;
	}
	
	public static long totalFileSize(String appPath)
	{
		LinkedList files = null;
		try
		{
			File appFile;
			File[] list;
			files = new LinkedList();
			appFile = new File(appPath);
			files.add(appFile);
			long total = 0;
			while (files.size() > 0)
			{
				appFile = (File)files.poll();
				list = appFile.listFiles();
				if (list == null)
					continue;
				for (int i = 0; i < list.length; i++)
				{
					appFile = list[i];
					if (!appFile.isDirectory())
						total += appFile.length();
					else
						files.add(appFile);
				}
			}
			return total;
		}
		catch (Exception ex)
		{
			GameEngine.logError(-1000, ex);
			return 0;
		}
	}
	
	public static long totalFileSizeAll(String[] appPaths)
	{
		long total = 0;
		for (int i = 0; i < appPaths.length; i++)
			total += totalFileSize(appPaths[i]);
		return total;
	}
}
