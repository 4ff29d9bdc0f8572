/*
 * A card that hosts the export form (an ExportController), a list of exported files and an FTP
 * upload panel. It switches between three display states as the controller reports an export
 * starting, progressing, saving and finishing. Messages given to deliver pass through a
 * RouteEndpoint that forwards them to whichever child panel owns the route tag. On save, its own
 * state and the children's state go into one nested Bundle under the key "ExportCard", and
 * restoreState reads them back from there.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.List;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.messagerouter.RouteEndpoint;
import ru.ixrevia.ecgdongle.messagerouter.RouteListener;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.model.PatientInfo;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.ecgdongle.view.ResearchConsumer;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.card.ProfileCallback;
import ru.ixrevia.ecgdongle.view.card.ProfileCard;
import ru.ixrevia.petnet.R;

public class ExportCard extends CardView implements View.OnClickListener, ResearchConsumer, StatefulView, 
		ExportController.ExportCallback, RouteListener, ProfileCard {

	protected final Button exportButton;
	protected final TextView statusText;
	protected final Button cancelButton;
	protected final ExportController panel;
	private final ExportedFileList exportResults;
	private final FtpUploadPanel ftpUpload;
	private final FragmentManagerProvider host;
	private final RouteEndpoint router;

	private enum ExportState {
		ShowForm,
		Exporting,
		Exported,
	}

	/**
	 * This is mirrored to the Bundle as an ordinal, so ShowForm must stay first because it is the
	 * value restored by default.
	 */
	private ExportState state = ExportState.ShowForm;

	public ExportCard(Context context, List<String> route, FragmentManagerProvider host) {
		super(context);
		this.host = host;
		setUseCompatPadding(true);
		setCardBackgroundColor(getResources().getColor(R.color.bgWhite));

		FrameLayout.inflate(getContext(), R.layout.c_export_to_file, this);
		exportButton = findViewById(R.id.doExportButton);
		statusText = findViewById(R.id.statusExporting);
		cancelButton = findViewById(R.id.cancelButton);
		// createPanel runs from this constructor, so an override must not depend on fields of the
		// subclass, which are not set yet.
		panel = createPanel(this, this);
		// The router is built before the child panels because each child is given
		// router.getRoute() to form its own route.
		router = new RouteEndpoint(route, getRouteTag(), this::routeToChildren);
		exportResults = new ExportedFileList(findViewById(R.id.exportResults), router.getRoute(), host);
		ftpUpload = new FtpUploadPanel(findViewById(R.id.ftpUploadLayout), router.getRoute(), host);

		exportButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setExportState(ExportState.ShowForm);
	}

	/**
	 * ShowForm shows the form and FTP panel, Exporting shows only the cancel button and progress
	 * text, and Exported shows only the export button. In the Exported state a click on that
	 * button brings the form back.
	 */
	private void setExportState(ExportState state) {
		this.state = state;
		switch (state) {
			case ShowForm:
				exportButton.setVisibility(View.VISIBLE);
				exportButton.setAlpha(1.0f);
				cancelButton.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				panel.applyVisibility(View.VISIBLE);
				ftpUpload.setVisibility(View.VISIBLE);
				ftpUpload.resetTarget();
				break;
			case Exporting:
				exportButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setAlpha(1.0f);
				statusText.setVisibility(View.VISIBLE);
				statusText.setAlpha(1.0f);
				panel.applyVisibility(View.GONE);
				ftpUpload.setVisibility(View.GONE);
				break;
			case Exported:
				exportButton.setVisibility(View.VISIBLE);
				exportButton.setAlpha(1.0f);
				cancelButton.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				panel.applyVisibility(View.GONE);
				ftpUpload.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	/**
	 * A message whose tag matches neither child is dropped.
	 */
	private void routeToChildren(RoutableMessage<? extends Parcelable> msg) {
		if (msg.matchesCurrentTag(ftpUpload.getRouteTag())) {
			ftpUpload.deliver(msg);
		} else if (msg.matchesCurrentTag(exportResults.getRouteTag())) {
			exportResults.deliver(msg);
		}
	}

	/**
	 * The patient fields and the controller's preferences go through one editor and are committed
	 * together by apply.
	 */
	private void saveProfile(PatientInfo patient) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		patient.writeTo(editor);
		panel.savePreferences(editor);
		editor.apply();
	}

	@Override
	public void onError(Exception e) {
		onSelectionChanged();
		setExportState(ExportState.ShowForm);
		Toast.makeText(getContext(), R.string.errorExpotring, Toast.LENGTH_LONG).show();
		Log.e("EcgDongle", e.getMessage(), e);
	}

	@Override
	public void onDone() {
		onSelectionChanged();
		setExportState(ExportState.ShowForm);
	}

	/**
	 * Any running transition on the parent is ended, then a new delayed one begins, so the
	 * visibility changes that callers make right after this call are animated. Below API 23 the
	 * androidx implementation is used, and the step is skipped when the card is not attached.
	 */
	@Override
	public void onSelectionChanged() {
		if (getParent() != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				androidx.transition.TransitionManager.endTransitions((ViewGroup) getParent());
				androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) getParent());
			} else {
				TransitionManager.endTransitions((ViewGroup) getParent());
				TransitionManager.beginDelayedTransition((ViewGroup) getParent());
			}
		}
	}

	@Override
	public void onProgress(float progress) {
		// The progress value is a fraction: 0.995 becomes 99.5 and rounds to 100, and 1.2 becomes
		// 120, which the next line caps at 100.
		int progressPercent = Math.round(progress * 100.0f);
		progressPercent = Math.min(100, progressPercent);
		statusText.setText(getResources().getString(R.string.exportingProgressPercent, progressPercent));
	}

	@Override
	public void onExportStarting(DongleExportFile exportingFile, PatientInfo patient) {
		onSelectionChanged();
		setExportState(ExportState.Exporting);
		// An earlier entry with the same path is removed, so a re-export never leaves the old file
		// listed next to the new one.
		exportResults.removeFile(exportingFile.getPath());
		saveProfile(patient);
	}

	@Override
	public void onFileSaved(DongleExportFile exported) {
		onSelectionChanged();
		setExportState(ExportState.Exported);
		// A null file means the save did not produce a file, so only an error toast is shown.
		if (exported != null) {
			exportResults.addFile(exported);
		} else {
			Toast.makeText(getContext(), R.string.errorExpotring, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Without the nested bundle nothing is restored and the card stays as the constructor left
		// it.
		Bundle state = savedInstanceState.getBundle("ExportCard");
		if (state == null) {
			return;
		}
		panel.restoreState(state);
		exportResults.restoreState(state);
		setExportState(ExportState.values()[state.getInt("state", 0)]);
		// The FTP panel is restored after the state change, so the resetTarget that ShowForm
		// triggers cannot undo it.
		ftpUpload.restoreState(state);
	}

	@Override
	public void loadProfile() {
		setProfile(PatientInfo.load(getContext()));
	}

	@Override
	public void onPageProgress(int current, int total) {
		// For example, page 3 of 5 shows a page counter, and 5 of 5 switches the text to the
		// saving message.
		if (current < total) {
			statusText.setText(getResources().getString(R.string.exportingProgress, current, total));
		} else {
			statusText.setText(R.string.saving);
		}
	}

	@Override
	public void onClick(View view) {
		// Export starts only while the form is visible. The active FTP config, possibly null, is
		// saved first and then handed to the controller. If the controller reports that nothing
		// was cancelled, the card returns to the form itself through onDone.
		int id = view.getId();
		if (id != R.id.cancelButton) {
			if (id == R.id.doExportButton) {
				if (panel.isFormVisible()) {
					FtpConfig config = ftpUpload.getActiveConfig();
					ftpUpload.savePreference();
					if (config != null) {
						config.save(getContext());
					}
					panel.export(config);
				} else {
					onSelectionChanged();
					setExportState(ExportState.ShowForm);
				}
			}
		} else if (!panel.cancelExport()) {
			onDone();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle state = new Bundle();
		panel.saveState(state);
		exportResults.saveState(state);
		ftpUpload.saveState(state);
		state.putInt("state", this.state.ordinal());
		outState.putBundle("ExportCard", state);
	}

	protected ExportController createPanel(ViewGroup host, ExportController.ExportCallback callback) {
		return new ExportController(host, callback);
	}

	@Override
	public void setProfile(PatientInfo profile) {
		panel.profileForm.setProfile(profile);
	}

	@Override
	public void setProfileCallback(ProfileCallback callback) {
		panel.setCardListener(callback);
	}

	@Override
	public void setResearch(Research research) {
		// The research must be a ResearchStorage, or this cast throws.
		this.research = (ResearchStorage) research;
		panel.setDongle(this.research);
	}

	@Override
	public void deliver(RoutableMessage<? extends Parcelable> msg) {
		router.deliver(msg);
	}

	@Override
	public String getRouteTag() {
		return "ExportCard";
	}

	/**
	 * Set by setResearch and passed to the controller.
	 */
	ResearchStorage research;
}
