package com.quaralio.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int launcher = 0x7f010000;
        public static int launcher_bg = 0x7f010001;
        public static int launcher_fg = 0x7f010002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f020000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Fut = 0x7f030000;
    }
}
