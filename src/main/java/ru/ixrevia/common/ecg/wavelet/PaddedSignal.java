package ru.ixrevia.common.ecg.wavelet;

import java.util.Arrays;

public class PaddedSignal extends LiftingTransform {

	private int length;
	private double padding;
	private double[] paddedSamples;
	private double[] samples;
	
	public PaddedSignal(int length, double border) {
		super((int)(length + border * 2));
		this.length = length;
		this.padding = border;
		paddedSamples = new double[(int)(length + border * 2)];
		samples = null;
	}

	/**
	 * data is kept by reference, and solve writes its output back into it. Mirroring needs length
	 * > padding and skips the edge sample. With padding 3, slots 0..2 get samples 3, 2, 1, and
	 * the right side gets length-2, length-3 and onward.
	 */
	public void setSignal(double[] data, boolean symmetric) {
		samples = data;
		Arrays.fill(paddedSamples, 0);
		System.arraycopy(samples, 0, paddedSamples, (int)padding, length);
		if (length > padding && symmetric) {
			for (int i = 0; i < (int)padding; i++) {
				paddedSamples[i] = samples[(int)padding - i];
			}
			for (int i = length + (int)padding; i < length + padding * 2; i++) {
				paddedSamples[i] = samples[length - 2 - (i - (length + (int)padding))];
			}
		} else {
			for (int i = 0; i < (int)padding; i++) {
				paddedSamples[i] = samples[0];
			}
			for (int i = length + (int)padding; i < length + padding * 2; i++) {
				paddedSamples[i] = samples[length - 1];
			}
		}
	}
	
	/**
	 * Returns false when setInput rejects the padded input. Only the central length values are
	 * copied back into the signal.
	 */
	public boolean solve() {
		// For example, padding 8 gives ceil(log2(10)) - 1 = 3.
		int level = (int)(Math.ceil(Math.log(padding / 0.8) / Math.log(2)) - 1);
		if (!setInput(2, paddedSamples))
			return false;
		inverse(level);

		int[] lengths = computeIndices(level, (int)(length + padding * 2));
		double[] coeffs = getCoefficients();
		// The first lengths[0] coefficients are zeroed between inverse(level) and forward(level).
		for (int i = 0; i < lengths[0]; i++) 
			coeffs[i] = 0;

		forward(level);
		for (int i = 0; i < length; i++) {
			samples[i] = coeffs[i + (int)padding];
		}

		reset();
		return true;
	}
}
