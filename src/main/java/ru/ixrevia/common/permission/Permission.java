/*
 * Tracks one runtime permission through an Android request. request skips work when the permission
 * is already held, or otherwise shows the rationale dialog or asks the system directly. Outcomes
 * fan out to registered PermissionListeners: onGranted calls their onAttached and finish calls
 * their onFinished, which is how a PermissionGroup follows its members. attempts and
 * lastRequestTime are updated on every system request and checked by canRetry.
 */
package ru.ixrevia.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permission implements PermissionSource {
	public final String permissionName;
	final String[] permissionNames;
	RationaleDialog rationale;
	private long lastRequestTime;
	private final List<PermissionListener> listeners = new ArrayList<PermissionListener>();
	private Runnable grantedTask;
	private Callback callback;
	private boolean granted = false;
	/**
	 * Starts at 0 and is decremented by each recordAttempt.
	 */
	private int attempts;

	public Permission(final String name) {
		this.permissionNames = new String[] { name };
		this.permissionName = name;
	}

	public Permission setRationale(final RationaleDialog rationale) {
		this.rationale = rationale;
		return this;
	}

	public void addListener(final PermissionListener listener) {
		listeners.add(listener);
	}

	public boolean canRetry() {
		// Needs more than 500 ms since the last system request and a positive attempt counter.
		return System.currentTimeMillis() - this.lastRequestTime > 500 && this.attempts > 0;
	}

	public Permission request(final Activity activity, final int code, final int theme) {
		// An already-held permission is finished with cancelled true, and null is returned instead
		// of this.
		if (hasPermission(activity)) {
			finish(true);
			return null;
		}
		if (shouldShowRationale(activity)) {
			showRationaleThenRequest(activity, code, theme);
		} else {
			requestDirectly(activity, code);
		}
		return this;
	}

	public void showRationaleThenRequest(final Activity activity, final int code, final int theme) {
		// Without a rationale dialog this falls back to a direct system request.
		if (this.rationale != null) {
			this.rationale.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The attempt is recorded only when the user presses the dialog's positive
					// button, just before the system request.
					recordAttempt();
					ActivityCompat.requestPermissions(activity, permissionNames, code);
					dialog.dismiss();
				}
			}).show(activity, theme);
		}
		else {
			requestDirectly(activity, code);
		}
	}

	public boolean hasPermission(final Activity act) {
		for (String p : this.permissionNames) {
			if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) { return false; }
		}
		return true;
	}

	public boolean isDone() {
		return this.granted;
	}

	/**
	 * Notifies listeners through onAttached, runs grantedTask if set, and shows the rationale
	 * message as a short Toast when a rationale exists.
	 */
	public void onGranted(final Context ctx) {
		for (PermissionListener l : this.listeners) {
			l.onAttached(this);
		}
		if (grantedTask != null) {
			grantedTask.run();
		}
		if (this.rationale != null) {
			Toast.makeText(ctx, this.rationale.getMessage(ctx), 0).show();
		}
	}

	/**
	 * Listeners run before the callback, so a group has already removed this permission when
	 * onComplete fires.
	 */
	public void finish(final boolean cancelled) {
		for (PermissionListener l : this.listeners) {
			l.onFinished(this, cancelled);
		}
		if (callback != null) {
			callback.onComplete();
		}
	}

	public void recordAttempt() {
		lastRequestTime = System.currentTimeMillis();
		attempts--;
	}

	public void requestDirectly(final Activity activity, final int code) {
		recordAttempt();
		ActivityCompat.requestPermissions(activity, permissionNames, code);
	}

	public Permission setCallback(final Callback callback) {
		this.callback = callback;
		return this;
	}

	public boolean shouldShowRationale(final Activity activity) {
		for (String p : this.permissionNames) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
				return true;
			}
		}
		return false;
	}
}
