/*
 * Holds a pair of doubles; EcgAnalyzer stores one isoline estimate per analysis.
 */
package ru.ixrevia.common.ecg.analysis;

class Sample {
	public double time;
	public double value;
	
	public Sample() {
	}

	public Sample(double time, double value) {
		this.time = time;
		this.value = value;
	}
}
