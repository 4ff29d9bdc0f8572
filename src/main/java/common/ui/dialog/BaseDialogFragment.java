package common.ui.dialog;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog fragment with a show that reports failure instead of throwing, and a cancel that closes
 * the dialog the way its cancel button would.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Shows the dialog under its class name. Returns false when the manager cannot take the
     * transaction (for example after its state was saved).
     */
    public boolean tryShow(FragmentManager manager) {
        try {
            show(manager, getClass().getName());
            return true;
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    public void cancel() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        } else {
            dismissAllowingStateLoss();
        }
    }
}
