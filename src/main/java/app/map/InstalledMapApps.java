/*
 * Reports whether any of three fixed map app package names is installed on the device.
 */
package app.map;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.seltevan.android.MainActivity;

import java.util.ArrayList;
import java.util.List;

class InstalledMapApps {
    /**
     * Taken from the activity when the class loads, so the class must first be used after the
     * activity exists.
     */
    private static PackageManager packageManager = MainActivity.instance.getPackageManager();
    private static List<String> packageNames = new ArrayList<String>();

    public static boolean hasBaiduMap() {
        loadInstalledPackages();
        return packageNames.contains("com.baidu.BaiduMap");
    }

    public static boolean hasAutonaviMap() {
        loadInstalledPackages();
        return packageNames.contains("com.autonavi.minimap");
    }

    public static boolean hasTencentMap() {
        loadInstalledPackages();
        return packageNames.contains("com.tencent.map");
    }

    /**
     * Appends every installed package name on each call without clearing the list; contains still
     * gives the right answer.
     */
    private static void loadInstalledPackages() {
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                packageNames.add(packageInfo.packageName);
            }
        }
    }
}
