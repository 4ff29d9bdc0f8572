package ru.ixrevia.ecgdongle.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.research.core.DongleConnection;
import app.research.core.device.Connection;
import app.research.core.device.ConnectionEvent;
import app.research.core.device.ConnectionOptions;
import app.research.core.device.ConnectionState;
import app.research.device.EventObserver;
import app.research.core.device.Job;
import app.research.core.device.JobEvent;
import app.research.device.ResearchObserver;
import app.research.device.StateObserver;
import app.research.core.status.JobStatus;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.process.ResearchJob;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.manager.ForegroundStateManager;
import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.model.ResearchInfo;
import ru.ixrevia.ecgdongle.model.ResearchJobListener;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.WeakList;
import ru.ixrevia.ecgdongle.model.wrapper.WrappedDevice;
import ru.ixrevia.ecgdongle.notification.NotificationController;
import ru.ixrevia.ecgdongle.notification2.OngoingNotification;
import ru.ixrevia.ecgdongle.onboarding.AppConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.demo.DemoDongle;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.DeviceLink;
import ru.ixrevia.transport.device.DeviceSession;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;
import ru.ixrevia.transport.manager.connection.DeviceConnectionListener;

/**
 * Owns at most one device session and one research controller. It observes the connection and job,
 * and listens to power only for charging-restricted devices.
 */
public class DongleResearchService extends Service implements ResearchObserver, StateObserver, EventObserver, BatteryChargingManager.PowerListener {
    /**
     * Static so the navigator can read the current research without binding. It is set when a job
     * starts and cleared when a job terminates or finishes.
     */
    static ResearchController activeController;
    protected ResearchRequest request;
    ResearchController controller;
    DeviceSession deviceSession;
    ResearchJobListener jobListener;
    private OngoingNotification ongoingNotification;
    private final WeakList<DongleServiceBinder> binders = new WeakList<>();
    private final DeviceConnectionListener deviceListener = new DeviceConnectionListener() {
        @Override
        public void onDeviceDisconnected(IDevice device, boolean flag) {
            DeviceLink link;
            // The session is read under the service lock and compared outside it. Only a
            // disconnect of the current session's device counts.
            synchronized (DongleResearchService.this) {
                link = DongleResearchService.this.deviceSession;
            }
            if (link != null && link.getDevice().equals(device)) {
                DongleResearchService.this.handleDeviceDetached();
            }
        }

        @Override
        public void onDeviceConnected(IDevice device, boolean flag) {}
    };

    public static Research getCurrentSession() {
        ResearchController controller = DongleResearchService.activeController;
        return controller == null ? null : controller.getResearch();
    }

    public static StartScanningConfig getCurrentConfig() {
        ResearchController controller = DongleResearchService.activeController;
        return controller == null ? null : controller.getRequest().getConfig();
    }

    private boolean isForeground() {
        return isServiceInForeground(this, getClass());
    }

    /**
     * The first running entry with the class name decides; if there is none, the result is false.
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

    private void updateDeviceNotification(IDevice device) {
        if (device.isConnectable() && device.isUsable(getApplicationContext())) {
            NotificationController.get(this).showConnected(device instanceof IFakeDevice, isForeground());
        } else {
            NotificationController.get(this).cancel();
        }
    }

    /**
     * A null session is ignored and the previous deviceSession stays. The service registers as
     * both observer and listener, matching removeObservers on release.
     */
    void attachSession(DeviceSession session) {
        if (session != null) {
            deviceSession = session;
            session.getConnection().addObserver(this).addListener(this);
        }
    }

    public DeviceSession createSession(IDevice device, ConnectionOptions options) {
        // Fake devices get a demo session instead of a real DongleConnection.
        if (device instanceof IFakeDevice) {
            return new DemoDongle(this, (IFakeDevice) device);
        }
        DongleConnection connection = new DongleConnection(this, device, options);
        return new WrappedDevice(connection);
    }

