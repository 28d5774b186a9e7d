/*
 * Turns a command name and parameter text into a ';'-terminated byte frame, and splits a received
 * frame back into its command and parameter text. decodeCommand and decodeParameters read the same
 * layout: the byte at index 0 is skipped, bytes 1 and 2 are the command, an optional '$' may
 * follow, and the last byte must be ';'.
 */
package se.zenmelix.elecraft;

import java.io.ByteArrayOutputStream;

class K3EncDec {
    K3EncDec() {
    }

    /**
     * Command letters are upper-cased and parameters are written unchanged, each char as its low
     * byte; e.g. ("fa", "00014060000") gives the bytes of "FA00014060000;".
     */
    public byte[] encode(String command, String parameters) {
        byte[] result;
        if ((command != null) && (0 != command.length())) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int n = 0; n < command.length(); n++) {
                stream.write(Character.toUpperCase(command.charAt(n)));
            }
            for (int n = 0; n < parameters.length(); n++) {
                stream.write(parameters.charAt(n));
            }
            // Set terminator (";") of TX buffer
            stream.write(';');

            result = stream.toByteArray();
        } else
            result = new byte[]{(byte) ';'}; // No command: send only the terminator

        return result;
    }

    public String decodeCommand(byte[] buffer) {
        String command = "";
        if ((buffer != null) && (buffer.length >= 3)) {
            // If the buffer's second or third byte contains a lower case
            // letter, buffer should be ignored.
            if (!Character.isLowerCase((char) buffer[1]) && !Character.isLowerCase((char) buffer[2])) {
                command += (char) buffer[1];
                command += (char) buffer[2];
                if ((buffer.length >= 4) && ((char) buffer[3] == '$'))
                    command += '$';
            }
        }
        return command;
    }

    public String decodeParameters(byte[] buffer) {
        String f = "";
        // Frames not ending in ';' give an empty string. E.g. bytes 1..4 "MD3;" yield "3", and
        // bytes 1..5 "FA$7;" yield "7" because reading starts after the '$'.
        if ((buffer != null) && (buffer.length >= 4) &&
                (buffer[buffer.length - 1] == (byte) ';')) {
            int n;
            if ((char) buffer[3] == '$') // Skip a '$' following the command
                n = 4;
            else
                n = 3;
            while (n < (buffer.length - 1)) {
                f += (char) buffer[n];
                n++;
            }
        }
        return f;
    }

}
