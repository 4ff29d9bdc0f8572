package app.dongle.signal;

/**
 * Provide feasible data.
 *
 *
 * @see CombinedSignal
 * @see IntSignal
 */
public interface FloatSignal
		extends Signal
{

	/**
	 * Converts int values from the signal channel to the {@code float} values.
	 *
	 * @param lead      ECG lead
	 * @param sampleIdx first sample
	 * @param size      end of the sample range, exclusive
	 * @param buf       output array
	 */
	void getFloatRange(Lead lead,
	                int sampleIdx,
	                int size,
	                float[] buf);


	/**
	 * Converts int values from the signal channel to the {@code double} values.
	 *
	 * @param lead ECG lead
	 * @param from first sample
	 * @param end  end of the sample range, exclusive
	 * @param buf  output array
	 */
	void getDoubleRange(Lead lead,
	       int from,
	       int end,
	       double[] buf);


	/**
	 * @return snippet buffer, {@code int[channels][samples]}
	 */
	int[][] getBuffer();


	/**
	 * Copies signal snippet data into the buffer.
	 *
	 * @param data signals
	 */
	void copyFrom(int[][] data);


}
