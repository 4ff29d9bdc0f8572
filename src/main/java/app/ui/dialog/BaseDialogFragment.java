package app.ui.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialog fragments; the dialogs use the DialogFragment behaviour as is.
 */
public class BaseDialogFragment extends DialogFragment {
}
