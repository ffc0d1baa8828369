/*
 * Holds int identifiers for the dimension resources of the androidx.browser package, one public
 * static final field per name. Most are fixed in their declarations; the two browser_actions
 * fields are left blank there and set once in the static block at the end.
 */
package androidx.browser;

public final class R$dimen {
    /**
     * Declared without a value, so this is not a compile-time constant: code in other classes
     * reads the field at run time, after the static block has run, instead of having the number
     * copied into it.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    /**
     * Initialized with a literal, so this and each later initialized field is a constant variable
     * whose value Java copies into any code that reads it.
     */
    public static final int compat_button_inset_horizontal_material = 2131034206;
    public static final int compat_button_inset_vertical_material = 2131034207;
    public static final int compat_button_padding_horizontal_material = 2131034208;
    public static final int compat_button_padding_vertical_material = 2131034209;
    public static final int compat_control_corner_material = 2131034210;
    public static final int compat_notification_large_icon_max_height = 2131034211;
    public static final int compat_notification_large_icon_max_width = 2131034212;
    public static final int notification_action_icon_size = 2131034237;
    public static final int notification_action_text_size = 2131034238;
    public static final int notification_big_circle_margin = 2131034239;
    public static final int notification_content_margin_start = 2131034240;
    public static final int notification_large_icon_height = 2131034241;
    public static final int notification_large_icon_width = 2131034242;
    public static final int notification_main_column_padding_top = 2131034243;
    public static final int notification_media_narrow_margin = 2131034244;
    public static final int notification_right_icon_size = 2131034245;
    public static final int notification_right_side_padding_top = 2131034246;
    public static final int notification_small_icon_background_padding = 2131034247;
    public static final int notification_small_icon_size_as_large = 2131034248;
    public static final int notification_subtext_size = 2131034249;
    public static final int notification_top_pad = 2131034250;
    public static final int notification_top_pad_large_text = 2131034251;

    static {
        // Each blank final must be assigned exactly once here; dropping either assignment is a
        // compile error.
        browser_actions_context_menu_max_width = 2131034201;
        browser_actions_context_menu_min_padding = 2131034202;
    }
}
