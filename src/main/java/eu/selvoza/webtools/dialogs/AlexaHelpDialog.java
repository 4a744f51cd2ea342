/*
 * Shows any layout resource as the body of a themed, cancelable dialog under a caller-given title.
 * newInstance packs both values into the fragment arguments, and onCreate reads them back before
 * onCreateDialog uses them. Because the values live in the arguments, they survive the fragment
 * being recreated.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Dialog showing a help layout under a given title
 */

public class AlexaHelpDialog extends DialogFragment {

    private int layoutRes;   // The layout to inflate
    private String dialogTitle;

    /**
     * Keeping both values in a Bundle rather than setting fields lets the system rebuild the
     * fragment with the same content.
     */
    public static AlexaHelpDialog newInstance(int layoutRes, String dialogTitle) {

        AlexaHelpDialog dialog = new AlexaHelpDialog();
        Bundle args = new Bundle();

        args.putInt("layoutResKey", layoutRes);
        args.putString("dialogTitleKey", dialogTitle);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those written in newInstance; a missing int key reads as 0.
        layoutRes = getArguments().getInt("layoutResKey");
        dialogTitle = getArguments().getString("dialogTitleKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Set up the input and inflate the layout
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ?
                        R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);

        // The layout is inflated with no parent, and OK only cancels the dialog, so no result is
        // sent back.
        builder.setTitle(dialogTitle)
                .setView(inflater.inflate(layoutRes, null))
                .setCancelable(true)
                .setPositiveButton(getActivity().getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismiss
                        dialogInterface.cancel();
                    }
                });

        return builder.create();
    }
}
