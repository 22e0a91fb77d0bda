package com.oplus.gleanerservice.prisavan;

public final class R {

    private R() {
    }

    public static final class anim {
        public static final int alpha_in = 2130771980;
        public static final int alpha_out = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static final int auto_notes_dialog_content_color = 2131099801;
        public static final int auto_notes_dialog_title_color = 2131099802;
        public static final int fluid_cloud_card_color = 2131101068;
        public static final int fluid_cloud_divider_color = 2131101069;
        public static final int fluid_cloud_text_color = 2131101070;
        public static final int icon_divider_color = 2131101078;

        private color() {
        }
    }

    public static final class dimen {
        public static final int card_loading_text_padding = 2131165304;
        public static final int common_margin = 2131165320;
        public static final int divider_width_change_offset = 2131166385;
        public static final int dp_0_43 = 2131166389;
        public static final int dp_0_67 = 2131166390;
        public static final int dp_0_7 = 2131166391;
        public static final int dp_10 = 2131166393;
        public static final int dp_100 = 2131166394;
        public static final int dp_101 = 2131166395;
        public static final int dp_104 = 2131166396;
        public static final int dp_104_33 = 2131166397;
        public static final int dp_105 = 2131166398;
        public static final int dp_106 = 2131166399;
        public static final int dp_11 = 2131166400;
        public static final int dp_110 = 2131166401;
        public static final int dp_111 = 2131166402;
        public static final int dp_112 = 2131166403;
        public static final int dp_113 = 2131166404;
        public static final int dp_116 = 2131166405;
        public static final int dp_12 = 2131166406;
        public static final int dp_120 = 2131166407;
        public static final int dp_12_33 = 2131166408;
        public static final int dp_13 = 2131166409;
        public static final int dp_14 = 2131166410;
        public static final int dp_143_6 = 2131166411;
        public static final int dp_15 = 2131166412;
        public static final int dp_150 = 2131166413;
        public static final int dp_152 = 2131166414;
        public static final int dp_158 = 2131166415;
        public static final int dp_159 = 2131166416;
        public static final int dp_15_5 = 2131166417;
        public static final int dp_16 = 2131166418;
        public static final int dp_168 = 2131166419;
        public static final int dp_169 = 2131166420;
        public static final int dp_16_67 = 2131166421;
        public static final int dp_17 = 2131166422;
        public static final int dp_170 = 2131166423;
        public static final int dp_174 = 2131166424;
        public static final int dp_18 = 2131166425;
        public static final int dp_19 = 2131166426;
        public static final int dp_190 = 2131166427;
        public static final int dp_199 = 2131166428;
        public static final int dp_2 = 2131166429;
        public static final int dp_20 = 2131166430;
        public static final int dp_200 = 2131166431;
        public static final int dp_21 = 2131166432;
        public static final int dp_22 = 2131166433;
        public static final int dp_229 = 2131166434;
        public static final int dp_23 = 2131166435;
        public static final int dp_23_5 = 2131166436;
        public static final int dp_24 = 2131166437;
        public static final int dp_242 = 2131166438;
        public static final int dp_25 = 2131166439;
        public static final int dp_254 = 2131166440;
        public static final int dp_26 = 2131166441;
        public static final int dp_260 = 2131166442;
        public static final int dp_264 = 2131166443;
        public static final int dp_267_8 = 2131166444;
        public static final int dp_28 = 2131166445;
        public static final int dp_29 = 2131166446;
        public static final int dp_296 = 2131166447;
        public static final int dp_2_34 = 2131166448;
        public static final int dp_3 = 2131166449;
        public static final int dp_30 = 2131166450;
        public static final int dp_31 = 2131166451;
        public static final int dp_310 = 2131166452;
        public static final int dp_32 = 2131166453;
        public static final int dp_320 = 2131166454;
        public static final int dp_334 = 2131166455;
        public static final int dp_34 = 2131166456;
        public static final int dp_35 = 2131166457;
        public static final int dp_36 = 2131166458;
        public static final int dp_360 = 2131166459;
        public static final int dp_37 = 2131166460;
        public static final int dp_376 = 2131166461;
        public static final int dp_39 = 2131166462;
        public static final int dp_394 = 2131166463;
        public static final int dp_4 = 2131166464;
        public static final int dp_40 = 2131166465;
        public static final int dp_42 = 2131166466;
        public static final int dp_43 = 2131166467;
        public static final int dp_44 = 2131166468;
        public static final int dp_46 = 2131166469;
        public static final int dp_47_3 = 2131166470;
        public static final int dp_48 = 2131166471;
        public static final int dp_480 = 2131166472;
        public static final int dp_4_5 = 2131166473;
        public static final int dp_5 = 2131166474;
        public static final int dp_50 = 2131166475;
        public static final int dp_52 = 2131166476;
        public static final int dp_57_67 = 2131166477;
        public static final int dp_6 = 2131166478;
        public static final int dp_60 = 2131166479;
        public static final int dp_61 = 2131166480;
        public static final int dp_62 = 2131166481;
        public static final int dp_63 = 2131166482;
        public static final int dp_64 = 2131166483;
        public static final int dp_640 = 2131166484;
        public static final int dp_66 = 2131166485;
        public static final int dp_69 = 2131166486;
        public static final int dp_7 = 2131166487;
        public static final int dp_72 = 2131166488;
        public static final int dp_77 = 2131166489;
        public static final int dp_80 = 2131166491;
        public static final int dp_82 = 2131166492;
        public static final int dp_840 = 2131166493;
        public static final int dp_86_7 = 2131166495;
        public static final int dp_87 = 2131166496;
        public static final int dp_88 = 2131166497;
        public static final int dp_9 = 2131166498;
        public static final int dp_90 = 2131166499;
        public static final int dp_92 = 2131166500;
        public static final int dp_94 = 2131166501;
        public static final int dp_96 = 2131166502;
        public static final int dp_98 = 2131166503;
        public static final int dp_98_67 = 2131166504;
        public static final int dp_minus_105 = 2131166505;
        public static final int dp_minus_44 = 2131166506;
        public static final int dp_pos_205_67 = 2131166507;
        public static final int dp_third = 2131166508;
        public static final int line_alpha_range_change_offset = 2131166541;
        public static final int sp_12 = 2131167246;
        public static final int sp_14 = 2131167247;
        public static final int dp_0 = 2131166387;
        public static final int dp_1 = 2131166392;
        public static final int dp_8 = 2131166490;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int auto_guide_placeholder = 2131231269;
        public static final int com_douban_frodo = 2131231280;
        public static final int com_eg_android_alipaygphone = 2131231281;
        public static final int com_sina_weibo = 2131231282;
        public static final int com_ss_android_article_news = 2131231283;
        public static final int com_ss_android_ugc_aweme = 2131231284;
        public static final int com_tencent_mm = 2131231285;
        public static final int com_unionpay = 2131231286;
        public static final int com_xingin_xhs = 2131231287;
        public static final int com_zhihu_android = 2131231288;
        public static final int default_icon = 2131231509;
        public static final int default_icon_dark = 2131231510;
        public static final int ic_flash_memory = 2131231533;
        public static final int ic_toast_memory = 2131231551;
        public static final int icon_auto_note_app = 2131231555;
        public static final int icon_auto_note_scene = 2131231556;

