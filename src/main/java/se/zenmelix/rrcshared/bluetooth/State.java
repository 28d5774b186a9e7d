package se.zenmelix.rrcshared.bluetooth;

/**
 * NOT_SELECTED: Bluetooth audio isn't in use and the call starts at once; SELECTED: the answer
 * comes through BTConnectionManager's callback.
 */
public enum State {NOT_SELECTED, SELECTED}
