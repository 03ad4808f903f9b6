/*
 * Lists integer ids for dimension resources, named after compat button and control sizes, fast
 * scrolling, item touch helper limits and notification layout metrics. The class is final and
 * holds only compile-time constants, so code refers to each id statically and the value is inlined
 * at every use.
 */
package app.resources;

public final class DimenIds {
    /**
     * When passed to Resources lookups such as getDimensionPixelSize, each value must match the id
     * of the same name in the app's compiled resources; otherwise the lookup returns another
     * dimension or throws Resources.NotFoundException.
     */
    public static final int compat_button_inset_horizontal_material = 0x7f07007e;
    public static final int compat_button_inset_vertical_material = 0x7f07007f;
    public static final int compat_button_padding_horizontal_material = 0x7f070080;
    public static final int compat_button_padding_vertical_material = 0x7f070081;
    public static final int compat_control_corner_material = 0x7f070082;
    public static final int compat_notification_large_icon_max_height = 0x7f070083;
    public static final int compat_notification_large_icon_max_width = 0x7f070084;
    /**
     * Values rise by one within each run and jump between runs, as from 0x7f070084 above to
     * 0x7f070088 here.
     */
    public static final int fastscroll_default_thickness = 0x7f070088;
    public static final int fastscroll_margin = 0x7f070089;
    public static final int fastscroll_minimum_range = 0x7f07008a;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f070093;
    public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f070094;
    public static final int item_touch_helper_swipe_escape_velocity = 0x7f070095;
    public static final int notification_action_icon_size = 0x7f070096;
    public static final int notification_action_text_size = 0x7f070097;
    public static final int notification_big_circle_margin = 0x7f070098;
    public static final int notification_content_margin_start = 0x7f070099;
    public static final int notification_large_icon_height = 0x7f07009a;
    public static final int notification_large_icon_width = 0x7f07009b;
    public static final int notification_main_column_padding_top = 0x7f07009c;
    public static final int notification_media_narrow_margin = 0x7f07009d;
    public static final int notification_right_icon_size = 0x7f07009e;
    public static final int notification_right_side_padding_top = 0x7f07009f;
    public static final int notification_small_icon_background_padding = 0x7f0700a0;
    public static final int notification_small_icon_size_as_large = 0x7f0700a1;
    public static final int notification_subtext_size = 0x7f0700a2;
    public static final int notification_top_pad = 0x7f0700a3;
    public static final int notification_top_pad_large_text = 0x7f0700a4;
}
