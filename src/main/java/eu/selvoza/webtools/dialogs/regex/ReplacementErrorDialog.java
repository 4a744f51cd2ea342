/*
 * Shows a replacement error message passed in through newInstance, with a fixed title and an OK
 * button that closes it. Unlike the other dialogs, it extends the framework
 * android.app.DialogFragment, so it is shown through the framework fragment manager. It returns
 * nothing to the caller.
 */
package eu.selvoza.webtools.dialogs.regex;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class ReplacementErrorDialog extends DialogFragment {

    private String message;

    public static ReplacementErrorDialog newInstance(String message) {
        Bundle args = new Bundle();
        ReplacementErrorDialog f = new ReplacementErrorDialog();
        args.putString("msgKey", message);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is read once from the arguments and shown as the dialog body. The title and
        // button text are fixed English strings rather than resources.
        message = getArguments().getString("msgKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle("Replacement Error")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }
}
