/*
 * Shows a list of regex keys with their descriptions and returns the one the user picks to the
 * target fragment. onCreateDialog builds the list from two string-array resources and passes this
 * dialog to the adapter as its click listener. onTextChosen then sends the chosen name back with
 * request code 705 and dismisses the dialog. The target fragment must be a RegexTesterFragment,
 * because it is cast and handed to the adapter.
 */
package eu.selvoza.webtools.dialogs.regex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.RegexKeyAdapter;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class RegexKeyDialog extends DialogFragment implements ColorClickListener {

    /**
     * Called by the adapter. The name goes into the hosting activity's intent as an extra, and
     * that intent becomes the result data.
     */
    @Override
    public void onTextChosen(String regexName) {
        Intent intent = getActivity().getIntent();
        Bundle bun = new Bundle();
        bun.putString("regexSaveNameKey", regexName);
        intent.putExtras(bun);

        getTargetFragment().onActivityResult(705, Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_regex_key, null);

        RecyclerView recycler = view.findViewById(R.id.recyclerRegexKeys);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(new RegexKeyAdapter(getActivity().getResources().getStringArray(R.array.regex_keys),
                getActivity().getResources().getStringArray(R.array.regex_key_descriptions),
                getActivity(), this, (RegexTesterFragment) getTargetFragment()));

        // build the dialog and return it
        return new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setView(view)
                .create();
    }

}
