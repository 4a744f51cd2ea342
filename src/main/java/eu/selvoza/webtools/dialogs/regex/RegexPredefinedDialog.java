/*
 * Lists the pinned regex entries from DataRepository and returns the clicked item's position to
 * the target fragment. onCreateDialog sets up a vertical list with dividers and makes this dialog
 * its click listener. onItemClick packs the position under "id", calls the target's
 * onActivityResult with request code 709 and then dismisses the dialog.
 */
package eu.selvoza.webtools.dialogs.regex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.RegexCookbookAdapter;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;

public class RegexPredefinedDialog extends DialogFragment implements ItemClickListener {

    @Override
    public boolean onItemClick(View v, int position) {
        Intent intent = getActivity().getIntent();
        Bundle bun = new Bundle();
        // The value stored under "id" is the list position, not an id read from the entry. It
        // points into the pinned entries as they were when the list was built.
        bun.putInt("id", position);
        intent.putExtras(bun);

        getTargetFragment().onActivityResult(709, Activity.RESULT_OK, intent);
        dismiss();

        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_regex_predefined, null);

        RecyclerView recycler = view.findViewById(R.id.recyclerRegexPredefined);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(new RegexCookbookAdapter(DataRepository.getInstance().getPinnedEntries(), this));

        // build the dialog and return it
        return new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setView(view)
                .create();
    }

}
