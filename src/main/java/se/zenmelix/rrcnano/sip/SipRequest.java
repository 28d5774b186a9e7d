/*
 * Parses a received SIP request into its method, To address and URI, tag, Call-ID, CSeq number and
 * method, and any digest realm and nonce. Lines are read in a fixed order: request line, Via,
 * From, To, Call-ID, CSeq, User-Agent, WWW-Authenticate, and parsing stops at the first line that
 * fails. is_valid() is true only when the Via to Call-ID lines pass and CSeq parses. Fields for
 * headers not reached stay null, while SipResponse starts its fields at "".
 */
package se.zenmelix.rrcnano.sip;

import android.util.Log;

class SipRequest {
    private String _request_text;
    private String _request;
    private String _to;
    private String[] _lines;
    private String _call_id;
    private int _cseq;
    private String _realm;
    private String _nonce;
    private String _tag;
    private String _uri;
    /**
     * Boxed, but the constructor sets it to false, so is_valid() never returns null.
     */
    private Boolean _valid;

    public SipRequest(byte[] rx_mess) {
        _valid = false;
        _request_text = "";
        _cseq = 0;
        parse(rx_mess);
    }

    public String toString() {
        return _request_text + " from " + _request + " " + _to;
    }

    private void parse(byte[] data) {
        String data_string = "";
        for (byte d : data) {
            if (d == 0) {
                break;
            }
            data_string += (char) d;
        }
        // Splits on LF with an optional CR before it, so CRLF and bare-LF messages give the same
        // lines.
        _lines = data_string.split("\\r?\\n");
        parse_header();
    }

    private void parse_header() {
        int length = _lines.length;
        if (length == 0) {
            return;
        }
        // A message starting with "SIP/2.0" is a response, so the request stays invalid with an
        // empty method.
        if (_lines[0].startsWith("SIP/2.0")) {
            Log.e(getClass().getSimpleName(), "A Response was treated as a Request!");
            return;
        } else {
            String[] subline = _lines[0].split(" ");
            if (subline.length < 2) {
                return;
            }
            // The first word of the request line, for example "INVITE" from "INVITE sip:bob@host
            // SIP/2.0".
            _request_text = subline[0];
        }

        if (1 >= length) {
            return;
        }

        if (!parse_via(_lines[1])) {
            return;
        }

        if (2 >= length) {
            return;
        }

        if (!parse_from(_lines[2])) {
            return;
        }

        if (3 >= length) {
            return;
        }

        if (!parse_to(_lines[3])) {
            return;
        }

        if (4 >= length) {
            return;
        }

        if (!parse_call_id(_lines[4])) {
            return;
        }

        if (5 >= length) {
            return;
        }

        // Validity is decided here; the User-Agent and WWW-Authenticate lines after it are
        // optional and do not change it.
        _valid = parse_cseq(_lines[5]);

        if (6 >= length) {
            return;
        }

        parse_user_agent(_lines[6]);

        if (7 >= length) {
            return;
        }

        parse_www_authenticate(_lines[7]);
    }

    private void parse_www_authenticate(String line) {
        if (line.isEmpty()) return;

        if (!line.startsWith("WWW-Authenticate:")) {
            return;
        }

        // For example, "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"" splits into four
        // tokens, and the third gives realm r once the text up to '=', the comma and the quotes
        // are removed. The realm must therefore come before the nonce, and neither may contain a
        // space.
        String[] subline = line.split(" ");

        if (subline.length < 4) {
            return;
        }

        // get realm
        int eq = subline[2].indexOf('=');
        _realm = SipHelper.remove_quotes(SipHelper.strip_comma(subline[2].substring(eq + 1, subline[2].length())));

        // get nonce: everything after its first '=', without the ',' before a further parameter
        subline = subline[3].split("=", 2);
        if (subline.length < 2) {
            return;
        }
        _nonce = SipHelper.remove_quotes(SipHelper.strip_comma(subline[1]));
    }

    private void parse_user_agent(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (!line.startsWith("User-Agent:")) {
            return;
        }
        String[] subline = line.split(" ");
        String agent = "";
        for (int l = 1; l < subline.length; ++l) {
            agent += subline[l];
            agent += " ";
        }
    }

    private Boolean parse_via(String line) {
        Boolean result = false;
        if (line.isEmpty()) {
            return result;
        }

        if (!line.startsWith("Via:")) {
            return result;
        }

        // we got a valid via
        String[] subline = line.split(" ");
        // Needs at least three space-separated tokens: the header name, the transport and the
        // host.
        result = subline.length >= 3;
        return result;
    }

    private Boolean parse_from(String line) {
        Boolean result = false;
        if (line.isEmpty()) {
            return result;
        }

        if (!line.startsWith("From:")) {
            return result;
        }

        // we got a valid from
        String[] subline = line.split(" ");
        result = subline.length >= 2;
        return result;
    }

    private Boolean parse_to(String line) {
        Boolean result = false;
        if (line.isEmpty()) {
            return result;
        }

        if (!line.startsWith("To:")) {
            return result;
        }

        // we got a valid to
        String[] subline = line.split(" ");
        if (subline.length < 2) {
            return result;
        }
        // For example, the token "<sip:bob@host>;tag=xyz" splits into "<sip:bob@host>" and
        // "tag=xyz".
        subline = subline[1].split(";");
        String to = subline[0];
        int pos = to.indexOf(':');
        if (pos + 1 > to.length() - 1) {
            return result;
        }
        // Keeps the text between the first ':' and the last character, so "<sip:bob@host>" gives
        // "bob@host"; the check above rejects a token with nothing in between.
        to = to.substring(pos + 1, to.length() - 1);
        _to = to;
        _uri = SipHelper.strip_brackets(_to);

        // A To with no ';' parameter, as in a first INVITE, has no tag.
        if (subline.length < 2) {
            return true;
        }

        subline = subline[1].split("=");
        if (subline.length < 2) {
            return result;
        }
        // The value after "=", here "xyz"; a parameter with no '=' makes the To line fail.
        _tag = subline[1];

        result = true;
        return result;
    }

    private Boolean parse_call_id(String line) {
        Boolean result = false;
        if (line.isEmpty()) {
            return result;
        }

        if (!line.startsWith("Call-ID:")) {
            return result;
        }

        // we got a valid call id
        String[] subline = line.split(" ");
        if (subline.length < 2) {
            return result;
        }
        _call_id = subline[1];

        result = true;
        return result;
    }

    private Boolean parse_cseq(String line) {
        Boolean result = false;
        if (line.isEmpty()) {
            return result;
        }

        if (!line.startsWith("CSeq:")) {
            return result;
        }

        // we got a valid cseq
        String[] subline = line.split(" ");
        if (subline.length < 3) {
            return result;
        }
        try {
            // "CSeq: 3 INVITE" gives 3 and "INVITE"; a non-numeric count fails the line and leaves
            // _cseq at 0.
            _cseq = Integer.valueOf(subline[1]);
        } catch (NumberFormatException e) {
            return result;
        }
        _request = subline[2];

        result = true;
        return result;
    }

    public Boolean is_valid() {
        return _valid;
    }

    public String get_request_text() {
        return _request_text;
    }

    public String get_to() {
        return _to;
    }

    public String get_call_id() {
        return _call_id;
    }

    public int get_request_code() {
        return 0;
    }

    public int get_cseq() {
        return _cseq;
    }

    public String get_realm() {
        return _realm;
    }

    public String get_nonce() {
        return _nonce;
    }

    public String get_tag() {
        return _tag;
    }

    public String get_uri() {
        return _uri;
    }
}
