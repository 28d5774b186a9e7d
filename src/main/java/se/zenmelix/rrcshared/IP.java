package se.zenmelix.rrcshared;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

// Class to access different IP related functions
public final class IP
{
	// Get local device IPv4 local address
	static public String GetLocalIpAddress()
	{
		try
		{
			// Get all network interfaces
	        List<NetworkInterface> networkInterfaces = Collections.list( NetworkInterface.getNetworkInterfaces() );

	        for (NetworkInterface netint : networkInterfaces)
	        	// Look at each interface if there is an IPv4 address
	            for (InetAddress inetAddress : Collections.list( netint.getInetAddresses() ))
    			{
    				// Use address if not loopback
	            	if( !inetAddress.isLoopbackAddress() )
	            	{
	            		String str = inetAddress.getHostAddress();
	            		
	            		// getChars copies up to length-1, so the last character is left as '\0'.
	            		// The dot count still works because an address does not end with a dot.
	            		char[] strChar = new char[ str.length() ];
	            		
	            		str.getChars( 0, str.length() - 1, strChar, 0);
	            		
	            		int count = 0;
	            		for( int i = 0 ; i < strChar.length ; i++ )
	            			if( strChar[ i ] == '.' )
	            				count++;
	            		
	            		// Three dots pick out IPv4. IPv6 addresses use colons and are skipped.
	            		if( count == 3 )
	            			return str;
					}
    			}
    		} 
		catch (Exception e)
		{
			Log.e("IP", "GetLocalIpAddress: " + e.getMessage() );
		}
		
		// An empty string means no non-loopback IPv4 address was found or listing failed.
		return "";
	}
	

	/**
	 * The lowest byte becomes the first octet, the inverse of IpStringToInt, so 0x0100A8C0 gives
	 * 192.168.0.1.
	 */
	static public InetAddress IntToInetAddress( int address )
	{
	    byte[] addressBytes = { (byte)(0xff & address),
	                            (byte)(0xff & (address >> 8)),
	                            (byte)(0xff & (address >> 16)),
	                            (byte)(0xff & (address >> 24)) };

	    try
	    {
	        return InetAddress.getByAddress(addressBytes);
	    }
	    catch (UnknownHostException e)
	    {
	        // getByAddress only fails on a bad length, and the length here is always 4.
	        return null;
	    }
	}

	// First field of the dotted string goes to the lowest byte
	static public int IpStringToInt( String ip )
	{
		String[] fields = ip.split( "\\." );
		
		if( fields.length != 4 )
			return 0;
		
		int val;
		
		try
		{
			val = (Integer.parseInt( fields[3] ) << 24) +
					(Integer.parseInt( fields[2] ) << 16) +
					(Integer.parseInt( fields[1] ) << 8) +
					(Integer.parseInt( fields[0] ) );
		}
		catch( NumberFormatException ex )
		{
			return 0;
		}
		
		return val;
	}
}
