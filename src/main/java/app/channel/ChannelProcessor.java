/*
 * Contract for a channel's input and output leads, their lengths and indices, and filtering sample
 * arrays from input to output.
 */
package app.channel;

import app.dongle.signal.Lead;

public interface ChannelProcessor {

    Lead[] getInputLeads();

    Lead[] getOutputLeads();

    int getLeadLength(Lead lead);

    void filterSamples(float[][] output, int sampleCount, float[][] input, int sampleRate, int offset);

    int indexOfLead(Lead lead);

}
