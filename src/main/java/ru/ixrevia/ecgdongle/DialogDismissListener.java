/*
 * Callback through which a dismissed dialog is reported to whoever tracks it.
 */
package ru.ixrevia.ecgdongle;

import android.content.DialogInterface;

public interface DialogDismissListener {

    void onDialogDismissed(DialogInterface dialog);
}
