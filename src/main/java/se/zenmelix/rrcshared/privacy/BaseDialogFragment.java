package se.zenmelix.rrcshared.privacy;

import android.support.v4.app.DialogFragment;

/**
 * A dialog whose buttons report to the activity that hosts it, which implements T.
 */
public class BaseDialogFragment<T> extends DialogFragment {
    @SuppressWarnings("unchecked")
    protected T getActivityInstance() {
        // Unchecked. A host that doesn't implement T fails with ClassCastException where the
        // result is used, and the result is null before the dialog is attached.
        return (T) getActivity();
    }
}
