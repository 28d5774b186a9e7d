package se.zenmelix.rrcshared;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import se.zenmelix.rrcshared.serial.SerialMessage;
import se.zenmelix.rrcshared.sip.SipBase;

public class HangUp extends Activity
{
	// Hang-up specific Serial Command
	public static void hangup( byte[] serMsg, SipBase.OnSendGatewayListener listener, int delay )
	{
		// Send Specified Null Command to the Serial Port
		SerialMessage msg = new SerialMessage( 3, serMsg );
		// The same bundle is resent on every retry and is not rebuilt.
		Bundle b = msg.toBundle();
		listener.onSendCommand(Commands.SERIAL_TX, b );

		//
		// Repeat the serial command five times, delayed, then send HANGUP to the Zenmelix GW
		//
		final int ndelays = 5;
    	// The Handler is bound to the calling thread's Looper, so this must run on a thread that
    	// has one, normally the UI thread.
    	final Handler handler = new Handler();
    	// The first resend happens after delay/5 ms and there are five resends in all, so HANGUP
    	// follows the first send after about delay ms. With delay 500, that is a resend every 100
    	// ms.
    	handler.postDelayed(new Runnable() {
            int ii = ndelays;
    		
            public void run() {
                if( ii > 0 )
                {
                    // Resend the serial command
                    listener.onSendCommand(Commands.SERIAL_TX, b);                    	
                    
                	// Schedule next time
                    handler.postDelayed(this, delay / ndelays );
                    ii--;
                }
                else
                {
                    // Send HANGUP command to the Gateway (Zenmelix RRC)
                    listener.onSendCommand(Commands.HANGUP, null);

                	// Stop rescheduling
                	handler.removeCallbacks(this);                    	
                }
            }}, delay / ndelays );
	}
	
	
	
}
