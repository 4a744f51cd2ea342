/*
 * Builds the about dialog from the dialog_about layout, filling its version text view before
 * handing the view to a themed AlertDialog. OK dismisses the fragment itself, so the dialog does
 * not come back when the activity is recreated.
 */
package eu.selvoza.webtools.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Fragment with dialog to show app details
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_about, null);

        AppCompatTextView textView = (AppCompatTextView) view.findViewById(R.id.appVersionTV);
        // The app_version format string receives the webtools_version string as its argument.
        textView.setText(getString(R.string.app_version, getString(R.string.webtools_version)));

        // Create the AlertDialog object
        return new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(getActivity().getString(R.string.nav_title_action_about))
                .setView(view)
                .setPositiveButton(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss() closes the fragment, and the fragment's dialog goes with it.
                        dismiss();
                    }
                }).create();
    }
}
