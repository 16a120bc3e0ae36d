package com.cyvotec.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_scrim = 0x7f050021;
        public static int button_text = 0x7f05002a;
        public static int input_background = 0x7f050061;
        public static int launcher_background = 0x7f050062;
        public static int on_surface = 0x7f0502d5;
        public static int on_surface_muted = 0x7f0502d6;
        public static int panel_background = 0x7f0502d7;
        public static int panel_background_soft = 0x7f0502d8;
        public static int shout_red = 0x7f0502e7;
        public static int surface = 0x7f0502e8;
        public static int switch_thumb_tint = 0x7f0502ef;
        public static int switch_track_tint = 0x7f0502f0;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;
        public static int panel_background = 0x7f0700e2;
        public static int panel_background_soft = 0x7f0700e3;
        public static int cyvotec = 0x7f0700e4;

        private drawable() {
        }
    }

    public static final class id {
        public static int alertModeCard = 0x7f080044;
        public static int alertModeSummary = 0x7f080045;
        public static int alertModeSwitch = 0x7f080046;
        public static int messageInput = 0x7f0800f1;
        public static int messageInputLayout = 0x7f0800f2;
        public static int shoutButton = 0x7f080168;
        public static int shutdownModeSummary = 0x7f08016c;
        public static int shutdownModeSwitch = 0x7f08016d;
        public static int shutdownTimerCard = 0x7f08016e;
        public static int shutdownTimerSlider = 0x7f08016f;
        public static int shutdownTimerValue = 0x7f080170;
        public static int statusText = 0x7f080189;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_mode_label = 0x7f0f001b;
        public static int action_mode_shout = 0x7f0f001c;
        public static int action_mode_shout_summary = 0x7f0f001d;
        public static int action_mode_shutdown = 0x7f0f001e;
        public static int action_mode_shutdown_summary = 0x7f0f001f;
        public static int alert_mode_label = 0x7f0f0020;
        public static int alert_mode_popup = 0x7f0f0021;
        public static int alert_mode_popup_summary = 0x7f0f0022;
        public static int alert_mode_sound = 0x7f0f0023;
        public static int alert_mode_sound_summary = 0x7f0f0024;
        public static int app_name = 0x7f0f0026;
        public static int duration_minutes = 0x7f0f0039;
        public static int duration_minutes_seconds = 0x7f0f003a;
        public static int duration_seconds = 0x7f0f003b;
        public static int message_hint = 0x7f0f006a;
        public static int remote_not_found_message = 0x7f0f00ae;
        public static int remote_not_found_title = 0x7f0f00af;
        public static int shout_button = 0x7f0f00b4;
        public static int shutdown_button = 0x7f0f00b5;
        public static int shutdown_message_hint = 0x7f0f00b6;
        public static int shutdown_timer_label = 0x7f0f00b7;
        public static int status_idle = 0x7f0f00bb;
        public static int status_no_network = 0x7f0f00bc;
        public static int status_not_found = 0x7f0f00bd;
        public static int status_scanning = 0x7f0f00be;
        public static int status_send_failed = 0x7f0f00bf;
        public static int status_sent = 0x7f0f00c0;
        public static int status_shutdown_scheduled = 0x7f0f00c1;
        public static int subtitle_text = 0x7f0f00c2;
        public static int title_text = 0x7f0f00c3;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CyvoTec = 0x7f100271;
        public static int Theme_CyvoTec_Splash = 0x7f100272;

        private style() {
        }
    }
}
