/*
 * Holds layout resource IDs sharing the 0x7f0c high half. Fields assigned in the static block are
 * read at run time, while fields with inline constant values are copied into using classes at
 * compile time. The two groups interleave without a repeated value, so a new or changed ID must be
 * checked against both.
 */
package app.res;

/**
 * Layout resource IDs.
 */
public final class LayoutIds {
    /**
     * Blank finals: each must be assigned exactly once in the static block, or compilation fails.
     * They are not compile-time constants, so switch case labels cannot use them.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view;
    public static final int abc_activity_chooser_view_list_item;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_tooltip;
    public static final int support_simple_spinner_dropdown_item;

    /**
     * Inline constants: a using class keeps its own copy of each value, so any change here needs
     * callers to be recompiled as well.
     */
    public static final int abc_action_bar_up_container = 0x7f0c0001;
    public static final int abc_action_mode_bar = 0x7f0c0004;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
    public static final int abc_alert_dialog_material = 0x7f0c0009;
    public static final int abc_alert_dialog_title_material = 0x7f0c000a;
    public static final int abc_screen_content_include = 0x7f0c0014;
    public static final int custom_dialog = 0x7f0c0023;
    public static final int notification_action = 0x7f0c005f;
    public static final int notification_action_tombstone = 0x7f0c0060;
    public static final int notification_template_custom_big = 0x7f0c0067;
    public static final int notification_template_icon_group = 0x7f0c0068;
    public static final int notification_template_part_chronometer = 0x7f0c006c;
    public static final int notification_template_part_time = 0x7f0c006d;
    public static final int select_dialog_item_material = 0x7f0c007e;
    public static final int select_dialog_multichoice_material = 0x7f0c007f;
    public static final int select_dialog_singlechoice_material = 0x7f0c0080;

    static {
        // Fills the gaps between the inline values. For example, 0x7f0c0000, 0x7f0c0002 and
        // 0x7f0c0003 surround abc_action_bar_up_container at 0x7f0c0001.
        abc_action_bar_title_item = 0x7f0c0000;
        abc_action_menu_item_layout = 0x7f0c0002;
        abc_action_menu_layout = 0x7f0c0003;
        abc_action_mode_close_item_material = 0x7f0c0005;
        abc_activity_chooser_view = 0x7f0c0006;
        abc_activity_chooser_view_list_item = 0x7f0c0007;
        abc_cascading_menu_item_layout = 0x7f0c000b;
        abc_dialog_title_material = 0x7f0c000c;
        abc_expanded_menu_layout = 0x7f0c000d;
        abc_list_menu_item_checkbox = 0x7f0c000e;
        abc_list_menu_item_icon = 0x7f0c000f;
        abc_list_menu_item_layout = 0x7f0c0010;
        abc_list_menu_item_radio = 0x7f0c0011;
        abc_popup_menu_header_item_layout = 0x7f0c0012;
        abc_popup_menu_item_layout = 0x7f0c0013;
        abc_screen_simple = 0x7f0c0015;
        abc_screen_simple_overlay_action_mode = 0x7f0c0016;
        abc_screen_toolbar = 0x7f0c0017;
        abc_search_dropdown_item_icons_2line = 0x7f0c0018;
        abc_search_view = 0x7f0c0019;
        abc_tooltip = 0x7f0c001b;
        // The value 0x7f0c0081 directly follows the inline select_dialog_singlechoice_material at
        // 0x7f0c0080.
        support_simple_spinner_dropdown_item = 0x7f0c0081;
    }
}
