/*
 * Binds a research fragment to DongleResearchService, driven by the fragment lifecycle: ON_START
 * binds if a model was set, and ON_STOP unbinds. state tracks the real binding progress, while
 * pendingState records what was last requested, so a bind that completes after an unbind request
 * is undone at once. On connection the binder gets the model as listener and a ScanRequest. If the
 * fragment is no longer started, or the command throws, the connection unbinds. registerLifecycle
 * must be called for the lifecycle hooks to run.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ru.ixrevia.ecgdongle.model.ResearchController;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ResearchBinder;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

public class ResearchServiceConnection implements LifecycleObserver {
    private static final String TAG = ResearchServiceConnection.class.getName();
    private final ResearchFragment fragment;
    private OngoingResearchModel model;
    private ResearchBinder service;
    private ConnectionState pendingState;
    /**
     * Both fields start as Unbound through the chained assignment.
     */
    private ConnectionState state = pendingState = ConnectionState.Unbound;
    /**
     * Set only when a bind actually starts, so unbind does nothing before the first bind.
     */
    private Context appContext;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            state = ConnectionState.Bound;
            if (pendingState == ConnectionState.Bound) {
                attachService((ResearchBinder) iBinder);
            } else {
                // Unbinding was requested while the bind was in progress.
                service = (ResearchBinder) iBinder;
                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system dropped the service; only local state is reset, and unbindService is not
            // called here.
            state = ConnectionState.Unbound;
            service = null;
        }
    };

    private enum ConnectionState {
        Unbound,
        Binding,
        Bound
    }

    public ResearchServiceConnection(ResearchFragment researchFragment) {
        fragment = researchFragment;
    }

    private void attachService(ResearchBinder iBinder) {
        // detach here pairs with service.attach() in unbind.
        iBinder.detach();
        service = iBinder;
        service.setListener(model);
        // The foreground service is started and the command sent only while the fragment is at
        // least STARTED; startForegroundService is used on API 26 and up.
        if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Intent intent = new Intent(appContext, DongleResearchService.class);
                appContext.startForegroundService(intent);
            }
            try {
                ResearchBinder binder = service;
                binder.sendCommand(model.createSessionTask());
                // Success keeps the binding; each caught exception is reported to the user and
                // then falls through to unbind.
                return;
            } catch (IllegalStateException ex) {
                Log.d("EcgDongle", ex.getMessage(), ex);
                fragment.showDisconnectedToast();
            } catch (ShouldReconnectDeviceException ex) {
                Log.e("Reconnect", ex.getMessage(), ex);
                fragment.showReconnectDialog();
            } catch (AlreadyDisconnectedException ex) {
                Log.d("EcgDongle", ex.getMessage(), ex);
                fragment.unregisterFromDongle();
            }
        }
        unbind();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        if (model != null) {
            bind(model);
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        unbind();
    }

    public void bind(OngoingResearchModel model) {
        // pendingState is recorded before the context check, so a connection already in progress
        // will attach.
        pendingState = ConnectionState.Bound;
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();
        this.model = model;
        // Binding starts only from Unbound. While Binding, the pending callback sees pendingState
        // Bound and attaches; when already Bound, only the stored model changes.
        if (state == ConnectionState.Unbound) {
            appContext = context;
            state = ConnectionState.Binding;
            final Intent intent = new Intent(context, DongleResearchService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
    }

    public void registerLifecycle() {
        fragment.getLifecycle().addObserver(this);
    }

    public void setModel(OngoingResearchModel model) {
        this.model = model;
    }

    /**
     * Asks the service to release its current controller, if it has one.
     */
    public void reconnectTask() {
        if (service != null && service.getDongle() != null) {
            service.release(service.getDongle());
        }
    }

    public void unbind() {
        // Real work happens only when Bound with a service. When still Binding, only pendingState
        // changes, and onServiceConnected then calls unbind.
        pendingState = ConnectionState.Unbound;
        if (appContext != null) {
            if (state == ConnectionState.Bound) {
                if (service != null) {
                    ResearchController task = service.getDongle();
                    if (task != null) {
                        // The fragment stops observing the controller, and the presenter is
                        // returned to the view before the service is reattached.
                        task.getController().removeObserver(fragment);
                    }
                    if (model != null) {
                        model.stopRecording();
                    }
                    service.attach();
                    try {
                        appContext.unbindService(serviceConnection);
                    } catch (IllegalArgumentException ex) {
                        Log.e(TAG, "unbind: ", ex);
                    }
                    state = ConnectionState.Unbound;
                }
            }
        }
    }
}
