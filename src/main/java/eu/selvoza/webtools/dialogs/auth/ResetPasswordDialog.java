/*
 * Lets the user enter a new password and passes it to FirebaseAuthHelper.changePassword together
 * with the email and current password given to newInstance. The credentials travel in the fragment
 * arguments and are read in onCreate. onCreateDialog builds the view, restores any text saved by
 * onSaveInstanceState, and rewires the Reset button after show so it can validate first. Success
 * clears the stored credentials, shows a toast and dismisses. Failure shows a toast with
 * Firebase's message and dismisses too.
 */
package eu.selvoza.webtools.dialogs.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.firebase.client.FirebaseError;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.FirebaseAuthHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class ResetPasswordDialog extends DialogFragment {

    /**
     * Kept as a field so onSaveInstanceState can read the typed text.
     */
    private TextInputEditText passwordField;

    /**
     * The current credentials; both are set to null after a successful change, so later Reset
     * clicks on this instance do nothing.
     */
    private String password;
    private String email;

    /**
     * Both values go into the arguments so they survive fragment recreation.
     */
    public static ResetPasswordDialog newInstance(String email, String password) {
        ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
        Bundle bundle = new Bundle();
        bundle.putString("userEmail", email);
        bundle.putString("userPass", password);
        resetPasswordDialog.setArguments(bundle);
        return resetPasswordDialog;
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
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // get the inflated view in case we need to set views - e.g. if the view is to be recreated after rotation
        final View view = inflater.inflate(R.layout.dialog_reset_password, null);
        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.passwordResetTIL);
        passwordField = (TextInputEditText) textInputLayout.getEditText();
        if (savedInstanceState != null) {
            // set any text etc
            passwordField.setText(savedInstanceState.getString("userInputKey"));
            // Moves the cursor past the restored text; with 8 characters restored the cursor sits
            // at position 8.
            passwordField.setSelection(passwordField.getText().length());
        }

        final AlertDialog passwordResetDialog = new AlertDialog.Builder(getActivity(), (ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme))
                .setTitle(getActivity().getString(R.string.alert_title_reset_pass))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.alert_btn_reset), null)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves the password unchanged and calls no helper.
                        dialog.cancel();
                    }
                })
                .create();

        // The Reset button was built with a null listener, so replacing its click listener once
        // the dialog is showing stops the dialog from closing automatically on every click.
        passwordResetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button resetButton = passwordResetDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if the input is valid
                        boolean isValid = ThemeHelper.validateField(textInputLayout, getActivity().getString(R.string.error_til_new_password_required), getActivity());
                        // All three conditions must hold. A failed validation, or credentials
                        // already cleared by an earlier success, leaves the dialog open and
                        // unchanged.
                        if (isValid && email != null && password != null) {
                            // call reset password method for dialog
                            FirebaseAuthHelper.changePassword(email, password, passwordField.getText().toString(), new FirebaseAuthHelper.ChangePasswordCallback() {
                                @Override
                                public void onSuccess() {
                                    // Clearing the credentials makes the guard above reject any
                                    // further attempt on this instance.
                                    email = null;
                                    password = null;
                                    // password changed successfully
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_firebase_pass_reset_success), Toast.LENGTH_SHORT).show();
                                    passwordResetDialog.dismiss();
                                }

                                @Override
                                public void onError(FirebaseError firebaseError) {
                                    // password change failed
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_firebase_pass_reset_failed, firebaseError.getMessage()), Toast.LENGTH_SHORT).show();
                                    // A failure also closes the dialog, so retrying means opening
                                    // a new one.
                                    passwordResetDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });
        return passwordResetDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateDialog reads back to refill the field.
        outState.putString("userInputKey", passwordField.getText().toString());
    }
}
