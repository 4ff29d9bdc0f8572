/*
 * Runs the on-screen part of an ongoing ECG research. The constructor looks up the container's
 * views and wires their listeners. bindResearch then registers this object as the presenter's
 * observer and replays the current state, and later status changes and notifications update the
 * main button, duration label, progress indicator and cover. bindResearchData and
 * setResearchDataProcessor feed the cardiogram views, and alignSettingsButton and releaseViews
 * resume and pause their drawing. A long press opens a graphics dialog whose answer comes back
 * through the endpoint built by createMessageRouter, so that method must run first for the long
 * press to do anything.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.android.grafika.gles10.EglConfigInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.channel.ChannelState;
import app.channel.SessionState;
import app.research.device.ObservableResearch;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.buffer.StreamBuffer;
import ru.ixrevia.common.cardiogram.ActiveResearchJoinedViews;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.status.HeartRateView;
import ru.ixrevia.ecgdongle.status.Tooltip;
import ru.ixrevia.ecgdongle.util.animation.CombinedTransition;
import ru.ixrevia.ecgdongle.util.exception.UserReportResearchNotStartedException;
import android.animation.AnimatorListenerAdapter;
import ru.ixrevia.ecgdongle.view.DropDownPopup;
import ru.ixrevia.ecgdongle.view.DurationTextView;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.LazyContainerCardView;
import ru.ixrevia.ecgdongle.view.LazyContainerScrollView;
import ru.ixrevia.ecgdongle.view.ftp.CardiogramSettingsView;
import ru.ixrevia.ecgdongle.view.ftp.FilterSettingsView;
import ru.ixrevia.petnet.R;

public class OngoingResearchView implements ResearchObserver {
	/**
	 * Stays null until createMessageRouter runs; onSettingsLongClick only opens the graphics
	 * dialog when this is set, because the dialog's reply is routed to it.
	 */
	private RouteEndpoint routableMessageReceiver;
	/**
	 * Non-null only while the cover fade is running, which stops a second drawing-started callback
	 * from starting a duplicate animation.
	 */
	private ObjectAnimator coverFadeAnimator;
	/**
	 * Built on the constructing thread's looper; delayed hints and the cover fade are posted here
	 * so they run on that thread.
	 */
	protected final Handler handler = new Handler();
	/**
	 * Backs the dongle settings card shown by setSettingsVisible, while cardiogramSettingsStorage
	 * backs the settings popup.
	 */
	protected final FilterSettingsView cardiogramSettings = new FilterSettingsView();

	protected final DurationTextView durationLabel;
	protected final Button mainButton;
	protected final LazyContainerCardView dongleSettingsCard;
	protected final LazyContainerScrollView settingsScrollView;
	protected final ActiveResearchJoinedViews cardiogramViews;
	protected final View coverView;
	private final FragmentManagerProvider activityProvider;
	protected final View fullBackView;
	protected final Button sendErrorButton;
	protected final TextView previewLabel;
	protected final FloatingActionButton settingsButton;
	protected final HeartRateView fastAnalysisPanel;
	protected final ViewGroup container;
	protected final DropDownPopup settingsPopup;
	protected final CardiogramSettingsView cardiogramSettingsStorage;
	protected final ViewGroup subheader;
	protected final View progressView;
	protected final int actionBarHeight;
	protected final OngoingResearchModel model;
	protected final Tooltip graphicsController;
	
	/**
	 * Last translationY given to the settings button, in pixels, set by the large and small offset
	 * methods.
	 */
	protected int settingsOffset = 0;

	private final HeartRateView.HeartRateListener heartRateListener = new HeartRateView.HeartRateListener() {
		@Override
		public void onWarningHidden() {
			setSettingsOffsetSmall();
		}

		@Override
		public void onWarningShown() {
			// Pushes the button down only when its left edge falls left of the panel's right edge,
			// meaning the warning would overlap it.
			if (settingsButton.getLeft() < fastAnalysisPanel.getRightEdge()) {
				setSettingsOffsetLarge();
			}
			
			// When there are no results yet, the warning's hint is shown at once, as if the user
			// had tapped it.
			if (!model.getResultsHolder().hasResults()) {
				onWarningClicked();
			}
		}

		@Override
		public void onWarningClicked() {
			if (model.getResultsHolder().hasResults()) {
				model.showHintIfNeeded(3);
			} else {
				model.showHintIfNeeded(4);
			}
		}
	};

	public OngoingResearchView(ViewGroup containerView, OngoingResearchModel model, Activity activity,
			final FragmentManagerProvider activityProvider) {
		this.container = containerView;
		this.model = model;
		this.activityProvider = activityProvider;
		ActionBar actionBar;
		// Without an AppCompat activity or its support action bar, the height stays 0, and
		// onSettingsClick then adds nothing for it.
		if ((activity instanceof AppCompatActivity) && ((actionBar = ((AppCompatActivity) activity).getSupportActionBar()) != null)) {
			actionBarHeight = actionBar.getHeight();
		} else {
			actionBarHeight = 0;
		}
		mainButton = containerView.findViewById(R.id.mainBtn);
		cardiogramViews = containerView.findViewById(R.id.cardiograms);
		durationLabel = containerView.findViewById(R.id.statusLabel);
		settingsButton = containerView.findViewById(R.id.settingsFloatingButton);
		sendErrorButton = containerView.findViewById(R.id.sendErrorButton);
		progressView = containerView.findViewById(R.id.progress);
		subheader = containerView.findViewById(R.id.subheader);
		previewLabel = containerView.findViewById(R.id.previewLabel);
		coverView = containerView.findViewById(R.id.coverView);
		fullBackView = containerView.findViewById(R.id.fullBackView);
		dongleSettingsCard = containerView.findViewById(R.id.dongleSettingsCard);
		// The panel shares the model's results holder, so the warning callbacks and hint selection
		// below read the same results.
		fastAnalysisPanel = new HeartRateView(containerView.findViewById(R.id.fastAnalysisView), model.getResultsHolder());
		graphicsController = new Tooltip(containerView);

		mainButton.setOnClickListener((view) -> model.onRecordButtonClicked());
		settingsButton.setOnClickListener((view) -> onSettingsClick(view));
		settingsButton.setOnLongClickListener((x) -> onSettingsLongClick(x));

		settingsScrollView = new LazyContainerScrollView(containerView.getContext());
		settingsScrollView.setLayoutId(R.layout.v_cardiogram_settings);

		// The popup's settings view is built from the model's stored or newly created settings,
		// and the cardiogram views read from the same storage.
		cardiogramSettingsStorage = new CardiogramSettingsView(model
				.getOrCreateSettings(containerView.getContext()));
		
		settingsPopup = new DropDownPopup(containerView.getContext());
		settingsPopup.setContentView(settingsScrollView);

		cardiogramViews.setCardiogramSettingsStorage(
				cardiogramSettingsStorage, false);
		cardiogramSettingsStorage.setFeaturesListener((x) -> onSaveAllowedChanged(x));
		graphicsController.setListener((x, y) -> model.onHintDismissed(x, y));
		fastAnalysisPanel.setListener(heartRateListener);
		fullBackView.setOnClickListener((x) -> onBackViewClick(x));
		cardiogramSettings.setModel((x) -> model.setFilter(x));
		
		settingsButton.setRippleColor(containerView.getResources().getColor(R.color.accentColor900));
		// Measuring with unspecified specs gives the button's natural height before layout has
		// run, so the margin below can be computed now.
		settingsButton.measure(0, 0);

		int height = settingsButton.getMeasuredHeight();

		ViewGroup.MarginLayoutParams layoutParams =
				(ViewGroup.MarginLayoutParams) settingsButton.getLayoutParams();
		
		// A negative bottom margin of half the height lets the button hang half outside its edge;
		// a 112 px button gets a margin of -56.
		layoutParams.bottomMargin = -height / 2;

		if (PetNetConfig.instance.isPreviewBuild()) {
			previewLabel.setVisibility(View.VISIBLE);
		}

		// Hint 5 is anchored to the preview label in showTooltip; the 500 ms delay gives the
		// layout time to settle first.
		handler.postDelayed(() -> model.showHintIfNeeded(5), 500);
		cardiogramViews.setOnDrawingStartedCallback(() -> scheduleFadeOutCover());
		// The cover hides the cardiograms until the views report that drawing has started, and
		// fadeOutCover then removes it.
		coverView.setVisibility(View.VISIBLE);
	}


	private void showStartSaving() {
		// The transition targets only the duration label and excludes its parent, so only the
		// label's change is animated.
		Transition transition = new CombinedTransition()
				.setStartDelay(0)
				.addTarget(durationLabel)
				.removeTarget(((ViewGroup) durationLabel.getParent()));

		// The transition has to begin before the reset so that it captures the label's old state
		// and animates to the new one.
		TransitionManager.beginDelayedTransition(
				((ViewGroup) durationLabel.getParent()), transition);

		durationLabel.reset();

		mainButton.setText(R.string.startSaving);
		mainButton.setEnabled(true);
	}

	private void onSettingsClick(View view) {
		// Returns early right after a dismissal so a tap arriving just after the popup closed does
		// not reopen it at once.
		if (settingsPopup.wasRecentlyDismissed()) {
			return;
		}

		if (settingsPopup.isShowing()) {
			settingsPopup.dismiss();
		} else {
			// inflateIfEmpty reports true only on the first inflation, so the storage binds to the
			// new views only once.
			if (settingsScrollView.inflateIfEmpty()) {
				cardiogramSettingsStorage.bindViews(settingsScrollView);
			}

			settingsScrollView.setVisibility(View.VISIBLE);

			settingsPopup.getContentView().measure(0, 0);

			int settingsContentHeight = settingsPopup.getContentView().getMeasuredHeight();
			// Placement depends on the room available. Content taller than the whole container is
			// shifted up by the button's bottom plus the action bar height. If content plus the
			// button's bottom exceeds the container, for example 800 + 300 > 1000, it is shifted
			// up by the bottom only. Otherwise it is shifted up by half the gap between the
			// button's height and the mini FAB size: 56 px against 40 px gives 8 px.
			if (container.getHeight() < settingsContentHeight) {
				settingsPopup.showAsDropDown(view, 0, -settingsButton.getBottom() - actionBarHeight);
			} else if (container.getHeight() < settingsContentHeight + settingsButton.getBottom()) {
				settingsPopup.showAsDropDown(view, 0, -settingsButton.getBottom());
			} else {
				Resources resources = view.getResources();

				int size = resources.getDimensionPixelSize(R.dimen.design_fab_size_mini);
				int fabVisibleHeight = settingsButton.getHeight();
				int shift = (fabVisibleHeight - size) / 2;

				settingsPopup.showAsDropDown(view, 0, -(shift));
			}
		}
	}

	private boolean onSettingsLongClick(View view) {
		EglConfigInfo currentGlConfig = cardiogramViews.getEglConfig();
		EglConfigInfo[] configs = cardiogramViews.getEglConfigs();
		int lod = cardiogramViews.getLod();

		// With no endpoint yet, the press is still consumed by returning true, but no dialog
		// opens.
		if (routableMessageReceiver != null) {
			GraphicsSettingsDialogFragment.newInstance(activityProvider.getFragmentManager(),
					currentGlConfig, configs, lod,
					new RoutableMessageIntentShooter<>(MainActivityEcgStick.class,
					routableMessageReceiver.getRoute()));
		}

		return true;
	}

	private void onSaveAllowedChanged(boolean allowed) {
		model.setExpectingData(allowed);
		// While saving is allowed, the cardiogram settings controls are locked, and they unlock
		// when it is withdrawn.
		cardiogramSettingsStorage.setControlsEnabled(!allowed);
	}

	private void onSendErrorClick(View view) {
		PatientInfo patientInfo = PatientInfo.load(view.getContext());
		UserReportResearchNotStartedException exception = new UserReportResearchNotStartedException();
		// The report carries the stored patient info as JSON, and the button is hidden afterwards
		// so one showing sends one report.
		CrashReporter.reportWithLog(exception, patientInfo.toJson(), 500);
		sendErrorButton.setVisibility(View.GONE);
	}

	private void onGraphicsConfigSelected(RoutableMessage<? extends Parcelable> message) {
		// Routed messages with any other payload type are ignored.
		if (message.getPayload() instanceof GraphicsSettingsDialogFragment.SelectedConfig) {
			GraphicsSettingsDialogFragment.SelectedConfig payload = (GraphicsSettingsDialogFragment.SelectedConfig) message.getPayload();
			cardiogramViews.setGlConfig(payload, payload.save);
		}
	}

	private void setProgressVisible(boolean visible) {
		progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Settings controls stay disabled while the progress indicator is visible.
		cardiogramSettingsStorage.setControlsEnabled(!visible);
	}

	private void setSettingsOffsetLarge() {
		// 36 dp converted to pixels; at a density of 2.0 this is 72 px.
		settingsOffset = (int) (36 * container.getContext().getResources().getDisplayMetrics().density);
		settingsButton.setTranslationY(settingsOffset);
	}
	
	private void setSettingsOffsetSmall() {
		// 12 dp converted to pixels; at a density of 2.0 this is 24 px.
		settingsOffset = (int) (12 * container.getContext().getResources().getDisplayMetrics().density);
		settingsButton.setTranslationY(settingsOffset);
	}

	private void onBackViewClick(View view) {
		setSettingsVisible(false);
	}

	private void fadeOutCover() {
		if (coverFadeAnimator == null) {
			coverFadeAnimator =
					ObjectAnimator.ofFloat(coverView, "alpha", 1.0f, 0.0f);
			coverFadeAnimator.setDuration(200);
			coverFadeAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Clearing the field lets a later drawing-started callback fade a cover that
					// showCover has made visible again.
					coverFadeAnimator = null;
					coverView.setVisibility(View.GONE);

					// Animated layout changes are turned on for the container only after the cover
					// is gone.
					LayoutTransition layoutTransition = new LayoutTransition();
					layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
					container.setLayoutTransition(layoutTransition);
				}
			});
			coverFadeAnimator.start();
		}
	}

	private void scheduleFadeOutCover() {
		// Posting moves the fade onto the handler's thread whatever thread the drawing callback
		// arrives on.
		handler.post(() -> fadeOutCover());
	}

	private void showFinishing() {
		mainButton.setEnabled(false);
		mainButton.setText(R.string.finishing);
	}

	private void showEndIt() {
		mainButton.setText(R.string.endIt);
	}

	public void bindResearch(ResearchController currentResearch) {
		ResearchPresenter researchPresenter = currentResearch.getController();
		researchPresenter.addObserver(this);
		// Passing the current status as both old and new replays it, so the button and label match
		// the session's state at bind time.
		onStatusChanged(researchPresenter, researchPresenter.getStatus(),  researchPresenter.getStatus());
		cardiogramViews.setObservableResearchStatus(researchPresenter);
	}
	
	/**
	 * Pairs with alignSettingsButton: this pauses cardiogram drawing and closes the popup, and
	 * that method resumes drawing.
	 */
	public void releaseViews() {
		if (cardiogramViews != null) {
			cardiogramViews.onPause();
		}
		if (settingsPopup.isShowing()) {
			settingsPopup.dismiss();
		}
	}

	public void bindResearchData(ResearchPresenter currentResearch, StreamBuffer currentResearchProcessor) {
		// A null presenter or dongle only skips the settings binding; the data processor is still
		// handed to the cardiogram views.
		if (currentResearch != null) {
			ChannelState dongle = currentResearch.getDongle();
			if (dongle != null) {
				cardiogramSettingsStorage.updateSettings(dongle);
				cardiogramSettings.bind(dongle, currentResearch.getFilter());
			}
		}
		cardiogramViews.setDataProcessor(currentResearchProcessor);
	}

	public void alignSettingsButton() {		
		cardiogramViews.onResume();

		if (fastAnalysisPanel.isWarningVisible()) {
			// Align settings button.
			DisplayMetrics metrics = container.getResources().getDisplayMetrics();
			int leftEdge = fastAnalysisPanel.getRightEdge();
			// Uses the large offset when the warning's right edge reaches the strip the button
			// occupies at the screen's right; with a width of 1080 and a 112 px button, an edge of
			// 1000 passes the 968 limit.
			if (leftEdge >= metrics.widthPixels - settingsButton.getWidth()) {
				setSettingsOffsetLarge();
			} else {
				setSettingsOffsetSmall();
			}
		}
	}

	protected void onResearchSaving(ResearchController currentResearch) {
		durationLabel.startTimer(currentResearch);

		// Before the minimum duration is reached the button reads halt; the GotMinDuration
		// notification later switches it to the end text.
		if (currentResearch.getController().getMinDurationReached()) {
			mainButton.setText(R.string.endIt);
		} else {
			mainButton.setText(R.string.halt);
		}
		mainButton.setEnabled(true);
	}

	public void setResearchDataProcessor(StreamBuffer currentResearchProcessor) {
		cardiogramViews.setDataProcessor(currentResearchProcessor);
	}


	public RouteListener createMessageRouter(Route ownRoute) {
		// The endpoint is kept in a field, and its route is what the graphics dialog's intent
		// shooter sends the selection back to.
		return routableMessageReceiver = new RouteEndpoint(ownRoute.getRoute(), "OngoingResearchViewHolder",
				(x) -> onGraphicsConfigSelected(x));
	}

	public void setSettingsVisible(boolean visible) {
		if (visible) {
			// The card's views are bound once on first inflation, and the filter controls are
			// shown only while the model reports an active session.
			if (dongleSettingsCard.inflateIfEmpty()) {
				cardiogramSettings.bindViews(dongleSettingsCard);
			}

			cardiogramSettings.setFilterVisible(model.isSessionActive());
		} else {
			dongleSettingsCard.setVisibility(View.GONE);
		}
		// The full-screen back view is shown alongside the card, and tapping it hides both again
		// through onBackViewClick.
		fullBackView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHaltEnabled(boolean enabled) {
		mainButton.setEnabled(enabled);
	}

	public void showSendErrorButton() {
		sendErrorButton.setOnClickListener((view) -> onSendErrorClick(view));
		sendErrorButton.setVisibility(View.VISIBLE);
	}

	public void showTooltip(Tooltip.TooltipParams tooltipParams) {
		int anchorId = tooltipParams.anchorId;
		// Anchors 1 to 4 go on the main button and 5 on the preview label; any other id shows
		// nothing.
		switch (anchorId) {
		case 1:
		case 2:
		case 3:
		case 4:
			graphicsController.show(mainButton, tooltipParams);
			break;
		case 5:
			graphicsController.show(previewLabel, tooltipParams);
			break;
		}
	}

	public void applyTimeAnimations() {
		int serverOffset = PetNetConfig.instance.getMinDuration();

		// The label's animation durations are changed only when the configured minimum duration
		// differs from 30000.
		if (serverOffset != 30000) {
			durationLabel.setTimeAnimationDurations(serverOffset, 600000, 30000);
		}
	}

	public Context getViewContext() {
		return container.getContext();
	}

	public void showCover() {
		coverView.setVisibility(View.VISIBLE);
	}

	public boolean isSettingsVisible() {
		return dongleSettingsCard.getVisibility() == View.VISIBLE;
	}

	public boolean isGraphicsIdle() {
		return graphicsController.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onStatusChanged(ObservableResearch researchPresenter, SessionState oldStatus,
			SessionState newStatus) {
		// Saving reads the session from the model rather than from the presenter passed in, and
		// Finished brings the cover back.
		switch (newStatus) {
		case Showing:
			showStartSaving();
			break;
		case Saving:
			onResearchSaving(model.researchSession);
			break;
		case Finishing:
			showFinishing();
			break;
		case Finished:
			showCover();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNotification(ObservableResearch research, ResearchNotification notification) {
		switch (notification) {
		// Both delay notifications show the progress indicator, DataDelayFinished hides it, and
		// ResetResearch returns the button to its start-saving state.
		case ExpectPresentationDataDelay:
		case PresentationDataDelayStarted:
			setProgressVisible(true);
			break;
		case DataDelayFinished:
			setProgressVisible(false);
			break;
		case ResetResearch:
			showStartSaving();
			break;
		case GotMinDuration:
			showEndIt();
			break;
		default:
			break;
		}
	}

	/**
	 * The return value tells the caller whether a visible card was hidden.
	 */
	public boolean dismissSettingsCard() {
		if (dongleSettingsCard.getVisibility() == View.VISIBLE) {
			dongleSettingsCard.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	public void attachResearch(ResearchPresenter currentResearch) {
		currentResearch.removeObserver(this);
	}
}
