/*
 * Kinds of CW element, with None meaning no element playing.
 */
package se.zenmelix.rrcshared.cw;

public enum Type {Dit, Dah, None}
