/*
 * Adds routing entries to a menu and launches an installed map app through a URI intent from the
 * current position to a target. countMapApps checks three apps through InstalledMapApps. With one
 * app installed, a single entry calls routeAny. With several, a parent entry holds one child per
 * installed app. Points are stored as integers scaled by 100000 and converted in place by
 * convertTo, so each listener passes clones of both the current position and the target.
 */
package app.map;

import android.content.Intent;
import android.net.Uri;

import app.GeoPoint;
import app.GameEngine;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;

import com.seltevan.android.MainActivity;

public class NavigationLauncher {
    /**
     * Returns 0 to 3, one per installed app.
     */
    static public int countMapApps() {
        int count = 0;

        if (isBaiduInstalled()) {
            count += 1;
        }

        if (isAmapInstalled()) {
            count += 1;
        }

        if (isQqMapInstalled()) {
            count += 1;
        }

        return count;
    }


    static public boolean isBaiduInstalled() {
        return InstalledMapApps.hasBaiduMap();
    }

    static public boolean isAmapInstalled() {
        return InstalledMapApps.hasAutonaviMap();
    }

    static public boolean isQqMapInstalled() {
        return InstalledMapApps.hasTencentMap();
    }


    /**
     * Adds nothing when no app is installed or storage reports navigation unavailable.
     */
    static public void showNavMenu(MenuItem root, final PointSource point) {
        int count = countMapApps();
        if (count <= 0 || !GameEngine.getStorage().isNavigationAvailable()) {
            return;
        }

        if (count == 1) {
            // With a single map app, one entry routes with whichever app is installed
            Listener listener = new Listener() {
                @Override
                public void onEvent(NamedItem value) {
                    // value.tag is the PointSource passed as data below. Cloning keeps convertTo
                    // from altering the stored position and target.
                    new NavigationLauncher().routeAny(GameEngine.getStorage().getCurrentPosition().clone(), ((PointSource) value.tag).getPoint().clone());
                }
            };

            root.addItemWithData(-1, GameEngine.getLocalizedString(154), listener, point);

        } else {
            // The returned entry has no listener and becomes the parent of the per-app entries
            // added next.
            root = root.addItemWithData(-1, GameEngine.getLocalizedString(154), null, point);

            if (isAmapInstalled()) {
                Listener listener = new Listener() {
                    @Override
                    public void onEvent(NamedItem value) {
                        new NavigationLauncher().routeAmap(GameEngine.getStorage().getCurrentPosition().clone(), ((PointSource) value.tag).getPoint().clone(), 0);
                    }
                };

                root.addItemWithData(-1, GameEngine.getLocalizedString(155), listener, point);
            }

            if (isBaiduInstalled()) {
                Listener listener = new Listener() {
                    @Override
                    public void onEvent(NamedItem value) {
                        new NavigationLauncher().routeBaidu(GameEngine.getStorage().getCurrentPosition().clone(), ((PointSource) value.tag).getPoint().clone(), 0);

                    }
                };

                root.addItemWithData(-1, GameEngine.getLocalizedString(156), listener, point);
            }

            if (isQqMapInstalled()) {
                Listener listener = new Listener() {
                    @Override
                    public void onEvent(NamedItem value) {
                        new NavigationLauncher().routeQqMap(GameEngine.getStorage().getCurrentPosition().clone(), ((PointSource) value.tag).getPoint().clone(), 0);
                    }
                };

                root.addItemWithData(-1, GameEngine.getLocalizedString(157), listener, point);
            }
        }
    }

