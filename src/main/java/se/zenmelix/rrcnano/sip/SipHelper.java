/*
 * String helpers for SIP parsing and hashing: removing angle brackets and quotes, dropping a
 * trailing comma and hex-encoding digest bytes.
 */
package se.zenmelix.rrcnano.sip;

class SipHelper {

    /**
     * Trims, then drops at most one leading '<' and one trailing '>', each checked on its own. "
     * <sip:a@b> " gives "sip:a@b" and "a@b>" gives "a@b"; a null argument throws
     * NullPointerException.
     */
    public static String strip_brackets(String stripped_to) {
        stripped_to = stripped_to.trim();
        if (!stripped_to.isEmpty() && stripped_to.charAt(0) == '<') {
            stripped_to = stripped_to.substring(1, stripped_to.length());
        }
        if (!stripped_to.isEmpty() && stripped_to.charAt(stripped_to.length() - 1) == '>') {
            stripped_to = stripped_to.substring(0, stripped_to.length() - 1);
        }
        return stripped_to;
    }

    /**
     * Removes one trailing ',', which ends a parameter that another follows.
     */
    public static String strip_comma(String text) {
        if (!text.isEmpty() && text.charAt(text.length() - 1) == ',') {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Strips one leading and one trailing double quote.
     */
    public static String remove_quotes(String stripped_to) {
        // Trims first so that spaces do not hide the quotes; an unmatched quote is still removed,
        // so "\"abc" gives abc.
        stripped_to = stripped_to.trim();
        if (!stripped_to.isEmpty() && stripped_to.charAt(0) == '\"') {
            stripped_to = stripped_to.substring(1, stripped_to.length());
        }
        if (!stripped_to.isEmpty() && stripped_to.charAt(stripped_to.length() - 1) == '\"') {
            stripped_to = stripped_to.substring(0, stripped_to.length() - 1);
        }
        return stripped_to;
    }

    /**
     * Writes each byte as two lowercase hex digits, reading a negative byte as unsigned, so
     * (byte)-1 gives "ff" and a 16-byte MD5 digest gives 32 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
