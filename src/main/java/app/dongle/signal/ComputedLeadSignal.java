/*
 * Converts the pooled raw samples into scaled lead values, adding each channel's bias before
 * scaling. When the unit settings map the lead to a recorded channel, that channel alone is used;
 * otherwise I, aVR, aVL and aVF are computed from channels 0 and 1. The float path scales by
 * getFloatScale and the double path by getRawLevel, so their results differ in scale.
 */
package app.dongle.signal;

import app.util.ObjectPool;

import ru.ixrevia.transport.device.DeviceStatus;

/**
 * Returns a recorded channel when the lead maps to one, otherwise computes the lead from two channels.
 */
public class ComputedLeadSignal
		extends AbstractSignal
{

	public ComputedLeadSignal(int buffers,
	                          int snippetSize,
	                          ObjectPool<? extends AbstractSignal> pool)
	{
		super(buffers, snippetSize, pool);
	}


	@Override
	public void getFloatRange(Lead lead,
	                     int start,
	                     int end,
	                     float[] samples)
	{
		DeviceStatus unit = state.getUnit();
		// A negative index means the lead is not recorded directly and must be computed.
		int index = unit.getSettings().indexOfLead(lead);
		if (index >= 0) {
			int[] channel = buffer[index];
			float factor = state.leads[index].getFloatScale();
			float value = (float)unit.getBias(index);
			// Output index j starts at 0, so samples[j] holds input sample start + j.
			for (int i = start, j = 0; i < end; i++, j++) {
				// Example: raw 100, bias -20, scale 0.5 gives (100 - 20) * 0.5 = 40.
				samples[j] = (channel[i] + value) * factor;
			}
		} else {
			// The computed path always reads channels 0 and 1, so at least two channels are
			// required.
			int[] ia = buffer[0];
			int[] ib = buffer[1];
			float factor1 = state.leads[0].getFloatScale();
			float factor2 = state.leads[1].getFloatScale();
			float value1 = (float)unit.getBias(0);
			float value2 = (float)unit.getBias(1);
			switch (lead) {
				case I:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ia[i] + value1) * factor1 - (ib[i] + value2) * factor2;
					}
					break;
				case aVR:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ib[i] + value2) * factor2 / 2 - (ia[i] + value1) * factor1;
					}
					break;
				case aVL:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ia[i] + value1) * factor1 / 2 - (ib[i] + value2) * factor2;
					}
					break;
				case aVF:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = ((ia[i] + value1) * factor1 + (ib[i] + value2) * factor2) / 2;
					}
					break;
				// Any other unmapped lead leaves the output array untouched.
				default:
					break;
			}
		}
	}


	@Override
	public void getDoubleRange(Lead lead,
	                     int start,
	                     int end,
	                     double[] samples)
	{
		DeviceStatus unit = state.getUnit();
		int index = unit.getSettings().indexOfLead(lead);
		if (index >= 0) {
			int[] channel = buffer[index];
			// Uses getRawLevel where the float path uses getFloatScale.
			double factor = state.leads[index].getRawLevel();
			double value = unit.getBias(index);
			for (int i = start, j = 0; i < end; i++, j++) {
				samples[j] = (channel[i] + value) * factor;
			}
		} else {
			int[] ia = buffer[0];
			int[] ib = buffer[1];
			double factor1 = state.leads[0].getRawLevel();
			double factor2 = state.leads[1].getRawLevel();
			double value1 = unit.getBias(0);
			double value2 = unit.getBias(1);
			switch (lead) {
				case I:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ia[i] + value1) * factor1 - (ib[i] + value2) * factor2;
					}
					break;
				case aVR:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ib[i] + value2) * factor2 / 2 - (ia[i] + value1) * factor1;
					}
					break;
				case aVL:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = (ia[i] + value1) * factor1 / 2 - (ib[i] + value2) * factor2;
					}
					break;
				case aVF:
					for (int i = start, j = 0; i < end; i++, j++) {
						samples[j] = ((ia[i] + value1) * factor1 + (ib[i] + value2) * factor2) / 2;
					}
					break;
				default:
					break;
			}
		}
	}


}
