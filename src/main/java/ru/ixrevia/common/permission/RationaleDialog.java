/*
 * Contract for rationale dialogs; setPositiveListener returns the dialog itself so that show can
 * be chained.
 */
package ru.ixrevia.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public interface RationaleDialog {
	RationaleDialog setPositiveListener(final DialogInterface.OnClickListener listener);

	String getMessage(Context ctx);

	DialogInterface show(final Activity activity, int theme);
}
