/*
 * Wraps a read-only SQLite file with single-value queries and a row cursor. Each single-value
 * query closes its cursor itself, while queryRow hands its cursor to a Row that the caller must
 * close.
 */
package app.map;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {
	public Integer queryInt(String text) {
		SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(text, null);
		Integer v = null;
		// A value is returned only for exactly one row; zero rows or several rows give null.
		if (cursor.moveToFirst() && cursor.getCount() == 1) {
			v = cursor.getInt(0);
		}
		cursor.close();
		return v;
	}
	public String queryString(String text) {
		SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(text, null);
		String s = null;
		if (cursor.moveToFirst() && cursor.getCount() == 1) {
			s = cursor.getString(0);
		}
		cursor.close();
		return s;
	}
	public byte[] queryBlob(String text) {
		SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(text, null);
		byte[] b = null;
		if (cursor.moveToFirst() && cursor.getCount() == 1) {
			b = cursor.getBlob(0);
		}
		cursor.close();
		return b;
	}
	public Database(String file) {
		db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
	}
	public void close() {
		if(db != null) {
			db.close();
			db = null;
		}
	}
	private SQLiteDatabase db = null;
	public class Row {
		SQLiteCursor cursor;
		Row(SQLiteCursor cursor) {
			this.cursor = cursor;
		}
		public boolean moveNext() {
			// The first row is already current when a Row is returned, so it is read before the
			// first moveNext.
			return cursor.moveToNext() && cursor.getCount() > 0;
		}
		public void close() {
			cursor.close();
		}
		public int getInt(int p) {
			// Column numbers are 1-based: getInt(1) reads column 0.
			return cursor.getInt(p-1);
		}
	}
	public Row queryRow(String text) {
		SQLiteCursor cursor  = (SQLiteCursor)db.rawQuery(text ,null);
		// Returns null when there are no rows, otherwise a Row positioned on the first one.
		if (cursor.moveToFirst()) {
			return new Row(cursor);
		}
		cursor.close();
		return null;
	}
}
