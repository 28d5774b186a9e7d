package se.zenmelix.rrcshared;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

//////////////////////////////////////////////////
// Push to Talk
// Implemented as class containing the button view and click actions
// Button can be hold down (doesn't swith off at click), or just click
// to activate/deactive send/listen
// "Action" is sent to the owner via PttListener
///////////////////////////////////////////////////

public class PTT
{
	private boolean _is_down = false;
	Button _button = null;

		
	private PttListener _listener = null;

	public void init( 
		View view			// Main activity view
		, final PttListener listener	// Listener to PTT activate 
		, int idReference	// Id of button Resource
		)
	{
		_listener = listener;
        // view must contain a Button with this id, or the cast or setOnTouchListener fails.
        _button = (Button) view.findViewById(idReference);
        
        // Call events for the different buttons
        _button.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the button still run its normal press handling.
				if( _listener == null ) return false;				
				
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
	                    {
		                    // Hold mode sends while the button is pressed; _is_down keeps a
		                    // repeated DOWN from sending twice.
		                    if( Global.is_ptt_hold() )	// PTT hold down, active while pressed
		                    {
		                    	if( !is_down() )
								{
									_is_down = true;
		                            _listener.on_ptt_send();
								}
		                    }
		                    else	// Click to activate PTT on/off
		                    {
		                    	// PTT - Toggle state
								if (is_down() )
								{
									_is_down = false;
		                            _listener.on_ptt_listen();
								}
								else
								{
									_is_down = true;
		                            _listener.on_ptt_send();
								}
		                    }
	                    }
	                    break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:	// a gesture taken over ends as a release does
	                    {
		                    // The mode is checked again at UP, so changing it while the button is
		                    // held leaves the state as it was.
		                    if( Global.is_ptt_hold() )		// PTT hold down, active while pressed
		                    {
		                    	if( is_down() )
								{
									_is_down = false;
									_listener.on_ptt_listen();
								}
		                    }
				    	}
	                	break;

				default:
					break;
				}

				return false;
			}
        	
        });
	}
	
	
	public void set_enabled( boolean enabled )
	{
    	if (_button != null)
    		_button.setEnabled(enabled);
	}


	public boolean is_down()
	{
		return _is_down;
	}
	

	public interface PttListener 
    {
        public void on_ptt_send();
        public void on_ptt_listen();
    }

}
