/*
 * Lets the user choose a file path and writes a list of source lines to it, one per line.
 * newInstance stores the lines, a folder location and the page title, and onCreate reads them
 * back. onCreateDialog prefills the path from the location and the title. The Save handler is
 * attached once the dialog is shown; it rejects an empty path and otherwise calls
 * saveSourceToFile, which writes inside the click handler and reports the outcome in a toast.
 */
package eu.selvoza.webtools.dialogs.misc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SaveSourceDialog extends DialogFragment {

    /**
     * Written in list order, with each element becoming one line ending in "\n".
     */
    private ArrayList<String> sourceLines;
    private String location, pageTitle;

    public static SaveSourceDialog newInstance(ArrayList<String> sourceLines, String location, String pageTitle) {
        SaveSourceDialog f = new SaveSourceDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("sourceLinesKey", sourceLines);
        args.putString("locationKey", location);
        args.putString("pageTitle", pageTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        sourceLines = b.getStringArrayList("sourceLinesKey");
        location = b.getString("locationKey");
        pageTitle = b.getString("pageTitle");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_single_et, null);
        final TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.tilNewFolder);
        final TextInputEditText editText = (TextInputEditText) layout.getEditText();
        layout.setHint(getActivity().getString(R.string.alert_hint_file_name));
        // For example, location "/sdcard/docs" and title "My Page" give
        // "/sdcard/docs/my_page.txt". Only spaces are replaced; other characters stay as they are.
        // pageTitle must be non-null here.
        editText.setText(location + "/" + pageTitle.toLowerCase().replace(" ", "_") + ".txt");
        editText.setSelection(editText.getText().length());
        ThemeHelper.hideKeyboard(getActivity());
        // create the dialog and set a listener once it is shown so we can override the save button's click
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(getActivity().getString(R.string.alert_btn_save))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.alert_btn_save), null)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeHelper.hideKeyboard(editText, getActivity());
                        dialog.cancel();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dia) {
                // listener for "Save" button
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isValid;
                        // validate the edit text
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            layout.setErrorEnabled(true);
                            layout.setError(getActivity().getString(R.string.error_alert_et_name_required));
                            isValid = false;
                        } else {
                            layout.setErrorEnabled(false);
                            isValid = true;
                            // write the file
                            saveSourceToFile(editText.getText().toString());
                        }
                        // if valid then hide keyboard and cancel the dialog.
                        if (isValid) {
                            ThemeHelper.hideKeyboard(view, getActivity());
                            dialog.cancel();
                        }
                    }
                });

            }
        });
        // return the dialog
        return dialog;
    }

    /**
     * Writes every line followed by "\n" to filePath, replacing any existing file at that path. It
     * then shows a toast with either the path or an error message.
     */
    private void saveSourceToFile(String filePath) {
        boolean success;
        String errorMessage = "";
        // A null list counts as success. Nothing is written, yet the success toast still shows the
        // file path.
        if (sourceLines != null) {
            FileWriter fw = null;
            try {
                fw = new FileWriter(filePath);
                for (String line : sourceLines) {
                    fw.write(line.toString());
                    fw.write("\n");
                }
                success = true;
            } catch (IOException ex) {
                errorMessage = ex.getMessage();
                ex.printStackTrace();
                success = false;
            } finally {
                // Closing in finally releases the file on failure too. A close error, such as the
                // final flush failing on a full disk, loses the file's tail and counts as a failure.
                if (fw != null) {
                    try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // an earlier write error keeps its own message
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = e.getMessage();
                        }
                        success = false;
                    }
                }
            }

        } else {
            success = true;
            errorMessage = "";
        }
        // display toast on whether write was successful or not
        if (!success) {
            // The error toast shows the message from the first failure, either the write or else
            // the close.
            Toast.makeText(getActivity(), getString(R.string.toast_msg_error_saving_source, errorMessage), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(getActivity(), getString(R.string.toast_msg_succesful_write_source, filePath), Toast.LENGTH_LONG).show();
        }
    }

}
