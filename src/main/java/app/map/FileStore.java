/*
 * Reads and writes UTF-8 text files in the app's private storage. It uses the main activity when
 * one exists, and otherwise the context last stored in the static field.
 */
package app.map;

import android.content.Context;

import com.seltevan.android.MainActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.GameEngine;

/**
 * 全局工具类
 * 
 */
public class FileStore {
	public static Context context ;

	public FileStore() {
	}

	/**
	 * 读文本文件
	 * 
	 * @param filePath
	 */
	public static String readFile(String filePath) {
		String result = "";
		try {
			FileInputStream fis = null;
			// Keeps the last usable context, so a later call without an activity can still open
			// files.
			context = MainActivity.instance==null?context:MainActivity.instance;
			fis = context.openFileInput(filePath);
			if (fis != null) {
				// Reads the whole file in one read sized by available().
				byte[] b = new byte[fis.available()];
				fis.read(b, 0, b.length);
				result = new String(b, "UTF-8");
				try {
					fis.close();
				} catch (FileNotFoundException e1) {
				}
			}
		} catch (FileNotFoundException e) {

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * 写文本文件
	 * 
	 * @param filePath
	 *            String
	 * @param string
	 *            String
	 * @return boolean
	 */
	public static boolean writeFile(String filePath, String string) {
		try {
			context = MainActivity.instance==null?context:MainActivity.instance;
			// MODE_PRIVATE replaces any existing file.
			FileOutputStream fos = context.openFileOutput(filePath,
					Context.MODE_PRIVATE);
			try {
				byte[] b = string.getBytes("UTF-8");
				fos.write(b);
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		} catch (Exception e) {
			// Any failure is logged under code -1050 and reported as false.
			GameEngine.logError(-1050, e);
			return false;
		}
		return true;

	}

}
