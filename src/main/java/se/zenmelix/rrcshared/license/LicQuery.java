/*
 * Carries a licence query (email, callsign, device ID, version and app ID) through an Android
 * Bundle. ToBundle writes the five values plus a "class" tag of "LicQuery", taking them either
 * from an instance filled by Create or straight from its arguments. ToMessage rebuilds an instance
 * only when that tag matches. Both directions use the same key strings, so a key renamed on one
 * side must also be renamed on the other. The private getters are used only by toString.
 */
package se.zenmelix.rrcshared.license;

import android.os.Bundle;

public class LicQuery {
    private String _email;
    private String _callsign;
    private String _version;
    private String _deviceId;
    private int _appId;

    /**
     * Fills an instance in place; nothing is validated, so null strings pass straight through to
     * the bundle.
     */
    public void Create(String email,
                       String callsign,
                       String deviceId,
                       String version,
                       int appId) {

        _email = email;
        _callsign = callsign;
        _deviceId = deviceId;
        _version = version;
        _appId = appId;
    }

    public static Bundle ToBundle(LicQuery msg) {
        Bundle data = new Bundle();

        data.putString("class", "LicQuery");
        data.putString("email", msg._email);
        data.putString("callsign", msg._callsign);
        data.putString("deviceid", msg._deviceId);
        data.putString("version", msg._version);
        data.putInt("appid", msg._appId);

        return data;
    }

    /**
     * Builds the same bundle without first creating a LicQuery.
     */
    public static Bundle ToBundle(String email,
                                  String callsign,
                                  String deviceId,
                                  String version,
                                  int appId) {
        Bundle data = new Bundle();

        data.putString("class", "LicQuery");
        data.putString("email", email);
        data.putString("callsign", callsign);
        data.putString("deviceid", deviceId);
        data.putString("version", version);
        data.putInt("appid", appId);

        return data;
    }

    /**
     * A bundle with any other class tag gives null. Missing string keys read back as null and a
     * missing appid reads back as 0, which is Bundle's default.
     */
    public static LicQuery ToMessage(Bundle data) {
        String tag = data.getString("class");
        if (!tag.equals("LicQuery")) {
            return null;
        }

        LicQuery message = new LicQuery();

        message._email = data.getString("email");
        message._callsign = data.getString("callsign");
        message._deviceId = data.getString("deviceid");
        message._version = data.getString("version");
        message._appId = data.getInt("appid");

        return message;
    }

    private String get_email() {
        return this._email;
    }

    private String get_callsign() {
        return this._callsign;
    }

    private String get_deviceId() {
        return this._deviceId;
    }

    private String get_version() {
        return this._version;
    }

    private int get_appId() {
        return this._appId;
    }

    @Override
    public String toString() {
        return "LicQuery {tag=LicQuery" + ", email=" + get_email() +
                ", callsign=" + get_callsign() +
                ", deviceid=" + get_deviceId() +
                ", version=" + get_version() +
                ", appid=" + get_appId() + "}";
    }
}
