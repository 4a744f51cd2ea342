/*
 * Shows a themed single-choice list of sort options and hands the chosen row index to the target
 * fragment through onActivityResult when OK is pressed. The preselected row comes from the saved
 * sort-type preference. Nothing in this class writes the choice back to preferences. The receiver
 * reads the index under "selectedItemKey" from the hosting activity's intent.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class SortOptionsDialog extends DialogFragment {

    /**
     * Declared in ascending and descending pairs; nothing in this class maps a chosen list
     * position onto these constants.
     */
    public enum SortOption {
        ALPHABETICALY_ASC, ALPHABETICALY_DSC,
        DATE_MOD_ASC, DATE_MOD_DSC,
        ID_ADDED_ASC, ID_ADDED_DSC
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels come from the sort_options array resource, so the index returned on OK is a
        // position in this array.
        String[] sortArray = getActivity().getResources().getStringArray(R.array.sort_options);
        // The preference default of 0 preselects the first row when nothing is stored, and the
        // null item listener means tapping a row only moves the check mark.
        return new AlertDialog.Builder(getActivity(), (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setSingleChoiceItems(sortArray, PreferencesHelper.getDefaultInt(getString(R.string.pref_key_sort_type), 0, getActivity()), null)
                .setTitle(getActivity().getString(R.string.alert_title_sort_options))
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads whichever radio row is checked at the moment OK is pressed;
                        // choosing the third row yields 2.
                        int selectedRadioBtn = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // The activity's own intent carries the result, so a later pick overwrites
                        // the value stored under the same key.
                        Intent intent = getActivity().getIntent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("selectedItemKey", selectedRadioBtn);
                        intent.putExtras(bundle);
                        getTargetFragment().onActivityResult(704, Activity.RESULT_OK, intent);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without calling the target fragment, so the current sort stays as
                        // it was.
                        dialog.cancel();
                    }
                })
                .create();
    }
}
