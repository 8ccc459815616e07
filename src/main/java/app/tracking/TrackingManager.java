/*
 * Keeps the user's own position reported to the server and tracks the positions of a set of
 * targets, each stored in devices by uid with a map marker as its owner. onUpdate is the periodic
 * driver: it sends the own fix over the voice session's MQTT link when the report interval and
 * minimum distance allow, polls target coordinates when the throttle expires, and otherwise falls
 * back to an HTTP position upload. Server replies return through onComplete, which feeds fixes
 * into recordFix, adjusts the throttle and sets movedFar. Incoming MQTT location messages reach
 * recordFix through handleLocationMessage, and listeners are told when targets change.
 */
package app.tracking;

import app.GameEngine;
import app.GeoPoint;
import app.util.ApiService;
import app.util.IntPoint;
import app.util.RetryTimeout;
import app.chat.GroupMember;
import app.core.KeyValueListener;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.FirmwareVersion;
import app.mqtt.VoiceSession;
import app.nav.PanelHost;
import app.nav.ViewState;
import app.poi.PlayerMarker;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import plugin.Context;
import plugin.Handler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class TrackingManager implements KeyValueListener, Handler, app.ui2.Listener, app.util.Listener, ResponseListener, app.api.Listener {
   /**
    * Choices for minDistance, indexed by the GUDI setting; the index must be 0 to 5 or the lookup
    * throws, and 0 turns the distance check in onUpdate off.
    */
   static final int[] distanceSteps = new int[]{0, 10, 30, 50, 100, 300};
   /**
    * Choices for reportIntervalSec, indexed by GUTI (0 to 8); onUpdate compares them with a fix
    * age divided down to seconds.
    */
   static final int[] intervalSteps = new int[]{0, 5, 10, 20, 30, 60, 120, 300, 600};
   /**
    * Tracked targets keyed by uid; createTarget returns an existing entry instead of adding a
    * second one for the same uid.
    */
   public Hashtable<Integer, FirmwareVersion> devices = new Hashtable();
   /**
    * Gates target polling in onUpdate: reset when a poll brings a newer fix or a target is
    * created, backed off when a poll brings nothing new.
    */
   RetryTimeout throttle = new RetryTimeout(10000, 60000);
   /**
    * Position and time of the last own fix, written only by saveLastFix; while lastFixTime is 0
    * every age check in onUpdate passes.
    */
   double lastLatitude = 0.0D;
   double lastLongitude = 0.0D;
   long lastFixTime = 0L;
   int minDistance;
   int reportIntervalSec;
   MenuItem callback;
   boolean enabled;
   /**
    * Set from the last server reply; when true, onUpdate allows an HTTP upload after 15 seconds
    * instead of an hour once the user is more than 900 from the last fix.
    */
   boolean movedFar;
   private boolean active;
   public Vector<PoiListener> listeners;

   public TrackingManager() {
      // The default indices 1 and 2 give minDistance 10 and reportIntervalSec 10.
      this.minDistance = distanceSteps[GameEngine.getIntSetting("GUDI", 1)];
      this.reportIntervalSec = intervalSteps[GameEngine.getIntSetting("GUTI", 2)];
      this.callback = null;
      this.enabled = false;
      this.movedFar = false;
      this.active = true;
      this.listeners = new Vector();
      this.enabled = GameEngine.getIntSetting("GUE", 0) == 1;
   }

   @Override
   public boolean hasActiveTarget() {
      return this.findActiveTarget() != null;
   }

   @Override
   public FirmwareVersion getTarget(int uid) {
      return this.devices.get(new Integer(uid));
   }

   @Override
   public void selectTarget(FirmwareVersion fv) {
      // At most one marker is left tracking by this method: every tracking marker is switched off
      // first, then fv's is switched on and the map centred on it. A null fv just clears tracking,
      // and listeners are still called with null.
      Enumeration<FirmwareVersion> v = this.devices.elements();

      while(v.hasMoreElements()) {
         FirmwareVersion d = v.nextElement();
         if (d.owner.isTracking()) {
            d.owner.setTrackEnabled(false);
         }
      }

      if (fv != null && fv.owner != null) {
         fv.owner.setTrackEnabled(true);
         GameEngine.getNetworkManager().centerOn(fv.owner.getPosition(), false);
      }

      for(int i = 0; i < this.listeners.size(); ++i) {
         this.listeners.get(i).onPoiRemoved(fv);
      }

   }

   @Override
   public void onComplete(Request r) {
      boolean motion = false;
      // Id 0 is the multi-coords poll from reportTargetIds; id 1 is the setCoord upload from
      // sendLocation. Unsent requests are ignored.
      if (r.id == 0L) {
         if (!r.sent) {
            return;
         }

         JsonItem resp = r.parseResponse();
         int count = resp.getIntAt(0);
         boolean anyNewer = false;
         if (count > 0) {
            // each entry takes 7 ints after the leading count
            for(int i = 0; i < count; ++i) {
               int base = i * 7;
               // Within an entry, offsets 1, 2, 3, 5 and 6 give uid, lon, lat, accuracy and time;
               // offsets 4 and 7 are not read. For example, entry i=1 reads indices 8, 9, 10, 12
               // and 13.
               boolean newer = this.recordFix(resp.getIntAt(base + 1), resp.getIntAt(base + 2), resp.getIntAt(base + 3), resp.getIntAt(base + 5), resp.getIntAt(base + 6));
               if (newer) {
                  anyNewer = true;
               }
            }
         }

         // A newer fix from any target resets the throttle; a poll with none backs it off.
         RetryTimeout retry = this.throttle;
         if (anyNewer) {
            retry.resetTimeout();
         } else {
            retry.backOff();
         }

         // An optional value follows the entries, for example at index 15 when count is 2. If it
         // is absent the method returns and movedFar keeps its old value.
         if (resp.size2() <= 1 + count * 7) {
            return;
         }

         // A value below 120 sets movedFar; any other value clears it.
         if (resp.getIntAt(1 + count * 7) < 120) {
            motion = true;
         }
      } else {
         if (r.id != 1L) {
            return;
         }

         if (!r.sent) {
            return;
         }

         JsonItem response = r.parseResponse();
         // The setCoord reply is a status followed by the same kind of value; a nonzero status or
         // a missing value leaves movedFar unchanged.
         if (response.getIntAt(0) != 0 || response.size2() <= 1) {
            return;
         }

         if (response.getIntAt(1) < 120) {
            motion = true;
         }
      }

      this.setMovedFar(motion);
   }

   @Override
   public void onEvent(NamedItem event) {
   }

   public FirmwareVersion addTarget(int uid, String name) {
      // An index of -1 means a newly created marker gets no icon id.
      return this.createTarget(uid, name, -1);
   }

   public FirmwareVersion createTarget(int uid, String imei, int idx) {
      // An existing target is returned as it is, without touching its marker, selection, throttle
      // or listeners.
      if (this.getTarget(uid) != null) {
         return this.getTarget(uid);
      } else {
         FirmwareVersion fv = new FirmwareVersion(uid, imei);
         this.devices.put(new Integer(uid), fv);
         // An existing overlay of kind 2 for this uid is restored and reused; only a newly built
         // marker gets the icon id and the icon choice from the SPF setting.
         PlayerMarker marker = (PlayerMarker)GameEngine.getNetworkManager().findOverlay(uid, 2);
         if (marker != null) {
            marker.restore();
         } else {
            marker = new PlayerMarker(uid, fv.label, GameEngine.getNetworkManager().getOverlayLayer());
            if (idx >= 0) {
               marker.setIconId(String.valueOf(idx));
            }

            if (GameEngine.getIntSetting("SPF", 0) == 0) {
               marker.clearIcon();
            } else {
               marker.showIcon();
            }

            GameEngine.getNetworkManager().addWidget(marker);
         }

         marker.setHighlighted(false);
         marker.setDraggable(false);
         fv.owner = marker;
         // A new target becomes the tracked one, and the throttle is reset just as after a newer
         // fix.
         this.selectTarget(fv);
         this.throttle.resetTimeout();

         for(int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onPoiSelected(fv);
         }

         // The tracking UI is shown when the first target arrives; removeTarget hides it when the
         // last one leaves.
         if (this.devices.size() == 1) {
            GameEngine.uiManager.setTrackingVisible(true);
         }

         return fv;
      }
   }

   public void addListener(PoiListener l) {
      if (!this.listeners.contains(l)) {
         this.listeners.addElement(l);
      }

   }

   boolean isGpsUsable() {
      // Own-position reporting needs GUE on and the stored panel both open and able to go back;
      // sendCurrentLocation and saveLastFix repeat the panel check.
      if (this.enabled) {
         PanelHost storedScreen = GameEngine.getStorage();
         if (storedScreen.isOpen() && storedScreen.canGoBack()) {
            return true;
         }
      }

      return false;
   }

   boolean hasTargets() {
      return this.devices.size() > 0;
   }

   void reportTargetIds(boolean addLatLon) {
      if (this.devices.size() > 0) {
         String uids = null;
         Enumeration<FirmwareVersion> v = this.devices.elements();

         while(v.hasMoreElements()) {
            FirmwareVersion device = v.nextElement();
            // Only targets whose major the audio player contains are polled.
            if (!GameEngine.getAudioPlayer().contains(device.major)) {
               continue;
            }

            // Builds a comma-separated list in enumeration order, so majors 12 and 34 give
            // "12,34"; if no target qualifies, nothing is requested.
            if (uids == null) {
               uids = "" + device.major;
            } else {
               uids = uids + "," + device.major;
            }
         }

         if (uids != null) {
            if (addLatLon) {
               ViewState state = new ViewState();
               GameEngine.getStorage().mergeState(state);
               // Degrees are scaled by 100000 and truncated to integers, so latitude 52.5 becomes
               // 5250000. The own fix is then uploaded with the same poll under request id 0.
               IntPoint point = new GeoPoint((int)(state.longitude * 100000.0D), (int)(state.latitude * 100000.0D), (byte)1);
               ApiService.getMultiCoordsWithUpload(0L, point.x, point.y, 1, state.pageIndex, (int)state.speed, (int)state.bearing, uids, this);
               return;
            }

            ApiService.getMultiCoords(0L, uids, this);
         }
      }
   }

   @Override
   public void putValue(String key, String value) {
      // Switching GUE zeroes lastFixTime, so the next report is not held back by the interval.
      // GUDI and GUTI are re-read from settings rather than parsed from value.
      if (key.equals("GUE")) {
         this.enabled = Integer.parseInt(value) == 1;
         this.lastFixTime = 0L;
      } else if (key.equals("GUDI")) {
         this.minDistance = distanceSteps[GameEngine.getIntSetting("GUDI", 1)];
      } else if (key.equals("GUTI")) {
         this.reportIntervalSec = intervalSteps[GameEngine.getIntSetting("GUTI", 2)];
      }

   }

   void sendCurrentLocation(boolean useMqtt) {
      PanelHost s = GameEngine.getStorage();
      // Nothing is sent unless the panel state is dirty. After sending, saveLastFix stores the
      // position and time that later distance and interval checks measure from.
      if (s.isOpen() && s.canGoBack()) {
         ViewState state = new ViewState();
         s.mergeState(state);
         if (state.dirty) {
            // pageIndex is passed in the height slot of sendLocation.
            this.sendLocation((int)(state.longitude * 100000.0D), (int)(state.latitude * 100000.0D), state.pageIndex, (int)state.speed, (int)state.bearing, useMqtt);
            this.saveLastFix();
         }

      }
   }

   public FirmwareVersion findActiveTarget() {
      Enumeration<FirmwareVersion> v = this.devices.elements();

      FirmwareVersion d;
      // Returns the first target, in enumeration order, whose marker is tracking; targets without
      // a marker are skipped.
      do {
         if (!v.hasMoreElements()) {
            return null;
         }

         d = v.nextElement();
      } while(d.owner == null || !d.owner.isTracking());

      return d;
   }

   double distanceFromLastFix() {
      PanelHost s = GameEngine.getStorage();
      ViewState ms = new ViewState();
      s.mergeState(ms);
      // The flat distance between the current panel position and the last saved fix is scaled by a
      // fixed per-degree factor and compared with minDistance and 900 in onUpdate. A clean state
      // gives 0, which fails any nonzero minDistance check, and before any fix is saved the
      // reference point is 0,0.
      if (ms.dirty) {
         double lat1 = ms.latitude;
         double lon1 = ms.longitude;
         double km = Math.sqrt(GeoPoint.flatDistanceSquared(lat1, lon1, this.lastLatitude, this.lastLongitude)) * 111201.78578851908D;
         return km;
      } else {
         return 0.0D;
      }
   }

   public boolean getActive() {
      return this.active;
   }

   @Override
   public void onUpdate() {
      // Nothing is sent or polled while the engine is disabled or no user id is set, but the
      // marker refresh below still runs.
      if (GameEngine.isEnabled() && GameEngine.settings.userId != 0L) {
         boolean canTrack = this.isGpsUsable();
         if (canTrack && VoiceSession.getInstance().isConnected()) {
            long age = (System.currentTimeMillis() - this.lastFixTime) / 1000L;
            // For example, with interval 10 and minDistance 30, a report goes out once more than
            // 10 seconds have passed and the user has moved more than 30 since the last fix.
            if (age > (long)this.reportIntervalSec && (this.minDistance == 0 || this.distanceFromLastFix() > (double)this.minDistance)) {
               this.sendCurrentLocation(true);
            }
         }

         // Polling takes priority, and the own fix rides along only if GPS is usable; the HTTP
         // fallback below runs only when no poll is due.
         if (this.hasTargets() && this.throttle.isExpired()) {
            this.reportTargetIds(canTrack);
         } else if (canTrack) {
            long age = System.currentTimeMillis() - this.lastFixTime;
            boolean far = this.distanceFromLastFix() > 900.0D;
            // Here age is in milliseconds: an upload goes out after an hour without a fix, or
            // after 15 seconds when the last reply flagged motion and the user is more than 900
            // from the last fix.
            if (age > 3600000L || this.movedFar && age > 15000L && far) {
               this.sendCurrentLocation(false);
            }
         }

      }

      Iterator<Map.Entry<Integer, FirmwareVersion>> iter = this.devices.entrySet().iterator();

      while(iter.hasNext()) {
         Map.Entry<Integer, FirmwareVersion> entry = iter.next();
         FirmwareVersion fv = entry.getValue();
         // Every target's marker is refreshed on each update, even when reporting was skipped
         // above.
         fv.owner.refreshActivity();
      }

   }

   /**
    * Relays track points a Bluetooth device logged (pulled by app.gps.GpsSyncTask) to the server,
    * each under the device id it carries.
    */
   public void upload(Vector points) {
      for (int i = 0; i < points.size(); i++) {
         app.util.TrackPoint p = (app.util.TrackPoint) points.elementAt(i);
         // No listener is passed, so these replies never reach onComplete's throttle or motion
         // handling.
         ApiService.setCoordIGate(0L, p.x, p.y, p.elevationRaw, p.deviceId, null);
      }
   }

   /** Refreshes a target's marker, as onUpdate does for all of them; a target without one is skipped. */
   public void refreshTarget(FirmwareVersion fv) {
      if (fv != null && fv.owner != null) {
         fv.owner.refreshActivity();
      }
   }

   public boolean recordFix(int uid, int lon, int lat, int acc, int timestamp) {
      boolean result = false;
      if (this.devices.containsKey(new Integer(uid))) {
         FirmwareVersion fv = this.devices.get(new Integer(uid));
         // The server time is in seconds and is multiplied to milliseconds before the comparison
         // with fv.timestamp. This method does not write fv.timestamp, and an unknown uid gives
         // false with nothing recorded.
         long now = (long)timestamp * 1000L;
         result = now > fv.timestamp;
         GeoPoint p = new GeoPoint(lon, lat, (byte)1);
         // Accuracy travels to the scheduler in the point's index field.
         p.index = acc;
         GameEngine.getTaskScheduler().updateItem(false, uid, now, p, 0, 0, 0, 0);
      }

      return result;
   }

   public void handleLocationMessage(byte[] data, int offset) {
      try {
         JsonItem json = new JsonItem();
         json.parseBytesAt(data, offset);
         // These keys match the ones sendLocation writes for MQTT; height is passed where
         // recordFix takes accuracy.
         int uid = json.getIntByKey("uid");
         int time = json.getIntByKey("time");
         int lng = json.getIntByKey("lng");
         int lat = json.getIntByKey("lat");
         int height = json.getIntByKey("height");
         if (!this.devices.containsKey(new Integer(uid))) {
            // An unknown sender is added as a target only if it is a member of the group session
            // named by CRCI; otherwise recordFix below ignores the message.
            int skey = GameEngine.getIntSetting("CRCI", 0);
            if (skey > 0) {
               Vector<GroupMember> members = GameEngine.getSessionManager().getMembers(skey);
               if (members != null) {
                  Iterator<GroupMember> iterator = members.iterator();

                  while(iterator.hasNext()) {
                     GroupMember m = iterator.next();
                     if (m.id == uid) {
                        this.addTarget(uid, m.name);
                        break;
                     }
                  }
               }
            }
         }

         this.recordFix(uid, lng, lat, height, time);
      } catch (Exception e) {
         // Parse or lookup failures are logged and the message is dropped.
         GameEngine.logException(e);
      }

   }

   public void removeTarget(int uid) {
      // Unknown uids are ignored; listeners get onPoiUpdated after the target has left devices.
      FirmwareVersion fv = this.getTarget(uid);
      if (fv != null) {
         if (fv.owner != null) {
            GameEngine.getNetworkManager().removeWidgetItem(fv.owner);
         }

         this.devices.remove(new Integer(uid));

         for(int i = 0; i < this.listeners.size(); ++i) {
            this.listeners.get(i).onPoiUpdated(fv);
         }

         if (this.devices.size() == 0) {
            GameEngine.uiManager.setTrackingVisible(false);
         }

      }
   }

   @Override
   public boolean attach(Context bus, MenuItem menu) {
      // Keeps the menu, shows this handler's screen, subscribes to the GPS subscribe and cancel
      // commands and registers for engine updates; detach pushes the screen and removes the engine
      // listener.
      this.callback = menu;
      GameEngine.showScreenAt(1000, this);
      bus.subscribe(this, "SUBSCRIBE_GPS_CMD");
      bus.subscribe(this, "CANCEL_SUBSCRIBE_GPS_CMD");
      GameEngine.addListener(this);
      return true;
   }

   public void removeListener(PoiListener l) {
      if (this.listeners.contains(l)) {
         this.listeners.remove(l);
      }

   }

   void setMovedFar(boolean value) {
      this.movedFar = value;
   }

   void saveLastFix() {
      PanelHost storedScreen = GameEngine.getStorage();
      if (storedScreen.isOpen() && storedScreen.canGoBack()) {
         ViewState state = new ViewState();
         storedScreen.mergeState(state);
         if (state.dirty) {
            // Only a dirty state updates the saved fix; otherwise the previous position and time
            // stay.
            this.lastLatitude = state.latitude;
            this.lastLongitude = state.longitude;
            this.lastFixTime = System.currentTimeMillis();
         }

      }
   }

   /**
    * lon and lat are degree values scaled by 100000. The HTTP branch uses request id 1, whose
    * reply onComplete parses for motion.
    */
   void sendLocation(int lon, int lat, int height, int speed, int bear, boolean useMqtt) {
      if (useMqtt) {
         GameEngine.logWarning("Send Mqtt Loaction");
         // While the session is disconnected the fix is dropped, not queued. The MQTT message has
         // no speed or bear.
         if (VoiceSession.getInstance().isConnected()) {
            JsonItem json = JsonItem.createArray();
            json.putLong("uid", GameEngine.settings.userId);
            json.putLong("time", System.currentTimeMillis() / 1000L);
            json.putLong("lng", (long)lon);
            json.putLong("lat", (long)lat);
            json.putLong("height", (long)height);
            VoiceSession.getInstance().sendRaw(json.toBytes());
         }
      } else {
         ApiService.setCoord(1L, lon, lat, (byte)1, height, speed, bear, this);
      }

   }

   @Override
   public boolean detach() {
      GameEngine.pushScreen(this);
      GameEngine.removeListener(this);
      return true;
   }
}
