/*
 * Keeps idle ContinuousWavelet instances for reuse, matched only by window size. acquire takes and
 * reconfigures the first idle match, or builds a new one. release adds an instance back to the
 * list once and ignores duplicates.
 */
package ru.ixrevia.common.ecg.wavelet;

import java.util.ArrayList;

public class WaveletPool {
	ArrayList<ContinuousWavelet> transforms = new ArrayList<ContinuousWavelet>();
	final double scaleBase;

	public WaveletPool(double scaleBase) {
		this.scaleBase = scaleBase;
	}

	/**
	 * Reuse goes through configure, so the arrays of a matched instance are zeroed before it is
	 * handed out.
	 */
	public ContinuousWavelet acquire(int size, ContinuousWavelet.WaveletType type, double param) {
		for(int k = 0; k < transforms.size(); k++) {
			ContinuousWavelet cwt = transforms.get(k);
			if(cwt.getSize() == size) {
				cwt.configure(size, type, param);
				transforms.remove(k);
				return cwt;
			}
		}

		ContinuousWavelet cwt = new ContinuousWavelet(size, scaleBase);
		cwt.configure(size, type, param);
		return cwt;
	}
	
	public void release(ContinuousWavelet cwt) {
		cwt.release();
	
		if(!transforms.contains(cwt)) {
			transforms.add(cwt);
		}
	}
}
