/*
 * Shows the message given to newInstance in a themed alert with an error title, an alert icon and
 * an OK button. The message travels in the fragment arguments and is read in onCreate, before
 * onCreateDialog builds the alert.
 */
package eu.selvoza.webtools.dialogs.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class ErrorDialog extends DialogFragment {

    private String message;

    /**
     * Storing the message in the arguments lets it survive fragment recreation.
     */
    public static ErrorDialog newInstance(String message) {
        Bundle bundle = new Bundle();
        ErrorDialog errorDialog = new ErrorDialog();
        bundle.putString("msgKey", message);
        errorDialog.setArguments(bundle);
        return errorDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.message = bundle.getString("msgKey");
    }

    /**
     * The OK button has no listener, so a click only closes the alert through its default handling
     * and nothing is reported back.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create an AlertDialog with the message and an OK button.
        return new AlertDialog.Builder(getActivity(), (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setTitle(getActivity().getString(R.string.alert_title_error))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }
}
