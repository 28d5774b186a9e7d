/*
 * Defines the SQLite table for radio sites: column names, create and drop SQL, and a helper class
 * for the RadioSite.db file. The helper creates the table on first open, reads one row or a name
 * and id list, and inserts, updates and deletes rows. Insert and update map RadioSite fields to
 * columns through literal names that match the constants; they write the same ten columns, and the
 * PTT hold and Bluetooth columns are not among them.
 */
package se.zenmelix.rrcshared.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

import se.zenmelix.rrcshared.RadioSite;
import se.zenmelix.rrcshared.StringWithTag;

public final class RadioSiteContract {

    /* Inner class that defines the table contents */

    public abstract static class RadioSiteEntry implements BaseColumns {
        public static final String TABLE_NAME = "radiosites";
        public static final String COLUMN_NAME_RADIOSITE_ADDRESS = "_address";
        public static final String COLUMN_NAME_RADIOSITE_NAME = "_name";
        public static final String COLUMN_NAME_SIP_PWD = "_password";
        public static final String COLUMN_NAME_SIP_PORT = "_sipPort";
        public static final String COLUMN_NAME_AUDIO_PORT = "_audioPort";
        public static final String COLUMN_NAME_SERIAL_PORT = "_serialPort";
        public static final String COLUMN_NAME_COM_PORT = "_comport_val";

        public static final String COLUMN_NAME_JITTER_SIZE = "_jittersize";
        public static final String COLUMN_NAME_JITTER_DELAY = "_jitterdelay";
        public static final String COLUMN_NAME_PTT_HOLD = "_ptthold";
        public static final String COLUMN_NAME_BLUETOOTH = "_usebt";
        public static final String COLUMN_NAME_RADIO_ADDRESS = "_radio_address";

    }


    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Expands to "CREATE TABLE radiosites (_id INTEGER PRIMARY KEY ,_address TEXT,..." with the
     * columns in this order, which is the column order "select *" returns.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + RadioSiteEntry.TABLE_NAME + " (" +
                    RadioSiteEntry._ID + INTEGER_TYPE + " PRIMARY KEY " + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_RADIOSITE_ADDRESS + TEXT_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_RADIOSITE_NAME + TEXT_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_SIP_PWD + TEXT_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_SIP_PORT + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_AUDIO_PORT + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_SERIAL_PORT + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_COM_PORT + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_JITTER_SIZE + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_JITTER_DELAY + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_PTT_HOLD + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_BLUETOOTH + INTEGER_TYPE + COMMA_SEP +
                    RadioSiteEntry.COLUMN_NAME_RADIO_ADDRESS + INTEGER_TYPE + " )";


    /**
     * Drops the table if present; the IF EXISTS clause means an absent table raises no error.
     */
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + RadioSiteEntry.TABLE_NAME;

    /**
     * As a non-static inner class it can only be built through a RadioSiteContract instance.
     */
    public class RadioSiteDbHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "RadioSite.db";

        public RadioSiteDbHelper(Context context) {
            // A null cursor factory gives default cursors; SQLiteOpenHelper calls onCreate on the
            // first open of an empty database.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        public void onCreate() {


        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Sends downgrades to onUpgrade instead of the SQLiteOpenHelper default, which throws on a
         * downgrade.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }


        /**
         * Id 0 means the first row in table order; any other value selects that _id. The cursor
         * may be empty, and the caller must close it.
         */
        public Cursor getData(int site_id) {
            SQLiteDatabase db = this.getReadableDatabase();
            if (site_id==0){
                return db.rawQuery("select * from radiosites limit 1 ", null);
            } else {
                return db.rawQuery("select * from radiosites where _id=" + site_id, null);
            }
        }

        public long insertRadioSite(RadioSite site) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_address", site.address);
            contentValues.put("_name", site.radiosite_name);
            contentValues.put("_password", site.password);
            contentValues.put("_sipPort", site.sipPort);
            contentValues.put("_audioPort", site.audioPort);
            contentValues.put("_serialPort", site.serialPort);
            contentValues.put("_comport_val", site.comport_val);
            contentValues.put("_jittersize", site.jittersize);
            contentValues.put("_jitterdelay", site.jitterdelay);
            contentValues.put("_radio_address", site.radio_address);
            // db.insert returns -1 on failure; that becomes 0, so 0 means no row was added.
            long new_id = db.insert("radiosites", null, contentValues);
            if (new_id < 0) {
                new_id = 0;
            }
            return new_id;
        }

        public boolean updateRadioSite(RadioSite site) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("_address", site.address);
            contentValues.put("_name", site.radiosite_name);
            contentValues.put("_password", site.password);
            contentValues.put("_sipPort", site.sipPort);
            contentValues.put("_audioPort", site.audioPort);
            contentValues.put("_serialPort", site.serialPort);
            contentValues.put("_comport_val", site.comport_val);
            contentValues.put("_jittersize", site.jittersize);
            contentValues.put("_jitterdelay", site.jitterdelay);
            contentValues.put("_radio_address", site.radio_address);
            // The row is found by site.currRadioSiteIndx; the method returns true only when
            // exactly one row changed, so an unknown id gives false.
            int updated = db.update("radiosites", contentValues, "_id = ? ", new String[]{Long.toString(site.currRadioSiteIndx)});

            return updated == 1;
        }

        /**
         * Returns the count of rows deleted; since _id is the primary key, that is 0 or 1.
         */
        public Integer deleteRadioSite(Integer id) {
            SQLiteDatabase db = this.getWritableDatabase();
            return db.delete("radiosites",
                    "_id = ? ",
                    new String[]{Integer.toString(id)});
        }

        public ArrayList<StringWithTag> getAllRadioSites() {
            ArrayList<StringWithTag> array_list = new ArrayList<StringWithTag>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res = db.rawQuery("select * from radiosites", null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the list is empty.
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                // Columns are found by name, so the table's column order does not matter; each
                // entry pairs a site name with its row id.
                array_list.add(new StringWithTag(res.getString(res.getColumnIndex(RadioSiteEntry.COLUMN_NAME_RADIOSITE_NAME)), res.getLong(res.getColumnIndex(RadioSiteEntry._ID))));
                res.moveToNext();
            }
            res.close();
            return array_list;
        }
    }

}
