/*
 * Settings screen for the current radio site held in Global, covering the SIP contact, password,
 * ports, jitter buffer, com port and radio address. onCreateView inflates the layout, _initFields
 * binds each field with its default and this fragment as text watcher, and _setFieldsContent
 * copies the site into the fields. onResume repeats that copy and only then arms the watcher. Once
 * armed, any edit relabels the New button to its save text; pressing it then copies the fields
 * back into the site, validates with SipValidator, and inserts or updates the database row. The
 * Delete button removes the site after confirmation and loads the first remaining one, and editing
 * is locked while Global reports online.
 */
package se.zenmelix.rrcshared.sip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import se.zenmelix.rrcshared.Commands;
import se.zenmelix.rrcshared.Global;
import se.zenmelix.rrcshared.R;
import se.zenmelix.rrcshared.RadioSite;
import se.zenmelix.rrcshared.database.RadioSiteContract;
import se.zenmelix.rrcshared.serial.SerialMessage;

/**
 * Subclasses supply OnGateWayServiceMessage; the host activity must implement
 * OnSendGatewayListener, which onAttach enforces.
 */
public abstract class SipBase extends Fragment implements TextWatcher {
    // Constants
    public final static int DefaultSipPort = 13000;
    public final static int DefaultAudioPort = 13001;
    public final static int DefaultSerialPort = 13002;
    /**
     * The default size 7 and delay 5 satisfy SipValidator's rules: size 2 to 15, delay 1 to 14,
     * and size greater than delay.
     */
    public final static int DefaultJitterSize = 7;
    public final static int DefaultJitterDelay = 5;
    /**
     * 0x88 is 136; set_radio_address shows it as the hex text "88".
     */
    public final static int DefaultRadioAddress = 0x88;
    public final static int DefaultComPort = 2;

    // Members
    private OnSendGatewayListener _gatewayListener;
    private EditText _radio_site_name;
    private EditText _sip_adr;
    private EditText _sip_pwd;
    private EditText _sip_port;
    private EditText _audio_port;
    private EditText _serial_port;
    private EditText _jitter_size;
    private EditText _jitter_delay;
    private EditText _comport;
    private EditText _radio_address;
    private Button _new_button = null;
    private Button _delete_button = null;
    /**
     * True while code fills the fields, so onTextChanged leaves the button label alone. It starts
     * true so the setText calls during view creation don't count as edits, and onResume clears it.
     */
    private boolean _skipTextChanged = true;
    /**
     * Last radio address read from or written to the field, as an int.
     */
    private int _radio_adr_val = DefaultRadioAddress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container context has implemented the callback interface.
        // If not, it throws an exception
        try {
            // Fails fast at attach, so sendSerialMessage can call the listener without a check.
            _gatewayListener = (OnSendGatewayListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainFragment.OnSendGatewayListener");
        }
    }

    public interface OnSendGatewayListener {
        public void onSendCommand(int action, Bundle data);
    }

    @Override
    public void onResume(){
        // Reloads the fields from Global on every resume, so a site changed while this fragment
        // was paused shows up. Clearing the flag only afterwards keeps that reload from looking
        // like a user edit.
        _setFieldsContent();
        _skipTextChanged = false;
        super.onResume();
    }

    private void _initFields(View view) {
        // Keeps the later _setFieldsContent call in onCreateView from relabelling the button; each
        // default below is set before its own watcher is added.
        _skipTextChanged = true;
        _radio_site_name = (EditText) view.findViewById(R.id._radio_site_value);
        _radio_site_name.setText("");
        _radio_site_name.addTextChangedListener(this);

        _sip_adr = (EditText) view.findViewById(R.id._sipadr_value);
        _sip_adr.setText("");
        _sip_adr.addTextChangedListener(this);

        _sip_port = (EditText) view.findViewById(R.id._sip_port_value);
        _sip_port.setText(String.valueOf(DefaultSipPort));
        _sip_port.addTextChangedListener(this);

        _audio_port = (EditText) view.findViewById(R.id._audio_port_value);
        _audio_port.setText(String.valueOf(DefaultAudioPort));
        _audio_port.addTextChangedListener(this);

        _serial_port = (EditText) view.findViewById(R.id._serial_port_value);
        _serial_port.setText(String.valueOf(DefaultSerialPort));
        _serial_port.addTextChangedListener(this);

        _sip_pwd = (EditText) view.findViewById(R.id._pwd_value);
        _sip_pwd.setText("");
        _sip_pwd.addTextChangedListener(this);

        _jitter_delay = (EditText) view.findViewById(R.id._jitter_delay_value);
        _jitter_delay.setText(String.valueOf(DefaultJitterDelay));
        _jitter_delay.addTextChangedListener(this);

        _jitter_size = (EditText) view.findViewById(R.id._jitter_size_value);
        _jitter_size.setText(String.valueOf(DefaultJitterSize));
        _jitter_size.addTextChangedListener(this);

        _comport = (EditText) view.findViewById(R.id.edComPort);
        _comport.setText(String.valueOf(DefaultComPort));
        _comport.addTextChangedListener(this);
        
        _init_radio_address(view);
        _init_newbutton(view);
        _init_deletebutton(view);
    }

