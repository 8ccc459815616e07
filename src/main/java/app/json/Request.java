/*
 * Holds one request's JSON parameters and turns them into a cached base64 string: the parameters
 * are prefixed with an 8-byte header of the static nonce and peerKey, then xor-encrypted and
 * encoded. extractFrame finds an '@'-delimited frame in raw response bytes, decodes and decrypts
 * it, and passes it to checkAuth. checkAuth validates the nonce and key, may adopt a new peerKey
 * and session, and strips a 12-byte header before the payload is stored. parseResponse then parses
 * the stored bytes lazily and may push a login scene. nonce, peerKey and authFailures are static
 * and shared by every request.
 */
package app.json;

import app.GameEngine;
import app.login.LoginHandler;
import app.ui3.Dismissable;
import app.util.Base64Codec;
import app.util.RecordStore;

import java.util.Random;

public class Request implements DownloadEntry {
	public long id = 0;
	public int state = 0;
	public int timeoutMs = 60000;
	public int maxRetries = 2;
	/**
	 * Both constructors overwrite this default with their argument; the one-argument constructor
	 * sets 0.
	 */
	public int queueIndex = 1;
	public String endpoint = null;
	public String baseUrl = null;
	public RecordStore handler = null;
	public boolean sent = false;
	public Object attachment = null;
	public boolean cancelled = false;
	private byte[] responseBytes = null;
	private JsonItem parsedResponse = null;
	public String session = null;
	public int errorCode = 0;
	/**
	 * Replaced only when a non-null item is passed in; release sets it to null.
	 */
	protected JsonItem params = new JsonItem(11, null, null);
	public int bytesSent = 0;
	public int attempts = 0;
	public int lastError = -1;
	/**
	 * Returned as-is by encodeParams until checkAuth clears it on a matching nonce, so a resend
	 * re-encodes with the current peerKey.
	 */
	public String cachedEncoded = null;
	public static int nonce;
	static {
		// Each pass seeds a new Random from the clock, and the loop repeats until the value is
		// non-zero.
		while (nonce == 0) {
			nonce = new Random(System.currentTimeMillis()).nextInt();
		}
	}

	public int serial = instanceCounter++;
	static int instanceCounter = 0;

	public ResponseListener listener = null;
	/**
	 * Starts at 0 and is replaced by the key in a response whose third header int is 1.
	 */
	static int peerKey = 0;
	/**
	 * Shared by both failure branches of checkAuth and reset to 0 only on an accepted response.
	 */
	static int authFailures = 0;

	public Request(long id) {
		this.init(id, null, 0, null);
	}

	public Request(long id, JsonItem newItem, int queue, ResponseListener responseListener) {
		this.init(id, newItem, queue, responseListener);
	}

	private void init(long id, JsonItem newItem, int queue, ResponseListener responseListener) {
		this.queueIndex = queue;
		if (newItem != null) {
			this.params = newItem;
		}

		this.id = id;
		this.listener = responseListener;
	}

	@Override
	public void addProgress(int bytes) {
		this.bytesSent += bytes;
	}

	public JsonItem child(String key) {
		return this.params.addArray(key);
	}

	public JsonItem putLong(String key, long value) {
		return this.params.putLong(key, value);
	}

	public JsonItem putString(String key, String value) {
		return this.params.putString(key, value);
	}

	public JsonItem putBytes(String key, byte[] value) {
		return this.params.putBytes(key, value);
	}

	public void addParams(JsonItem item) {
		for (int i = 0; i < item.size2(); ++i) {
			this.params.addItem(item.getItem(i));
		}

	}


	/**
	 * Unlike clearAll, this keeps the stored response and maxRetries, and it always returns true.
	 */
	public boolean reset() {
		this.state = 0;
		this.bytesSent = 0;
		this.attempts = 0;
		return true;
	}

	public void release() {
		this.parsedResponse = null;
		this.responseBytes = null;
		this.params = null;
	}

	public boolean isSameAs(Request req) {
		if (req == null) {
			return false;
		} else if (req.params == this.params) {
			return true;
		} else if (req.params != null && this.params != null) {
			return this.params.toString().equals(req.params.toBytes());
		} else {
			return false;
		}
	}

	public byte[] getResponseBytes() {
		return this.responseBytes;
	}

