/*
 * Shows, as a single shared page, a list of tracks found near the points of a Track. setPointList
 * must be called before submitRoute, which reads each point. submitRoute turns the points into a
 * comma-separated list of offset coordinates and works out a time cutoff from settings, then sends
 * the query with this page as listener. onComplete parses the reply and either fills the track
 * panel or sets its empty text.
 */
package app.route.submit;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.map4.Track;
import app.track.TrackListPanel;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.TrackPoint;

public class RoutePointSubmitPage extends ItemListView implements ResponseListener {

    /**
     * getInstance builds a new page whenever this is null or the current page is destroyed.
     */
    static volatile RoutePointSubmitPage instance;
    TrackListPanel pageView = new TrackListPanel();

    public boolean ready = false;
    Track pointList = null;

    private RoutePointSubmitPage(Dismissable dismissTarget) {
        super(GameEngine.getLocalizedString(805), dismissTarget);
        pageView.setTitle("");
        pageView.setEmptyText(GameEngine.getLocalizedString(1593));
        pageView.addSubscriber(this);
        pageView.draggable = false;
        addItem(pageView);
        pageView.saveTracks = false;
        setExpanded(false);
    }

    public static RoutePointSubmitPage getInstance() {
        if (instance == null || instance.destroyed) {
            instance = new RoutePointSubmitPage(null);
        }
        return instance;
    }

    @Override
    public void onHide() {
        // The panel is placed one unit right of the page's left edge and is six units narrower
        // than the page.
        int x = bounds.x + 1;
        int y = bounds.y + 0;
        int w = bounds.width - 5 - 1;
        int h = bounds.height + 0;
        if (pageView != null) {
            pageView.setBounds(x, y, w, h);
        }
    }

    void fillPointList(JsonItem points) {

        // The panel is cleared, given one row per item in points, and refreshed; the message is
        // then cleared.
        pageView.clear();
        for (int i = 0; i < points.size2(); i++) {
            pageView.addTrackRow(points.getItem(i));
        }
        pageView.refreshNodes();
        GameEngine.showMessage(null);
    }

    public void submitRoute(boolean caching) {

        // When disabled, a notice is shown and the list is left untouched.
        if (GameEngine.isEnabled()) {

            pageView.clear();


            // The offset is scale × lineHeight × 2, truncated; for example, scale 1.5 and
            // lineHeight 20 give 60.
            int center_fuzz = (int) (GameEngine.getNetworkManager().getScale() * GameEngine.lineHeight * 2.0);
            String centerline = "";
            // Only the first point adds a width and height of twice the offset. With an offset of
            // 60, the points (1000,2000) and (1100,2050) give "940,1940,120,120,1040,1990".
            for (int i = 0; i < pointList.count(); i++) {
                TrackPoint point = pointList.getChild(i);
                GeoPoint latlng = new GeoPoint(point);
                latlng.convertTo((byte) 2);
                if (i != 0) {
                    centerline += ",";
                }
                centerline += (latlng.x - center_fuzz) + "," + (latlng.y - center_fuzz);
                if (i == 0) {
                    centerline += "," + (center_fuzz * 2) + "," + (center_fuzz * 2);
                }
            }

            // settings 1-6 select a maximum age in seconds, which becomes a cutoff timestamp
            int timeWindow = GameEngine.getIntSetting("DMLTTL", 0);
            int timeAfter = timeWindow;
            if (timeWindow > 0) {
                switch (timeWindow) {
                    case 1:
                        timeAfter = 60 * 60 * 24 * 30;
                        break;
                    case 2:
                        timeAfter = 60 * 60 * 24 * 90;
                        break;
                    case 3:
                        timeAfter = 60 * 60 * 24 * 180;
                        break;
                    case 4:
                        timeAfter = 60 * 60 * 24 * 365;
                        break;
                    case 5:
                        timeAfter = 60 * 60 * 24 * 730;
                        break;
                    case 6:
                        timeAfter = 60 * 60 * 24 * 1095;
                        break;
                }

                if (timeAfter > 0) {
                    // startTime is divided by 1000 to get seconds; for example, setting 1
                    // subtracts 2,592,000 seconds (30 days) to form the cutoff.
                    timeAfter = (int) ((GameEngine.startTime / 1000) - timeAfter);
                }
            }

            int monthFilter =
                    GameEngine.getIntSetting("DMLTML", 0);

            // The reply is delivered to onComplete through this page acting as listener.
            ApiService.getTracksAt(1L, GameEngine.getNetworkManager().getSessionId(), centerline, timeAfter, monthFilter, this);
            pageView.setEmptyText(GameEngine.getLocalizedString(1540));
        } else {
            FileUtil.showNotice(GameEngine.inputState.getDisabledMessage());
        }


    }

    public void setPointList(Track pointList) {
        this.pointList = pointList;
    }

    @Override
    public void onComplete(Request req) {

        // An unsent request shows a connection error notice and changes nothing else.
        if (req.sent) {

            // For request id 0, the response is parsed and its first integer is read, but the list
            // is left unchanged.
            if (req.id == 0) {

                JsonItem json = req.parseResponse();
                json.getIntAt(0);

                return;
            } else if (req.sent) {

                try {
                    JsonItem object = req.parseResponse();

                    // A "count" above zero fills the list from the "data" item; a parse failure is
                    // logged with -1202 and leaves the list as it was.
                    int status = object.getIntByKey("count");

                    if (status > 0) {
                        JsonItem points = object.findItem("data");

                        fillPointList(points);
                    } else {
                        pageView.setEmptyText(GameEngine.getLocalizedString(806));
                    }
                } catch (Exception exc) {
                    GameEngine.logError(-1202, exc);
                }
            }

        } else {
            FileUtil.showNotice(GameEngine.inputState.getConnectionErrorMessage());
        }
    }
}
