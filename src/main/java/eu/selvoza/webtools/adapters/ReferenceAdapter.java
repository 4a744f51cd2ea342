/*
 * Shows a reference list in a RecyclerView where each row is either a bold section header or a
 * "key — value" entry with a copy button. Keys and values are parallel lists, and an empty key
 * marks a header whose text comes from the value. Both texts are rendered through Html.fromHtml.
 * Tapping the copy button reads the key back out of the displayed text and hands it to the
 * ColorClickListener.
 */
package eu.selvoza.webtools.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.helpers.ThemeHelper;

import java.util.List;

public class ReferenceAdapter extends RecyclerView.Adapter {

    private Context         context;
    /**
     * The row count comes from this list, and values needs an entry at each of its indexes. Both
     * lists are the caller's own objects, so later changes to them reach the screen only after a
     * notify call.
     */
    private List<String>    keys;
    private List<String>    values;
    private ColorClickListener handler;

    public static class ReferenceViewHolder extends RecyclerView.ViewHolder {

        protected TextView textView;
        protected ImageButton copyButton;

        public ReferenceViewHolder(View v, final ColorClickListener handler) {
            super(v);
            copyButton = v.findViewById(R.id.copyRefBtn);
            textView = v.findViewById(R.id.refText);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown text was decoded from HTML in bindRow, so it is split as it is and
                    // the part before the em dash is kept, which is the key. Header rows hide this
                    // button, so it only fires on key rows.
                    String rowText = textView.getText().toString();
                    // split keeps everything before the first em dash, so shown text "key    —
                    // value" gives the handler "key" once the spaces are trimmed.
                    handler.onTextChosen(rowText.split("—")[0].trim());
                }
            });
        }
    }

    public ReferenceAdapter(List<String> keys, List<String> values, Context context, ColorClickListener handler) {
        this.keys = keys;
        this.values = values;
        this.handler = handler;
        this.context = context;
    }

    public ReferenceViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_reference, parent, false);
        return new ReferenceViewHolder(v, handler);
    }

    public void bindRow(ReferenceViewHolder holder, final int position) {
        LinearLayoutCompat.LayoutParams rowParams;
        if (TextUtils.isEmpty(keys.get(position))) {
            // header
            holder.copyButton.setVisibility(View.GONE);
            // Header text is the value decoded from HTML, drawn bold at 20sp with weight 1 because
            // the copy button is gone from this row.
            holder.textView.setText(Html.fromHtml(values.get(position)));
            rowParams = new LinearLayoutCompat.LayoutParams(0, LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 1f);
            rowParams.setMargins((int) ThemeHelper.dpToPx(12f), (int) ThemeHelper.dpToPx(18f), 0, (int) ThemeHelper.dpToPx(6f));
            holder.textView.setLayoutParams(rowParams);
            holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.textView.setTextSize(20f);
        } else {
            // Each branch sets visibility, typeface, size and layout params, because a recycled
            // holder keeps whatever the previous row set.
            holder.copyButton.setVisibility(View.VISIBLE);
            // The spaces and em dash written here are what the copy click splits on, so changing
            // this separator means changing the split in ReferenceViewHolder as well.
            holder.textView.setText(Html.fromHtml(keys.get(position) + "    —  " + values.get(position)));
            // Width 0 with weight 0.94 lets the LinearLayoutCompat parent size the text by weight
            // rather than by its content.
            rowParams = new LinearLayoutCompat.LayoutParams(0, LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 0.94f);
            rowParams.setMargins((int) ThemeHelper.dpToPx(16f), (int) ThemeHelper.dpToPx(2f), (int) ThemeHelper.dpToPx(16f), (int) ThemeHelper.dpToPx(2f));
            holder.textView.setLayoutParams(rowParams);
            holder.textView.setTypeface(Typeface.SANS_SERIF);
            holder.textView.setTextSize(16f);
        }

    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds ReferenceViewHolder instances.
        bindRow((ReferenceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
}
