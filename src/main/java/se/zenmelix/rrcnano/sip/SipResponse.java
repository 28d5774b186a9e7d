/*
 * Parses a received SIP response into its status code and reason, To address and URI, tag,
 * Call-ID, CSeq number and method, and a digest realm and nonce from a WWW-Authenticate line.
 * Lines are read in a fixed order: status line, Via, From, To, Call-ID, CSeq, User-Agent,
 * WWW-Authenticate, and parsing stops at the first one that fails. is_valid() is true only when
 * the sixth line, CSeq, parses after all lines before it pass. Every string field starts as "", so
 * getters for headers not reached return "" rather than null.
 */
package se.zenmelix.rrcnano.sip;

public class SipResponse {
    private Boolean _valid;
    private int _response_code;
    private String _response_text;
    private String _request;
    private String _to;
    private String _call_id;
    private String[] _lines;
    private int _cseq;
    private String _realm;
    private String _nonce;
    private String _tag;
    private String _uri;

    public SipResponse(byte[] rx_mess) {
        _response_code = 0;
        _response_text = "";
        _to = "";
        _call_id = "";
        _request = "";
        _cseq = 0;
        _realm = "";
        _nonce = "";
        _tag = "";
        _uri = "";

        // Boxed, but never null after construction.
        _valid = false;

        parse(rx_mess);
    }

    public String toString() {
        return _response_text + " from " + _request + " " + _to;
    }

    private void parse(byte[] data) {
        String data_string = "";
        for (byte d : data) {
            if (d == 0) {
                break;
            }
            data_string += (char) d;
        }
        // CRLF and bare LF both end a line.
        _lines = data_string.split("\\r?\\n");
        parse_header();
    }

    private void parse_header() {
        int length = _lines.length;
        if (length == 0) {
            return;
        }
        // A first line that does not start with "SIP/2.0" is a request, so the response stays
        // invalid with code 0.
        if (!_lines[0].startsWith("SIP/2.0")) {
            // Failure
            return;
        } else {
            String[] subline = _lines[0].split(" ");
            if (subline.length < 2) {
                // Definitely a failure
                return;
            }
            try {
                // "SIP/2.0 401 Unauthorized" gives 401 and "Unauthorized". Only the first word of
                // the reason is kept, so "404 Not Found" gives "Not". A non-numeric code ends
                // parsing with the code still 0.
                _response_code = Integer.valueOf(subline[1]);
            } catch (NumberFormatException e) {
                return;
            }
            if (subline.length > 2) {
                _response_text = subline[2];
            }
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

        // Only the CSeq result sets validity; the User-Agent and WWW-Authenticate lines after it
        // are optional.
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

        // For example, "WWW-Authenticate: Digest realm=\"r\", nonce=\"ab==\"" gives four
        // space-separated tokens: the realm comes from the third and the nonce from the fourth. So
        // the realm must precede the nonce, and neither may contain a space.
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
        // Needs three tokens or more: the header name, the transport and the sent-by address.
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
        // For example, "To: <sip:alice@host>;tag=9f" gives "<sip:alice@host>" as the first part.
        subline = subline[1].split(";");
        if (subline.length < 1) {
            return result;
        }
        String to = subline[0];
        int pos = to.indexOf(':');
        if (pos + 1 > to.length() - 1) {
            return result;
        }
        // Keeps the text between the first ':' and the final character, here "alice@host"; the
        // check above rejects a token with nothing in between.
        to = to.substring(pos + 1, to.length() - 1);
        _to = to;
        _uri = SipHelper.strip_brackets(_to);

        // The tag is searched for in the whole line and runs to its end, so ";tag=9f" gives "9f"
        // and any text after the tag stays part of it. With no tag the field is "".
        pos = line.indexOf("tag=");
        if (pos >= 0) {
            pos += 4;
            _tag = line.substring(pos, line.length());
        } else {
            _tag = "";
        }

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
        // Takes the second space-separated token, so a Call-ID is read whole only if it has no
        // spaces.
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
            // "CSeq: 1 INVITE" gives 1 and "INVITE", the method this response answers; a
            // non-numeric count fails the line and leaves the response invalid.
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

    public int get_response_code() {
        return _response_code;
    }

    public String get_response_text() {
        return _response_text;
    }

    public String get_to() {
        return _to;
    }

    public String get_call_id() {
        return _call_id;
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
