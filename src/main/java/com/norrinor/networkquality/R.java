package com.norrinor.networkquality;

public final class R {
    public static final class drawable {
        public static int bull_network_quality_icon = 0x7f070081;
        public static int gold_button = 0x7f070087;
        public static int input = 0x7f07009b;
        public static int panel = 0x7f0700e4;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_BullQuality = 0x7f100221;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {
        }
    }

    private R() {
    }
}
