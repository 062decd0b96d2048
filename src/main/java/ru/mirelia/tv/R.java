package ru.mirelia.tv;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int pl_pulse = 0x7f02001b;
        public static int pl_ring = 0x7f02001c;

        private anim() {
        }
    }

    public static final class color {
        public static int bg = 0x7f060021;
        public static int brand = 0x7f060022;
        public static int brand_dark = 0x7f060023;
        public static int brand_light = 0x7f060024;
        public static int card_bg = 0x7f06002f;
        public static int dim = 0x7f060030;
        public static int info_bg = 0x7f060042;
        public static int nav_dark = 0x7f060084;
        public static int nav_search = 0x7f060085;
        public static int white = 0x7f06009f;

        private color() {
        }
    }

    public static final class dimen {
        public static int action_card_height = 0x7f070051;
        public static int action_card_width = 0x7f070052;
        public static int card_height = 0x7f070053;
        public static int card_width = 0x7f070054;
        public static int lb_details_overview_height_large = 0x7f0700dd;
        public static int nav_panel_width = 0x7f07017c;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int action_bg = 0x7f08004f;
        public static int actor_ph = 0x7f080050;
        public static int app_banner = 0x7f080051;
        public static int badge_pill = 0x7f080052;
        public static int bottom_nav_bg = 0x7f080053;
        public static int btn_clear_bg = 0x7f080058;
        public static int btn_ghost_bg = 0x7f080059;
        public static int button_bg = 0x7f08005e;
        public static int cursor = 0x7f08005f;
        public static int eye_bg = 0x7f0800b1;
        public static int genre_count_bg = 0x7f0800b2;
        public static int gradient_bottom = 0x7f0800b3;
        public static int gradient_top = 0x7f0800b4;
        public static int hero_btn = 0x7f0800b5;
        public static int hero_btn_ghost = 0x7f0800b6;
        public static int hero_scrim = 0x7f0800b7;
        public static int ic_back = 0x7f0800b8;
        public static int ic_cursor = 0x7f0800bf;
        public static int ic_download = 0x7f0800c0;
        public static int ic_eye = 0x7f0800c1;
        public static int ic_eye_off = 0x7f0800c2;
        public static int ic_grid = 0x7f0800c3;
        public static int ic_home = 0x7f0800c4;
        public static int ic_launcher = 0x7f0800c5;
        public static int ic_nav_bookmark = 0x7f0800c6;
        public static int ic_nav_clock = 0x7f0800c7;
        public static int ic_nav_films = 0x7f0800c8;
        public static int ic_nav_heart = 0x7f0800c9;
        public static int ic_nav_logout = 0x7f0800ca;
        public static int ic_nav_new = 0x7f0800cb;
        public static int ic_nav_news = 0x7f0800cc;
        public static int ic_nav_series = 0x7f0800cd;
        public static int ic_nav_star = 0x7f0800ce;
        public static int ic_play_tri = 0x7f0800cf;
        public static int ic_search = 0x7f0800d0;
        public static int ic_trash = 0x7f0800d1;
        public static int ic_tv_devices = 0x7f0800d2;
        public static int ic_tv_pause = 0x7f0800d3;
        public static int ic_tv_play = 0x7f0800d4;
        public static int ic_user = 0x7f0800d5;
        public static int input_bg = 0x7f0800d6;
        public static int loader_card_bg = 0x7f080109;
        public static int loader_logo_bg = 0x7f08010a;
        public static int loader_ring = 0x7f08010b;
        public static int nav_item_bg = 0x7f08010c;
        public static int nav_panel_bg = 0x7f08010d;
        public static int pg_chip = 0x7f08011b;
        public static int pg_chip_cur = 0x7f08011c;
        public static int phone_tile_bg = 0x7f08011d;
        public static int player_btn_bg = 0x7f08011e;
        public static int poster_ph = 0x7f08011f;
        public static int seek_hint_bg = 0x7f080120;
        public static int seek_progress = 0x7f080121;
        public static int seek_thumb = 0x7f080122;
        public static int tv_btn_primary = 0x7f080126;
        public static int tv_card_bg = 0x7f080127;
        public static int tv_card_focus = 0x7f080128;
        public static int tv_card_scrim = 0x7f080129;
        public static int tv_icon_circle = 0x7f08012a;
        public static int tv_input_bg = 0x7f08012b;
        public static int tv_panel_bg = 0x7f08012c;
        public static int tv_progress = 0x7f08012d;
        public static int tv_tile_bg = 0x7f08012e;
        public static int update_card_bg = 0x7f08012f;
        public static int update_progress_bg = 0x7f080130;

        private drawable() {
        }
    }

    public static final class id {
        public static int actorName = 0x7f0b004d;
        public static int actorPhoto = 0x7f0b004e;
        public static int avatar = 0x7f0b005f;
        public static int backdrop = 0x7f0b0060;
        public static int btnBack = 0x7f0b007d;
        public static int btnBack10 = 0x7f0b007e;
        public static int btnClear = 0x7f0b007f;
        public static int btnContinue = 0x7f0b0080;
        public static int btnCreate = 0x7f0b0081;
        public static int btnEpisodes = 0x7f0b0082;
        public static int btnFav = 0x7f0b0083;
        public static int btnFwd10 = 0x7f0b0084;
        public static int btnHistory = 0x7f0b0085;
        public static int btnLater = 0x7f0b0086;
        public static int btnList = 0x7f0b0087;
        public static int btnLogout = 0x7f0b0088;
        public static int btnMode = 0x7f0b0089;
        public static int btnNext = 0x7f0b008a;
        public static int btnPartner = 0x7f0b008b;
        public static int btnPin = 0x7f0b008c;
        public static int btnPlay = 0x7f0b008d;
        public static int btnPrev = 0x7f0b008e;
        public static int btnQuality = 0x7f0b008f;
        public static int btnSkip = 0x7f0b0090;
        public static int btnUpdate = 0x7f0b0091;
        public static int btnVoice = 0x7f0b0092;
        public static int btnWatch = 0x7f0b0093;
        public static int btnWatchlist = 0x7f0b0094;
        public static int buffering = 0x7f0b0095;
        public static int cardRoot = 0x7f0b009c;
        public static int catHost = 0x7f0b009e;
        public static int catLoadBar = 0x7f0b009f;
        public static int catLoading = 0x7f0b00a0;
        public static int catLoadingText = 0x7f0b00a1;
        public static int catalogFragment = 0x7f0b00a2;
        public static int catalogGrid = 0x7f0b00a3;
        public static int contentBox = 0x7f0b00b7;
        public static int controls = 0x7f0b00bf;
        public static int count = 0x7f0b00c5;
        public static int createdCodes = 0x7f0b00c6;
        public static int cursor = 0x7f0b00c9;
        public static int description = 0x7f0b00d2;
        public static int detailsFragment = 0x7f0b00d4;
        public static int devDate = 0x7f0b00e0;
        public static int devKick = 0x7f0b00e1;
        public static int devName = 0x7f0b00e2;
        public static int devices = 0x7f0b00e3;
        public static int dlgBar = 0x7f0b00eb;
        public static int dlgMb = 0x7f0b00ec;
        public static int dlgNotes = 0x7f0b00ed;
        public static int dlgPct = 0x7f0b00ee;
        public static int dlgTitle = 0x7f0b00ef;
        public static int dlgVer = 0x7f0b00f0;
        public static int email = 0x7f0b0100;
        public static int empty = 0x7f0b0101;
        public static int error = 0x7f0b0104;
        public static int eyePass = 0x7f0b013c;
        public static int eyePass2 = 0x7f0b013d;
        public static int fullscreen = 0x7f0b014a;
        public static int grid = 0x7f0b014e;
        public static int heroMeta = 0x7f0b016c;
        public static int heroPoster = 0x7f0b016d;
        public static int heroTitle = 0x7f0b016e;
        public static int heroesGrid = 0x7f0b016f;
        public static int homeContent = 0x7f0b0173;
        public static int homeEmpty = 0x7f0b0174;
        public static int homeEmptyWrap = 0x7f0b0175;
        public static int homeRetry = 0x7f0b0176;
        public static int homeShelves = 0x7f0b0177;
        public static int icon = 0x7f0b017b;
        public static int inCount = 0x7f0b0182;
        public static int inDays = 0x7f0b0183;
        public static int inMaxUses = 0x7f0b0184;
        public static int inNote = 0x7f0b0185;
        public static int label = 0x7f0b0193;
        public static int list = 0x7f0b01ba;
        public static int loaderLogo = 0x7f0b01bd;
        public static int loaderRing = 0x7f0b01be;
        public static int mainFragment = 0x7f0b01c1;
        public static int meta = 0x7f0b01d4;
        public static int name = 0x7f0b01d9;
        public static int navAccount = 0x7f0b01da;
        public static int navAnime = 0x7f0b01db;
        public static int navCartoons = 0x7f0b01dc;
        public static int navDoramas = 0x7f0b01dd;
        public static int navIcon = 0x7f0b01de;
        public static int navLabel = 0x7f0b01df;
        public static int navMovies = 0x7f0b01e0;
        public static int navNew = 0x7f0b01e1;
        public static int navSearch = 0x7f0b01e2;
        public static int navSeries = 0x7f0b01e3;
        public static int navSidebar = 0x7f0b01e4;
        public static int navTvShow = 0x7f0b01e5;
        public static int password = 0x7f0b01fd;
        public static int password2 = 0x7f0b01fe;
        public static int password2Box = 0x7f0b01ff;
        public static int pgRow = 0x7f0b0204;
        public static int pinHistTitle = 0x7f0b0206;
        public static int pinInput = 0x7f0b0207;
        public static int pinsBox = 0x7f0b0208;
        public static int playerView = 0x7f0b020d;
        public static int poster = 0x7f0b0212;
        public static int progress = 0x7f0b0213;
        public static int promoBox = 0x7f0b0216;
        public static int promoCode = 0x7f0b0217;
        public static int promoDelete = 0x7f0b0218;
        public static int promoInfo = 0x7f0b0219;
        public static int promoToggle = 0x7f0b021a;
        public static int quality = 0x7f0b021b;
        public static int query = 0x7f0b021c;
        public static int rating = 0x7f0b021e;
        public static int refBox = 0x7f0b0221;
        public static int searchBar = 0x7f0b022f;
        public static int searchFragment = 0x7f0b0230;
        public static int searchLoading = 0x7f0b0231;
        public static int searchLoadingText = 0x7f0b0232;
        public static int seekBar = 0x7f0b023f;
        public static int seekHint = 0x7f0b0240;
        public static int seekLeft = 0x7f0b0241;
        public static int seekRight = 0x7f0b0242;
        public static int shelfAll = 0x7f0b0249;
        public static int shelfGrid = 0x7f0b024a;
        public static int shelfList = 0x7f0b024b;
        public static int shelfTitle = 0x7f0b024c;
        public static int shelves = 0x7f0b024d;
        public static int similar = 0x7f0b0252;
        public static int similarTitle = 0x7f0b0253;
        public static int sortRow = 0x7f0b0256;
        public static int statCodes = 0x7f0b0268;
        public static int statRefs = 0x7f0b0269;
        public static int statRefsSub = 0x7f0b026a;
        public static int statUses = 0x7f0b026b;
        public static int sub = 0x7f0b0270;
        public static int submit = 0x7f0b0272;
        public static int subscription = 0x7f0b0274;
        public static int tabAccount = 0x7f0b0277;
        public static int tabAccountIcon = 0x7f0b0278;
        public static int tabAccountLabel = 0x7f0b0279;
        public static int tabGenres = 0x7f0b027a;
        public static int tabGenresIcon = 0x7f0b027b;
        public static int tabGenresLabel = 0x7f0b027c;
        public static int tabHome = 0x7f0b027d;
        public static int tabHomeIcon = 0x7f0b027e;
        public static int tabHomeLabel = 0x7f0b027f;
        public static int tabSearch = 0x7f0b0281;
        public static int tabSearchIcon = 0x7f0b0282;
        public static int tabSearchLabel = 0x7f0b0283;
        public static int tgBtn = 0x7f0b0296;
        public static int tgHint = 0x7f0b0297;
        public static int tgPanel = 0x7f0b0298;
        public static int tgQr = 0x7f0b0299;
        public static int timeCur = 0x7f0b029c;
        public static int timeDur = 0x7f0b029d;
        public static int title = 0x7f0b029e;
        public static int topBar = 0x7f0b02a6;
        public static int topSub = 0x7f0b02a8;
        public static int topTitle = 0x7f0b02a9;
        public static int username = 0x7f0b02b4;
        public static int web = 0x7f0b02c0;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_catalog = 0x7f0e001c;
        public static int activity_details = 0x7f0e001d;
        public static int activity_login = 0x7f0e001e;
        public static int activity_login_tv = 0x7f0e001f;
        public static int activity_main = 0x7f0e0020;
        public static int activity_native_player = 0x7f0e0021;
        public static int activity_partner = 0x7f0e0022;
        public static int activity_phone_catalog = 0x7f0e0023;
        public static int activity_phone_details = 0x7f0e0024;
        public static int activity_phone_genres = 0x7f0e0025;
        public static int activity_phone_main = 0x7f0e0026;
        public static int activity_phone_search = 0x7f0e0027;
        public static int activity_player = 0x7f0e0028;
        public static int activity_profile = 0x7f0e0029;
        public static int activity_profile_tv = 0x7f0e002a;
        public static int activity_search = 0x7f0e002b;
        public static int bottom_nav = 0x7f0e002c;
        public static int content_home = 0x7f0e002d;
        public static int dialog_update = 0x7f0e002f;
        public static int dialog_update_progress = 0x7f0e0030;
        public static int fragment_catalog = 0x7f0e003b;
        public static int item_actor = 0x7f0e003e;
        public static int item_device = 0x7f0e003f;
        public static int item_device_tv = 0x7f0e0040;
        public static int item_genre_header = 0x7f0e0041;
        public static int item_genre_row = 0x7f0e0042;
        public static int item_nav_header = 0x7f0e0043;
        public static int item_pagination = 0x7f0e0044;
        public static int item_partner_promo = 0x7f0e0045;
        public static int item_poster = 0x7f0e0046;
        public static int item_shelf = 0x7f0e0047;
        public static int item_sortbar = 0x7f0e0048;
        public static int item_tv_action = 0x7f0e0049;
        public static int item_tv_card = 0x7f0e004a;
        public static int item_tv_hero = 0x7f0e004b;
        public static int item_tv_heroes = 0x7f0e004c;
        public static int item_tv_shelf = 0x7f0e004d;
        public static int loader_overlay = 0x7f0e0089;
        public static int nav_sidebar = 0x7f0e008a;
        public static int search_bar = 0x7f0e009a;

        private layout() {
        }
    }

    public static final class string {
        public static int account = 0x7f11001b;
        public static int app_name = 0x7f11001d;
        public static int catalog = 0x7f110025;
        public static int email_hint = 0x7f110026;
        public static int error_network = 0x7f110027;
        public static int favorite_add = 0x7f11005c;
        public static int favorite_del = 0x7f11005d;
        public static int loading = 0x7f110084;
        public static int login_hint = 0x7f110085;
        public static int login_sub = 0x7f110086;
        public static int login_title = 0x7f110087;
        public static int mode_login = 0x7f110088;
        public static int mode_register = 0x7f110089;
        public static int need_subscription = 0x7f11008a;
        public static int need_subscription_sub = 0x7f11008b;
        public static int not_released = 0x7f11008c;
        public static int password2_hint = 0x7f11008e;
        public static int password_hint = 0x7f11008f;
        public static int pin_activate = 0x7f110090;
        public static int pin_hint = 0x7f110091;
        public static int pin_history = 0x7f110092;
        public static int pin_section = 0x7f110093;
        public static int profile_title = 0x7f110094;
        public static int reg_title = 0x7f110095;
        public static int retry = 0x7f110096;
        public static int search_hint = 0x7f110097;
        public static int show_all = 0x7f110099;
        public static int show_password = 0x7f11009a;
        public static int sign_in = 0x7f11009b;
        public static int sign_out = 0x7f11009c;
        public static int sign_up = 0x7f11009d;
        public static int similar = 0x7f11009e;
        public static int tg_hint = 0x7f1100a0;
        public static int tg_hint_tv = 0x7f1100a1;
        public static int tg_login = 0x7f1100a2;
        public static int watch = 0x7f1100a3;
        public static int watchlist_add = 0x7f1100a4;
        public static int watchlist_del = 0x7f1100a5;

        private string() {
        }
    }

    public static final class style {
        public static int MenuBtn = 0x7f1200c1;
        public static int PlayerBtn = 0x7f1200cc;
        public static int Theme_MireLia = 0x7f120154;
        public static int Theme_MireLia_Phone = 0x7f120155;
        public static int Theme_MireLia_Player = 0x7f120156;
        public static int TvTile = 0x7f120160;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f150000;

        private xml() {
        }
    }
}
