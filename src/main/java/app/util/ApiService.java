/*
 * Builds and sends the client's server calls. Each wrapper asks the game canvas for a new Request
 * bound to the caller's request id and ResponseListener. It sets the "rs" field to the remote
 * method name, adds its arguments as string, long or byte fields, and passes the request to
 * sendRequest. Results come back later through the listener, so the boolean wrappers return true
 * straight after sendRequest without waiting, and the Request-returning ones hand back the
 * in-flight object. A few wrappers change the request's queue, timeout, endpoint, handler or
 * attachment before sending. The static host fields, together with the SERVER_HOST setting, track
 * the active server host: loadServerHost applies a saved host, setServerHost records a new one and
 * resetServerHost restores the default.
 */
package app.util;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map2.TileCache;

/**
 * Every member is static, so the class keeps no instance state. The host array and index below are
 * shared by all callers in the process.
 */
public class ApiService {

    public static String serverIp = "203.0.113.10";
    /**
     * Picks which slot of serverHosts getServerHost reads and setServerHost writes. It starts at 0
     * and this class never changes it, so with the shown code both methods work on slot 0.
     */
    static int hostIndex = 0;
    public static String apiPath = "/api/v5.php";
    /**
     * Two slots that start out equal. Slot 0 is the host in use, since hostIndex is 0 and
     * loadServerHost writes there. Slot 1 is left alone by every method here, so resetServerHost
     * can copy it back as the default.
     */
    public static String[] serverHosts = new String[]{"wap.mapsvc.example", "wap.mapsvc.example"};
    public static String[] MessageServerHosts = new String[]{"msg.mapsvc.example"};

    /**
     * Returns the current slot without checking it. A null or empty value stored by setServerHost
     * or loadServerHost would be returned as is.
     */
    public static String getServerHost() {
        return serverHosts[hostIndex];
    }

    /**
     * Changes the active host both in memory and in persistent settings. host must be non-null
     * because equals is called on it before anything else.
     */
    public static void setServerHost(String host) {
        // Skips the settings write when the stored value already matches. Calling this repeatedly
        // with the same host then costs only a read.
        if (!host.equals(GameEngine.getStringSetting("SERVER_HOST", ""))) {
            GameEngine.saveStringSetting("SERVER_HOST", host);
        }
        // The in-memory slot is updated after persisting, so the next getServerHost returns the
        // new host even before a restart reapplies it through loadServerHost.
        serverHosts[hostIndex] = host;
    }

    /**
     * Undoes setServerHost. It blanks the saved setting so loadServerHost will not reapply it, and
     * copies the untouched default in slot 1 over slot 0.
     */
    public static void resetServerHost() {
        // loadServerHost ignores an empty stored string, so saving "" here works as "no saved
        // host".
        GameEngine.saveStringSetting("SERVER_HOST", "");
        // Writes slot 0 directly rather than serverHosts[hostIndex]. The reset takes effect on
        // getServerHost only while hostIndex stays 0.
        serverHosts[0] = serverHosts[1];
    }

    /**
     * Applies a host saved by setServerHost. It must run before the first getServerHost call that
     * should see the saved host; otherwise the built-in slot 0 value is used.
     */
    public static void loadServerHost() {
        String host = GameEngine.getStringSetting("SERVER_HOST", "");
        // A missing (null) or blank setting leaves slot 0 at whatever it already holds. A
        // non-empty value such as "h.example" replaces it.
        if (host != null && !"".equals(host)) {
            serverHosts[0] = host;
        }
    }

    /**
     * Reports an install or upgrade of the given app id, along with distributor, platform and
     * version, and has no caller-supplied listener.
     */
    public static void notifyInstall(long appId, int operation) {
        String distributor = getDistributor();
        // Request id 0 and a null listener mean nothing in the caller is tied to the reply. The
        // notification is sent and not followed up here.
        Request request = GameEngine.getGameCanvas().newRequest(0L, null);
        request.putString("rs", "common.InstallNotify");
        request.putString("dist", distributor);
        request.putString("platform", GameEngine.getPlatformName());
        // The version field joins a fixed label with the current tile scheme in parentheses. If
        // getScheme returned "s", the field would read "V7.16 (s)".
        request.putString("ver", "V7.16 (" + TileCache.getScheme() + ")");
        request.putLong("aid", appId);
        // Only operation 1 yields "install". Any other value, for example 0, 2 or -1, falls
        // through to "update".
        String operate = "install";
        if (operation != 1) {
            operate = "update";
        }
        request.putString("operate", operate);
        GameEngine.getGameCanvas().sendRequest(request);
    }

