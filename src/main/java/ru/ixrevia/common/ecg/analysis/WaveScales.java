/*
 * Maps each WaveType to two constants, and types that are not listed get 0.0.
 */
package ru.ixrevia.common.ecg.analysis;

public class WaveScales {
	/**
	 * RRSeries uses this as its gap limit, e.g. 2.5 s for RR_INT.
	 */
	public static double ordinalScale(WaveType waveType) {
		switch (waveType) {
			case QRS_COMP:
				return 2.0;
			case P_WAVE:
			case T_WAVE:
				return 1.3;
			case PQ_SEGM:
			case ST_SEGM:
				return 1.5;
			case TP_INT:
				return 1.9;
			case RR_INT:
				return 2.5;
			default:
				return 0.0;
		}
	}
	
	public static double waveScale(WaveType waveType)
	{
		switch (waveType) {
			case P_WAVE:
				return 0.15;

			case QRS_COMP:
				return 1.0;

			case T_WAVE:
				return 0.25;

			case PQ_SEGM:
				return 0.15;

			case ST_SEGM:
				return 0.25;

			case RR_INT:
				return 2.5;

			case PQ_INT:
				return 0.8;

			case ST_INT:
				return 0.8;

			case TP_INT:
				return 0.95;

			case QT_INT:
				return 1.5;

			case OTHER:
			default:
				return 0.0;
		}
	}
}
