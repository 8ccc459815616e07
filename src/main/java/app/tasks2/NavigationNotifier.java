/*
 * Builds and logs spoken status announcements: the time, and while a track is recorded its
 * distance, altitude change and speed, plus routing progress when navigation is online. onUpdate
 * decides when to announce. It first checks a speed-threshold alert, then follows the NATA2 mode,
 * which putValue keeps current: a distance-change rule for mode 0, nothing for mode 4, or clock
 * intervals of 15, 30 or 60 minutes for modes 1 to 3. announce throttles itself against
 * lastAnnounce, which onUpdate also uses to space announcements.
 */
package app.tasks2;

import app.GameEngine;
import app.catalog.SpeechText;
import app.core.KeyValueListener;
import app.geo.mark.NavigationEngine;
import app.map4.MainMapView;
import app.map4.Track;
import app.nav.PanelHost;
import app.track3.TrackRecorder;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.Listener;
import view.GameView;

import java.util.Calendar;

public class NavigationNotifier implements Listener, Task, KeyValueListener {

    /**
     * Minute periods for modes 1, 2 and 3, indexed by mode - 1.
     */
    int[] intervals = { 15, 30, 60 };

    /**
     * Stores GameEngine.startTime at each announcement rather than the wall clock, and every gap
     * check subtracts it.
     */
    long lastAnnounce = 0;

    /**
     * Last whole distance seen, in kilometres or miles depending on udMode; a change is what
     * triggers a mode-0 announcement.
     */
    int lastDistance = 0;
    int lastAltitude = 0;

    int mode;

    /**
     * Wall-clock time the speed first rose above the AST threshold, or 0 while it is not above.
     */
    long speedAboveSince = 0;

    public NavigationNotifier() {
        mode = GameEngine.getIntSetting("NATA2", 0);
        GameEngine.addNamedListener(this, "NATA2");
    }

    boolean isNavigating() {
        GameView gv = GameEngine.gameView;
        return gv != null ? gv.isActive() : false;
    }

    public void announceStatus() {
        NavigationEngine nav = NavigationEngine.getInstance();
        String announce = "";

        // Closed storage with no network gives entry 7, and storage that cannot go back with no
        // network gives entry 8. Otherwise routing state picks the turn direction, the next-turn
        // description or the full announcement.
        if (!GameEngine.getStorage().isOpen() && !GameEngine.getNetworkManager().isAvailable()) {
          announce=SpeechText.format(7);
          GameEngine.logInfo(announce);
        } else if (!GameEngine.getStorage().canGoBack() && !GameEngine.getNetworkManager().isAvailable()) {
          announce=SpeechText.format(8);
          GameEngine.logInfo(announce);
        } else {
            if (GameEngine.getNetworkManager().isOnline() && nav.isRouting() && !nav.hasPendingTurn()) {
                nav.announceDirection();
            } else if (GameEngine.getNetworkManager().isOnline() && nav.hasPendingTurn()) {
                announce = NavigationEngine.getInstance().describeNext();
                GameEngine.logInfo(announce);
            } else {
                announce(false);
            }
        }

    }

    public void announce(boolean shortAnnounce) {

        // Returns silently within 5000 ms of the stored lastAnnounce value.
        if ((System.currentTimeMillis() - lastAnnounce) < 5000)
            return;

        lastAnnounce = GameEngine.startTime;

        StringBuffer announce = new StringBuffer();
        if (shortAnnounce)
            announce.append("叮咚 ");

        String hour = DateUtil.formatWithPattern(System.currentTimeMillis(), "h");
        String minute = DateUtil.formatWithPattern(System.currentTimeMillis(), "i");

        // Leading zeros are dropped, so "07" becomes "7" and minute "00" becomes "0". That "0"
        // selects the hour-only template 1 instead of template 0.
        if (hour.startsWith("0"))
            hour = hour.substring(1);
        if (minute.startsWith("0"))
            minute = minute.substring(1);

        if (!minute.equals("0")) {
            announce.append(SpeechText.format(0, "hour", FileUtil.hourWord(hour), "minute", FileUtil.minuteWord(minute)));
        } else {
            announce.append(SpeechText.format(1, "hour", FileUtil.hourWord(hour)));
        }

        PanelHost tst = GameEngine.getStorage();
        boolean running = tst.canGoBack();
        if (running) {
            TrackRecorder trackRecorder = GameEngine.getAudioManager().getTrackRecorder();

            if (trackRecorder != null && trackRecorder.getCurrentTrack() != null) {
                double tl = trackRecorder.getCurrentTrack().totalLength();

                // Snaps a length within 0.05 of a whole number, e.g. 2.97 becomes 3.0 because
                // |2.97 - 3| = 0.03.
                if (Math.abs(tl - Math.round(tl)) < 0.05)
                    tl = Math.round(tl);

                announce.append(SpeechText.format(3, "distance", FileUtil.distanceWord(tl)));
            }

            if (tst.getAltitude() > 0) {
                // Altitude is spoken only when ATH is 1 and it has moved more than 30 from the
                // last spoken value, which is then updated, so small drift stays silent.
                if (Math.abs(lastAltitude - tst.getAltitude()) > 30 && GameEngine.getIntSetting("ATH", 0) == 1) {
                    announce.append(SpeechText.format(2, FileUtil.durationWord(tst.getAltitude())));
                    announce.append(",");
                    lastAltitude = (int) tst.getAltitude();
                }
            }

            if (trackRecorder != null && trackRecorder.getCurrentTrack() != null &&  GameEngine.getIntSetting("ATPA", 0) == 1) {
                int speed =  trackRecorder.currentSpeed();
                if (speed > 0) {
                    announce.append(SpeechText.format(4, DateUtil.formatDurationLong(speed)));
                    announce.append(',');
                }
            }
        }

        if (GameEngine.getNetworkManager().isOnline()) {
            if (running || GameEngine.getNetworkManager().isAvailable()) {
                NavigationEngine nav = NavigationEngine.getInstance();
                if (nav.hasPendingTurn()) {
                    announce.append(SpeechText.format(6));
                } else if (nav.isRouting()) {

                    String st = "";
                    if (nav.hasTurn()) {
                        double kmToGo = nav.getTotalKm();
                        int turnType = nav.getTurnType();
                        // Turn types 22 and 21 pick templates 36 and 35 with the total distance.
                        // Any other turn type uses template 5, as does routing without a turn,
                        // which speaks the progress value.
                        if ( 22 == turnType) {
                            st = SpeechText.format(36, FileUtil.distanceWord(kmToGo));
                        } else if (21 == turnType) {
                            st = SpeechText.format(35, FileUtil.distanceWord(kmToGo));
                        } else   {
                            st = SpeechText.format(5, FileUtil.distanceWord(kmToGo));
                        }
                    } else {
                        st = SpeechText.format(5, FileUtil.distanceWord(nav.getProgress()));
                    }

                    announce.append(st);
                }
            }
        }

        // Storage that is open but neither going back nor running appends the entry-8 notice at
        // the end.
        if (tst.isOpen() && !running && !tst.isRunning())
          announce.append(SpeechText.format(8));

        GameEngine.logInfo(announce.toString());

    }

