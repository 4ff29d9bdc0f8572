/*
 * Offers a drop-down list of speed choices. The constructor formats one label per speed from a
 * string resource. getDropDownView builds a padded row at least 48dp tall, and getView reuses it
 * with tighter padding for the collapsed selection. getItem returns the raw speed at that
 * position.
 */
package ru.ixrevia.common.cardiogram.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.ixrevia.common.StringResources;

public class SpeedAdapter extends BaseAdapter {

	private final int[] speeds;
	String[] labels;

	public SpeedAdapter(Context context, int[] speeds) {
		this.speeds = speeds;
		labels = new String[speeds.length];
		for (int i = 0; i < speeds.length; i++) {
			// Labels are formatted once here, so the row count and text are fixed when the adapter
			// is built.
			labels[i] = context.getResources().getString(StringResources.speed_, speeds[i]);
		}
	}

	@Override
	public TextView getDropDownView(int i, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		TextView textView = new TextView(context);
		textView.setText(labels[i]);
		// dpi holds 16dp in pixels, truncated to int; for example 32 at density 2.0, which gives a
		// 96px minimum row height.
		int dpi = (int) (16 * parent.getResources().getDisplayMetrics().density);
		textView.setMinimumHeight(dpi * 3);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(dpi, 0, dpi, 0);
		textView.setTextSize(16f);
		return textView;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Integer getItem(int i) {
		return speeds[i];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public TextView getView(int i, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call allocates a new TextView.
		TextView v = getDropDownView(i, convertView, parent);
		v.setMinimumHeight(0 );
		// The collapsed view gets 16dp left and 8dp right padding; at density 2.0 dpi is 16,
		// giving 32px and 16px.
		int dpi = (int) (8 * parent.getResources().getDisplayMetrics().density);
		v.setPadding(dpi*2, 0,dpi,0);
		return v;
	}

}
