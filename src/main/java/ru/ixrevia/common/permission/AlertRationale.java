/*
 * A RationaleDialog built from two string resource ids. getMessage resolves the message text, and
 * show builds an AlertDialog with the title, the message and an OK button. The button is wired to
 * whatever listener setPositiveListener stored last.
 */
package ru.ixrevia.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertRationale implements RationaleDialog {
	private final int messageRes;
	private final int titleRes;
	/**
	 * Stays null until setPositiveListener is called; show passes it to the OK button as is.
	 */
	DialogInterface.OnClickListener listener;

	public AlertRationale(final int title, final int message) {
		super();
		this.titleRes = title;
		this.messageRes = message;
	}

	@Override
	public RationaleDialog setPositiveListener(final DialogInterface.OnClickListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public String getMessage(final Context ctx) {
		return ctx.getString(this.messageRes);
	}

	@Override
	public DialogInterface show(final Activity activity, final int theme) {
		// The dialog is rebuilt on every call, so a listener set after show only affects later
		// dialogs.
		return new AlertDialog.Builder(activity, theme).setTitle(this.titleRes).setMessage(this.messageRes)
				.setPositiveButton(android.R.string.ok, this.listener).show();
	}
}
