package com.pririnix.sentinel;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230822;
        public static int ic_launcher_foreground = 2131230823;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_NetSentinelOS = 2131689743;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131820545;
        public static int file_paths = 2131820544;
        private xml() {}
    }
}
