package se.zenmelix.rrcshared;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;

import se.zenmelix.rrcshared.database.RadioSiteContract;

/**
 * The radio site page: the stored site to call, the callsign, the account, the privacy
 * acceptance and the call button.
 */
public class RadioSiteFragment extends Fragment {

    /**
     * The request code that the host activity's onActivityResult takes as the account pick.
     */
    private static final int REQUEST_CODE_EMAIL = 1;

    public interface on_callbutton_click {
        void on_callbutton_clicked(boolean on);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Utils.FRAGMENT_COMMANDS command);
    }

    public on_callbutton_click callbutton_listener = null;

    private ToggleButton _call_button;
    private EditText _callsign;
    private Spinner _sites;
    private Button _account;
    private int _shown = -1;

    public static RadioSiteFragment newInstance() {
        return new RadioSiteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.radiosite, container, false);
        // The page reads and writes the activity's preferences under the keys "callsign",
        // "privacyaccepted", "email" and "currRadioSite".
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        _callsign = (EditText) view.findViewById(R.id.callsign_value);
        _callsign.setText(prefs.getString("callsign", ""));

        CheckBox privacy = (CheckBox) view.findViewById(R.id.radio_site_text3);
        // Only a stored 1 counts as accepted. Any other value leaves the box unchecked.
        privacy.setChecked(prefs.getInt("privacyaccepted", 0) == 1);

        // A stored email wins. Without one, Global keeps its own.
        Global.set_email(prefs.getString("email", Global.get_email()));
        _account = (Button) view.findViewById(R.id.account_button);
        _account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so that its onActivityResult gets the code as it is.
                getActivity().startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, null, null, null, null), REQUEST_CODE_EMAIL);
            }
        });

        _call_button = (ToggleButton) view.findViewById(R.id.call_button);
        // Follows Global's online state, so a page built again shows a call that is up.
        _call_button.setChecked(Global.is_online());
        _call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callsign is stored before the listener runs, so the call reads the current
                // text.
                save();
                if (callbutton_listener != null) {
                    callbutton_listener.on_callbutton_clicked(_call_button.isChecked());
                }
            }
        });

        _sites = (Spinner) view.findViewById(R.id.radio_site_spinner);
        // The current site is selected below; the spinner must not put back a position of its own.
        _sites.setSaveEnabled(false);
        // At start the saved current site is loaded; a page built again keeps the site in use.
        if (savedInstanceState == null) {
            _init_sites(prefs.getLong("currRadioSite", 0), true);
        } else {
            _init_sites(Global.get_currRadioSite().currRadioSiteIndx, false);
        }

        // Editing is locked while a call is up.
        enable_edit(!Global.is_online());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account pick ends in the activity, which stores the email in Global.
        if (!Global.get_email().isEmpty()) {
            _account.setText(Global.get_email());
        }
    }

    @Override
    public void onPause() {
        save();
        super.onPause();
    }

    /**
     * Lists the stored sites with the current one selected; a site picked later is loaded into
     * Global.
     */
    private void _init_sites(long current, boolean load) {
        final RadioSiteContract.RadioSiteDbHelper db = new RadioSiteContract().new RadioSiteDbHelper(getContext());
        final ArrayList<StringWithTag> sites = db.getAllRadioSites();
        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<StringWithTag>(getContext(),
                android.R.layout.simple_spinner_item, sites);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _sites.setAdapter(adapter);
        for (int i = 0; i < sites.size(); i++) {
            // The tag must be a Long. If several rows match, the last one wins.
            if ((Long) sites.get(i).tag == current) {
                _sites.setSelection(i);
            }
        }
        // With no match, the spinner keeps its first item, and that item is loaded. With no sites
        // at all the position is -1 and nothing is loaded.
        _shown = _sites.getSelectedItemPosition();
        if (load && _shown >= 0) {
            _load_site(db, (Long) sites.get(_shown).tag);
        }
        _sites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the position shown when it is laid out.
                if (position != _shown) {
                    _shown = position;
                    _load_site(db, (Long) sites.get(position).tag);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void _load_site(RadioSiteContract.RadioSiteDbHelper db, long site) {
        Cursor cursor = db.getData((int) site);
        Global.getRadioSiteData(cursor, site, getActivity());
        // Closed once Global has read the row.
        cursor.close();
    }

    /**
     * Stores the callsign in the activity's preferences, where the call reads it.
     */
    public void save() {
        // May run before the view exists or after the page has left its activity. Then nothing is
        // stored.
        if (getActivity() == null || _callsign == null) {
            return;
        }
        // commit() writes at once, so the value is stored before the pause or the call goes on.
        getActivity().getPreferences(Context.MODE_PRIVATE).edit()
                .putString("callsign", _callsign.getText().toString()).commit();
    }

    /**
     * Works only after onCreateView. Before that, the views are null.
     */
    public void enable_edit(boolean value) {
        _callsign.setEnabled(value);
        _sites.setEnabled(value);
        _account.setEnabled(value);
    }

    public void setCallButtonChecked(boolean checked) {
        _call_button.setChecked(checked);
    }
}
