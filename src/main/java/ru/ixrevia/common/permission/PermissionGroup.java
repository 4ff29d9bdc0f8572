/*
 * A list of Permissions that are requested together and that report back through the
 * PermissionListener interface. Adding a member registers the group as its listener, so finish on
 * a member removes it from the group. The group counts as done when it is empty. requestAll splits
 * members into those needing a rationale and those requested directly. onRequestResult maps system
 * results back to members by name and calls the group callback once no members remain.
 */
package ru.ixrevia.common.permission;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionGroup extends ArrayList<Permission>
implements PermissionSource, PermissionListener {
	/**
	 * Members that reported onAttached; finished members are removed from it as well.
	 */
	List<Permission> observed;
	int requestCode;
	int theme;
	RationaleDialog groupRationale;
	private Callback groupCallback;

	public PermissionGroup(final Permission... perms) {
		super();
		for (Permission p : perms) {
			this.add(p);
		}
	}

	private String[] permissionNames() {
		String[] child = new String[this.size()];
		for (int i = 0; i < this.size(); i++) {
			Permission p = this.get(i);
			child[i] = p.permissionName;
		}
		return child;
	}

	public PermissionGroup() {
		super();
	}

	@Override
	public void onFinished(final Permission p, final boolean cancelled) {
		this.remove(p);
		if (observed != null) {
			observed.remove(p);
		}
	}

	@Override
	public void onAttached(final Permission p) {
		if (this.observed == null) {
			this.observed = new ArrayList<>();
		}
		if (!this.observed.contains(p)) {
			this.observed.add(p);
		}
	}

	@Override
	public void add(final int index, final Permission p) {
		p.addListener(this);
		super.add(index, p);
	}

	public void addPermission(final PermissionSource perm) {
		if (perm instanceof Permission) {
			this.add((Permission) perm);
		} else if (perm instanceof PermissionGroup) {
			this.addGroup((PermissionGroup) perm);
		}
	}

	@Override
	public boolean add(final Permission p) {
		p.addListener(this);
		return super.add(p);
	}

	/**
	 * Calls super.add directly, registering the listener itself rather than going through the
	 * overridden add.
	 */
	public boolean addGroup(final PermissionGroup group) {
		for (Permission p : group) {
			p.addListener(this);
			super.add(p);
		}
		return true;
	}

	public PermissionGroup requestAll(final Activity activity, final int requestCode,
	                                       final int theme) {
		this.theme = theme;
		this.requestCode = requestCode;
		// Iterates a copy because finish(true) triggers onFinished, which removes the member from
		// this group while the loop runs.
		final ArrayList<Permission> checked = new ArrayList<Permission>(this);
		for (int i = 0; i < checked.size(); i++) {
			Permission p = checked.get(i);
			if (p.hasPermission(activity)) {
				p.finish(true);
				checked.remove(p);
				i--;
			}
		}
		// A request code of 0 is treated like having nothing to request: only the callback runs.
		if (checked.size() == 0 || requestCode == 0) {
			if (groupCallback != null) {
				groupCallback.onComplete();
			}
		}
		else {
			PermissionGroup toRequest = new PermissionGroup();
			PermissionGroup withRationale = new PermissionGroup();
			// Loops over this group, which by now holds only members not already held.
			for (final Permission p : this) {
				if (p.shouldShowRationale(activity)) {
					withRationale.add(p);
				} else {
					toRequest.add(p);
				}
			}
			if (toRequest.size() > 0) {
				for (Permission p : toRequest) {
					p.recordAttempt();
				}
				// permissionNames() lists every remaining member, including those also routed to
				// the rationale dialog below.
				ActivityCompat.requestPermissions(activity,
						permissionNames(), requestCode);
			}
			if (withRationale.size() > 0) {
				withRationale.showRationale(activity, requestCode, theme);
			}
		}
		return this;
	}

	/**
	 * With a group rationale, one dialog leads to a direct request for every member. Without one,
	 * each member runs its own request flow.
	 */
	public void showRationale(Activity activity, int requestCode, int theme) {
		if (this.groupRationale != null) {
			this.groupRationale.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
					requestDirectly(activity, requestCode);
				}
			}).show(activity, theme);
		} else {
			for (Permission p : this) {
				p.request(activity, requestCode, theme);
			}
		}
	}

	public int getRequestCode() {
		return requestCode;
	}

	public Permission findPermission(final String name) {
		for (Permission p : this) {
			if (p.permissionName.equals(name)) { return p; }
		}
		return null;
	}

	public void onRequestResult(final Activity activity, final int retryCode, final String[] permissions,
	                            final int[] grantResults) {
		// permissions and grantResults are matched by index; names that belong to no member are
		// skipped.
		for (int i = 0; i < grantResults.length; i++) {
			final Permission p = findPermission(permissions[i]);
			if (p == null) continue;
			// A nonzero result calls onGranted and may re-request with retryCode; a zero result
			// finishes the member, removing it from the group.
			if (grantResults[i] != 0) {
				p.onGranted(activity);
				if (p.isDone() && p.canRetry()) {
					p.request(activity, retryCode, theme);
				}
			} else {
				p.finish(false);
			}
		}
		if (this.groupCallback != null) {
			// The callback fires only once every member has finished and left the group.
			if (this.size() == 0) {
				this.groupCallback.onComplete();
			}
		}
	}

	public void requestDirectly(final Activity activity, final int requestCode) {
		for (Permission p : this) {
			p.requestDirectly(activity, requestCode);
		}
	}
}
