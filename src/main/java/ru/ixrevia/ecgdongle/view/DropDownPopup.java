/*
 * A focusable, outside-touchable popup that wraps its content, draws a fixed background and has
 * 8dp elevation on API 21 and up. It records when it was last dismissed so callers can detect a
 * dismissal that just happened, and it shifts every drop-down 10dp upward.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ru.ixrevia.petnet.R;

public class DropDownPopup extends PopupWindow {
    private int yOffset;
    private long dismissTime;

    public DropDownPopup(Context context) {
        super(null, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setWindowLayoutMode(-2, -2);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_background_mtrl_cut_right));
        setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(8.0f);
        }
        Resources r = context.getResources();
        float dpRatio = r.getDisplayMetrics().density;
        // Converted to pixels once: on a density of 3.0 this is -30 px, which showAsDropDown adds
        // to each yoff.
        yOffset = -(int)(10f * dpRatio);
    }

    public boolean wasRecentlyDismissed(){
        // True for 500 ms after dismiss. Before the first dismiss, dismissTime is 0, so this
        // returns false.
        return System.currentTimeMillis() - dismissTime < 500;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dismissTime = System.currentTimeMillis();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff + yOffset);
    }
}
