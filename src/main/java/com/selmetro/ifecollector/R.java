package com.selmetro.ifecollector;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06006e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800ac;
        public static int ic_launcher_foreground = 0x7f0800ad;
        public static int splash = 0x7f080101;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f100041;
        public static int package_name = 0x7f1000c1;
        public static int title_activity_main = 0x7f1000ce;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f130000;
        public static int file_paths = 0x7f130001;
        public static int network_security_config = 0x7f130007;
    }
}
