/*
 * Asks whether to create an account for the email and password given to newInstance, and on Yes
 * passes them to FirebaseAuthHelper.createUser. The credentials travel in the fragment arguments
 * and are read in onCreate. The activity captured in onAttach builds the alert and shows the
 * toasts. On success the target fragment gets onActivityResult with request code 703 and a toast
 * names the email; on error a toast shows Firebase's message. No closes the dialog without calling
 * anything.
 */
package eu.selvoza.webtools.dialogs.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.firebase.client.FirebaseError;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.FirebaseAuthHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;

import java.util.Map;

public class NewUserDialog extends DialogFragment {

    /**
     * Captured in onAttach so the createUser callbacks use this activity for their toasts and for
     * the intent.
     */
    private Activity activity;

    private String email;
    private String password;

    public static NewUserDialog newInstance(String email, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("userEmail", email);
        bundle.putString("userPass", password);
        NewUserDialog newUserDialog = new NewUserDialog();
        newUserDialog.setArguments(bundle);
        return newUserDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.email = bundle.getString("userEmail");
        this.password = bundle.getString("userPass");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity, (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setTitle(getActivity().getString(R.string.alert_title_new_user))
                .setMessage(getActivity().getString(R.string.alert_msg_new_user))
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dismissal below follows this call directly; the outcome reaches the
                        // user only through the two callback methods.
                        FirebaseAuthHelper.createUser(email, password, new FirebaseAuthHelper.CreateUserCallback() {

                            @Override
                            public void onError(FirebaseError firebaseError) {
                                // there was an error
                                Toast.makeText(activity, activity.getString(R.string.toast_msg_create_user_failed, firebaseError.getMessage()), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Map<String, Object> map) {
                                // Passes the activity's own intent as the result data; no extras
                                // are added here.
                                getTargetFragment().onActivityResult(703, Activity.RESULT_OK, activity.getIntent());
                                Toast.makeText(activity, activity.getString(R.string.toast_msg_create_user_success, email), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                    // No closes the dialog without creating a user or notifying the target.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss the dialog
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
