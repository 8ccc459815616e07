/*
 * Builds command packets as byte arrays and scrambles or checks them. Each build method writes two
 * zero bytes, a command byte and its fields through a BitWriter, and returns null after printing
 * the trace if any step throws. The two leading bytes are slots for encodePacket, which XORs the
 * body with a time-derived key, stores the transformed key in byte 1 and an XOR check in byte 0;
 * verifyPacket checks that byte and undoes both steps in place.
 */
package app.protocol;

import app.GameEngine;
import app.util.BitWriter;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PacketBuilder {


	/**
	 * 预编码
	 * 
	 * @param d
	 */
	public static void encodePacket(byte[] d) {
		// 加密 lfrx
		int key = (int) ((System.currentTimeMillis()) & 0xFF);
		// Key is the low 8 bits of the current time in ms; only bytes from index 2 are XORed,
		// leaving both header slots. Arrays shorter than 2 fail at the d[1] store.
		for (int p = 2; p < d.length; p++) {
			d[p] = (byte) (d[p] ^ (byte) key);
		}
		byte lfrx = (byte) key;
		// Four rounds of XOR with 0x5a then a one-bit right rotation; e.g. key 0x00 becomes 0x5a,
		// then 0x2d after the first round. verifyPacket runs the inverse.
		for (int i = 0; i < 4; i++) {
			// 异或后向右循环移位
			byte x = (byte) (lfrx ^ 0x5a);
			lfrx = ((byte) (((x >> 1) & 0x7F) | (x << 7)));
		}
		d[1] = lfrx;

		// Check byte is byte 1 XORed with every body byte, taken after scrambling, so it covers
		// what is sent.
		d[0] = d[1];
		for (int i = 2; i < d.length; i++) {
			d[0] ^= d[i];
		}
	}

	
	/**
	 * Check the hash and decode the data.
	 * @param buf
	 * @return
	 */
	public static boolean verifyPacket(byte[] buf) {
		try {
			if(buf.length < 5) return false;
				
			byte[] data = buf;
			// Recomputes the check; a mismatch leaves the buffer untouched and returns false.
			byte hash = data[1];
			for (int p = 2; p < data.length; p++) {
				hash ^= data[p];
			}
			// 验证hash值
			if (hash == data[0]) {
				int key = data[1];
				// Each round rotates left by one bit then XORs 0x5a, undoing one encodePacket
				// round; only the low 8 bits of key matter since it is cast to byte when used.
				for (int i = 0; i < 4; i++) {
					// 向左rlc
					byte lfrx = (byte) ((key >> 7) & 0x01);
					key = (byte) ((key << 1)| lfrx);
					key ^= 0x5a;
				}
				// 数据解密
				data[1] = (byte) key;
				// Works in place: on success byte 1 holds the plain key and the body is restored.
				for (int i = 2; i < data.length; i++) {
					data[i] = (byte) (data[i] ^ (byte) key);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 握手
	 * @param productId
	 * @return
	 */
	public static byte[] buildHandshake(int productId) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			// Command 0x64, then the appId from GameEngine.settings, then productId.
			data.writeShort(0x00);
			data.writeByte(0x64);
			data.writeInt(GameEngine.settings.appId);
			data.writeInt(productId);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * Send Handshake Ping response
	 * @param sid
	 * @return
	 */
	public static byte[] buildPing(int sid) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			// Command 0x00 followed only by sid.
			data.writeShort(0x00);
			data.writeByte(0x00);
			data.writeInt(sid);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * Single Group 组播
	 * 
	 * @param groupId
	 * @param action
	 * @return
	 */
	public static byte[] buildGroupPacket(int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			// Command 0x07 with groupId, a count fixed at 1 and the action, the shape
			// buildMultiGroup fills from a list.
			data.writeShort(0x00);
			data.writeByte(0x07);
			data.writeInt(groupId);
			data.writeShort(1);// count
			data.writeInt(action);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * Multi Group 组播
	 * 
	 * @param groupId
	 * @param ids
	 * @return
	 */
	public static byte[] buildMultiGroup(int groupId, Vector<Integer> ids) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(0x07);
			data.writeInt(groupId);
			// Count is a short here, whereas buildPairList and the polling builders write one
			// byte.
			data.writeShort(ids.size());// count
			for (int i = 0; i < ids.size(); i++) {
				data.writeInt(ids.get(i));
			}
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * 0x0C: 时间 + SID
	 * 
	 * @param sid
	 * @param timeSecs
	 * @return
	 */
	public static byte[] buildTimeSet(int sid, int timeSecs) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			// Command 0x0c: time value first, then sid.
			data.writeShort(0x00);
			data.writeByte(0x0c);
			data.writeInt(timeSecs);
			data.writeInt(sid);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	// 单色灯控制
	public static byte[] buildLightControl(int id, int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			// Command 5 with groupId then id, sub-command 2, then five bytes with action in the
			// second; the dimmer, color, timer and mode builders use the first, third, fourth and
			// fifth.
			data.writeByte(5);
			data.writeInt(groupId);
			data.writeInt(id);
			data.writeByte(2); // cmd
			data.writeByte(0);
			data.writeByte(action);
					
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(0);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * 彩灯控制 - 调光
	 * 
	 * @param id
	 * @param groupId
	 * @param action
	 * @return
	 */
	public static byte[] buildDimmerControl(int id, int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(5);
			data.writeInt(groupId);
			data.writeInt(id);
			// Sub-command 1, action in the first byte.
			data.writeByte(1); // cmd
			data.writeByte(action);
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(0);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	// 彩灯控制 - 色彩
	public static byte[] buildColorControl(int id, int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(5);
			data.writeInt(groupId);
			data.writeInt(id);
			// Sub-command 4, action in the third byte.
			data.writeByte(4); // cmd
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(action);
			data.writeByte(0);
			data.writeByte(0);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	// 彩灯控制 - 模式
	public static byte[] buildModeControl(int id, int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(5);
			data.writeInt(groupId);
			data.writeInt(id);
			// Sub-command 0x10, action in the last byte.
			data.writeByte(0x10); // cmd
			data.writeByte(0x00);
			data.writeByte(0x00);
			data.writeByte(0x00);
			data.writeByte(0x00);
			data.writeByte(action); // 模式号
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	// 彩灯控制 - 定时
	public static byte[] buildTimerControl(int id, int groupId, int action) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(5);
			data.writeInt(groupId);
			data.writeInt(id);
			// Sub-command 0x08, action in the fourth byte.
			data.writeByte(0x08); // cmd
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(0);
			data.writeByte(action);
			data.writeByte(0x00);
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	// 控制开关
	public static byte[] buildPairList(int id, Vector<Integer> ids,
			Vector<Integer> cmds)  {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(0x0A); // cmd
			data.writeInt(id);
			// ids and cmds are paired by index; a shorter cmds throws inside the try and null is
			// returned.
			data.writeByte(ids.size());
			for (int i = 0; i < ids.size(); i++) {
				data.writeInt(ids.get(i));
				data.writeInt(cmds.get(i));
			}
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	
	// 单色变色
	public static byte[] buildSinglePolling(int id, int speed, int fromColor,
			int toColor) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			// Same command 2 layout as buildMultiPolling with one entry: speed sits where an item
			// id goes, then one from/to pair.
			data.writeByte(2); // cmd 
			data.writeInt(id);
			data.writeByte(1); // count
			data.writeInt(speed);
			data.writeByte(1); // count
			data.writeInt(fromColor);
			data.writeInt(toColor);
			
			byte[] ret =  bytesOut.toByteArray();

			GameEngine.logWarning("Send Single Polling "+ speed  +"->"+  fromColor);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	/**
	 * 多变色
	 * 
	 * @param id
	 * @param ids
	 *            唯一ID数组
	 * @param fromColors
	 *            起始颜色数组
	 * @param toColors
	 *            终止颜色数组
	 * @return
	 */
	public static byte[] buildMultiPolling(int id, Vector<Integer> ids,
			Vector<Integer> fromColors, Vector<Integer> toColors) {
		try {
			// 把ID分组
			Hashtable<Integer, Vector<Long>> group = new Hashtable<Integer, Vector<Long>>();
			for (int i = 0; i < ids.size(); i++) {
				int itemId = (int) ids.get(i) & 0xffffffff;
				// From value in the high 32 bits, to value in the low 32; masking the to value
				// keeps its sign bits out of the high half.
				final long colors = ((long) (fromColors.get(i)))
						<< 32
						| ((long) (toColors.get(i)) & 0xffffffffL);
				Vector<Long> list;
				// Pairs for a repeated id gather in one list, so each id appears once in the
				// packet.
				if (group.containsKey(itemId)) {
					list = group.get(itemId);
				} else {
					list = new Vector<Long>();
					group.put(itemId, list);
				}
				list.add(colors);
				if (list.size() > 1) {// 删除ID
					list.removeElement(itemId);
				}
			}

			// 检查是否有冲突,剔除起始颜色
			Iterator<?> iter = group.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				int itemId = (Integer) entry.getKey();
				Vector<Long> val = (Vector<Long>) entry.getValue();
				// For ids with several pairs, pairs whose from value equals the id are dropped;
				// e.g. id 7 with 7→3 and 5→9 keeps only 5→9. If all match, the count becomes 0.
				if (val.size() > 1) {
					for (int j = val.size() - 1; j >= 0; j--) {
						long colors = val.get(j);
						int fromColor = (int) (colors >> 32);
						if (fromColor == itemId) {
							val.remove(j);
						}
					}
				}
			}

			// 生成数据包
			StringBuffer sb = new StringBuffer();
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00);
			data.writeByte(2); // cmd

			data.writeInt(id);
			// One-byte group count; groups follow Hashtable iteration order, not the order of ids.
			data.writeByte(group.size()); // count  
			iter = group.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				data.writeInt((Integer) entry.getKey());
				sb.append(entry.getKey()).append("(");
				
				Vector<Long> val = (Vector<Long>) entry.getValue();
				// Per id: the id, a byte count, then each from and to value; sb mirrors this for
				// the warning log.
				data.writeByte(val.size()); // count
				for(long color:val) { 
					data.writeInt((int) (color >> 32));
					data.writeInt((int)  (color & 0xffffffffL));
					sb.append(  (int) (color  >> 32) ).append("_").append( (int)  (color & 0xffffffffL));
					sb.append(",");
				}
				 
				sb.append(") ");
			}
			GameEngine.logWarning("Send MultiPolling "+ sb.toString());
			byte[] ret =  bytesOut.toByteArray();

			return ret;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	

	public static byte[] buildReadList(int id, Vector<Integer> ids) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00); 
			// Command 0x65 with id and a short count; buildWriteList uses the same shape with
			// 0x66.
			data.writeByte(0x65);
			data.writeInt(id);
			data.writeShort(ids.size()); // count 
			for (int i = 0; i < ids.size(); i++) { 
				data.writeInt(ids.get(i)); 
			}
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

  
 
	// 灯具写入列表
	public static byte[] buildWriteList(int id, Vector<Integer> ids) {
		try {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(32);
			BitWriter data = new BitWriter(bytesOut);
			data.writeShort(0x00); 
			data.writeByte(0x66);
			data.writeInt(id);
			data.writeShort(ids.size()); // count 
			for (int i = 0; i < ids.size(); i++) { 
				
				data.writeInt(ids.get(i)); 
			}
			return bytesOut.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
