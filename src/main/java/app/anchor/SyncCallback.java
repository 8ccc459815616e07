/*
 * Fetches the server's anchor list, sending the last saved checksum, and merges the reply into
 * local storage. The reply is read by position: error code, count, creator id, new checksum and a
 * raw-deflate block of backtick-separated fields. Each group of 18 fields becomes an Anchor stored
 * through AnchorManager, and then synced, clean local anchors missing from the reply are deleted.
 * The listener runs only when the count is positive, so with a zero count or a failed request the
 * follow-up sync in getInstance never starts.
 */
package app.anchor;

import app.GameEngine;
import app.GeoPoint;
import app.core.Listener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;
import app.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class SyncCallback implements ResponseListener {
    /**
     * Set by fetch and called once the reply has been merged.
     */
    Listener listener = null;

    @Override
    public void onComplete(Request request) {
        if (request.sent) {
            JsonItem json = request.parseResponse();
            int errCode = json.getIntAt(0);
            if (errCode == 0) {
                Vector remoteItems = new Vector();
                int totalCount = json.getIntAt(1);
                if (totalCount > 0) {
                    int creatorId = json.getIntAt(2);
                    String md5 = json.getStringAt(3);
                    byte[] compressed = json.getBytesAt(4);
                    // true selects raw deflate with no zlib header; the Inflater is ended in
                    // finally because InflaterInputStream does not end one supplied by the caller.
                    Inflater inflater = new Inflater(true);
                    InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(compressed), inflater);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    String result;
                    try {
                        // Copies in 1024-byte chunks until read reports no more data.
                        while (true) {
                            int count = iis.read(b);
                            if (count <= 0) {
                                break;
                            }
                            bao.write(b, 0, count);
                        }
                        iis.close();
                        result = new String(bao.toByteArray(), "UTF-8");
                    } catch (Exception error) {
                        GameEngine.logException(error);
                        result = null;
                    } finally {
                        inflater.end();
                    }
                    if (result != null) {
                        // 18 backtick-separated fields per anchor
                        String[] params = FileUtil.splitStrings(result, '`');
                        // Order within each group: id, name, x, y, alt, coordinate state, GPS
                        // flag, catalog id, catalog, tel, addr, comm, group, photos, voices, feed,
                        // create time, shared; the second anchor starts at index 18. Every anchor
                        // gets the reply's creator id and keeps dirty 0, so store writes it
                        // without uploading.
                        int i = 0;
                        while (i < params.length) {
                            Anchor item = new Anchor();
                            item.creatorId = creatorId;
                            item.anchorId = Long.parseLong(params[i]);
                            item.name = params[i + 1];
                            item.location = new GeoPoint(Integer.parseInt(params[i + 2]), Integer.parseInt(params[i + 3]), (byte) Integer.parseInt(params[i + 5]));
                            item.alt = Integer.parseInt(params[i + 4]);
                            item.gpsCoord = Integer.parseInt(params[i + 6]) == 1;
                            item.catalogId = Integer.parseInt(params[i + 7]);
                            item.catalog = params[i + 8];
                            item.tel = params[i + 9];
                            item.addr = params[i + 10];
                            item.comm = params[i + 11];
                            item.group = params[i + 12];
                            item.photos = params[i + 13];
                            item.voices = params[i + 14];
                            item.feed = params[i + 15];
                            item.createTime = Integer.parseInt(params[i + 16]);
                            item.shared = params[i + 17].equals("1");
                            remoteItems.add(item);
                            AnchorManager.getInstance().store(item, null);
                            i += 18;
                        }
                        // The checksum is saved only after decoding and parsing succeed, so a
                        // failure leaves the old value for the next fetch.
                        FileUtil.saveText("ANCHORS/md5", md5);
                    } else {
                        GameEngine.logTrace("Error in Anchor query");
                    }
                    // drop synced local anchors that the server no longer lists
                    Vector local = result != null ? AnchorManager.getInstance().loadVisible() : new Vector();
                    for (int j = 0; j < local.size(); j++) {
                        Anchor one = (Anchor) local.get(j);
                        // Local or dirty anchors still have changes to upload and are kept; only
                        // synced, clean ones absent from the reply are removed.
                        if (!one.deleted && !one.local && !one.isDirty()) {
                            boolean found = false;
                            int k = 0;
                            while (true) {
                                if (k >= remoteItems.size()) {
                                    break;
                                } else if (((Anchor) remoteItems.get(k)).anchorId == one.anchorId) {
                                    found = true;
                                    break;
                                } else {
                                    k++;
                                }
                            }
                            if (!found) {
                                AnchorManager.getInstance().deleteLocal(one.anchorId);
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onFinished(true);
                    }
                }
            } else {
                // A nonzero code shows a localized error and the listener is not called.
                String message = GameEngine.getLocalizedString(722);
                FileUtil.showMessage(message);
            }
        }
    }

    /**
     * A missing checksum file is sent as empty text. The callback field is overwritten, so only
     * the latest fetch's listener is kept.
     */
    public void fetch(Listener callback) {
        listener = callback;
        String oldmd5 = FileUtil.readText("ANCHORS/md5");
        if (oldmd5 == null) {
            oldmd5 = "";
        }
        ApiService.getAnchorList(1, oldmd5, this);
    }
}
