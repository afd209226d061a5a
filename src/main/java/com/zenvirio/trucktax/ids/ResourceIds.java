/*
 * Holds int identifiers for layouts and views in two nested classes, LayoutIds and ViewIds, with
 * one public static final int per name. Most are initialised with a literal in their declaration,
 * and a few are blank finals assigned in each class's static block. Literal-initialised fields are
 * compile-time constants: code that reads them gets the number copied in at compile time, and they
 * can serve as switch case labels. The blank finals are not constant expressions, so they cannot
 * be case labels, and each read goes through the field itself. Nothing in the class derives or
 * checks the numbers.
 */
package com.zenvirio.trucktax.ids;

/**
 * Suppresses compiler warnings for the whole class, including both nested classes.
 */
@SuppressWarnings("all")
public final class ResourceIds {
    /**
     * Layout identifiers, listed by name, with values rising in the same order and gaps between
     * some neighbours.
     */
    public static final class LayoutIds {
        /**
         * A constant variable, so changing its value takes effect in other classes only once they
         * are recompiled.
         */
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_menu_item_layout = 2131361794;
        public static final int abc_action_menu_layout = 2131361795;
        public static final int abc_action_mode_bar = 2131361796;
        public static final int abc_action_mode_close_item_material = 2131361797;
        public static final int abc_activity_chooser_view = 2131361798;
        public static final int abc_activity_chooser_view_list_item = 2131361799;
        public static final int abc_alert_dialog_button_bar_material = 2131361800;
        public static final int abc_alert_dialog_material = 2131361801;
        public static final int abc_alert_dialog_title_material = 2131361802;
        public static final int abc_dialog_title_material = 2131361803;
        public static final int abc_expanded_menu_layout = 2131361804;
        public static final int abc_list_menu_item_checkbox = 2131361805;
        public static final int abc_list_menu_item_icon = 2131361806;
        public static final int abc_list_menu_item_layout = 2131361807;
        public static final int abc_list_menu_item_radio = 2131361808;
        public static final int abc_popup_menu_header_item_layout = 2131361809;
        public static final int abc_popup_menu_item_layout = 2131361810;
        public static final int abc_screen_content_include = 2131361811;
        public static final int abc_screen_simple = 2131361812;
        public static final int abc_screen_simple_overlay_action_mode = 2131361813;
        public static final int abc_screen_toolbar = 2131361814;
        public static final int abc_search_dropdown_item_icons_2line = 2131361815;
        public static final int abc_search_view = 2131361816;
        public static final int abc_select_dialog_material = 2131361817;
        public static final int abc_tooltip = 2131361818;
        /**
         * A blank final. The language requires exactly one assignment, which happens in the static
         * block below.
         */
        public static final int activity_config_screen;
        public static final int fragment_reconnect = 2131361944;
        public static final int notification_action = 2131361968;
        public static final int notification_action_tombstone = 2131361969;
        public static final int notification_media_action = 2131361970;
        public static final int notification_media_cancel_action = 2131361971;
        public static final int notification_template_big_media = 2131361973;
        public static final int notification_template_big_media_custom = 2131361974;
        public static final int notification_template_big_media_narrow = 2131361975;
        public static final int notification_template_big_media_narrow_custom = 2131361976;
        public static final int notification_template_custom_big = 2131361977;
        public static final int notification_template_icon_group = 2131361978;
        public static final int notification_template_lines_media = 2131361979;
        public static final int notification_template_media = 2131361980;
        public static final int notification_template_media_custom = 2131361981;
        public static final int notification_template_part_chronometer = 2131361982;
        public static final int notification_template_part_time = 2131361983;
        public static final int select_dialog_item_material = 2131361988;
        public static final int select_dialog_multichoice_material = 2131361989;
        public static final int select_dialog_singlechoice_material = 2131361990;
        /**
         * A blank final, assigned in the static block below like activity_config_screen.
         */
        public static final int spinner_log_text;
        public static final int support_simple_spinner_dropdown_item = 2131362019;

        static {
            // Runs once, when LayoutIds is first initialised. Reading a literal-initialised
            // constant does not trigger that initialisation, but reading a blank final such as
            // this one does.
            activity_config_screen = 2131361820;
            spinner_log_text = 2131362011;
        }
    }

