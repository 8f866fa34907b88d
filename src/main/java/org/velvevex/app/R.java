package org.velvevex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 2131034145;
        public static int blue = 2131034146;
        public static int bubble_mine = 2131034153;
        public static int danger = 2131034173;
        public static int ink = 2131034222;
        public static int line = 2131034223;
        public static int muted = 2131034878;
        public static int panel = 2131034881;
        public static int panel2 = 2131034882;
        public static int teal = 2131034903;
        public static int text = 2131034904;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bubble_mine = 2131165305;
        public static int bg_bubble_theirs = 2131165306;
        public static int bg_card = 2131165307;
        public static int bg_ctrl = 2131165308;
        public static int bg_end = 2131165309;
        public static int bg_icon_btn = 2131165310;
        public static int bg_input = 2131165311;
        public static int bg_pill_primary = 2131165312;
        public static int ic_arrow_back = 2131165347;
        public static int ic_call = 2131165349;
        public static int ic_call_end = 2131165356;
        public static int ic_flip_camera = 2131165359;
        public static int ic_info = 2131165360;
        public static int ic_key = 2131165361;
        public static int ic_launcher_background = 2131165363;
        public static int ic_launcher_foreground = 2131165364;
        public static int ic_logout = 2131165365;
        public static int ic_mic = 2131165369;
        public static int ic_mic_off = 2131165370;
        public static int ic_tune = 2131165376;
        public static int ic_videocam = 2131165377;
        public static int ic_videocam_off = 2131165378;
        public static int ic_volume_up = 2131165379;

        private drawable() {}
    }

    public static final class id {
        public static int aboutBtn = 2131230734;
        public static int acceptBtn = 2131230736;
        public static int actionButton = 2131230770;
        public static int apkpureBtn = 2131230799;
        public static int armored = 2131230801;
        public static int autoLock = 2131230808;
        public static int avatar = 2131230809;
        public static int back = 2131230810;
        public static int batteryBtn = 2131230813;
        public static int blockedEmpty = 2131230816;
        public static int blockedList = 2131230817;
        public static int body = 2131230819;
        public static int callBtn = 2131230823;
        public static int cameraBtn = 2131230824;
        public static int chatTimer = 2131230833;
        public static int confirm = 2131230844;
        public static int controls = 2131230850;
        public static int copyBtn = 2131230852;
        public static int createKey = 2131230856;
        public static int declineBtn = 2131230864;
        public static int email = 2131230894;
        public static int empty = 2131230896;
        public static int endBtn = 2131230898;
        public static int exportBtn = 2131230906;
        public static int flipBtn = 2131230919;
        public static int fpr = 2131230922;
        public static int github = 2131230927;
        public static int headerSubtitle = 2131230933;
        public static int headerTitle = 2131230934;
        public static int importKey = 2131230948;
        public static int incomingRow = 2131230949;
        public static int input = 2131230952;
        public static int instagram = 2131230953;
        public static int keyName = 2131230961;
        public static int keysBtn = 2131230962;
        public static int list = 2131230972;
        public static int local = 2131230975;
        public static int lockBtn = 2131230976;
        public static int messages = 2131231003;
        public static int meta = 2131231004;
        public static int muteBtn = 2131231038;
        public static int name = 2131231039;
        public static int nextTimer = 2131231048;
        public static int passphrase = 2131231079;
        public static int password = 2131231080;
        public static int policy = 2131231087;
        public static int relaySwitch = 2131231097;
        public static int remote = 2131231098;
        public static int ringtoneBtn = 2131231105;
        public static int ringtoneLabel = 2131231106;
        public static int search = 2131231119;
        public static int send = 2131231133;
        public static int server = 2131231134;
        public static int settingsBtn = 2131231135;
        public static int signOutBtn = 2131231140;
        public static int speakerBtn = 2131231149;
        public static int status = 2131231166;
        public static int testRingtoneBtn = 2131231185;
        public static int testVibrateBtn = 2131231186;
        public static int title = 2131231204;
        public static int toggleMode = 2131231208;
        public static int username = 2131231228;
        public static int version = 2131231229;
        public static int vibrateSwitch = 2131231230;
        public static int wipeBtn = 2131231240;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_call = 2131427357;
        public static int activity_chat = 2131427358;
        public static int activity_home = 2131427359;
        public static int activity_keys = 2131427360;
        public static int activity_login = 2131427361;
        public static int activity_settings = 2131427362;
        public static int activity_setup_keys = 2131427363;
        public static int item_message = 2131427382;
        public static int item_user = 2131427383;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755079;
        public static int google_api_key = 2131755080;
        public static int google_app_id = 2131755081;
        public static int google_crash_reporting_api_key = 2131755082;
        public static int google_storage_bucket = 2131755083;
        public static int project_id = 2131755192;

        private string() {}
    }

    public static final class style {
        public static int HeaderIconButton = 2131820834;
        public static int HeaderSubtitle = 2131820835;
        public static int HeaderTitle = 2131820836;
        public static int SectionLabel = 2131820888;
        public static int Theme_Sigil = 2131821176;

        private style() {}
    }
}
