/*
 * Asks for a folder name and passes the full path of the new folder, built inside the directory
 * given to newInstance, to the host activity through FileListener. onAttach captures the listener,
 * onCreate turns the argument into a File, and onCreateDialog builds a dialog whose OK button is
 * rewired in onShow so it closes only after validation passes. Text already typed is saved in
 * onSaveInstanceState and restored, with the cursor at the end, when the dialog is rebuilt.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.FileListener;
import eu.selvoza.webtools.helpers.ThemeHelper;

import java.io.File;

/**
 * Dialog fragment to create new folder user inputs the folder name
 */
public class NewFolderDialog extends DialogFragment {

    /**
     * Set from the host activity in onAttach; it receives the new folder path.
     */
    private FileListener listener;
    private File currentDir;

    private AppCompatEditText editText;

    /**
     * @param dir the current directory path user may be in
     * @return a fragment instance
     */
    public static NewFolderDialog newInstance(String dir) {
        Bundle b = new Bundle();
        b.putString("currentPathKey", dir);

        NewFolderDialog d = new NewFolderDialog();
        d.setArguments(b);

        return d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host is expected to implement FileListener; a failed cast is caught and ignored,
            // and listener keeps whatever value it had before.
            this.listener = (FileListener) activity;
        } catch (final ClassCastException e) {
            // do nothing
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument string is wrapped as a File so later steps can use its absolute path.
        currentDir = new File(getArguments().getString("currentPathKey"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_new_folder, null);

        final TextInputLayout til = (TextInputLayout) view.findViewById(R.id.tilNewFolder);
        editText = (AppCompatEditText) til.getEditText();

        if (savedInstanceState != null) {
            editText.setText(savedInstanceState.getString("userInputKey"));
            // Restored text puts the cursor after its last character, so typing continues at the
            // end.
            editText.setSelection(editText.getText().length());
        }

        ThemeHelper.applyTheme(getActivity());

        final AlertDialog dialog;
        // Set up the input and inflate the layout
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ?
                        R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);

        // A null listener for OK only registers the button; the real handler is attached in
        // onShow.
        dialog = builder.setTitle(getString(R.string.alert_title_new_folder))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_btn_ok, null)
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // hide the keyboard
                        ThemeHelper.hideKeyboard(til.getEditText(), getActivity());
                        dialog.cancel();
                    }
                }).create();

        // A click listener set directly on the shown button replaces the builder's auto-dismiss,
        // so empty input keeps the dialog open with the error that validateField shows.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only when the field passes validation are the keyboard hidden, the path
                        // built and the dialog closed.
                        if (ThemeHelper.validateField(til, getActivity().getString(R.string.error_alert_et_name_required), getActivity())) {
                            // hide the keyboard if input is correct
                            ThemeHelper.hideKeyboard(til.getEditText(), getActivity());

                            // get the entered folder name & create the new folder
                            String newPath = currentDir.getAbsolutePath() + (!currentDir.getAbsolutePath().endsWith("/") ?
                                    "/" : "") + til.getEditText().getText().toString();
                            // A slash is added only when the directory path lacks one. For
                            // example, "/sdcard/Docs" plus "notes" gives "/sdcard/Docs/notes",
                            // while "/" plus "notes" gives "/notes".
                            listener.onNewFolder(new File(newPath));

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
        // editText is assigned in onCreateDialog, so the typed name is saved for the rebuild.
        outState.putString("userInputKey", editText.getText().toString());
    }
}
