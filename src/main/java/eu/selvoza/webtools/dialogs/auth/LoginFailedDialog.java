/*
 * Shows a themed login-failed alert whose body is the message and details given to newInstance,
 * joined by a line break. Both strings travel in the fragment arguments and are read in onCreate,
 * before the alert is built.
 */
package eu.selvoza.webtools.dialogs.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class LoginFailedDialog extends DialogFragment {

    private String message;
    private String details;

    /**
     * Both strings go into the arguments so they survive fragment recreation.
     */
    public static LoginFailedDialog newInstance(String message, String details) {
        Bundle bundle = new Bundle();
        LoginFailedDialog loginFailedDialog = new LoginFailedDialog();
        bundle.putString("msgKey", message);
        bundle.putString("detailsKey", details);
        loginFailedDialog.setArguments(bundle);
        return loginFailedDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.message = bundle.getString("msgKey");
        this.details = bundle.getString("detailsKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Message and details are joined with "\n"; "Wrong password" and "Try again" appear as two
        // lines.
        return new AlertDialog.Builder(getActivity(), (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setTitle(getActivity().getString(R.string.alert_title_login_failed))
                .setMessage(message + "\n" + details)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the alert; no result is sent anywhere.
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
