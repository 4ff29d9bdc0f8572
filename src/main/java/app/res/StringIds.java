/*
 * Holds string resource IDs sharing the 0x7f11 high half, split between blank finals set in a
 * static block and inline compile-time constants that callers copy at compile time. The two groups
 * interleave without repeats.
 */
package app.res;

/**
 * String resource IDs.
 */
public final class StringIds {
    public static final int abc_action_bar_up_description;
    public static final int abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application;
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    /**
     * Blank finals like this one are read from the class at run time, so changing their values
     * does not require recompiling callers.
     */
    public static final int abc_searchview_description_search;
    
    /**
     * Inline constants: callers compile in these literal values and must be rebuilt when one
     * changes.
     */
    public static final int abc_action_bar_home_description = 0x7f11000b;
    public static final int abc_action_menu_overflow_description = 0x7f11000d;
    public static final int abc_action_mode_done = 0x7f11000e;
    public static final int abc_capital_off = 0x7f110011;
    public static final int abc_capital_on = 0x7f110012;
    public static final int abc_search_hint = 0x7f11001d;
    public static final int abc_searchview_description_clear = 0x7f11001e;
    public static final int abc_searchview_description_query = 0x7f11001f;
    public static final int abc_searchview_description_submit = 0x7f110021;
    public static final int abc_searchview_description_voice = 0x7f110022;
    public static final int abc_shareactionprovider_share_with = 0x7f110023;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110024;
    public static final int abc_toolbar_collapse_description = 0x7f110025;
    /**
     * This value is higher than the next line's 0x7f110177, so declarations are not kept in
     * numeric order. Field order has no effect on the values themselves.
     */
    public static final int status_bar_notification_info_overflow = 0x7f1101a5;
    public static final int search_menu_title = 0x7f110177;

    static {
        // Each blank final above is assigned here exactly once. Values such as 0x7f11000c fill the
        // gaps between inline constants like 0x7f11000b and 0x7f11000d.
        abc_action_bar_up_description = 0x7f11000c;
        abc_activity_chooser_view_see_all = 0x7f11000f;
        abc_activitychooserview_choose_application = 0x7f110010;
        abc_menu_alt_shortcut_label = 0x7f110013;
        abc_menu_ctrl_shortcut_label = 0x7f110014;
        abc_menu_delete_shortcut_label = 0x7f110015;
        abc_menu_enter_shortcut_label = 0x7f110016;
        abc_menu_function_shortcut_label = 0x7f110017;
        abc_menu_meta_shortcut_label = 0x7f110018;
        abc_menu_shift_shortcut_label = 0x7f110019;
        abc_menu_space_shortcut_label = 0x7f11001a;
        abc_menu_sym_shortcut_label = 0x7f11001b;
        abc_prepend_shortcut_label = 0x7f11001c;
        abc_searchview_description_search = 0x7f110020;
    }
}
