/*
 * Opens one file per instance and reads and writes it as a record store. createFile resolves a
 * name against the image cache directory, creates missing parent folders and opens the file
 * read-only or read-write. Reads then go through a FileStoreInput cursor and writes through a
 * FileStoreOutput cursor, each made on first use and both sharing the one RandomAccessFile. Most
 * methods catch failures, log them through GameEngine and return false, -1, 0 or an empty array
 * instead of throwing. The helpers that check, size, delete or create by name resolve the name the
 * same way but leave the open file untouched.
 */
package filestore;

import app.GameEngine;
import app.util.RecordStore;
import app.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class FileStore implements RecordStore {

	/**
	 * Paths opened writable, shared by all instances; createFile only logs when a path is already
	 * here and still opens it, and close removes the path.
	 */
	static Hashtable<String, RecordStore> openFiles = new Hashtable<String, RecordStore>();
	/**
	 * Resolved path set by createFile; the listing methods read it as a directory.
	 */
	String path = "";

	RandomAccessFile file = null;
	/**
	 * Set only once the RandomAccessFile exists; the write methods silently do nothing while it is
	 * false.
	 */
	boolean opened = false;

	FileStoreInput input = null;
	FileStoreOutput output = null;

	boolean writeMode = false;

	/**
	 * The read cursor is made once and starts at position 0.
	 */
	void ensureInput() {
		try {
			if (input == null)

				input = new FileStoreInput(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always true, so every name not starting with "/" is resolved under the cache directory.
	 */
	boolean needsRoot(String fileName) {
		return true;
	}

	/**
	 * Keeps every name that does not end in "/", so plain files come back along with folders.
	 */
	public String[] listDirectories() {
		Vector list = new Vector();
		try {
			File file = new File(path);
			if (file.isDirectory()) {
				for (String fname : file.list()) {
					try {
						if (!fname.endsWith("/")) {
							list.addElement(fname);
						}
					} catch (Exception e) {
						GameEngine.logError(-1271, e);
					}
				}
			}
		} catch (Exception e) {
			GameEngine.logError(-1272, e);
		}
		final String ret[] = new String[list.size()];
		list.copyInto(ret);
		return ret;
	}

	/**
	 * Returns files directly inside as bare names, then files one level down as "sub/name"; deeper
	 * levels are not walked, so a.txt plus voices/v1.amr gives ["a.txt", "voices/v1.amr"].
	 */
	public String[] listFiles() {
		Vector list = new Vector();
		try {
			File file = new File(path);

			if (file.isDirectory()) {
				Vector<File> dirs = new Vector<File>();
				for (File f:file.listFiles())
				{
					try
					{
						if (f.isFile()) {
							list.addElement(f.getName());
						} else {
							dirs.add(f);
						}
					} catch (Exception e) {
						GameEngine.logError(-1271, e);
					}
				}
				for (File subd : dirs)
				{
					for (File f : subd.listFiles())
					{
						try
						{
							if (f.isFile()) {
								list.addElement(subd.getName() + "/" + f.getName());
							} 
						} catch (Exception e) {
							GameEngine.logError(-1271, e);
						}
					}
				}
			}
		} catch (Exception e) {
			GameEngine.logError(-1272, e);
		}
		final String ret[] = new String[list.size()];
		list.copyInto(ret);
		return ret;
	}

	public String[] listSubdirs() {
		Vector list = new Vector();
		try {
			File file = new File(path);
			if (file.isDirectory()) {
				String[] files = file.list();
				for (String fname : files)
					try {

						// The child path is a plain concatenation, so path is expected to end in
						// "/".
						File f = (new File(path + fname));
						if (f.isDirectory()) {
							list.addElement(fname);
						}
					} catch (Exception e) {
						GameEngine.logError(-1273, e);
					}
			}
		} catch (Exception e) {
			GameEngine.logError(-1274, e);
		}
		final String ret[] = new String[list.size()];
		list.copyInto(ret);
		return ret;
	}

	/**
	 * Closes both cursors and the file, then deletes the file at path from disk.
	 */
	public synchronized void flush() {
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}

			file.close();
			file = null;
			File f = new File(path);
			f.delete();
		} catch (Exception e) {
			GameEngine.logTrace("failed delete file" + " " + path + " "
					+ e.toString());
			GameEngine.logError(-1275, e);
		}
	}

	/**
	 * Returns the file's current length, not the RandomAccessFile pointer, or 0 on failure;
	 * FileStoreOutput starts from this value, so new writes append.
	 */
	public long getFilePointer() {
		try {
			return file.length();
		} catch (Exception e) {
			if (file == null)
				GameEngine.logTrace(GameEngine
						.getLocalizedString(1042));
			GameEngine.logError(-1280, e);
		}
		return 0;

	}

	public long length() {
		return getFilePointer();
	}

	/**
	 * Moves the read cursor, not the write cursor; -1 means end of file.
	 */
	public void seekWrite(long position) {
		try {
			ensureInput();
			input.seek(position);
		} catch (Exception e) {
			GameEngine.logError(-1284, e);
		}
	}

	/**
	 * Moves the write cursor, creating it if needed.
	 */
	public void seekRead(long position) {
		try {
			if (output == null) {
				output = new FileStoreOutput(this);
			}
			output.seek(position);
		} catch (Exception e) {
			GameEngine.logError(-1284, e);
		}
	}

	/**
	 * Cursors past the new size are pulled back to it first, so with output at 100, truncate(40)
	 * leaves both the file length and the cursor at 40.
	 */
	public void truncate(long size) {
		try {
			if (input != null && input.getPosition() > size) {
				input.seek(size);
			}
			if (output != null && output.getPosition() > size) {
				output.seek(size);
			}
			file.setLength(size);
		} catch (Exception e) {
			GameEngine.logError(-1285, e);
		}
	}

	/**
	 * Clears the cursors along with the file, so the next createFile starts fresh cursors rather
	 * than reusing old positions.
	 */
	public void close() {
		if (openFiles.containsKey(path))
			openFiles.remove(path);
		try
		{
			if (!opened)
				return;
			
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			
			if (file != null)
				file.close();
			file = null;
			input = null;
			output = null;
			opened = false;
		} catch (Exception e) {
			GameEngine.logError(-1270, e);
		}
	}


	/**
	 * With root "/cache/", "a/b.dat" makes "/cache/a/" and opens "/cache/a/b.dat", and
	 * "/res/x.png" loses its leading slash to give "/cache/res/x.png"; other absolute names are
	 * used as given.
	 */
	public synchronized boolean createFile(String fname, boolean writable) {
		try {
			String pathp = "";
			if ((!fname.startsWith("/") && needsRoot(fname))
					|| fname.startsWith("/res/")) {
				pathp = GameEngine.getImageCacheDir();
				if (pathp == null || pathp.equals("")) {
					GameEngine.logTrace("Root is not specified");
					return false;
				}
			}
			if (pathp.endsWith("/") && fname.startsWith("/")) {
				fname = fname.substring(1, fname.length());
			}
			// Create intermediate folders
			for (int i = 0; i < fname.length(); i++) {
				if (fname.charAt(i) == '/') {
					String tempPath = pathp + fname.substring(0, i + 1);
					File s = new File(tempPath);
					if (!s.exists()) {
						s.mkdir();
					}
				}
			}
			path = pathp + fname;
			File f = new File(path);
			// A directory counts as success, but nothing is opened and opened stays false.
			if (f.isDirectory())
				return true;
			if (writable)
			{
				if (openFiles.containsKey(path))
					GameEngine.logTrace("File is Opened , " + path);
				else
					openFiles.put(path, this);
			}
			// Mode "r" throws when the file is missing, which ends in false; "rw" creates it.
			file = new RandomAccessFile(f, writable ? "rw" : "r");
			writeMode = writable;
			opened = true;
		} catch (Exception e) {
			GameEngine.logTrace("failed open file" + " " + fname + " "
					+ e.toString());
			GameEngine.logError(-1278, e);
			return false;
		}
		return true;
	}

	/**
	 * Writes the low 8 bits of b at the write cursor; the first write creates that cursor at end
	 * of file.
	 */
	public synchronized void writeByte(int b) {
		try {
			if (!opened)
				return;
			if (output == null) {
				output = new FileStoreOutput(this);
			}
			output.write(b);
		} catch (Exception e) {
			GameEngine.logError(-1277, e);
		}
	}

	public synchronized void writeString(String s) {
		try {
			if (!opened)
				return;
			// No length is written, so a reader must know the byte count, as readString(length)
			// expects.
			byte[] sb = s.getBytes("UTF-8");
			write(sb, 0, sb.length);
		} catch (Exception e) {
			GameEngine.logError(-1276, e);
		}
	}

	public synchronized void write(byte[] b, int off, int len) {
		try {
			if (!opened)
				return;
			if (output == null) {
				output = new FileStoreOutput(this);
			}
			output.write(b, off, len);
		} catch (Exception e) {
			GameEngine.logError(-1277, e);
		}
	}

	/**
	 * Big-endian: 258 is written as 00 00 01 02.
	 */
	public synchronized void writeInt(int i) {
		writeByte(i >>> 24);
		writeByte(i >>> 16);
		writeByte(i >>> 8);
		writeByte(i);
	}

	public synchronized void writeShort(int i) {
		writeByte(i >>> 8);
		writeByte(i);
	}

	/**
	 * Reads at the read cursor; a count of 0 becomes -1 so loops such as copyTo stop, and errors
	 * also give -1.
	 */
	public int read(byte[] b, int off, int len) {
		int ret = -1;
		try {
			ensureInput();

			ret = FileUtil.readFullyAt(input, b, off, len);
			if (ret == 0)
				ret = -1;
		} catch (Exception e) {
			GameEngine.logError(-1281, e);
		}
		return ret;
	}

	/**
	 * Big-endian: bytes 00 00 01 02 give 258; bytes not read stay zero.
	 */
	public int readInt() {
		byte[] b = new byte[4];
		read(b, 0, 4);
		return (((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
	}

	public int readShort() {
		byte[] b = new byte[2];
		read(b, 0, 2);
		// The first byte is not masked, so the result is signed: FF 01 gives -255, and 01 02 gives
		// 258.
		return (b[0] << 8) | (b[1] & 0xFF);
	}

	public void skip(long count) {
		try {
			ensureInput();
			input.skip(count);
		} catch (Exception e) {
			GameEngine.logError(-1283, e);
		}
	}

	public String getName() {
		return path;
	}

	/**
	 * Reopens this instance read-only on fileName, reads its whole length into an int-sized buffer
	 * and closes it; returns null when the file is missing or will not open.
	 */
	public byte[] readFileBytes(String fileName) {
		if (this.exists(fileName) && createFile(fileName, false)) {
			byte b[] = new byte[(int) length()];
			read(b, 0, b.length);
			close();
			return b;
		}
		return null;
	}

	/**
	 * Each call gives a new cursor at 0 on the shared file, kept apart from input.
	 */
	public InputStream openInputStream() {
		return new FileStoreInput(this);
	}

	public String readString(int length)
	{
		try
		{
			byte nameBuf[] = new byte[length];
			read(nameBuf, 0, nameBuf.length);
			return new String(nameBuf, "UTF-8");
		} catch (Exception e){ e.printStackTrace(); return ""; }
	}
	/**
	 * Unlike exists, a "/res/" name is not put under the root; returns -1 when the file is absent.
	 */
	public long getFileLength(String filename)
	{
		int length = -1;
		try{
			
					String path	 = "";
					if (!filename.startsWith("/") && needsRoot(filename)) {
						path = GameEngine.getImageCacheDir();
					if (path == null || path.equals("")) {
						GameEngine
								.logTrace("Root is not specified");
						return -1;
					}
				}
				if (path.endsWith("/") && filename.startsWith("/")) {
					filename = filename
							.substring(1, filename.length());
				}
				filename = path + filename;
				File f = new File(filename);
				if (f.exists()) {
					length = (int)f.length();
				}
		}catch (Exception e){e.printStackTrace();}
		return length;
		
	}
	
	/**
	 * Rewinds the read cursor through seekWrite(0), copies 1 MiB chunks until read gives -1, then
	 * closes the destination; always returns true.
	 */
	public boolean copyTo(RecordStore destfile)
	{
		seekWrite(0);
		int maxBufSize = 1024 * 1024;
		byte[] buf = new byte[maxBufSize];
		int count;
		while ((count = read(buf, 0, maxBufSize)) > 0)
			destfile.write(buf, 0, count);
		destfile.close();
		return true;
	}

	@Override
	public boolean exists(String filePath) {
		try {
			String path = "";
			if ((!filePath.startsWith("/") && needsRoot(filePath)) || filePath.startsWith("/res/")) {
				path = GameEngine.getImageCacheDir();
				if (path == null || path.equals("")) {
					GameEngine.logTrace("Root is not specified");
					return false;
				}
			}
			if (path.endsWith("/") && filePath.startsWith("/")) {
				filePath = filePath.substring(1, filePath.length());
			}
			filePath = path + filePath;
			File f = new File(filePath);
			return f.exists();
		} catch (Exception e) {
			GameEngine.logError(-1282, e);
		}
		return false;
	}

	@Override
	public synchronized boolean openWritable(String fname) {
		return createFile(fname, true);
	}

	@Override
	public boolean deleteFile(String fileName) {
		String path	 = "";
		if ((!fileName.startsWith("/") && needsRoot(fileName)) || fileName.startsWith("/res/")) {
			path = GameEngine.getImageCacheDir();
			if (path == null || path.equals("")) {
				GameEngine.logTrace("Root is not specified");
				return false;
			}
		}
		if (path.endsWith("/") && fileName.startsWith("/")) {
			fileName = fileName.substring(1, fileName.length());
		}
		fileName = path + fileName;
		// A folder name ending in "/" is made sure to exist (VoiceNoteDialog passes its voices/ folder before saving into it).
		if (fileName.endsWith("/")) return new File(fileName).isDirectory() || new File(fileName).mkdirs();
		boolean deleted = new File(fileName).delete();
		if (!deleted)
			GameEngine.logTrace("\u5220\u9664\u6587\u4ef6\u5931\u8d25,fileName=" + fileName);
		return deleted;
	}

	/**
	 * Removes the file (every caller uses it to delete one); true when it was there and is gone.
	 */
	public boolean removeFile(String fileName) {
		// With root "/cache" and "a.dat", the missing "/" is added to give "/cache/a.dat"; "/res/"
		// names get no special handling.
		String root = GameEngine.getImageCacheDir();
		if (!fileName.startsWith("/") && root != null) {
			fileName = (root.endsWith("/") ? root : root + "/") + fileName;
		}
		return new File(fileName).delete();
	}

	public boolean createDirs(String fileName) {
		try{
			String path	 = "";
			if (!fileName.startsWith("/") && needsRoot(fileName)) {
				path = GameEngine.getImageCacheDir();
				if (path == null || path.equals("")) {
					GameEngine.logTrace("Root is not specified");
					return false;
				}
			}
			if (path.endsWith("/") && fileName.startsWith("/")) {
				fileName = fileName.substring(1, fileName.length());
			}
			fileName = path + fileName;
			// The trailing "/" makes the loop also create the last component.
			if (!fileName.endsWith("/"))
				fileName += "/";
			// Scanning from index 8 skips slashes in the first 8 characters: "/cache/a/b/" creates
			// "/cache/a/" and "/cache/a/b/" but not "/cache/".
			for (int i = 8; i < fileName.length(); i++) {
				if (fileName.charAt(i) == '/') {
					String tempPath = fileName.substring(0, i + 1);
					File s = new File(tempPath);
					if (!s.exists()) {
						s.mkdir();
					}
				}
			}
			return true;
		}catch (Exception e)
		{
			GameEngine.logError(-1286, e);
		}
		return false;
	}

}
