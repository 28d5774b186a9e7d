/*
 * Defines the integer command codes sent between the applications, together with a reverse lookup
 * that turns a code into its name for display or logging.
 */
package se.zenmelix.rrcshared;

public class Commands
{
    public static final int REGISTER_CLIENT = 1;
    public static final int UNREGISTER_CLIENT = 2;
    public static final int CALL = 3;
    public static final int HANGUP = 4;
    public static final int SEND = 5;		// Down PTT
    public static final int LISTEN = 6;		// Up PTT
    public static final int SERIAL_TX = 7;
    private static final int LIC_QUERY = 8;
    public static final int VOL_UP = 9;
    public static final int VOL_DOWN = 10;
    public static final int MUTE = 11;
    public static final int UNMUTE = 12;
	
	
    /**
     * Maps each defined code to its constant's name. For example, 5 gives "SEND" and 8 gives
     * "LIC_QUERY", although that constant is private. Any value outside 1 to 12 falls to the
     * default and gives "UNKNOWN COMMAND".
     */
    public static String toString( int cmd )
    {
    	switch( cmd )
    	{
    	case REGISTER_CLIENT: return "REGISTER_CLIENT";
    	case UNREGISTER_CLIENT: return "UNREGISTER_CLIENT";
    	case CALL: return "CALL";
    	case HANGUP: return "HANGUP";
    	case SEND: return "SEND";
    	case LISTEN: return "LISTEN";
    	case SERIAL_TX: return "SERIAL_TX";
    	case LIC_QUERY: return "LIC_QUERY";
    	case VOL_UP: return "VOL_UP";
    	case VOL_DOWN: return "VOL_DOWN";
    	case MUTE: return "MUTE";
    	case UNMUTE: return "UNMUTE";
    	
    	default: return "UNKNOWN COMMAND";
    	}
    }
}
