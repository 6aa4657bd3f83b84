package com.renvelia.koolkamera;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_KoolKamera = 0x7f0d0114;
        public static int Theme_KoolKamera_Starting = 0x7f0d0115;
    }

    public static final class color {
        private color() {}
        public static int purple_200 = 0x7f04004b;
        public static int purple_500 = 0x7f04004c;
        public static int purple_700 = 0x7f04004d;
        public static int teal_200 = 0x7f04005c;
        public static int teal_700 = 0x7f04005d;
        public static int black = 0x7f040020;
        public static int white = 0x7f040062;
        public static int splash_background = 0x7f040054;
        public static int splash_icon_background = 0x7f040055;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_foreground = 0x7f0b0001;
        public static int ic_launcher_round = 0x7f0b0002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_koolkamera_splash = 0x7f060067;
        public static int ic_launcher_background = 0x7f060068;
        public static int ic_launcher_foreground = 0x7f060069;
    }
}
