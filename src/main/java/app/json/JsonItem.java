/*
 * Converts a tree of typed values to and from a compact binary form and a JSON-like text. Each
 * item holds a type code, an optional key and a value, and ARRAY items hold a Vector of child
 * items. Text enters through parse and parseJsonText and leaves through toString and
 * appendJsonText. Binary leaves through writeTo, writeLength and writeItems and returns through
 * parseBytes, readLength and readItems. Both binary sides must agree on the header byte (type in
 * the high nibble, key length in the low nibble), the variable-length prefix and the big-endian
 * payloads. The At and ByKey accessors catch failures and return -1 or null.
 */
package app.json;

import app.GameEngine;
import app.util.Base64Util;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class JsonItem {

	/**
	 * Optional name. In the binary form its length goes in four bits, so writeItems rejects keys
	 * over 15 characters.
	 */
	String key;
	/**
	 * Type code from the constants below; it decides the class of value: Integer for BYTE through
	 * INT, Long for UINT and LONG, Float, Double, byte[], String, or a Vector of JsonItem for
	 * ARRAY.
	 */
	int type;
	Object value;

	/**
	 * Codes are written into the high four bits of each header byte, so every code must stay
	 * within 0 to 15; ARRAY is 11, which makes 0xB0 the first byte writeTo emits.
	 */
	private static final byte BYTE = 1;
	private static final byte BYTES = 9;
	private static final byte FLOAT = 7;
	private static final byte DOUBLE = 8;
	private static final byte INT = 5;
	private static final byte LONG = 6;
	private static final byte SHORT = 3;
	private static final byte UBYTE = 0;
	private static final byte USHORT = 2;
	private static final byte UINT = 4;
	private static final byte STRING = 10;
	private static final byte ARRAY = 11;

	/**
	 * Leaves type at 0 (UBYTE) and value null; fromBytes, parseBytes or parse then set the real
	 * type.
	 */
	public JsonItem() {
		super();
		this.key = null;
	}

	public JsonItem(int type, String key, Object value) {
		super();
		this.type = type;
		this.key = key;
		this.value = value;
		// An ARRAY always needs a Vector, since addItem, findItem and the writers cast value to
		// one.
		if (type == JsonItem.ARRAY && value == null)
			this.value = new Vector<JsonItem>();
	}

	/**
	 * Copies the run of number characters into out and returns how many were read; the run is not
	 * validated, so text like 1-2e is taken whole and later stored as STRING text.
	 */
	private int readNumber(StringBuffer text, int start, StringBuffer out) {
		int i;
		for (i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c <= '9' && c >= '0' || c == '.' || c == 'E' || c == 'e' || c == '+' || c == '-')
				out.append(c);
			else
				break;
		}
		return i - start;
	}

	/**
	 * Reads from the opening quote, which may be ' or ", and returns the count consumed including
	 * both quotes: for "ab" at 0 the loop stops at 3, steps past the quote and returns 4.
	 */
	private int readQuotedString(StringBuffer text, int start, StringBuffer out) {
		int ret = start + 1;
		char c;
		char q = text.charAt(start); // " OR '
		int i;
		for (i = ret; i < text.length(); i++) {
			c = text.charAt(i);
			// Escaped n, t and r become control characters, u takes four hex digits, and any other
			// escaped character, such as a quote or a backslash, is copied as it is.
			if (c == '\\') {
				i++;
				c = text.charAt(i);
				if (c == 'N' || c == 'n') {
					out.append('\n');
					continue;
				}
				if (c == 'T' || c == 't') {
					out.append('\t');
					continue;
				}
				if (c == 'R' || c == 'r') {
					out.append('\r');
					continue;
				}
				if (c == 'U' || c == 'u') {
					// Integer.decode reads a leading # as hex, so the escape u0041 becomes #0041,
					// then 65, then 'A'; i then skips the four digits.
					out.append((char) Integer.decode("#" + text.substring(i + 1, i + 1 + 4)).intValue());
					i += 4;
					continue;
				}
				out.append(text.charAt(i));
			} else {
				if (c == q) {
					i++;
					break;
				}
				out.append(c);
			}
		}
		return i - start;
	}

	/**
	 * Picks the narrowest code, signed before unsigned at each width: 100 gives BYTE, 200 UBYTE,
	 * -200 SHORT, 40000 USHORT, 3000000000 UINT, and anything outside both 32-bit ranges LONG.
	 */
	private int smallestIntType(long v) {
		if (v < 128 && v >= -128)
			return JsonItem.BYTE;
		if (v >= 128 && v < 256)
			return JsonItem.UBYTE;

		if (v < 32768 && v >= -32768)
			return JsonItem.SHORT;
		if (v >= 32768 && v < 4 * 16384)
			return JsonItem.USHORT;

		if (v <= 2147483647 && v >= -2147483648)
			return JsonItem.INT;
		if (v > 2147483647 && v < 4294967296L)
			return JsonItem.UINT;
		return JsonItem.LONG;
	}

	public static JsonItem createArray() {
		return new JsonItem(JsonItem.ARRAY, null, null);
	}

	public static JsonItem createNamedArray(String key) {
		return new JsonItem(JsonItem.ARRAY, key, null);
	}

	/**
	 * A null or empty array yields an item with type 0 and a null value; malformed data throws
	 * from parseBytes.
	 */
	public static JsonItem fromBytes(byte[] data) {
		JsonItem ret = new JsonItem();
		ret.parseBytes(data);
		return ret;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void readItems(Vector items, DataInputStream in) throws IOException {
		int len = in.available();
		len = items.size();
		for (int i = 0; in.available() > 0 && i < items.size(); i++) {
			int b = in.readUnsignedByte();
			// The high nibble is the type code and the low nibble the key length, where 0 means no
			// key.
			int ret = b >> 4;
			int keyLen = b & 0xF;
			byte[] key;
			JsonItem item = new JsonItem();
			item.type = ret;

			if (keyLen != 0) {
				key = new byte[keyLen];
				in.read(key);
				item.key = new String(key, "UTF-8");
			}
			items.setElementAt(item, i);
			// Nested arrays are read depth-first, with the child count and then every child before
			// the next sibling, the same order writeItems uses.
			if (JsonItem.ARRAY == ret) {
				int arrayItemsCount = readBoundedLength(in);
				item.value = new Vector(arrayItemsCount);
				((Vector) item.value).setSize(arrayItemsCount);
				readItems((Vector) item.value, in);
				continue;
			}
			switch (item.type) {
			case JsonItem.BYTE:
				item.value = new Integer(in.readByte());
				break;
			case JsonItem.UBYTE:
				item.value = new Integer(in.readUnsignedByte());
				break;
			case JsonItem.SHORT:
				item.value = new Integer(in.readShort());
				break;
			case JsonItem.USHORT:
				item.value = new Integer(in.readUnsignedShort());
				break;
			case JsonItem.INT:
				item.value = new Integer(in.readInt());
				break;

			case JsonItem.UINT:
				// Masking widens the signed int to its unsigned value, so the bytes FF FF FF FF
				// read back as 4294967295.
				item.value = new Long(in.readInt() & 0xFFFFFFFFL);
				break;
			case JsonItem.LONG:
				item.value = new Long(in.readLong());
				break;
			case JsonItem.FLOAT:
				item.value = new Float(in.readFloat());
				break;
			case JsonItem.DOUBLE:
				item.value = new Double(in.readDouble());
				break;
			case JsonItem.BYTES:
				// readBoundedLength refuses any length larger than the bytes left, so a bad prefix
				// fails before the array is allocated.
				key = new byte[readBoundedLength(in)];
				in.read(key);
				item.value = key;
				break;
			case JsonItem.STRING:
				key = new byte[readBoundedLength(in)];
				in.read(key);
				item.value = new String(key, "UTF-8");
				break;

			default:
				// No payload is consumed for an unknown code, so the next byte is read as the
				// following item's header.
				GameEngine.logTrace("Json Item has Error Type");
				break;
			}
		}
	}

	/**
	 * Parses one bracketed group at or after start into this item's Vector and returns the
	 * characters consumed through the closing bracket. Callers add that count to their own index.
	 * Square and curly groups both become ARRAY, and the closing bracket is not matched against
	 * the opening one.
	 */
	private int parseJsonText(StringBuffer text, int start) throws Exception {
		int pos = start + skipWhitespace(text, start);
		char t = text.charAt(pos);
		if (t != '[' && t != '{')
			throw new Exception("Invalid start char ,want [|{] get " + t);
		// If this item is already an ARRAY, parsed children are appended after its existing ones.
		if (type != JsonItem.ARRAY) {
			value = new Vector();
			type = JsonItem.ARRAY;
		}
		char c;
		StringBuffer name = new StringBuffer();
		// This local buffer shadows the value field; children still reach the field's Vector
		// through addItem.
		StringBuffer value = new StringBuffer();
		// each branch advances i past what it consumed
		for (int i = pos + 1; i < text.length();) {
			i += skipWhitespace(text, i);
			c = text.charAt(i);
			// The first quoted string waits in name. A second one while name is set makes a keyed
			// STRING, so "a":"b" gives key a and value b. A lone string in an array stays in name
			// until a comma or closing bracket flushes it as a keyless item.
			if (c == '"' || c == '\'') {
				if (name.length() != 0) {
					i += readQuotedString(text, i, value);
					JsonItem item = new JsonItem(JsonItem.STRING, name.toString(), value.toString());
					addItem(item);
					name.setLength(0);
					value.setLength(0);
				} else {
					i += readQuotedString(text, i, name); // key
				}
			} else if (c == ':') {
				i++;
				continue;
			} else if (c == ',') {
				if (name.length() != 0) {
					addItem(new JsonItem(JsonItem.STRING, null, name.toString()));
					name.setLength(0);
				}
				i++;
			} else if (c == '[' || c == '{') {
				JsonItem item = new JsonItem(JsonItem.ARRAY, null, null);
				if (name.length() != 0)
					item.setKey(name.toString());
				name.setLength(0);
				addItem(item);
				// The recursive call returns a count relative to i that ends just past the child's
				// closing bracket.
				i += item.parseJsonText(text, i);
			} else if (c == ']' || c == '}') {
				if (name.length() != 0)
					addItem(new JsonItem(JsonItem.STRING, null, name.toString()));
				// The count includes the closing bracket: for [1] at 0, the number moves i to 2
				// and this returns 2 + 1 - 0 = 3.
				return i + 1 - start;
			} else if (c >= '0' && c <= '9' || c == '-' || c == '.' || c=='+') {
				if (name.length() != 0) {
					i += readNumber(text, i, value);
					JsonItem item = new JsonItem(JsonItem.STRING, name.toString(), value.toString());
					addItem(item);
					name.setLength(0);
					value.setLength(0);
				} else {
					i += readNumber(text, i, value);
					JsonItem item = new JsonItem(JsonItem.STRING, null, value.toString());
					addItem(item);
					value.setLength(0);
				}
			} else if (c == 'n') {
				// null becomes a STRING item with a null value, which appendJsonText writes back
				// as an empty quoted string.
				if (text.charAt(i+1) == 'u' && 
						text.charAt(i+2) == 'l' && text.charAt(i+3) == 'l') {
					i += 4;
					if (name.length() != 0) {
						JsonItem item = new JsonItem(JsonItem.STRING, name.toString(), null);
						addItem(item);
						name.setLength(0);
					} else {
						JsonItem item = new JsonItem(JsonItem.STRING, null, null);
						addItem(item);
					}
				} else {
					i++;
				}
			} else if (c == 't' || c == 'f') {
				// true and false are kept as STRING text, like numbers.
				String word = c == 't' ? "true" : "false";
				if (text.length() >= i + word.length() && text.substring(i, i + word.length()).equals(word)) {
					i += word.length();
					addItem(new JsonItem(JsonItem.STRING, name.length() != 0 ? name.toString() : null, word));
					name.setLength(0);
				} else {
					i++;
				}
			} else {
				GameEngine.logTrace("Invalid char " + c);
				i++;
			}
		}
		// Reached only when the text ends before this group's closing bracket.
		throw new Exception("Invalid Format!");
	}

	/**
	 * Writes a length in one to four bytes, with the byte count marked by leading 1 bits of the
	 * first byte: 0xxxxxxx, 10xxxxxx, 110xxxxx, 1110xxxx. For 300, 300 | 0x8000 = 0x812C goes out
	 * as 81 2C. Lengths of 2^28 or more throw, and the value returned carries the marker bits.
	 */
	private int writeLength(DataOutputStream dos, int len) throws Exception {
		if (len < 128)
			dos.writeByte((byte) len);
		else if (len < 16384) { // 1<<14
			len |= (2 << 14);
			dos.writeShort((short) len);
		} else if (len < 2097152) { // 1<<21
			len |= (6 << 21);
			dos.writeShort((len >> 8));
			dos.writeByte((byte) (len & 0XFF));
		} else if (len < 268435456) { // 1<<28
			len |= 0xE0000000;
			dos.writeInt(len);
		} else
			throw new Exception();
		return len;
	}

	/**
	 * Returns how many spaces, tabs, CRs and LFs follow start, or 0 if none do.
	 */
	private int skipWhitespace(StringBuffer text, int start) {
		char c;
		int i;
		for (i = start; i < text.length(); i++) {
			c = text.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
				continue;
			}
			break;
		}
		return i - start;
	}

	@SuppressWarnings("rawtypes")
	private void writeItems(Vector items, DataOutputStream out, ProgressSink sink) throws Exception {
		if (null == items)
			return;
		for (int i = 0; i < items.size(); i++) {
			JsonItem item = (JsonItem) items.elementAt(i);

			if (item.key != null) {
				if (item.key.length() > 15) {
					GameEngine.logTrace("Json Key is too long ,must <= 15 !");
					throw new Exception("Json Key is too long ,must <= 15 !");
				}
				else out.writeByte((item.type << 4) | item.key.length());
				for (int j = 0; j < item.key.length(); j++) {
					// Each char goes out as its low eight bits, one byte per char, which keeps the
					// byte count equal to the key length stored in the header.
					out.writeByte(item.key.charAt(j));
				}
				// Sink counts cover header, key and payload bytes; the prefixes written by
				// writeLength are not reported to it.
				if (sink != null)
					sink.advance(item.key.length() + 1);
			} else {
				out.writeByte(item.type << 4);
				if (sink != null)
					sink.advance(1);
			}

			switch (item.type) {
			case JsonItem.BYTE:
			case JsonItem.UBYTE:
				out.writeByte(((Integer) item.value).intValue());
				if (sink != null)
					sink.advance(1);
				break;
			case JsonItem.SHORT:
			case JsonItem.USHORT:
				out.writeShort(((Integer) item.value).intValue());
				if (sink != null)
					sink.advance(2);
				break;
			case JsonItem.INT:
				out.writeInt(((Integer) item.value).intValue());
				if (sink != null)
					sink.advance(4);
				break;
			case JsonItem.LONG:
				out.writeLong(((Long) item.value).longValue());
				if (sink != null)
					sink.advance(8);
				break;
			case JsonItem.UINT:
				// The cast keeps the low 32 bits, which readItems masks back to the unsigned
				// value.
				out.writeInt((int) ((Long) item.value).longValue());
				if (sink != null)
					sink.advance(4);
				break;
			case JsonItem.FLOAT:
				out.writeFloat(((Float) item.value).floatValue());
				if (sink != null)
					sink.advance(4);
				break;
			case JsonItem.DOUBLE:
				out.writeDouble(((Double) item.value).doubleValue());
				if (sink != null)
					sink.advance(8);
				break;
			case JsonItem.BYTES:
				// A null array is written as length 0 and reads back as an empty array rather than
				// null.
				if (item.value == null) {
					writeLength(out, 0);
					break;
				}
				byte[] data = (byte[]) item.value;
				writeLength(out, data.length);

				// written in 4096-byte chunks so progress is reported as it goes
				int c = 0;
				for (int j = 0; j < data.length / 4096; j++) {
					out.write(data, c, 4096);
					if (sink != null)
						sink.advance(4096);
					c += 4096;
				}
				if (data.length - c > 0) {
					out.write(data, c, data.length - c);
					if (sink != null)
						sink.advance(data.length - c);
				}
				break;

			case JsonItem.STRING:
				if (item.value == null) {
					writeLength(out, 0);
					break;
				}
				data = ((String) item.value).getBytes("UTF-8");
				writeLength(out, data.length);
				out.write(data);

				if (sink != null)
					sink.advance(data.length);
				break;

			case JsonItem.ARRAY:
				if (item.value == null) {
					// A single zero byte is the one-byte encoding of count 0.
					out.writeByte(0);
					if (sink != null)
						sink.advance(1);
					break;
				}
				writeLength(out, ((Vector) item.value).size());
				writeItems((Vector) item.value, out, sink);
				break;

			default:
				throw new Exception("Json Item has Error Type");
			}

		}
	}

	@SuppressWarnings("rawtypes")
	private void appendJsonText(Vector items, StringBuffer out) throws Exception {

		boolean isHashTable = false;
		if (null == items)
			return;
		for (int i = 0; i < items.size(); i++) {
			JsonItem item = (JsonItem) items.elementAt(i);

			if (item.key != null) {
				isHashTable = true;
			}
		}
		if (isHashTable) {
			out.append('{');
		} else
			out.append('[');
		for (int i = 0; i < items.size(); i++) {
			JsonItem item = (JsonItem) items.elementAt(i);

			if (item.key != null) {
				out.append("\"" + item.key + "\":");
			}

			switch (item.type) {
			case JsonItem.BYTE:
			case JsonItem.UBYTE:
			case JsonItem.SHORT:
			case JsonItem.USHORT:
			case JsonItem.INT:
				out.append(((Integer) item.value).intValue());
				break;
			case JsonItem.LONG:
			case JsonItem.UINT:
				out.append(((Long) item.value).longValue());
				break;

			case JsonItem.FLOAT:
				out.append(((Float) item.value).floatValue());
				break;
			case JsonItem.DOUBLE:
				out.append(((Double) item.value).doubleValue());
				break;
			case JsonItem.BYTES:
				if (item.value == null) {
					out.append("\"\"");
					break;
				}
				byte[] data = (byte[]) item.value;

				// Binary data becomes quoted Base64 text, which parses back as a STRING and not as
				// BYTES.
				String text = Base64Util.encode(data, 0, data.length);
				out.append("\"");
				for (int j = 0; j < text.length(); j++) {
					char c = text.charAt(j);
					if (c == '"' || c == '\\') {
						out.append('\\');
					}
					out.append(c);
				}

				out.append("\"");
				break;

			case JsonItem.STRING:
				if (item.value == null) {
					out.append("\"\"");
					break;
				}
				text = (String) item.value;
				out.append("\"");
				for (int j = 0; j < text.length(); j++) {
					char c = text.charAt(j);
					// Newline, tab and CR become the escapes that readQuotedString decodes; other
					// control characters are copied raw.
					if (c == '\n') {
						c = 'n';
						out.append('\\');
					} else if (c == '\t') {
						c = 't';
						out.append('\\');
					} else if (c == '\r') {
						c = 'r';
						out.append('\\');
					} else if (c == '"' || c == '\\') {
						out.append('\\');
					}
					out.append(c);
				}
				out.append("\"");
				break;
			case JsonItem.ARRAY:
				appendJsonText((Vector) item.value, out);
				break;
			default:
				throw new Exception("Json Item has Error Type " + item);
			}
			// A comma goes only between items, never after the last.
			if (i != items.size() - 1)
				out.append(',');

		}
		if (isHashTable) {
			out.append('}');
		} else
			out.append(']');
	}

	/**
	 * Inverse of writeLength, where each leading 1 bit of the first byte adds a byte. For 81 2C,
	 * bit 7 is set and bit 6 clear, so 0x81 & 127 = 1, which is shifted and ORed with 0x2C to give
	 * 300.
	 */
	private int readLength(DataInputStream dis) throws IOException {
		int len = dis.readUnsignedByte();

		if ((len & 128) != 0) {
			if ((len & 64) == 0) { // 1 more byte
				len &= 127;
			} else {
				if ((len & 32) == 0) { // 2 more bytes
					len &= 63;
					len <<= 8;
					len |= dis.readUnsignedByte();
				} else {
					// a lead byte of 1111xxxx is returned as it is
					if ((len & 16) != 0)
						return len;
					// 3 more bytes
					len &= 31;
					len <<= 8;
					len |= dis.readUnsignedByte();
					len <<= 8;
					len |= dis.readUnsignedByte();
				}
			}
			// Every multi-byte form ends by appending its last byte here.
			len <<= 8;
			len |= dis.readUnsignedByte();
		}

		return len;
	}

	/**
	 * Bounds a length by the bytes left in the stream; since each child takes at least one byte,
	 * the same test also holds for array counts.
	 */
	private int readBoundedLength(DataInputStream dis) throws IOException {
		int len = readLength(dis);
		if (len < 0 || len > dis.available())
			throw new IOException("Length " + len + " exceeds remaining data");
		return len;
	}

	/**
	 * Integer.decode accepts 0x and # hex and reads a leading 0 as octal, so STRING 010 gives 8,
	 * and text such as 1.5 throws NumberFormatException; LONG and UINT are rejected.
	 */
	public int getInt() throws Exception {
		switch (type) {
		case JsonItem.BYTE:
		case JsonItem.UBYTE:
		case JsonItem.SHORT:
		case JsonItem.USHORT:
		case JsonItem.INT:
			return ((Integer) value).intValue();
		case JsonItem.STRING:
			if (value == null)
				return 0;
			return Integer.decode((String) value);
		default:
			throw new Exception("data type error");
		}
	}

	/**
	 * Widens the Integer codes, returns LONG and UINT directly, and decodes STRING with
	 * Long.decode under the same rules as getInt.
	 */
	public long getLong() throws Exception {
		switch (type) {
		case JsonItem.BYTE:
		case JsonItem.UBYTE:
		case JsonItem.SHORT:
		case JsonItem.USHORT:
		case JsonItem.INT:
			return ((Integer) value).intValue();
		case JsonItem.LONG:
		case JsonItem.UINT:
			return ((Long) value).longValue();
		case JsonItem.STRING:
			if (value == null)
				return 0;
			return Long.decode((String) value);
		default:
			throw new Exception("data type error");
		}
	}

	public String getKey() {
		return key;
	}

	/**
	 * BYTES decode as UTF-8, and every other type uses toString, so INT 5 gives 5 and an ARRAY
	 * gives the Vector's own text.
	 */
	public String getString() throws UnsupportedEncodingException {
		if (value == null)
			return null;
		if (type == JsonItem.STRING)
			return (String) value;
		else if (type == JsonItem.BYTES)
			return new String((byte[]) value, "UTF-8");
		else
			return value.toString();
	}

	public Object getValue() {
		return value;
	}

	@SuppressWarnings({ "rawtypes" })
	public JsonItem insertAt(JsonItem item, int index) {
		if (type != JsonItem.ARRAY)
			return null;
		((Vector) value).insertElementAt(item, index);
		return item;
	}

	public boolean isArray() {
		return type == JsonItem.ARRAY;
	}

	@SuppressWarnings({ "rawtypes" })
	public void removeItem(JsonItem item) {
		if (type == JsonItem.ARRAY)
			((Vector) value).removeElement(item);
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Stores v under the narrowest code from smallestIntType, as an Integer up to INT and as a
	 * Long for UINT and LONG, so getLong reads any of them while getInt rejects the Long ones.
	 */
	public void setLong(long v) {
		type = smallestIntType(v);
		switch (type) {
		case JsonItem.BYTE:
		case JsonItem.UBYTE:
		case JsonItem.SHORT:
		case JsonItem.USHORT:
		case JsonItem.INT:
			value = new Integer((int) v);
			break;
		case JsonItem.LONG:
		case JsonItem.UINT:
			value = new Long((long) v);
			break;
		}
	}

	public void setString(String v) {
		type = JsonItem.STRING;
		value = v;
	}

	public void setBytes(byte[] v) {
		type = JsonItem.BYTES;
		value = v;
	}

	/**
	 * Writes the root header 0xB0 (ARRAY, no key), then the child count and the children, or count
	 * 0 for a null value; the root's own key is not written. Closing out also closes os, and any
	 * failure is logged and gives false.
	 */
	public boolean writeTo(OutputStream os, ProgressSink sink) {
		try {
			DataOutputStream out = new DataOutputStream(os);

			out.writeByte(0xB0);
			if (sink != null)
				sink.advance(1);

			if (value != null) {
				writeLength(out, ((Vector) value).size());
				writeItems((Vector) value, out, sink);
			} else {
				out.writeByte(0);
				if (sink != null)
					sink.advance(1);
			}
			out.close();
		} catch (Exception e) {
			GameEngine.logException(e);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when writeTo fails, for example when value holds something other than a Vector.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			if (!writeTo(os, null))
				return null;
			byte[] data = os.toByteArray();
			os.close();
			return data;
		} catch (Exception ex) {
			GameEngine.logException(ex);
			return null;
		}
	}

	/**
	 * Updates the first item with this key in place, keeping its position, or appends a new one;
	 * returns null on a non-ARRAY, and a null key throws from findItem.
	 */
	public JsonItem setItem(int itype, String key, Object v) {
		if (type != JsonItem.ARRAY)
			return null;
		@SuppressWarnings("rawtypes")
		Vector items = (Vector) value;
		JsonItem item = findItem(key);
		if (item != null) {
			item.type = itype;
			item.key = key;
			item.value = v;
		} else {
			item = new JsonItem(itype, key, v);
			items.addElement(item);
		}
		return item;
	}

	/**
	 * Like setItem, but setLong chooses the narrowest integer code, so the stored type can change
	 * on each update.
	 */
	public JsonItem putLong(String key, long v) {
		if (type != JsonItem.ARRAY)
			return null;
		JsonItem item = findItem(key);
		if (item != null) {
			item.setLong(v);
		} else {
			item = new JsonItem();
			item.setKey(key);
			item.setLong(v);
			((Vector) value).addElement(item);
		}
		return item;
	}

	public JsonItem putString(String key, String v) {
		if (type != JsonItem.ARRAY)
			return null;
		JsonItem item = findItem(key);
		if (item != null) {
			item.setString(v);
		} else {
			item = new JsonItem();
			item.setKey(key);
			item.setString(v);
			((Vector) value).addElement(item);
		}
		return item;
	}

	public JsonItem putBytes(String key, byte[] v) {
		if (type != JsonItem.ARRAY)
			return null;
		JsonItem item = findItem(key);
		if (item != null) {
			item.setBytes(v);
		} else {
			item = new JsonItem();
			item.setKey(key);
			item.setBytes(v);
			((Vector) value).addElement(item);
		}

		return item;

	}

	@SuppressWarnings({ "unchecked" })
	public JsonItem addItem(JsonItem item) {
		if (type != JsonItem.ARRAY)
			return null;
		((Vector) value).addElement(item);
		return item;
	}

	public JsonItem addArray(String key) {
		// On a non-ARRAY parent addItem refuses the child, yet the new detached array is still
		// returned.
		JsonItem item = new JsonItem(JsonItem.ARRAY, key, null);
		addItem(item);
		return item;
	}

	@Override
	public JsonItem clone() {
		try {
			return fromBytes(toBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public boolean parseBytes(byte[] dis) {
		if (dis == null || dis.length <= 0)
			return false;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(dis);
			DataInputStream in = new DataInputStream(is);
			int b = in.readUnsignedByte();
			type = b >> 4;
			if (type == JsonItem.ARRAY) {
				int len = readBoundedLength(in);
				value = new Vector(len);
				((Vector) value).setSize(len);
				readItems((Vector) value, in);
			}
			in.close();
			is.close();
		} catch (Exception err) {
			GameEngine.logException(err);
			// checked exception thrown without being declared
			throw JsonItem.<RuntimeException>sneakyThrow(new Exception("Parse Json Data failed:" + err.getMessage()));

		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public boolean parseBytesAt(byte[] dis, int pos) throws Exception {
		if (dis == null || dis.length <= 0)
			return false;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(dis);
			DataInputStream in;
			// Skipping pos bytes means available() counts only the bytes from pos on, so the
			// length bounds apply to that rest.
			is.skip(pos);
			in = new DataInputStream(is);
			int b = in.readUnsignedByte();
			type = b >> 4;
			if (type == JsonItem.ARRAY) {
				int len = readBoundedLength(in);
				value = new Vector(len);
				((Vector) value).setSize(len);
				readItems((Vector) value, in);
			}
			in.close();
			is.close();
		} catch (Exception err) {
			GameEngine.logException(err);
			throw new Exception("Parse Json Data failed:" + err.getMessage());

		}
		return true;
	}

	public JsonItem parse(String jsonStr) throws Exception {
		// Characters after the first complete group are ignored.
		parseJsonText(new StringBuffer(jsonStr), 0);
		return this;
	}

	public byte[] getBytes() throws Exception {
		if (type == JsonItem.BYTES) {
			return (byte[]) value;
		} else {
			throw new Exception("data type error");
		}
	}

	/**
	 * elementAt throws for an index outside 0 to size-1; a non-ARRAY gives null.
	 */
	public JsonItem getItem(int idx) {

		if (type == JsonItem.ARRAY) {
			return (JsonItem) ((Vector) value).elementAt(idx);
		} else
			return null;
	}

	@SuppressWarnings({ "rawtypes" })
	public JsonItem findItem(String key) {
		if (type == JsonItem.ARRAY) {
			Vector items = (Vector) value;
			for (int i = 0; i < items.size(); i++) {
				JsonItem item = (JsonItem) items.elementAt(i);
				if (key.equals(item.key)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * A missing index or a non-BYTES item is logged and gives null.
	 */
	public byte[] getBytesAt(int index) {
		try {
			return getItem(index).getBytes();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;
	}

	public byte[] getBytesByKey(String key) {
		try {
			return findItem(key).getBytes();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;
	}

	/**
	 * A bad index or an unsupported type is logged and gives -1.
	 */
	public int getIntAt(int index) {
		try {
			return getItem(index).getInt();
		} catch (Exception e) {
			GameEngine.logException(e);
		}

		return -1;
	}

	public int getIntByKey(String key) {
		try {
			return findItem(key).getInt();
		} catch (Exception e) {
			// a missing key or a wrong type yields -1
		}
		return -1;
	}

	public long getLongAt(int index) {
		try {
			return getItem(index).getLong();
		} catch (Exception e) {
			// a missing item or a wrong type yields -1
		}
		return -1;
	}

	public long getLongByKey(String key) {
		try {
			return findItem(key).getLong();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return -1;
	}

	/**
	 * Child count, or 0 for any item that is not an ARRAY.
	 */
	public int size2() {
		if (type == JsonItem.ARRAY) {
			return ((Vector<?>) value).size();
		}
		return 0;
	}

	// The name the track reader calls size2 by.
	public int count() {
		return size2();
	}

	@Override
	public String toString() {
		try {
			StringBuffer out = new StringBuffer();
			appendJsonText((Vector) value, out);
			return out.toString();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;

	}

	public String getStringAt(int index) {
		try {
			return getItem(index).getString();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;
	}

	public String getStringByKey(String key) {
		try {
			JsonItem item = findItem(key);
			if (item != null)
				return item.getString();
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public Vector getValues(int start, int length) {
		return getValuesDecoded(start, length, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector getValuesDecoded(int start, int length, boolean decodeBytes) {
		try {
			Vector v = new Vector(length);
			v.setSize(length);
			for (int i = start; i < start + length; i++) {
				Object value = getItem(i).value;
				if (decodeBytes) {
					if (byte[].class.isInstance(value))
						value = new String((byte[]) value, "UTF-8");
				}
				v.setElementAt(value, i - start);
			}
			return v;
		} catch (Exception e) {
			GameEngine.logException(e);
		}
		return null;
	}

	/**
	 * STRING is read with Float.parseFloat and DOUBLE is narrowed; LONG and UINT are rejected.
	 */
	public float getFloat() throws Exception {
		switch (type) {
		case JsonItem.BYTE:
		case JsonItem.UBYTE:
		case JsonItem.SHORT:
		case JsonItem.USHORT:
		case JsonItem.INT:
			return ((Integer) value).intValue();
		case JsonItem.FLOAT:
			return ((Float) value).floatValue();
		case JsonItem.STRING:
			return Float.parseFloat((String) value);
		case JsonItem.DOUBLE:
			return ((Double) value).floatValue();
		default:
			throw new Exception("data type error");
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
