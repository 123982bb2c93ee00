package xyz.briberel.weiwei;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int slide_in_right = 2130771992;
        public static int slide_out_left = 2130771993;

        private anim() {
        }
    }

    public static final class color {
        public static int badge_red = 2131034144;
        public static int black = 2131034145;
        public static int brand = 2131034146;
        public static int brand_dark = 2131034147;
        public static int bubble_other = 2131034154;
        public static int bubble_self = 2131034155;
        public static int call_bg = 2131034158;
        public static int card_bg = 2131034161;
        public static int chat_bg = 2131034162;
        public static int green = 2131034190;
        public static int green_dark = 2131034191;
        public static int header_bg = 2131034192;
        public static int ic_launcher_background = 2131034195;
        public static int line = 2131034196;
        public static int nav_bg = 2131034209;
        public static int page_bg = 2131034213;
        public static int tab_icon = 2131034234;
        public static int tab_text = 2131034235;
        public static int text_main = 2131034236;
        public static int text_sub = 2131034237;
        public static int white = 2131034240;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2131165270;
        public static int bg_badge = 2131165271;
        public static int bg_btn_primary = 2131165272;
        public static int bg_bubble_other = 2131165273;
        public static int bg_bubble_self = 2131165274;
        public static int bg_call_btn = 2131165275;
        public static int bg_call_btn_green = 2131165276;
        public static int bg_call_btn_red = 2131165277;
        public static int bg_card = 2131165278;
        public static int bg_header = 2131165279;
        public static int bg_icon_circle = 2131165280;
        public static int bg_input = 2131165281;
        public static int bg_login = 2131165282;
        public static int bg_me_header = 2131165283;
        public static int bg_pill = 2131165284;
        public static int bg_pip = 2131165285;
        public static int bg_redpacket = 2131165286;
        public static int bg_redpacket_gold = 2131165287;
        public static int bg_search = 2131165288;
        public static int bg_sheet = 2131165289;
        public static int bg_splash = 2131165290;
        public static int bg_wallet_header = 2131165291;
        public static int ic_add = 2131165400;
        public static int ic_back = 2131165401;
        public static int ic_call = 2131165402;
        public static int ic_camera_off = 2131165409;
        public static int ic_chevron = 2131165410;
        public static int ic_conv_mute = 2131165411;
        public static int ic_conv_pin = 2131165412;
        public static int ic_default_avatar = 2131165413;
        public static int ic_flip = 2131165414;
        public static int ic_game = 2131165415;
        public static int ic_hangup = 2131165416;
        public static int ic_launcher_foreground = 2131165417;
        public static int ic_live_portal = 2131165418;
        public static int ic_menu_announce = 2131165419;
        public static int ic_menu_calllog = 2131165420;
        public static int ic_menu_favorite = 2131165421;
        public static int ic_menu_friends = 2131165422;
        public static int ic_menu_group = 2131165423;
        public static int ic_menu_mention = 2131165424;
        public static int ic_menu_moments = 2131165425;
        public static int ic_menu_moments_new = 2131165426;
        public static int ic_menu_notify = 2131165427;
        public static int ic_menu_service = 2131165428;
        public static int ic_menu_settings = 2131165429;
        public static int ic_menu_star = 2131165430;
        public static int ic_menu_wallet = 2131165431;
        public static int ic_mic = 2131165432;
        public static int ic_mic_off = 2131165433;
        public static int ic_qr = 2131165434;
        public static int ic_redpacket_coin = 2131165435;
        public static int ic_screen_share = 2131165436;
        public static int ic_search = 2131165437;
        public static int ic_send = 2131165438;
        public static int ic_speaker = 2131165439;
        public static int ic_splash_logo = 2131165440;
        public static int ic_swap = 2131165441;
        public static int ic_tab_chat = 2131165442;
        public static int ic_tab_contacts = 2131165443;
        public static int ic_tab_discover = 2131165444;
        public static int ic_tab_me = 2131165445;
        public static int ic_tail_other = 2131165446;
        public static int ic_tail_self = 2131165447;
        public static int ic_tool_file = 2131165448;
        public static int ic_tool_image = 2131165449;
        public static int ic_tool_packet = 2131165450;
        public static int ic_tool_voice = 2131165451;
        public static int ic_video = 2131165452;
        public static int ic_video_portal = 2131165453;
        public static int splash_logo = 2131165467;

        private drawable() {
        }
    }

    public static final class id {
        public static int ann_root = 2131296321;
        public static int avatar = 2131296324;
        public static int badge = 2131296325;
        public static int bk_root = 2131296327;
        public static int block_root = 2131296328;
        public static int bottom_nav = 2131296331;
        public static int btn_accept = 2131296332;
        public static int btn_add = 2131296333;
        public static int btn_add_member = 2131296334;
        public static int btn_audio_call = 2131296335;
        public static int btn_back = 2131296336;
        public static int btn_camera = 2131296337;
        public static int btn_cancel_select = 2131296338;
        public static int btn_del = 2131296339;
        public static int btn_done = 2131296340;
        public static int btn_fav = 2131296341;
        public static int btn_file = 2131296342;
        public static int btn_files = 2131296343;
        public static int btn_flip = 2131296344;
        public static int btn_forgot = 2131296345;
        public static int btn_forward = 2131296346;
        public static int btn_group_avatar = 2131296347;
        public static int btn_group_call = 2131296348;
        public static int btn_hangup = 2131296717;
        public static int btn_hangup_standalone = 2131296349;
        public static int btn_image = 2131296350;
        public static int btn_join = 2131296351;
        public static int btn_leave = 2131296352;
        public static int btn_login = 2131296353;
        public static int btn_logout = 2131296354;
        public static int btn_me_edit = 2131296355;
        public static int btn_mention = 2131296356;
        public static int btn_moments = 2131296718;
        public static int btn_more = 2131296357;
        public static int btn_mute = 2131296358;
        public static int btn_notice = 2131296359;
        public static int btn_publish = 2131296360;
        public static int btn_q_camera = 2131296361;
        public static int btn_q_flip = 2131296362;
        public static int btn_q_mute = 2131296363;
        public static int btn_q_screen = 2131296364;
        public static int btn_q_speaker = 2131296365;
        public static int btn_qr = 2131296366;
        public static int btn_rec_stop = 2131296367;
        public static int btn_redpacket = 2131296368;
        public static int btn_register = 2131296369;
        public static int btn_reject = 2131296370;
        public static int btn_save_qr = 2131296371;
        public static int btn_scan = 2131296372;
        public static int btn_screen = 2131296373;
        public static int btn_search = 2131296374;
        public static int btn_send = 2131296375;
        public static int btn_settings = 2131296376;
        public static int btn_share_qr = 2131296377;
        public static int btn_speaker = 2131296378;
        public static int btn_swap = 2131296379;
        public static int btn_toggle_panel = 2131296380;
        public static int btn_video_call = 2131296381;
        public static int btn_voice = 2131296382;
        public static int btn_vote = 2131296383;
        public static int call_actions = 2131296385;
        public static int call_avatar = 2131296386;
        public static int call_info = 2131296387;
        public static int call_root = 2131296388;
        public static int captcha = 2131296390;
        public static int captcha_seek = 2131296391;
        public static int contact_list = 2131296399;
        public static int content = 2131296400;
        public static int conv_list = 2131296402;
        public static int discover_menu = 2131296410;
        public static int discover_panel = 2131296411;
        public static int error = 2131296416;
        public static int fav_root = 2131296468;
        public static int gc_accept = 2131296480;
        public static int gc_actions = 2131296481;
        public static int gc_camera = 2131296482;
        public static int gc_flip = 2131296483;
        public static int gc_hangup = 2131296484;
        public static int gc_incoming = 2131296485;
        public static int gc_members = 2131296486;
        public static int gc_mute = 2131296487;
        public static int gc_reject = 2131296488;
        public static int gc_screen = 2131296489;
        public static int gc_speaker = 2131296490;
        public static int gc_status = 2131296491;
        public static int gc_title = 2131296492;
        public static int gc_video_0 = 2131296493;
        public static int gc_video_1 = 2131296494;
        public static int gc_video_2 = 2131296495;
        public static int gc_video_3 = 2131296496;
        public static int gc_video_4 = 2131296497;
        public static int gc_video_5 = 2131296498;
        public static int group_notice = 2131296500;
        public static int group_title = 2131296501;
        public static int hangup_holder = 2131296502;
        public static int header = 2131296503;
        public static int header_bar = 2131296504;
        public static int icon = 2131296508;
        public static int incoming_actions = 2131296513;
        public static int input = 2131296515;
        public static int last = 2131296519;
        public static int local_renderer = 2131296525;
        public static int me_avatar = 2131296526;
        public static int me_header = 2131296527;
        public static int me_menu = 2131296528;
        public static int me_name = 2131296529;
        public static int me_panel = 2131296530;
        public static int me_phone = 2131296531;
        public static int member_list = 2131296534;
        public static int mention_root = 2131296535;
        public static int moment_list = 2131296538;
        public static int msg_list = 2131296539;
        public static int mute_icon = 2131296541;
        public static int name = 2131296542;
        public static int notif_list = 2131296719;
        public static int notif_root = 2131296546;
        public static int password = 2131296554;
        public static int peer_name = 2131296555;
        public static int perm_rows = 2131296557;
        public static int phone = 2131296558;
        public static int pin_icon = 2131296559;
        public static int pm_add = 2131296560;
        public static int pm_add_video = 2131296561;
        public static int pm_cancel = 2131296562;
        public static int pm_grid = 2131296563;
        public static int pm_publish = 2131296564;
        public static int pm_text = 2131296565;
        public static int pm_video_label = 2131296566;
        public static int portal_root = 2131296568;
        public static int portal_title = 2131296569;
        public static int preview = 2131296570;
        public static int profile_panel = 2131296720;
        public static int progress = 2131296571;
        public static int qr_avatar = 2131296574;
        public static int qr_image = 2131296575;
        public static int qr_name = 2131296576;
        public static int qr_phone = 2131296577;
        public static int quick_actions = 2131296578;
        public static int read_status = 2131296580;
        public static int rec_bar1 = 2131296581;
        public static int rec_bar2 = 2131296582;
        public static int rec_bar3 = 2131296583;
        public static int rec_bar4 = 2131296584;
        public static int rec_bar5 = 2131296585;
        public static int rec_root = 2131296586;
        public static int rec_title = 2131296587;
        public static int record_overlay = 2131296588;
        public static int reg_confirm = 2131296589;
        public static int reg_error = 2131296590;
        public static int reg_invite = 2131296591;
        public static int reg_nickname = 2131296592;
        public static int reg_password = 2131296593;
        public static int reg_phone = 2131296594;
        public static int remote_renderer = 2131296595;
        public static int rp_amount = 2131296599;
        public static int rp_answer = 2131296600;
        public static int rp_back = 2131296601;
        public static int rp_bubble_sub = 2131296602;
        public static int rp_bubble_title = 2131296603;
        public static int rp_cancel = 2131296604;
        public static int rp_count = 2131296605;
        public static int rp_greeting = 2131296606;
        public static int rp_open_amount = 2131296607;
        public static int rp_open_btn = 2131296608;
        public static int rp_open_close = 2131296609;
        public static int rp_open_from = 2131296610;
        public static int rp_open_greeting = 2131296611;
        public static int rp_open_list = 2131296612;
        public static int rp_open_status = 2131296613;
        public static int rp_password = 2131296614;
        public static int rp_phone = 2131296615;
        public static int rp_query = 2131296616;
        public static int rp_question = 2131296617;
        public static int rp_send = 2131296618;
        public static int rp_submit = 2131296619;
        public static int search_input = 2131296630;
        public static int search_list = 2131296631;
        public static int select_bar = 2131296636;
        public static int select_count = 2131296637;
        public static int sender_name = 2131296639;
        public static int status = 2131296651;
        public static int sub = 2131296721;
        public static int subtitle = 2131296655;
        public static int tab_contacts = 2131296658;
        public static int tab_contacts_icon = 2131296659;
        public static int tab_contacts_text = 2131296660;
        public static int tab_discover = 2131296661;
        public static int tab_discover_icon = 2131296662;
        public static int tab_discover_text = 2131296663;
        public static int tab_me = 2131296664;
        public static int tab_me_icon = 2131296665;
        public static int tab_me_text = 2131296666;
        public static int tab_messages = 2131296667;
        public static int tab_messages_badge = 2131296668;
        public static int tab_messages_icon = 2131296669;
        public static int tab_messages_text = 2131296670;
        public static int time = 2131296689;
        public static int time_header = 2131296690;
        public static int timer = 2131296691;
        public static int title = 2131296692;
        public static int um_root = 2131296697;
        public static int um_title = 2131296698;
        public static int video_back = 2131296703;
        public static int video_progress = 2131296705;
        public static int video_title = 2131296706;
        public static int video_view = 2131296707;
        public static int vip_root = 2131296712;
        public static int vip_title = 2131296713;
        public static int wa_back = 2131296714;
        public static int wa_root = 2131296715;
        public static int wa_title = 2131296716;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_announcements = 2131492892;
        public static int activity_blacklist = 2131492893;
        public static int activity_call = 2131492894;
        public static int activity_call_records = 2131492895;
        public static int activity_chat = 2131492896;
        public static int activity_chat_backup = 2131492897;
        public static int activity_favorites = 2131492898;
        public static int activity_global_search = 2131492899;
        public static int activity_group_call = 2131492900;
        public static int activity_group_info = 2131492901;
        public static int activity_login = 2131492902;
        public static int activity_main = 2131492903;
        public static int activity_mentions = 2131492904;
        public static int activity_moments = 2131492905;
        public static int activity_notifications = 2131492906;
        public static int activity_permission = 2131492907;
        public static int activity_portal = 2131492908;
        public static int activity_qr = 2131492909;
        public static int activity_records = 2131492910;
        public static int activity_register = 2131492911;
        public static int activity_reset_password = 2131492912;
        public static int activity_scan = 2131492913;
        public static int activity_splash = 2131492914;
        public static int activity_user_moments = 2131492915;
        public static int activity_video_player = 2131492916;
        public static int activity_vip = 2131492917;
        public static int activity_wallet_action = 2131492918;
        public static int dialog_open_redpacket = 2131492920;
        public static int dialog_publish_moment = 2131492921;
        public static int dialog_send_redpacket = 2131492922;
        public static int item_contact = 2131492935;
        public static int item_conv = 2131492936;
        public static int item_menu = 2131492937;
        public static int item_message = 2131492938;
        public static int item_redpacket_bubble = 2131492939;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accept = 2131689499;
        public static int app_name = 2131689501;
        public static int call_audio = 2131689502;
        public static int call_video = 2131689510;
        public static int connecting = 2131689529;
        public static int flip_camera = 2131689584;
        public static int hangup = 2131689585;
        public static int in_call = 2131689586;
        public static int incoming_audio = 2131689587;
        public static int incoming_video = 2131689588;
        public static int input_hint = 2131689589;
        public static int login = 2131689590;
        public static int login_failed = 2131689591;
        public static int login_sub = 2131689592;
        public static int login_title = 2131689593;
        public static int logout = 2131689594;
        public static int mute = 2131689595;
        public static int no_contacts = 2131689596;
        public static int no_convs = 2131689597;
        public static int password_hint = 2131689598;
        public static int phone_hint = 2131689599;
        public static int reject = 2131689600;
        public static int send = 2131689602;
        public static int swap_view = 2131689604;
        public static int tab_contacts = 2131689605;
        public static int tab_me = 2131689606;
        public static int tab_messages = 2131689607;
        public static int waiting = 2131689608;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WeiWei = 2131755310;
        public static int Theme_WeiWei_Call = 2131755311;
        public static int Theme_WeiWei_Splash = 2131755312;
        public static int WindowAnimation = 2131755397;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
