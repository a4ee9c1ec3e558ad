package com.example.cheesewallet;

/**
 * Android XML 자원들(View ID, 레이아웃 리소스 등)을 관리하는 R 클래스입니다.
 */
public final class R {
    private R() {
        // 인스턴스화 방지
    }

    public static final class color {
        public static int black = 2131099682;
        public static int purple_200 = 2131100377;
        public static int purple_500 = 2131100378;
        public static int purple_700 = 2131100379;
        public static int teal_200 = 2131100392;
        public static int teal_700 = 2131100393;
        public static int white = 2131100396;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230861;
        public static int ic_launcher_foreground = 2131230862;

        private drawable() {
        }
    }

    public static final class id {
        public static int progress_bar = 2131296611;
        public static int web_view = 2131296746;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CheeseWallet = 2131821089;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
