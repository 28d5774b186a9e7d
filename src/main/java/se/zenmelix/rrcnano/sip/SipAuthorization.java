/*
 * Builds the SIP Authorization header line that answers a digest challenge, from the realm, nonce
 * and URI parsed out of a SipResponse and the password held in the call message. The response
 * value chains three MD5 hashes, and the cnonce is a hash of the clock.
 */
package se.zenmelix.rrcnano.sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.zenmelix.rrcshared.CallMessage;

class SipAuthorization {
    public static String build(SipResponse rx_response, CallMessage cm) {
        String result;

        result = "Authorization: digest realm=\"" + rx_response.get_realm() + "\",";
        // The To value, without angle brackets, is the username both in the header and inside the
        // hash.
        String stripped_to = SipHelper.strip_brackets(rx_response.get_to());

        result += "username=\"" + stripped_to + "\",";
        result += "nonce=\"" + rx_response.get_nonce() + "\",";
        result += "uri=\"" + rx_response.get_uri() + "\",";

        result += "cnonce=\"" + calc_cnonce() + "\",";

        result += "response=\"" + calc_response(stripped_to, rx_response.get_realm(),
                                            cm.get_pwd(),
                                            rx_response.get_uri(),
                                            rx_response.get_nonce()) + "\"\r\n";

        return result;
    }

    /**
     * Returns the hex MD5 of the current millisecond count, or the plain count if MD5 is
     * unavailable.
     */
    private static String calc_cnonce() {
        String t = String.valueOf(System.currentTimeMillis());
        String out = t;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            out = SipHelper.toHex(md.digest(t.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }

    private static String calc_response(String username, String realm, String rr_pwd, String uri, String nonce) {
        String hResponse = "";

        try {
            String a1 = username + ":" + realm + ":PASSWORD_SALT" + rr_pwd;
            // digest() resets the MessageDigest, so one instance serves all three hashes in turn.
            MessageDigest md = MessageDigest.getInstance("MD5");
            String hA1 = SipHelper.toHex(md.digest(a1.getBytes()));

            String a2 = "INVITE:" + uri;
            String hA2 = SipHelper.toHex(md.digest(a2.getBytes()));

            // The result is MD5(HA1:nonce:HA2), with each hash as 32 lowercase hex characters; on
            // NoSuchAlgorithmException the method returns "".
            String kd = hA1 + ":" + nonce + ":" + hA2;
            hResponse = SipHelper.toHex(md.digest(kd.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hResponse;
    }
}
