/*
 * Annotation labels for points in an ECG beat, plus NOISE, ARTFCT and ECTOPIC marks. shouldEvict
 * always returns false for every label.
 */
package ru.ixrevia.common.ecg.wavelet;

import app.dongle.signal.Evictable;

public enum EcgAnnotation implements Evictable {
	PWAVE_ONSET,
	PWAVE_PEAK,
	PWAVE_OFFSET,
	QRS_ONSET,
	QPEAK_BIG,
	QPEAK_SMALL,
	RPEAK_BIG,
	RPEAK_SMALL,
	SPEAK_BIG,
	SPEAK_SMALL,
	QRS_OFFSET,
	TWAVE_ONSET,
	TWAVE_PEAK,
	TWAVE_OFFSET,
	NOISE,
	ARTFCT,
	ECTOPIC;
	
	/**
	 * Maps an integer code to its label, e.g. 48 to RPEAK_BIG and 27 to TWAVE_PEAK. Any code not
	 * listed returns null, so callers must check the result.
	 */
	public static EcgAnnotation fromCode(int code) {
		switch (code) {
			case 42 : return PWAVE_ONSET;
			case 24 : return PWAVE_PEAK;
			case 43 : return PWAVE_OFFSET;
			case 1  : return QRS_ONSET;
			case 17 : return QPEAK_BIG;
			case 15 : return QPEAK_SMALL;
			case 48 : return RPEAK_BIG;
			case 47 : return RPEAK_SMALL;
			case 50 : return SPEAK_BIG;
			case 49 : return SPEAK_SMALL;
			case 40 : return QRS_OFFSET;
			case 44 : return TWAVE_ONSET;
			case 27 : return TWAVE_PEAK;
			case 45 : return TWAVE_OFFSET;
			case 14 : return NOISE;
			case 16 : return ARTFCT;
			case 46 : return ECTOPIC;
			default : return null;
		}
	}
	
	@Override
	public boolean shouldEvict() {
		return false;
	}
}
