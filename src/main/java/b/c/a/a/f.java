/*
 * Holds a flat table of named int constants and nothing else. Most get their value in the
 * declaration; 25 are blank finals set once in the static initializer. In declaration order the
 * values strictly increase as the names rise in ASCII order, so upper-case names come first and
 * gaps mark numbers not used here. Only the inline ones are compile-time constants, so the two
 * kinds differ in how other classes may use them.
 */
package b.c.a.a;

/**
 * Every member is public static final int, so reads need no instance and no value can be
 * reassigned after class initialization.
 */
public final class f {
   /**
    * BOTTOM_END and BOTTOM_START differ by one; TOP_END at 2131296265 then skips six numbers, none
    * of which appear in this table.
    */
   public static final int BOTTOM_END = 2131296257;
   public static final int BOTTOM_START = 2131296258;
   public static final int TOP_END = 2131296265;
   public static final int TOP_START = 2131296266;
   /**
    * 2131296267, between TOP_START and this entry, is also absent from the table.
    */
   public static final int accessibility_action_clickable_span = 2131296268;
   /**
    * The custom action names sort as strings, so _1 is followed by _10 to _19 and only then _2;
    * the value of action N is therefore not action_0 plus N. For example, action_2 is 2131296281,
    * twelve above action_0 at 2131296269.
    */
   public static final int accessibility_custom_action_0 = 2131296269;
   public static final int accessibility_custom_action_1 = 2131296270;
   public static final int accessibility_custom_action_10 = 2131296271;
   public static final int accessibility_custom_action_11 = 2131296272;
   public static final int accessibility_custom_action_12 = 2131296273;
   public static final int accessibility_custom_action_13 = 2131296274;
   public static final int accessibility_custom_action_14 = 2131296275;
   public static final int accessibility_custom_action_15 = 2131296276;
   public static final int accessibility_custom_action_16 = 2131296277;
   public static final int accessibility_custom_action_17 = 2131296278;
   public static final int accessibility_custom_action_18 = 2131296279;
   public static final int accessibility_custom_action_19 = 2131296280;
   public static final int accessibility_custom_action_2 = 2131296281;
   public static final int accessibility_custom_action_20 = 2131296282;
   public static final int accessibility_custom_action_21 = 2131296283;
   public static final int accessibility_custom_action_22 = 2131296284;
   public static final int accessibility_custom_action_23 = 2131296285;
   public static final int accessibility_custom_action_24 = 2131296286;
   public static final int accessibility_custom_action_25 = 2131296287;
   public static final int accessibility_custom_action_26 = 2131296288;
   public static final int accessibility_custom_action_27 = 2131296289;
   public static final int accessibility_custom_action_28 = 2131296290;
   public static final int accessibility_custom_action_29 = 2131296291;
   public static final int accessibility_custom_action_3 = 2131296292;
   public static final int accessibility_custom_action_30 = 2131296293;
   public static final int accessibility_custom_action_31 = 2131296294;
   public static final int accessibility_custom_action_4 = 2131296295;
   public static final int accessibility_custom_action_5 = 2131296296;
   public static final int accessibility_custom_action_6 = 2131296297;
   public static final int accessibility_custom_action_7 = 2131296298;
   public static final int accessibility_custom_action_8 = 2131296299;
   /**
    * Actions 0 to 31 fill the 32 consecutive values 2131296269 through 2131296300 with no gaps.
    */
   public static final int accessibility_custom_action_9 = 2131296300;
   /**
    * After the last custom action the values jump from 2131296300 to 2131296309, leaving eight
    * numbers unused before the action_ group.
    */
   public static final int action_bar = 2131296309;
   public static final int action_bar_activity_content = 2131296310;
   public static final int action_bar_container = 2131296311;
   public static final int action_bar_root = 2131296312;
   public static final int action_bar_spinner = 2131296313;
   public static final int action_bar_subtitle = 2131296314;
   public static final int action_bar_title = 2131296315;
   public static final int action_container = 2131296316;
   public static final int action_context_bar = 2131296317;
   public static final int action_divider = 2131296318;
   public static final int action_image = 2131296319;
   public static final int action_menu_divider = 2131296320;
   public static final int action_menu_presenter = 2131296321;
   public static final int action_mode_bar = 2131296322;
   public static final int action_mode_bar_stub = 2131296323;
   public static final int action_mode_close_button = 2131296324;
   /**
    * action_text skips 2131296325, which no name in this table uses.
    */
   public static final int action_text = 2131296326;
   public static final int actions = 2131296327;
   public static final int activity_chooser_view_content = 2131296328;
   public static final int add = 2131296329;
   public static final int alertTitle = 2131296334;
   public static final int async = 2131296337;
   public static final int auto = 2131296338;
   public static final int blocking = 2131296350;
   public static final int bottom = 2131296352;
   public static final int buttonPanel = 2131296360;
   /**
    * cancel_button is a blank final. It has no value until the static initializer sets it to
    * 2131296361, between buttonPanel and center in the sequence. Because it is not a constant
    * variable, it cannot serve as a switch case label, and other classes read it at run time
    * instead of copying it in when they compile.
    */
   public static final int cancel_button;
   public static final int center = 2131296363;
   public static final int checkbox = 2131296370;
   public static final int checked = 2131296371;
   public static final int chip = 2131296372;
   public static final int chip_group = 2131296373;
   public static final int chronometer = 2131296374;
   public static final int clear_text = 2131296377;
   /**
    * confirm_button is also set in the static block, to 2131296386, between clear_text at
    * 2131296377 and container at 2131296388.
    */
   public static final int confirm_button;
   public static final int container = 2131296388;
   public static final int content = 2131296389;
   public static final int contentPanel = 2131296390;
   public static final int coordinator = 2131296393;
   public static final int custom = 2131296396;
   public static final int customPanel = 2131296397;
   public static final int cut = 2131296398;
   public static final int date_picker_actions = 2131296399;
   public static final int decor_content_parent = 2131296400;
   public static final int default_activity_button = 2131296401;
   public static final int design_bottom_sheet = 2131296403;
   public static final int design_menu_item_action_area = 2131296404;
   /**
    * These two design_menu_item names are blank finals. The static block gives them 2131296405 and
    * 2131296406, the values between design_menu_item_action_area and design_navigation_view.
    */
   public static final int design_menu_item_action_area_stub;
   public static final int design_menu_item_text;
   public static final int design_navigation_view = 2131296407;
   public static final int dialog_button = 2131296408;
   public static final int dropdown_menu = 2131296417;
   public static final int edit_query = 2131296419;
   public static final int end = 2131296420;
   public static final int expand_activities_button = 2131296424;
   public static final int expanded_menu = 2131296425;
   public static final int fade = 2131296426;
   public static final int fill = 2131296430;
   public static final int filled = 2131296433;
   public static final int filter_chip = 2131296434;
   public static final int fixed = 2131296437;
   public static final int forever = 2131296438;
   public static final int ghost_view = 2131296440;
   public static final int ghost_view_holder = 2131296441;
   public static final int group_divider = 2131296446;
   public static final int home = 2131296453;
   public static final int icon = 2131296455;
   public static final int icon_group = 2131296470;
   public static final int image = 2131296472;
   public static final int info = 2131296473;
   public static final int italic = 2131296477;
   public static final int item_touch_helper_previous_elevation = 2131296497;
   public static final int labeled = 2131296502;
   public static final int largeLabel = 2131296504;
   public static final int left = 2131296505;
   public static final int line1 = 2131296506;
   public static final int line3 = 2131296507;
   public static final int listMode = 2131296511;
   public static final int list_item = 2131296513;
   public static final int masked = 2131296520;
   public static final int message = 2131296535;
   public static final int mini = 2131296537;
   /**
    * All month_ names except month_navigation_bar are set in the static block. Together with the
    * inline bar they take the consecutive values 2131296539 to 2131296544.
    */
   public static final int month_grid;
   public static final int month_navigation_bar = 2131296540;
   public static final int month_navigation_fragment_toggle;
   public static final int month_navigation_next;
   public static final int month_navigation_previous;
   public static final int month_title;
   /**
    * The mtrl_calendar names mix both kinds. Six are blank finals: five at 2131296546 to
    * 2131296550, and the year selector at 2131296553. The selection and text input frames are
    * inline at 2131296551 and 2131296552. 2131296545 is unused.
    */
   public static final int mtrl_calendar_day_selector_frame;
   public static final int mtrl_calendar_days_of_week;
   public static final int mtrl_calendar_frame;
   public static final int mtrl_calendar_main_pane;
   public static final int mtrl_calendar_months;
   public static final int mtrl_calendar_selection_frame = 2131296551;
   public static final int mtrl_calendar_text_input_frame = 2131296552;
   public static final int mtrl_calendar_year_selector_frame;
   public static final int mtrl_card_checked_layer_id = 2131296554;
   /**
    * mtrl_child_content_container and mtrl_internal_children_alpha_tag get 2131296555 and
    * 2131296556 in the static block, continuing the run after mtrl_card_checked_layer_id.
    */
   public static final int mtrl_child_content_container;
   public static final int mtrl_internal_children_alpha_tag;
   public static final int mtrl_picker_fullscreen = 2131296557;
   public static final int mtrl_picker_header = 2131296558;
   /**
    * The mtrl_picker values run without gaps from 2131296557 to 2131296565. The header selection
    * text, header toggle and title text among them are assigned in the static block.
    */
   public static final int mtrl_picker_header_selection_text;
   public static final int mtrl_picker_header_title_and_selection = 2131296560;
   public static final int mtrl_picker_header_toggle;
   public static final int mtrl_picker_text_input_date = 2131296562;
   public static final int mtrl_picker_text_input_range_end = 2131296563;
   public static final int mtrl_picker_text_input_range_start = 2131296564;
   public static final int mtrl_picker_title_text;
   public static final int multiply = 2131296566;
   public static final int navigation_header_container = 2131296569;
   public static final int none = 2131296575;
   public static final int normal = 2131296576;
   public static final int notification_background = 2131296577;
   public static final int notification_main_column = 2131296578;
   public static final int notification_main_column_container = 2131296579;
   public static final int off = 2131296581;
   public static final int on = 2131296583;
   public static final int outline = 2131296586;
   public static final int parallax = 2131296588;
   public static final int parentPanel = 2131296590;
   public static final int parent_matrix = 2131296591;
   public static final int password_toggle = 2131296592;
   public static final int pin = 2131296599;
   public static final int progress_circular = 2131296610;
   public static final int progress_horizontal = 2131296611;
   public static final int radio = 2131296613;
   public static final int right = 2131296618;
   public static final int right_icon = 2131296619;
   public static final int right_side = 2131296620;
   public static final int rounded = 2131296622;
   public static final int save_non_transition_alpha = 2131296624;
   public static final int save_overlay_view = 2131296625;
   public static final int scale = 2131296626;
   public static final int screen = 2131296627;
   public static final int scrollIndicatorDown = 2131296629;
   public static final int scrollIndicatorUp = 2131296630;
   public static final int scrollView = 2131296631;
   public static final int scrollable = 2131296632;
   public static final int search_badge = 2131296635;
   public static final int search_bar = 2131296636;
   public static final int search_button = 2131296637;
   public static final int search_close_btn = 2131296638;
   public static final int search_edit_frame = 2131296639;
   public static final int search_go_btn = 2131296640;
   public static final int search_mag_icon = 2131296641;
   public static final int search_plate = 2131296642;
   public static final int search_src_text = 2131296643;
   public static final int search_voice_btn = 2131296644;
   public static final int select_dialog_listview = 2131296649;
   public static final int selected = 2131296650;
   public static final int shortcut = 2131296651;
   public static final int slide = 2131296657;
   public static final int smallLabel = 2131296658;
   /**
    * snackbar_action and snackbar_text are blank finals set to 2131296659 and 2131296660. The
    * static block assigns the text first, which makes no difference since no assignment reads
    * another field.
    */
   public static final int snackbar_action;
   public static final int snackbar_text;
   public static final int spacer = 2131296663;
   public static final int split_action_bar = 2131296667;
   public static final int src_atop = 2131296670;
   public static final int src_in = 2131296671;
   public static final int src_over = 2131296672;
   public static final int start = 2131296674;
   public static final int stretch = 2131296675;
   public static final int submenuarrow = 2131296677;
   public static final int submit_area = 2131296678;
   public static final int tabMode = 2131296684;
   public static final int tag_accessibility_actions = 2131296685;
   public static final int tag_accessibility_clickable_spans = 2131296686;
   public static final int tag_accessibility_heading = 2131296687;
   public static final int tag_accessibility_pane_title = 2131296688;
   public static final int tag_screen_reader_focusable = 2131296689;
   public static final int tag_transition_group = 2131296690;
   public static final int tag_unhandled_key_event_manager = 2131296691;
   public static final int tag_unhandled_key_listeners = 2131296692;
   public static final int test_checkbox_android_button_tint = 2131296697;
   public static final int test_checkbox_app_button_tint = 2131296698;
   public static final int text = 2131296699;
   public static final int text2 = 2131296710;
   public static final int textSpacerNoButtons = 2131296714;
   public static final int textSpacerNoTitle = 2131296715;
   public static final int text_input_end_icon = 2131296717;
   public static final int text_input_start_icon = 2131296718;
   /**
    * The three textinput_ names are set in the static block to 2131296719, 2131296720 and
    * 2131296721, right after text_input_start_icon at 2131296718. ASCII order puts text_input_
    * first because the underscore sorts before lower-case letters.
    */
   public static final int textinput_counter;
   public static final int textinput_error;
   public static final int textinput_helper_text;
   public static final int time = 2131296725;
   public static final int title = 2131296728;
   public static final int titleDividerNoCustom = 2131296731;
   public static final int title_template = 2131296736;
   public static final int top = 2131296740;
   public static final int topPanel = 2131296743;
   public static final int touch_outside = 2131296745;
   public static final int transition_current_scene = 2131296746;
   public static final int transition_layout_save = 2131296747;
   public static final int transition_position = 2131296748;
   public static final int transition_scene_layoutid_cache = 2131296749;
   public static final int transition_transform = 2131296750;
   public static final int unchecked = 2131296753;
   public static final int uniform = 2131296754;
   public static final int unlabeled = 2131296755;
   public static final int up = 2131296756;
   public static final int view_offset_helper = 2131296774;
   public static final int visible = 2131296775;
   /**
    * wrap_content holds 2131296782, the largest value in the table; the smallest is BOTTOM_END at
    * 2131296257.
    */
   public static final int wrap_content = 2131296782;


