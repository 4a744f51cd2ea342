/*
 * Builds a clickable regex cheat sheet in a RecyclerView from two parallel arrays of shortcuts and
 * descriptions. bindRow sorts each row into one of three kinds: the custom-shortcut entry, a bold
 * section header with no shortcut, or a "shortcut — description" line. A click splits the shown
 * text on the em dash; shortcut lines send their shortcut to the ColorClickListener, while a row
 * with no dash calls RegexKeyActionListener.onAction if it sits at position 0. The row count comes
 * from shortcuts, so descriptions needs at least as many entries.
 */
package eu.selvoza.webtools.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.fragments.RegexTesterFragment;
import eu.selvoza.webtools.helpers.ThemeHelper;

public class RegexKeyAdapter extends RecyclerView.Adapter {

    private Context         context;
    private String[]        shortcuts;
    private String[]        descriptions;
    private ColorClickListener handler;
    /**
     * Typed as the interface while the constructor receives a RegexTesterFragment, so that
     * fragment type must implement RegexKeyActionListener for the assignment to compile.
     */
    private RegexKeyActionListener callback;

    public static class RegexKeyViewHolder extends RecyclerView.ViewHolder {

        protected TextView textView;

        public RegexKeyViewHolder(View v, final ColorClickListener handler, final RegexKeyActionListener callback) {
            super(v);
            textView = v.findViewById(R.id.regexKeyText);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown text was decoded from HTML in bindRow, so it is split as it is on
                    // the em dash that bindRow puts between shortcut and description.
                    String rowText = textView.getText().toString();
                    String[] sections = rowText.split("—");
                    if (sections.length > 1) {
                        // With shown text "x    —  y" the handler receives "x", the spaces before
                        // the dash being trimmed off.
                        handler.onTextChosen(sections[0].trim());
                    } else {
                        // rows without a shortcut only react at the first position
                        if (getAdapterPosition() == 0) {
                            // getAdapterPosition gives the holder's current place in the adapter,
                            // so this follows whichever row is bound at index 0, not the first
                            // view created.
                            callback.onAction();
                        }
                    }
                }
            });
        }
    }

    public RegexKeyAdapter(String[] shortcuts, String[] descriptions, Context context, ColorClickListener handler, RegexTesterFragment callback) {
        this.shortcuts = shortcuts;
        this.descriptions = descriptions;
        this.handler = handler;
        this.callback = callback;
        this.context = context;
    }

    public RegexKeyViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_regex_key_dialog, parent, false);
        return new RegexKeyViewHolder(v, handler, callback);
    }

    public void bindRow(RegexKeyViewHolder holder, final int position) {
        RelativeLayout.LayoutParams rowParams;
        // Checked first, so the custom-shortcut entry is drawn at 18sp in the default typeface
        // even when its shortcut is empty. The match is on exact text against the string resource,
        // so the array entry must equal that resource.
        if (descriptions[position].equals(context.getString(R.string.regex_desc_custom_shortcut))) {
            holder.textView.setText(Html.fromHtml(descriptions[position]));
            rowParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins((int) ThemeHelper.dpToPx(16f), (int) ThemeHelper.dpToPx(12f), 0, 0);
            holder.textView.setLayoutParams(rowParams);
            holder.textView.setTypeface(Typeface.DEFAULT);
            holder.textView.setTextSize(18f);
        } else if (TextUtils.isEmpty(shortcuts[position])) {
            holder.textView.setText(Html.fromHtml(descriptions[position]));
            rowParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins((int) ThemeHelper.dpToPx(16f), (int) ThemeHelper.dpToPx(18f), 0, (int) ThemeHelper.dpToPx(2f));
            holder.textView.setLayoutParams(rowParams);
            holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.textView.setTextSize(20f);
        } else {
            // The separator written here is what the click listener splits on; header and custom
            // rows carry none, so clicks on them reach the else branch there.
            holder.textView.setText(Html.fromHtml(shortcuts[position] + "    —  " + descriptions[position]));
            rowParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins((int) ThemeHelper.dpToPx(16f), (int) ThemeHelper.dpToPx(4f), (int) ThemeHelper.dpToPx(32f), (int) ThemeHelper.dpToPx(4f));
            holder.textView.setLayoutParams(rowParams);
            holder.textView.setTypeface(Typeface.SANS_SERIF);
            holder.textView.setTextSize(16f);
        }

    }

    @Override
    public int getItemCount() {
        // Rows come from shortcuts, so descriptions is indexed up to this length.
        return shortcuts.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RegexKeyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * Receives the tap on a row without a dash at position 0; the constructor fills it from the
     * fragment passed in.
     */
    public interface RegexKeyActionListener {
        public abstract void onAction();
    }
}
