/*
 * Asks for the name to save an item under, prefilled with an optional suggestion, and returns it
 * to the target fragment. After validation it calls onActivityResult with request code 707,
 * RESULT_OK and the activity's intent, which carries a Bundle under "dataItemBundleKey" holding
 * the name under "dataItemSaveNameKey". The OK button is rewired in onShow so invalid input keeps
 * the dialog open, and typed text is saved and restored across recreation. The caller must set a
 * target fragment before the dialog is shown.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Dialog asking the user for the name to save an item under
 */

public class SaveColorDialog extends DialogFragment {

    /**
     * Fills the %s placeholder in both the hint and the title.
     */
    private String existingName;
    /**
     * May be null, in which case the field starts empty.
     */
    private String suggestedName;

    private TextInputEditText editText;

    /**
     * Both strings are kept in the arguments so a recreated fragment shows the same hint, title
     * and suggestion.
     */
    public static SaveColorDialog newInstance(String existingName, String suggestedName) {
        Bundle b = new Bundle();
        b.putString("existItemNameKey", existingName);
        b.putString("regexSaveNameKey", suggestedName);

        SaveColorDialog d = new SaveColorDialog();
        d.setArguments(b);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        existingName = getArguments().getString("existItemNameKey");
        suggestedName = getArguments().getString("regexSaveNameKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_single_et, null);

        // The layout's input layout reuses the tilNewFolder id, so the same lookup works here.
        final TextInputLayout til = (TextInputLayout) view.findViewById(R.id.tilNewFolder);
        editText = (TextInputEditText) til.getEditText();

        til.setHint(getActivity().getString(R.string.alert_hint_item_name, existingName));

        // The suggestion applies only on first creation; after a rebuild, the saved input below
        // takes its place.
        if (suggestedName != null && savedInstanceState == null) {
            editText.setText(suggestedName);
            editText.setSelection(editText.getText().length());
        }

        if (savedInstanceState != null) {
            // Restored text replaces the field's contents but does not move the cursor, unlike the
            // suggestion path.
            editText.setText(savedInstanceState.getString("userInputKey"));
        }

        ThemeHelper.applyTheme(getActivity());

        final android.support.v7.app.AlertDialog dialog;

        // set up dialog and inflate layout
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ?
                        R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);
        // A null listener for Save only creates the button; its handler is attached once the
        // dialog is shown.
        dialog = builder.setTitle(getActivity().getString(R.string.alert_title_save_item, existingName))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.alert_btn_save), null)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // hide keyboard
                        ThemeHelper.hideKeyboard(editText, getActivity());
                        // dismiss dialog
                        dialogInterface.cancel();
                    }
                }).create();

        // Setting the listener on the shown button bypasses the builder's auto-dismiss, so the
        // dialog closes only on valid input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (ThemeHelper.validateField(til, getActivity().getString(R.string.error_alert_et_name_required), getActivity())) {
                            // hide the keyboard if input is correct
                            ThemeHelper.hideKeyboard(editText, getActivity());
                            // send back to parent the entered name
                            Intent intent = getActivity().getIntent();
                            Bundle bundle = new Bundle();
                            bundle.putString("dataItemSaveNameKey", editText.getText().toString());
                            intent.putExtra("dataItemBundleKey", bundle);

                            // Only a valid name produces a result; Cancel sends nothing, so the
                            // target hears from this dialog only on success.
                            getTargetFragment().onActivityResult(707, Activity.RESULT_OK, intent);

                            // close the dialog
                            dialog.cancel();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This key is read back in onCreateDialog when the dialog is rebuilt.
        outState.putString("userInputKey", editText.getText().toString());
    }
}
