/*
 * Collects a bookmark name and URL in an alert dialog and hands them back to the target fragment.
 * newInstance stores the URL, page title and update flag in the arguments. onCreate reads them
 * and, after a recreation, swaps in the text saved by onSaveInstanceState, so edits survive
 * rotation. onCreateDialog fills the two fields from those values and wires a Save handler that
 * checks both fields before calling the target fragment's onActivityResult. A target fragment must
 * be set, since Save calls it directly.
 */
package eu.selvoza.webtools.dialogs.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Dialog to show when user wants to update or save new bookmarks
 *
 */
public class BookmarkDialog extends DialogFragment {

    /**
     * These are the start values for the two text fields. They come from the arguments first and
     * are overwritten by saved state when it exists.
     */
    private String bookmarkName, url;
    /**
     * Only chooses the dialog title (update versus add); the result sent back is the same either
     * way.
     */
    private boolean isUpdate;
    /**
     * Set in onCreateDialog and read by the button handlers and by onSaveInstanceState, which
     * therefore needs the dialog to have been built.
     */
    private TextInputLayout nameLayout, urlLayout;

    /**
     * The page title becomes the initial bookmark name.
     */
    public static BookmarkDialog newInstance(String url, String pageTitle, boolean isUpdate) {
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("pageTitle", pageTitle);
        args.putBoolean("itemIsUpdateKey", isUpdate);
        BookmarkDialog f = new BookmarkDialog();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        url = args.getString("url");
        bookmarkName = args.getString("pageTitle");
        isUpdate = args.getBoolean("itemIsUpdateKey");

        // if rotated then recover from save instance bundle
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tilNameKey"))
                bookmarkName = savedInstanceState.getString("tilNameKey");
            if (savedInstanceState.containsKey("tilUrlKey"))
                url = savedInstanceState.getString("tilUrlKey");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_bookmark_url, null);
        nameLayout = ((TextInputLayout) view.findViewById(R.id.tilBookmarkName));
        urlLayout = ((TextInputLayout) view.findViewById(R.id.tilBookmarkUrl));
        nameLayout.getEditText().setText(bookmarkName);
        // Puts the cursor at the end of the prefilled name so typing appends to it.
        nameLayout.getEditText().setSelection(nameLayout.getEditText().getText().length());
        urlLayout.getEditText().setText(url);
        // create the dialog and set a listener once it is shown so we can override the save button's click
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(isUpdate ? getActivity().getString(R.string.action_update_bookmark) : getActivity().getString(R.string.action_add_bookmark))
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeHelper.hideKeyboard(urlLayout.getEditText(), getActivity());
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getActivity().getString(R.string.alert_btn_save), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dia) {
                // listener for "Save" button
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This check short-circuits: the URL field is validated, and shows its
                        // error, only after the name passes. With both fields empty, only the name
                        // error appears.
                        if (ThemeHelper.validateField(nameLayout, getActivity().getString(R.string.error_alert_et_name_required), getActivity())
                                && ThemeHelper.validateField(urlLayout, getActivity().getString(R.string.error_et_url_empty), getActivity())) {
                            // return the values to the target fragment.
                            Intent intent = getActivity().getIntent();
                            Bundle bun = new Bundle();
                            bun.putString("bookmarkedNameKey", nameLayout.getEditText().getText().toString());
                            bun.putString("bookmarkedUrlKey", urlLayout.getEditText().getText().toString());
                            intent.putExtras(bun);
                            ThemeHelper.hideKeyboard(urlLayout, getActivity());
                            getTargetFragment().onActivityResult(702, Activity.RESULT_OK, intent);
                            dialog.dismiss();
                        }
                    }
                });

            }
        });
        // return the dialog
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the values incase of rotation.
        outState.putString("tilNameKey", nameLayout.getEditText().getText().toString());
        outState.putString("tilUrlKey", urlLayout.getEditText().getText().toString());
    }
}
