package com.coloros.commons;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int card_normal_h = 2131165305;

        public static final int card_normal_w = 2131165306;

        public static final int dp_0_5 = 2131166388;

        public static final int dp_100 = 2131166394;

        public static final int dp_14 = 2131166410;

        public static final int dp_24 = 2131166437;

        public static final int dp_8 = 2131166490;

        public static final int dp_86 = 2131166494;

        public static final int line_alpha_range_change_offset = 2131166541;

        public static final int n_card_normal_w = 2131167165;

        public static final int oplus_toast_padding_vertical = 2131167181;

        public static final int oplus_toast_text_min_height = 2131167182;

        public static final int oplus_toast_text_size = 2131167183;

        public static final int toolbar_height = 2131167374;

        public static final int  common_margin = 2131165320 ;

        public static final int  app_icon_size_in_list = 2131165289 ;

        public static final int  panel_night_background_radius = 2131167194 ;

        public static final int dp_20 = 2131166430 ;

        public static final int appbar_decrease_offset_y = 2131165290;

        public static final int appbar_decrease_offset_y_ex = 2131165291;

        public static final int divider_background_height = 2131166384;

        public static final int divider_width_change_offset = 2131166385;

        public static final int divider_width_start_count_offset = 2131166386;

        public static final int oppo_touchsearch_view_margin_right = 2131167184;
    }

    public static final class color {
        private color() {
        }

        public static final int capsule_default_progress_color = 2131099826;

        public static final int card_title_color = 2131099827;

        public static final int divider_color = 2131101065;

        public static final int intruduction_indicator_dot_color = 2131101080;

        public static final int text_black_color = 2131101806;

        public static final int ui_base_line_color = 2131101814;

        public static final int ui_base_text_black_color = 2131101815;

        public static final int color_arrow = 2131099832 ;

        public static final int preference_highlight_default = 2131101741 ;

        public static final int preference_highlight_normal = 2131101742 ;

        public static final int title_bg = 2131101808 ;

        public static final int color_setting_background  = 2131099834;

        public static final int activity_background_color = 2131099798;

        public static final int bottom_sheet_dialog_bg = 2131099810;

        public static final int btn_bg = 2131099817;

        public static final int btn_disable_bg = 2131099818;

        public static final int btn_enable_bg = 2131099819;

        public static final int btn_save_bg = 2131099820;

        public static final int btn_yellow = 2131099821;

        public static final int color_match_follow_suit_background = 2131099833;

        public static final int guide_content_text_color = 2131101073;

        public static final int guide_title_text_color = 2131101074;

        public static final int oplus_toast_bg_color = 2131101737;

        public static final int oplus_toast_text_color = 2131101738;

        public static final int picture3d_progress_capsule_default_progress_color = 2131101739;

        public static final int prompt_ai_bg = 2131101751;

        public static final int prompt_bg = 2131101752;

        public static final int prompt_black_bg = 2131101753;

        public static final int prompt_btn_bg = 2131101754;

        public static final int prompt_stroke = 2131101755;

        public static final int ripple_color = 2131101759;

        public static final int white_alpha30 = 2131101816;

        public static final int white_alpha90 = 2131101817;
    }

    public static final class id {
        private id() {
        }

        public static final int loading_tv = 2131296623;

        public static final int place_holder = 2131296773;

        public static final int recycler_view = 2131296812;

        public static final int root = 2131296824;

        public static final int snack_bar = 2131296884;

        public static final int app_bar_layout = 2131296350;

        public static final int content_scroll_view = 2131296416;

        public static final int divider_line = 2131296488;

        public static final int loading_container = 2131296622;

        public static final int main_content = 2131296630;

        public static final int preference_highlighted = 2131296790;

        public static final int toast_imageView = 2131296970;

        public static final int toast_textView = 2131296972;

        public static final int toolbar = 2131296974;

    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 2131820590;

        public static final int AppNoTitleTheme = 2131820591;

        public static final int AppNoTitleTheme_Preference = 2131820592;

        public static final int AppTheme = 2131820593;

        public static final int SuperBaseParentTheme = 2131821252;

        public static final int PreferenceFragment_Material_FullScreen = 2131821153;

        public static final int PreferenceThemeOverlay_COUITheme_FullScreen = 2131821165;

        public static final int ThemeDialogAlert = 2131821544;

    }

    public static final class styleable {
        private styleable() {
        }

        public static final int RoundedImageView_cornerRadius = 0x00000000;

        public static final int[] RoundedImageView = {2130968966};
    }

    public static final class string {
        private string() {
        }

        public static final int already_stop_generating = 2131755044;

        public static final int generate_again = 2131755231;

        public static final int generating = 2131755236;

        public static final int network_service_exception = 2131755442;

        public static final int ai_master_panel_no_network_connect = 2131755042;

        public static final int article_summary_article_words_too_little_content = 2131755052;

        public static final int article_summary_article_words_too_little_title = 2131755053;

        public static final int article_summary_cancel_tips = 2131755054;

        public static final int article_summary_content_exits_risk_content = 2131755055;

        public static final int article_summary_content_exits_risk_title = 2131755056;

        public static final int article_summary_network_connected_error_content = 2131755057;

        public static final int article_summary_network_connected_error_title = 2131755058;

        public static final int article_summary_nosupport_language_special_content = 2131755059;

        public static final int article_summary_nosupport_language_special_title = 2131755060;

        public static final int article_summary_tips_oplus = 2131755061;

        public static final int article_summary_tips_v2 = 2131755062;

        public static final int calender_text = 2131755116;

        public static final int card_auth_code = 2131755125;

        public static final int check_favorite = 2131755137;

        public static final int detailed = 2131755194;

        public static final int dialog_confirm_close_ocr_for_find_text = 2131755196;

        public static final int direct_article_summary_v2 = 2131755198;

        public static final int direct_copy_summary = 2131755199;

        public static final int direct_jump = 2131755200;

        public static final int direct_save_summary = 2131755201;

        public static final int direct_save_summary_success = 2131755202;

        public static final int direct_save_summary_timeout = 2131755203;

        public static final int directory_article_summary = 2131755204;

        public static final int directory_tool_export = 2131755205;

        public static final int end_form_to = 2131755207;

        public static final int end_not_title = 2131755208;

        public static final int end_not_url = 2131755209;

        public static final int export_format_selection = 2131755215;

        public static final int export_to_notes = 2131755216;

        public static final int export_to_pdf = 2131755217;

        public static final int favorite_to_note = 2131755222;

        public static final int go_to_login = 2131755247;

        public static final int install = 2131755257;

        public static final int install_app_failed = 2131755258;

        public static final int install_app_failed_reinstall = 2131755259;

        public static final int install_app_succeed_description = 2131755260;

        public static final int install_note_dialog_content_v2 = 2131755261;

        public static final int install_note_dialog_content_v3 = 2131755262;

        public static final int install_note_dialog_title = 2131755263;

        public static final int intent_address = 2131755264;

        public static final int intent_call = 2131755265;

        public static final int intent_card_open_net_address = 2131755266;

        public static final int intent_express = 2131755267;

        public static final int intent_flight = 2131755268;

        public static final int intent_information = 2131755269;

        public static final int intent_message = 2131755270;

        public static final int intent_read = 2131755271;

        public static final int intent_save_contact = 2131755272;

        public static final int intent_schedule = 2131755273;

        public static final int intent_train = 2131755274;

        public static final int intent_video = 2131755275;

        public static final int intent_write_email = 2131755276;

        public static final int language_code = 2131755281;

        public static final int login_content = 2131755283;

        public static final int login_title = 2131755284;

        public static final int music_text = 2131755438;

        public static final int need_install_app_content = 2131755439;

        public static final int need_install_app_title = 2131755440;

        public static final int need_install_calender_install = 2131755441;

        public static final int participle = 2131755448;

        public static final int participle_failed = 2131755449;

        public static final int participle_no_network = 2131755450;

        public static final int products_parsing_failed_in_special_page = 2131755471;

        public static final int queue_sign_up_content_v2 = 2131755475;

        public static final int queue_sign_up_content_v3 = 2131755476;

        public static final int queue_sign_up_title = 2131755477;

        public static final int queue_status_tips = 2131755478;

        public static final int repeat_direct_tips = 2131755487;

        public static final int request_floating_window_cancel = 2131755488;

        public static final int request_floating_window_content = 2131755489;

        public static final int request_floating_window_set = 2131755490;

        public static final int request_floating_window_title = 2131755491;

        public static final int retry = 2131755492;

        public static final int safe_permission_value = 2131755493;

        public static final int save_summary = 2131755495;

        public static final int second_activity_behavior = 2131755501;

        public static final int second_activity_behavior_v2 = 2131755502;

        public static final int share_text = 2131755504;

        public static final int shorts = 2131755505;

        public static final int stop_generating = 2131755510;

        public static final int str_app_installing = 2131755511;

        public static final int str_article_extract_failed = 2131755512;

        public static final int str_ask = 2131755513;

        public static final int str_close_swipe = 2131755514;

        public static final int str_convert_doc = 2131755515;

        public static final int str_convert_excel = 2131755516;

        public static final int str_convert_word = 2131755517;

        public static final int str_document = 2131755518;

        public static final int str_identify_music = 2131755519;

        public static final int str_identify_picture = 2131755520;

        public static final int str_identify_schedule_failed = 2131755521;

        public static final int str_identify_schedule_ing = 2131755522;

        public static final int str_identify_summery = 2131755523;

        public static final int str_identify_tts = 2131755524;

        public static final int str_segment_world = 2131755525;

        public static final int str_translate = 2131755526;

        public static final int summary_length = 2131755529;

        public static final int tip_article_summary_words_more_limit_oplus = 2131755546;

        public static final int tip_article_summary_words_more_limit_v2 = 2131755547;

        public static final int tip_network_error_simple = 2131755548;

        public static final int toast_copy_msg = 2131755549;

        public static final int toast_not_support_fun = 2131755550;

        public static final int toast_not_support_in_multi_window_simple = 2131755551;

        public static final int toast_not_support_in_multi_zoomwindowstate_window_exp = 2131755552;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_preference = 2131492893;

        public static final int color_preference_list_fragment = 2131492895;

        public static final int common_app_bar = 2131492896;

        public static final int custom_coui_preferce_percent = 2131493020;

        public static final int direct_base_layout = 2131493038;

        public static final int direct_preference_widget_switch = 2131493040;

        public static final int loading_container = 2131493053;

        public static final int toast_layout = 2131493135;
    }

    public static final class attr {
        private attr() {
        }

        public static final int cornerRadius = 2130968966;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_oppo_about_device = 2131231545;

        public static final int panel_night_mode_background = 2131231631;
    }

    public static final class plurals {
        private plurals() {
        }

        public static final int str_type_address = 2131623939;

        public static final int str_type_book = 2131623940;

        public static final int str_type_email = 2131623941;

        public static final int str_type_express = 2131623942;

        public static final int str_type_flight = 2131623943;

        public static final int str_type_schedule = 2131623944;

        public static final int str_type_tel = 2131623945;

        public static final int str_type_train = 2131623946;

        public static final int str_type_url = 2131623947;
    }
}
