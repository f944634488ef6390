package nl.telrovik.tv;

public final class R {
    private R() {
    }

    public static final class string {
        public static int account_email_hint = 2131755035;
        public static int account_help = 2131755036;
        public static int account_label = 2131755037;
        public static int account_login_button = 2131755038;
        public static int account_logout_button = 2131755039;
        public static int account_needs_playlist = 2131755040;
        public static int account_password_hint = 2131755041;
        public static int account_register_button = 2131755042;
        public static int app_name = 2131755044;
        public static int back_button = 2131755045;
        public static int change_server = 2131755053;
        public static int choice_cloud_button = 2131755054;
        public static int choice_cloud_help = 2131755055;
        public static int choice_cloud_title = 2131755056;
        public static int choice_intro = 2131755057;
        public static int choice_local_button = 2131755058;
        public static int choice_local_help = 2131755059;
        public static int choice_local_title = 2131755060;
        public static int choice_title = 2131755061;
        public static int cloud_setup_help = 2131755062;
        public static int cloud_setup_label = 2131755063;
        public static int local_setup_cloud_link = 2131755116;
        public static int offline = 2131755117;
        public static int pairing_code_hint = 2131755118;
        public static int provider_help = 2131755119;
        public static int provider_label = 2131755120;
        public static int reconnecting = 2131755121;
        public static int reconnecting_hint = 2131755122;
        public static int remote_back10 = 2131755123;
        public static int remote_fwd10 = 2131755124;
        public static int remote_mute = 2131755125;
        public static int remote_nav_back = 2131755126;
        public static int remote_nav_down = 2131755127;
        public static int remote_nav_enter = 2131755128;
        public static int remote_nav_label = 2131755129;
        public static int remote_nav_left = 2131755130;
        public static int remote_nav_right = 2131755131;
        public static int remote_nav_up = 2131755132;
        public static int remote_open_button = 2131755133;
        public static int remote_pause = 2131755134;
        public static int remote_play = 2131755135;
        public static int remote_stop = 2131755136;
        public static int remote_subtitle = 2131755137;
        public static int remote_title = 2131755138;
        public static int remote_vol_down = 2131755139;
        public static int remote_vol_up = 2131755140;
        public static int remote_zap_next = 2131755141;
        public static int remote_zap_prev = 2131755142;
        public static int retry = 2131755143;
        public static int save_button = 2131755144;
        public static int server_help = 2131755146;
        public static int server_hint = 2131755147;
        public static int server_label = 2131755148;
        public static int splash_loading = 2131755149;
        public static int splash_tagline = 2131755150;
        public static int start_button = 2131755151;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820549;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        public static int activity_remote = 2131558430;

        private layout() {
        }
    }

