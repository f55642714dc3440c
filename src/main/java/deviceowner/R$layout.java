/*
 * Maps each layout name to a fixed int resource ID, so code can name a layout by a Java constant
 * instead of a raw number. Every value is 0x7f0d0000 plus a running index. The fields are in
 * ascending name order, and the index rises by one per field from 0x0000 to 0x00bd, so all 190 IDs
 * are distinct and leave no gaps. Each field is a public static final int with a constant
 * initializer, so the compiler copies its value into every class that reads it, and a changed
 * value here only reaches callers that are recompiled. The class holds no state and has no
 * methods.
 */
package deviceowner;

public final class R$layout {
    /**
     * As the first entry, index 0, this ID is exactly the 0x7f0d0000 base, which is 2131558400 in
     * decimal. Its top byte is below 0x80, so every ID in this class is a positive int.
     */
    public static final int abc_action_bar_title_item = 0x7f0d0000;
    public static final int abc_action_bar_up_container = 0x7f0d0001;
    public static final int abc_action_bar_view_list_nav_layout = 0x7f0d0002;
    public static final int abc_action_menu_item_layout = 0x7f0d0003;
    public static final int abc_action_menu_layout = 0x7f0d0004;
    public static final int abc_action_mode_bar = 0x7f0d0005;
    public static final int abc_action_mode_close_item_material = 0x7f0d0006;
    public static final int abc_activity_chooser_view = 0x7f0d0007;
    public static final int abc_activity_chooser_view_list_item = 0x7f0d0008;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0d0009;
    /**
     * Names are compared by character code. abc_alert_dialog_button_bar_material therefore comes
     * before this one: after the shared abc_alert_dialog_ prefix, 'b' sorts ahead of 'm'.
     */
    public static final int abc_alert_dialog_material = 0x7f0d000a;
    public static final int abc_alert_dialog_title_material = 0x7f0d000b;
    public static final int abc_cascading_menu_item_layout = 0x7f0d000c;
    public static final int abc_dialog_title_material = 0x7f0d000d;
    public static final int abc_expanded_menu_layout = 0x7f0d000e;
    /**
     * Index 0x0f is 15, and the next field rolls over to 0x10, which is 16. The index is counted
     * in hexadecimal and no value is skipped.
     */
    public static final int abc_list_menu_item_checkbox = 0x7f0d000f;
    public static final int abc_list_menu_item_icon = 0x7f0d0010;
    public static final int abc_list_menu_item_layout = 0x7f0d0011;
    public static final int abc_list_menu_item_radio = 0x7f0d0012;
    public static final int abc_popup_menu_header_item_layout = 0x7f0d0013;
    public static final int abc_popup_menu_item_layout = 0x7f0d0014;
    public static final int abc_screen_content_include = 0x7f0d0015;
    public static final int abc_screen_simple = 0x7f0d0016;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f0d0017;
    public static final int abc_screen_toolbar = 0x7f0d0018;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f0d0019;
    public static final int abc_search_view = 0x7f0d001a;
    public static final int abc_select_dialog_material = 0x7f0d001b;
    public static final int abc_tooltip = 0x7f0d001c;
    /**
     * Sorting uses the whole name, not a prefix group, so the activity_ entries follow the abc_
     * block because 'b' comes before 'c' at the second character.
     */
    public static final int activity_all_settings = 0x7f0d001d;
    public static final int activity_device_info = 0x7f0d001e;
    public static final int activity_dialog_lge_support = 0x7f0d001f;
    /**
     * Code passes the int value, not the name, to calls that inflate a layout, and by the usual
     * Android R-class convention that int is resolved against the packaged resources at run time.
     */
    public static final int activity_drawer = 0x7f0d0020;
    public static final int activity_export_files_dialog = 0x7f0d0021;
    public static final int activity_import_export_files = 0x7f0d0022;
    public static final int activity_license = 0x7f0d0023;
    public static final int activity_login = 0x7f0d0024;
    /**
     * Worked index: 0x25 is 37, so this is the thirty-eighth field counting from the 0x0000 entry,
     * and its full value is 2131558400 + 37 = 2131558437.
     */
    public static final int activity_main = 0x7f0d0025;
    public static final int activity_owner_welcome = 0x7f0d0026;
    public static final int activity_package_details = 0x7f0d0027;
    public static final int activity_password = 0x7f0d0028;
    public static final int activity_payment_webview = 0x7f0d0029;
    public static final int activity_permission_details_dialog = 0x7f0d002a;
    public static final int activity_premium_features = 0x7f0d002b;
    public static final int activity_q_r_code_scanner = 0x7f0d002c;
    public static final int activity_search_apps = 0x7f0d002d;
    public static final int activity_settings_pw_activity = 0x7f0d002e;
    public static final int activity_splash = 0x7f0d002f;
    public static final int activity_subscription_dialog = 0x7f0d0030;
    public static final int activity_web_view = 0x7f0d0031;
    /**
     * The IDs are consecutive, so adding a name between two existing ones while keeping this order
     * would shift the value of every field after it. Any ID value inlined or stored before such a
     * change would then refer to a different layout.
     */
    public static final int custom_dialog = 0x7f0d0032;
    public static final int design_bottom_navigation_item = 0x7f0d0033;
    public static final int design_bottom_sheet_dialog = 0x7f0d0034;
    public static final int design_layout_snackbar = 0x7f0d0035;
    /**
     * A name that is a prefix of another sorts first, so design_layout_snackbar and
     * design_layout_snackbar_include sit next to each other at indices 0x35 and 0x36.
     */
    public static final int design_layout_snackbar_include = 0x7f0d0036;
    public static final int design_layout_tab_icon = 0x7f0d0037;
    public static final int design_layout_tab_text = 0x7f0d0038;
    public static final int design_menu_item_action_area = 0x7f0d0039;
    public static final int design_navigation_item = 0x7f0d003a;
    public static final int design_navigation_item_header = 0x7f0d003b;
    public static final int design_navigation_item_separator = 0x7f0d003c;
    public static final int design_navigation_item_subheader = 0x7f0d003d;
    public static final int design_navigation_menu = 0x7f0d003e;
    public static final int design_navigation_menu_item = 0x7f0d003f;
    public static final int design_text_input_end_icon = 0x7f0d0040;
    public static final int design_text_input_start_icon = 0x7f0d0041;
    public static final int dialog_message_owner_app = 0x7f0d0042;
    public static final int dp_example = 0x7f0d0043;
    public static final int fragment_apps_list = 0x7f0d0044;
    public static final int fragment_navigation_drawer = 0x7f0d0045;
    /**
     * item_app_import_export_options comes before item_apps_grid because '_' (0x5f) has a lower
     * character code than 's' (0x73).
     */
    public static final int item_app_import_export_options = 0x7f0d0046;
    public static final int item_apps_grid = 0x7f0d0047;
    public static final int item_apps_list = 0x7f0d0048;
    public static final int item_bloatware_description = 0x7f0d0049;
    public static final int item_change_pin_dialog = 0x7f0d004a;
    public static final int item_change_settings_pin_dialog = 0x7f0d004b;
    public static final int item_create_folder_dialog = 0x7f0d004c;
    public static final int item_custom_loader = 0x7f0d004d;
    public static final int item_dialog_report_bloatware = 0x7f0d004e;
    public static final int item_download_apk_loader = 0x7f0d004f;
    public static final int item_export_files_dialog = 0x7f0d0050;
    public static final int item_exported_collections = 0x7f0d0051;
    public static final int item_file_lister = 0x7f0d0052;
    /**
     * item_filter_apps, item_filter_apps_options and item_filter_bloatware_apps take 0x53 to 0x55.
     * They are adjacent only because of the sort, and nothing in the ID values groups them.
     */
    public static final int item_filter_apps = 0x7f0d0053;
    public static final int item_filter_apps_options = 0x7f0d0054;
    public static final int item_filter_bloatware_apps = 0x7f0d0055;
    public static final int item_forgot_password_popup = 0x7f0d0056;
    public static final int item_knox_owner_app_activation = 0x7f0d0057;
    public static final int item_main_toolbar = 0x7f0d0058;
    public static final int item_navigation_drawer = 0x7f0d0059;
    public static final int item_new_profile_list = 0x7f0d005a;
    public static final int item_owner_app_steps_popup_dialog = 0x7f0d005b;
    public static final int item_package_permissions_details = 0x7f0d005c;
    public static final int item_profile_list_adapter = 0x7f0d005d;
    public static final int item_purchase_owner_app = 0x7f0d005e;
    public static final int item_single_button_alert_dialog = 0x7f0d005f;
    public static final int item_sort_app_by_item = 0x7f0d0060;
    public static final int item_subscription_non_subscription = 0x7f0d0061;
    public static final int item_sync_server_changes = 0x7f0d0062;
    public static final int item_two_button_alert_dialog = 0x7f0d0063;
    public static final int item_two_button_dialog = 0x7f0d0064;
    public static final int item_warning_dont_ask_again = 0x7f0d0065;
    /**
     * The m3_ entries come before the material_ ones because the digit '3' (0x33) sorts ahead of
     * any lowercase letter. Index 0x66 is 102.
     */
    public static final int m3_alert_dialog = 0x7f0d0066;
    public static final int m3_alert_dialog_actions = 0x7f0d0067;
    public static final int m3_alert_dialog_title = 0x7f0d0068;
    public static final int m3_auto_complete_simple_item = 0x7f0d0069;
    public static final int material_chip_input_combo = 0x7f0d006a;
    public static final int material_clock_display = 0x7f0d006b;
    public static final int material_clock_display_divider = 0x7f0d006c;
    public static final int material_clock_period_toggle = 0x7f0d006d;
    public static final int material_clock_period_toggle_land = 0x7f0d006e;
    /**
     * material_clock_period_toggle_land sorts before material_clockface_textview because, where
     * the two names first differ, '_' is lower than 'f'.
     */
    public static final int material_clockface_textview = 0x7f0d006f;
    public static final int material_clockface_view = 0x7f0d0070;
    public static final int material_radial_view_group = 0x7f0d0071;
    public static final int material_textinput_timepicker = 0x7f0d0072;
    public static final int material_time_chip = 0x7f0d0073;
    public static final int material_time_input = 0x7f0d0074;
    public static final int material_timepicker = 0x7f0d0075;
    public static final int material_timepicker_dialog = 0x7f0d0076;
    public static final int material_timepicker_textinput_display = 0x7f0d0077;
    /**
     * Index 0x78 is 120. mtrl_ follows material_ because 't' outranks 'a' at the second character.
     */
    public static final int mtrl_alert_dialog = 0x7f0d0078;
    public static final int mtrl_alert_dialog_actions = 0x7f0d0079;
    public static final int mtrl_alert_dialog_title = 0x7f0d007a;
    public static final int mtrl_alert_select_dialog_item = 0x7f0d007b;
    public static final int mtrl_alert_select_dialog_multichoice = 0x7f0d007c;
    public static final int mtrl_alert_select_dialog_singlechoice = 0x7f0d007d;
    public static final int mtrl_auto_complete_simple_item = 0x7f0d007e;
    public static final int mtrl_calendar_day = 0x7f0d007f;
    public static final int mtrl_calendar_day_of_week = 0x7f0d0080;
    /**
     * day_of_week comes before days_of_week by the same rule that puts an underscore ahead of a
     * letter, giving indices 0x80 and 0x81.
     */
    public static final int mtrl_calendar_days_of_week = 0x7f0d0081;
    public static final int mtrl_calendar_horizontal = 0x7f0d0082;
    public static final int mtrl_calendar_month = 0x7f0d0083;
    public static final int mtrl_calendar_month_labeled = 0x7f0d0084;
    public static final int mtrl_calendar_month_navigation = 0x7f0d0085;
    public static final int mtrl_calendar_months = 0x7f0d0086;
    public static final int mtrl_calendar_vertical = 0x7f0d0087;
    public static final int mtrl_calendar_year = 0x7f0d0088;
    public static final int mtrl_layout_snackbar = 0x7f0d0089;
    public static final int mtrl_layout_snackbar_include = 0x7f0d008a;
    public static final int mtrl_navigation_rail_item = 0x7f0d008b;
    /**
     * The mtrl_picker_ names run from 0x8c to 0x95, which is ten consecutive IDs (140 through
     * 149).
     */
    public static final int mtrl_picker_actions = 0x7f0d008c;
    public static final int mtrl_picker_dialog = 0x7f0d008d;
    public static final int mtrl_picker_fullscreen = 0x7f0d008e;
    public static final int mtrl_picker_header_dialog = 0x7f0d008f;
    public static final int mtrl_picker_header_fullscreen = 0x7f0d0090;
    public static final int mtrl_picker_header_selection_text = 0x7f0d0091;
    public static final int mtrl_picker_header_title_text = 0x7f0d0092;
    public static final int mtrl_picker_header_toggle = 0x7f0d0093;
    public static final int mtrl_picker_text_input_date = 0x7f0d0094;
    public static final int mtrl_picker_text_input_date_range = 0x7f0d0095;
    /**
     * Index 0x96 is 150, so this field's value is the base ID plus 150.
     */
    public static final int notification_action = 0x7f0d0096;
    public static final int notification_action_tombstone = 0x7f0d0097;
    public static final int notification_media_action = 0x7f0d0098;
    public static final int notification_media_cancel_action = 0x7f0d0099;
    public static final int notification_template_big_media = 0x7f0d009a;
    public static final int notification_template_big_media_custom = 0x7f0d009b;
    public static final int notification_template_big_media_narrow = 0x7f0d009c;
    public static final int notification_template_big_media_narrow_custom = 0x7f0d009d;
    public static final int notification_template_custom_big = 0x7f0d009e;
    public static final int notification_template_icon_group = 0x7f0d009f;
    public static final int notification_template_lines_media = 0x7f0d00a0;
    public static final int notification_template_media = 0x7f0d00a1;
    public static final int notification_template_media_custom = 0x7f0d00a2;
    public static final int notification_template_part_chronometer = 0x7f0d00a3;
    public static final int notification_template_part_time = 0x7f0d00a4;
    public static final int pdp_widget = 0x7f0d00a5;
    public static final int sdp_example = 0x7f0d00a6;
    /**
     * select_dialog_item_material sorts after sdp_example because 'd' comes before 'e' at the
     * second character.
     */
    public static final int select_dialog_item_material = 0x7f0d00a7;
    public static final int select_dialog_multichoice_material = 0x7f0d00a8;
    public static final int select_dialog_singlechoice_material = 0x7f0d00a9;
    public static final int sp_example = 0x7f0d00aa;
    public static final int ssp_example = 0x7f0d00ab;
    public static final int support_simple_spinner_dropdown_item = 0x7f0d00ac;
    public static final int test_action_chip = 0x7f0d00ad;
    public static final int test_chip_zero_corner_radius = 0x7f0d00ae;
    public static final int test_design_checkbox = 0x7f0d00af;
    public static final int test_design_radiobutton = 0x7f0d00b0;
    public static final int test_exposed_dropdown_menu = 0x7f0d00b1;
    public static final int test_navigation_bar_item_layout = 0x7f0d00b2;
    public static final int test_reflow_chipgroup = 0x7f0d00b3;
    /**
     * test_toolbar is a prefix of the three names that follow it, so it takes the lowest of the
     * indices 0xb4 to 0xb7.
     */
    public static final int test_toolbar = 0x7f0d00b4;
    public static final int test_toolbar_custom_background = 0x7f0d00b5;
    public static final int test_toolbar_elevation = 0x7f0d00b6;
    public static final int test_toolbar_surface = 0x7f0d00b7;
    public static final int text_view_with_line_height_from_appearance = 0x7f0d00b8;
    public static final int text_view_with_line_height_from_layout = 0x7f0d00b9;
    public static final int text_view_with_line_height_from_style = 0x7f0d00ba;
    public static final int text_view_with_theme_line_height = 0x7f0d00bb;
    /**
     * text_view_without_line_height comes after text_view_with_theme_line_height because, right
     * after the shared text_view_with, '_' (0x5f) is lower than 'o' (0x6f).
     */
    public static final int text_view_without_line_height = 0x7f0d00bc;
    /**
     * As the last field, index 0xbd is 189, so the class holds 190 layout IDs and the largest is
     * 2131558400 + 189 = 2131558589.
     */
    public static final int toolbar = 0x7f0d00bd;
}