        private drawable() {
        }
    }

    public static final class id {
        public static final int GuideDescription = 2131296263;
        public static final int GuideImage = 2131296264;
        public static final int GuideTitle = 2131296265;
        public static final int app_bar_layout = 2131296350;
        public static final int content_tv = 2131296418;
        public static final int divider_line = 2131296488;
        public static final int enhanced_services_state_tv = 2131296511;
        public static final int full_loading_loadingView = 2131296540;
        public static final int indicator = 2131296573;
        public static final int line_view = 2131296614;
        public static final int loading_container = 2131296622;
        public static final int read_notice_state_tv = 2131296806;
        public static final int root = 2131296824;
        public static final int strengthen_toolbar = 2131296914;
        public static final int tv_toast = 2131297002;
        public static final int viewpager = 2131297036;
        public static final int content_text = 2131296417;
        public static final int guide_video = 2131296550;
        public static final int place_holder = 2131296773;
        public static final int privacy_policy_contentView = 2131296792;
        public static final int privacy_policy_scroll_view = 2131296793;
        public static final int statement_ScrollView = 2131296908;
        public static final int statement_root = 2131296909;
        public static final int textView = 2131296948;
        public static final int title_tv = 2131296968;
        public static final int toolbar = 2131296974;
        public static final int un_support_app_image = 2131297012;
        public static final int un_support_app_subtitle_tv = 2131297013;
        public static final int un_support_app_title_tv = 2131297014;
        public static final int un_support_scene_image = 2131297015;
        public static final int un_support_scene_subtitle_tv = 2131297016;
        public static final int un_support_scene_title_tv = 2131297017;
        public static final int video_container = 2131297028;
        public static final int web_content = 2131297041;
        public static final int cover_img = 2131296453;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_personal_privacy = 2131492892;
        public static final int activity_strengthen_more = 2131492894;
        public static final int color_preference_list_fragment = 2131492895;
        public static final int direct_guide_preference = 2131493039;
        public static final int direct_setting_image = 2131493041;
        public static final int layout_auto_notes_guide_dialog = 2131493048;
        public static final int layout_auto_payment_authorization_dialog = 2131493049;
        public static final int layout_auto_payment_guide_dialog = 2131493050;
        public static final int layout_auto_payment_user_notice_dialog = 2131493051;
        public static final int layout_toast_icon = 2131493052;

