/*
 * Base for analysis results, holding the wave type that subclasses use for scales.
 */
package ru.ixrevia.common.ecg.analysis;

public abstract class EcgFeature {
	protected WaveType waveType;

	public EcgFeature(WaveType type) {
		this.waveType = type;
	}
}
