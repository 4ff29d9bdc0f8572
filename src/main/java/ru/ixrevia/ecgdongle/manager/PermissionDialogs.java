/*
 * Static helpers that build permission requests with an alert rationale and pass them to the
 * inherited PermissionManager.request, together with the app's dialog style. The boolean they
 * return is whatever request returns.
 */
package ru.ixrevia.ecgdongle.manager;

import android.Manifest;
import android.app.Activity;

import ru.ixrevia.common.permission.AlertRationale;
import ru.ixrevia.common.permission.Callback;
import ru.ixrevia.common.permission.Permission;
import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.common.permission.PermissionManager;
import ru.ixrevia.common.permission.PermissionSource;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.petnet.R;

public class PermissionDialogs extends PermissionManager {

    public static boolean showPermissionDialog(Activity activity, String permission) {
        return request(activity, buildPermissionRequest(permission, null), R.style.EcgDongle_AlertDialog);
    }

    public static boolean showStoragePermissionDialog(Activity activity) {
        // Adds the storage request to the group returned by PetNetConfig.getKnownDevices, then
        // requests the whole group in one call.
        PermissionGroup group = PetNetConfig.instance.getKnownDevices();
        group.addPermission(buildPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, null));
        return request(activity, group, R.style.EcgDongle_AlertDialog);
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is mapped; any other permission string throws a
     * RuntimeException, which showPermissionDialog passes on to its caller.
     */
    private static PermissionSource buildPermissionRequest(String permission, Callback callback) {
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return new Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .setRationale(new AlertRationale(R.string.permissionRequeired, R.string.writePermissionRequeired))
                        .setCallback(callback);
            default:
                throw new RuntimeException("not implementer for permission " + permission);
        }
    }

}
