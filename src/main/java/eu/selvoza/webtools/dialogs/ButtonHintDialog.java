/*
 * Shows a non-cancelable dialog explaining the regex shortcut buttons, with a checkbox whose state
 * is written straight to the learned-regex-buttons preference each time it changes. The checkbox
 * state is also saved in onSaveInstanceState and restored when the dialog is rebuilt, so it
 * survives a configuration change. OK only closes the dialog, so the preference write inside the
 * checkbox listener is the whole effect.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Dialog fragment explaining the regex shortcut buttons
 */
public class ButtonHintDialog extends DialogFragment {

    private AppCompatCheckBox checkBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_regex_learn_shorcut_keys, null);

        // The field keeps the checkbox so that onSaveInstanceState can read its state later.
        checkBox = view.findViewById(R.id.regexBtnExplCBX);

        if (savedInstanceState != null) {
            // The state is restored before the listener is attached, so restoring it does not
            // write the preference a second time.
            checkBox.setChecked(savedInstanceState.getBoolean("checkboxCheckedKey"));
        }

        // remember whether the user has learned the regex buttons
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every toggle writes the preference at once, so unticking after ticking sets it
                // back to false even if the dialog is never confirmed.
                PreferencesHelper.setDefaultBoolean(getActivity().getString(R.string.pref_key_user_learned_regex_btns),
                        isChecked, getActivity());
            }
        });

        final AlertDialog dialog;
        // Set up the input and inflate the layout
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ?
                        R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);

        // With cancelable false, a back press or an outside touch will not close it; only OK does.
        dialog = builder.setTitle(getActivity().getString(R.string.alert_title_regex_learn_keys))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Dismiss
                        dialogInterface.cancel();
                    }
                }).create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is read in onCreateDialog when the dialog is rebuilt.
        outState.putBoolean("checkboxCheckedKey", checkBox.isChecked());
    }
}
