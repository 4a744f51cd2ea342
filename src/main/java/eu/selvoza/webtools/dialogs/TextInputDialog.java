/*
 * Collects one line of text in a themed dialog and returns it to the target fragment through
 * onActivityResult, using the request code the caller supplied. newInstance stores the title and
 * request code as arguments, and onCreate reads them back. onCreateDialog builds the view and
 * wires the buttons, and onSaveInstanceState keeps the typed text so a recreated dialog refills
 * the field. The positive button is rewired after the dialog shows, so invalid input leaves the
 * dialog open.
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

public class TextInputDialog extends DialogFragment {

    /**
     * Kept as a field so the cancel handler, the save handler and onSaveInstanceState all reach
     * the same input.
     */
    private TextInputEditText editText;
    private String title;
    /**
     * Passed back unchanged to the target, and also picks the positive button's label.
     */
    private int requestCode;

    /**
     * Values go into the arguments bundle rather than constructor parameters, so they are still
     * there when the fragment is recreated.
     */
    public static TextInputDialog newInstance(String title, int requestCode) {
        Bundle args = new Bundle();
        args.putString("pageTitle", title);
        args.putInt("requestCodeKey", requestCode);
        TextInputDialog fragment = new TextInputDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, title stays null and requestCode stays 0, so the button reads Save
        // and 0 is returned as the request code.
        if (args != null) {
            requestCode = args.getInt("requestCodeKey");
            title = args.getString("pageTitle");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // get the inflated view incase we need to set views - e.g. if the view is to be recreated after rotation
        final View view = inflater.inflate(R.layout.dialog_single_et, null);
        // The edit text is reached through its TextInputLayout because validation and the hint
        // both work on the layout.
        final TextInputLayout textInputLayout = view.findViewById(R.id.tilNewFolder);
        editText = (TextInputEditText) textInputLayout.getEditText();
        textInputLayout.setHint(title);
        // On first creation savedInstanceState is null and the field starts empty; after
        // recreation it gets back the text saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            // set any text etc
            editText.setText(savedInstanceState.getString("userInputKey"));
        }

        ThemeHelper.applyTheme(getActivity());

        // do some dialog stuff like setting buttons
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(requestCode == 710 ? R.string.action_search : R.string.alert_btn_save), null)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard before cancelling so it does not stay open over the
                        // host screen.
                        ThemeHelper.hideKeyboard(editText, getActivity());
                        dialog.cancel();
                    }
                })
                .create();

        // add on show listener here for positive button so we can override default actions
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                // The positive button was built with a null listener, so giving it a View listener
                // here replaces the default handling that would close the dialog on every click.
                // With request code 710 its label reads Search, otherwise Save.
                Button btnSave = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if the input is valid
                        boolean isValid = ThemeHelper.validateField(textInputLayout, getActivity().getString(R.string.error_alert_et_name_required), getActivity());
                        // When validation fails nothing else happens, so the dialog stays open for
                        // the user to correct the input.
                        if (isValid) {
                            ThemeHelper.hideKeyboard(editText, getActivity());
                            Intent intent = getActivity().getIntent();
                            Bundle bundle = new Bundle();
                            // The text always goes under "regexSaveNameKey", whatever the request
                            // code, so the receiver reads that key for search and save alike.
                            bundle.putString("regexSaveNameKey", editText.getText().toString());
                            intent.putExtras(bundle);
                            getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);
                            // The dialog is closed explicitly because the default close-on-click
                            // was bypassed.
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
        // Saved under the same key that onCreateDialog reads back after recreation.
        outState.putString("userInputKey", editText.getText().toString());
    }
}