    /**
     * Reads the distributor name from the bundled conf.ini each time it is called, and falls back
     * to a built-in default name when the file yields no sections.
     */
    static String getDistributor() {
        IniFile iniFile = new IniFile("/res/conf.ini");
        // The key is looked up under the empty section name. When hasSections is false the file is
        // not queried at all and the default is used directly; when it is true, getString still
        // supplies the same default if the key is absent.
        String distributor = iniFile.hasSections() ? iniFile.getString("", "distributor", "mapsvc") : "mapsvc";
        // The parsed ini is cleared before returning. Each call builds a fresh IniFile, so
        // repeated calls (notifyInstall, registerUser) re-read the file rather than sharing state.
        iniFile.clear();
        return distributor;
    }

    /**
     * Only builds the parameter object; nothing is sent. A caller would pass the result to
     * sendCustom, which adds it to a Request with addParams before sending.
     */
    public static JsonItem buildNickNameRequest(int userId) {
        JsonItem json = new JsonItem(11, null, null);
        json.putString("rs", "user.getNickName");
        // The int user id is widened to long. putLong is the only numeric setter this class uses,
        // so every int argument here goes out as a long field.
        json.putLong("user_id", userId);
        return json;
    }

    /**
     * Files a complaint about the item with the given id, with the caller's reason text. It
     * returns true regardless of how the server answers; the outcome reaches responseListener.
     */
    public static boolean complain(long requestId, String id, String reason, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.complain");
        request.putString("id", id);
        request.putString("reasion", reason);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads a named blob into a catalog. When data is null the "data" field is left out
     * entirely, but name and catalog are still sent, so the server receives a request with no
     * payload.
     */
    public static boolean uploadFile(long requestId, String name, String catalog, byte[] data, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.uploadFile");
        request.putString("name", name);
        request.putString("catalog", catalog);
        if (data != null) {
            request.putBytes("data", data);
        }
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the tile URL pattern. Unlike most wrappers it pins the request to queue 0 instead of
     * keeping the queue that newRequest assigned.
     */
    public static boolean getTileUrlPattern(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        // Must be set before sendRequest, since the queue is chosen when the request is handed
        // over. getTileVersion and sendWithHandlerAndTag set the same index.
        request.queueIndex = 0;
        request.putString("rs", "map.GetTileURLPatternEx");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends the caller's serial number, extra string and VIP level together with two values read
     * from global state: the device IMEI from gameView and the installId. gameView must already
     * exist or the getImei call fails before anything is sent.
     */
    public static boolean checkLicense(long requestId, long sn, String ext, int vipLevel, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "license.check");
        request.putLong("sn", sn);
        request.putString("imei", GameEngine.gameView.getImei());
        request.putString("ext", ext);
        request.putLong("vip_level", vipLevel);
        request.putLong("install_id", GameEngine.installId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Asks for the current tile version of the given type. Like getTileUrlPattern it goes on queue
     * 0, so the two tile requests share that queue.
     */
    public static boolean getTileVersion(long requestId, String type, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.queueIndex = 0;
        request.putString("rs", "map.GetTileVersion");
        request.putString("type", type);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends only the serial number to unbind. Unlike checkLicense and createLicense it adds no
     * device or install id.
     */
    public static boolean unbindLicense(long requestId, long sn, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "license.unbindLicense");
        request.putLong("sn", sn);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Here the IMEI comes from the caller, not from gameView as in checkLicense. The installId is
     * still read from GameEngine, so both identifiers can come from different sources.
     */
    public static boolean createLicense(long requestId, long sn, String name, int type, String imei, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "license.create");
        request.putLong("sn", sn);
        request.putString("name", name);
        request.putLong("type", type);
        request.putString("imei", imei);
        request.putLong("install_id", GameEngine.installId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Transfers a license to another user for a number of days. The int receiver id and days are
     * widened to long fields.
     */
    public static boolean transferLicense(long requestId, long sn, int receiverId, int days, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "license.transfer");
        request.putLong("sn", sn);
        request.putLong("recieve_id", receiverId);
        request.putLong("days", days);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Takes no query arguments from the caller. The server identifies the device only by the
     * global installId and the gameView IMEI, so both must be set up before calling.
     */
    public static boolean getAvailableLicenses(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "license.getAvailableLicense");
        request.putLong("install_id", GameEngine.installId);
        request.putString("imei", GameEngine.gameView.getImei());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads a photo with position, coordinate type, category and text fields. It returns the
     * Request itself rather than true, so the caller holds the in-flight object.
     */
    public static Request addPhoto(long requestId, int lon, int lat, int coordType, int type, String title, String desc, String tel, byte[] data, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.addPhoto");
        // Longitude and latitude are sent as whole numbers, so any scaling to fixed-point integers
        // must already be done by the caller.
        request.putLong("lon", lon);
        request.putLong("lat", lat);
        request.putLong("coord_type", coordType);
        request.putLong("type", type);
        request.putString("title", title);
        request.putString("desc", desc);
        request.putString("tel", tel);
        request.putBytes("data", data);
        // 600000 ms is 600 seconds, or ten minutes. This gives the byte payload far more time than
        // requests that keep newRequest's default timeout.
        request.timeoutMs = 600000;
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    /**
     * The help.* wrappers that follow differ only in the "rs" name. getShortcut, getHelp and
     * getFaq return true, while getPrivacy, getAbout and getAgreement return the Request.
     */
    public static boolean getShortcut(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.shortcut");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    public static boolean getHelp(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.help");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    public static boolean getFaq(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.faq");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Returns the request so the caller can keep a handle to it while the privacy text is loading.
     */
    public static Request getPrivacy(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.privacy");
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    /**
     * Takes the distributor name from the caller, unlike notifyInstall and registerUser, which
     * read it from conf.ini through getDistributor.
     */
    public static Request getAbout(long requestId, String distributor, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.about");
        request.putString("dist", distributor);
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    public static Request getAgreement(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "help.agreement");
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    /**
     * Fetches pending messages for the current session. No user id is sent, so the server must
     * tell who is asking from the request context that newRequest sets up.
     */
    public static boolean getMessages(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "message.getMsg");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends a message body of the given type to one receiver id, which goes out as a long field.
     */
    public static boolean sendMessage(long requestId, int receiverId, String body, String type, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "message.sendMsg");
        request.putLong("recv_id", receiverId);
        request.putString("body", body);
        request.putString("type", type);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches stored data by id. max_width is sent alongside as a whole number for the server to
     * use when it returns the data.
     */
    public static boolean getStorageData(long requestId, String id, int maxWidth, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.getStorageData");
        request.putString("id", id);
        request.putLong("max_width", maxWidth);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Stores a blob under an id with a validity period in days, a catalog and an app id. Like
     * addPhoto it gets the ten-minute timeout and returns the Request.
     */
    public static Request putStorageData(long requestId, String id, byte[] data, int validDays, int catalog, int appId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.putStorageData");
        request.putString("id", id);
        request.putLong("valid_days", validDays);
        request.putLong("catalog", catalog);
        request.putLong("app_id", appId);
        request.putBytes("data", data);
        request.timeoutMs = 600000;
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    /**
     * Checks whether stored items exist. All ids go in one string field, so the caller is
     * responsible for joining several ids in the form the server accepts.
     */
    public static Request checkStorageData(long requestId, String ids, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.existStorageData");
        request.putString("ids", ids);
        GameEngine.getGameCanvas().sendRequest(request);
        return request;
    }

    /**
     * Asks for module firmware matching a type and version string. The version goes out as text
     * here, while getModuleAno and getModuleAlp send an int version.
     */
    public static boolean getModuleFirmware(long requestId, String type, String version, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.getModuleFireware");
        request.putString("type", type);
        request.putString("ver", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Asks for ANO data for a given hardware and software pair. The int version is widened to a
     * long "ver" field.
     */
    public static boolean getModuleAno(long requestId, String hardware, String software, int version, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.getModuleANO");
        request.putString("hardware", hardware);
        request.putString("software", software);
        request.putLong("ver", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Same fields as getModuleAno, only the "rs" name differs, so the two share one calling
     * pattern.
     */
    public static boolean getModuleAlp(long requestId, String hardware, String software, int version, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.getModuleALP");
        request.putString("hardware", hardware);
        request.putString("software", software);
        request.putLong("ver", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Activates the device with the given id. The expiry time is passed through as a
     * caller-formatted string.
     */
    public static boolean activateDevice(long requestId, int id, String expTime, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.activeDevice");
        request.putLong("id", id);
        request.putString("expTime", expTime);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches device information by the int id, sent as a long field.
     */
    public static boolean getDeviceInfo(long requestId, int id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.getDeviceInfo");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Registers a device with its short id, full id string, type, ccid and the number of years
     * until expiry.
     */
    public static boolean registerDevice(long requestId, int id, String fullId, String type, String ccid, int expYears, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "gps.regester");
        request.putLong("id", id);
        request.putString("fullID", fullId);
        request.putString("type", type);
        request.putString("ccid", ccid);
        request.putLong("expYears", expYears);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the signed-in user's personal info. It takes no arguments beyond the request id and
     * listener.
     */
    public static boolean getPersonalInfo(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.getPersonalInfo");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Queries tracks inside one rectangle given as x, y, w, h at a zoom level. It also sends a
     * start-time filter and a month filter; all of these are ints sent as long fields.
     */
    public static boolean getTrackAt(long requestId, int level, int coordType, int x, int y, int w, int h, int timeAfter, int monthFilter, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.getTrackAt");
        request.putLong("level", level);
        request.putLong("coord_type", coordType);
        request.putLong("x", x);
        request.putLong("y", y);
        request.putLong("w", w);
        request.putLong("h", h);
        request.putLong("time_after", timeAfter);
        request.putLong("month_filter", monthFilter);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Multi-area form of getTrackAt. The rectangles are packed by the caller into the single
     * bboxes string instead of four numeric fields.
     */
    public static boolean getTracksAt(long requestId, int level, String bboxes, int timeAfter, int monthFilter, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.getTracksAt");
        request.putLong("level", level);
        request.putString("bboxes", bboxes);
        request.putLong("time_after", timeAfter);
        request.putLong("month_filter", monthFilter);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Downloads one track by id. The track data arrives through responseListener, not as a return
     * value.
     */
    public static boolean downloadTrack(long requestId, int id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.downloadTrack");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Searches tracks by keyword, owner and a lon/lat window at a zoom level, with start and
     * page_size controlling which slice of results comes back.
     */
    public static boolean searchTrack(long requestId, String keyword, int userId, int lonStart, int latStart, int lonWidth, int latWidth, int level, int start, int pageSize, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.searchTrack");
        request.putLong("user_id", userId);
        request.putString("keyword", keyword);
        request.putLong("lon_start", lonStart);
        request.putLong("lat_start", latStart);
        request.putLong("lon_width", lonWidth);
        request.putLong("lat_width", latWidth);
        request.putLong("level", level);
        request.putLong("start", start);
        request.putLong("page_size", pageSize);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Renames the track with the given id. The new name is sent as is, with no null check here.
     */
    public static boolean renameTrack(long requestId, int id, String name, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.renameTrack");
        request.putLong("id", id);
        request.putString("name", name);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Copies the track with the given id through the server's save-as call. requestPage sends
     * exactly this request.
     */
    public static boolean saveTrackAs(long requestId, int id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.saveAs");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /** Asks the server to save the online track with this id as the user's own (see saveTrackAs). */
    public static boolean requestPage(long requestId, int id, ResponseListener responseListener) {
        return saveTrackAs(requestId, id, responseListener);
    }

    /**
     * Maps the boolean to 1 for shared and 0 for not shared, since only long fields carry numbers.
     */
    public static boolean shareTrack(long requestId, int id, boolean shared, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.shareTrack");
        request.putLong("id", id);
        request.putLong("is_shared", shared ? 1 : 0);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    public static boolean deleteTrack(long requestId, int id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.deleteTrack");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads a track. is_shared is passed through as the caller's int, unlike shareTrack's
     * boolean, and "data" is omitted when data is null, as in uploadFile.
     */
    public static boolean addTrack(long requestId, long id, String name, int catalog, int isShared, byte[] data, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.addTrack");
        request.putLong("id", id);
        request.putString("name", name);
        request.putLong("catalog", catalog);
        request.putLong("is_shared", isShared);
        if (data != null) {
            request.putBytes("data", data);
        }
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists cloud tracks filtered by name. A null name becomes "", so the "name" field is always
     * present in the request.
     */
    public static boolean listCloudTracks(long requestId, String name, ResponseListener responseListener) {
        String trackName;
        if (name == null) {
            trackName = "";
        } else {
            trackName = name;
        }
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "track.getCloudTrackList");
        request.putString("name", trackName);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the cities of the user's friends. Only the "rs" name is set.
     */
    public static boolean getFriendsCity(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.getFriendsCity");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the contact list. The server works out whose contacts from the session, since no id
     * is sent.
     */
    public static boolean listContacts(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.contactListEx");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Answers a contact request. agree true is sent as 1 and false as 0.
     */
    public static boolean replyContactAdd(long requestId, int friendId, boolean agree, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.contactAddReply");
        request.putLong("friend_id", friendId);
        request.putLong("agree", agree ? 1 : 0);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Asks to add a contact. The friend id is a String here, while replyContactAdd, deleteContact
     * and modifyContact take an int id.
     */
    public static boolean requestContactAdd(long requestId, String friendId, String verifyMsg, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.contactAddRequest");
        request.putString("friend_id", friendId);
        request.putString("verify_msg", verifyMsg);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Deletes a contact. The attachment is stored on the Request object, not sent as a field, so
     * it stays with the request on the client side.
     */
    public static boolean deleteContact(long requestId, int friendId, ResponseListener responseListener, Object attachment) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.contactDelete");
        request.putLong("friend_id", friendId);
        request.attachment = attachment;
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Updates a contact's nickname, phone number and group. All three strings are sent even if
     * null or unchanged.
     */
    public static boolean modifyContact(long requestId, int friendId, String nickName, String phoneNum, String group, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.contactModify");
        request.putLong("friend_id", friendId);
        request.putString("phone_num", phoneNum);
        request.putString("nick_name", nickName);
        request.putString("group", group);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Returns nothing, unlike the boolean wrappers; the list of online friends for userId reaches
     * the caller only through responseListener.
     */
    public static void getOnlineFriends(long requestId, int userId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.getOnlineFriends");
        request.putLong("user_id", userId);
        GameEngine.getGameCanvas().sendRequest(request);
    }

    /**
     * Deletes the anchor with the given long id.
     */
    public static boolean deleteAnchor(long requestId, long id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.deleteAnchor");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends the anchor as the text produced by its toString, so anchor must be non-null and its
     * toString defines what the server receives.
     */
    public static boolean addAnchor(long requestId, Anchor anchor, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.addAnchor");
        request.putString("anchor", anchor.toString());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Publishes or unpublishes an anchor. The boolean becomes 1 or 0 before being widened to long.
     */
    public static boolean publishAnchor(long requestId, long id, boolean publish, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.publishAnchor");
        request.putLong("id", id);
        request.putLong("is_publish", (long) (publish ? 1 : 0));
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches anchors inside a lon/lat window, with the screen size and catalog filter. coord_type
     * is read from the network manager when the call is made, so a later change of coordinate type
     * affects only later requests.
     */
    public static boolean getNearAnchors(long requestId, int lng, int lat, int lngWidth, int latWidth, int screenWidth, int screenHeight, String catalogs, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.getNearAnchors");
        request.putLong("lng", lng);
        request.putLong("lat", lat);
        request.putLong("lng_w", lngWidth);
        request.putLong("lat_w", latWidth);
        request.putLong("screen_w", screenWidth);
        request.putLong("screen_h", screenHeight);
        request.putString("catalogs", catalogs);
        request.putLong("coord_type", GameEngine.getNetworkManager().getCoordType());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends the same fields as getNearAnchors under a different "rs" name. A change to one field
     * list likely needs the same change in the other to keep the two requests in step.
     */
    public static boolean getNearAnchorsForCheck(long requestId, int lng, int lat, int lngWidth, int latWidth, int screenWidth, int screenHeight, String catalogs, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.getNearAnchorsForCheck");
        request.putLong("lng", lng);
        request.putLong("lat", lat);
        request.putLong("lng_w", lngWidth);
        request.putLong("lat_w", latWidth);
        request.putLong("screen_w", screenWidth);
        request.putLong("screen_h", screenHeight);
        request.putString("catalogs", catalogs);
        request.putLong("coord_type", GameEngine.getNetworkManager().getCoordType());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Requests the anchor list along with an md5 string supplied by the caller. How the server
     * uses it is decided on the server side.
     */
    public static boolean getAnchorList(long requestId, String md5, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.getAnchorListEx");
        request.putString("md5", md5);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Submits a check on an anchor with a numeric value and a text content.
     */
    public static boolean checkAddAnchor(long requestId, long id, int value, String content, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.addAnchorCheck");
        request.putLong("id", id);
        request.putLong("value", value);
        request.putString("content", content);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Same field layout as checkAddAnchor (id, value, content), only the "rs" name differs.
     */
    public static boolean addAnchorCredit(long requestId, long id, int value, String content, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.addAnchorCredit");
        request.putLong("id", id);
        request.putLong("value", value);
        request.putString("content", content);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Searches places by city and keyword. The coordinate type comes from the network manager so
     * results match the client's current coordinate system.
     */
    public static boolean searchPlace(long requestId, String city, String keyword, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.searchPlace");
        request.putString("city", city);
        request.putString("keyword", keyword);
        request.putLong("coord_type", GameEngine.getNetworkManager().getCoordType());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Keyword search limited to a lon/lat window. Like searchPlace it adds coord_type from the
     * network manager.
     */
    public static boolean searchNearPlace(long requestId, String keyword, int lng, int lat, int lngWidth, int latWidth, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "poi.searchNearPlace");
        request.putString("keyword", keyword);
        request.putLong("lng", lng);
        request.putLong("lat", lat);
        request.putLong("lng_w", lngWidth);
        request.putLong("lat_w", latWidth);
        request.putLong("coord_type", GameEngine.getNetworkManager().getCoordType());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Turns a point into an address. The coordinate type comes from the network manager, not from
     * the caller.
     */
    public static boolean regeocode(long requestId, int lon, int lat, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.regeo");
        request.putLong("lon", lon);
        request.putLong("lat", lat);
        request.putLong("coord_type", GameEngine.getNetworkManager().getCoordType());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Takes position and coordinate type from the GeoPoint itself (x, y and coordState), unlike
     * the poi wrappers, which ask the network manager. geoPoint must be non-null.
     */
    public static boolean getWeather(long requestId, GeoPoint geoPoint, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "common.getWeatherEx");
        request.putLong("lng", geoPoint.x);
        request.putLong("lat", geoPoint.y);
        request.putLong("coord_type", geoPoint.coordState);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the root URLs for downloading vector map files.
     */
    public static boolean getVectorMapDownloadRoots(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "map.getVectorMapFileDownloadRootUrls");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists vector map files of a type for a given version number.
     */
    public static boolean getVectorMapFileList(long requestId, String type, int version, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "map.getVectorMapFileListEx");
        request.putString("type", type);
        request.putLong("version", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Same fields as getVectorMapFileList, only the "rs" name differs.
     */
    public static boolean getVectorMapFileListDaily(long requestId, String type, int version, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "map.getVectorMapFileListDaily");
        request.putString("type", type);
        request.putLong("version", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Queues a map export at the given dpi, paper and centre position, with zoom level and a layer
     * list string.
     */
    public static boolean addExportMap(long requestId, int dpi, int paper, int longitude, int latitude, int level, String layers, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.addActionExportMap");
        request.putLong("dpi", dpi);
        request.putLong("paper", paper);
        request.putLong("longitude", longitude);
        request.putLong("latitude", latitude);
        request.putLong("level", level);
        request.putString("layers", layers);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Asks how many map exports the user can still make; no parameters are sent.
     */
    public static boolean getExportTimesAvailable(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.getExportTimesAvailable");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists events. No filter is sent; searchEvents is the filtered form.
     */
    public static boolean listEvents(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventList");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists the anchors of one event, identified by "eid".
     */
    public static boolean listEventAnchors(long requestId, int eventId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventAnchorList");
        request.putLong("eid", eventId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Deletes one event anchor by its long id; no event id is needed.
     */
    public static boolean deleteEventAnchor(long requestId, long id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventAnchorDelete");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Adds an anchor to an event. As in addAnchor the anchor is sent through toString and must be
     * non-null.
     */
    public static boolean createEventAnchor(long requestId, int eventId, Anchor anchor, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventAnchorCreate");
        request.putLong("eid", eventId);
        request.putString("anchor", anchor.toString());
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Convenience form of sendWithHandlerAndTag with a null attachment. Every other setting (queue
     * 0, url endpoint, handler, timeout) is the same.
     */
    public static void sendWithHandler(long requestId, String url, RecordStore target, ResponseListener responseListener) {
        sendWithHandlerAndTag(requestId, url, target, null, responseListener);
    }

    /**
     * Logs in with account, password and account type, and adds platform, a fixed client version
     * and the global installId.
     */
    public static boolean login(long requestId, String account, String password, int accountType, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.loginEx");
        request.putString("acct", account);
        request.putString("pass", password);
        request.putLong("acct_type", accountType);
        request.putString("platform", GameEngine.getPlatformName());
        request.putString("version", "7.16");
        String imageCacheDir = GameEngine.getImageCacheDir();
        // The cache directory is optional: when getImageCacheDir returns null the "cache_dir"
        // field is left out rather than sent as null.
        if (imageCacheDir != null) {
            request.putString("cache_dir", imageCacheDir);
        }
        request.putLong("install_id", GameEngine.installId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * lastError is stored on the Request object before any field is added, and this method does
     * not send it as a parameter. Whatever reads the Request can still see the caller's previous
     * error code.
     */
    public static boolean checkVersion(long requestId, String version, int lastError, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.lastError = lastError;
        request.putString("rs", "common.checkVer");
        request.putString("version", version);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Registers a new user. The "from" field is filled from getDistributor, so each registration
     * re-reads conf.ini.
     */
    public static boolean registerUser(long requestId, String account, String password, String phoneNum, String email, int logo, String nickName, String verifyCode, String sex, String birth, String introducer, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.regesterEx");
        request.putString("account", account);
        request.putString("passwd", password);
        request.putString("phone_num", phoneNum);
        request.putString("email", email);
        request.putString("from", getDistributor());
        request.putLong("logo", logo);
        request.putString("nick_name", nickName);
        request.putString("verify_code", verifyCode);
        request.putString("introducer", introducer);
        request.putString("sex", sex);
        request.putString("birth", birth);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sends a verification SMS request. exist true becomes 1 and false becomes 0.
     */
    public static boolean sendVerifySms(long requestId, String phoneNum, String msg, boolean exist, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.sendVerifySMS");
        request.putString("phone_num", phoneNum);
        request.putString("msg", msg);
        request.putLong("exist", exist ? 1 : 0);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Changes the bound mobile number. The phone id, SMS code and password are all needed in the
     * one request.
     */
    public static boolean changeMobileNumber(long requestId, String phoneId, String verifyCode, String password, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.changeMobileNum");
        request.putString("phone_id", phoneId);
        request.putString("verify_code", verifyCode);
        request.putString("passwd", password);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Resets the password with an SMS code. It sends the same three fields as changeMobileNumber
     * under a different "rs" name.
     */
    public static boolean setPasswordBySms(long requestId, String phoneId, String verifyCode, String password, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.setPasswordBySMS");
        request.putString("phone_id", phoneId);
        request.putString("verify_code", verifyCode);
        request.putString("passwd", password);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the signed-in user's info; no arguments are sent.
     */
    public static boolean getUserInfo(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.getUserInfo");
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Updates profile fields. face is an int here, while changeFace sends face as a string.
     */
    public static boolean setUserInfo(long requestId, int face, String name, String nickName, String sex, String birth, String comment, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.setUserInfo");
        request.putLong("face", face);
        request.putString("name", name);
        request.putString("nick_name", nickName);
        request.putString("sex", sex);
        request.putString("birth", birth);
        request.putString("comm", comment);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Changes the user's face with a string value, separate from the numeric face in setUserInfo.
     */
    public static boolean changeFace(long requestId, String face, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.changeFace");
        request.putString("face", face);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Takes no user argument, so the account it names is whichever user id the settings hold when
     * the call is made.
     */
    public static boolean cancelAccount(long requestId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.cancelAccount");
        // Reads the signed-in user id from GameEngine.settings
        request.putLong("user_id", GameEngine.settings.userId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches recommended users near a lon/lat start point, paged by start and page_size.
     */
    public static boolean getRecommendedUsers(long requestId, int lonStart, int latStart, int start, int pageSize, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "user.recommend");
        request.putLong("lon_start", lonStart);
        request.putLong("lat_start", latStart);
        request.putLong("start", start);
        request.putLong("page_size", pageSize);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Changes an event member's nickname and phone number, keyed by event id and user id.
     */
    public static boolean modifyEventMember(long requestId, int eventId, int userId, String nickName, String phoneNum, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventMemberModify");
        request.putLong("event_id", eventId);
        request.putLong("user_id", userId);
        request.putString("phone_num", phoneNum);
        request.putString("nick_name", nickName);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Removes a member from an event. The member is named by member_id, not the user_id that
     * modifyEventMember uses.
     */
    public static boolean deleteEventMember(long requestId, int eventId, int memberId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventMemberDelete");
        request.putLong("event_id", eventId);
        request.putLong("member_id", memberId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Creates an event from text fields, a member limit and a position. The track is optional: a
     * null trackData leaves out "track_data".
     */
    public static boolean createEvent(long requestId, String name, String catalog, String description, String city, String lastJoinTime, String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventCreate");
        request.putString("name", name);
        request.putString("catalog", catalog);
        request.putString("description", description);
        request.putString("city", city);
        request.putString("last_join_time", lastJoinTime);
        request.putString("start_time", startTime);
        request.putString("end_time", endTime);
        request.putLong("max_members", maxMembers);
        request.putLong("longitude", longitude);
        request.putLong("latitude", latitude);
        if (trackData != null) {
            request.putBytes("track_data", trackData);
        }
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Same fields as createEvent plus the event id. The same null rule applies to trackData, so an
     * edit that passes null sends no track data.
     */
    public static boolean modifyEvent(long requestId, int id, String name, String catalog, String description, String city, String lastJoinTime, String startTime, String endTime, int maxMembers, int longitude, int latitude, byte[] trackData, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventModify");
        request.putLong("id", id);
        request.putString("name", name);
        request.putString("catalog", catalog);
        request.putString("description", description);
        request.putString("city", city);
        request.putString("last_join_time", lastJoinTime);
        request.putString("start_time", startTime);
        request.putString("end_time", endTime);
        request.putLong("max_members", maxMembers);
        request.putLong("longitude", longitude);
        request.putLong("latitude", latitude);
        if (trackData != null) {
            request.putBytes("track_data", trackData);
        }
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Searches events by city, catalog and keyword near a position, paged by page and page_size.
     */
    public static boolean searchEvents(long requestId, String city, String catalog, String keyword, int lon, int lat, int page, int pageSize, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventSearch");
        request.putString("city", city);
        request.putString("catalog", catalog);
        request.putString("keyword", keyword);
        request.putLong("lon", lon);
        request.putLong("lat", lat);
        request.putLong("page", page);
        request.putLong("page_size", pageSize);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches the track of one event. It arrives through the listener like downloadTrack.
     */
    public static boolean getEventTrack(long requestId, int eventId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventGetTrack");
        request.putLong("event_id", eventId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists the members of one event.
     */
    public static boolean listEventMembers(long requestId, int eventId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventMemberList");
        request.putLong("event_id", eventId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Posts a message of the given type to an event. The field order here (type before body)
     * differs from sendMessage, which makes no difference to named fields.
     */
    public static boolean sendEventMessage(long requestId, int eventId, String type, String body, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventSendMessage");
        request.putLong("event_id", eventId);
        request.putString("type", type);
        request.putString("body", body);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Replaces an event logo with the given bytes, which are sent without a null check.
     */
    public static boolean modifyEventLogo(long requestId, int id, byte[] data, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventLogoModify");
        request.putLong("id", id);
        request.putBytes("data", data);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Updates an event bulletin. The text goes in a field named "data".
     */
    public static boolean modifyEventBulletin(long requestId, int id, String data, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventBulletinModify");
        request.putLong("id", id);
        request.putString("data", data);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Reads an event bulletin by event id.
     */
    public static boolean getEventBulletin(long requestId, int id, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventBulletinGet");
        request.putLong("id", id);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Asks to join an event with a verification message.
     */
    public static boolean requestEventJoin(long requestId, int eventId, String verifyMsg, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventJoinRequest");
        request.putLong("event_id", eventId);
        request.putString("verify_msg", verifyMsg);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Answers a join request. The boolean becomes 1 or 0, unlike replyEventInvite, where the
     * caller passes the int directly.
     */
    public static boolean replyEventJoin(long requestId, int userId, int eventId, boolean agree, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventJoinReply");
        request.putLong("user_id", userId);
        request.putLong("event_id", eventId);
        request.putLong("agree", agree ? 1 : 0);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * agree is sent unchanged as the caller's int, so values other than 0 and 1 reach the server
     * as they are.
     */
    public static boolean replyEventInvite(long requestId, int inviterId, int eventId, int agree, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventInviteReply");
        request.putLong("inviter_id", inviterId);
        request.putLong("event_id", eventId);
        request.putLong("agree", agree);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Invites friends to an event. Their ids are packed by the caller into the friends string.
     */
    public static boolean inviteEventFriends(long requestId, int inviterId, int eventId, String friends, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "event.eventInviteFriends");
        request.putLong("inviter_id", inviterId);
        request.putLong("event_id", eventId);
        request.putString("friends", friends);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Lists rescue teams near a lon/lat point.
     */
    public static boolean getRescueTeamList(long requestId, int lon, int lat, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "rescue.rescueTeamList");
        request.putLong("lon", lon);
        request.putLong("lat", lat);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Fetches product info. has_sn is passed through as a string, not a 0/1 number.
     */
    public static boolean getProductInfo(long requestId, String hasSn, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "shop.getProductInfoEx");
        request.putString("has_sn", hasSn);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Creates an order for a product and serial number. The payment method is widened to a long
     * field.
     */
    public static boolean createLicenseOrder(long requestId, String productId, String sn, int payMethod, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "shop.createLicenseOrder");
        request.putString("product_id", productId);
        request.putString("sn", sn);
        request.putLong("pay_method", payMethod);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Sets no "rs" itself. jsonItem must carry the method name and arguments, as
     * buildNickNameRequest does, and addParams adds them to the request before sending.
     */
    public static boolean sendCustom(long requestId, JsonItem jsonItem, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.addParams(jsonItem);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads the current position and asks for the positions of the targets in one call. x, y and
     * type go in a nested "coord" object, while height, speed and course sit at the top level.
     */
    public static boolean getMultiCoordsWithUpload(long requestId, int x, int y, int type, int height, int speed, int course, String targets, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "location.getMutiCoordsWithUpload");
        // Fields put on child are sent inside "coord", not as top-level fields. The three putLong
        // calls that follow must use child.
        JsonItem child = request.child("coord");
        child.putLong("x", x);
        child.putLong("y", y);
        child.putLong("type", type);
        request.putLong("height", height);
        request.putLong("speed", speed);
        request.putLong("course", course);
        request.putString("targets", targets);
        // The coordinate type for returned positions is fixed at 1 rather than read from the
        // network manager as in the poi wrappers.
        request.putLong("rt_coord_type", 1L);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Query-only form of getMultiCoordsWithUpload. It sends no own position, but keeps the same
     * fixed return coordinate type of 1.
     */
    public static boolean getMultiCoords(long requestId, String targets, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "location.getMutiCoords");
        request.putString("targets", targets);
        request.putLong("rt_coord_type", 1L);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads a position on behalf of userId. The coord type is fixed at 1 instead of coming from
     * the caller as it does in setCoord.
     */
    public static boolean setCoordIGate(long requestId, int x, int y, int height, int userId, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "location.setCoordIGate");
        JsonItem child = request.child("coord");
        child.putLong("x", x);
        child.putLong("y", y);
        child.putLong("type", 1L);
        request.putLong("height", height);
        request.putLong("user_id", userId);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Uploads the user's own position with a nested coord object. The byte type is widened to
     * long, so a value such as 2 is sent as 2.
     */
    public static boolean setCoord(long requestId, int x, int y, byte type, int height, int speed, int course, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        request.putString("rs", "location.setCoord");
        JsonItem child = request.child("coord");
        child.putLong("x", x);
        child.putLong("y", y);
        child.putLong("type", type);
        request.putLong("height", height);
        request.putLong("speed", speed);
        request.putLong("course", course);
        GameEngine.getGameCanvas().sendRequest(request);
        return true;
    }

    /**
     * Unlike the other wrappers it sets no "rs" field. It points the request at the given url
     * through endpoint and hands results to the RecordStore handler, and any attachment travels on
     * the request object.
     */
    public static void sendWithHandlerAndTag(long requestId, String url, RecordStore target, Object attachment, ResponseListener responseListener) {
        Request request = GameEngine.getGameCanvas().newRequest(requestId, responseListener);
        // Shares queue 0 with the tile requests, so these url fetches go on the same queue as
        // getTileUrlPattern and getTileVersion.
        request.queueIndex = 0;
        request.endpoint = url;
        request.handler = target;
        // Integer.MAX_VALUE ms is about 2,147,483 seconds, roughly 24.8 days, which in practice
        // means the fetch is never cut off by the timeout.
        request.timeoutMs = Integer.MAX_VALUE;
        request.attachment = attachment;
        GameEngine.getGameCanvas().sendRequest(request);
    }
}
