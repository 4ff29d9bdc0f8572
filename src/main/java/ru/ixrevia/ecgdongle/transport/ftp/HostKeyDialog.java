/*
 * Dialog parameters for a host-key prompt that carry the prompt's kind and, once set, the user's
 * answer back to the code that raised the prompt.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import ru.ixrevia.ecgdongle.dialog.DialogParams;

public class HostKeyDialog extends DialogParams {
    public final HostKeyStatus kind;

    /**
     * Stays null until setAnswer is called.
     */
    private HostKeyAnswer answer;

    public HostKeyDialog(HostKeyStatus kind, CharSequence description, String header, String okBtnText) {
        super(description, header, okBtnText);
        this.kind = kind;
    }

    public HostKeyAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(HostKeyAnswer answer) {
        this.answer = answer;
    }

    public enum HostKeyStatus {Unknown, ConfirmFingerprint, HostKeyChanged}

    ;
}
