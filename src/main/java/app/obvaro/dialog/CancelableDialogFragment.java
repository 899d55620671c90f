/*
 * A dialog fragment that returns a preset Dialog when one is assigned, or else a single empty
 * AlertDialog built on first use, and that forwards cancellation to an optional listener.
 */
package app.obvaro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Ein {@link DialogFragment}, das einen vorgegebenen Dialog zeigt und
 * Abbrueche an einen Listener weiterreicht. Ohne vorgegebenen Dialog wird ein
 * leerer {@link AlertDialog} erzeugt.
 */
public class CancelableDialogFragment extends DialogFragment
{
    public Dialog dialog;

    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog alertDialog;

    public CancelableDialogFragment() {}

    public CancelableDialogFragment(int ignored) {}

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancellation is only forwarded. With no listener it is dropped, and the superclass
        // handler is not called.
        if (cancelListener != null)
            cancelListener.onCancel(dialog);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (dialog != null)
        {
            return dialog;
        }
        else
        {
            setShowsDialog(false);
            // The fallback AlertDialog is built once and reused on later calls;
            // Preconditions.checkNotNull throws if the fragment has no activity yet.
            if (alertDialog == null)
            {
                Activity activity = getActivity();
                Preconditions.checkNotNull(activity);
                alertDialog = new AlertDialog.Builder(activity).create();
            }
            return alertDialog;
        }
    }
}