   static {
      // Each blank final above is assigned exactly once here; Java rejects the class if one is
      // missed or set twice. These assignments need not follow declaration order, since none reads
      // another field.
      design_menu_item_action_area_stub = 2131296405;
      design_menu_item_text = 2131296406;
      month_grid = 2131296539;
      month_navigation_fragment_toggle = 2131296541;
      month_navigation_next = 2131296542;
      month_navigation_previous = 2131296543;
      month_title = 2131296544;
      mtrl_calendar_day_selector_frame = 2131296546;
      mtrl_calendar_days_of_week = 2131296547;
      mtrl_calendar_frame = 2131296548;
      mtrl_calendar_main_pane = 2131296549;
      mtrl_calendar_months = 2131296550;
      mtrl_calendar_year_selector_frame = 2131296553;
      mtrl_child_content_container = 2131296555;
      mtrl_internal_children_alpha_tag = 2131296556;
      mtrl_picker_header_selection_text = 2131296559;
      mtrl_picker_header_toggle = 2131296561;
      mtrl_picker_title_text = 2131296565;
      // confirm_button and cancel_button are set last even though they are declared much earlier.
      // Ordinary reads from other classes still see the assigned values, because static
      // initialization completes before such a read returns.
      confirm_button = 2131296386;
      cancel_button = 2131296361;
      snackbar_text = 2131296660;
      snackbar_action = 2131296659;
      textinput_counter = 2131296719;
      textinput_error = 2131296720;
      textinput_helper_text = 2131296721;
   }
}
