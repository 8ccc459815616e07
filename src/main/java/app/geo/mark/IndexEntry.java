/*
 * Decodes fixed 12-byte index records from a byte array into entries holding coordinates, flags,
 * level and size. parseRecords walks the array, and each constructor call reads one record.
 */
package app.geo.mark;

import app.util.FileUtil;

class IndexEntry {

	int xCoord;
	int yCoord;
	int flags;
	int level;
	int width;
	int height;

	IndexEntry(byte[] index, int offset) {
		// The argument is a record number, and multiplying by 12 turns it into the record's byte
		// position.
		offset *= 12;
		xCoord = FileUtil.readUnsignedShort(index, offset);
		offset += 2;
		yCoord = FileUtil.readUnsignedShort(index, offset);
		offset += 2;
		flags = FileUtil.readUnsignedShort(index, offset);
		offset += 2;
        // next byte holds the high bits of the three values above
        flags |= (index[offset] << 14) & 0x30000;
		// Each value takes two bits of byte 6 as its bits 16-17: flags from bits 2-3, y from bits
		// 4-5 and x from bits 6-7. For example, 0xC0 adds 0x30000 to x only. The mask also drops
		// any sign extension from the signed byte.
		xCoord |= (index[offset] << 10) & 0x30000;
		yCoord |= (index[offset] << 12) & 0x30000;
		offset += 1;
		level = index[offset] & 0xff;
		offset += 1;
		width = FileUtil.readUnsignedShort(index, offset);
		offset += 2;
		height = FileUtil.readUnsignedShort(index, offset);
		offset += 2;
	}

	static IndexEntry[] parseRecords(byte[] index, int length) {
		// A trailing partial record is dropped, so a length of 30 gives 2 entries.
		int count = (length) / 12;
		IndexEntry[] list = new IndexEntry[count];
		for (int i = 0; i < count; i++) {
			list[i] = new IndexEntry(index, i);
		}
		return list;
	}
}
