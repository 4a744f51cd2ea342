/*
 * Shows a URL's header data as a scrolling list inside an alert dialog. newInstance parcels the
 * URLHeaderData into the arguments, and onCreate unpacks it. onCreateDialog hands it to a
 * HeadersAdapter on a vertical RecyclerView. The dialog has only a Cancel button and sends nothing
 * back to any caller.
 */
package eu.selvoza.webtools.dialogs.misc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.HeadersAdapter;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.URLHeaderData;

public class HeaderInfoDialog extends DialogFragment {

    private URLHeaderData headerData;

    public static HeaderInfoDialog newInstance(URLHeaderData headerData) {
        HeaderInfoDialog f = new HeaderInfoDialog();
        Bundle args = new Bundle();
        args.putParcelable("headerDataKey", headerData);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast relies on newInstance having stored a URLHeaderData under this key.
        headerData = (URLHeaderData) getArguments().getParcelable("headerDataKey");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_source_header_info, null);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recyclerHeaderInfo);
        // The adapter turns the header data into rows, and the layout manager set below lays them
        // out top to bottom.
        recycler.setAdapter(new HeadersAdapter(headerData, getActivity()));
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(manager);
        // build the dialog and return it
        return new AlertDialog.Builder(getActivity(), ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme)
                .setTitle(getActivity().getString(R.string.alert_title_header_info))
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
    }

}
