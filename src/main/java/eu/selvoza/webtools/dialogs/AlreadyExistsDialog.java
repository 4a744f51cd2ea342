/*
 * Warns that an item with the given name already exists and asks whether to save anyway. The
 * result goes to the target fragment through onActivityResult with request code 706: RESULT_OK for
 * Save and RESULT_CANCELED for Cancel. The dialog cannot be cancelled, so one of these two results
 * is always sent before it closes. The caller must set a target fragment before showing it.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Dialog warning that an item with the given name already exists
 */
public class AlreadyExistsDialog extends DialogFragment {

    private String existingItemName;

    /**
     * The name is stored in the arguments so it is still there when the fragment is recreated.
     */
    public static AlreadyExistsDialog newInstance(String existingName) {
        Bundle b = new Bundle();
        b.putString("existItemNameKey", existingName);

        AlreadyExistsDialog d = new AlreadyExistsDialog();
        d.setArguments(b);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back here so the message can quote the existing name.
        existingItemName = getArguments().getString("existItemNameKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the AlertDialog object
        return new AlertDialog.Builder(getActivity(),
                ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(getActivity().getString(R.string.alert_title_warning))
                .setMessage(getActivity().getString(R.string.error_til_name_already_exists,
                        existingItemName))
                .setCancelable(false)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    // The activity's own intent goes along as the result data; Cancel adds nothing
                    // to it.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event
                        getTargetFragment().onActivityResult(706, Activity.RESULT_CANCELED, getActivity().getIntent());
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getActivity().getString(R.string.alert_btn_save), new DialogInterface.OnClickListener() {

                    // The target receives the same request code as Cancel and tells the two apart
                    // only by the result code.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Send the positive button event
                        getTargetFragment().onActivityResult(706, Activity.RESULT_OK, getActivity().getIntent());
                        dialogInterface.cancel();
                    }
                }).create();
    }
}
