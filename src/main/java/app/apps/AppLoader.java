/*
 * Turns resolved launcher activities into AppItems and skips apps whose application info carries
 * the system flag.
 */
package app.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public final class AppLoader {

    public static List<AppItem> loadLaunchableApps(List<ResolveInfo> resolveInfos) {
        List<AppItem> apps = new ArrayList<AppItem>();
        // Counts only the apps that are kept, so ids stay contiguous: for three entries where the
        // middle one is a system app, the items get ids 0 and 1.
        int i = 0;
        for (ResolveInfo p : resolveInfos) {
            String className = p.activityInfo.name;
            String relatedPackageName = p.activityInfo.packageName;
            // Logs every package, including system ones skipped below.
            Logger.log(AppLoader.class, relatedPackageName);
            if (isSystemApp(p.activityInfo.applicationInfo)) {
                continue;
            }
            // Every item gets parent index -1; only the activity and package names are filled in
            // here.
            AppItem app = new AppItem(i, -1);
            app.activityName = className;
            app.packageName = relatedPackageName;
            apps.add(app);
            i++;
        }
        return apps;
    }


    /**
     * Check the app if is a system app
     *
     * @param applicationInfo
     * @return true if is a system app and false if is not
     */
    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

    }
}
