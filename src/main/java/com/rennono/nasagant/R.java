package com.rennono.nasagant;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_mine_top = 2131099650;
        public static int ext_apk = 2131099732;
        public static int ext_doc = 2131099733;
        public static int ext_exe = 2131099734;
        public static int ext_folder = 2131099735;
        public static int ext_heic = 2131099736;
        public static int ext_jpg = 2131099737;
        public static int ext_mp4 = 2131099738;
        public static int ext_other = 2131099739;
        public static int ext_pdf = 2131099740;
        public static int ext_png = 2131099741;
        public static int ic_activities = 2131099742;
        public static int ic_activities_checked = 2131099743;
        public static int ic_home = 2131099750;
        public static int ic_home_checked = 2131099751;
        public static int ic_home_streaming = 2131099752;
        public static int ic_mine = 2131099753;
        public static int ic_mine_about = 2131099754;
        public static int ic_mine_checked = 2131099755;
        public static int ic_mine_download = 2131099756;
        public static int ic_mine_feedback = 2131099757;
        public static int ic_mine_link = 2131099758;
        public static int ic_mine_message = 2131099759;
        public static int ic_mine_reminder = 2131099760;
        public static int ic_mine_reward = 2131099761;
        public static int ic_mine_setting = 2131099762;
        public static int ic_mini_games = 2131099763;
        public static int ic_scan_simple = 2131099764;
        public static int ic_stores = 2131099765;
        public static int ic_stores_checked = 2131099766;
        public static int ic_tools = 2131099767;
        public static int ic_tv_logout = 2131099768;
        public static int ic_tv_push = 2131099769;
        public static int mf_back = 2131099770;
        public static int mf_close = 2131099771;
        public static int mf_comment = 2131099772;
        public static int mf_heart = 2131099773;
        public static int mf_heart_red = 2131099774;
        public static int mf_play = 2131099775;
        public static int mf_refresh = 2131099776;
        public static int mf_rotate = 2131099777;
        public static int mf_share = 2131099778;
        public static int mf_star = 2131099779;
        public static int mf_star_gold = 2131099780;
        public static int mf_upload = 2131099781;
        public static int reward_alipay = 2131099795;
        public static int reward_wechat = 2131099796;
        public static int share_step1 = 2131099797;
        public static int share_step2 = 2131099798;
        public static int share_step3 = 2131099799;
        public static int share_step4 = 2131099800;
        public static int share_top = 2131099801;
        public static int store_dsm = 2131099802;
        public static int store_fnnas = 2131099803;
        public static int store_geekos = 2131099804;
        public static int store_huawei = 2131099805;
        public static int store_lenovo = 2131099806;
        public static int store_pic1 = 2131099807;
        public static int store_qnap = 2131099808;
        public static int store_truenas = 2131099809;
        public static int store_ugreen = 2131099810;
        public static int store_zspace = 2131099811;
        public static int svc_10_device = 2131099812;
        public static int svc_11_docker = 2131099813;
        public static int svc_12_setting = 2131099814;
        public static int svc_13_scan = 2131099815;
        public static int svc_14_jellyfin = 2131099816;
        public static int svc_15_helpmgr = 2131099817;
        public static int svc_16_aboutus = 2131099818;
        public static int svc_18_ic_reminder = 2131099819;
        public static int svc_19_ic_downloads = 2131099820;
        public static int svc_1_duplicati = 2131099821;
        public static int svc_20_ic_chat = 2131099822;
        public static int svc_21_ic_debug = 2131099823;
        public static int svc_22_ic_post = 2131099824;
        public static int svc_24_msg_push = 2131099825;
        public static int svc_25_ic_highlights = 2131099826;
        public static int svc_26_ic_deploy = 2131099827;
        public static int svc_27_ic_faq = 2131099828;
        public static int svc_28_ic_params = 2131099829;
        public static int svc_29_totp = 2131099830;
        public static int svc_2_files = 2131099831;
        public static int svc_30_feedback = 2131099832;
        public static int svc_32_ic_offline_cache = 2131099833;
        public static int svc_33_ic_overtime = 2131099834;
        public static int svc_3_docker_d = 2131099835;
        public static int svc_4_ipaddr = 2131099836;
        public static int svc_5_dsback = 2131099837;
        public static int svc_6_bbs = 2131099838;
        public static int svc_7_speedtest = 2131099839;
        public static int svc_8_relax = 2131099840;
        public static int svc_9_tldraw = 2131099841;
        public static int tv_banner = 2131099842;
        public static int tv_home_screen = 2131099843;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_background = 2131427329;
        public static int ic_launcher_foreground = 2131427330;

        private mipmap() {}
    }

    public static final class raw {
        public static int game_bgm_snake = 2131558400;
        public static int game_bgm_spider = 2131558401;
        public static int game_sfx_card = 2131558402;
        public static int game_sfx_click = 2131558403;
        public static int game_sfx_eat = 2131558404;
        public static int game_sfx_over = 2131558405;
        public static int game_sfx_win = 2131558406;
        public static int media_demo = 2131558407;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623937;
        public static int sc_club = 2131624076;
        public static int sc_download = 2131624077;
        public static int sc_media = 2131624078;
        public static int sc_scan = 2131624079;
        public static int sc_totp = 2131624080;

        private string() {}
    }

    public static final class style {
        public static int Theme_Nasagant = 2131689519;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int shortcuts = 2131820545;

        private xml() {}
    }
}
