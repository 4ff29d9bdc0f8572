/*
 * Computes one scale of a continuous wavelet transform over a fixed-length window. configure sets
 * the window size, wavelet shape and centre frequency. transform then builds a sampled kernel for
 * the scale, cuts it short where it dies out, and convolves it with the window at every position.
 * The kernel, cutoff, padding mode and signal reference sit in fields that transform writes and
 * convolveAt reads. So configure must run before transform (a null wavelet type makes the switch
 * in normalize throw NullPointerException), and each call replaces the state of the one before.
 */
package ru.ixrevia.common.ecg.wavelet;

import java.util.Arrays;

public class ContinuousWavelet {
	public enum WaveletType {
		MHAT, INV, MORL, MORLPOW, MORLFULL, 
		GAUS, GAUS1, GAUS2, GAUS3, GAUS4, GAUS5, GAUS6, GAUS7
	}

	public enum ScaleType {
		LINEAR_SCALE, LOG_SCALE
	}

	/**
	 * Read only for MORLFULL, where it is both the carrier frequency of the kernel and a factor in
	 * its scale.
	 */
	private double centerFrequency;
	private WaveletType waveletType;

	private double[] signal;

	/**
	 * When truncated, the kernel spans cutoffIndex-1 taps on either side of its centre. When it is
	 * not cut, cutoffIndex equals size.
	 */
	private boolean truncated;
	private int cutoffIndex;
	private boolean symmetric;
	/**
	 * Constant values assumed beyond the window edges when symmetric is false. A value of exactly
	 * 0 falls back to repeating the edge sample.
	 */
	private double leftPad;
	private double rightPad;

	private int size;
	private final double scaleBase;

	private ScaleType scaleType;
	private double[] result;

	/**
	 * Each kernel has 2*size-1 taps with x=0 at index size-1, so a window position can meet any
	 * tap offset from -(size-1) to size-1. imagKernel is filled and read only for MORLPOW and
	 * MORLFULL.
	 */
	private double[] realKernel;
	private double[] imagKernel;

	/**
	 * scaleBase is fixed for the life of the instance and feeds normalize on every transform.
	 */
	public ContinuousWavelet(int initialSize, double scaleBase) {
		this.size = initialSize;
		this.scaleBase = scaleBase;

		scaleType = ScaleType.LINEAR_SCALE;

		result = null;
		realKernel = new double[initialSize * 2 - 1];
		imagKernel = new double[initialSize * 2 - 1];

		result = new double[initialSize];
	}

	/**
	 * Returns the scaled response at one window position. Index size-1-position+k pairs window
	 * sample k with the tap at offset k-position. It first sums over the taps that fall inside the
	 * window, then adds the taps that overhang either edge. divisor is the scale a from normalize,
	 * and the total is multiplied by 1/sqrt(divisor).
	 */
	private double convolveAt(int position, double divisor, int sigOffset) {
		double real = 0;
		double imag = 0;
		int shiftRight = 0;

		for (int k = 0; k < size; k++) {
			if(truncated) {
				// For a cut kernel, jump straight to the first sample within cutoffIndex-1 of
				// position and stop after the last, so taps past the cutoff stay out of the sum.
				if (k < (position - (cutoffIndex - 1))) {
					k = position - (cutoffIndex - 1);
				}
				if (k >= (cutoffIndex + position)) {
					break;
				}
			}
			real += realKernel[(size - 1 - position + k)] * signal[k + sigOffset];
			if (waveletType == WaveletType.MORLPOW || waveletType == WaveletType.MORLFULL) {
				imag += imagKernel[(size - 1 - position + k)] * signal[k + sigOffset];
			}
		}
		// Taps from size-cutoffIndex up to just before size-1-position fall left of sample 0.
		// Example with size 10, no cutoff and position 2: taps 0..6 are virtual samples -7..-1. In
		// symmetric mode tap 6 reads sample 1 and tap 0 reads sample 7, which skips the edge
		// sample itself.
		for (int k = size - cutoffIndex; k < size - 1 - position; k++) {
			if (symmetric) {
				real += realKernel[k] * signal[size + sigOffset - 1 - k - position];
			} else if (leftPad != 0) {
				real += realKernel[k] * leftPad;
			} else {
				real += realKernel[k] * signal[0 + sigOffset];
			}
			if (waveletType == WaveletType.MORLPOW || waveletType == WaveletType.MORLFULL) {
				if (symmetric) {
					imag += imagKernel[k] * signal[size + sigOffset - 1 - k - position];
				} else if (leftPad != 0) {
					imag += imagKernel[k] * leftPad;
				} else {
					imag += imagKernel[k] * signal[0 + sigOffset];
				}
			}
		}
		// Taps from 2*size-1-position onward fall past the last sample, starting at virtual sample
		// size. shiftRight walks the mirror back from sample size-2, so with size 10 the first
		// overhanging tap reads sample 8 and the next reads sample 7.
		for (int k = 2 * size - (position + 1); k < size + cutoffIndex - 1; k++) {
			if (symmetric) {
				real += realKernel[k] * signal[size + sigOffset - 2 - shiftRight];
			} else if (rightPad != 0) {
				real += realKernel[k] * rightPad;
			} else {
				real += realKernel[k] * signal[size + sigOffset - 1];
			}
			if (waveletType == WaveletType.MORLPOW || waveletType == WaveletType.MORLFULL) {
				if (symmetric) {
					imag += imagKernel[k] * signal[size + sigOffset - 2 - shiftRight];
				} else if (rightPad != 0) {
					imag += imagKernel[k] * rightPad;
				} else {
					imag += imagKernel[k] * signal[size + sigOffset - 1];
				}
			}
			shiftRight++;
		}
		// Morlet results are scaled here, before the common 1/sqrt(divisor). The two complex types
		// keep only the magnitude of real and imag.
		switch (waveletType) {
		case MORLPOW:
			real = (1 / Math.sqrt(2 * 3.14)) * Math.sqrt(real * real + imag * imag);
			break;
		case MORLFULL:
			real = (1 / Math.pow(3.14, 1.0 / 4.0)) * Math.sqrt(real * real + imag * imag);
			break;
		case MORL:
			real = (1 / Math.sqrt(2 * 3.14)) * real;
			break;
		default:
			break;
		}
		return (1 / Math.sqrt(divisor)) * real;
	}

