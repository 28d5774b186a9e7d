package se.zenmelix.rrcshared;

import android.content.Context;
import android.content.pm.PackageManager;

public class Version {
    /**
     * The versionName of the app's manifest; "" if the package can't be read.
     */
    public static String get_version(Context context) {
        try {
            // versionName can be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
