package se.zenmelix.rrcshared.serial;

/**
 * Names of a serial message's action.
 */
public class SerialCommands {
    public static String toString(int action) {
        switch (action) {
            // 3 is the only action with a name.
            case 3: return "DATA";
            default: return "UNKNOWN ACTION " + action;
        }
    }
}