    /**
     * Copies every field into the shared site object in Global, overwriting it even when
     * validation later fails; save calls this first.
     */
    private void _getFieldsContent() {
        RadioSite radioSite = Global.get_currRadioSite();

        radioSite.radiosite_name = _radio_site_name.getText().toString();
        radioSite.address = _sip_adr.getText().toString();
        radioSite.password = _sip_pwd.getText().toString();

        // A blank field reads as 0, which the validator then refuses for a port or the jitter.
        radioSite.sipPort = _parse(_sip_port);
        radioSite.audioPort = _parse(_audio_port);
        radioSite.serialPort = _parse(_serial_port);
        radioSite.jittersize = _parse(_jitter_size);
        radioSite.jitterdelay = _parse(_jitter_delay);
        radioSite.comport_val = _parse(_comport);

        radioSite.radio_address = get_radio_address();
    }

    /**
     * Any text that parseInt refuses gives 0, including values beyond int range such as
     * "9999999999" and text with spaces.
     */
    private static int _parse(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Also sets the lock state: fields are editable only while Global reports offline.
     */
    private void _setFieldsContent() {
        RadioSite radioSite = Global.get_currRadioSite();

        _radio_site_name.setText(radioSite.radiosite_name);
        _sip_adr.setText(radioSite.address);
        _sip_pwd.setText(radioSite.password);
        _sip_port.setText(String.valueOf(radioSite.sipPort));
        _audio_port.setText(String.valueOf(radioSite.audioPort));
        _serial_port.setText(String.valueOf(radioSite.serialPort));
        _jitter_delay.setText(String.valueOf(radioSite.jitterdelay));
        _jitter_size.setText(String.valueOf(radioSite.jittersize));
        _comport.setText(String.valueOf(radioSite.comport_val));
        set_radio_address(radioSite.radio_address);
        enable_edit(!Global.is_online());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sipbase, container, false);
        // _load does nothing, so the fields come straight from the site already in Global.
        _load();
        _initFields(view);
        _setFieldsContent();
        // Unlocks everything regardless of online state; onResume runs _setFieldsContent again
        // before the screen is used, which restores the online lock.
        enable_edit(true);

        return view;
    }

    abstract public void OnGateWayServiceMessage(Message msg);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void _load() {
    }

