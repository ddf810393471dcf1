package com.quatato.docscan;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int actions = 2131230789;
        public static int body = 2131230822;
        public static int btnAdd = 2131230828;
        public static int btnCheck = 2131230829;
        public static int btnClear = 2131230830;
        public static int btnCloseSearch = 2131230831;
        public static int btnCopy = 2131230832;
        public static int btnDeep = 2131230833;
        public static int btnFav = 2131230834;
        public static int btnFiles = 2131230835;
        public static int btnGallery = 2131230836;
        public static int btnGrant = 2131230837;
        public static int btnImage = 2131230838;
        public static int btnLang = 2131230839;
        public static int btnLine = 2131230840;
        public static int btnNext = 2131230841;
        public static int btnOcr = 2131230842;
        public static int btnOrder = 2131230843;
        public static int btnPc = 2131230844;
        public static int btnPdf = 2131230845;
        public static int btnPick = 2131230846;
        public static int btnPrev = 2131230847;
        public static int btnRebind = 2131230848;
        public static int btnRotate = 2131230849;
        public static int btnSave = 2131230850;
        public static int btnSaveAs = 2131230851;
        public static int btnScan = 2131230852;
        public static int btnShare = 2131230853;
        public static int btnShop = 2131230854;
        public static int btnShot = 2131230855;
        public static int btnTrans = 2131230856;
        public static int btnTxt = 2131230857;
        public static int btnUp = 2131230858;
        public static int btnWriting = 2131230859;
        public static int busy = 2131230860;
        public static int check = 2131230874;
        public static int code = 2131230884;
        public static int dirRow = 2131230917;
        public static int dst = 2131230934;
        public static int empty = 2131230944;
        public static int headline = 2131230981;
        public static int hint = 2131230985;
        public static int hintRow = 2131230986;
        public static int icon = 2131230992;
        public static int img = 2131230999;
        public static int info = 2131231004;
        public static int lines = 2131231020;
        public static int list = 2131231021;
        public static int msg = 2131231061;
        public static int name = 2131231089;
        public static int nav = 2131231090;
        public static int note = 2131231109;
        public static int num = 2131231113;
        public static int pageNo = 2131231140;
        public static int path = 2131231147;
        public static int pathBar = 2131231148;
        public static int permBox = 2131231152;
        public static int permText = 2131231153;
        public static int photo = 2131231154;
        public static int preview = 2131231159;
        public static int root = 2131231173;
        public static int scroll = 2131231181;
        public static int searchBar = 2131231186;
        public static int searchText = 2131231187;
        public static int src = 2131231224;
        public static int status = 2131231236;
        public static int sub = 2131231239;
        public static int tabs = 2131231244;
        public static int text = 2131231260;
        public static int thumb = 2131231276;
        public static int title = 2131231278;
        public static int toolbar = 2131231282;
        public static int typeBar = 2131231298;
        public static int typeChips = 2131231299;
        public static int zoom = 2131231327;
    }

    public static final class color {
        private color() {
        }

        public static int brand = 2131034145;
        public static int icon_bg = 2131034219;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165351;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_doc = 2131427356;
        public static int activity_fav = 2131427357;
        public static int activity_files = 2131427358;
        public static int activity_license = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_ocr = 2131427361;
        public static int activity_page = 2131427362;
        public static int activity_text = 2131427363;
        public static int activity_translate = 2131427364;
        public static int item_doc = 2131427383;
        public static int item_file = 2131427384;
        public static int item_page = 2131427385;
        public static int item_trans = 2131427386;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DocScan = 2131821229;
        public static int Theme_DocScan_Translucent = 2131821230;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951622;
    }
}
