/*
 * Serializable recipe for a dialog screen; show configures the hosting DialogActivityWithContent.
 */
package ru.ixrevia.ecgdongle.dialog;

import java.io.Serializable;

public interface DialogContent extends Serializable {
	void show(DialogActivityWithContent ctx);
}
