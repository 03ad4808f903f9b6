/*
 * Holds integer identifiers for drawable resources as public static final int fields, one per
 * name, which other code reads to refer to each image or shape. Two kinds of field are mixed.
 * Fields given a value at the declaration are compile-time constants that javac copies into every
 * class that reads them. Blank fields get their value once in the static initializer and are read
 * from this class at run time. Across both kinds the values rise in declaration order and no value
 * appears twice.
 */
package app.resources;

/**
 * Final, so it cannot be subclassed; it still gets the implicit public constructor, but instances
 * carry no state, so the fields are always read statically.
 */
public final class DrawableIds {
    /**
     * Blank final: it is declared without a value, so the compiler requires exactly one assignment
     * in the static block below, where it gets 2131230778. Leaving it unassigned, or assigning it
     * twice, fails compilation. It is not a constant expression, so it cannot label a switch case
     * or serve as an annotation value.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Set in place, so this is a compile-time constant that javac copies into classes that read
     * it; after changing 2131230779, recompile every such class or it keeps the old number.
     */
    public static final int abc_action_bar_item_background_material = 2131230779;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * 2131230783 comes directly after abc_btn_check_material_anim, which gets 2131230782 in the
     * static block, so the two kinds of field interleave one number apart. Check any new or
     * changed value against both lists to keep every value distinct.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230783;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230784;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230789;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230790;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230791;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230792;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    public static final int abc_control_background_material = 2131230796;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230800;
    public static final int abc_ic_clear_material = 2131230801;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131230803;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131230806;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131230810;
    public static final int abc_ic_star_black_16dp = 2131230811;
    public static final int abc_ic_star_black_36dp = 2131230812;
    public static final int abc_ic_star_black_48dp = 2131230813;
    public static final int abc_ic_star_half_black_16dp = 2131230814;
    public static final int abc_ic_star_half_black_36dp = 2131230815;
    public static final int abc_ic_star_half_black_48dp = 2131230816;
    public static final int abc_ic_voice_search_api_material = 2131230817;
    public static final int abc_item_background_holo_dark = 2131230818;
    public static final int abc_item_background_holo_light = 2131230819;
    public static final int abc_list_divider_material = 2131230820;
    /**
     * Gets 2131230821 in the static block, filling the slot between abc_list_divider_material
     * (2131230820) and abc_list_focused_holo (2131230822).
     */
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131230822;
    public static final int abc_list_longpressed_holo = 2131230823;
    public static final int abc_list_pressed_holo_dark = 2131230824;
    public static final int abc_list_pressed_holo_light = 2131230825;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230826;
    public static final int abc_list_selector_background_transition_holo_light = 2131230827;
    public static final int abc_list_selector_disabled_holo_dark = 2131230828;
    public static final int abc_list_selector_disabled_holo_light = 2131230829;
    public static final int abc_list_selector_holo_dark = 2131230830;
    public static final int abc_list_selector_holo_light = 2131230831;
    /**
     * Blank, like the four fields below; the static block gives them 2131230832 through
     * 2131230836, which fill the gap between the inline 2131230831 and 2131230837.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230837;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230838;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230839;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230840;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230841;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230850;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * 2131230863 ends the unbroken run that began at 2131230778; the next field jumps to
     * 2131231002, so neighbouring names need not have adjacent values.
     */
    public static final int abc_vector_test = 2131230863;
    public static final int btn_checkbox_checked_mtrl = 2131231002;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231003;
    public static final int btn_checkbox_unchecked_mtrl = 2131231004;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231005;
    public static final int btn_radio_off_mtrl = 2131231006;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231007;
    public static final int btn_radio_on_mtrl = 2131231008;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231009;
    /**
     * A second jump, from 2131231009 to 2131231131; the notification entries then run one apart up
     * to 2131231142.
     */
    public static final int notification_action_background = 2131231131;
    public static final int notification_bg = 2131231132;
    public static final int notification_bg_low = 2131231133;
    public static final int notification_bg_low_normal = 2131231134;
    public static final int notification_bg_low_pressed = 2131231135;
    public static final int notification_bg_normal = 2131231136;
    public static final int notification_bg_normal_pressed = 2131231137;
    public static final int notification_icon_background = 2131231138;
    public static final int notification_template_icon_bg = 2131231139;
    public static final int notification_template_icon_low_bg = 2131231140;
    public static final int notification_tile_bg = 2131231141;
    public static final int notify_panel_notification_icon_bg = 2131231142;
    /**
     * The two tooltip values, 2131231311 and 2131231312, close the class and are the highest here.
     */
    public static final int tooltip_frame_dark = 2131231311;
    public static final int tooltip_frame_light = 2131231312;

