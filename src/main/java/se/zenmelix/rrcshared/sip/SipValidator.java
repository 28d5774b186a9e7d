/*
 * Checks the current radio site from Global before it is stored. It needs a callsign in the
 * activity's preferences, a site name and SIP contact, ports of at least 1, and jitter settings in
 * range. Checks run in a fixed order, and the first failure shows its own toast and returns false,
 * so the user sees one problem at a time.
 */
package se.zenmelix.rrcshared.sip;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.RadioSite;

public class SipValidator {
    public static boolean is_valid(Activity activity){

    	RadioSite radioSite = Global.get_currRadioSite();
    	// getPreferences reads the activity's own private preferences file, so the callsign must
    	// have been stored through that same file.
    	SharedPreferences prefs = activity.getPreferences( android.content.Context.MODE_PRIVATE);
        if (radioSite == null || prefs == null){
            return false;
        }

        // Get callsign from preferences
        String str = prefs.getString("callsign", "");
        if(str.isEmpty()){
            Toast.makeText(activity, "Call Sign is missing", Toast.LENGTH_LONG).show();
            return false;
        }
        
        str = radioSite.radiosite_name;
        if(str.isEmpty()){
            Toast.makeText(activity, "Site name is missing", Toast.LENGTH_LONG).show();
            return false;
        }

        str = radioSite.address;
        if(str.isEmpty()){
            Toast.makeText(activity, "SIP Contact is missing", Toast.LENGTH_LONG).show();
            return false;
        }

        // A blank port field arrives here as 0 from SipBase and fails.
        if(radioSite.sipPort < 1){
            Toast.makeText(activity, "SIP Port has an illegal value", Toast.LENGTH_LONG).show();
            return false;
        }

        if(radioSite.audioPort < 1){
            Toast.makeText(activity, "UDP Audio has an illegal value", Toast.LENGTH_LONG).show();
            return false;
        }

        if(radioSite.serialPort < 1){
            Toast.makeText(activity, "UDP Cmd has an illegal value", Toast.LENGTH_LONG).show();
            return false;
        }

        if(radioSite.jittersize < 2){
            Toast.makeText(activity, "Jitter Size less than 2 not allowed", Toast.LENGTH_LONG).show();
            return false;
        }
        else if(radioSite.jittersize > 15){
            Toast.makeText(activity, "Jitter Size greater than 15 not allowed", Toast.LENGTH_LONG).show();
            return false;
        }
        if(radioSite.jitterdelay < 1){
            Toast.makeText(activity, "Jitter Delay less than 1 not allowed", Toast.LENGTH_LONG).show();
            return false;
        }
        else if(radioSite.jitterdelay > 14){
            Toast.makeText(activity, "Jitter Delay greater than 14 not allowed", Toast.LENGTH_LONG).show();
            return false;
        }
        // Size must exceed delay: size 5 with delay 5 fails, while the defaults 7 and 5 pass.
        // Together with the checks above, this allows size 2 to 15 and delay 1 to 14.
        if(radioSite.jittersize <= radioSite.jitterdelay){
            Toast.makeText(activity, "Jitter Size must be greater than Jitter Delay", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
