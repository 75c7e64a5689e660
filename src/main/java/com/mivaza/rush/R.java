package com.mivaza.rush;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int orange_dune = 0x7f0502f0;
        public static int white = 0x7f050307;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_MivaZaRush = 0x7f100227;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }
}
