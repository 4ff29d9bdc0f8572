/*
 * Shows two alert dialogs about airplane mode and decides when the first one is needed.
 * shouldAskAirMode gates the request, showAirModePrompt asks the user to turn airplane mode on and
 * opens its settings on yes, and showAirModeWarning hands each button to a caller-supplied
 * callback. Both dialogs share one weak reference, so while either is showing neither show method
 * opens another, and dismissDialog closes whichever is current.
 */
package ru.ixrevia.ecgdongle.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import java.lang.ref.WeakReference;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.util.AirplaneModeHelper;
import ru.ixrevia.petnet.R;
import ru.ixrevia.transport.device.IDevice;

public class AirModePrompt {
    private Context context;
    /**
     * Held weakly, so get() returns null once the dialog has been collected, and the show methods
     * treat that like no dialog.
     */
    protected WeakReference<AlertDialog> dialogRef;
    public final AirplaneModeHelper airModeStore;

    public AirModePrompt(Context context) {
        this.context = context;
        this.airModeStore = new AirplaneModeHelper(context);
    }

    private void onAirModeConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        airModeStore.openAirplaneModeSettings();
    }

    public void dismissDialog() {
        if (dialogRef != null) {
            AppCompatDialog d = dialogRef.get();
            if (d != null) {
                d.dismiss();
            }
            dialogRef = null;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * The helper gets the same context, so the airplane mode check and the settings launch follow
     * the new one.
     */
    public void setContext(Context context) {
        this.context = context;
        this.airModeStore.setContext(context);
    }

    /**
     * Checks stop at the first false, so a null transport returns false before any config,
     * settings or preference lookup. True only for a local transport on a supported config while
     * airplane mode is off and "neverAskForAirMode" is unset or false.
     */
    public boolean shouldAskAirMode(IDevice transport) {
        return  transport != null
                && PetNetConfig.instance.isAirModeSupported()
                && transport.isLocal()
                && !airModeStore.isAirplaneModeOn()
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("neverAskForAirMode", false);
    }

    public void showAirModePrompt() {
        // A dialog that still exists but is no longer showing does not block a new one.
        if (dialogRef != null) {
            Dialog dlg = dialogRef.get();
            if (dlg != null && dlg.isShowing())
                return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.outOfAirModeTitle)
                .setMessage(R.string.outOfAirModeRequest)
                .setPositiveButton(R.string.yes, (dialog1, which) -> {
                    onAirModeConfirmed(dialog1, which);
                })
                .setNegativeButton(R.string.no, (dialog1, which)->{
                    dialog1.dismiss();
                })
                .show();
        dialogRef = new WeakReference<>(dialog);
    }

    /**
     * Each Runnable must be non-null by the time its button is pressed; AlertDialog dismisses
     * itself after any of the three buttons, so the callbacks need not.
     */
    public void showAirModeWarning(final Runnable yesClicked, final Runnable noClicked,
                                   final Runnable neverClicked) {
        if (dialogRef != null) {
            Dialog dlg = dialogRef.get();
            if (dlg != null && dlg.isShowing()) {
                return;
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.toAirModeRequest)
                .setPositiveButton(R.string.yes, (dialog1, which) -> yesClicked.run())
                .setNegativeButton(R.string.no, (dialog1, which) -> noClicked.run())
                .setNeutralButton(R.string.never, (dialog12, which) -> neverClicked.run())
                .show();
        dialogRef = new WeakReference<>(dialog);
    }
}
