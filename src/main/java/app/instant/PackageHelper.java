/*
 * Forwards package lookups to the PackageManager of the Context given at construction, and answers
 * whether a uid owns a package. For the ownership test it picks the AppOpsManager check on KitKat
 * and later, and a scan of the uid's package list on older releases.
 */
package app.instant;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import platform.SdkLevel;

/** Wrapper around package manager lookups
 */
public class PackageHelper {
    /** Context of current Application */
    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    /** See PackageManager.getApplicationInfo */
    public ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /** See PackageManager.getApplicationLabel */
    public CharSequence getApplicationLabel(String packageName)
            throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with flags 0 and then asks for its label, so an unknown
        // package surfaces as NameNotFoundException from the first lookup.
        return context.getPackageManager().
                getApplicationLabel(context.getPackageManager()
                        .getApplicationInfo(packageName, 0));
    }

    /** See PackageManager.getPackageInfo */
    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /** Check if uid belongs to package.
     * @param uid  The user id of an application.
     * @param packageName The name of a package.
     * @return {@code true} if the uid is associated with the given package.
     **/
    @TargetApi(19)
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (SdkLevel.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    // Only SecurityException is caught below, so a missing AppOps service escapes
                    // as a NullPointerException rather than a false result.
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                // checkPackage throws SecurityException when the uid does not own the package;
                // reaching the next line means it does.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException securityException) {
                return false;
            }
        } else {
            // getPackagesForUid can return null for an unknown uid; a null list or a null
            // packageName falls through to false.
            String[] packagesInUid = context.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesInUid != null) {
                for (int i = 0; i < packagesInUid.length; i++) {
                    if (packageName.equals(packagesInUid[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
