package com.lorvotor.absensi;

public final class R {
    private R() {}

    public static final class id {
        public static int web = 2131034192;
        public static int btn_server = 2131034153;
        public static int btn_coba = 2131034152;
        public static int progres = 2131034171;
        public static int galat = 2131034158;
        public static int galat_pesan = 2131034159;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int ubah_server = 2131296272;
        public static int coba_lagi = 2131296266;
        public static int galat_judul = 2131296267;
        public static int server_judul = 2131296268;
        public static int server_pesan = 2131296269;
        public static int simpan = 2131296270;
        public static int batal = 2131296258;
        private string() {}
    }

    public static final class style {
        public static int Tema = 2131361792;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_cad = 2130968582;
        public static int ic_notif_lokasi = 2130968584;
        public static int ic_launcher_foreground = 2130968583;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        private mipmap() {}
    }

    public static final class color {
        public static int latar = 2130837509;
        public static int utama = 2130837514;
        public static int utama_gelap = 2130837515;
        public static int teks = 2130837512;
        public static int teks_redup = 2130837513;
        public static int ikon_latar = 2130837508;
        private color() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        private xml() {}
    }
}
