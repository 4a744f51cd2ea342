/*
 * Lists palette swatches in a RecyclerView, each row filled with the swatch color and labelled
 * with its hex code in the swatch's title text color. onCreateViewHolder and onBindViewHolder
 * delegate to inflateViewHolder and bindSwatch, and a row click hands the shown hex label to the
 * ColorClickListener.
 */
package eu.selvoza.webtools.adapters;

import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.interfaces.ColorClickListener;

import java.util.List;

/**
 * Displays the colors of a palette
 */
public class ColorPaletteAdapter extends RecyclerView.Adapter {
	private List<Palette.Swatch> swatches;
	private ColorClickListener listener;

	/**
	 * The list is kept by reference, so its size and order decide the rows, and later changes to
	 * it appear only after a notify call.
	 */
	public ColorPaletteAdapter(final List<Palette.Swatch> swatches, final ColorClickListener listener) {
		this.swatches = swatches;
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because inflateViewHolder is the only place holders are made.
		bindSwatch((ColorSwatchViewHolder) holder, position);
	}

	public ColorSwatchViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
		final View base = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_palette_color, parent, false);
		return new ColorSwatchViewHolder(base, listener);
	}

	public void bindSwatch(final ColorSwatchViewHolder holder, final int position) {
		final Palette.Swatch swatch = swatches.get(position);
		holder.colorContainer.setBackgroundColor(swatch.getRgb());
		// For example red 255, green 136 and blue 0 are labelled #ff8800, and the text color comes
		// from the swatch itself rather than a fixed color.
		final int red = Color.red(swatch.getRgb());
		final int green = Color.green(swatch.getRgb());
		final int blue = Color.blue(swatch.getRgb());
		final String hex = String.format("#%02x%02x%02x", red, green, blue); // zero-padded RGB hex, without alpha
		holder.titleView.setText(hex);
		holder.titleView.setTextColor(swatch.getTitleTextColor());
	}

	@Override
	public int getItemCount() {
		return swatches.size();
	}

	public static class ColorSwatchViewHolder extends RecyclerView.ViewHolder {
		protected LinearLayout colorContainer;
		protected TextView titleView;

		public ColorSwatchViewHolder(final View base, final ColorClickListener listener) {
			super(base);
			colorContainer = (LinearLayout) base.findViewById(R.id.paletteBaseContainer);
			titleView = (TextView) base.findViewById(R.id.titleTV);
			base.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets the label text, not the swatch, so it receives the hex
					// string exactly as bindSwatch set it.
					listener.onTextChosen(titleView.getText().toString());
				}
			});
		}
	}
}
