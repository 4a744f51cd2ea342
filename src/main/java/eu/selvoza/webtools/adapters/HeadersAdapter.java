/*
 * Lists a page's HTTP headers in a RecyclerView, request headers first and response headers after,
 * each row being a key text view above a value text view. The constructor flattens the header data
 * into two parallel lists, and bindRow reads the same position from both, so keys and values must
 * line up index by index. A row whose value is empty is drawn as a section title, and any other
 * row shows "key:" with its value.
 */
package eu.selvoza.webtools.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.URLHeaderData;

import java.util.ArrayList;

public class HeadersAdapter extends RecyclerView.Adapter {

    /**
     * Request names followed by response names; its size is the row count.
     */
    private ArrayList<String>   keys;
    /**
     * Parallel to keys, so it needs an entry at every index keys has, or bindRow's get throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<String>   values;
    private Context context;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        protected AppCompatTextView keyView;
        protected AppCompatTextView valueView;

        public HeaderViewHolder(View v) {
            super(v);
            keyView = (AppCompatTextView) v.findViewById(R.id.headerKeyTV);
            valueView = (AppCompatTextView) v.findViewById(R.id.headerValueTV);
        }
    }


    /**
     * The order of the addAll calls fixes the row order: with request names [A, B] and response
     * names [C], keys becomes [A, B, C], and the values must come in the same order for each name
     * to meet its own value.
     */
    public HeadersAdapter(URLHeaderData headerData, Context context) {
        keys = new ArrayList<>();
        keys.addAll(headerData.getRequestHeaderNames());
        keys.addAll(headerData.getResponseHeaderNames());
        values = new ArrayList<>();
        values.addAll(headerData.getRequestHeaderValues());
        values.addAll(headerData.getResponseHeaderValues());
        this.context = context;
    }

    public HeaderViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_source_headers_dialog, parent, false);
        return new HeaderViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    public void bindRow(HeaderViewHolder holder, final int position) {
        LinearLayoutCompat.LayoutParams layoutParams;
        // An empty or null value marks a title row: the key is shown at 20sp in the theme's
        // primary text colour, with no colon.
        if (TextUtils.isEmpty(values.get(position))) {
            holder.keyView.setTextSize(20f);
            holder.keyView.setTextColor(ContextCompat.getColor(context, ThemeHelper.darkTheme ?
                    R.color.textPrimaryDark : R.color.textPrimaryLight));
            layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            // The first title gets no top margin so the list starts flush, while later titles get
            // 22dp above them to set the sections apart; both get 12dp below.
            if (position == 0) {
                layoutParams.setMargins(0, 0, 0, (int) ThemeHelper.dpToPx(12f));
            } else {
                layoutParams.setMargins(0, (int) ThemeHelper.dpToPx(22f), 0, (int) ThemeHelper.dpToPx(12f));
            }
            holder.keyView.setLayoutParams(layoutParams);
            holder.keyView.setText(keys.get(position));
        } else {
            // Margins, text size and colour are reset here because a recycled holder may last have
            // shown a title row. The value view keeps the layout's default colours.
            layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            holder.keyView.setLayoutParams(layoutParams);
            holder.keyView.setTextSize(16f);
            holder.keyView.setTextColor(holder.valueView.getTextColors());
            holder.keyView.setText(keys.get(position) + ":");
        }

        // Set for both kinds of row, so a title row shows an empty value view.
        holder.valueView.setText(values.get(position));
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds HeaderViewHolder instances.
        bindRow((HeaderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
}