	/**
	 * Convolves the kernel for scale m with the size samples of sig that start at offset, so sig
	 * needs at least offset+size entries. The result array is the instance's own and is
	 * overwritten by the next call.
	 */
	public double[] transform(double[] sig, double m, boolean symmetric, double leftEdge, double rightEdge, int offset) {
		this.symmetric = symmetric;
		this.leftPad = leftEdge;
		this.rightPad = rightEdge;
		double s = 0;
		double e = 0;

		truncated = false;
		cutoffIndex = 0;

		// a stretches the kernel, since tap r is evaluated at x = r/a. Example: MHAT with
		// scaleBase 100 and m 5 gives a = 0.22222*100/5 ≈ 4.44, so tap 9 sits at x ≈ 2.03.
		double a = normalize(m, scaleBase, waveletType, centerFrequency);
		// Builds the positive half, centre included. This pass also decides how far the kernel
		// reaches.
		for (int r = 0; r < size; r += 1) {
			double xr = r / a;
			if (waveletType == WaveletType.MORL || waveletType == WaveletType.MORLPOW) {
				s = Math.sin(2 * 3.14 * xr);
				e = Math.cos(2 * 3.14 * xr);
			}
			if (waveletType == WaveletType.MORLFULL) {
				s = Math.sin(centerFrequency * xr);
				e = Math.cos(centerFrequency * xr);
			}
			switch (waveletType) {
				case MHAT:
					realKernel[(size - 1 + r)] = (1 - xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case INV:
					realKernel[(size - 1 + r)] = xr * Math.exp(-xr * xr / 2);
					break;
				case MORL:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * (e - s);
					break;
				case MORLPOW:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * e;
					imagKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * s;
					break;
				case MORLFULL:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * (e - Math.exp(-centerFrequency * centerFrequency / 2));
					imagKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * s;
					break;
				case GAUS:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2);
					break;
				case GAUS1:
					realKernel[(size - 1 + r)] = -xr * Math.exp(-(xr * xr) / 2);
					break;
				case GAUS2:
					realKernel[(size - 1 + r)] = (xr * xr - 1) * Math.exp(-xr * xr / 2);
					break;
				case GAUS3:
					realKernel[(size - 1 + r)] = (2 * xr + xr - xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS4:
					realKernel[(size - 1 + r)] = (3 - 6 * xr * xr + xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS5:
					realKernel[(size - 1 + r)] = (-15 * xr + 10 * xr * xr * xr - xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS6:
					realKernel[(size - 1 + r)] = (45 * xr * xr - 15 - 15 * xr * xr * xr * xr + xr * xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS7:
					realKernel[(size - 1 + r)] = (105 * xr - 105 * xr * xr * xr + 21 * xr * xr * xr * xr * xr - xr * xr * xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
			}
			// Near-zero taps are counted over the whole pass, not only in a row. Once the count
			// passes 15, the kernel keeps offsets below the current r.
			if (Math.abs(realKernel[(size - 1 + r)]) < 0.0000001) {
				cutoffIndex++;
			}
			if (cutoffIndex > 15) {
				cutoffIndex = r;
				truncated = true;
				break;
			}
		}
		if (!truncated) {
			cutoffIndex = size;
		}
		// Builds only the cutoffIndex-1 negative offsets the convolution reads, at indices
		// size-cutoffIndex to size-2. Shapes such as INV, GAUS1 and MORL are not even in x, so
		// each tap is evaluated rather than copied from the positive half.
		for (int r = -(cutoffIndex - 1); r < 0; r++) {
			double xr = r / a;
			if (waveletType == WaveletType.MORL || waveletType == WaveletType.MORLPOW) {
				s = Math.sin(2 * 3.14 * xr);
				e = Math.cos(2 * 3.14 * xr);
			}
			if (waveletType == WaveletType.MORLFULL) {
				s = Math.sin(centerFrequency * xr);
				e = Math.cos(centerFrequency * xr);
			}
			switch (waveletType) {
				case MHAT:
					realKernel[(size - 1 + r)] = (1 - xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case INV:
					realKernel[(size - 1 + r)] = xr * Math.exp(-xr * xr / 2);
					break;
				case MORL:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * (e - s);
					break;
				case MORLPOW:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * e;
					imagKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * s;
					break;
				case MORLFULL:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * (e - Math.exp(-centerFrequency * centerFrequency / 2));
					imagKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2) * s;
					break;
				case GAUS:
					realKernel[(size - 1 + r)] = Math.exp(-xr * xr / 2);
					break;
				case GAUS1:
					realKernel[(size - 1 + r)] = -xr * Math.exp(-(xr * xr) / 2);
					break;
				case GAUS2:
					realKernel[(size - 1 + r)] = (xr * xr - 1) * Math.exp(-xr * xr / 2);
					break;
				case GAUS3:
					realKernel[(size - 1 + r)] = (2 * xr + xr - xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS4:
					realKernel[(size - 1 + r)] = (3 - 6 * xr * xr + xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS5:
					realKernel[(size - 1 + r)] = (-15 * xr + 10 * xr * xr * xr - xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS6:
					realKernel[(size - 1 + r)] = (45 * xr * xr - 15 - 15 * xr * xr * xr * xr + xr * xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
				case GAUS7:
					realKernel[(size - 1 + r)] = (105 * xr - 105 * xr * xr * xr + 21 * xr * xr * xr * xr * xr - xr * xr * xr * xr * xr * xr * xr) * Math.exp(-xr * xr / 2);
					break;
			}
		}
		signal = sig;
		for (int r = 0; r < size; r++) {
			result[r] = convolveAt(r, a, offset);
		}
		return result;
	}

	/**
	 * Multiplies the base a by a per-wavelet factor (and by s for MORLFULL), then divides by m. A
	 * larger m therefore gives a smaller a and a narrower kernel. MORL and MORLPOW use a
	 * unchanged.
	 */
	public double normalize(double m, double a, WaveletType t, double s) {
		switch (t) {
		case MHAT:
			a = 0.22222 * a;
			break;
		case INV:
			a = 0.15833 * a;
			break;
		case MORL:
			break;
		case MORLPOW:
			break;
		case MORLFULL:
			a = a * s;
			a = 0.1589 * a;
			break;
		case GAUS:
			a = 0.2 * a;
			break;
		case GAUS1:
			a = 0.16 * a;
			break;
		case GAUS2:
			a = 0.224 * a;
			break;
		case GAUS3:
			a = 0.272 * a;
			break;
		case GAUS4:
			a = 0.316 * a;
			break;
		case GAUS5:
			a = 0.354 * a;
			break;
		case GAUS6:
			a = 0.388 * a;
			break;
		case GAUS7:
			a = 0.42 * a;
			break;
		default:
			a = 0;
			break;
		}
		return a / m;
	}

	/**
	 * Reallocates the kernels and result only when win differs from the current size, and
	 * otherwise zeroes them. An array returned earlier by transform is zeroed as well when the
	 * size is unchanged.
	 */
	public void configure(int win, WaveletType wavelet, double freq) {
		if (size != win) {
			size = win;
			realKernel = new double[win * 2 - 1];
			imagKernel = new double[win * 2 - 1];
			result = new double[win];
		} else {
			Arrays.fill(realKernel, 0);
			Arrays.fill(imagKernel, 0);
			Arrays.fill(result, 0);
		}
		centerFrequency = freq;
		waveletType = wavelet;
	}

	public int getSize() {
		return size;
	}
	
	public void release() {
		
	}
}
