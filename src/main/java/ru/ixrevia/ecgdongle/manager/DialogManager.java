package ru.ixrevia.ecgdongle.manager;

import android.content.DialogInterface;

import ru.ixrevia.ecgdongle.DialogDismissListener;
import ru.ixrevia.ecgdongle.model.WeakList;

/**
 * Keeps weakly referenced dialogs so that all of them can be cancelled and dismissed at once,
 * e.g. when the activity is destroyed.
 */
public class DialogManager implements DialogDismissListener {

    /**
     * Dialogs are held weakly, so the manager does not keep a closed dialog alive.
     */
    private final WeakList<DialogInterface> dialogs;

    {
        dialogs = new WeakList<>();
    }

    public void dismissAll() {
        // Cleared references are dropped first so the loop walks only live dialogs.
        dialogs.purgeCleared();
        for (DialogInterface di : dialogs) {
            if (di != null) {
                di.cancel();
                di.dismiss();
            }
        }
    }

    @Override
    public void onDialogDismissed(DialogInterface di) {
        dialogs.add(di);
    }
}