        private layout() {
        }
    }

    public static final class raw {
        public static final int flash = 2131689476;
        public static final int flash_tablet_split = 2131689477;
        public static final int guide_payment_bill_detail_note_dark_fold = 2131689478;
        public static final int guide_payment_bill_detail_note_dark_phone = 2131689479;
        public static final int guide_payment_bill_detail_note_light_fold = 2131689480;
        public static final int guide_payment_bill_detail_note_light_phone = 2131689481;
        public static final int guide_payment_notification_note_dark_fold = 2131689482;
        public static final int guide_payment_notification_note_dark_phone = 2131689483;
        public static final int guide_payment_notification_note_light_fold = 2131689484;
        public static final int guide_payment_notification_note_light_phone = 2131689485;
        public static final int guide_payment_success_note_dark_fold = 2131689486;
        public static final int guide_payment_success_note_dark_phone = 2131689487;
        public static final int guide_payment_success_note_light_fold = 2131689488;
        public static final int guide_payment_success_note_light_phone = 2131689489;
        public static final int voice_note_end = 2131689490;

        private raw() {
        }
    }

    public static final class string {
        public static final int account_collected_auto_memory = 2131755036;
        public static final int article_collected_auto_memory = 2131755050;
        public static final int auto_bill_support_list = 2131755063;
        public static final int auto_bill_support_title = 2131755064;
        public static final int auto_collect_article_post_recode = 2131755065;
        public static final int auto_flash_notes_guide_dialog_content = 2131755066;
        public static final int auto_flash_notes_guide_dialog_content_new = 2131755067;
        public static final int auto_flash_notes_switch_open = 2131755068;
        public static final int auto_notes_guide_start_using = 2131755069;
        public static final int auto_notes_loading = 2131755070;
        public static final int auto_pay_collect_tips = 2131755071;
        public static final int auto_payment_enhanced_services = 2131755075;
        public static final int auto_payment_experience_tips = 2131755077;
        public static final int auto_payment_notification_user_notice_content = 2131755080;
        public static final int auto_payment_open_list = 2131755081;
        public static final int auto_payment_open_permission = 2131755082;
        public static final int auto_payment_read_notification = 2131755083;
        public static final int auto_payment_user_notice = 2131755090;
        public static final int auto_payment_user_notice_content_title = 2131755094;
        public static final int card_auth_code = 2131755125;
        public static final int cater_collected = 2131755127;
        public static final int cater_collected_revers = 2131755128;
        public static final int cater_list_code = 2131755130;
        public static final int collect_auto_memory = 2131755140;
        public static final int continue_long_press_voice = 2131755144;
        public static final int expenses_collected = 2131755213;
        public static final int experience_version = 2131755214;
        public static final int flash_notes_privacy_user_agreement = 2131755227;
        public static final int flow_cloud_remind = 2131755230;
        public static final int get_notification_payment_info = 2131755237;
        public static final int briretec_service = 2131755241;
        public static final int briretec_service_description = 2131755245;
        public static final int income_collected = 2131755253;
        public static final int magic_key_fluid_cloud_text = 2131755301;
        public static final int magic_key_side_text = 2131755302;
        public static final int media_permission_tips = 2131755333;
        public static final int media_permission_title = 2131755334;
        public static final int memory_auto_notes = 2131755337;
        public static final int memory_bill_or_article_collection = 2131755338;
        public static final int memory_bill_or_article_collection_new = 2131755339;
        public static final int memory_do_not_support_sub = 2131755345;
        public static final int memory_done_article = 2131755347;
        public static final int memory_done_chat = 2131755348;
        public static final int memory_done_flight = 2131755351;
        public static final int memory_done_group_buy = 2131755352;
        public static final int memory_done_hotel = 2131755353;
        public static final int memory_done_order = 2131755355;
        public static final int memory_done_payment = 2131755356;
        public static final int memory_done_rental_car = 2131755357;
        public static final int memory_done_show_ticket = 2131755358;
        public static final int memory_done_ticket = 2131755359;
        public static final int memory_done_train = 2131755360;
        public static final int memory_done_travel = 2131755361;
        public static final int memory_done_travel_ticket = 2131755362;
        public static final int memory_done_voice = 2131755363;
        public static final int memory_flow_cloud_remind = 2131755367;
        public static final int more_support_app_list = 2131755372;
        public static final int notification_payment_bill_parse = 2131755445;
        public static final int pay_success_pages_collected = 2131755458;
        public static final int post_collected_auto_memory = 2131755463;
        public static final int product_collected_auto_memory = 2131755470;
        public static final int recognize_a_schedule = 2131755479;
        public static final int start_loading = 2131755508;
        public static final int strengthen_service_more = 2131755527;
        public static final int support_app_list = 2131755535;
        public static final int support_auto_bill_account_app = 2131755536;
        public static final int support_auto_collection_app = 2131755538;
        public static final int support_auto_collection_app_new = 2131755539;
        public static final int un_support_pay_and_app = 2131755561;
        public static final int un_support_pay_and_app_tips = 2131755562;
        public static final int un_support_pay_scene = 2131755563;
        public static final int un_support_pay_scene_tips = 2131755564;
        public static final int weibo_collected_auto_memory = 2131755577;
        public static final int add = 2131755037;
        public static final int add_fail = 2131755038;
        public static final int add_fail_retry = 2131755039;
        public static final int admission_ticket_collected = 2131755040;
        public static final int admission_ticket_info_collected = 2131755041;
        public static final int ai_memory = 2131755043;
        public static final int app_list_install = 2131755046;
        public static final int app_name = 2131755047;
        public static final int article_collected = 2131755049;
        public static final int article_in_collected = 2131755051;
        public static final int auto_payment_detail_note = 2131755072;
        public static final int auto_payment_detail_note_content = 2131755073;
        public static final int auto_payment_dialog_user_notice = 2131755074;
        public static final int auto_payment_experience = 2131755076;
        public static final int auto_payment_notification_note = 2131755078;
        public static final int auto_payment_notification_note_content = 2131755079;
        public static final int auto_payment_services_go_oepn = 2131755084;
        public static final int auto_payment_services_has_open = 2131755085;
        public static final int auto_payment_services_un_open = 2131755086;
        public static final int auto_payment_success_note = 2131755087;
        public static final int auto_payment_success_note_content = 2131755088;
        public static final int auto_payment_tips = 2131755089;
        public static final int auto_payment_user_notice_agree = 2131755091;
        public static final int auto_payment_user_notice_content_permission = 2131755092;
        public static final int auto_payment_user_notice_content_permission_click = 2131755093;
        public static final int auto_payment_user_notice_un_agree = 2131755095;
        public static final int calendar_added = 2131755105;
        public static final int calendar_permission_tips = 2131755106;
        public static final int calendar_permission_title = 2131755107;
        public static final int calendar_title_car_rental = 2131755108;
        public static final int calendar_title_common = 2131755109;
        public static final int calendar_title_hotel = 2131755110;
        public static final int calendar_title_itinerary = 2131755111;
        public static final int calendar_title_meeting = 2131755112;
        public static final int calendar_title_show = 2131755113;
        public static final int calendar_title_todo = 2131755114;
        public static final int calendar_title_travel = 2131755115;
        public static final int car_ticket_collected = 2131755124;
        public static final int cater_code_collected = 2131755126;
        public static final int cater_food_code = 2131755129;
        public static final int character_collected = 2131755131;
        public static final int chat_collected = 2131755135;
        public static final int chat_info_collected = 2131755136;
        public static final int click_to_view = 2131755139;
        public static final int confirm_activation = 2131755142;
        public static final int content_collected_auto_memory = 2131755143;
        public static final int document_collected = 2131755206;
        public static final int file_fluid_cloud_button = 2131755223;
        public static final int file_fluid_cloud_title = 2131755224;
        public static final int flash_memory_cancel = 2131755225;
        public static final int flash_memory_permitted = 2131755226;
        public static final int flight_collected = 2131755228;
        public static final int flight_info_collected = 2131755229;
        public static final int briretec_service_content = 2131755242;
        public static final int briretec_service_content_2 = 2131755243;
        public static final int briretec_service_content_3 = 2131755244;
        public static final int briretec_service_personal_privacy_policy_item = 2131755246;
        public static final int go_to_open = 2131755248;
        public static final int group_info_collected = 2131755249;
        public static final int hotel_info_collected = 2131755251;
        public static final int income_info_collected = 2131755254;
        public static final int master_param_button_text = 2131755303;
        public static final int master_param_fluid_content = 2131755304;
        public static final int master_param_fluid_saved = 2131755305;
        public static final int master_param_text = 2131755308;
        public static final int master_param_toast_text = 2131755310;
        public static final int memory_do_not_support = 2131755341;
        public static final int memory_do_not_support_page = 2131755342;
        public static final int memory_do_not_support_sensitive = 2131755343;
        public static final int memory_do_not_support_sensitive_page = 2131755344;
        public static final int memory_done = 2131755346;
        public static final int memory_done_common = 2131755349;
        public static final int memory_done_common_subtitle = 2131755350;
        public static final int memory_done_nothing = 2131755354;
        public static final int memory_fail = 2131755364;
        public static final int memory_fail_network = 2131755365;
        public static final int memory_fail_retry_later = 2131755366;
        public static final int memory_preprocess = 2131755368;
        public static final int memory_preprocess_sub = 2131755369;
        public static final int movie_info_collected = 2131755375;
        public static final int not_enable_now = 2131755443;
        public static final int open_flash_memory_note = 2131755446;
        public static final int order_info_collected = 2131755447;
        public static final int pay_code_collected = 2131755456;
        public static final int pay_info_collected = 2131755457;
        public static final int payment_amount_new = 2131755459;
        public static final int postinfo_collected = 2131755464;
        public static final int privacy_dialog_description = 2131755467;
        public static final int privacy_dialog_title = 2131755468;
        public static final int privacy_link = 2131755469;
        public static final int provider_info_block_one_plus_local = 2131755472;
        public static final int provider_info_block_oppo_local = 2131755473;
        public static final int provider_info_block_realme_local = 2131755474;
        public static final int recognize_no_support_ali_pages = 2131755480;
        public static final int recognize_no_support_unionpay_pages = 2131755481;
        public static final int recognize_success_pages = 2131755482;
        public static final int recording_is_occupied = 2131755483;
        public static final int rent_car_info_collected = 2131755486;
        public static final int save_html_toast = 2131755494;
        public static final int screenshot_collected = 2131755496;
        public static final int setting = 2131755503;
        public static final int support_auto_collect_app = 2131755537;
        public static final int ticket_info_collected = 2131755545;
        public static final int toast_save_finish = 2131755553;
        public static final int travel_info_collected = 2131755559;
        public static final int video_collected = 2131755567;
        public static final int video_continuous_recording = 2131755568;
        public static final int video_info_collected = 2131755569;
        public static final int view_detail = 2131755570;
        public static final int voice_collected = 2131755571;
        public static final int voice_permission_authorize = 2131755572;
        public static final int voice_permission_tips = 2131755573;
        public static final int voice_time_too_short = 2131755575;
        public static final int waite_flash_complete = 2131755576;

        private string() {
        }
    }

    public static final class style {
        public static final int ThemeDialogAlert = 2131821544;
        public static final int noTransactionAnim = 2131822212;
        public static final int strengthen_statement_text = 2131822214;
        public static final int Transparent = 2131821660;
        public static final int uiTextAppearanceHeadline5 = 2131822217;
        public static final int uiTextAppearanceHeadline6 = 2131822218;
        public static final int uiTextBodyM = 2131822219;

        private style() {
        }
    }

    public static final class xml {
        public static final int color_direct_anto_bills_setting = 2131951616;
        public static final int color_direct_anto_notes_setting = 2131951617;
        public static final int file_paths = 2131951618;
        public static final int flash_notes_accessibility_service_config = 2131951619;
        public static final int network_security_config = 2131951620;

        private xml() {
        }
    }
}
