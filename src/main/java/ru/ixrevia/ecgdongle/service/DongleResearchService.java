/*
 * Android service that owns one device session and at most one research job over it. startResearch
 * starts a job, replaces one that is ending, or keeps the current one, creating or swapping the
 * session as needed. Status and notification callbacks from the job and session then drive
 * teardown through finishJob, releaseSession and stopSelf. The running controller is also
 * published in a static field so PageNavigator can build its start page without binding.
 * updateForeground holds the foreground state with an ongoing notification, and the device-loss
 * and charger listeners are registered in startJob and removed when the job finishes.
 */
package ru.ixrevia.ecgdongle.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.channel.SessionState;
import app.dongle.DongleDevice;
import app.research.device.ControllerEvent;
import app.research.device.DeviceState;
import app.research.device.EventObserver;
import app.research.device.ObservableResearch;
import app.research.device.Persistable;
import app.research.device.ResearchNotification;
import app.research.device.ResearchObserver;
import app.research.device.StateObserver;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.research.ResearchPresenter;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.manager.ForegroundStateManager;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.model.ResearchSource;
import ru.ixrevia.ecgdongle.model.SessionListener;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.WeakList;
import ru.ixrevia.ecgdongle.model.wrapper.WrappedDevice;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.ecgdongle.notification2.OngoingNotification;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.demo.DemoDongle;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.DeviceListener;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

/**
 * Observes the job for status and notifications and the session controller for state and events,
 * and listens for charger changes.
 */
public class DongleResearchService extends Service implements ResearchObserver, StateObserver, EventObserver, BatteryChargingManager.PowerListener {
    /**
     * Static copy of the running controller read by getCurrentSession and getCurrentConfig; set in
     * startJob and onStartCommand, cleared in handleStatusChange and stopJob.
     */
    static ResearchController activeController;
    /**
     * Request given to the latest startJob call.
     */
    protected ScanRequest request;
    ResearchController controller;
    DeviceListener deviceSession;
    SessionListener jobListener;
    private OngoingNotification ongoingNotification;
    /**
     * Weakly held binders; cleared entries are purged before counting in updateForeground and
     * hasBinders.
     */
    private final WeakList<ResearchBinder> binders = new WeakList<>();
    /**
     * Registered for the job's device in startJob and removed in finishJob; only loss of the
     * current session's device triggers detach handling.
     */
    private final ru.ixrevia.transport.manager.device.DeviceListener deviceListener = new ru.ixrevia.transport.manager.device.DeviceListener() {
        @Override
        public void onDeviceLost(IDevice device, boolean flag) {
            DeviceListener link;
            // Only the read of deviceSession is under the service lock; the comparison and
            // handleDeviceDetached run outside it.
            synchronized (DongleResearchService.this) {
                link = DongleResearchService.this.deviceSession;
            }
            if (link != null && link.getDevice().equals(device)) {
                DongleResearchService.this.handleDeviceDetached();
            }
        }

        @Override
        public void onDeviceFound(IDevice device, boolean flag) {}
    };

    /**
     * Record of the published controller, or null when none is published.
     */
    public static Research getCurrentSession() {
        ResearchController controller = DongleResearchService.activeController;
        return controller == null ? null : controller.getRecord();
    }

    /**
     * Configuration of the published controller's service, or null without one.
     */
    public static StartScanningConfig getCurrentConfig() {
        ResearchController controller = DongleResearchService.activeController;
        return controller == null ? null : controller.getService().getConfig();
    }

    private boolean isForeground() {
        return isServiceInForeground(this, getClass());
    }

