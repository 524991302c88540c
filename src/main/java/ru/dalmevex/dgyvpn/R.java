package ru.dalmevex.dgyvpn;

public final class R {
    private R(){}

    public static final class drawable {
        private drawable(){}
        public static int cosmic_background = 0x7f070081;
        public static int ic_dgy = 0x7f070090;
        public static int ic_vpn_status = 0x7f07009a;
    }
    public static final class style {
        private style(){}
        public static int AppTheme = 0x7f0f000b;
    }
    public static final class xml {
        private xml(){}
        public static int data_extraction_rules = 0x7f110000;
    }
}
