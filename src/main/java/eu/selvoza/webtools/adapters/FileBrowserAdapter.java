/*
 * Lists the given files in a RecyclerView for PathPickerActivity, one row each with a folder or
 * file icon chosen for the current theme, the name and the last-modified date. The row whose
 * position equals selectedIndex gets the header view type and shows a "Files" header instead of
 * that file. onCreateViewHolder builds a holder by type, onBindViewHolder fills it, and item
 * clicks go back to the activity as ItemClickListener with the row's adapter position.
 * getBubbleText supplies the fast-scroll bubble letter.
 */
package eu.selvoza.webtools.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.PathPickerActivity;
import eu.selvoza.webtools.interfaces.ItemClickListener;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.utils.FastScrollerBubbleListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Shows the files within the file system and lets the user navigate to them
 */
public class FileBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollerBubbleListener.BubbleTextGetter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private ArrayList<File> files;
	private Context context;
	/**
	 * Set only at construction, and setFiles replaces the list but keeps this index, so the header
	 * stays at the same position.
	 */
	private int selectedIndex;
	/**
	 * Formats as day, short month name and four-digit year in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

	private ItemClickListener listener;

	public FileBrowserAdapter(final ArrayList<File> files, final int selectedIndex, PathPickerActivity context) {
		this.files = files;
		this.context = context;
		this.selectedIndex = selectedIndex;
		// The activity doubles as the click listener, so it has to implement ItemClickListener.
		listener = context;
	}

	private boolean isSelected(int position) {
		return position == selectedIndex;
	}

	@Override
	public String getBubbleText(final int pos) {
		// Upper-cased first character of the file name at that position, shown in the fast-scroll
		// bubble.
		return files.get(pos).getName().substring(0, 1).toUpperCase();
	}

	public void setFiles(ArrayList<File> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return files.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (isSelected(position))
			return TYPE_HEADER;
		else
			return TYPE_ITEM;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final File file = files.get(position);
		// Null entries are left unbound, so a recycled row keeps whatever it showed before.
		if (file == null)
			return;
		if (holder instanceof FileViewHolder) {
			FileViewHolder fileViewHolder = (FileViewHolder) holder;
			if (file.isDirectory()) {
				fileViewHolder.icon.setBackground(ContextCompat.getDrawable(context, ThemeHelper.darkTheme ?
						R.drawable.ic_file_folder_dark : R.drawable.ic_file_folder));
				fileViewHolder.titleView.setText(file.getName());
			} else {
				fileViewHolder.icon.setBackground(ContextCompat.getDrawable(context, ThemeHelper.darkTheme ?
						R.drawable.ic_file_dark : R.drawable.ic_file));
				fileViewHolder.titleView.setText(file.getName());
			}
			// lastModified gives milliseconds since the epoch, which format accepts as a number. A
			// file that does not exist yields 0, so its row shows the epoch date.
			fileViewHolder.modifiedView.setText("Modified: " + dateFormat.format(file.lastModified()));

		} else if (holder instanceof HeaderViewHolder) {
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			headerViewHolder.headerTitle.setText("Files");
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh;

		if (viewType == TYPE_ITEM) {
			View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_browser_item, parent, false);
			vh = new FileViewHolder(layout, listener);
		} else if (viewType == TYPE_HEADER) {
			View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file_browser_header, parent, false);
			vh = new HeaderViewHolder(layout);
		} else {
			// Only the two types returned by getItemViewType reach here, so this throw marks any
			// other type.
			throw new RuntimeException("There is no type that matches the type " + viewType + " + make sure your using types correctly");
		}
		return vh;
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		public AppCompatTextView headerTitle;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerTitle = (AppCompatTextView) itemView.findViewById(R.id.headerTV);
		}
	}

	public class FileViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;
		public AppCompatTextView titleView;
		public AppCompatTextView modifiedView;

		public FileViewHolder(final View base, final ItemClickListener listener) {
			super(base);
			icon = (ImageView) base.findViewById(R.id.item_icon);
			titleView = (AppCompatTextView) base.findViewById(R.id.item_title);
			modifiedView = (AppCompatTextView) base.findViewById(R.id.item_modified);
			base.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition can be NO_POSITION (-1) while the adapter is updating,
					// and the listener gets that value unchanged.
					listener.onItemClick(v, getAdapterPosition());
				}
			});
		}
	}
}