    /**
     * View identifiers, using the same pattern as LayoutIds: mostly literal constants plus a few
     * blank finals set in a static block.
     */
    public static final class ViewIds {
        public static final int action0 = 2131230730;
        public static final int action_bar = 2131230731;
        public static final int action_bar_activity_content = 2131230732;
        public static final int action_bar_container = 2131230733;
        public static final int action_bar_root = 2131230734;
        public static final int action_bar_spinner = 2131230735;
        public static final int action_bar_subtitle = 2131230736;
        public static final int action_bar_title = 2131230737;
        public static final int action_container = 2131230738;
        public static final int action_context_bar = 2131230739;
        public static final int action_divider = 2131230740;
        public static final int action_image = 2131230741;
        public static final int action_menu_divider = 2131230742;
        public static final int action_menu_presenter = 2131230743;
        public static final int action_mode_bar = 2131230744;
        public static final int action_mode_bar_stub = 2131230745;
        public static final int action_mode_close_button = 2131230746;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int activity_chooser_view_content = 2131230749;
        public static final int add = 2131230753;
        public static final int adjust_height = 2131230782;
        public static final int adjust_width = 2131230783;
        public static final int alertTitle = 2131230784;
        public static final int async = 2131230790;
        public static final int auto = 2131230791;
        public static final int blocking = 2131230804;
        public static final int bottom = 2131230805;
        public static final int buttonPanel = 2131230844;
        public static final int cancel_action = 2131230846;
        public static final int checkbox = 2131230861;
        public static final int chronometer = 2131230871;
        public static final int contentPanel = 2131230970;
        public static final int custom = 2131230991;
        public static final int customPanel = 2131230992;
        public static final int dark = 2131230995;
        public static final int decor_content_parent = 2131231046;
        public static final int default_activity_button = 2131231047;
        public static final int edit_query = 2131231216;
        public static final int end = 2131231225;
        public static final int end_padder = 2131231226;
        public static final int expand_activities_button = 2131231250;
        public static final int expanded_menu = 2131231251;
        public static final int forever = 2131231277;
        public static final int home = 2131231318;
        public static final int icon = 2131231332;
        public static final int icon_group = 2131231333;
        public static final int icon_only = 2131231334;
        public static final int image = 2131231339;
        public static final int info = 2131231341;
        public static final int initial_splash = 2131231342;
        public static final int italic = 2131231346;
        public static final int left = 2131231418;
        public static final int light = 2131231419;
        public static final int line1 = 2131231420;
        public static final int line3 = 2131231421;
        public static final int listMode = 2131231422;
        public static final int list_item = 2131231426;
        /**
         * A blank final, assigned in the static block at the end of ViewIds.
         */
        public static final int login_fullscreen_content;
        public static final int media_actions = 2131231556;
        public static final int message = 2131231557;
        public static final int multiply = 2131231578;
        public static final int none = 2131231602;
        public static final int normal = 2131231603;
        public static final int notification_background = 2131231604;
        public static final int notification_main_column = 2131231606;
        public static final int notification_main_column_container = 2131231607;
        public static final int parentPanel = 2131231639;
        public static final int progress_circular = 2131231690;
        public static final int progress_horizontal = 2131231692;
        public static final int radio = 2131231696;
        public static final int right = 2131231699;
        public static final int right_icon = 2131231700;
        public static final int right_side = 2131231701;
        public static final int screen = 2131231716;
        public static final int scrollIndicatorDown = 2131231718;
        public static final int scrollIndicatorUp = 2131231719;
        public static final int scrollView = 2131231720;
        public static final int search_badge = 2131231723;
        public static final int search_bar = 2131231724;
        public static final int search_button = 2131231725;
        public static final int search_close_btn = 2131231726;
        public static final int search_edit_frame = 2131231727;
        public static final int search_go_btn = 2131231728;
        public static final int search_mag_icon = 2131231729;
        public static final int search_plate = 2131231730;
        public static final int search_src_text = 2131231731;
        public static final int search_voice_btn = 2131231732;
        public static final int select_dialog_listview = 2131231733;
        public static final int shortcut = 2131231781;
        public static final int spacer = 2131231812;
        public static final int splash_button_layout = 2131231835;
        public static final int splash_connection_text1 = 2131231836;
        public static final int splash_continue = 2131231837;
        /**
         * A blank final, assigned in the static block at the end of ViewIds.
         */
        public static final int splash_copy_log;
        public static final int splash_logo = 2131231839;
        /**
         * A blank final, assigned in the static block at the end of ViewIds.
         */
        public static final int splash_make;
        public static final int splash_progress = 2131231841;
        public static final int splash_progress_layout = 2131231842;
        public static final int splash_progress_layout_sub = 2131231843;
        public static final int splash_progress_percent = 2131231844;
        public static final int splash_progress_percent_sub = 2131231845;
        public static final int splash_progress_sub = 2131231846;
        public static final int splash_retry = 2131231847;
        /**
         * A blank final, assigned in the static block at the end of ViewIds.
         */
        public static final int splash_text;
        public static final int splash_text_main = 2131231849;
        public static final int splash_text_scroll = 2131231850;
        /**
         * A blank final, assigned in the static block at the end of ViewIds.
         */
        public static final int splash_version;
        public static final int split_action_bar = 2131231852;
        public static final int src_atop = 2131231855;
        public static final int src_in = 2131231856;
        public static final int src_over = 2131231857;
        public static final int standard = 2131231863;
        public static final int start = 2131231864;
        public static final int status_bar_latest_event_content = 2131231867;
        public static final int submenuarrow = 2131231892;
        public static final int submit_area = 2131231893;
        public static final int tabMode = 2131231897;
        public static final int tag_transition_group = 2131231899;
        public static final int text = 2131231901;
        public static final int text2 = 2131231902;
        public static final int textSpacerNoButtons = 2131231903;
        public static final int textSpacerNoTitle = 2131231904;
        public static final int time = 2131231909;
        public static final int title = 2131231916;
        public static final int titleDividerNoCustom = 2131231917;
        public static final int title_template = 2131231918;
        public static final int top = 2131231921;
        public static final int topPanel = 2131231922;
        public static final int uniform = 2131232094;
        public static final int up = 2131232095;
        public static final int wide = 2131232166;
        public static final int wrap_content = 2131232169;

        static {
            // These five assignments run once, on the first access that initialises ViewIds. Every
            // blank final declared above must be assigned here exactly once, or the class will not
            // compile.
            login_fullscreen_content = 2131231525;
            splash_copy_log = 2131231838;
            splash_make = 2131231840;
            splash_text = 2131231848;
            splash_version = 2131231851;
        }
    }
}
