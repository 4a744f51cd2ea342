package eu.selvoza.webtools.adapters;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ButtonTextListener;

/**
 * Shows a list of regex chars as buttons whose text is passed to the listener when clicked
 */
public class RegexButtonAdapter extends RecyclerView.Adapter {
	private String[] regexChars;
	private ButtonTextListener listener;

	public RegexButtonAdapter(final String[] regexChars, final ButtonTextListener listener) {
		this.regexChars = regexChars;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindButton((RegexButtonViewHolder) holder, position);
	}

	public RegexButtonViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
		final View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_regex_buttons, parent, false);
		return new RegexButtonViewHolder(base, listener);
	}

	public void bindButton(final RegexButtonViewHolder holder, final int position) {
		// Entries are plain text as stored, the key chooser's text already decoded from HTML, so
		// they are shown as they are. An empty or null entry clears the label a recycled button may
		// still show.
		if (!TextUtils.isEmpty(regexChars[position])) holder.button.setText(regexChars[position]);
		else holder.button.setText("");
	}

	/**
	 * Only the given position is rebound, so the new array may differ from the old one only at
	 * that index.
	 */
	public void updateChars(final String regexChars[], final int position) {
		this.regexChars = regexChars;
		notifyItemChanged(position);
	}

	@Override
	public int getItemCount() {
		return regexChars.length;
	}

	public static class RegexButtonViewHolder extends RecyclerView.ViewHolder {
		protected AppCompatButton button;

		public RegexButtonViewHolder(final View base, final ButtonTextListener listener) {
			super(base);
			button = base.findViewById(R.id.regexCharBTN);
			base.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text sent is the shown label.
					final String buttonText = button.getText().toString();
					if (!TextUtils.isEmpty(buttonText) && buttonText != null)
						listener.insertText(buttonText);
				}
			});
			base.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					listener.onButtonEdit(button, getAdapterPosition());
					// Returning true consumes the long press, so the normal click does not also
					// fire.
					return true;
				}
			});
		}
	}
}