    @Override
    public void putValue(String key, String value) {
        // Only NATA2 changes mode; a non-numeric value makes parseInt throw NumberFormatException.
        if (key.equals("NATA2")) {
            mode = Integer.parseInt(value);
        }
    }

    @Override
    public void onUpdate() {

        MainMapView gui = GameEngine.uiManager;

        if (gui == null || !gui.isNotFirstRun())
            return;

        if ( isNavigating() &&  GameEngine.getStorage().isOpen() ) {
               int spu =  GameEngine.getIntSetting("AST", 0);
               if( spu > 0 ) {
                   float speed =  GameEngine.gameView.getSpeed();
                   // The threshold grows with the AST level, e.g. level 2 gives 400 + 150 * 2 =
                   // 700.
                   float targetSpeed = 400 + 150*spu;
                   if (speed > targetSpeed) {
                       // The first sample above the threshold starts the clock. Later samples
                       // above it keep the original time and fall through to the mode rules.
                       if (speedAboveSince == 0)
                           speedAboveSince = System.currentTimeMillis();
                   } else if (speedAboveSince > 0) {
                       // Dropping back to or below the threshold announces only if the speed
                       // stayed above it for more than 500 ms. It then resets and skips the mode
                       // rules for this update.
                       if ((System.currentTimeMillis() - speedAboveSince) > 500) {
                           announce(true);
                       }
                       speedAboveSince = 0;
                       return;
                   }
               }
        }

        if (mode == 4) {
            return;
        }

        int mode1Exclude = GameEngine.getStorage().getLastIndex();

        if (mode == 0) {
            double divider = 1.609344;
            TrackRecorder trackRecorder = GameEngine.getAudioManager().getTrackRecorder();
            if (trackRecorder != null) {
               Track track = trackRecorder.getCurrentTrack();
               if (track != null) {

                // udMode 0 keeps kilometres, and any other value divides by 1.609344 to give
                // miles, truncated to a whole number.
                int distance = (int) (track.totalLength() / (GameEngine.udMode == 0 ? 1 : divider));
                if (distance != lastDistance) {
                    lastDistance = distance;
                    // The required gap grows with the storage's last index using integer division,
                    // e.g. index 8 gives (8 / 4 + 1) * 60000 = 180000 ms.
                    if ((GameEngine.startTime - lastAnnounce) > (((mode1Exclude/4)+1) * 60000 )) {
                        announce(true);
                    }
                    // With a current track the method returns whether or not the distance changed.
                    // So the navigation-progress rule below runs only when there is no track.
                    return;
                }
                return;

               }
            }

            if (GameEngine.getNetworkManager().isOnline()) {
                NavigationEngine nav = NavigationEngine.getInstance();
                double progress = nav.getProgress();
                int distance = (int) (progress / (GameEngine.udMode != 0 ? divider : 1));
                // Progress must change and more than 600000 ms (ten minutes) must have passed;
                // lastDistance is updated only when this announces.
                if (distance != lastDistance && ((GameEngine.startTime - lastAnnounce) > 60 * 1000*10) ) {
                    lastDistance = distance;
                    announce(true);
                    return;
                }
            }
        } else {
            Calendar cal = DateUtil.getCalendar(GameEngine.startTime);
            int min = cal.get(Calendar.MINUTE);
            // Fires on second 0 of a minute divisible by the mode's interval, e.g. mode 2 (30
            // minutes) at :00 and :30, provided more than 1000 ms have passed since lastAnnounce.
            if ( (min % intervals[mode - 1]) == 0 && (GameEngine.startTime - lastAnnounce) > 1000 && cal.get(Calendar.SECOND) == 0) {
                if (GameEngine.getStorage().isOpen())
                  announce(true);
            }
        }
    }

    @Override
    public void start() {
         GameEngine.showScreenAt(1000, this);
    }
}
