/*
 * Static entry point that wraps a single Permission in a group, runs requestAll under a fresh
 * request code, and keeps groups with members left in a pending list. onResult routes a system
 * result to each pending group whose request code matches, and then drops that group from the
 * list.
 */
package ru.ixrevia.common.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
	private static final List<PermissionGroup> pendingGroups = new ArrayList<PermissionGroup>();
	/**
	 * Pre-incremented before use, so the first request code is 1001.
	 */
	private static int requestCounter = 1000;

	public static boolean request(final Activity act, final PermissionSource source, final int theme) {
		PermissionGroup requested;
		if (source instanceof PermissionGroup)
			requested = (PermissionGroup) source;
		else if (source instanceof Permission) {
			requested = new PermissionGroup((Permission) source);
		} else
			return false;
		PermissionGroup pending = requested.requestAll(act, ++requestCounter, theme);
		// true means nothing remained to request; false means a group is now pending, or the
		// source was neither a Permission nor a PermissionGroup.
		if (pending.size() == 0) return true;
		else pendingGroups.add(pending);
		return false;
	}

	public static void onResult(final Activity act, final int hwCode, final String[] perms,
	                            final int[] result) {
		for (int i = 0; i < pendingGroups.size(); i++) {
			PermissionGroup pg = pendingGroups.get(i);
			int rc = pg.getRequestCode();
			if (rc == hwCode) {
				// The retry code passed on is always 1010, whatever the original code was.
				pg.onRequestResult(act, 1010, perms, result);
				pendingGroups.remove(i);
				// Steps back after removal so the next group, shifted into slot i, is not skipped.
				i--;
			}
		}
	}
}
