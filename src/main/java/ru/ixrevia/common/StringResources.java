/*
 * Maps string resource names to int ids, one public static final int per string, in a final class
 * with no methods. The entries run in ASCII order of their names, capitals before lowercase and
 * digits before underscores, and the values rise strictly along that order. Code should name a
 * field rather than compute one id from another, because the values skip numbers.
 */
package ru.ixrevia.common;

public final class StringResources {
    /**
     * Hz comes first because the capital H sorts before any lowercase letter; its value is
     * 2131820548, yet the next entry is 2131820555, a gap of seven.
     */
    public static final int Hz = 2131820548;
    /**
     * The abc_ names fill 27 consecutive values, 2131820555 through 2131820581, then the numbers
     * jump to 2131820587 at app_name_ecg_common.
     */
    public static final int abc_action_bar_home_description = 2131820555;
    public static final int abc_action_bar_up_description = 2131820556;
    public static final int abc_action_menu_overflow_description = 2131820557;
    public static final int abc_action_mode_done = 2131820558;
    public static final int abc_activity_chooser_view_see_all = 2131820559;
    public static final int abc_activitychooserview_choose_application = 2131820560;
    public static final int abc_capital_off = 2131820561;
    public static final int abc_capital_on = 2131820562;
    public static final int abc_menu_alt_shortcut_label = 2131820563;
    public static final int abc_menu_ctrl_shortcut_label = 2131820564;
    public static final int abc_menu_delete_shortcut_label = 2131820565;
    public static final int abc_menu_enter_shortcut_label = 2131820566;
    public static final int abc_menu_function_shortcut_label = 2131820567;
    public static final int abc_menu_meta_shortcut_label = 2131820568;
    public static final int abc_menu_shift_shortcut_label = 2131820569;
    public static final int abc_menu_space_shortcut_label = 2131820570;
    public static final int abc_menu_sym_shortcut_label = 2131820571;
    public static final int abc_prepend_shortcut_label = 2131820572;
    public static final int abc_search_hint = 2131820573;
    public static final int abc_searchview_description_clear = 2131820574;
    public static final int abc_searchview_description_query = 2131820575;
    public static final int abc_searchview_description_search = 2131820576;
    public static final int abc_searchview_description_submit = 2131820577;
    public static final int abc_searchview_description_voice = 2131820578;
    public static final int abc_shareactionprovider_share_with = 2131820579;
    public static final int abc_shareactionprovider_share_with_application = 2131820580;
    public static final int abc_toolbar_collapse_description = 2131820581;
    /**
     * The two app_name entries are adjacent values, 2131820587 and 2131820588, before another gap
     * to autodetectScale at 2131820595.
     */
    public static final int app_name_ecg_common = 2131820587;
    public static final int app_name_lib = 2131820588;
    public static final int autodetectScale = 2131820595;
    public static final int cardiogramLegend = 2131820606;
    public static final int cardiogramLegendSerial = 2131820607;
    public static final int close = 2131820615;
    /**
     * comment sorts before common_google_play_services because e comes before o at the fifth
     * letter, so its value, 2131820617, lies just below that group.
     */
    public static final int comment = 2131820617;
    /**
     * The fifteen common_google_play_services entries run 2131820618 to 2131820632 without a gap,
     * and common_open_on_phone and the two sign-in strings continue to 2131820635.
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
    /**
     * The three country entries and the five crash_ entries that follow form one unbroken run,
     * 2131820642 through 2131820649.
     */
    public static final int countryRussia = 2131820642;
    public static final int countryRussiaV = 2131820643;
    public static final int countryZimbabwe = 2131820644;
    public static final int crash_dialog_comment_prompt = 2131820645;
    public static final int crash_dialog_ok_toast = 2131820646;
    public static final int crash_dialog_text = 2131820647;
    public static final int crash_dialog_title = 2131820648;
    public static final int crash_toast_text = 2131820649;
    /**
     * The distress2_ family has six names, including unknown, while distress_ has five and no
     * unknown, so the two families do not pair one to one by position.
     */
    public static final int distress2_compensated = 2131820658;
    public static final int distress2_critical = 2131820659;
    public static final int distress2_damaging = 2131820660;
    public static final int distress2_normal = 2131820661;
    public static final int distress2_risky = 2131820662;
    public static final int distress2_unknown = 2131820663;
    public static final int distress_compensated = 2131820664;
    public static final int distress_critical = 2131820665;
    public static final int distress_damaging = 2131820666;
    public static final int distress_normal = 2131820667;
    public static final int distress_risky = 2131820668;
    /**
     * doneExportTo and durationAt sit apart from the export names because ordering follows the
     * whole name, not its meaning; exportTo through exportingProgressPercent run 2131820704 to
     * 2131820708.
     */
    public static final int doneExportTo = 2131820671;
    public static final int durationAt = 2131820677;
    public static final int edf = 2131820693;
    public static final int errorExpotring = 2131820696;
    public static final int exportTo = 2131820704;
    public static final int exportedTo = 2131820705;
    public static final int exporting = 2131820706;
    public static final int exportingProgress = 2131820707;
    public static final int exportingProgressPercent = 2131820708;
    /**
     * The filter name and its four variants take five consecutive values, 2131820715 to
     * 2131820719.
     */
    public static final int filter = 2131820715;
    public static final int filterHPF = 2131820716;
    public static final int filterLPF = 2131820717;
    public static final int filterMedian = 2131820718;
    public static final int filterRJ = 2131820719;
    public static final int finishing = 2131820721;
    /**
     * The heartStatus names take eleven consecutive values, 2131820747 to 2131820757;
     * heartStatus_ok is last because lowercase o sorts after every capital.
     */
    public static final int heartStatus = 2131820747;
    public static final int heartStatus_Dizziness = 2131820748;
    public static final int heartStatus_Gasp = 2131820749;
    public static final int heartStatus_Intermission = 2131820750;
    public static final int heartStatus_Palpitation = 2131820751;
    public static final int heartStatus_PressingWeakness = 2131820752;
    public static final int heartStatus_StabbingPain = 2131820753;
    public static final int heartStatus_TenderPain = 2131820754;
    public static final int heartStatus_Weakness = 2131820755;
    public static final int heartStatus_Wheeze = 2131820756;
    public static final int heartStatus_ok = 2131820757;
    public static final int inMotion = 2131820767;
    public static final int mitbih = 2131820791;
    public static final int no = 2131820829;
    public static final int noDeviceFound = 2131820830;
    public static final int off = 2131820833;
    public static final int otherAvailableDevices = 2131820835;
    public static final int pairedDevices = 2131820841;
    /**
     * The twelve pdf entries run 2131820852 to 2131820863 without a gap, with permissionRequeired
     * immediately after at 2131820864.
     */
    public static final int pdf = 2131820852;
    public static final int pdfAge = 2131820853;
    public static final int pdfCm = 2131820854;
    public static final int pdfHeartRate = 2131820855;
    public static final int pdfHeight = 2131820856;
    public static final int pdfKg = 2131820857;
    public static final int pdfRecofdedWith = 2131820858;
    public static final int pdfResearchTime = 2131820859;
    public static final int pdfSex = 2131820860;
    public static final int pdfStressLevel = 2131820861;
    public static final int pdfSubject = 2131820862;
    public static final int pdfWeight = 2131820863;
    public static final int permissionRequeired = 2131820864;
    public static final int pleaseInstallUpdatePlayServices = 2131820865;
    public static final int profileDetails = 2131820877;
    public static final int quality = 2131820884;
    public static final int research = 2131820893;
    public static final int researchCardiogram = 2131820898;
    public static final int researchResults = 2131820908;
    public static final int saving = 2131820916;
    public static final int scale = 2131820917;
    public static final int scanForDevices = 2131820918;
    public static final int search_menu_title = 2131820919;
    public static final int selectDeviceToConnect = 2131820921;
    /**
     * The six speed names run 2131820956 to 2131820961 in string order, so speed100 precedes
     * speed25; the suffixes 10, 25, 50 and 100 are the values listed in
     * ChartDefaults.speedOptions.
     */
    public static final int speed = 2131820956;
    public static final int speed10 = 2131820957;
    public static final int speed100 = 2131820958;
    public static final int speed25 = 2131820959;
    public static final int speed50 = 2131820960;
    public static final int speed_ = 2131820961;
    public static final int status_bar_notification_info_overflow = 2131820965;
    /**
     * The five timeString names take consecutive values 2131820971 to 2131820975, each variant
     * sorted after its shorter prefix.
     */
    public static final int timeString = 2131820971;
    public static final int timeStringMin = 2131820972;
    public static final int timeStringMinF = 2131820973;
    public static final int timeStringSec = 2131820974;
    public static final int timeStringSecF = 2131820975;
    /**
     * The four voltageScale names run 2131820989 to 2131820992 in string order, which puts
     * voltageScale5 after voltageScale20.
     */
    public static final int voltageScale = 2131820989;
    public static final int voltageScale10 = 2131820990;
    public static final int voltageScale20 = 2131820991;
    public static final int voltageScale5 = 2131820992;
    /**
     * yes holds the highest value here, 2131820998, as the last name in ASCII order.
     */
    public static final int yes = 2131820998;
}
