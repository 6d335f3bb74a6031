package org.solmerix.phoneticipa;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int ipa_bigfish_art = 0x7f020000;
        public static int ipa_bird_art = 0x7f020001;
        public static int ipa_icon = 0x7f020002;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ipa_bigfish = 0x7f030000;
        public static int ipa_bird = 0x7f030001;
        private mipmap() {}
    }

    public static final class string {
        public static int keyboard_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;
        public static int method = 0x7f060001;
        private xml() {}
    }
}