    public static final class id {
        public static int accountEmail = 2131361831;
        public static int accountError = 2131361832;
        public static int accountLogin = 2131361833;
        public static int accountLogout = 2131361834;
        public static int accountPassword = 2131361835;
        public static int accountRegister = 2131361836;
        public static int accountStatus = 2131361837;
        public static int address = 2131361859;
        public static int audioBtn = 2131361864;
        public static int back30 = 2131361865;
        public static int busySpinner = 2131361869;
        public static int channelZapBar = 2131361874;
        public static int channelZapHint = 2131361875;
        public static int choice = 2131361878;
        public static int chooseCloud = 2131361879;
        public static int chooseLocal = 2131361880;
        public static int closeBtn = 2131361882;
        public static int cloudAddress = 2131361883;
        public static int cloudBack = 2131361884;
        public static int cloudSetup = 2131361885;
        public static int connect = 2131361887;
        public static int controls = 2131361890;
        public static int error = 2131361901;
        public static int errorBox = 2131361902;
        public static int errorCloseBtn = 2131361903;
        public static int errorText = 2131361904;
        public static int fullscreen = 2131361963;
        public static int fwd30 = 2131361964;
        public static int introBtn = 2131361974;
        public static int localToCloud = 2131361982;
        public static int nextBox = 2131361989;
        public static int nextCancelBtn = 2131361990;
        public static int nextChannelBtn = 2131361991;
        public static int nextChannelOverlayBtn = 2131361992;
        public static int nextCountdown = 2131361993;
        public static int nextLive = 2131361994;
        public static int nextNowBtn = 2131361995;
        public static int nextTitle = 2131361996;
        public static int openRemote = 2131362005;
        public static int pairingCode = 2131362006;
        public static int playPauseBtn = 2131362008;
        public static int prevChannelBtn = 2131362010;
        public static int prevChannelOverlayBtn = 2131362011;
        public static int providerPassword = 2131362014;
        public static int providerUrl = 2131362015;
        public static int providerUser = 2131362016;
        public static int reconnect = 2131362018;
        public static int reconnectHint = 2131362019;
        public static int reconnectSettings = 2131362020;
        public static int reconnectTitle = 2131362021;
        public static int remoteBack = 2131362022;
        public static int remoteBack10 = 2131362023;
        public static int remoteClose = 2131362024;
        public static int remoteDuration = 2131362025;
        public static int remoteFwd10 = 2131362026;
        public static int remoteMessage = 2131362027;
        public static int remoteMute = 2131362028;
        public static int remoteNavDown = 2131362029;
        public static int remoteNavEnter = 2131362030;
        public static int remoteNavLeft = 2131362031;
        public static int remoteNavRight = 2131362032;
        public static int remoteNavUp = 2131362033;
        public static int remotePosition = 2131362034;
        public static int remoteProgress = 2131362035;
        public static int remoteSave = 2131362036;
        public static int remoteStatusPlaying = 2131362037;
        public static int remoteStatusTitle = 2131362038;
        public static int remoteStop = 2131362039;
        public static int remoteToggle = 2131362040;
        public static int remoteUrl = 2131362041;
        public static int remoteVolDown = 2131362042;
        public static int remoteVolUp = 2131362043;
        public static int remoteZapNext = 2131362044;
        public static int remoteZapPrev = 2131362045;
        public static int rootLayout = 2131362049;
        public static int seekBar = 2131362064;
        public static int setup = 2131362066;
        public static int speedBtn = 2131362073;
        public static int splash = 2131362075;
        public static int splashLogotype = 2131362076;
        public static int splashProgress = 2131362077;
        public static int splashSpinner = 2131362078;
        public static int subBtn = 2131362084;
        public static int syncProgress = 2131362088;
        public static int syncProgressHint = 2131362089;
        public static int syncProgressTitle = 2131362090;
        public static int timeEnd = 2131362111;
        public static int timeNow = 2131362112;
        public static int titleText = 2131362115;
        public static int topBar = 2131362118;
        public static int videoLayout = 2131362124;
        public static int web = 2131362131;

        private id() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230799;
        public static int btn_brand = 2131230800;
        public static int btn_brand_ghost = 2131230801;
        public static int ic_launcher_background = 2131230897;
        public static int icon_fg = 2131230898;
        public static int loading_ring = 2131230899;
        public static int splash_bg = 2131230913;
        public static int splash_logo = 2131230914;
        public static int splash_monogram = 2131230915;
        public static int tv_focus_bg = 2131230919;
        public static int tv_focus_bg_solid = 2131230920;

        private drawable() {
        }
    }

    public static final class color {
        public static int brand_accent = 2131099681;
        public static int brand_bg = 2131099682;
        public static int brand_border = 2131099683;
        public static int brand_fg = 2131099684;
        public static int brand_gold = 2131099685;
        public static int brand_muted = 2131099686;
        public static int brand_surface = 2131099687;
        public static int brand_surface_2 = 2131099688;
        public static int ic_background = 2131099716;
        public static int ic_background_gradient = 2131099717;
        public static int splash_bg = 2131099747;

        private color() {
        }
    }
}
