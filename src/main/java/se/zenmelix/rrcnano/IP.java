/*
 * Converts between dotted IPv4 strings, InetAddress objects and packed ints, and finds a local
 * IPv4 address. The packed int holds the first dotted part in its lowest byte, and both converters
 * use that order, so each undoes the other for valid addresses.
 */
package se.zenmelix.rrcnano;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

class IP {

    public static String GetLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() ) {
                        String ip = inetAddress.getHostAddress();
                        char[] array = new char[ip.length()];
                        ip.getChars(0,ip.length()-1,array,0);
                        int numdots=0;

                        for (char ch : array) {
                            if (ch == '.')
                                numdots++;
                        }
                        if (numdots==3)
                            return ip;
                    }
                }
            }

        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Takes the lowest byte first, so 0x0501A8C0 gives the bytes 192, 168, 1 and 5, which is
     * 192.168.1.5.
     */
    public static InetAddress IntToInetAddress(int hostAddress) {
        byte[] addressBytes = {
                (byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))
        };
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException unknownHost) {
            return null;
        }
    }
    public static int IpStringToInt(String ipAddressString) {
        String[] components = ipAddressString.split("\\.");
        if (components.length != 4) {
            return 0;
        }
        int result = 0;
        try {
            result = Integer.parseInt(components[3]);
            result = (result << 8) + Integer.parseInt(components[2]);
            result = (result << 8) + Integer.parseInt(components[1]);
            result = (result << 8) + Integer.parseInt(components[0]);
        }  catch (NumberFormatException ex) {
            return 0;
        }
        return result;
    }
}