	public JsonItem parseResponse() {
		try {
			// Parsed only once; a failed parse leaves the field null, so the next call tries
			// again.
			if (this.parsedResponse == null) {
				this.parsedResponse = new JsonItem();
				if (!this.parsedResponse.parseBytes(this.responseBytes)) {
					this.parsedResponse = null;
					return null;
				}


				// A keyed first item triggers a search for an "error" object with code 100; an
				// unkeyed first item equal to -100 triggers the same login scene. Any exception
				// here is caught, and null is returned.
				if (this.parsedResponse.size2() > 0) {
					JsonItem bg = this.parsedResponse.getItem(0);
					if (bg.key != null && !bg.key.equals("")) {
						JsonItem scene = this.parsedResponse.findItem("error");
						if (scene != null && scene.isArray()
								&& scene.findItem("code").getInt() == 100) {
							Dismissable js = GameEngine.getMainTemplate();
							LoginHandler.pushLoginScene(js, this, true);
						}
					} else if (bg.getInt() == -100) {
						Dismissable js = GameEngine.getMainTemplate();
						LoginHandler.pushLoginScene(js, this, true);
					}
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
			this.parsedResponse = null;
		}

		return this.parsedResponse;
	}

	public String encodeParams() {
		// The cached string is still returned after release.
		if (this.cachedEncoded != null) {
			return this.cachedEncoded;
		} else if (this.params == null) {
			return null;
		} else {
			byte[] bytes = this.prependHeader(this.params.toBytes());
			// Each stage over 262144 bytes asks for garbage collection before the next copy.
			if (bytes.length > 256 * 1024) {
				System.gc();
			}
			byte[] xored = Base64Codec.xorEncrypt(bytes);
			if (xored.length > 256 * 1024) {
				System.gc();
			}
			this.cachedEncoded = Base64Codec.encode(xored);
			if (this.cachedEncoded.length() > 256 * 1024) {
				System.gc();
			}
			return this.cachedEncoded;
		}
	}

	// 8-byte header: client nonce, then the key last received from the peer
	byte[] prependHeader(byte[] data) {
		// For example, 10 bytes of params become 18 bytes: the nonce in bytes 0–3, peerKey in 4–7
		// and the params from byte 8.
		byte[] result = new byte[data.length + 8];
		app.util.FileUtil.writeInt(result, 0, nonce);
		app.util.FileUtil.writeInt(result, 4, peerKey);
		System.arraycopy(data, 0, result, 8, data.length);
		return result;
	}

	public void clearAll() {
		this.maxRetries = 2;
		this.responseBytes = null;
		this.parsedResponse = null;
		this.state = 0;
		this.bytesSent = 0;
		this.attempts = 0;
	}

	public void setResponseBytes(byte[] data) {
		this.responseBytes = data;
	}

	// frame layout: "@@@@@" + payload length + "@" + encoded payload
	public boolean extractFrame(byte[] firePos) {
		int headerStart = -1;
		int digits = -1;

		// Finds the first run of five '@' bytes (value 64), then the next '@' that ends the length
		// digits. For example, the frame "@@@@@4@abcd" gives headerStart 0 and digits 6.
		for (int fireHeader = 0; fireHeader < firePos.length - 7; ++fireHeader) {
			if (firePos[fireHeader] == 64 && firePos[fireHeader + 1] == 64
					&& firePos[fireHeader + 2] == 64 && firePos[fireHeader + 3] == 64
					&& firePos[fireHeader + 4] == 64) {
				headerStart = fireHeader;

				for (int c = fireHeader + 5; c < firePos.length - 1; ++c) {
					if (firePos[c] == 64) {
						digits = c;
						break;
					}
				}
				break;
			}
		}

		if (headerStart >= 0 && digits >= 0) {
			// In that example the length is 4, and 4 ≤ 11−6−1, so the four bytes after the '@' are
			// decoded. Non-numeric length text throws out of this method.
			int fireHeader1 = Integer
					.parseInt(new String(firePos, headerStart + 5, digits - headerStart - 5));
			if (fireHeader1 < 0 || fireHeader1 > firePos.length - digits - 1) {
				return false;
			}
			byte[] d = Base64Codec.decode(new String(firePos, digits + 1, fireHeader1));
			d = Base64Codec.xorDecrypt(d);
			d = this.checkAuth(d);
			// On rejection the previously stored response is left untouched.
			if (d == null) {
				return false;
			} else {
				this.responseBytes = d;
				this.parsedResponse = null;
				return true;
			}
		} else {
			return false;
		}
	}

	byte[] checkAuth(byte[] data) {
		// Fewer than 12 bytes are rejected without counting a failure.
		if (data == null || data.length < 12) {
			return null;
		}
		int receivedNonce = app.util.FileUtil.readInt(data, 0);
		if (receivedNonce == nonce) {
			this.cachedEncoded = null;
			int receivedKey = app.util.FileUtil.readInt(data, 4);
			// Accepted when the key matches and the third int is 0; the payload is everything
			// after byte 12.
			if (receivedKey == peerKey && app.util.FileUtil.readInt(data, 8) == 0) {
				byte[] payload = new byte[data.length - 12];
				System.arraycopy(data, 12, payload, 0, data.length - 12);
				authFailures = 0;
				return payload;
			} else if (authFailures < 10) {
				++authFailures;
				if (app.util.FileUtil.readInt(data, 8) == 1) {
					peerKey = app.util.FileUtil.readInt(data, 4);

					try {
						byte[] jsonBytes = new byte[data.length - 12];
						System.arraycopy(data, 12, jsonBytes, 0, data.length - 12);
						JsonItem sessionID = new JsonItem();
						sessionID.parseBytes(jsonBytes);
						String session = sessionID.getStringByKey("session");
						GameEngine.getGameCanvas().setSession(session);
					} catch (Exception error) {
						error.printStackTrace();
					}
				}

				return null;
			} else {
				GameEngine.showMessage(GameEngine.getLocalizedString(134));
				return null;
			}
		} else {
			// The first five nonce mismatches are silent; later ones log and show a message,
			// counting failures from either branch.
			++authFailures;
			if (authFailures <= 5) {
				return null;
			} else {
				GameEngine.logTrace("Auth failed:" + nonce + "|");
				GameEngine.showMessage(GameEngine.getLocalizedString(134));
				return null;
			}
		}
	}
}
