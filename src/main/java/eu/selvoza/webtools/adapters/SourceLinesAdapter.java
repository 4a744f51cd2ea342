/*
 * Displays page source one line per row and can narrow the rows to lines containing a search
 * query, with each match highlighted. The full lines list is kept as given, while filteredLines is
 * what the RecyclerView shows and filteredLineNumbers keeps the 1-based source line of each shown
 * row while a filter is on. filter and resetFilter switch between the two states and notify the
 * adapter, and the numbers drawn in rows and in the fast-scroll bubble read the same mapping.
 */
package eu.selvoza.webtools.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.utils.FastScrollerBubbleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceLinesAdapter extends RecyclerView.Adapter implements FastScrollerBubbleListener.BubbleTextGetter {

    private List<Editable>  lines;
    /**
     * The rows actually shown: the same Editables as lines with no filter, otherwise highlighted
     * copies of matching lines.
     */
    private List<Editable>  filteredLines;
    /**
     * Same length and order as filteredLines while filtered; only read when filtered is true.
     */
    private List<Integer> filteredLineNumbers = new ArrayList<>();
    private Context context;
    private boolean filtered;
    private boolean showLineNumbers;

    public static class SourceLineViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayoutCompat root;
        protected AppCompatTextView lineNumberView;
        protected AppCompatTextView sourceCodeView;

        public SourceLineViewHolder(View v) {
            super(v);
            root = (LinearLayoutCompat) v;
            lineNumberView = (AppCompatTextView) v.findViewById(R.id.lineNumberTV);
            sourceCodeView = (AppCompatTextView) v.findViewById(R.id.sourceCodeTV);
        }
    }


    public SourceLinesAdapter(List<Editable> lines, boolean showLineNumbers, Context context) {
        this.lines = lines;
        this.filteredLines = new ArrayList<>();
        // A new list holding the same Editable objects, so filtering can clear it without touching
        // lines.
        this.filteredLines.addAll(this.lines);

        this.showLineNumbers = showLineNumbers;
        this.context = context;
    }

    public SourceLineViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_source_view, parent, false);
        return new SourceLineViewHolder(v);
    }

    @Override
    public String getBubbleText(int position) {
        // When filtered, the number is the one the line had in the full source, recorded by filter.
        return String.valueOf(filtered? filteredLineNumbers.get(position) : position + 1);
    }

    public List<Editable> getLines() {
        return lines;
    }

    public void bindRow(SourceLineViewHolder holder, int position) {
        if (showLineNumbers) {
            if (filtered) {
                // "%02d" pads to two digits: 7 shows "07" and 123 shows "123".
                holder.lineNumberView.setText(String.format(Locale.ENGLISH, "%02d", filteredLineNumbers.get(position)));
            } else {
                holder.lineNumberView.setText(String.format(Locale.ENGLISH, "%02d", position + 1));
            }
        } else {
            holder.lineNumberView.setVisibility(View.GONE);
        }

        holder.sourceCodeView.setText(filteredLines.get(position));
        holder.itemView.setTag(filteredLines.get(position));
    }


    public void filter(String query) {
        filtered = true;
        // A null or empty query clears the filter instead of matching every line, and resetFilter
        // sets filtered back to false.
        if (TextUtils.isEmpty(query)) {
            resetFilter();
        } else {
            if (!filteredLines.isEmpty())
                filteredLines.clear();
            filteredLineNumbers.clear();
            int lineNumber = 0;
            for (Editable line : lines) {
                lineNumber++;
                if (line.toString().toLowerCase().contains(query.toLowerCase())) {
                    // Pattern.quote makes the query literal, so characters such as "." or "("
                    // match only themselves.
                    Matcher m = Pattern.compile(Pattern.quote(query.toLowerCase())).matcher(line.toString().toLowerCase());

                    // Highlights go on a copy, so the Editable in lines stays unmarked and
                    // resetFilter brings back plain text.
                    Editable filterText = new SpannableStringBuilder(line);
                    filterText.setSpan(line, 0, line.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    while (m.find()) {
                        // highlight matching areas with BackgroundColorSpan
                        filterText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.searchHighlight)), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    filteredLines.add(filterText);
                    // The counter is 1-based, matching the unfiltered numbering of position + 1.
                    filteredLineNumbers.add(lineNumber);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the 1-based number of the first line in the full list whose text equals line
     * exactly, or -1 if none matches; the filter plays no part.
     */
    public int lineNumberOf(String line) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).toString().equals(line)) {
                return i + 1;
            }
        }
        return -1;
    }

    public void resetFilter() {
        // Replaced by a fresh copy of lines, which drops the highlighted copies so rows show the
        // original Editables again.
        filteredLines = new ArrayList<>();
        filteredLines.addAll(lines);
        filtered = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return filteredLines.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((SourceLineViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
}
