/*
 * A vertical layout with two header texts and a list whose rows come from a wrapped adapter that
 * adds an OK button as the last row. It starts collapsed: only foldedText shows, and a click
 * anywhere on the view calls fold(). fold() shows the list and unfoldedText and makes the view
 * unclickable. unfold(), called from unfoldedText or the OK button, hides them again, calls the
 * onUnfolded hook and restores the click listener. Both changes run as scene transitions rooted at
 * the grandparent, so the view must be attached with at least two ancestors.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rentavex.view.LinearLayoutList;
import ru.ixrevia.petnet.R;

public class FoldableLinearListView extends LinearLayout {
    protected boolean animateFolding = true;
    protected boolean animateUnfolding = true;

    Runnable foldRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows the expanded state. setClickable(false) keeps the listener but stops view
            // clicks while the list is shown.
            unfoldedText.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.VISIBLE);
            foldedText.setVisibility(View.GONE);
            setClickable(false);
        }
    };

    OnClickListener toggleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            fold();
        }
    };

    Runnable unfoldRunnable = new Runnable() {

        @Override
        public void run() {
            foldedText.setVisibility(View.VISIBLE);
            itemList.setVisibility(View.GONE);
            unfoldedText.setVisibility(View.GONE);
            // Subclasses react here after the collapsed state is laid out. setOnClickListener also
            // makes the view clickable again.
            onUnfolded();
            setOnClickListener(toggleListener);
        }
    };

    /**
     * Field initializers run after the superclass constructor returns, so getContext() is already
     * valid here.
     */
    protected final TextView foldedText = new TextView(getContext());
    protected final TextView unfoldedText = new TextView(getContext());
    protected final LinearLayoutList itemList = new LinearLayoutList(getContext());

    public FoldableLinearListView(Context context) {
        this(context, null);
    }

    /**
     * Empty hook for subclasses, called each time unfoldRunnable runs.
     */
    protected void onUnfolded() {

    }

    protected void unfold() {
        if (Build.VERSION.SDK_INT >= 21) {
            runTransition(unfoldRunnable);
        } else {
            // Below API 21 the androidx transition library is used with a plain AutoTransition.
            androidx.transition.TransitionSet changeBounds =
                    new androidx.transition.AutoTransition().setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER);

            androidx.transition.TransitionSet set =
                    new androidx.transition.TransitionSet().setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER).addTransition(changeBounds);

            // The scene root is the grandparent, so sibling views around this one also animate as
            // the height changes.
            androidx.transition.Scene scene = new androidx.transition.Scene((ViewGroup) getParent().getParent());
            scene.setEnterAction(unfoldRunnable);
            androidx.transition.TransitionManager.go(scene, set);
        }
    }

    void runTransition(Runnable runnable) {
        // The list gets its own bounds and fade animation with easing. The rest of the hierarchy
        // uses an AutoTransition that excludes the list and its children, so they are not animated
        // twice. Both run together.
        android.transition.TransitionSet inner = new android.transition.TransitionSet()
                .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN | Fade.OUT))
                .addTarget(itemList)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                ;
        android.transition.TransitionSet outerInner = new android.transition.AutoTransition();
        outerInner
                .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .excludeTarget(itemList, true)
                .excludeChildren(itemList, true)
                ;
        android.transition.TransitionSet changeBounds = new android.transition.TransitionSet();
        changeBounds
                .setOrdering(android.transition.TransitionSet.ORDERING_TOGETHER)
                .addTransition(inner)
                .addTransition(outerInner)
                ;

        // TransitionManager.go records the start state, runs the runnable as the scene's enter
        // action to change visibility, then animates to the new layout.
        Scene scene = new Scene((ViewGroup) getParent().getParent());
        scene.setEnterAction(runnable);
        TransitionManager.go(scene, changeBounds);
    }


    protected void fold() {
        if (Build.VERSION.SDK_INT >= 21) {
            runTransition(foldRunnable);
        } else {
            // The androidx path fades in the list and unfoldedText, and leaves them out of the
            // AutoTransition that animates the rest.
            androidx.transition.TransitionSet inner = new androidx.transition.TransitionSet()
                    .setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER)
                    .addTransition(new androidx.transition.Fade(androidx.transition.Fade.IN))
                    .addTarget(itemList)
                    .addTarget(unfoldedText)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    ;
            androidx.transition.TransitionSet outerInner = new androidx.transition.AutoTransition();
            outerInner
                    .setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER)
                    .excludeTarget(itemList, true)
                    .excludeChildren(itemList, true)
                    .excludeTarget(unfoldedText, true)
            ;
            androidx.transition.TransitionSet set =
                    new androidx.transition.TransitionSet()
                            .setOrdering(androidx.transition.TransitionSet.ORDERING_TOGETHER)
                            .addTransition(inner)
                            .addTransition(outerInner);
            androidx.transition.Scene scene = new androidx.transition.Scene((ViewGroup) getParent().getParent());
            scene.setEnterAction(foldRunnable);
            androidx.transition.TransitionManager.go(scene, set);
        }
    }


    public void setAdapter(LinearLayoutList.SpacingAdapter adapter) {
        // The caller's adapter is wrapped, so the list always has one more row than the adapter
        // reports.
        itemList.setAdapter(new FooterButtonAdapter(adapter));
    }


    public void setFoldedTextPadding(int l, int t, int r, int b) {
        foldedText.setPadding(l, t, r, b);
    }
    public void setUnfoldedTextPadding(int l, int t, int r, int b) {
        unfoldedText.setPadding(l, t, r, b);
    }

    public FoldableLinearListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldableLinearListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemList.setOrientation(VERTICAL);
        setOrientation(VERTICAL);

        // Starts collapsed: only foldedText is visible.
        itemList.setVisibility(GONE);
        unfoldedText.setVisibility(GONE);



        setOnClickListener(toggleListener);
        addView(foldedText);
        addView(unfoldedText);
        addView(itemList);
        // setTextAppearance(int) exists from API 23; older versions need the form that takes a
        // Context.
        if (Build.VERSION.SDK_INT < 23) {
            foldedText.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
            unfoldedText.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        } else {
            foldedText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            unfoldedText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        }

        unfoldedText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                unfold();
            }
        });
    }

    /**
     * Passes positions below the wrapped adapter's count through and adds one OK button at the
     * end. With 3 items, getCount is 4, positions 0–2 come from the wrapped adapter and position 3
     * is the button.
     */
    private class FooterButtonAdapter extends LinearLayoutList.SpacingAdapter implements OnClickListener {
        final LinearLayoutList.SpacingAdapter adapter;

        public FooterButtonAdapter(LinearLayoutList.SpacingAdapter wrappedAdapter) {
            adapter = wrappedAdapter;
        }

        @Override
        public boolean isSpacerAfter(int position) {
            // Every wrapped row gets a spacer after it; the button row does not.
            return position < adapter.getCount();
        }

        @Override
        public int getCount() {
            return 1 + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < adapter.getCount()) {
                return adapter.getItem(position);
            }
            // The button row has no data item.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < adapter.getCount()) {
                return adapter.getView(position, convertView, parent);
            } else {
                // A new button is built on every call; convertView is not reused for this row.
                Button button = new Button(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                // m is 16 dp in pixels. At density 2 it is 32 px, so margins are 8 px, minimum
                // height 96 px and minimum width 256 px.
                int m = (int) (16 * getContext().getResources().getDisplayMetrics().density);
                params.bottomMargin = m / 4;
                params.topMargin = m / 4;
                params.rightMargin = m / 4;
                params.leftMargin = m / 4;
                button.setMinHeight(m * 3);
                button.setGravity(Gravity.CENTER);
                button.setText(android.R.string.ok);
                button.setOnClickListener(this);
                button.setClickable(true);
                button.setMinimumWidth(8 * m);

                button.setLayoutParams(params);

                if (Build.VERSION.SDK_INT >= 21) {
                    // Removes the default press elevation animation that Button has from API 21.
                    button.setStateListAnimator(null);
                }


                button.setBackgroundResource(R.drawable.btn_white_accented);
                button.setTextColor(getResources().getColor(R.color.accentColor));
                return button;
            }
        }

        @Override
        public void onClick(View v) {
            unfold();
        }
    }
}
