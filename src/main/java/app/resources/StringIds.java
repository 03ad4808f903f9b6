/*
 * Holds integer identifiers for string resources as public static final int fields. Some are set
 * in place as compile-time constants; the rest are blank and set once in the static initializer.
 * Values are distinct and rise in declaration order, running unbroken from 2131886125 to
 * 2131886151, then 2131886609 and 2131886669.
 */
package app.resources;

public final class StringIds {
    public static final int abc_action_bar_home_description = 2131886125;
    /**
     * Blank, so it gets 2131886126 in the static block, between the inline 2131886125 and
     * 2131886127.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131886127;
    public static final int abc_action_mode_done = 2131886128;
    public static final int abc_activity_chooser_view_see_all = 2131886129;
    public static final int abc_activitychooserview_choose_application = 2131886130;
    public static final int abc_capital_off = 2131886131;
    public static final int abc_capital_on = 2131886132;
    /**
     * This field and the nine after it are blank and get the consecutive values 2131886133 through
     * 2131886142 in the static block.
     */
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
    public static final int abc_search_hint = 2131886143;
    public static final int abc_searchview_description_clear = 2131886144;
    public static final int abc_searchview_description_query = 2131886145;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131886147;
    public static final int abc_searchview_description_voice = 2131886148;
    public static final int abc_shareactionprovider_share_with = 2131886149;
    public static final int abc_shareactionprovider_share_with_application = 2131886150;
    public static final int abc_toolbar_collapse_description = 2131886151;
    public static final int search_menu_title = 2131886609;
    public static final int status_bar_notification_info_overflow = 2131886669;

    static {
        // Runs once at class initialisation and sets each blank final exactly once. The inline
        // constants above are copied into readers at compile time, so changing one needs those
        // readers recompiled, while values set here are read from this class.
        abc_action_bar_up_description = 2131886126;
        abc_menu_alt_shortcut_label = 2131886133;
        abc_menu_ctrl_shortcut_label = 2131886134;
        abc_menu_delete_shortcut_label = 2131886135;
        abc_menu_enter_shortcut_label = 2131886136;
        abc_menu_function_shortcut_label = 2131886137;
        abc_menu_meta_shortcut_label = 2131886138;
        abc_menu_shift_shortcut_label = 2131886139;
        abc_menu_space_shortcut_label = 2131886140;
        abc_menu_sym_shortcut_label = 2131886141;
        abc_prepend_shortcut_label = 2131886142;
        abc_searchview_description_search = 2131886146;
    }
}
