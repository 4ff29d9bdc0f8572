/*
 * Connects clients to DongleResearchService. attach() drops the listener and removes this binder
 * from the service. One second later it tells the active research that the service was abandoned,
 * but only if the service then holds no binders; detach() adds the binder back. Job changes reach
 * the listener through the handler, and commands and job release go straight to the service.
 */
package ru.ixrevia.ecgdongle.service;

import android.os.Binder;
import android.os.Handler;

import app.research.device.ResearchNotification;

import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.model.ResearchSource;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

public class ResearchBinder extends Binder implements JobCallback {
    private final DongleResearchService service;
    private final Handler handler = new Handler();
    /**
     * Receives onJobChanged calls through the handler; attach() sets it to null, so no further
     * changes are forwarded after that.
     */
    private JobCallback listener;

    public ResearchBinder(DongleResearchService service) {
        this.service = service;
    }

    public void attach() {
        listener = null;
        service.removeBinder(this);
        // The check runs 1000 ms later, so a binder added back with detach() within that second
        // keeps the research from being abandoned.
        handler.postDelayed(() -> reconnectIfNeeded(), 1000);
    }

    private void reconnectIfNeeded() {
        boolean shouldReconnect = !service.hasBinders();
        if (shouldReconnect) {
            abandonResearch();
        }
    }

    /**
     * Returns the service's current controller field, which abandonResearch treats as possibly
     * null.
     */
    public ResearchController getDongle() {
        return service.controller;
    }

    public void detach() {
        service.addBinder(this);
    }

    @Override
    public void onJobChanged(ResearchController controller) {
        // Reads the field into a local once, so a later setListener(null) or attach() cannot leave
        // the posted lambda calling a null listener.
        JobCallback listener = this.listener;
        if (listener != null) {
            handler.post(() -> listener.onJobChanged(controller));
        }
    }

    public void sendCommand(ScanRequest config) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
        service.startResearch(config);
    }

    public void setListener(JobCallback listener) {
        this.listener = listener;
    }

    public void abandonResearch() {
        ResearchController dongle = service.controller;
        // Sends the notification only when a controller exists and is active; otherwise nothing
        // happens.
        if (dongle != null && dongle.getController() != null && dongle.getController().isActive()) {
            dongle.getController().sendNotification(ResearchNotification.ResearchServiceAbandoned);
        }
    }

    public void release(ResearchSource job) {
        service.stopJob();
        // Clears the static activeController only if it still holds this job, so a newer job set
        // meanwhile is kept.
        if (DongleResearchService.activeController == job){
            DongleResearchService.activeController = null;
        }
    }
}
