/*
 * Sets up the process at start-up. onCreate installs the error listener, keeps the application
 * context and analytics in static fields, looks for a store app to set isBillingAvailable, and
 * registers a ResearchFactory. It then sets up the database, time handling, notification channels,
 * location settings, old reports and preferences, and finally calls onAppStart on the shared
 * config. Graphics configs and shaders are preloaded on a background thread. The static getters
 * return null until onCreate has run.
 */
package ru.ixrevia.ecgdongle;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.grafika.gles10.ConfigCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.threetenabp.AndroidThreeTen;

import app.channel.ChannelState;
import app.util.ErrorReporter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.common.cardiogram.gl.program.ShaderSourceLoader;
import ru.ixrevia.common.database.DatabaseSession;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.ecgdongle.model.settings.ResearchStorage;
import ru.ixrevia.ecgdongle.notification.NotificationChannels;
import ru.ixrevia.ecgdongle.util.GlReportWriter;
import ru.ixrevia.ecgdongle.util.PreferenceMigrator;
import ru.ixrevia.transport.manager.location.DefaultWindow;
import ru.ixrevia.transport.manager.location.LocationHolder;

public class TheApplicationEcgDongle extends Application {

    /**
     * Starts true and is replaced in onCreate by the result of hasStoreInstalled; activities read
     * it directly or through isBillingEnabled.
     */
    public static boolean isBillingAvailable = true;
    private static FirebaseAnalytics analytics;
    private static volatile Context appContext;

    public static FirebaseAnalytics getAnalytics() {

        return analytics;
    }

    public static Context getAppContext() {

        return appContext;
    }

    public static boolean isBillingEnabled() {

        return isBillingAvailable;
    }

    /**
     * Scans installed packages, including ones flagged as uninstalled, for either store package
     * name and stops at the first match; false if neither is found.
     */
    public boolean hasStoreInstalled() {

        List<PackageInfo> packList = this.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        boolean result = false;
        for (PackageInfo packageInfo : packList) {

            if (packageInfo.packageName.equals("com.android.vending")) {

                result = true;
                break;
            }
            if (packageInfo.packageName.equals("com.google.market")) {

                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Installed first so errors reported through ErrorReporter during the rest of start-up
        // reach the crash reporter's listener.
        ErrorReporter.setErrorListener(CrashReporter.createErrorListener());

        appContext = this.getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this);

        isBillingAvailable = this.hasStoreInstalled();

        // Research creation ignores the channel count and builds ResearchStorage from the id
        // alone; parsing is left to the config's channel parser.
        ResearchFactory.setInstance(new ResearchFactory() {

            @Override
            public Research createResearch(int channels, int id) {

                return new ResearchStorage(id);
            }

            @Override
            public ChannelState parseResearch(JSONObject data) throws JSONException {

                return PetNetConfig.instance.getChannelParser().parse(data);
            }
        });

        DatabaseSession.getHelper(this.getApplicationContext()).initialize();

        AndroidThreeTen.init(this);

        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannels channels = new NotificationChannels(this);
            channels.createChannels();
        }

        // Preloading runs on its own thread so it does not block the main thread; nothing waits
        // for it to finish.
        new Thread() {

            @Override
            public void run() {

                ConfigCache.getInstance().cacheConfigs(true, false);
                ShaderSourceLoader.getInstance().preload(getApplicationContext());
            }
        }.start();

        LocationHolder.setLocationPermissions(true, false);

        DefaultWindow.init(this);

        GlReportWriter.deleteOldReports(this);

        PreferenceMigrator.migrate(this);

        // Runs last, after the database and the other singletons above are ready.
        PetNetConfig.instance.onAppStart();
    }
}
