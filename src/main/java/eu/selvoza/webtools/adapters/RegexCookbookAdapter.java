/*
 * Lists cookbook entries by name in a RecyclerView and tags each row's view with its Entry.
 * Holders are made in inflateViewHolder and filled in bindViewHolder. A click passes the row view
 * and its adapter position to the ItemClickListener, and getBubbleText gives the fast-scroll
 * letter.
 */
package eu.selvoza.webtools.adapters;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.utils.FastScrollerBubbleListener;

import java.util.ArrayList;

/**
 * Shows a list of common regexes by their name
 */
public class RegexCookbookAdapter extends RecyclerView.Adapter implements FastScrollerBubbleListener.BubbleTextGetter {
	private ArrayList<Entry> items;

	private ItemClickListener listener;

	public RegexCookbookAdapter(final ArrayList<Entry> items, final ItemClickListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because inflateViewHolder creates every holder.
		bindViewHolder((RegexCookbookViewHolder) holder, position);
	}

	public RegexCookbookViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
		final View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_regex_cookbook, parent, false);
		return new RegexCookbookViewHolder(base, listener);
	}

	public void bindViewHolder(final RegexCookbookViewHolder holder, final int position) {
		final Entry entry = items.get(position);
		holder.titleView.setText(entry.getName());
		// The tag lets a listener read the Entry from the clicked view instead of indexing the
		// list.
		holder.itemView.setTag(entry);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public String getBubbleText(final int pos) {
		// Upper-cases the name's first character, so a name starting with "email" gives "E".
		return items.get(pos).getName().substring(0, 1).toUpperCase();
	}

	public static class RegexCookbookViewHolder extends RecyclerView.ViewHolder {
		public AppCompatTextView titleView;

		public RegexCookbookViewHolder(final View base, final ItemClickListener listener) {
			super(base);
			titleView = base.findViewById(R.id.regexItemNameTV);
			base.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The view passed is the row itself, which carries the Entry tag set in
					// bindViewHolder.
					listener.onItemClick(v, getAdapterPosition());
				}
			});
		}
	}
}
