/*
 * Stand-in for com.github.tbruyelle:rxpermissions 0.10 (class com.tbruyelle.rxpermissions2.RxPermissions,
 * on the served rxjava2), which no registry serves. Only the members the app calls. Runtime
 * permissions are asked through a headless fragment added to the activity; each permission's
 * outcome comes back from onRequestPermissionsResult. Below Android 6 every permission is granted
 * at install time. Must be used from the main thread.
 */
package com.tbruyelle.rxpermissions2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

    static final String TAG = "RxPermissions";
    private static final int PERMISSIONS_REQUEST_CODE = 42;

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * For each upstream item, asks for all the permissions and emits one combined Permission.
     */
    public <T> ObservableTransformer<T, Permission> ensureEachCombined(final String... permissions) {
        // Only an upstream item starts a request here. RxPermissions also subscribes at once when
        // every permission already has a pending subject in the retained fragment, so an answer to
        // a request made before the activity was recreated still arrives. This stub does not do
        // that.
        return upstream -> upstream
                .flatMap(trigger -> requestEach(permissions))
                .buffer(permissions.length)
                .flatMap(outcomes -> outcomes.isEmpty()
                        ? Observable.<Permission>empty()
                        : Observable.just(new Permission(outcomes)));
    }

    private Observable<Permission> requestEach(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("RxPermissions.request requires at least one input permission");
        }
        final List<Observable<Permission>> outcomes = new ArrayList<>(permissions.length);
        final List<String> toRequest = new ArrayList<>();
        PermissionsFragment fragment = null;
        for (String permission : permissions) {
            if (isGranted(permission)) {
                outcomes.add(Observable.just(new Permission(permission, true, false)));
            } else if (isRevokedByPolicy(permission)) {
                outcomes.add(Observable.just(new Permission(permission, false, false)));
            } else {
                if (fragment == null) {
                    fragment = getFragment();
                }
                PublishSubject<Permission> subject = fragment.subjects.get(permission);
                if (subject == null) {
                    subject = PublishSubject.create();
                    fragment.subjects.put(permission, subject);
                    toRequest.add(permission);
                }
                outcomes.add(subject);
            }
        }
        if (!toRequest.isEmpty()) {
            fragment.ask(toRequest.toArray(new String[0]));
        }
        return Observable.concat(Observable.fromIterable(outcomes));
    }

    private boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isRevokedByPolicy(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.getPackageManager().isPermissionRevokedByPolicy(permission, activity.getPackageName());
    }

    private PermissionsFragment getFragment() {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /** Headless fragment that asks for permissions and receives the answers. */
    public static class PermissionsFragment extends Fragment {

        final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

        public PermissionsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @TargetApi(Build.VERSION_CODES.M)
        void ask(String[] permissions) {
            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode != PERMISSIONS_REQUEST_CODE) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                final PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) {
                    Log.e(TAG, "No subject for the requested permission " + permissions[i]);
                    continue;
                }
                final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted,
                        shouldShowRequestPermissionRationale(permissions[i])));
                subject.onComplete();
            }
        }
    }
}