    static {
        // Runs once, when the class is initialised, for example the first time a blank field is
        // read, and assigns every blank final above in the same rising order as the declarations.
        // Reading an in-place constant from another class does not run this block, because that
        // value was already copied in at compile time.
        abc_ab_share_pack_mtrl_alpha = 2131230778;
        abc_btn_borderless_material = 2131230780;
        abc_btn_check_material = 2131230781;
        abc_btn_check_material_anim = 2131230782;
        abc_btn_colored_material = 2131230785;
        abc_btn_default_mtrl_shape = 2131230786;
        abc_btn_radio_material = 2131230787;
        abc_btn_radio_material_anim = 2131230788;
        abc_cab_background_internal_bg = 2131230793;
        abc_cab_background_top_material = 2131230794;
        abc_cab_background_top_mtrl_alpha = 2131230795;
        abc_dialog_material_background = 2131230797;
        abc_edit_text_material = 2131230798;
        abc_ic_ab_back_material = 2131230799;
        abc_ic_commit_search_api_mtrl_alpha = 2131230802;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230804;
        abc_ic_menu_cut_mtrl_alpha = 2131230805;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230807;
        abc_ic_menu_selectall_mtrl_alpha = 2131230808;
        abc_ic_menu_share_mtrl_alpha = 2131230809;
        abc_list_divider_mtrl_alpha = 2131230821;
        abc_menu_hardkey_panel_mtrl_mult = 2131230832;
        abc_popup_background_mtrl_mult = 2131230833;
        abc_ratingbar_indicator_material = 2131230834;
        abc_ratingbar_material = 2131230835;
        abc_ratingbar_small_material = 2131230836;
        abc_seekbar_thumb_material = 2131230842;
        abc_seekbar_tick_mark_material = 2131230843;
        abc_seekbar_track_material = 2131230844;
        abc_spinner_mtrl_am_alpha = 2131230845;
        abc_spinner_textfield_background_material = 2131230846;
        abc_switch_thumb_material = 2131230847;
        abc_switch_track_mtrl_alpha = 2131230848;
        abc_tab_indicator_material = 2131230849;
        abc_text_cursor_material = 2131230851;
        abc_text_select_handle_left_mtrl_dark = 2131230852;
        abc_text_select_handle_left_mtrl_light = 2131230853;
        abc_text_select_handle_middle_mtrl_dark = 2131230854;
        abc_text_select_handle_middle_mtrl_light = 2131230855;
        abc_text_select_handle_right_mtrl_dark = 2131230856;
        abc_text_select_handle_right_mtrl_light = 2131230857;
        abc_textfield_activated_mtrl_alpha = 2131230858;
        abc_textfield_default_mtrl_alpha = 2131230859;
        abc_textfield_search_activated_mtrl_alpha = 2131230860;
        abc_textfield_search_default_mtrl_alpha = 2131230861;
        // The last assignment, 2131230862, sits just below abc_vector_test's inline 2131230863, so
        // every number from 2131230778 to 2131230863 is used exactly once.
        abc_textfield_search_material = 2131230862;
    }
}
