/*
 * Carries the parameters of a gateway call and converts them to and from an Android Bundle so they
 * can pass between applications. A sender fills a message with Create and turns it into a Bundle
 * with ToBundle. The receiver rebuilds it with ToMessage, which reads the same keys back and uses
 * a "class" tag to reject Bundles of other kinds.
 */
package se.zenmelix.rrcshared;

import android.os.Bundle;

/** Bundle up different parameters when calling a gateway (zenmelix RRC) */
public class CallMessage
{
	private String _email;
	private String _to;
	private String _from;
	private String _user;
	private String _pwd;
	private String _callsign;
	private String _deviceId;
	private String _version;
	private int    _appid;
	private int    _sipPort;
	private int    _audioPort;
	private int    _serialPort;
	private int    _jitterSize;
	private int    _jitterDelay;

	public CallMessage()
	{
	}


	/**
	 * Overwrites every field, so calling it again on the same instance replaces all earlier
	 * values. The parameter order differs from the field order: user and pwd come after version,
	 * and appid comes after them.
	 */
	public void Create (
		String email, String to
		, String from, String callsign, String deviceId, String version
		, String user, String pwd
		, int appid
		, int sipPort, int audioPort, int serialPort
		, int jitterSize
		, int jitterDelay )
	{
		_email = email;
		_to	= to;
		_from = from;
		_user = user;
		_pwd = pwd;
		_callsign = callsign;
		_deviceId = deviceId;

		_version = version;
		_appid = appid;
		_sipPort = sipPort;
		_audioPort = audioPort;
		_serialPort = serialPort;
		_jitterSize = jitterSize;
		_jitterDelay = jitterDelay;
	}


    /**
     * The "class" tag is what ToMessage checks before reading anything. Each key written here must
     * match the key ToMessage reads, or that value comes back as null or 0. Null strings are
     * stored as null.
     */
    public static Bundle ToBundle(CallMessage m)
    {
    	Bundle b = new Bundle();

        b.putString( "class", "CallMessage" );

        b.putString("email", m._email);
        b.putString("to", m._to);
        b.putString("from", m._from);
        b.putString("callsign", m._callsign);
        b.putString("deviceid", m._deviceId);
        b.putString("version", m._version);

        b.putString("user", m._user);
        b.putString("pwd", m._pwd);

        b.putInt("appid", m._appid);
        b.putInt("sipport", m._sipPort);
        b.putInt("audioport", m._audioPort);
        b.putInt("serialport", m._serialPort);

        b.putInt("jsize", m._jitterSize);
        b.putInt("jdelay", m._jitterDelay);

        return b;
    }


    /**
     * The Bundle itself must not be null, because getString is called on it straight away. Any
     * missing string key comes back as null, and any missing int key comes back as 0, through the
     * Bundle getters.
     */
    static public CallMessage ToMessage(Bundle b)
    {
        // Only bundles made by ToBundle carry class "CallMessage"; any other tag, or none, gives
        // null.
        if( !"CallMessage".equals( b.getString( "class") ))
        {
            return null;
        }

    	CallMessage m = new CallMessage();

    	m._email = b.getString("email");
    	m._from = b.getString("from");
    	m._to = b.getString("to");
    	m._user = b.getString("user");
    	m._callsign = b.getString("callsign");
    	m._deviceId = b.getString("deviceid");
    	m._version = b.getString("version");

    	m._pwd = b.getString("pwd");
        m._appid = b.getInt("appid");
        m._sipPort = b.getInt("sipport");
        m._audioPort = b.getInt("audioport");

        m._serialPort = b.getInt("serialport");
        m._jitterSize = b.getInt("jsize");
        m._jitterDelay = b.getInt("jdelay");
        
    	return m;
    }
    

    //
    // Accessor methods
    //
    public String get_to() {return _to;}
	public String get_from() { return _from; }
	public int get_sipPort() {return _sipPort;}
	/**
	 * Returns the audio port, which is the same value as get_audioPort.
	 */
	public int get_rtpPort() {return _audioPort;}
	/**
	 * Private, so only toString in this class reads the user, version and email through these
	 * getters.
	 */
	private String get_user() { return _user; }
	public String get_pwd() { return _pwd; }
	public int get_audioPort() { return _audioPort; }
	public int get_serialPort()	{ return _serialPort; }
	public int get_jitterSize() { return _jitterSize; }
	public int get_jitterDelay() { return _jitterDelay; }
	public String get_callsign() { return _callsign; }
	public String get_deviceId() { return _deviceId; }
	private String get_version() { return _version; }
	public int get_appid() { return _appid; }
	private String get_email() { return _email; }

    /**
     * Lists every field, including user and pwd, in a fixed order. The tag shown is the same one
     * ToBundle writes.
     */
    public String toString()
    {
        return "CallMessage {tag=CallMessage, " +
                "email=" + get_email() +
                ", to=" + get_to() +
                ", from=" + get_from() +
                ", callsign=" + get_callsign() +
                ", deviceid=" + get_deviceId() +
                ", version=" + get_version() +
                ", appid=" + get_appid() +
                ", user=" + get_user() +
                ", pwd=" + get_pwd() +
                ", sip=" + get_sipPort() +
                ", audio=" + get_audioPort() +
                ", serial=" + get_serialPort() +
                ", jdelay=" + get_jitterDelay() +
                ", jsize=" + get_jitterSize() + "}";
    }
}
