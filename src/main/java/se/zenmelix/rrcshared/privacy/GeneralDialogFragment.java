/*
 * Shows a non-cancelable dialog with Accept and Quit buttons and passes the choice to the host
 * through getActivityInstance, which must offer OnDialogFragmentClickListener's two callbacks. One
 * factory takes any title and message. The other shows the privacy policy text unless the
 * preferences already record acceptance.
 */
package se.zenmelix.rrcshared.privacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

public class GeneralDialogFragment extends BaseDialogFragment<GeneralDialogFragment.OnDialogFragmentClickListener> {
    static public GeneralDialogFragment newInstance(String title, String message, SharedPreferences preferences){
        GeneralDialogFragment frag = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        // Making the fragment non-cancelable here, and the builder again later, keeps back presses
        // and outside taps from closing the dialog, so the user must pick a button.
        frag.setCancelable(false);
        return frag;
    }

    /**
     * Returns null when the "privacyaccepted" int equals 1, so callers must check before showing.
     * A missing key reads as 0, so the dialog is shown.
     */
    static public GeneralDialogFragment newInstance(SharedPreferences preferences){
        int is_accepted = preferences.getInt("privacyaccepted", 0);
        if (is_accepted == 1){
            return null;
        }
        GeneralDialogFragment frag = new GeneralDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "Privacy Policy");
        args.putString("message", Privacy.policy);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and message come from the arguments bundle, so they survive the fragment being
        // recreated.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivityInstance().onOkClicked(GeneralDialogFragment.this);
                    }
                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivityInstance().onCancelClicked(GeneralDialogFragment.this);
                    }
                })
                .create();
    }

    public interface OnDialogFragmentClickListener {
        public void onOkClicked(GeneralDialogFragment dialog);
        public void onCancelClicked(GeneralDialogFragment dialog);
    }
}
