/*
 * Groups integer resource ids used as string keys. Some are assigned where declared and others in
 * the static block; only those with an initializer on the declaration are compile-time constants.
 * The rest are blank finals, which Java does not inline into other classes and does not accept as
 * case labels.
 */
package app.dongle;

public final class StringIds
{

	public static final int off;
	public static final int filterLPF;
	public static final int filterMedian;
	public static final int filterHPF;
	public static final int filterRJ;
	public static final int Hz;

	/**
	 * The three timeString ids below are set in the static block, while their F variants are
	 * constants on the declaration.
	 */
	public static final int timeString;
	public static final int timeStringMin;
	public static final int timeStringSec;
	public static final int  timeStringMinF = 2131820973;
	public static final int timeStringSecF = 2131820975;

	/**
	 * Set in the static block, so callers read it at run time, not as an inlined value.
	 */
	public static final int pleaseInstallUpdatePlayServices;

	/**
	 * Every id from here to the end of the list is a compile-time constant and can be used in a
	 * switch.
	 */
	public static final int common_google_play_services_enable_button = 2131820618;
	public static final int common_google_play_services_enable_text = 2131820619;
	public static final int common_google_play_services_enable_title = 2131820620;
	public static final int common_google_play_services_install_button = 2131820621;
	public static final int common_google_play_services_install_text = 2131820622;
	public static final int common_google_play_services_install_title = 2131820623;
	public static final int common_google_play_services_notification_channel_name = 2131820624;
	public static final int common_google_play_services_notification_ticker = 2131820625;
	public static final int common_google_play_services_unknown_issue = 2131820626;
	public static final int common_google_play_services_unsupported_text = 2131820627;
	public static final int common_google_play_services_update_button = 2131820628;
	public static final int common_google_play_services_update_text = 2131820629;
	public static final int common_google_play_services_update_title = 2131820630;
	public static final int common_google_play_services_updating_text = 2131820631;
	public static final int common_google_play_services_wear_update_text = 2131820632;
	public static final int common_open_on_phone = 2131820633;
	public static final int common_signin_button_text = 2131820634;
	public static final int common_signin_button_text_long = 2131820635;
	public static final int status_bar_notification_info_overflow = 2131820965;

	static {
		Hz = 2131820548;
		filterHPF = 2131820716;
		filterLPF = 2131820717;
		filterMedian = 2131820718;
		filterRJ = 2131820719;
		off = 2131820833;
		pleaseInstallUpdatePlayServices = 2131820865;
		timeString = 2131820971;
		timeStringMin = 2131820972;
		timeStringSec = 2131820974;
	}

}
