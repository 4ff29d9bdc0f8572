/*
 * Checkbox-controlled container that lets the user pick a preferred processing center from a
 * spinner. setupViews sets a tinted close icon and the checkbox text, inflates the spinner layout
 * and fills the spinner from every Country value in enum order, so a spinner position equals a
 * Country ordinal. getSelectedCenter reads that position back, but only while isChecked is true.
 * The spinner starts at position 1 when the current location reports the country name "ZW", and
 * the layout is vertical on screens narrower than 720dp.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import ru.ixrevia.common.model.Country;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.manager.location.LocationHolder;
import ru.ixrevia.transport.manager.location.LocationInfo;

public class SelectProcessingCenterView extends CheckHiddenContainerView {
    Spinner centerSpinner;

    public SelectProcessingCenterView(Context context) {
        this(context, null);
    }

    public SelectProcessingCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(attrs);
    }

    public SelectProcessingCenterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(attrs);
    }

    private void setupViews(AttributeSet attrs){
        Resources r = getResources();
        Drawable closeBtnIcon = r.getDrawable(R.drawable.ic_close_black_24dp);
        int colorAccent = r.getColor(R.color.accentColor);
        // mutate keeps the tint on this drawable instance rather than on state shared with other
        // users of the resource.
        DrawableCompat.setTint(closeBtnIcon.mutate(), colorAccent);
        setCloseBtnIcon(closeBtnIcon);

        setCheckboxText(R.string.iWantToSelectPreferredCloudCenter);
        LinearLayout l = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.v_referred_data_center, this, false);
        addView(l);
        centerSpinner = findViewById(R.id.cloudCenterSpinner);
        centerSpinner.setAdapter(createAdapter());

        LocationInfo loc = LocationHolder.getCurrent();
        // With no location, or any other country name, the spinner keeps position 0.
        if(loc != null && loc.getCountryName().equals("ZW")){
            centerSpinner.setSelection(1);
        }
        float deviceWidth = r.getDisplayMetrics().widthPixels;
        DisplayMetrics dm = r.getDisplayMetrics();
        // Width in dp: 1080 px at density 3.0 is 360dp, which is below 720, so the layout becomes
        // vertical.
        float dp = deviceWidth / dm.density;
        if(dp < 720){
            l.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     *
     * @return should be null if !isChecked
     */
    public Country getSelectedCenter() {
        if(isChecked()){
            // Positions match Country ordinals because createAdapter lists Country.values() in
            // order.
            return Country.values()[centerSpinner.getSelectedItemPosition()];
        }
        return null;
    }

    BaseAdapter createAdapter(){
        final Resources r = getResources();
        Country[] cs = Country.values();
        final String[] names = new String[cs.length];
        for(int i=0; i<names.length; ++i)
            names[i] = Country.values()[i].getName(r);
        return new BaseAdapter() {
            // Reuses a given convertView as a TextView, so every layout passed here needs a
            // TextView root.
            private View bindView(int i, View v, ViewGroup parent, int resId) {
                TextView view;
                if (v != null) {
                    view = (TextView) v;
                } else {
                    view = (TextView) LayoutInflater.from(getContext()).inflate(resId, parent, false);
                }
                view.setText(names[i]);
                return view;
            }

            @Override
            public int getCount() {
                return names.length;
            }

            @Override
            public Object getItem(int position) {
                return names[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                int selectedPosition = i;
                if(viewGroup instanceof AdapterView){
                    // The closed spinner shows the selected item's name, whatever position it is
                    // asked for.
                    selectedPosition = ((AdapterView) viewGroup).getSelectedItemPosition();
                }
                // The closed view uses the same drop-down item layout as the open list.
                return bindView(selectedPosition, view, viewGroup, android.R.layout.simple_spinner_dropdown_item);
            }

            @Override
            public View getDropDownView(int i, View view, ViewGroup viewGroup) {
                return bindView(i, view, viewGroup, android.R.layout.simple_spinner_dropdown_item);
            }
        };

    }
}
