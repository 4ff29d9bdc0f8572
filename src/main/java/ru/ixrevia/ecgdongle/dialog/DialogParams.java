/*
 * Immutable holder for a dialog's message, title and optional checkbox label; the message is a
 * CharSequence so styled text can be passed.
 */
package ru.ixrevia.ecgdongle.dialog;

public class DialogParams {

    public final CharSequence message;

    public final String title;
    public final String checkBoxText;

    public DialogParams(CharSequence message, String title, String checkBoxText) {
        this.message = message;
        this.title = title;
        this.checkBoxText = checkBoxText;
    }

}
