package app.dongle.signal;

/**
 * ECG leads. The order and the names are persisted (JSON keeps {@link #name()}, EDF labels follow
 * {@link #values()}), so neither may change.
 */
public enum Lead
{

	I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6;

	/**
	 * The six limb leads a two-channel unit yields (one renderer per entry).
	 */
	public static final Lead[] ALL = {I, II, III, aVR, aVL, aVF};

	/**
	 * Leads shown while no cardiogram is bound.
	 */
	public static final Lead[] DEFAULT_LEADS = {I, II, III, aVR, aVL, aVF};

}
