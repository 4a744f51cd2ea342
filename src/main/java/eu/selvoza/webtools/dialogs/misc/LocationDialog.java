/*
 * Asks the user whether to save a location, which is shown in the message, and reports the answer
 * to the target fragment through onActivityResult with request code 701. Yes sends RESULT_OK with
 * the activity's intent unchanged. No sends RESULT_CANCELED with the location packed into a nested
 * bundle. Both buttons get their handlers after the dialog is shown, and each dismisses the dialog
 * only after the target has been called.
 */
package eu.selvoza.webtools.dialogs.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class LocationDialog extends DialogFragment {

    private String location;

    public static LocationDialog newInstance(String location) {
        Bundle args = new Bundle();
        args.putString("locationKey", location);
        LocationDialog f = new LocationDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location fills the message's format argument and is also the payload returned on No.
        location = getArguments().getString("locationKey");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(getActivity().getString(R.string.alert_title_save_location))
                .setMessage(getActivity().getString(R.string.alert_msg_location_set, location))
                .setPositiveButton(getString(R.string.alert_btn_yes), null)
                .setNegativeButton(R.string.alert_btn_no, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dia) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Yes sends no location back; the target learns only RESULT_OK.
                        getTargetFragment().onActivityResult(701,
                                Activity.RESULT_OK, getActivity().getIntent());
                        dialog.dismiss();

                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // return the location to the target fragment
                        Intent intent = getActivity().getIntent();
                        Bundle b = new Bundle();
                        // The location sits in a Bundle stored as a single extra under
                        // "locationResultKey". The receiver must read that bundle first and then
                        // "locationKey" inside it.
                        b.putString("locationKey", location);
                        intent.putExtra("locationResultKey", b);
                        getTargetFragment().onActivityResult(
                                701, Activity.RESULT_CANCELED, intent);
                        dialog.dismiss();
                    }
                });

            }
        });
        // return the dialog
        return dialog;
    }
}
