/*
 * Assembles the text of SIP request and response headers from a CallMessage, a tag, a Call-ID and
 * a CSeq number, one CRLF-terminated line per header. Both methods return "" for a null message
 * and upper-case the method in the start line and in CSeq.
 */
package se.zenmelix.rrcnano.sip;

import se.zenmelix.rrcshared.CallMessage;

class SipHeader {

    /**
     * For example, ("invite", 2, "t1", "c1", cm) starts with "INVITE sip:" plus the To value plus
     * " SIP/2.0" and carries "CSeq: 2 INVITE". The INVITE check ignores case, so any spelling gets
     * the Allow and User-Agent lines.
     */
    public static String build_request(String method, int cseq, String tag, String call_id, CallMessage cm) {
        if (cm == null) {
            return "";
        }

        // SIP HEADER
        String head = method.toUpperCase() + " sip:" + cm.get_to() + " SIP/2.0\r\n";

        // VIA
        head += "Via: SIP/2.0/UDP " + cm.get_from() + ":" + cm.get_sipPort() + ";rport\r\n";

        // TO
        head += "To: \"rrc\" <sip:" + cm.get_to() + ">\r\n";

        // FROM
        head += "From: \"zenmelix\" <sip:" + cm.get_from() + ">;tag=" + tag + "\r\n";

        // CALL ID
        head += "Call-ID: " + call_id + "\r\n";

        // CSEQ
        head += "CSeq: " + cseq + " " + method.toUpperCase() + "\r\n";

        // MAX FWDS
        head += "Max-Forwards: 70\r\n";

        // ALLOW
        if (method.compareToIgnoreCase("INVITE") == 0) {
            head += "Allow: INVITE,ACK,CANCEL,BYE,MESSAGE\r\n";
        }

        // USER AGENT
        if (method.compareToIgnoreCase("INVITE") == 0) {
            head += "User-Agent: Zenmelix-1274-" + cm.get_deviceId() + "\r\n";
        }

        return head;
    }

    /**
     * The method text becomes the reason phrase, so code 200 with "ok" gives "SIP/2.0 200 OK".
     */
    public static String build_response(String method, int code, int cseq, String tag, String call_id, CallMessage cm) {
        if (cm == null) {
            return "";
        }

        // SIP HEADER
        String head = "SIP/2.0 " + code + " " + method.toUpperCase() + "\r\n";

        // VIA
        head += "Via: SIP/2.0/UDP " + cm.get_from() + ":" + cm.get_sipPort() + ";rport\r\n";

        // TO
        head += "To: <sip:" + cm.get_to() + ">\r\n";

        // FROM
        head += "From: \"zenmelix\" <sip:" + cm.get_from() + ">;tag=" + tag + "\r\n";

        // CALL ID
        head += "Call-ID: " + call_id + "\r\n";

        // CSEQ
        head += "CSeq: " + cseq + " " + method.toUpperCase() + "\r\n";

        // MAX FWDS
        head += "Max-Forwards: 70\r\n";

        // USER AGENT
        if (method.compareToIgnoreCase("INVITE") == 0) {
            head += "User-Agent: Zenmelix-1274-" + cm.get_deviceId() + "\r\n";
        }
        else
            head += "\r\n";

        // A non-INVITE response got an extra CRLF above, leaving an empty line that ends the
        // header block; an INVITE response ends on its User-Agent line.
        return head;
    }



}
