/*
 * Holds the views of one instructions step page inflated from a layout. bind fills the step
 * number, message and image from a CardSlot, and for enabled slots hooks adjustStepHeights into
 * the image container's measure pass. That hook shrinks the top and bottom spacer views when
 * spacers and text together exceed the measured height. It then restores the spacers' layout
 * params so the next pass starts from the layout again.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rentavex.view.MeasureControlledLinearLayout;
import ru.ixrevia.ecgdongle.ui.state.CardSlot;
import ru.ixrevia.petnet.R;

public class InstructionsPageHolder {
    private final ViewGroup root;
    private final View paddingTop;
    private final View paddingBottom;
    private final TextView stepNumText;
    private final TextView stepMessageText;
    private final ImageView instructionsImage;
    private final MeasureControlledLinearLayout imageContainer;
    private final ViewGroup textContainer;
    /**
     * Index of the last bound slot, written by bind.
     */
    int stepIndex;

    public InstructionsPageHolder(ViewGroup parent, boolean attachToParent){
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        root = (ViewGroup) li.inflate(R.layout.v_instructions_page, parent, attachToParent);

        paddingTop = root.findViewById(R.id.paddingTopView);
        paddingBottom = root.findViewById(R.id.paddingBottomView);
        stepNumText = root.findViewById(R.id.stepNumText);
        stepMessageText = root.findViewById(R.id.stepMessageText);
        instructionsImage = root.findViewById(R.id.instructionsImage);
        imageContainer = root.findViewById(R.id.imageContainer);
        textContainer = root.findViewById(R.id.instructionsTextCont);
    }

    public int getTextHeight(){
        // This is the laid-out height, so it is 0 until the page has been through layout.
        return textContainer.getHeight();
    }

    public ViewGroup getRoot() {
        return root;
    }

    /**
     * Expects the given layout's children 0, 1 and 2 to be the top spacer, the text block and the
     * bottom spacer, in that order.
     */
    public void adjustStepHeights(LinearLayout root, int widthMeasureSpec, int heightMeasureSpec){
        int paddingTopHeight = root.getChildAt(0).getMeasuredHeight();
        int textContainerHeight = root.getChildAt(1).getMeasuredHeight();
        int paddingBottomHeight = root.getChildAt(2).getMeasuredHeight();

        int totalHeight = root.getMeasuredHeight();
        if(paddingTopHeight + textContainerHeight + paddingBottomHeight > totalHeight){
            // Space left for the two spacers once the text block is placed; if this is zero or
            // negative, both spacers get height 0.
            int deltaH = totalHeight - textContainerHeight;
            int top;
            int bottom;
            if(deltaH > 0){
                // Split into thirds: for deltaH 90, top is 30 and bottom is 60, and the
                // assignments below give the top spacer 60 and the bottom spacer 30.
                top = deltaH / 3;
                bottom = deltaH - top;
            } else {
                top = 0;
                bottom = 0;
            }
            LinearLayout.LayoutParams topLp = (LinearLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
            LinearLayout.LayoutParams bottomLp = (LinearLayout.LayoutParams) root.getChildAt(2).getLayoutParams();
            int _oldTH = topLp.height;
            int _oldBH = bottomLp.height;
            float _oldTW = topLp.weight;
            float _oldBW = bottomLp.weight;
            // reset weight
            topLp.weight = 0;
            bottomLp.weight = 0;
            topLp.height = bottom;
            bottomLp.height = top;
            // Measures with fixed spacer heights and no weight, so the weights cannot give the
            // spacers more than deltaH.
            root.measure(widthMeasureSpec, heightMeasureSpec);
            // and reset to restore previous layout
            topLp.weight = _oldTW;
            bottomLp.weight = _oldBW;
            topLp.height = _oldTH;
            bottomLp.height = _oldBH;
        }
    }

    public void bind(CardSlot c){
        this.stepIndex = c.index;
        Resources r = root.getResources();
        // The step string is a format resource that takes the slot index as its argument.
        String stepPrefix = r.getString(R.string.stepNum, c.index);
        stepNumText.setText(stepPrefix);
        stepMessageText.setText(c.label);
        // The slot's count field is passed as a drawable resource id.
        instructionsImage.setImageResource(c.count);
        if(c.enabled) {
            imageContainer.setOnMeasureListener(this::adjustStepHeights);
        } else {
            // Cleared for disabled slots so a reused holder does not keep adjusting heights from
            // an earlier bind.
            imageContainer.setOnMeasureListener(null);
        }
    }
}
