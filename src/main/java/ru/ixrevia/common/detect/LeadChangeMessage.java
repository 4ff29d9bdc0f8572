/*
 * A ChangeAnalyzeLead command that also carries the lead the detector switches to.
 */
package ru.ixrevia.common.detect;

import app.dongle.signal.Lead;

public class LeadChangeMessage extends ControlMessage {
    private final Lead lead;

    public LeadChangeMessage(Lead lead) {
        super(Command.ChangeAnalyzeLead);
        this.lead = lead;
    }

    public Lead getLead() {
        return lead;
    }
}
