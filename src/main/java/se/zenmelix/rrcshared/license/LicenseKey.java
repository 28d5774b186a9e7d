/*
 * Derives a short key from the device's Settings.Secure ANDROID_ID. Both to_string overloads
 * return its last four characters; one reaches the content resolver through a View's context and
 * the other through a Context directly.
 */
package se.zenmelix.rrcshared.license;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

public class LicenseKey {

    public static String to_string(View view){
        String dev_id = get_device_id(view);
        // An ID with fewer than four characters makes substring throw.
        return dev_id.substring(dev_id.length() - 4);
    }

    public static String to_string(Context context){
        String dev_id = get_device_id(context);
        return dev_id.substring(dev_id.length() - 4);
    }

    private static String get_device_id(View view){
        return Settings.Secure.getString(view.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    private static String get_device_id(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
