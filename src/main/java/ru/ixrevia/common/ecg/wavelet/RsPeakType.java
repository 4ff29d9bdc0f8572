/*
 * Two peak kinds whose shouldEvict always returns false.
 */
package ru.ixrevia.common.ecg.wavelet;

import app.dongle.signal.Evictable;

public enum RsPeakType implements Evictable {
	R_PEAKS, 
	S_PEAKS;
	
	@Override
	public boolean shouldEvict() {
		return false;
	}
}
