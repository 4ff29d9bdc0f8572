package ru.ixrevia.ecgdongle;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

/**
 * The app as it starts on a phone that has the store installed: the store package is present
 * before the application's own onCreate looks for it, so the billing-gated parts of the start
 * (purchase manager, global messages) run. The store's billing service itself is not there.
 */
public class StoreInstalledApplication extends TheApplicationEcgDongle {
    @Override
    public void onCreate() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(getPackageManager()).installPackage(store);
        super.onCreate();
    }
}
