/*
 * Shows a check box while collapsed. Once checked, it hides the check box, shows a close button on
 * the right and reveals the inner container. Checking or unchecking runs the expand or collapse
 * runnable, either directly or inside a transition rooted at the grandparent view group. The close
 * button unchecks the box, which collapses the section again. The supplemental container is
 * visible only while collapsed, and onFoldChanged is a subclass hook that runs after an animated
 * change ends.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.transition.Transition;

import ru.rentavex.view.RelativeLayoutFromResource;
import ru.ixrevia.petnet.R;

public class CheckHiddenContainerView extends RelativeLayoutFromResource
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Checkable, Transition.TransitionListener {
    protected CheckBox checkBox;
    protected AppCompatImageButton closeButton;
    protected FrameLayout container;
    protected FrameLayout supplementalFoldedContainer;
    /**
     * Decides whether the next check change animates. Both setChecked overloads set it before
     * changing the box; onClick and toggle leave it as it is.
     */
    protected boolean animateChanges = true;


    public CheckHiddenContainerView(Context context) {
        this(context, null);
    }

    public CheckHiddenContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public CheckHiddenContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    // Once inflated, further children go into the inner container
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added before container is looked up, i.e. those from setContent's inflation, go
        // to this layout; later ones go into the inner container.
        if (container == null) {
            super.addView(child, index, params);
        } else {
            container.addView(child, index - 3, params);
        }
    }

    /**
     * Called by the androidx transition used below API 21.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        onFoldChanged();
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /**
     * Empty by default. It runs only after an animated change ends, never when animateChanges is
     * false.
     */
    protected void onFoldChanged() {

    }

    public void addSupplementalView(View supplementalView) {
        supplementalFoldedContainer.addView(supplementalView);
    }

    /**
     * setContent must run before the lookups. The close button is brought to the front so it draws
     * above overlapping siblings. When the first styleable attribute is present it sets the check
     * box text, and the finally block recycles the TypedArray even if reading it throws.
     */
    protected void initViews(AttributeSet attrs) {
        setContent(R.layout.v_check_hidden_container);
        checkBox = findViewById(R.id.checkbox);
        closeButton = findViewById(R.id.closeBtn);
        container = findViewById(R.id.container);
        supplementalFoldedContainer = findViewById(R.id.supplementalFoldedContainer);

        checkBox.setOnCheckedChangeListener(this);
        closeButton.setOnClickListener(this);
        closeButton.bringToFront();

        if (attrs != null) {
            TypedArray attributes = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.CheckHiddenContainerView);
            try {
                String checkboxText = attributes.getString(0);
                if (checkboxText != null) {
                    setCheckboxText(checkboxText);
                }
            } finally {
                attributes.recycle();
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // From API 21 the change runs as a platform Scene whose enter action is the expand or
        // collapse runnable. The close button slides from the left and fades, while every other
        // view gets an AutoTransition.
        if (animateChanges) {
            if (Build.VERSION.SDK_INT >= 21) {
                TransitionSet inner = new TransitionSet();
                inner
                        .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new Slide(Gravity.LEFT))
                        .addTransition(new Fade())
                        .addTarget(closeButton)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                TransitionSet outer = new AutoTransition();
                outer.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                        .excludeTarget(closeButton, true);

                android.transition.TransitionSet transitionSet = new android.transition.TransitionSet();
                transitionSet.setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                        .addTransition(inner)
                        .addTransition(outer);
                // The scene root is the grandparent, so the cast needs this view attached two
                // levels deep under a ViewGroup; views around this one then animate as its size
                // changes.
                Scene scene = new Scene((ViewGroup) getParent().getParent());
                scene.setEnterAction(isChecked ? expandRunnable : collapseRunnable);
                transitionSet.addListener(new android.transition.Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(android.transition.Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(android.transition.Transition transition) {
                        onFoldChanged();
                    }

                    @Override
                    public void onTransitionCancel(android.transition.Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(android.transition.Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(android.transition.Transition transition) {

                    }
                });
                TransitionManager.go(scene, transitionSet);
            } else {
                // Below API 21, beginDelayedTransition captures the current state, the runnable
                // then changes it, and the difference animates. This class's own listener calls
                // onFoldChanged at the end.
                androidx.transition.TransitionSet transition = new androidx.transition.AutoTransition().setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER);
                transition.addListener(this);

                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) getParent().getParent(), transition);
                if (isChecked)
                    expandRunnable.run();
                else
                    collapseRunnable.run();
            }
        } else {
            // Without animation the layout switches at once and onFoldChanged is not called.
            if (isChecked)
                expandRunnable.run();
            else
                collapseRunnable.run();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeBtn) {
            // Unchecking fires onCheckedChanged, which collapses using whatever animateChanges
            // currently holds.
            checkBox.setChecked(false);
        }
    }

    /**
     * Expanded state: passing 0 to addRule clears the left alignment, so the close button moves to
     * the right edge while the content shows and the supplemental views hide.
     */
    Runnable expandRunnable = new Runnable() {
        @Override
        public void run() {
            checkBox.setVisibility(GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            lp.addRule(ALIGN_PARENT_LEFT, 0);
            lp.addRule(ALIGN_PARENT_RIGHT);
            closeButton.setLayoutParams(lp);
            closeButton.setVisibility(VISIBLE);

            container.setVisibility(VISIBLE);
            supplementalFoldedContainer.setVisibility(GONE);
        }
    };

    /**
     * Collapsed state, the mirror of expandRunnable: the close button is realigned to the left and
     * hidden, and the check box and supplemental views return.
     */
    Runnable collapseRunnable = new Runnable() {
        @Override
        public void run() {
            checkBox.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.addRule(ALIGN_PARENT_RIGHT, 0);
            closeButton.setLayoutParams(lp);
            closeButton.setVisibility(GONE);

            container.setVisibility(GONE);
            supplementalFoldedContainer.setVisibility(VISIBLE);
        }
    };

    public void setAccentColor(int color) {
        Drawable icon = getResources().getDrawable(R.drawable.ic_close_black_24dp);
        // mutate gives this drawable its own state, so the tint does not change other users of the
        // same resource.
        DrawableCompat.setTint(icon.mutate(), color);
        setCloseBtnIcon(icon);
    }

    protected void setCheckboxText(int resId) {
        checkBox.setText(resId);
    }

    @Override
    public void setChecked(boolean checked) {
        // Always animates. Use the two-argument overload to apply a state without a transition.
        this.animateChanges = true;
        checkBox.setChecked(checked);
    }

    protected void setCloseBtnIcon(int resId) {
        closeButton.setImageResource(resId);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    protected void setCheckboxText(String text) {
        checkBox.setText(text);
    }

    protected void setCloseBtnIcon(Drawable drawable) {
        closeButton.setImageDrawable(drawable);
    }

    public void setChecked(boolean checked, boolean animateChanges) {
        // The flag persists, so passing false also disables animation for later user clicks until
        // setChecked(boolean) resets it.
        this.animateChanges = animateChanges;
        checkBox.setChecked(checked);
    }

}
