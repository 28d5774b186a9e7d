/*
 * Maps a Gateway message code to its name for display, grouped by range: single digits and 10 for
 * call and registration events, 1xx for SIP setup, 2xx for audio, 3xx for serial, and 4xx to 5xx
 * for license and call outcomes.
 */
package se.zenmelix.rrcshared;

/**
 * Names of the message codes that the Gateway service sends to its client.
 */
public class Results {
    public static String toString(int result) {
        switch (result) {
            case 1: return "CONNECTED";
            case 2: return "DISCONNECTED";
            case 3: return "BUSY";
            case 4: return "NO_ANSWER";
            case 5: return "SERIAL_RX";
            case 6: return "REGISTERED";
            case 7: return "UNREGISTERED";
            case 10: return "TIMEOUT";
            case 100: return "ERROR";
            case 102: return "SIP_ERROR";
            case 103: return "SIP_FROM_MISSING";
            case 104: return "SIP_TO_MISSING";
            case 105: return "SIP_PORT_INVALID";
            case 200: return "AUDIO_ERROR";
            case 201: return "AUDIO_PORT_INVALID";
            case 300: return "SERIAL_ERROR";
            case 301: return "SERIAL_PORT_INVALID";
            case 402: return "LICENSE_EXPIRED";
            case 500: return "LICENSE_VALID";
            case 501: return "REJECTED";
            case 502: return "CALL_FAILED";
            // Unlisted codes keep their number, e.g. 8 gives "UNKNOWN RESULT 8".
            default: return "UNKNOWN RESULT " + result;
        }
    }
}
