package xyz.briberel.weiwei;

public final class R {
    private R() {
    }

    public static final class color {
        public static int badge_red = 2130837506;
        public static int black = 2130837507;
        public static int brand = 2130837508;
        public static int brand_dark = 2130837509;
        public static int bubble_other = 2130837510;
        public static int bubble_self = 2130837511;
        public static int call_bg = 2130837512;
        public static int card_bg = 2130837513;
        public static int chat_bg = 2130837514;
        public static int header_bg = 2130837515;
        public static int ic_launcher_background = 2130837516;
        public static int line = 2130837517;
        public static int nav_bg = 2130837518;
        public static int page_bg = 2130837521;
        public static int text_main = 2130837522;
        public static int text_sub = 2130837523;
        public static int white = 2130837524;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2130968576;
        public static int bg_badge = 2130968577;
        public static int bg_btn_primary = 2130968578;
        public static int bg_bubble_other = 2130968579;
        public static int bg_bubble_self = 2130968580;
        public static int bg_call_btn = 2130968581;
        public static int bg_call_btn_green = 2130968582;
        public static int bg_call_btn_red = 2130968583;
        public static int bg_input = 2130968584;
        public static int bg_pill = 2130968585;
        public static int bg_pip = 2130968586;
        public static int bg_sheet = 2130968587;
        public static int ic_back = 2130968588;
        public static int ic_call = 2130968589;
        public static int ic_camera_off = 2130968590;
        public static int ic_flip = 2130968591;
        public static int ic_hangup = 2130968592;
        public static int ic_launcher_foreground = 2130968593;
        public static int ic_mic = 2130968594;
        public static int ic_mic_off = 2130968595;
        public static int ic_send = 2130968596;
        public static int ic_swap = 2130968597;
        public static int ic_video = 2130968598;
        public static int splash_logo = 2130968611;

        private drawable() {
        }
    }

    public static final class id {
        public static int avatar = 2131034151;
        public static int badge = 2131034152;
        public static int btn_accept = 2131034154;
        public static int btn_add_member = 2131034155;
        public static int btn_audio_call = 2131034156;
        public static int btn_back = 2131034157;
        public static int btn_camera = 2131034158;
        public static int btn_file = 2131034159;
        public static int btn_files = 2131034160;
        public static int btn_flip = 2131034161;
        public static int btn_hangup = 2131034162;
        public static int btn_image = 2131034163;
        public static int btn_leave = 2131034164;
        public static int btn_login = 2131034165;
        public static int btn_logout = 2131034166;
        public static int btn_moments = 2131034167;
        public static int btn_mute = 2131034168;
        public static int btn_notice = 2131034169;
        public static int btn_publish = 2131034170;
        public static int btn_redpacket = 2131034171;
        public static int btn_reject = 2131034172;
        public static int btn_send = 2131034173;
        public static int btn_swap = 2131034174;
        public static int btn_video_call = 2131034175;
        public static int btn_voice = 2131034176;
        public static int call_actions = 2131034177;
        public static int call_info = 2131034178;
        public static int contact_list = 2131034180;
        public static int content = 2131034181;
        public static int conv_list = 2131034182;
        public static int error = 2131034184;
        public static int group_notice = 2131034186;
        public static int group_title = 2131034187;
        public static int header = 2131034188;
        public static int incoming_actions = 2131034191;
        public static int input = 2131034193;
        public static int last = 2131034201;
        public static int local_renderer = 2131034204;
        public static int me_avatar = 2131034205;
        public static int me_name = 2131034206;
        public static int me_phone = 2131034207;
        public static int member_list = 2131034208;
        public static int moment_list = 2131034209;
        public static int msg_list = 2131034210;
        public static int name = 2131034211;
        public static int notif_list = 2131034213;
        public static int password = 2131034217;
        public static int peer_name = 2131034218;
        public static int phone = 2131034219;
        public static int profile_panel = 2131034221;
        public static int progress = 2131034222;
        public static int remote_renderer = 2131034223;
        public static int status = 2131034226;
        public static int sub = 2131034227;
        public static int tab_contacts = 2131034228;
        public static int tab_discover = 2131034229;
        public static int tab_me = 2131034230;
        public static int tab_messages = 2131034231;
        public static int time = 2131034247;
        public static int timer = 2131034248;
        public static int title = 2131034249;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_call = 2131165184;
        public static int activity_chat = 2131165185;
        public static int activity_group_info = 2131165186;
        public static int activity_login = 2131165187;
        public static int activity_main = 2131165188;
        public static int activity_moments = 2131165189;
        public static int activity_notifications = 2131165190;
        public static int item_contact = 2131165192;
        public static int item_conv = 2131165193;
        public static int item_message = 2131165194;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accept = 2131361792;
        public static int app_name = 2131361793;
        public static int call_audio = 2131361794;
        public static int call_video = 2131361795;
        public static int connecting = 2131361796;
        public static int flip_camera = 2131361797;
        public static int hangup = 2131361798;
        public static int in_call = 2131361799;
        public static int incoming_audio = 2131361800;
        public static int incoming_video = 2131361801;
        public static int input_hint = 2131361802;
        public static int login = 2131361803;
        public static int login_failed = 2131361804;
        public static int login_sub = 2131361805;
        public static int login_title = 2131361806;
        public static int logout = 2131361807;
        public static int mute = 2131361808;
        public static int no_contacts = 2131361809;
        public static int no_convs = 2131361810;
        public static int password_hint = 2131361811;
        public static int phone_hint = 2131361812;
        public static int reject = 2131361813;
        public static int send = 2131361814;
        public static int swap_view = 2131361816;
        public static int tab_contacts = 2131361817;
        public static int tab_me = 2131361818;
        public static int tab_messages = 2131361819;
        public static int waiting = 2131361820;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WeiWei = 2131427333;
        public static int Theme_WeiWei_Call = 2131427334;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131558400;

        private xml() {
        }
    }
}
