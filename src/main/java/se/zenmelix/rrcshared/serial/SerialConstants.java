/*
 * Translates between protocol port codes and com port numbers. toComPort maps 3 to 1, 5 to 5, 6 to
 * 2 and 0 to 0, and any other code to 2. toProtocolPort reverses this and sends any unknown number
 * to COM2 (6), so the four codes survive a round trip.
 */
package se.zenmelix.rrcshared.serial;

public class SerialConstants {
    public static final int KEYER           = 5;
    public static final int COM2            = 6;

    private static final int RADIO           = 0;
    private static final int COM1            = 3;


    public static int toComPort(int protocol_port){
        int com_port = 2;

        switch(protocol_port){
            case SerialConstants.COM1:
                com_port = 1;
                break;
            case SerialConstants.KEYER:
                com_port = 5;
                break;
            case SerialConstants.COM2:
            	com_port = 2;
            	break;
            case SerialConstants.RADIO:
                com_port = 0;
                break;                
        }
        return com_port;
    }

    public static int toProtocolPort(int com_port){
        // This default covers com port 2 as well as every unlisted number.
        int protocol_port = SerialConstants.COM2;

        switch(com_port){
            case 1:
                protocol_port = SerialConstants.COM1;
                break;
            case 5:
                protocol_port = SerialConstants.KEYER;
                break;
            case 0:
                protocol_port = SerialConstants.RADIO;
            	break;
        }
        return protocol_port;
    }
}
