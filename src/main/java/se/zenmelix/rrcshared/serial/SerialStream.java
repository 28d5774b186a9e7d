package se.zenmelix.rrcshared.serial;

/**
 * A serial stream packet carries a command byte first, followed by the serial payload.
 */
public class SerialStream {

    /**
     * Example: command 0x1A with data {1,2} gives {0x1A,1,2}; only the low 8 bits of command are
     * kept.
     */
    public static byte[] prepareForSend(int command, byte[] data) {
        byte[] serial_data = new byte[data.length + 1];
        serial_data[0] = (byte) (command & 0xff);
        System.arraycopy(data, 0, serial_data, 1, data.length);
        return serial_data;
    }

    /**
     * Drops the command byte; an empty packet makes the array size -1 and throws.
     */
    public static byte[] getSerialData(byte[] packet) {
        byte[] serial_data = new byte[packet.length - 1];
        System.arraycopy(packet, 1, serial_data, 0, packet.length - 1);
        return serial_data;
    }
}
