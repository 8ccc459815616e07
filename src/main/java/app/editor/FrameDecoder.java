/*
 * Decodes a run of twelve-value records from a bit stream. A record count is read first, then each
 * value is read as a residual against a prediction made from up to two preceding records. decode
 * builds and returns a new list and leaves the frames field untouched; clearFrames only empties
 * that field.
 */
package app.editor;

import app.util.ByteReader;

import java.util.Vector;

public class FrameDecoder {
	protected Vector<Record> frames = new Vector();

	public void clearFrames() {
		this.frames.clear();
	}


	public Vector<Record> decode(byte[] data, int offset, int len ) {
		Vector<Record> result = new Vector();
		ByteReader bb = new ByteReader(data, offset, len);

		try {
			// last[0] is the record being built, and last[1] and last[2] are the two before it;
			// they shift down after each record.
			Record[] last = new Record[3];
			int cnt;
			for (cnt = 0; cnt < 3; ++cnt) {
				last[cnt] = null;
			}


			// each frame is stored as a delta from a prediction built on the previous frames
			for (cnt = bb.readBits(); cnt > 0; --cnt) {
				Record frame = new Record();
				last[0] = frame;
				int i;
				if (last[2] != null) {
					for (i = 0; i < frame.values.length; ++i) {
						// The prediction extrapolates linearly: with a previous value of 10 and
						// one before that of 7, it is 2*10 - 7 = 13, so a residual of 1 gives 14.
						last[0].values[i] =
								last[1].values[i] * 2 - last[2].values[i]
										+ bb.readBits();
					}
				} else if (last[1] != null) {
					for (i = 0; i < frame.values.length; ++i) {
						last[0].values[i] = last[1].values[i]
								+ bb.readBits();
					}
				} else {
					for (i = 0; i < frame.values.length; ++i) {
						last[0].values[i] = bb.readBits();
					}
				}

				result.add(frame);
				last[2] = last[1];
				last[1] = last[0];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public static class Record {
		public int[] values;

		public Record(int v0, int v1, int v2, int v3, int v4, int v5,
					  int v6, int v7, int v8, int v9, int v10, int v11) {
			this.values = new int[12];
			this.setValues(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11);
		}

		public Record() {
			this.values = new int[12];
		}

		public void setValues(int v0, int v1, int v2, int v3, int v4, int v5,
							  int v6, int v7, int v8, int v9, int v10, int v11) {
			this.values[0] = v0;
			this.values[1] = v1;
			this.values[2] = v2;
			this.values[3] = v3;
			this.values[4] = v4;
			this.values[5] = v5;
			this.values[6] = v6;
			this.values[7] = v7;
			this.values[8] = v8;
			this.values[9] = v9;
			this.values[10] = v10;
			this.values[11] = v11;
		}
	}
}
