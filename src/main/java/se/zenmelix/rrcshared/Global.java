/*
 * Keeps process-wide settings in static fields only: CW keying timing, tone and level, volume, PTT
 * and transport choices, gateway login and connection flags, and the current radio site. Each
 * activity reads and writes the same values through the static getters and setters. The radio site
 * is filled either by setDefaultRadioSiteData or by getRadioSiteData from a database cursor.
 * getRadioSiteData then stores only the chosen site's index in the activity's private preferences
 * through saveCurrentRadioSite.
 */
package se.zenmelix.rrcshared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

public class Global
{
	private static int _lf_delay = 10;				// in ms
	private static int _key_delay = 50;				// in ms
	private static int _cw_freq = 600;				// in Hz
	private static float _cw_weight = 3.0f;		// dots
	private static int _cw_level = 100;				// percent (0 -> 100)
	private static int _wpm = 20;
	private static boolean _busy = false;
	private static int _volume = 127;
	private static int _comport = 2;
	private static int _radio_adr = 136;
	private static String _serial_adr = "";
	private static int _serial_port = 13002;


	// Flag indicating if there is logged in at gateway (Zenmelix RRC)
	private static boolean _licensed = false;

	// Global Information about all RadioSite's
	private static RadioSite _radioSite = new RadioSite();


	public static boolean is_busy() { return _busy; }
	public static void set_busy( boolean b ) { _busy = b; }
	public static void set_volume( int val ) { _volume = val; }

	/**
	 * Gives the length of one CW dot in milliseconds as 1200 divided by the words-per-minute
	 * value. At the default of 20 wpm this is 1200 / 20 = 60 ms. A wpm of 0 makes the integer
	 * division throw ArithmeticException.
	 */
	public static int get_unittime() { return 1200 / _wpm; }
	public static int get_volume() { return _volume; }
	public static void set_wpm( int wpm ) { _wpm = wpm; }
	public static int get_wpm() { return _wpm; }
	public static void set_cw_weight( float val ) { _cw_weight = val; }
	public static float get_cw_weight() { return _cw_weight; }
	public static void set_lf_delay( int ms ) { _lf_delay = ms; }
	public static int get_lf_delay() { return _lf_delay; }
	public static void set_key_delay( int ms ) { _key_delay = ms; }
	public static int get_key_delay() { return _key_delay; }
	public static void set_cw_level( int percent ) { _cw_level = percent; }
	public static int get_cw_level() { return _cw_level; }

	// If true, use radio address (0x00->0xff) instead of serial address name (bt)
	private static boolean _use_radio_address = false;

	public static boolean is_use_radio_address() { return _use_radio_address; }
	public static void set_use_radio_address( boolean value ) { _use_radio_address = value; }
	/**
	 * Reads the address from the current radio site rather than from _radio_adr. It therefore
	 * changes whenever getRadioSiteData loads a site.
	 */
	public static int get_radio_adr() { return _radioSite.radio_address; }


	private static boolean _use_bt = false;		// Use Bluetooth if true, USB if false
	public static boolean is_use_bt() { return _use_bt; }
	public static void set_use_bt( boolean value ) { _use_bt = value; }


	private static boolean _ptt_hold = false;	// PTT hold down when true, or click if false
	public static boolean is_ptt_hold() { return _ptt_hold; }
	public static void set_ptt_hold( boolean value ) { _ptt_hold = value; }


	private static boolean _online = false;
	public static boolean is_online() { return _online; }			// True if "online" at the Mictobit RRC

	public static void set_online( boolean on ) { _online = on; }


	private static boolean _bound = false;
	public static boolean is_bound() { return _bound; }

	private static boolean _disconnecting = false;
	public static boolean is_disconnecting() { return _disconnecting; }


	private static String _email = "";								// Email used to login at the Zenmelix Gateway (shared between RC and activities)

	public static String get_email() { return _email;}

