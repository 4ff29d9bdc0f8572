/*
 * Wraps a vertical LinearLayout inside a ScrollView and places every later child and card into
 * that inner layout. Callers build a ViewSequence of cards to show or hide, then launch it. When
 * animated, the sequence runs as a scene enter action under a transition that animates the
 * container bounds, the other views and the scroll position toward the focus view. While animating
 * is true, child focus and rectangle-on-screen requests are ignored, and the transition listener
 * clears the flag on end or cancel. On scroll, the child with the largest visible height becomes
 * the primary view and is reported to a listener.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.transition.AutoTransition;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;

import java.util.ArrayList;

public class CardContainer extends ScrollView {
    /**
     * Holds the primary view last reported to the listener; onScrollChanged compares against it to
     * avoid repeat callbacks.
     */
    private View primaryView = null;
    /**
     * Stays null until initLayout assigns it. The addView overrides use that null to put the inner
     * layout itself into the ScrollView and every later child into the layout.
     */
    LinearLayout container;
    private ViewConsumer primaryViewListener;

    public CardContainer(Context context) {
        this(context, null);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs, defStyleAttr);
    }

    /**
     * An index of -1 makes container.addView append the view at the end.
     */
    private static class ViewEntry {
        View view;
        boolean requestFocus;
        int index = -1;

        /**
         * run treats requestFocus as a show flag: true attaches the view if needed and shows it,
         * false sets it GONE.
         */
        public ViewEntry(View view, boolean focus) {
            this.view = view;
            requestFocus = focus;
        }

        /**
         * Index-based entries are always shown and are also made the focus target by addCardAt.
         */
        public ViewEntry(View view, int index) {
            this.view = view;
            this.index = index;
            requestFocus = true;
        }
    }

    /**
     * Collects show and hide steps and applies them in one pass, either directly or as a
     * transition's scene enter action.
     */
    public class ViewSequence implements Runnable {
        ArrayList<ViewEntry> entries = new ArrayList<>();
        View focusView;
        boolean animated;

        /**
         * Scheduled actions are to be executed in the order in which
         * they appear in the list.
         */
        public void launch(boolean animate) {
            animated = animate;
            runWithTransition(this, animate);
        }

        public void show() {
            launch(true);
        }

        /**
         * Ignores null cards. The entry is created with requestFocus false, which run applies by
         * setting the view GONE.
         */
        public ViewSequence addCard(View card) {
            if (card != null) {
                entries.add(new ViewEntry(card, false));
            }
            return this;
        }

        /**
         * Shows the card and makes it the focus target. A later addFocusedCard or addCardAt
         * replaces focusView, so the last one added wins.
         */
        public ViewSequence addFocusedCard(View card) {
            if (card != null) {
                entries.add(new ViewEntry(card, true));
                focusView = card;
            }
            return this;
        }

        public ViewSequence addCardAt(View card, int index) {
            if (card != null) {
                entries.add(new ViewEntry(card, index));
                focusView = card;
            }
            return this;
        }

        /**
         * Only entries with requestFocus set are shown. A view without a parent is added at its
         * index and given an 8dp bottom margin, e.g. 16px at density 2.0. Views that are already
         * attached keep their place and margin.
         */
        @Override
        public void run() {
            for (ViewEntry e : entries) {
                if (e.view != null) {
                    if (e.requestFocus) {
                        if (e.view.getParent() == null) {
                            container.addView(e.view, e.index);
                            ViewGroup.LayoutParams lp = e.view.getLayoutParams();
                            if (lp instanceof ViewGroup.MarginLayoutParams) {
                                ((ViewGroup.MarginLayoutParams) lp).bottomMargin = (int) (getResources().getDisplayMetrics().density * 8);
                            }
                        }
                        e.view.setVisibility(VISIBLE);
                    } else
                        e.view.setVisibility(GONE);
                }
            }
            // Runs after every entry has been applied, so focus is requested with the final set of
            // cards in place. While animating, the requestChildFocus override ignores the call.
            if (focusView != null) {
                focusView.requestFocus();
                requestChildFocus(container, focusView);
            }
        }

    }

    public ViewSequence newSequence() {
        return new ViewSequence();
    }

    boolean animating;

    /**
     * Sets animating before starting, so focus-driven scrolling inside the enter action is
     * suppressed while the scroll transition moves to the focus view. Below KITKAT the androidx
     * transition classes are used; otherwise the platform ones, with the same structure.
     */
    private void runWithTransition(ViewSequence sequence, boolean animated) {
        if (animated) {
            animating = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                androidx.transition.Transition scrollTransition = new ScrollYCompatTransition(sequence.focusView)
                        .addTarget(this)
                        .setDuration(500);

                // Runs three transitions together: container bounds over 500ms, every other view
                // except the container with AutoTransition over 250ms, and the scroll over 500ms.
                TransitionSet transitionSet = new TransitionSet()
                        .setOrdering(TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new ChangeBounds().addTarget(container).setDuration(500))
                        .addTransition(new AutoTransition().removeTarget(container).setDuration(250))
                        .addTransition(scrollTransition);

                addCompatListener(transitionSet);
                androidx.transition.Scene compatScene = new androidx.transition.Scene(this);
                compatScene.setEnterAction(sequence);

                androidx.transition.TransitionManager.go(compatScene, transitionSet);
            } else {
                android.transition.Transition scrollTransition = new ScrollYTransition(sequence.focusView)
                        .addTarget(this)
                        .setDuration(500);

                android.transition.TransitionSet transitionSet = new android.transition.TransitionSet()
                        .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                        .addTransition(new android.transition.ChangeBounds().addTarget(container).setDuration(500))
                        .addTransition(new android.transition.AutoTransition().removeTarget(container).setDuration(250))
                        .addTransition(scrollTransition);

                addTransitionListener(transitionSet);
                Scene scene = new Scene(this);
                scene.setEnterAction(sequence);
                TransitionManager.go(scene, transitionSet);
            }
        } else {
            // Without animation the steps apply at once and animating is left unchanged.
            sequence.run();
        }
    }

    /**
     * Clears animating when the platform transition ends or is cancelled, so focus and scroll
     * requests are honoured again.
     */
    void addTransitionListener(android.transition.Transition transition) {
        transition.addListener(new android.transition.Transition.TransitionListener() {
            @Override
            public void onTransitionStart(android.transition.Transition transition) {

            }

            @Override
            public void onTransitionEnd(android.transition.Transition transition) {
                animating = false;
            }

            @Override
            public void onTransitionCancel(android.transition.Transition transition) {
                animating = false;
            }

            @Override
            public void onTransitionPause(android.transition.Transition transition) {
            }

            @Override
            public void onTransitionResume(android.transition.Transition transition) {
            }
        });
    }


    void addCompatListener(Transition transition) {
        // Of these callbacks, end and cancel clear animating.
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                animating = false;
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                animating = false;
            }
        });
    }

    // Once the inner layout exists, children are placed into it
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // container is null only until initLayout assigns it, so the inner layout is added to the
        // ScrollView itself and is its child.
        if (container == null) {
            super.addView(child, index, params);
        } else {
            container.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child) {
        if (container == null) {
            super.addView(child);
        } else {
            container.addView(child);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (container == null) {
            super.addView(child, params);
        } else {
            container.addView(child, params);
        }
    }


    /**
     * Builds a full-width vertical layout with 4dp padding. It is added while container is still
     * null so it lands in the ScrollView, and container is assigned only after that.
     */
    void initLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        LinearLayout layout = new LinearLayout(getContext());
        int px = (int) (getResources().getDisplayMetrics().density * 4);
        layout.setPadding(px, px, px, px);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, params);

        container = layout;
    }

    /**
     * Scans children in order and keeps the one with the largest visible height. On ties the
     * earlier child is kept, and null is returned when no child is visible.
     */
    public View getPrimaryView() {
        View primaryView = null;
        int primaryHeight = 0;
        int count = container.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = container.getChildAt(i);
            int height = visibleHeight(v);
            if (height > primaryHeight) {
                primaryView = v;
                primaryHeight = height;
            }
        }
        return primaryView;
    }

    /**
     * Moves child coordinates into the viewport by subtracting the scroll offset and the inner
     * layout's top. For example, with scrollY 300, container top 0, viewport height 800, and child
     * top 200 and bottom 700: the top becomes -100 and is clamped to 0, the bottom becomes 400, so
     * 400px are visible.
     */
    private int visibleHeight(View v) {
        int scrollY = getScrollY() + container.getTop();
        int containerBottom = getHeight();
        int viewTop = v.getTop();
        int viewBottom = v.getBottom() - scrollY;
        boolean hasVisibleArea = viewBottom > 0 && viewTop - scrollY < containerBottom;
        if (hasVisibleArea) {
            int topCrop = Math.max(viewTop - scrollY, 0);
            return Math.min(viewBottom, containerBottom) - topCrop;
        }
        return 0;
    }

    /**
     * Shows a card directly without animation. A view that already has a parent is only made
     * visible, not moved.
     */
    public void addCard(View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() == null) {
            container.addView(view);
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (primaryViewListener == null) {
            return;
        }
        // Keep the current primary view while it fills more than half of the viewport
        if (primaryView != null && visibleHeight(primaryView) > getHeight() / 2) {
            return;
        }
        // Reached when there is no primary view yet or it fills half the viewport or less. The
        // listener fires only when the largest child actually changes.
        View newPrimary = getPrimaryView();
        if (newPrimary != primaryView) {
            primaryView = newPrimary;
            primaryViewListener.accept(newPrimary);
        }
    }

    /**
     * Suppressed during transitions so the ScrollView does not jump to the focused child while the
     * scroll transition runs.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (!animating) {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Reports false and does not scroll while animating.
        return animating ? false : super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }

    public void setHasPadding(boolean hasPadding) {
        if (hasPadding) {
            // Uses the same 4dp padding as initLayout.
            int px = (int) (getResources().getDisplayMetrics().density * 4);
            container.setPadding(px, px, px, px);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The listener is called only from onScrollChanged, so nothing is reported until the first
     * scroll.
     */
    public void setOnPrimaryViewChangedListener(ViewConsumer viewConsumer) {
        primaryViewListener = viewConsumer;
    }
}
