/*
 * Holds the policy text that the privacy dialog shows as its message.
 */
package se.zenmelix.rrcshared.privacy;

public class Privacy {
    public static String policy =
                    "The app uses the microphone to be able to transmit via the remote controlled radio.";
}
