/*
 * Offers a drop-down list of voltage scales with an extra first entry for automatic scale
 * detection. Every later position is therefore one ahead of its index in dividers. Labels show the
 * reciprocal of each divider, and getItem returns null for the first entry so callers can tell it
 * apart from a real divider. Rows are built the same way as the speed list.
 */
package ru.ixrevia.common.cardiogram.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.ixrevia.common.StringResources;

public class VoltageAdapter extends BaseAdapter {

	private final float[] dividers;
	String[] labels;

	public VoltageAdapter(Context context, float[] dividers) {
		this.dividers = dividers;
		// One extra slot holds the autodetect label at index 0.
		labels = new String[dividers.length + 1];
		labels[0] = context.getString(StringResources.autodetectScale);
		for (int i = 0; i < dividers.length; i++) {
			// The label shows 1 / divider, so a divider of 0.5 is shown as 2.
			labels[i + 1] = context.getResources().getString(StringResources.voltageScale, 1 / dividers[i]);
		}
	}

	@Override
	public TextView getDropDownView(int i, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		TextView textView = new TextView(context);
		textView.setText(labels[i]);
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
	public Float getItem(int i) {
		// Position 0 yields null, and position i yields dividers[i - 1]; for example position 2
		// returns dividers[1].
		return i == 0 ? null : dividers[i - 1];
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		TextView v = getDropDownView(i, convertView, parent);
		v.setMinimumHeight(0 );
		int dpi = (int) (8 * parent.getResources().getDisplayMetrics().density);
		v.setPadding(dpi*2, 0,dpi,0);
		return v;
	}

}
