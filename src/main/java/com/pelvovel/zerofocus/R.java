package com.pelvovel.zerofocus;

public final class R {
    private R() {}

    public static final class color {
        public static int zerofocus_background = 0x7f05006a;
        public static int zerofocus_primary = 0x7f05006b;
        public static int zerofocus_surface = 0x7f05006c;

        private color() {}
    }

    public static final class drawable {
        public static int floating_breath_dot = 0x7f07006c;
        public static int floating_btn_bg = 0x7f07006d;
        public static int floating_timer_bg = 0x7f07006e;
        public static int img_splash_logo = 0x7f070078;
        public static int launch_background = 0x7f070079;

        private drawable() {}
    }

    public static final class id {
        public static int breathDot = 0x7f080050;
        public static int btnBackToApp = 0x7f080056;
        public static int btnClose = 0x7f080057;
        public static int textStatus = 0x7f0800e4;
        public static int textTime = 0x7f0800e5;

        private id() {}
    }

    public static final class layout {
        public static int floating_timer = 0x7f0b0024;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0021;
        public static int notif_channel_desc = 0x7f0f0046;
        public static int notif_channel_name = 0x7f0f0047;
        public static int notif_content_elapsed = 0x7f0f0048;
        public static int notif_content_paused = 0x7f0f0049;
        public static int notif_content_remaining = 0x7f0f004a;
        public static int notif_status_focusing = 0x7f0f004b;
        public static int notif_status_long_break = 0x7f0f004c;
        public static int notif_status_paused = 0x7f0f004d;
        public static int notif_status_short_break = 0x7f0f004e;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a5;
        public static int NormalTheme = 0x7f1000a6;

        private style() {}
    }
}
