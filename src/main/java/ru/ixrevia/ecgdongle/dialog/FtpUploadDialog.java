/*
 * Dialog fragment that lets the user edit FTP settings and sends the result through a routable
 * message sender. newInstance stores the starting config and the sender in the arguments, and
 * onCreate reads them back. onCreateDialog builds a scrolling FtpSettingsView seeded with that
 * config, or with the edited one saved by onSaveInstanceState. The settings view reports validity
 * through onConfigValidated, which enables or disables OK. OK reads the config back from the view
 * and sends it.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import common.ui.dialog.BaseDialogFragment;

import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.ftp.FtpSettingsView;
import ru.ixrevia.petnet.R;

public class FtpUploadDialog extends BaseDialogFragment implements FtpSettingsView.Listener {

	private FtpConfig config;
	private FtpSettingsView configView;
	private AlertDialog dialog;
	private RoutableMessageIntentShooter<FtpConfig> sender;

	/**
	 * Reads the config at click time, so the sent values are whatever the view holds then.
	 */
	private void onPositiveClicked(DialogInterface dialog, int which) {
		FtpConfig config = configView.getConfig();
		sendConfig(config);
	}

	/**
	 * Silently drops the message when the fragment has no context or no sender came in the
	 * arguments.
	 */
	private void sendConfig(FtpConfig config) {
		Context ctx = getContext();
		if (ctx == null)
			return;
		if (sender == null)
			return;
		sender.sendMessage(ctx, config);
	}

	public static FtpUploadDialog newInstance(FragmentManager manager, FtpConfig config, RoutableMessageIntentShooter<FtpConfig> sender) {
		FtpUploadDialog f = new FtpUploadDialog();
		Bundle args = new Bundle();
		args.putParcelable("cfg", config);
		args.putParcelable("meSen", sender);
		f.setArguments(args);
		// Returns null when the fragment could not be shown, so callers must check the result.
		if (!f.tryShow(manager)) {
			return null;
		}
		return f;
	}

	@Override
	public void onConfigValidated(boolean b) {
		// Calls that arrive before onCreateDialog has stored the dialog are ignored.
		if (dialog != null)
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(b);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			config = args.getParcelable("cfg");
			sender = args.getParcelable("meSen");
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		FtpConfig config = this.config;
		// A config saved by onSaveInstanceState holds the user's edits and wins over the argument.
		// If reading it fails, the error is logged and reported, and the argument config is used.
		if (savedInstanceState != null && savedInstanceState.containsKey("cfg")) {
			try {
				config = savedInstanceState.getParcelable("cfg");
			} catch (Exception ex) {
				Log.e("fpdf", "onCreateDialog: ", ex);
				ru.ixrevia.common.CrashReporter.report(ex);
			}
		}
		FragmentActivity activity = requireActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		configView = FtpSettingsView.create(activity, this);
		configView.setConfig(config);
		ScrollView sv = new ScrollView(activity);
		sv.setFillViewport(false);
		sv.addView(configView.getRoot(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		builder.setView(sv)
				.setPositiveButton(android.R.string.ok,
						this::onPositiveClicked)
				.setNegativeButton(android.R.string.cancel, (dialog, which)->dialog.dismiss())
				.setTitle(R.string.uploadToFtpTitle);

		// The shown dialog is kept so onConfigValidated can reach its OK button.
		return dialog = builder.show();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (configView != null) {
			try {
				FtpConfig config = configView.getConfig();
				outState.putParcelable("cfg", config);
			} catch (Exception ex) {
				Log.e("fpdf", "onSaveInstanceState: ", ex);
				ru.ixrevia.common.CrashReporter.report(ex);
			}
		}
	}
}
