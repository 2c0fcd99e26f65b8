package tech.obbevel.tv;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int btv_acento_player = 2131099688;
        public static int btv_foco_controle = 2131099689;
        public static int btv_fundo_janela = 2131099690;
        public static int btv_green = 2131099691;
        public static int btv_live_red = 2131099692;
        public static int btv_pular_texto = 2131099693;
        public static int btv_splash_fundo = 2131099694;
        public static int ic_launcher_background = 2131099719;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131230800;
        public static int btv_focus_pill = 2131230809;
        public static int btv_focus_round = 2131230810;
        public static int btv_live_badge = 2131230811;
        public static int btv_next_card = 2131230812;
        public static int btv_pular_fundo = 2131230813;
        public static int btv_scrim = 2131230814;
        public static int exo_ic_pause_circle_filled = 2131230826;
        public static int exo_ic_play_circle_filled = 2131230827;
        public static int ic_btv_back = 2131230898;
        public static int ic_btv_minimize = 2131230899;
        public static int ic_btv_pip = 2131230900;
        public static int ic_btv_play_small = 2131230901;
        public static int ic_btv_pular = 2131230902;
        public static int ic_btv_settings = 2131230903;
        public static int ic_btv_skip_next = 2131230904;
        public static int ic_launcher_background = 2131230911;
        public static int ic_launcher_foreground = 2131230912;
        public static int splash = 2131230927;
    }

    public static final class id {
        private id() {
        }

        public static int btv_back = 2131361859;
        public static int btv_banner_view = 2131361860;
        public static int btv_canal_aviso = 2131361861;
        public static int btv_cor_foco = 2131361862;
        public static int btv_live_badge = 2131361863;
        public static int btv_next = 2131361864;
        public static int btv_next_card = 2131361865;
        public static int btv_pip = 2131361866;
        public static int btv_player_view = 2131361867;
        public static int btv_pular = 2131361868;
        public static int btv_settings = 2131361869;
        public static int btv_subtitle_line = 2131361870;
        public static int btv_title = 2131361871;
        public static int btv_top_bar = 2131361872;
        public static int webview = 2131362074;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131558428;
        public static int btv_banner_player = 2131558430;
        public static int btv_player_activity = 2131558431;
        public static int btv_player_controls = 2131558432;
        public static int capacitor_bridge_layout_main = 2131558433;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int btv_app = 2131755037;
        public static int btv_aspect = 2131755038;
        public static int btv_audio = 2131755039;
        public static int btv_back = 2131755040;
        public static int btv_close = 2131755041;
        public static int btv_fill = 2131755042;
        public static int btv_fit = 2131755043;
        public static int btv_live = 2131755044;
        public static int btv_next = 2131755045;
        public static int btv_no_tracks = 2131755046;
        public static int btv_pip = 2131755047;
        public static int btv_quality = 2131755048;
        public static int btv_quality_changed = 2131755049;
        public static int btv_quality_changed_plain = 2131755050;
        public static int btv_quality_option = 2131755051;
        public static int btv_screen = 2131755052;
        public static int btv_settings = 2131755053;
        public static int btv_speed = 2131755054;
        public static int btv_speed_normal = 2131755055;
        public static int btv_subtitle = 2131755056;
        public static int btv_tracks = 2131755057;
        public static int custom_url_scheme = 2131755067;
        public static int package_name = 2131755121;
        public static int title_activity_main = 2131755124;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
        public static int PlayerTheme = 2131820757;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
