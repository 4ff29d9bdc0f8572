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
    private JobCallback listener;

    public ResearchBinder(DongleResearchService service) {
        this.service = service;
    }

    /**
     * Clears the client listener and stops receiving service job callbacks. One second later, the
     * research is abandoned if the service has no clients.
     */
    public void attach() {
        listener = null;
        service.removeListener(this);
        handler.postDelayed(() -> reconnectIfNeeded(), 1000);
    }

    private void reconnectIfNeeded() {
        boolean shouldReconnect = !service.hasClients();
        if (shouldReconnect) {
            abandonResearch();
        }
    }

    public ResearchController getDongle() {
        return service.job;
    }

    /**
     * Registers this binder for service job callbacks again; attach removes it.
     */
    public void detach() {
        service.addListener(this);
    }

    @Override
    public void onJobChanged(ResearchController controller) {
        // Copied to a local so the posted call uses the listener seen now, even if setListener
        // changes or clears it before the handler runs.
        JobCallback listener = this.listener;
        if (listener != null) {
            handler.post(() -> listener.onJobChanged(controller));
        }
    }

    public void sendCommand(ScanRequest config) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
        service.submitJob(config);
    }

    public void setListener(JobCallback listener) {
        this.listener = listener;
    }

    public void abandonResearch() {
        ResearchController dongle = service.job;
        // A null or inactive state sends nothing.
        if (dongle != null && dongle.getState() != null && dongle.getState().isActive()) {
            dongle.getResearch().sendNotification(ResearchNotification.ResearchServiceAbandoned);
        }
    }

    public void release(ResearchSource job) {
        service.abortJob();
        // Clears the static activeJob only if it still holds this job, so a newer job set
        // meanwhile is kept.
        if (DongleResearchService.activeJob == job){
            DongleResearchService.activeJob = null;
        }
    }
}