    /**
     * Order matters: the fields are copied into the site before validation because SipValidator
     * reads the site, not the views.
     */
    private void save(){
        _getFieldsContent();
        Activity activity = getActivity();
        if (null != activity) {
            RadioSiteContract.RadioSiteDbHelper db = new RadioSiteContract().new RadioSiteDbHelper(getContext());
            RadioSite radioSite = Global.get_currRadioSite();
            boolean action_ok = false;
            if(SipValidator.is_valid(getActivity())){
                // An index above 0 means the site already has a database row, which is updated in
                // place. Otherwise the site is new: it is inserted, and the returned row index
                // becomes the current one and is saved to preferences.
                if(radioSite.currRadioSiteIndx > 0L) {
                	// Update existing radio data
                	action_ok = db.updateRadioSite( radioSite );        
                }
                else {
                	radioSite.currRadioSiteIndx = db.insertRadioSite( radioSite );	// Ensure currRadioSiteIndx is the primary row index
                	Global.saveCurrentRadioSite( getActivity() );
                	action_ok = true;
                }
                
                // A failed update and an insert that left the index at 0 both get this same toast.
                if( action_ok == false || radioSite.currRadioSiteIndx == 0) {
                	Toast.makeText(activity, "Failed to save SIP data", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Wraps the message as a SERIAL_TX command to the host activity.
     */
    protected void sendSerialMessage(SerialMessage msg){
        _gatewayListener.onSendCommand(Commands.SERIAL_TX, msg.toBundle());
    }

    private void _init_newbutton(View view){
        _new_button = (Button) view.findViewById(R.id.newBtn);
        _new_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label is the mode. After an edit it shows the save text, and a press
                // saves and turns it back to the new text; otherwise a press resets the site to
                // defaults.
                if(_new_button.getText().equals(getContext().getResources().getString(R.string.saveTxt))){
                    _new_button.setText(getContext().getResources().getString(R.string.newTxt));
                    save();
                }
                else
                {
                    // Restore default values
                	Global.setDefaultRadioSiteData();
                	// With _skipTextChanged false, these setText calls reach onTextChanged and
                	// relabel the button to its save text, so the next press stores the defaults.
                	_setFieldsContent();
                }
            }
        });    	
    }
    
    private void _init_deletebutton(View view){
        _delete_button = (Button) view.findViewById(R.id.deleteBtn);
        _delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	RadioSiteContract.RadioSiteDbHelper dbhelper = new RadioSiteContract().new RadioSiteDbHelper( getContext() );

            	// The last remaining site may not be deleted
                if (dbhelper.getAllRadioSites().size() < 2){
                	Toast.makeText(getActivity(), "Cannot delete the last site!!", Toast.LENGTH_LONG).show();
                	return;
                }
            	
            	AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(getContext());
            	alertDialogueBuilder.setTitle("Confirm!");
            	alertDialogueBuilder.setMessage("Are you sure you want to delete?");
            	alertDialogueBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int which) {
			        	RadioSiteContract.RadioSiteDbHelper dbhelper = new RadioSiteContract().new RadioSiteDbHelper( getContext() );
			        	RadioSite radioSite = Global.get_currRadioSite();

			        	// Delete stored data from database table
			    		dbhelper.deleteRadioSite( (int)radioSite.currRadioSiteIndx );
			    		
                		// Update local radio instance store
			    		long site_indx = (Long) dbhelper.getAllRadioSites().get(0).tag;
			            // The first remaining row's tag holds its index as a Long; its cursor is
			            // loaded into the Global site and then closed.
			            Cursor rs = dbhelper.getData((int)site_indx);
			            Global.getRadioSiteData(rs, site_indx, getActivity());	// Load radioSite with data
			            if(rs.isClosed() == false)
			            	rs.close();
	            		
                		// Set default instance id
	            		radioSite.currRadioSiteIndx = site_indx;
                		
                		// Save default instance id to preferences
			    		Global.saveCurrentRadioSite(getActivity());
			    		
			            // Guarded so that loading the replacement site does not relabel the button
			            // as if the user had edited it.
			            _skipTextChanged = true;
                		
			            // Update new default content
		                _setFieldsContent();
			            _skipTextChanged = false;
			    		
            	    dialog.dismiss();
            	  }
            	});
        	
            	alertDialogueBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int which) {
            	    dialog.dismiss();
            	  }
            	});
            	AlertDialog alertDialog = alertDialogueBuilder.create();
            	alertDialog.show();
            }
        });    	
    }
    
    
    
    
    private void _init_radio_address(View view) {
        this._radio_address = (EditText) view.findViewById(R.id._radioadr_value);
        RelativeLayout radioAdr = (RelativeLayout) view.findViewById(R.id.radioadr);
        // INVISIBLE keeps the row's space in the layout, and get_radio_address still reads the
        // field while it is hidden.
        radioAdr.setVisibility( Global.is_use_radio_address() ?  View.VISIBLE: View.INVISIBLE);
    }
    private int get_radio_address() {
        // Parses the field as hexadecimal: "88" gives 136 and "ff" gives 255.
        this._radio_adr_val = Integer.valueOf(this._radio_address.getText().toString(),16);
        return this._radio_adr_val;
    }

    private void set_radio_address(int value) {
        this._radio_adr_val = value;
    	// %02x writes at least two lowercase hex digits, so 8 shows as "08" and 136 as "88".
    	this._radio_address.setText(String.format("%02x", this._radio_adr_val));
    }

    /**
     * Needs the views from _initFields; calling it before onCreateView would reach null fields.
     */
    public void enable_edit(boolean value) {
        _radio_site_name.setEnabled(value);
        _sip_adr.setEnabled(value);
        _sip_port.setEnabled(value);
        _audio_port.setEnabled(value);
        _serial_port.setEnabled(value);
        _sip_pwd.setEnabled(value);

        _jitter_size.setEnabled(value);
        _jitter_delay.setEnabled(value);
        _comport.setEnabled(value);
        _radio_address.setEnabled(value);

        _new_button.setEnabled(value);
        _delete_button.setEnabled(value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// Any change while not skipped sets the save label, even if the text ends up equal to the
    	// stored value.
    	if( !_skipTextChanged )
    		_new_button.setText(getContext().getResources().getString(R.string.saveTxt));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
