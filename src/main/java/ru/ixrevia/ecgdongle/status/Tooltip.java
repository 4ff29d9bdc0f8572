/*
 * Lazily inflated tooltip bubble placed in a ConstraintLayout parent next to an anchor view, with
 * a message, an OK button and an optional "don't show again" checkbox. The views are looked up on
 * inflation, and the setters call ensureInflated first. show applies a TooltipParams (message,
 * color, OK background, checkbox visibility), then showAnchoredTo positions the bubble and
 * rebuilds its arrow background. dismiss hides the bubble and tells the DismissListener which
 * params were closed and whether the box was ticked.
 */
package ru.ixrevia.ecgdongle.status;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.ixrevia.ecgdongle.view.LazyInflater;
import ru.ixrevia.ecgdongle.view.MaxHeightScrollView;
import ru.ixrevia.ecgdongle.view.TooltipArrowDrawable;
import ru.ixrevia.petnet.R;

public class Tooltip
extends LazyInflater
{
	/**
	 * Cast to int and passed to each arrow drawable as its size.
	 */
	float arrowSize;
	/**
	 * Holds the last value given to setArrowOffset, which show fills with a resolved text color,
	 * and feeds it to each new arrow drawable.
	 */
	int arrowOffset;

	DismissListener listener;

	private ConstraintLayout rootLayout;
	private MaxHeightScrollView messageHolder;
	private TextView messageView;
	private Button okButton;
	private CheckBox dontShowAgainBox;
	private TooltipParams currentParams;
	private TooltipArrowDrawable arrowDrawable;

	public Tooltip(ViewGroup parent) {
		super(parent, R.layout.v_tooltip_view);
	}

	public void dismiss() {
		// Before inflation there is nothing to hide and the listener is not called; currentParams
		// is null if show was never called.
		if (rootLayout != null) {
			rootLayout.setVisibility(View.GONE);
			if (listener != null)
				listener.onClosed(currentParams, dontShowAgainBox.isChecked());
		}
	}

	public int getVisibility() {
		return rootLayout == null ? View.GONE : rootLayout.getVisibility();
	}

	/* user events */
	public void onOkClicked(View v) {
		if (v.getId() == R.id.tooltipOkButton) {
			dismiss();
		}
	}

	/**
	 * Set tooltip background colors; a zero inactive color uses the single-color form.
	 */
	public void applyBackground(@ColorInt int colorActive, @ColorInt int colorInactive) {
		ensureInflated();
		// A zero inactive color selects the context-based single-color drawable. inflate() relies
		// on this by passing (0, 0).
		if (colorInactive == 0) {
			arrowDrawable = new TooltipArrowDrawable(rootLayout.getContext(), colorActive);
			rootLayout.setBackground(arrowDrawable);
		} else {
			arrowDrawable = new TooltipArrowDrawable(colorActive, colorInactive);
			rootLayout.setBackground(arrowDrawable);
		}
	}

	public void setArrowOffset(@ColorInt int offset) {
		ensureInflated();
		arrowOffset = offset;
		// The value goes to the current drawable as a color and is also kept for applyArrow, which
		// builds a new drawable from it.
		arrowDrawable.setColor(arrowOffset);
	}

	public void setOkBackground(@DrawableRes int res) {
		ensureInflated();
		okButton.setBackgroundResource(res);
	}

	public void applyArrow(int[] arrowOffsets, boolean below) {
		ensureInflated();
		// Replaces the background drawable, so a value set on the previous drawable carries over
		// only through arrowOffset.
		arrowDrawable = new TooltipArrowDrawable(
				rootLayout.getContext(),
				arrowOffset,
				(int)arrowSize, arrowOffsets, below);
		rootLayout.setBackground(arrowDrawable);
	}

	public void setDontShowAgainVisible(final boolean visible) {
		ensureInflated();
		// Reset on each call so an earlier tick is not reported for a new tooltip.
		dontShowAgainBox.setChecked(false);
		dontShowAgainBox.setVisibility(visible? View.VISIBLE : View.GONE);
		ConstraintLayout.LayoutParams okButtonLayoutParams =
				(ConstraintLayout.LayoutParams) okButton.getLayoutParams();
		ConstraintLayout.LayoutParams messageScrollLayoutParams =
				(ConstraintLayout.LayoutParams) messageHolder.getLayoutParams();
		// Visible: the OK button is vertically aligned with the checkbox row, and the message ends
		// above the checkbox. Hidden: the OK button sits below the message at the parent's bottom,
		// and the message ends above the button.
		if (visible) {
			okButtonLayoutParams.bottomToBottom = dontShowAgainBox.getId();
			okButtonLayoutParams.topToTop = dontShowAgainBox.getId();
			okButtonLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
			messageScrollLayoutParams.bottomToTop = dontShowAgainBox.getId();
		} else {
			okButtonLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
			okButtonLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
			okButtonLayoutParams.topToBottom = messageHolder.getId();
			messageScrollLayoutParams.bottomToTop = okButton.getId();
		}
	}

	public void setMessage(@StringRes int rId) {
		ensureInflated();
		messageView.setText(rId);
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}

	public void show(View anchor, TooltipParams params) {
		ensureInflated();
		Resources r = rootLayout.getResources();

		/* update tooltip's colors & properties */
		setMessage(params.messageRes);
		setArrowOffset(r.getColor(params.textColorRes));
		setOkBackground(params.okBackgroundRes);
		setDontShowAgainVisible(params.showDontAskAgain);

		/* show tooltip info anchor view */
		showAnchoredTo(anchor, params.arrowBelow);
		// Stored after positioning so dismiss reports these params.
		currentParams = params;
	}

	public void showAnchoredTo(View anchor, boolean arrowBelow) {
		ensureInflated();
		int[] coords = new int[2];
		anchor.getLocationOnScreen(coords);
		// For example, an anchor at screen x 300 that is 100 px wide gives centerX 350; with the
		// parent at screen x 50, the arrow lands at x 300 inside the parent.
		final int centerX = coords[0] + (anchor.getRight() - anchor.getLeft()) / 2;
		final int belowY = coords[1];

		// calculate arrow position and size relative to the parent view
		ViewParent parent = rootLayout.getParent();
		int parentHeight = 0;

		if (parent instanceof View) { // must be
			View parentView = (View)parent;
			// Reuses coords, so if the parent is not a View they still hold the anchor's position
			// and the arrow falls at half the anchor width.
			parentView.getLocationOnScreen(coords);
			parentHeight = parentView.getHeight();
		}

		final int x = centerX - coords[0];
		applyArrow(new int[] {x}, arrowBelow);

		/* move root to the calculated position */
		ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
		if (p != null) {
			// A quarter of the arrow height. With an arrow 40 px high and an anchor 120 px high,
			// the margin is 110 px, so the bubble starts 10 px above the anchor's bottom edge.
			final int magicOffset = arrowDrawable.getArrowHeight() / 4;
			if (arrowBelow) {
				// When arrowBelow is true, the top is pinned to the anchor's top and pushed down
				// by nearly the anchor height, placing the bubble under the anchor. Otherwise the
				// bottom is pinned to the anchor's bottom and raised, placing it above.
				p.topMargin = anchor.getHeight() - magicOffset;
				p.bottomMargin = 0;
				p.topToTop = anchor.getId();
				p.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
			} else {
				p.topMargin = 0;
				p.bottomMargin = anchor.getHeight() - magicOffset;
				p.topToTop = ConstraintLayout.LayoutParams.UNSET;
				p.bottomToBottom = anchor.getId();
			}
		}

		rootLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void inflate()
	{
		super.inflate();

		rootLayout = (ConstraintLayout) view;
		messageView = rootLayout.findViewById(R.id.tooltipMessageView);
		okButton = rootLayout.findViewById(R.id.tooltipOkButton);
		dontShowAgainBox = rootLayout.findViewById(R.id.dontShowAgainCheckbox);
		messageHolder = rootLayout.findViewById(R.id.messageHolderView);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			//noinspection deprecation
			dontShowAgainBox.setBackgroundResource(R.drawable.btn_tooltip);

		okButton.setOnClickListener(this::onOkClicked);
		// Caps the message area at a third of the screen height, for example 640 px on a 1920 px
		// screen, so longer text scrolls.
		messageHolder.setMaxHeight(rootLayout.getResources().getDisplayMetrics().heightPixels / 3);
		// 400 dp in pixels, for example 800 px at density 2.0.
		rootLayout.setMaxWidth((int)(400 * rootLayout.getResources().getDisplayMetrics().density));

		// Starts hidden until showAnchoredTo makes it visible.
		rootLayout.setVisibility(View.GONE);
		applyBackground(0, 0);
	}

	/**
	 * Receives the params of the closed tooltip and the checkbox state at the time of closing.
	 */
	public interface DismissListener {
		void onClosed(TooltipParams p, boolean dontShowAgain);
	}

	/**
	 * Resource ids and flags describing one tooltip, read by show.
	 */
	public static class TooltipParams {
		@IdRes final public int anchorId;
		@StringRes final public int messageRes;
		@ColorRes final public int textColorRes;
		@DrawableRes final public int okBackgroundRes;
		final public boolean showDontAskAgain;
		final public boolean arrowBelow;

		public TooltipParams(int anchorId, int message, int textColor, int okBtnBackground, boolean noAskAgain, boolean arrowBelow) {
			this.anchorId = anchorId;
			this.messageRes = message;
			this.textColorRes = textColor;
			this.okBackgroundRes = okBtnBackground;
			this.showDontAskAgain = noAskAgain;
			this.arrowBelow = arrowBelow;
		}
	}
}
