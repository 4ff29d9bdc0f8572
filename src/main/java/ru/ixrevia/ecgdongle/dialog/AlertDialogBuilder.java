/*
 * Wraps a DialogContent in an AndroidX AlertDialog. The content supplies the view and the title,
 * and this class wires the two buttons and the dismiss listener to it, then shows the dialog.
 * After a successful show, the content gets the live dialog through onCreated, and the hosting
 * context is told about it if it implements DialogDismissListener. If showing throws, the error is
 * logged and onDismiss is called, so the content is still closed out.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ru.ixrevia.ecgdongle.DialogDismissListener;

/**
 * Builds and shows an AlertDialog around a DialogContent. OK and Cancel are forwarded to the
 * matching content callbacks; every dismissal (after a button or a back press) ends in onDismiss.
 */
public class AlertDialogBuilder {

    /**
     * The context must be able to host a dialog, because it is used both to build the dialog and
     * to inflate the content's view.
     */
    private final Context context;
    private final DialogContent content;

    public AlertDialogBuilder(Context context, DialogContent content) {
        this.context = context;
        this.content = content;
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        content.onPositive();
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        content.onNegative();
    }

    private void onCancelled(DialogInterface dialog) {
        content.onDismiss();
    }

    public void show() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // createView runs here, before the dialog exists, so any view references the content keeps
        // are ready before a button callback can read them.
        builder.setView(content.createView(context))
               .setTitle(content.getTitle(context))
               .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
               .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
               .setOnDismissListener(dialog -> onCancelled(dialog));

        AlertDialog dialog;
        try {
            // Any exception from show is caught; on this path the content gets onDismiss instead
            // of onCreated.
            dialog = builder.show();
        } catch (Exception e) {
            Log.e("EcgDongle", e.getMessage(), e);
            content.onDismiss();
            return;
        }

        // Reached only when show succeeded, so the content receives a dialog that is already on
        // screen.
        content.onCreated(dialog);

        // The host is notified right after the dialog is shown, with the same dialog instance the
        // content received.
        if (context instanceof DialogDismissListener) {
            ((DialogDismissListener) context).onDialogDismissed(dialog);
        }
    }

    /**
     * Call order as driven by show: createView and getTitle while building, onCreated once shown,
     * then onPositive or onNegative for a button, then onDismiss.
     */
    public interface DialogContent {
        String getTitle(Context context);

        View createView(Context context);

        void onPositive();

        void onNegative();

        void onDismiss();

        void onCreated(AlertDialog dialog);
    }


}
