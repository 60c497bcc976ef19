/*
 * Supplies int identifiers as compile-time constants, split into two nested holder classes: b
 * holds the string entries and a_3 holds the drawable entries. Nothing here runs code or holds
 * changing state, so no call order applies; a caller reads a field and passes the number to
 * whatever lookup accepts it. Within each holder the values rise from the first field to the last.
 * The ranges of the two holders do not overlap: a_3 spans 2131165184 to 2131165794 and b spans
 * 2131558400 to 2131558533. Each field is a static final int set from a literal, so Java copies
 * its value into every class that reads it at compile time, and a changed value reaches those
 * classes only after they are recompiled.
 */
package android.support.v7.f;

// Resource ID constants
public final class a_2 {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // String resource IDs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class b {
        /**
         * Lowest value in b. From here down to abc_toolbar_collapse_description each field is
         * exactly one above the one before, from 2131558400 through 2131558430, which gives 31
         * consecutive values for 31 fields.
         */
        public static final  int abc_action_bar_home_description = 2131558400;
        /**
         * The _format entry sits one above its base entry (2131558401 against 2131558400), but
         * that adjacency holds only because of the listed literals. Refer to each field by name
         * rather than adding 1 to a neighbour.
         */
        public static final int abc_action_bar_home_description_format = 2131558401;
        public static final int abc_action_bar_home_subtitle_description_format = 2131558402;
        public static final int abc_action_bar_up_description = 2131558403;
        public static final  int abc_action_menu_overflow_description = 2131558404;
        public static final int abc_action_mode_done = 2131558405;
        public static final int abc_activity_chooser_view_see_all = 2131558406;
        public static final int abc_activitychooserview_choose_application = 2131558407;
        /**
         * abc_capital_off and abc_capital_on hold 2131558408 and 2131558409. Code that chooses
         * between them should name the field it wants, because nothing requires "off" to stay the
         * lower number.
         */
        public static final int abc_capital_off = 2131558408;
        public static final int abc_capital_on = 2131558409;
        /**
         * The twelve font family fields run without a gap from 2131558410 to 2131558421. Inserting
         * a field inside this run would shift every later value, and any class compiled against
         * the old values would keep them until it is rebuilt, because the constants are inlined.
         */
        public static final  int abc_font_family_body_1_material = 2131558410;
        public static final  int abc_font_family_body_2_material = 2131558411;
        public static final int abc_font_family_button_material = 2131558412;
        public static final int abc_font_family_caption_material = 2131558413;
        public static final int abc_font_family_display_1_material = 2131558414;
        public static final  int abc_font_family_display_2_material = 2131558415;
        public static final  int abc_font_family_display_3_material = 2131558416;
        public static final int abc_font_family_display_4_material = 2131558417;
        public static final  int abc_font_family_headline_material = 2131558418;
        public static final int abc_font_family_menu_material = 2131558419;
        public static final int abc_font_family_subhead_material = 2131558420;
        public static final int abc_font_family_title_material = 2131558421;
        /**
         * The six search-related fields take 2131558422 to 2131558427 and close the gap between
         * the font family run and the share entries below.
         */
        public static final int abc_search_hint = 2131558422;
        public static final int abc_searchview_description_clear = 2131558423;
        /**
         * Query and search descriptions are 2131558424 and 2131558425. Listing order, not meaning,
         * decides which one is lower.
         */
        public static final int abc_searchview_description_query = 2131558424;
        public static final int abc_searchview_description_search = 2131558425;
        public static final int abc_searchview_description_submit = 2131558426;
        public static final int abc_searchview_description_voice = 2131558427;
        public static final int abc_shareactionprovider_share_with = 2131558428;
        public static final int abc_shareactionprovider_share_with_application = 2131558429;
        /**
         * Last field of the first contiguous run in b, at 2131558430. The next field jumps to
         * 2131558496, a step of 66, so b is not one dense sequence. A position computed as value
         * minus 2131558400 would not match a field's place in this list past this point.
         */
        public static final int abc_toolbar_collapse_description = 2131558430;
        /**
         * Starts a second run of 21 consecutive values in b, from 2131558496 through 2131558516,
         * which ends at mr_user_route_category_name.
         */
        public static final int mr_button_content_description = 2131558496;
        public static final int mr_cast_button_connected = 2131558497;
        public static final int mr_cast_button_connecting = 2131558498;
        public static final int mr_cast_button_disconnected = 2131558499;
        public static final int mr_chooser_searching = 2131558500;
        public static final int mr_chooser_title = 2131558501;
        /**
         * The mr_controller_ fields fill 2131558502 through 2131558514, thirteen values in a row.
         * Values rise in the same order as the names are listed, so mr_controller_stop
         * (2131558512) sits just below mr_controller_stop_casting (2131558513).
         */
        public static final  int mr_controller_album_art = 2131558502;
        public static final  int mr_controller_casting_screen = 2131558503;
        public static final  int mr_controller_close_description = 2131558504;
        public static final  int mr_controller_collapse_group = 2131558505;
        /**
         * mr_controller_disconnect (2131558506) and mr_controller_stop_casting (2131558513) are
         * separate fields with values seven apart. Code that handles both must compare against
         * each one, not against a range.
         */
        public static final  int mr_controller_disconnect = 2131558506;
        public static final  int mr_controller_expand_group = 2131558507;
        public static final  int mr_controller_no_info_available = 2131558508;
        public static final  int mr_controller_no_media_selected = 2131558509;
        /**
         * Pause and play are 2131558510 and 2131558511, and stop follows at 2131558512. The three
         * are adjacent here but are kept apart from the mr_media_ drawables in a_3, whose values
         * lie in a wholly different range.
         */
        public static final  int mr_controller_pause = 2131558510;
        public static final  int mr_controller_play = 2131558511;
        public static final  int mr_controller_stop = 2131558512;
        public static final  int mr_controller_stop_casting = 2131558513;
        public static final  int mr_controller_volume_slider = 2131558514;
        /**
         * mr_system_route_name and mr_user_route_category_name (2131558516) close the second run.
         * The next value in b is 16 higher.
         */
        public static final  int mr_system_route_name = 2131558515;
        public static final  int mr_user_route_category_name = 2131558516;
        /**
         * After 2131558516 the values skip to 2131558532, and the last two fields of b are
         * consecutive again. search_menu_title holds a value distinct from abc_search_hint
         * (2131558422), so the two cannot be swapped by number.
         */
        public static final  int search_menu_title = 2131558532;
        /**
         * Highest value in b. Every value in b is above the highest value in a_3 (2131165794), so
         * a number read from one holder never equals a number read from the other.
         */
        public static final  int status_bar_notification_info_overflow = 2131558533;

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Drawable resource IDs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static final class a_3 {

        /**
         * Lowest value in a_3. From here to abc_vector_test the values run without a break, from
         * 2131165184 through 2131165266, which gives 83 values for 83 fields.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
        public static final int abc_action_bar_item_background_material = 2131165185;
        public static final int abc_btn_borderless_material = 2131165186;
        public static final int abc_btn_check_material = 2131165187;
        /**
         * The _000 and _015 fields come in consecutive pairs: 2131165188 and 2131165189 here, and
         * 2131165193 and 2131165194 for the radio pair below. The suffixes belong to the names and
         * are not the offsets between the values.
         */
        public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
        public static final int abc_btn_colored_material = 2131165190;
        public static final int abc_btn_default_mtrl_shape = 2131165191;
        public static final int abc_btn_radio_material = 2131165192;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
        /**
         * The two switch fields are 2131165195 and 2131165196 even though their suffixes 00001 and
         * 00012 differ by 11, so a value cannot be derived from the suffix.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
        public static final int abc_cab_background_internal_bg = 2131165197;
        public static final int abc_cab_background_top_material = 2131165198;
        public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
        public static final int abc_control_background_material = 2131165200;
        public static final int abc_dialog_material_background = 2131165201;
        public static final int abc_edit_text_material = 2131165202;
        /**
         * The abc_ic_ fields span 2131165203 to 2131165221, nineteen consecutive values. They
         * include the menu, search and star entries in listing order.
         */
        public static final int abc_ic_ab_back_material = 2131165203;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
        public static final int abc_ic_clear_material = 2131165205;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
        public static final int abc_ic_go_search_api_material = 2131165207;
        /**
         * Copy, cut, overflow, paste, select-all and share menu fields take 2131165208 to
         * 2131165213, in the order the names are listed.
         */
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
        public static final int abc_ic_menu_overflow_material = 2131165210;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
        public static final int abc_ic_search_api_material = 2131165214;
        /**
         * The full-star fields for 16dp, 36dp and 48dp take 2131165215 to 2131165217, and the
         * half-star trio follows at 2131165218 to 2131165220. Size index i maps to base plus i
         * within each trio only because the listed literals are consecutive.
         */
        public static final int abc_ic_star_black_16dp = 2131165215;
        public static final int abc_ic_star_black_36dp = 2131165216;
        public static final int abc_ic_star_black_48dp = 2131165217;
        public static final int abc_ic_star_half_black_16dp = 2131165218;
        public static final int abc_ic_star_half_black_36dp = 2131165219;
        public static final int abc_ic_star_half_black_48dp = 2131165220;
        public static final int abc_ic_voice_search_api_material = 2131165221;
        /**
         * The holo dark and light pair are one apart (2131165222 and 2131165223), dark first. The
         * same order holds for the pressed, transition, disabled and selector pairs that follow.
         */
        public static final int abc_item_background_holo_dark = 2131165222;
        public static final int abc_item_background_holo_light = 2131165223;
        public static final int abc_list_divider_mtrl_alpha = 2131165224;
        public static final int abc_list_focused_holo = 2131165225;
        public static final int abc_list_longpressed_holo = 2131165226;
        public static final int abc_list_pressed_holo_dark = 2131165227;
        public static final int abc_list_pressed_holo_light = 2131165228;
        public static final int abc_list_selector_background_transition_holo_dark = 2131165229;
        public static final int abc_list_selector_background_transition_holo_light = 2131165230;
        public static final int abc_list_selector_disabled_holo_dark = 2131165231;
        public static final int abc_list_selector_disabled_holo_light = 2131165232;
        public static final int abc_list_selector_holo_dark = 2131165233;
        public static final int abc_list_selector_holo_light = 2131165234;
        /**
         * The two _mult fields sit at 2131165235 and 2131165236 between the selector pairs and the
         * rating bar entries. Nothing else in a_3 shares that suffix.
         */
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;
        public static final int abc_popup_background_mtrl_mult = 2131165236;
        public static final int abc_ratingbar_indicator_material = 2131165237;
        public static final int abc_ratingbar_material = 2131165238;
        public static final int abc_ratingbar_small_material = 2131165239;
        /**
         * The scrubber and seekbar fields run from 2131165240 to 2131165247. The _000 and _005
         * pressed pair is adjacent at 2131165241 and 2131165242.
         */
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;
        public static final int abc_scrubber_track_mtrl_alpha = 2131165244;
        public static final int abc_seekbar_thumb_material = 2131165245;
        public static final int abc_seekbar_tick_mark_material = 2131165246;
        public static final int abc_seekbar_track_material = 2131165247;
        /**
         * The two spinner fields are 2131165248 and 2131165249. Like their neighbours, they take
         * the next value in sequence with no gap.
         */
        public static final int abc_spinner_mtrl_am_alpha = 2131165248;
        public static final int abc_spinner_textfield_background_material = 2131165249;
        public static final int abc_switch_thumb_material = 2131165250;
        public static final int abc_switch_track_mtrl_alpha = 2131165251;
        public static final int abc_tab_indicator_material = 2131165252;
        public static final int abc_tab_indicator_mtrl_alpha = 2131165253;
        public static final int abc_text_cursor_material = 2131165254;
        /**
         * The six text select handle fields alternate dark and light from 2131165255 to
         * 2131165260, so each dark field is one below its light partner: left 255 and 256, middle
         * 257 and 258, right 259 and 260 after 21311652.
         */
        public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;
        public static final int abc_text_select_handle_left_mtrl_light = 2131165256;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;
        public static final int abc_text_select_handle_right_mtrl_light = 2131165260;
        public static final int abc_textfield_activated_mtrl_alpha = 2131165261;
        public static final int abc_textfield_default_mtrl_alpha = 2131165262;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;
        public static final int abc_textfield_search_material = 2131165265;
        /**
         * Last field of the first run in a_3, at 2131165266. The next field is 2131165408, which
         * is 142 higher, and no field in a_3 holds a value between the two.
         */
        public static final int abc_vector_test = 2131165266;
        /**
         * Opens a second run of 36 consecutive values, from 2131165408 to 2131165443. It covers
         * the audiotrack and dialog close pairs and both sixteen-field group series.
         */
        public static final int ic_audiotrack_dark = 2131165408;
        public static final int ic_audiotrack_light = 2131165409;
        public static final int ic_dialog_close_dark = 2131165410;
        public static final int ic_dialog_close_light = 2131165411;
        /**
         * ic_group_collapse_00 to _15 take 2131165412 to 2131165427, so in this series the
         * two-digit suffix n equals the value minus 2131165412. For example, _10 is 2131165412 +
         * 10 = 2131165422, which matches its field.
         */
        public static final int ic_group_collapse_00 = 2131165412;
        public static final int ic_group_collapse_01 = 2131165413;
        public static final int ic_group_collapse_02 = 2131165414;
        public static final int ic_group_collapse_03 = 2131165415;
        public static final int ic_group_collapse_04 = 2131165416;
        public static final int ic_group_collapse_05 = 2131165417;
        public static final int ic_group_collapse_06 = 2131165418;
        public static final int ic_group_collapse_07 = 2131165419;
        public static final int ic_group_collapse_08 = 2131165420;
        public static final int ic_group_collapse_09 = 2131165421;
        public static final int ic_group_collapse_10 = 2131165422;
        public static final int ic_group_collapse_11 = 2131165423;
        public static final int ic_group_collapse_12 = 2131165424;
        public static final int ic_group_collapse_13 = 2131165425;
        public static final int ic_group_collapse_14 = 2131165426;
        public static final int ic_group_collapse_15 = 2131165427;
        /**
         * The expand series starts directly after collapse _15, so expand frame n is 2131165428 +
         * n. For n = 15 this gives 2131165443, the last value of this run.
         */
        public static final int ic_group_expand_00 = 2131165428;
        public static final int ic_group_expand_01 = 2131165429;
        public static final int ic_group_expand_02 = 2131165430;
        public static final int ic_group_expand_03 = 2131165431;
        public static final int ic_group_expand_04 = 2131165432;
        public static final int ic_group_expand_05 = 2131165433;
        public static final int ic_group_expand_06 = 2131165434;
        public static final int ic_group_expand_07 = 2131165435;
        public static final int ic_group_expand_08 = 2131165436;
        public static final int ic_group_expand_09 = 2131165437;
        public static final int ic_group_expand_10 = 2131165438;
        public static final int ic_group_expand_11 = 2131165439;
        public static final int ic_group_expand_12 = 2131165440;
        public static final int ic_group_expand_13 = 2131165441;
        public static final int ic_group_expand_14 = 2131165442;
        public static final int ic_group_expand_15 = 2131165443;
        /**
         * Values 2131165444 and 2131165445 are skipped here. The six media fields then run from
         * 2131165446 to 2131165451, in dark-then-light order for pause, play and stop.
         */
        public static final int ic_media_pause_dark = 2131165446;
        public static final int ic_media_pause_light = 2131165447;
        public static final int ic_media_play_dark = 2131165448;
        public static final int ic_media_play_light = 2131165449;
        public static final int ic_media_stop_dark = 2131165450;
        public static final int ic_media_stop_light = 2131165451;
        /**
         * Starts a run of 124 values, from 2131165452 to 2131165575, made of dark/light pairs for
         * the connected and connecting series. Connected frame n dark is 2131165452 + 2n and its
         * light partner is one higher. For n = 30 this gives 2131165512 and 2131165513, which
         * match the fields below.
         */
        public static final int ic_mr_button_connected_00_dark = 2131165452;
        public static final int ic_mr_button_connected_00_light = 2131165453;
        public static final int ic_mr_button_connected_01_dark = 2131165454;
        public static final int ic_mr_button_connected_01_light = 2131165455;
        public static final int ic_mr_button_connected_02_dark = 2131165456;
        public static final int ic_mr_button_connected_02_light = 2131165457;
        public static final int ic_mr_button_connected_03_dark = 2131165458;
        public static final int ic_mr_button_connected_03_light = 2131165459;
        public static final int ic_mr_button_connected_04_dark = 2131165460;
        public static final int ic_mr_button_connected_04_light = 2131165461;
        public static final int ic_mr_button_connected_05_dark = 2131165462;
        public static final int ic_mr_button_connected_05_light = 2131165463;
        public static final int ic_mr_button_connected_06_dark = 2131165464;
        public static final int ic_mr_button_connected_06_light = 2131165465;
        public static final int ic_mr_button_connected_07_dark = 2131165466;
        public static final int ic_mr_button_connected_07_light = 2131165467;
        public static final int ic_mr_button_connected_08_dark = 2131165468;
        public static final int ic_mr_button_connected_08_light = 2131165469;
        public static final int ic_mr_button_connected_09_dark = 2131165470;
        public static final int ic_mr_button_connected_09_light = 2131165471;
        public static final int ic_mr_button_connected_10_dark = 2131165472;
        public static final int ic_mr_button_connected_10_light = 2131165473;
        public static final int ic_mr_button_connected_11_dark = 2131165474;
        public static final int ic_mr_button_connected_11_light = 2131165475;
        public static final int ic_mr_button_connected_12_dark = 2131165476;
        public static final int ic_mr_button_connected_12_light = 2131165477;
        public static final int ic_mr_button_connected_13_dark = 2131165478;
        public static final int ic_mr_button_connected_13_light = 2131165479;
        public static final int ic_mr_button_connected_14_dark = 2131165480;
        public static final int ic_mr_button_connected_14_light = 2131165481;
        public static final int ic_mr_button_connected_15_dark = 2131165482;
        public static final int ic_mr_button_connected_15_light = 2131165483;
        public static final int ic_mr_button_connected_16_dark = 2131165484;
        public static final int ic_mr_button_connected_16_light = 2131165485;
        public static final int ic_mr_button_connected_17_dark = 2131165486;
        public static final int ic_mr_button_connected_17_light = 2131165487;
        public static final int ic_mr_button_connected_18_dark = 2131165488;
        public static final int ic_mr_button_connected_18_light = 2131165489;
        public static final int ic_mr_button_connected_19_dark = 2131165490;
        public static final int ic_mr_button_connected_19_light = 2131165491;
        public static final int ic_mr_button_connected_20_dark = 2131165492;
        public static final int ic_mr_button_connected_20_light = 2131165493;
        public static final int ic_mr_button_connected_21_dark = 2131165494;
        public static final int ic_mr_button_connected_21_light = 2131165495;
        public static final int ic_mr_button_connected_22_dark = 2131165496;
        public static final int ic_mr_button_connected_22_light = 2131165497;
        public static final int ic_mr_button_connected_23_dark = 2131165498;
        public static final int ic_mr_button_connected_23_light = 2131165499;
        public static final int ic_mr_button_connected_24_dark = 2131165500;
        public static final int ic_mr_button_connected_24_light = 2131165501;
        public static final int ic_mr_button_connected_25_dark = 2131165502;
        public static final int ic_mr_button_connected_25_light = 2131165503;
        public static final int ic_mr_button_connected_26_dark = 2131165504;
        public static final int ic_mr_button_connected_26_light = 2131165505;
        public static final int ic_mr_button_connected_27_dark = 2131165506;
        public static final int ic_mr_button_connected_27_light = 2131165507;
        public static final int ic_mr_button_connected_28_dark = 2131165508;
        public static final int ic_mr_button_connected_28_light = 2131165509;
        public static final int ic_mr_button_connected_29_dark = 2131165510;
        public static final int ic_mr_button_connected_29_light = 2131165511;
        public static final int ic_mr_button_connected_30_dark = 2131165512;
        public static final int ic_mr_button_connected_30_light = 2131165513;
        /**
         * The connecting series begins right after connected frame 30 light (2131165513), so
         * connecting frame n dark is 2131165514 + 2n. Frame 0 is 2131165514 and frame 30 is
         * 2131165514 + 60 = 2131165574.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131165514;
        public static final int ic_mr_button_connecting_00_light = 2131165515;
        public static final int ic_mr_button_connecting_01_dark = 2131165516;
        public static final int ic_mr_button_connecting_01_light = 2131165517;
        public static final int ic_mr_button_connecting_02_dark = 2131165518;
        public static final int ic_mr_button_connecting_02_light = 2131165519;
        public static final int ic_mr_button_connecting_03_dark = 2131165520;
        public static final int ic_mr_button_connecting_03_light = 2131165521;
        public static final int ic_mr_button_connecting_04_dark = 2131165522;
        public static final int ic_mr_button_connecting_04_light = 2131165523;
        public static final int ic_mr_button_connecting_05_dark = 2131165524;
        public static final int ic_mr_button_connecting_05_light = 2131165525;
        public static final int ic_mr_button_connecting_06_dark = 2131165526;
        public static final int ic_mr_button_connecting_06_light = 2131165527;
        public static final int ic_mr_button_connecting_07_dark = 2131165528;
        public static final int ic_mr_button_connecting_07_light = 2131165529;
        public static final int ic_mr_button_connecting_08_dark = 2131165530;
        public static final int ic_mr_button_connecting_08_light = 2131165531;
        public static final int ic_mr_button_connecting_09_dark = 2131165532;
        public static final int ic_mr_button_connecting_09_light = 2131165533;
        public static final int ic_mr_button_connecting_10_dark = 2131165534;
        public static final int ic_mr_button_connecting_10_light = 2131165535;
        public static final int ic_mr_button_connecting_11_dark = 2131165536;
        public static final int ic_mr_button_connecting_11_light = 2131165537;
        public static final int ic_mr_button_connecting_12_dark = 2131165538;
        public static final int ic_mr_button_connecting_12_light = 2131165539;
        public static final int ic_mr_button_connecting_13_dark = 2131165540;
        public static final int ic_mr_button_connecting_13_light = 2131165541;
        public static final int ic_mr_button_connecting_14_dark = 2131165542;
        public static final int ic_mr_button_connecting_14_light = 2131165543;
        public static final int ic_mr_button_connecting_15_dark = 2131165544;
        public static final int ic_mr_button_connecting_15_light = 2131165545;
        public static final int ic_mr_button_connecting_16_dark = 2131165546;
        public static final int ic_mr_button_connecting_16_light = 2131165547;
        public static final int ic_mr_button_connecting_17_dark = 2131165548;
        public static final int ic_mr_button_connecting_17_light = 2131165549;
        public static final int ic_mr_button_connecting_18_dark = 2131165550;
        public static final int ic_mr_button_connecting_18_light = 2131165551;
        public static final int ic_mr_button_connecting_19_dark = 2131165552;
        public static final int ic_mr_button_connecting_19_light = 2131165553;
        public static final int ic_mr_button_connecting_20_dark = 2131165554;
        public static final int ic_mr_button_connecting_20_light = 2131165555;
        public static final int ic_mr_button_connecting_21_dark = 2131165556;
        public static final int ic_mr_button_connecting_21_light = 2131165557;
        public static final int ic_mr_button_connecting_22_dark = 2131165558;
        public static final int ic_mr_button_connecting_22_light = 2131165559;
        public static final int ic_mr_button_connecting_23_dark = 2131165560;
        public static final int ic_mr_button_connecting_23_light = 2131165561;
        public static final int ic_mr_button_connecting_24_dark = 2131165562;
        public static final int ic_mr_button_connecting_24_light = 2131165563;
        public static final int ic_mr_button_connecting_25_dark = 2131165564;
        public static final int ic_mr_button_connecting_25_light = 2131165565;
        public static final int ic_mr_button_connecting_26_dark = 2131165566;
        public static final int ic_mr_button_connecting_26_light = 2131165567;
        public static final int ic_mr_button_connecting_27_dark = 2131165568;
        public static final int ic_mr_button_connecting_27_light = 2131165569;
        public static final int ic_mr_button_connecting_28_dark = 2131165570;
        public static final int ic_mr_button_connecting_28_light = 2131165571;
        public static final int ic_mr_button_connecting_29_dark = 2131165572;
        public static final int ic_mr_button_connecting_29_light = 2131165573;
        /**
         * Last dark frame of the connecting series. After its light partner at 2131165575 comes
         * disabled dark at 2131165576, so the run continues without a break into the fields below.
         */
        public static final int ic_mr_button_connecting_30_dark = 2131165574;
        public static final int ic_mr_button_connecting_30_light = 2131165575;
        /**
         * The disabled, disconnected and grey fields carry the run up to 2131165580. Grey has no
         * dark/light partner, so a rule that derives light as dark plus one does not apply to it.
         */
        public static final int ic_mr_button_disabled_dark = 2131165576;
        public static final int ic_mr_button_disabled_light = 2131165577;
        public static final int ic_mr_button_disconnected_dark = 2131165578;
        public static final int ic_mr_button_disconnected_light = 2131165579;
        public static final int ic_mr_button_grey = 2131165580;
        /**
         * After a jump from 2131165580 to 2131165588, the speaker fields are not adjacent pairs:
         * speaker dark is 2131165588 and speaker light is 2131165591, with both speaker_group
         * fields between them. Dark plus one would give the wrong field here.
         */
        public static final int ic_vol_type_speaker_dark = 2131165588;
        public static final int ic_vol_type_speaker_group_dark = 2131165589;
        public static final int ic_vol_type_speaker_group_light = 2131165590;
        public static final int ic_vol_type_speaker_light = 2131165591;
        /**
         * The tv pair is adjacent again at 2131165592 and 2131165593, and it ends this short run
         * of six values.
         */
        public static final int ic_vol_type_tv_dark = 2131165592;
        public static final int ic_vol_type_tv_light = 2131165593;
        /**
         * A run of 20 consecutive values, from 2131165636 to 2131165655, starts 43 above the tv
         * light field. Within it, each dark field is one below its light partner.
         */
        public static final int mr_button_connected_dark = 2131165636;
        public static final int mr_button_connected_light = 2131165637;
        public static final int mr_button_connecting_dark = 2131165638;
        public static final int mr_button_connecting_light = 2131165639;
        public static final int mr_button_dark = 2131165640;
        public static final int mr_button_light = 2131165641;
        public static final int mr_dialog_close_dark = 2131165642;
        public static final int mr_dialog_close_light = 2131165643;
        public static final int mr_dialog_material_background_dark = 2131165644;
        public static final int mr_dialog_material_background_light = 2131165645;
        /**
         * mr_group_collapse and mr_group_expand (2131165646 and 2131165647) are single fields.
         * Their values differ from every frame of the sixteen-field ic_group series earlier in
         * a_3.
         */
        public static final int mr_group_collapse = 2131165646;
        public static final int mr_group_expand = 2131165647;
        /**
         * Each mr_media_ dark field is one below its light field (2131165648 and 2131165649 for
         * pause). These values differ from the ic_media_ fields, which hold 2131165446 to
         * 2131165451.
         */
        public static final int mr_media_pause_dark = 2131165648;
        public static final int mr_media_pause_light = 2131165649;
        public static final int mr_media_play_dark = 2131165650;
        public static final int mr_media_play_light = 2131165651;
        public static final int mr_media_stop_dark = 2131165652;
        public static final int mr_media_stop_light = 2131165653;
        public static final int mr_vol_type_audiotrack_dark = 2131165654;
        public static final int mr_vol_type_audiotrack_light = 2131165655;
        /**
         * Twelve consecutive values, from 2131165673 to 2131165684, cover the notification fields.
         * They start 18 above the previous run's end at 2131165655.
         */
        public static final int notification_action_background = 2131165673;
        public static final int notification_bg = 2131165674;
        public static final int notification_bg_low = 2131165675;
        public static final int notification_bg_low_normal = 2131165676;
        public static final int notification_bg_low_pressed = 2131165677;
        public static final int notification_bg_normal = 2131165678;
        public static final int notification_bg_normal_pressed = 2131165679;
        public static final int notification_icon_background = 2131165680;
        public static final int notification_template_icon_bg = 2131165681;
        public static final int notification_template_icon_low_bg = 2131165682;
        public static final int notification_tile_bg = 2131165683;
        public static final int notify_panel_notification_icon_bg = 2131165684;
        /**
         * The last two fields of a_3 jump 109 above 2131165684. tooltip_frame_dark and
         * tooltip_frame_light are one apart.
         */
        public static final int tooltip_frame_dark = 2131165793;
        /**
         * Highest value in a_3, at 2131165794. It stays below b's lowest value of 2131558400,
         * which keeps the two holders' ranges apart.
         */
        public static final int tooltip_frame_light = 2131165794;

    }
}