    /**
     * Safe to call repeatedly: with no session it only cancels the notification and power
     * listener.
     */
    void releaseSession() {
        DeviceLink link = deviceSession;
        if (link != null) {
            link.getConnection().removeObservers(this);
            deviceSession.getConnection().close();
            deviceSession = null;
        }
        NotificationController.get(this).cancel();
        BatteryChargingManager.getInstance().removeListener(this);
    }

    public ResearchInfo getController() {
        return controller;
    }

    @Override
    public void onConnectionStateChanged(Connection connection, ConnectionState oldState, ConnectionState newState) {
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

    @Override
    public void onJobStatusChanged(Job job, JobStatus oldStatus, JobStatus newStatus) {
        handleStatusChange((ResearchJob) job, oldStatus, newStatus);
    }

    @Override
    public void onJobEvent(Job job, JobEvent event) {
        handleJobEvent((ResearchJob) job, event);
    }

    // stays in the foreground while clients are bound, a job needs it or a real device is attached
    public void updateForeground() {
        // Dead binders are pruned first, so collected clients do not hold the foreground.
        binders.removeCleared();
        int keepForeground;
        if (binders.size() <= 0) {
            ResearchController controller = this.controller;
            if (controller == null || !controller.getJob().shouldKeepForeground(this)) {
                DeviceLink link = deviceSession;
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
        // Foreground is entered once with notification id 1. Later, only the notification type is
        // refreshed when the controller's type changes.
        if (keepForeground == 0 && ongoingNotification != null) {
            stopForeground(true);
            ongoingNotification.dismiss();
            ForegroundStateManager.get(this).onForegroundStopped();
            ongoingNotification = null;
        } else if (keepForeground != 0 && ongoingNotification == null) {
            ongoingNotification = new OngoingNotification(this, this.controller.getNotificationType());
            ForegroundStateManager.get(this).onForegroundStarted();
            startForeground(1, ongoingNotification.build());
        } else if (keepForeground != 0 && this.controller != null && ongoingNotification.getType() != this.controller.getNotificationType()) {
            (ongoingNotification = new OngoingNotification(this, this.controller.getNotificationType())).show();
        }
    }

    public boolean hasBinders() {
        binders.removeCleared();
        return binders.size() > 0;
    }

    public void addBinder(DongleServiceBinder binder) {
        // Duplicates are ignored, so removing once detaches a binder.
        if (!binders.contains(binder)) {
            binders.add(binder);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder.
        return new DongleServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jobListener = new ServiceJobListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, leaves activeController unchanged.
        if (intent != null) {
            activeController = controller;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void handleDeviceDetached() {
        ResearchController controller = this.controller;
        // With a job running, detachment goes through the job as an event, and handleJobEvent
        // tears down. Without a job, the activity is told of the detach and the service stops at
        // once.
        if (controller != null) {
            controller.getJob().sendEvent(JobEvent.DisconnectedBroadcast);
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

    public void handleJobEvent(ResearchJob job, JobEvent event) {
        switch (event) {
            case DisconnectedBroadcast:
                // A broadcast disconnect ends everything; stopped scanning only drops the session
                // and keeps the service.
                releaseSession();
                updateForeground();
                stopSelf();
                break;
            case DongleStoppedScanning:
                releaseSession();
                break;
            default:
                break;
        }
    }

    public void handleStatusChange(ResearchJob job, JobStatus oldStatus, JobStatus newStatus) {
        switch (newStatus) {
            case Terminated:
            case Finished:
                // Stop observing before finishing so no further status callbacks arrive for this
                // job.
                job.removeObserver(this);
                finishJob();
                activeController = null;
                updateDeviceNotification(job.getConnection().getDevice());
                break;
            default:
                // Only a drop from running to a non-running, non-terminal status refreshes the
                // notification.
                if (oldStatus.isRunning() && !newStatus.isRunning() && !newStatus.isTerminal()) {
                    updateDeviceNotification(job.getConnection().getDevice());
                }
                break;
        }
    }

    public void removeBinder(DongleServiceBinder binder) {
        binders.remove(binder);
    }

    void finishJob() {
        // The listener gets the controller before it is cleared. updateForeground runs after
        // clearing, so the job no longer keeps the foreground.
        jobListener.onJobFinished(this.controller);
        this.controller = null;
        BatteryChargingManager.getInstance().removeListener(this);
        AppConfig config = PetNetConfig.instance;
        config.getDeviceManager().setResearchActive(false);
        updateForeground();
        config.getDeviceManager().removeListener(deviceListener);
    }

    @Override
    public void onPowerChanged(boolean pluggedIn) {
        // Registered only for charging-restricted devices. Plugging in during a job shows the wait
        // page, then tells the job.
        if (pluggedIn) {
            ResearchController controller = this.controller;
            if (controller != null) {
                IDevice device = controller.getDeviceSession().getConnection().getDevice();
                AppConfig config = PetNetConfig.instance;
                config.getNavigator().sendStickMessage(5, device);
                config.getNavigator().showPage(Page.waitForUsbPage());
                this.controller.getJob().sendEvent(JobEvent.ChargerPluggedIn);
            }
        }
    }

    /**
     * The device must be connected, or AlreadyDisconnectedException is thrown. An ending job is
     * replaced if its session is reusable; otherwise ShouldReconnectDeviceException is thrown. Any
     * other running job is kept, the new request is dropped, and binders are told about the
     * existing job.
     */
    public void startResearch(ResearchRequest request) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
        if (!request.getDevice().isUsable(this)) {
            throw new AlreadyDisconnectedException();
        }
        ResearchController controller = this.controller;
        if (controller == null) {
            startJob(request);
            return;
        }
        Log.d("usbService", "job exists in status " + controller.getJob().getStatus().toString());
        switch (controller.getJob().getStatus()) {
            case Terminated:
            case Finished:
            case Finishing:
            case Terminating:
                if (!controller.getDeviceSession().isReusable()) {
                    throw new ShouldReconnectDeviceException();
                }
                stopJob();
                startJob(request);
                return;
            case Initialising:
                // A job still initialising more than 3000 ms after its session was created counts
                // as stuck. For example, created at t and checked at t+3001 ms, it is stopped and
                // a reconnect is required.
                if (System.currentTimeMillis() - controller.getDeviceSession().getCreatedAt() > 3000L) {
                    stopJob();
                    throw new ShouldReconnectDeviceException();
                }
                break;
            default:
                break;
        }
        for (DongleServiceBinder binder : binders) {
            binder.notifyJobChanged(controller);
        }
    }

    void startJob(ResearchRequest request) {
        this.request = request;
        // The session is reused for the same device. A different device first gets the old session
        // disconnected and released.
        DeviceLink link = deviceSession;
        if (link == null) {
            attachSession(createSession(request.getDevice(), request.getOptions()));
        } else if (!link.getDevice().equals(request.getDevice())) {
            deviceSession.disconnect(true);
            releaseSession();
            attachSession(createSession(request.getDevice(), request.getOptions()));
        }
        if (deviceSession == null) {
            Log.e("usbService", "startJob: ", new IllegalStateException("device is not connected"));
            return;
        }
        (this.controller = new ResearchController(this, deviceSession, request)).getJob().addObserver(this);
        jobListener.onJobStarted(this.controller);
        this.controller.start();
        activeController = this.controller;
        updateForeground();
        AppConfig config = PetNetConfig.instance;
        config.getDeviceManager().addListener(request.getDevice(), deviceListener, false);
        config.getDeviceManager().setResearchActive(true);
        if (request.getDevice().isLocal()) {
            BatteryChargingManager.getInstance().addListener(this);
        }
        for (DongleServiceBinder binder : binders) {
            binder.notifyJobChanged(this.controller);
        }
    }

    /**
     * Requires a controller. The observer is removed before stop, so stop's status change cannot
     * run finishJob a second time.
     */
    void stopJob() {
        controller.getJob().removeObserver(this);
        controller.stop();
        finishJob();
        releaseSession();
    }

    /**
     * Connection events are ignored; only state changes matter here.
     */
    @Override
    public void onConnectionEvent(Connection connection, ConnectionEvent event) {}
}
