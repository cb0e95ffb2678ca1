package com.yw.yewu;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_log = 0x7f07004f;
        public static int ic_launcher = 0x7f07005e;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_XianXuJiXuan = 0x7f0d010a;

        private style() {
        }
    }
}