	public static void set_disconnecting( boolean on )	{ _disconnecting = on; }
	public static void set_email( String email ) { _email = email;}
	public static void set_bound( boolean on ) { _bound = on;}


	// Functions related to Gateway Management
	public static boolean is_licensed() { return _licensed; }
	public static void set_licensed( boolean value ) { _licensed = value; }


	public static void set_cw_freq( int value ) { _cw_freq = value; }
	public static int get_cw_freq() { return _cw_freq; }

	/**
	 * Returns the shared instance itself, so any field a caller changes is seen by every other
	 * reader of Global.
	 */
	public static RadioSite get_currRadioSite ()
	{
		return  _radioSite;
	}

	public static void saveCurrentRadioSite (Activity activity)
	{
       SharedPreferences cfg = activity.getPreferences (Activity.MODE_PRIVATE);
       SharedPreferences.Editor prefedit = cfg.edit();

       // Only the site index is persisted, under the key "currRadioSite". The other site fields
       // are not written here.
       prefedit.putLong("currRadioSite", _radioSite.currRadioSiteIndx);

       // commit writes synchronously and returns false on failure, which triggers the toast below.
       boolean result = prefedit.commit ();

       if (result != true)
           Toast.makeText(activity, "Failed to save current radio site!", Toast.LENGTH_LONG).show();
	}


    //
    // Set up default values for the radio site data.
    //
    public static void setDefaultRadioSiteData ()
    {
          // Resets every site field except radio_address, which keeps its previous value. The name
          // becomes empty rather than the "Default" set by the RadioSite field initialiser.
          _radioSite.radiosite_name = "";
          _radioSite.password = "";
          _radioSite.address = "";
          _radioSite.sipPort = 13000;
          _radioSite.audioPort = 13001;
          _radioSite.serialPort = 13002;
          _radioSite.comport_val = 2;
          _radioSite.jittersize = 7;
          _radioSite.jitterdelay = 5;
          _radioSite.currRadioSiteIndx = 0;
    }


	/**
	 * Copies the cursor's first row into the shared radio site, then saves its index. Any further
	 * rows are ignored. An empty cursor leaves the site unchanged and only shows a toast.
	 */
	public static void getRadioSiteData(Cursor cursor, long radioSiteIndx, Activity activity)
	{
	       // Get the first row
	       if (cursor.getCount() > 0)
	       {
	          // A cursor starts before its first row, so without this move the reads below would
	          // fail.
	          cursor.moveToFirst ();

	          // The index comes from the caller's argument, not from a cursor column, so it must
	          // match the row the cursor was queried for.
	          _radioSite.currRadioSiteIndx = radioSiteIndx;
	          _radioSite.address = cursor.getString (cursor.getColumnIndex ("_address"));
	          _radioSite.password = cursor.getString (cursor.getColumnIndex ("_password"));
	          _radioSite.sipPort = cursor.getInt (cursor.getColumnIndex ("_sipPort"));
	          _radioSite.audioPort = cursor.getInt (cursor.getColumnIndex ("_audioPort"));
	          _radioSite.serialPort = cursor.getInt (cursor.getColumnIndex ("_serialPort"));
	          _radioSite.jittersize = cursor.getInt (cursor.getColumnIndex ("_jittersize"));
	          _radioSite.jitterdelay = cursor.getInt (cursor.getColumnIndex ("_jitterdelay"));
	          _radioSite.comport_val = cursor.getInt (cursor.getColumnIndex ("_comport_val"));
	          _radioSite.radio_address = cursor.getInt (cursor.getColumnIndex ("_radio_address"));
	          _radioSite.radiosite_name = cursor.getString (cursor.getColumnIndex ("_name"));
	          
	          // Save global current radio site
	          saveCurrentRadioSite (activity);

	       }
	       else
	          Toast.makeText (activity, "Failed to get radio site data!", Toast.LENGTH_LONG).show();

	}

}