    /**
     * Scans running services for one whose class name matches and returns its foreground flag;
     * false when it is not listed. "activity" is the ActivityManager service name.
     */
    public static boolean isServiceInForeground(Context context, Class<? extends Service> serviceClass) {
        for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService("activity"))
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return info.foreground;
            }
        }
        return false;
    }

    /**
     * Connectable and usable devices get the device notification, marked demo for fake devices and
     * passed the current foreground state; any other device clears the service notification.
     */
    private void updateDeviceNotification(IDevice device) {
        if (device.isConnectable() && device.isUsable(getApplicationContext())) {
            NotificationController.getInstance(this).showDeviceNotification(device instanceof IFakeDevice, isForeground());
        } else {
            NotificationController.getInstance(this).clearService();
        }
    }

    /**
     * A null session is ignored and deviceSession keeps its old value; startJob checks
     * deviceSession afterwards.
     */
    void attachSession(DeviceListener session) {
        if (session != null) {
            deviceSession = session;
            session.getController().addStateObserver(this).addEventObserver(this);
        }
    }

    public DeviceListener createSession(IDevice device, Persistable options) {
        // Fake devices get a demo session instead of a real DongleDevice.
        if (device instanceof IFakeDevice) {
            return new DemoDongle(this, (IFakeDevice) device);
        }
        DongleDevice connection = new DongleDevice(this, device, options);
        return new WrappedDevice(connection);
    }

    /**
     * Stops observing and terminates the session controller before dropping it. The notification
     * clear and power listener removal run even with no session, so repeated calls only repeat
     * those two steps.
     */
    void releaseSession() {
        DeviceListener link = deviceSession;
        if (link != null) {
            link.getController().removeObserver(this);
            deviceSession.getController().terminate();
            deviceSession = null;
        }
        NotificationController.getInstance(this).clearService();
        BatteryChargingManager.getInstance().removeListener(this);
    }

    public ResearchSource getController() {
        return controller;
    }

    /**
     * Only Stopped matters: the session is released, foreground is recomputed without it, the
     * service stops itself and the device notification is refreshed for that device.
     */
    @Override
    public void onStateChanged(app.research.device.ResearchController connection, DeviceState oldState, DeviceState newState) {
        switch (newState) {
            case Stopped:
                {
                    releaseSession();
                    updateForeground();
                    stopSelf();
                    updateDeviceNotification(connection.getDevice());
                    connection.getStopReason().ordinal();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The job is cast to ResearchPresenter, so observed jobs must be of that type; the same holds
     * for onNotification.
     */
    @Override
    public void onStatusChanged(ObservableResearch job, SessionState oldStatus, SessionState newStatus) {
        handleStatusChange((ResearchPresenter) job, oldStatus, newStatus);
    }

    @Override
    public void onNotification(ObservableResearch job, ResearchNotification event) {
        handleJobEvent((ResearchPresenter) job, event);
    }

    // stays in the foreground while clients are bound, a job needs it or a real device is attached
    public void updateForeground() {
        // keepForeground is 1 when any binder is alive, when a controller reports Bluetooth
        // enabled, or when a session exists on a non-fake device. Example: no binders, no
        // controller and a fake-device session give 0. Once in the foreground, a notification
        // whose demo mode no longer matches the job is replaced and shown without calling
        // startForeground again.
        binders.purgeCleared();
        int keepForeground;
        if (binders.size() <= 0) {
            ResearchController controller = this.controller;
            if (controller == null || !controller.getController().isBluetoothEnabled(this)) {
                DeviceListener link = deviceSession;
                if (link == null || link.getDevice() instanceof IFakeDevice) {
                    keepForeground = 0;
                } else {
                    keepForeground = 1;
                }
            } else {
                keepForeground = 1;
            }
        } else {
            keepForeground = 1;
        }
        // Leaving the foreground removes and cancels the notification, tells
        // ForegroundStateManager, and nulls the field so the next start builds a new one.
        if (keepForeground == 0 && ongoingNotification != null) {
            stopForeground(true);
            ongoingNotification.cancel();
            ForegroundStateManager.get(this).onForegroundStopped();
            ongoingNotification = null;
        } else if (keepForeground != 0 && ongoingNotification == null) {
            ongoingNotification = new OngoingNotification(this, this.controller != null && this.controller.isFakeDevice());
            ForegroundStateManager.get(this).onForegroundStarted();
            startForeground(1, ongoingNotification.getNotification());
        } else if (keepForeground != 0 && this.controller != null && ongoingNotification.isDemoMode() != this.controller.isFakeDevice()) {
            (ongoingNotification = new OngoingNotification(this, this.controller.isFakeDevice())).show();
        }
    }

    /**
     * Purges cleared references first, so a collected binder is not counted.
     */
    public boolean hasBinders() {
        binders.purgeCleared();
        return binders.size() > 0;
    }

    /**
     * Duplicates are ignored, so each binder is notified once per job change.
     */
    public void addBinder(ResearchBinder binder) {
        if (!binders.contains(binder)) {
            binders.add(binder);
        }
    }

    /**
     * Each bind gets a new ResearchBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ResearchBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // jobListener must exist before any job starts, since startJob and finishJob call it
        // without a null check.
        jobListener = new ResearchStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Any start with an intent republishes this instance's controller in the static field, even
     * when it is null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            activeController = controller;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With a job running, the loss is sent to the job as DisconnectedBroadcast, which
     * handleJobEvent answers with a full teardown. With no job, the activity gets a USB detach
     * action and the service releases its session and stops; a failure to start the activity is
     * ignored so the cleanup still runs.
     */
    void handleDeviceDetached() {
        ResearchController controller = this.controller;
        if (controller != null) {
            controller.getController().sendNotification(ResearchNotification.DisconnectedBroadcast);
        } else {
            try {
                Intent intent = new Intent(this, MainActivityEcgStick.class);
                intent.setAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                // FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(268435456);
                startActivity(intent);
            } catch (Exception ignored) {}
            releaseSession();
            stopSelf();
        }
    }

    public void handleJobEvent(ResearchPresenter job, ResearchNotification event) {
        switch (event) {
            // A broadcast disconnect tears down fully: session released, foreground recomputed,
            // service stopped.
            case DisconnectedBroadcast:
                releaseSession();
                updateForeground();
                stopSelf();
                break;
            // Only the session is released; the service keeps running and the job fields are
            // untouched.
            case DongleStoppedScanning:
                releaseSession();
                break;
            default:
                break;
        }
    }

    public void handleStatusChange(ResearchPresenter job, SessionState oldStatus, SessionState newStatus) {
        switch (newStatus) {
            // Ending statuses: stop observing, finish the job, clear the static controller and
            // refresh the device notification.
            case Terminated:
            case Finished:
                job.removeObserver(this);
                finishJob();
                activeController = null;
                updateDeviceNotification(job.getScanner().getDevice());
                break;
            default:
                // Leaving a saving or finishing status for one that is neither of those nor ending
                // refreshes the device notification; other transitions do nothing.
                if (oldStatus.isSavingOrFinishing() && !newStatus.isSavingOrFinishing() && !newStatus.isEnding()) {
                    updateDeviceNotification(job.getScanner().getDevice());
                }
                break;
        }
    }

    public void removeBinder(ResearchBinder binder) {
        binders.remove(binder);
    }

    /**
     * The controller is cleared before updateForeground so the decision no longer counts the job,
     * and the device manager is unsuspended after startJob suspended it.
     */
    void finishJob() {
        jobListener.onSessionStopped(this.controller);
        this.controller = null;
        BatteryChargingManager.getInstance().removeListener(this);
        AppConfig config = PetNetConfig.instance;
        config.getDeviceManager().setSuspended(false);
        updateForeground();
        config.getDeviceManager().removeListener(deviceListener);
    }

    /**
     * Acts only on plug-in while a job runs: the navigator gets command 5 with the job's device
     * and shows the wait-for-USB page, then the job is told ChargerPluggedIn. startJob registers
     * this listener only for local devices.
     */
    @Override
    public void onPowerChanged(boolean pluggedIn) {
        if (pluggedIn) {
            ResearchController controller = this.controller;
            if (controller != null) {
                IDevice device = controller.getDevice().getController().getDevice();
                AppConfig config = PetNetConfig.instance;
                config.getNavigator().sendStickMessage(5, device);
                config.getNavigator().showPage(Page.waitForUsbPage());
                this.controller.getController().sendNotification(ResearchNotification.ChargerPluggedIn);
            }
        }
    }

    /**
     * Throws AlreadyDisconnectedException when the device is not usable, and starts a job when
     * none exists. An ending job is replaced if its device is still open, else
     * ShouldReconnectDeviceException is thrown. A job still Initialising more than 3000 ms after
     * its device stamp is stopped and a reconnect requested: a stamp of 10000 and a clock of 13500
     * gives 3500 > 3000. Otherwise the existing job stays and binders are told about it.
     */
    public void startResearch(ScanRequest request) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
        if (!request.getDevice().isUsable(this)) {
            throw new AlreadyDisconnectedException();
        }
        ResearchController controller = this.controller;
        if (controller == null) {
            startJob(request);
            return;
        }
        Log.d("usbService", "job exists in status " + controller.getController().getStatus().toString());
        switch (controller.getController().getStatus()) {
            case Terminated:
            case Finished:
            case Finishing:
            case Terminating:
                if (!controller.getDevice().isOpen()) {
                    throw new ShouldReconnectDeviceException();
                }
                stopJob();
                startJob(request);
                return;
            case Initialising:
                if (System.currentTimeMillis() - controller.getDevice().getStamp() > 3000L) {
                    stopJob();
                    throw new ShouldReconnectDeviceException();
                }
                break;
            default:
                break;
        }
        for (ResearchBinder binder : binders) {
            binder.onJobChanged(controller);
        }
    }

    /**
     * Reuses the session when it is for the same device; for another device the old session is
     * stopped, released and replaced. With no session no job is created and only an error is
     * logged.
     */
    void startJob(ScanRequest request) {
        this.request = request;
        DeviceListener link = deviceSession;
        if (link == null) {
            attachSession(createSession(request.getDevice(), request.getSession()));
        } else if (!link.getDevice().equals(request.getDevice())) {
            deviceSession.stop(true);
            releaseSession();
            attachSession(createSession(request.getDevice(), request.getSession()));
        }
        if (deviceSession == null) {
            Log.e("usbService", "startJob: ", new IllegalStateException("device is not connected"));
            return;
        }
        (this.controller = new ResearchController(this, deviceSession, request)).getController().addObserver(this);
        // The listener and initialise see the new controller before it is published statically;
        // then foreground is recomputed, listeners are registered, and binders hear about it last.
        jobListener.onSessionStarted(this.controller);
        this.controller.initialise();
        activeController = this.controller;
        updateForeground();
        AppConfig config = PetNetConfig.instance;
        config.getDeviceManager().addListenerFor(request.getDevice(), deviceListener, false);
        // Suspended while the job runs; finishJob sets it back to false.
        config.getDeviceManager().setSuspended(true);
        if (request.getDevice().isLocal()) {
            BatteryChargingManager.getInstance().addListener(this);
        }
        for (ResearchBinder binder : binders) {
            binder.onJobChanged(this.controller);
        }
    }

    /**
     * Requires a running controller. Observation is removed before stopping so status changes
     * raised during the stop do not reach handleStatusChange and run finishJob again; the session
     * is released after the job is finished.
     */
    void stopJob() {
        controller.getController().removeObserver(this);
        controller.stopScanning();
        finishJob();
        activeController = null;
        releaseSession();
    }

    /**
     * Controller events are ignored.
     */
    @Override
    public void onEvent(app.research.device.ResearchController connection, ControllerEvent event) {}
}