    /**
     * Same menu as showNavMenu, but the target GeoPoint itself is the entry's data rather than a
     * PointSource.
     */
    public static void showNavMenuForPoint(MenuItem root, final GeoPoint point) {
        int appCount = countMapApps();
        if (appCount <= 0 || !GameEngine.getStorage().isNavigationAvailable()) {
            return;
        }
        if (appCount == 1) {
            // With a single map app, one entry routes with whichever app is installed
            Listener listener = new Listener() {
                @Override
                public void onEvent(NamedItem value) {
                    new NavigationLauncher().routeAny(GameEngine.getStorage().getCurrentPosition().clone(), ((GeoPoint) value.tag).clone());
                }
            };
            root.addItemWithData(-1, GameEngine.getLocalizedString(154), listener, point);
            return;
        }

        root = root.addItemWithData(-1, GameEngine.getLocalizedString(154), null, point);
        if (isAmapInstalled()) {
            final Listener amapListener = new Listener() {
                @Override
                public void onEvent(NamedItem value) {
                    new NavigationLauncher().routeAmap(GameEngine.getStorage().getCurrentPosition().clone(), ((GeoPoint) value.tag).clone(), 0);
                }
            };
            root.addItemWithData(-1, GameEngine.getLocalizedString(155), amapListener, point);
        }
        if (isBaiduInstalled()) {
            final Listener baiduListener = new Listener() {
                @Override
                public void onEvent(NamedItem value) {
                    new NavigationLauncher().routeBaidu(GameEngine.getStorage().getCurrentPosition().clone(), ((GeoPoint) value.tag).clone(), 0);
                }
            };
            root.addItemWithData(-1, GameEngine.getLocalizedString(156), baiduListener, point);
        }
        if (isQqMapInstalled()) {
            final Listener qqListener = new Listener() {
                @Override
                public void onEvent(NamedItem value) {
                    new NavigationLauncher().routeQqMap(GameEngine.getStorage().getCurrentPosition().clone(), ((GeoPoint) value.tag).clone(), 0);
                }
            };
            root.addItemWithData(-1, GameEngine.getLocalizedString(157), qqListener, point);
        }
    }

    public void openBaiduNav(GeoPoint point) {
        // Converts the caller's point in place to coordinate system 6 before reading it.
        point.convertTo((byte) 6);
        Intent intent = new Intent();
        // Divides the scaled integers by 100000, e.g. y 3990000 gives 39.9, and sends latitude
        // before longitude.
        intent.setData(Uri.parse("baidumap://map/direction?destination=name:" + GameEngine.getLocalizedString(158) + "|latlng:" + (point.y / 100000.0) + "," + (point.x / 100000.0) + "&src=andr.example.navapp"));

        MainActivity.instance.startActivity(intent);
    }

    /**
     * Only the destination is passed; start and type are ignored.
     */
    public void routeBaidu(GeoPoint start, GeoPoint end, int type) {
        openBaiduNav(end);
    }

    /**
     * Both points are converted in place to system 1, and type is passed as the t parameter.
     */
    public void routeAmap(GeoPoint start, GeoPoint end, int type) {
        start.convertTo((byte) 1);
        end.convertTo((byte) 1);

        double startLongitude = start.x / 100000.0;
        double startLatitude = start.y / 100000.0;
        double endLongitude = end.x / 100000.0;
        double endLatitude = end.y / 100000.0;

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("androidamap://route?sourceApplication=amap&sname=\u5F53\u524D\u4F4D\u7F6E&slat=" + startLatitude + "&slon=" + startLongitude + "&dlat=" + endLatitude + "&dlon=" + endLongitude + "&dname=" + GameEngine.getLocalizedString(160) + "&dev=1&t=" + type));
        MainActivity.instance.startActivity(intent);
    }

    /**
     * Tries the apps in a fixed order, Amap, then Baidu, then Tencent, and returns false when none
     * is installed.
     */
    public boolean routeAny(GeoPoint start, GeoPoint end) {
        if (InstalledMapApps.hasAutonaviMap()) {
            routeAmap(start, end, 0);
            return true;
        }
        if (InstalledMapApps.hasBaiduMap()) {
            routeBaidu(start, end, 0);
            return true;
        }
        if (InstalledMapApps.hasTencentMap()) {
            routeQqMap(start, end, 0);
            return true;
        }
        return false;
    }

    /**
     * Both points are converted in place to system 5, and the coordinate pairs are sent as
     * latitude,longitude.
     */
    public void routeQqMap(GeoPoint start, GeoPoint end, int type) {
        start.convertTo((byte) 5);
        end.convertTo((byte) 5);

        double startLongitude = start.x / 100000.0;
        double startLatitude = start.y / 100000.0;
        double endLongitude = end.x / 100000.0;
        double endLatitude = end.y / 100000.0;

        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&from=\u5F53\u524D\u4F4D\u7F6E&fromcoord=" + startLatitude + "," +
                startLongitude + "&to=" + GameEngine.getLocalizedString(160) +
                "&tocoord=" + endLatitude + "," + endLongitude + "&referer=XXXXX"));
        MainActivity.instance.startActivity(intent);
    }

    /**
     * Lets the menu read the target only when an entry is clicked, not when the menu is built.
     */
    public interface PointSource {
        GeoPoint getPoint();
    }

}
