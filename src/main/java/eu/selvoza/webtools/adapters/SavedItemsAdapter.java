/*
 * Shows saved records as cards in a RecyclerView, sorted by the sort option stored in preferences
 * and coloured when the base adapter reports them selected. The constructor sorts the caller's
 * list in place and then registers it through setItems, and setSortType later re-sorts the same
 * list and redraws. bindItem picks the subtitle and icon by record subtype: a colour swatch for
 * DualFieldRecord, formatted regex source for Entry and a URL for AnnotatedRecord. Clicks and long
 * clicks go with the holder's adapter position to the SavedDataFragment given to the constructor.
 */
package eu.selvoza.webtools.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.dialogs.SortOptionsDialog;
import eu.selvoza.webtools.fragments.SavedDataFragment;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.NamedRecord;
import eu.selvoza.webtools.utils.DataItemComparator;
import eu.selvoza.webtools.views.CircleDrawable;

import java.util.ArrayList;
import java.util.Collections;

public class SavedItemsAdapter extends BaseItemFragmentAdapter {

    /**
     * The caller's list, held by reference, so sorting and removeItem change it for the caller
     * too.
     */
    private ArrayList<NamedRecord> items;
    private ItemClickListener handler;
    /**
     * Layout resource inflated for every card.
     */
    private int layoutId;
    private BaseItemFragmentAdapter.ItemClickListener longClickHandler;
    private Context context;

    public static class SavedItemViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView titleView;
        public AppCompatTextView dateView;
        public AppCompatTextView subtitleView;
        public ImageView iconView;
        public CardView card;

        public SavedItemViewHolder(View v, final ItemClickListener handler, final BaseItemFragmentAdapter.ItemClickListener longClickHandler) {
            super(v);
            // The cast requires the layout's root view to be a CardView, otherwise building the
            // holder throws ClassCastException.
            card = (CardView) v;
            titleView = (AppCompatTextView) v.findViewById(R.id.tvTitle);
            iconView = (ImageView) v.findViewById(R.id.ivSavedDataImg);
            dateView = (AppCompatTextView) v.findViewById(R.id.tvLastEdit);
            subtitleView = (AppCompatTextView) v.findViewById(R.id.tvSubTitle);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
                    // pending, and that value reaches the handler as it is.
                    handler.onItemClick(v, getAdapterPosition());
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longClickHandler.onItemLongClick(v, getAdapterPosition());
                    // Consumed, so no click follows the long press and undoes the selection.
                    return true;
                }
            });
        }


    }

    /**
     * The same fragment is stored as both handlers, so it must implement both ItemClickListener
     * interfaces. The saved preference is used as an ordinal into SortOption, so
     * reordering the enum changes what a stored value means.
     */
    public SavedItemsAdapter(ArrayList<NamedRecord> items, int layoutId, Context context, SavedDataFragment fragment) {
        this.layoutId = layoutId;
        this.handler = fragment;
        this.longClickHandler = fragment;
        this.items = items;
        this.context = context;
        // Defaults to 0, the first SortOption, when nothing is stored.
        int sortSelection = PreferencesHelper.getDefaultInt(context.getString(R.string.pref_key_sort_type), 0, context);
        // sort items by preference selected option
        sortItems(SortOptionsDialog.SortOption.values()[sortSelection]);
        // Sorting comes first so the list is already in display order when it is passed to
        // setItems.
        setItems(this.items);
    }

    /**
     * Sorts items in place with Collections.sort; each descending case wraps the same comparator
     * as its ascending case in DataItemComparator.reverse. It does not notify the RecyclerView, so
     * callers other than the constructor must, as setSortType does.
     */
    private void sortItems(SortOptionsDialog.SortOption sortOption) {
        switch (sortOption) {
            case DATE_MOD_ASC:
                Collections.sort(this.items, DataItemComparator.chain(DataItemComparator.DATE_SORT));
                break;
            case DATE_MOD_DSC:
                Collections.sort(this.items, DataItemComparator.reverse(DataItemComparator.chain(DataItemComparator.DATE_SORT)));
                break;
            case ALPHABETICALY_ASC:
                Collections.sort(this.items, DataItemComparator.chain(DataItemComparator.NAME_SORT));
                break;
            case ALPHABETICALY_DSC:
                Collections.sort(this.items, DataItemComparator.reverse(DataItemComparator.chain(DataItemComparator.NAME_SORT)));
                break;
            case ID_ADDED_ASC:
                Collections.sort(this.items, DataItemComparator.chain(DataItemComparator.ID_SORT));
                break;
            case ID_ADDED_DSC:
                Collections.sort(this.items, DataItemComparator.reverse(DataItemComparator.chain(DataItemComparator.ID_SORT)));
                break;
        }
    }

    public SavedItemViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new SavedItemViewHolder(v, handler, longClickHandler);
    }

    // populates a single saved item at the provided position
    public void bindItem(SavedItemViewHolder holder, int position) {
        NamedRecord namedRecord = items.get(position);
        holder.titleView.setText(namedRecord.getName());
        if (namedRecord instanceof DualFieldRecord) {
            DualFieldRecord dualFieldRecord = (DualFieldRecord) namedRecord;
            // The hex value goes through the hex_color string resource both for display and for
            // Color.parseColor, which throws IllegalArgumentException if the result is not a
            // colour it can parse.
            holder.subtitleView.setText(context.getString(R.string.hex_color, dualFieldRecord.getHex()));
            CircleDrawable drawable = new CircleDrawable(Color.parseColor(context.getString(R.string.hex_color, dualFieldRecord.getHex())));
            holder.iconView.setImageDrawable(drawable);
        } else if (namedRecord instanceof Entry) {
            Entry entry = (Entry) namedRecord;
            ThemeHelper.setFormattedText(ThemeHelper.formatSource(entry.getRegex()), holder.subtitleView);
            // The icon variant follows ThemeHelper.darkTheme as read at each bind.
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, ThemeHelper.darkTheme ? R.drawable.ic_regex_dark : R.drawable.ic_regex));
        } else if (namedRecord instanceof AnnotatedRecord) {
            holder.subtitleView.setText(((AnnotatedRecord) namedRecord).getUrl());
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, ThemeHelper.darkTheme ? R.drawable.ic_bookmark_dark : R.drawable.ic_bookmark));
        }
        // Splits the stored date on single spaces: a value "A B" shows B on the first line and A
        // on the second, and anything with more or fewer parts is shown as stored.
        String[] split = namedRecord.getDate().split(" ");
        // when there are exactly two parts, show them on two lines in reverse order
        if (split.length == 2) {
            holder.dateView.setText(split[1] + "\n" + split[0]);
        } else {
            holder.dateView.setText(namedRecord.getDate());
        }
        // sets background color to highlight selected items
        (holder.card).setCardBackgroundColor(ContextCompat.getColor(context,
                isSelected(position) ? (ThemeHelper.darkTheme ? R.color.selectedItemsBGColorDark : R.color.selectedItemsBGColorLight) : (ThemeHelper.darkTheme ? R.color.cardBackroundDark : R.color.cardBackround)));
        // Tagging the view with its record lets code that holds only the view reach the record.
        holder.itemView.setTag(namedRecord);
    }

    public void setSortType(SortOptionsDialog.SortOption sortType) {
        sortItems(sortType);
        // A full redraw, because sorting can move every item.
        notifyDataSetChanged();
    }

    public void removeItem(NamedRecord namedRecord) {
        // Removes the first element equal to namedRecord but does not notify the RecyclerView, so
        // the caller must.
        items.remove(namedRecord);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SavedItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }
}
