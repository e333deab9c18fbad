package com.dream.coloring.book.cn.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int network_security_config = 0x7f100005;
        public static final int provider_file_paths = 0x7f100006;
    }

    public static final class style {
        private style() {}

        public static final int MyBaseUnityTheme = 0x7f0e00b7;
        public static final int MyUnityTheme = 0x7f0e00b8;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0d001b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int app_icon = 0x7f0b000b;
        public static final int app_icon_background = 0x7f0b000c;
        public static final int app_icon_foreground = 0x7f0b000d;
        public static final int app_icon_round = 0x7f0b000e;
    }

    public static final class layout {
        private layout() {}

        public static final int nativeads_layout = 0x7f0a007c;
    }

    public static final class id {
        private id() {}

        public static final int ad_action = 0x7f07003c;
        public static final int ad_body = 0x7f07003f;
        public static final int ad_choice = 0x7f070041;
        public static final int ad_container = 0x7f070043;
        public static final int ad_dislike = 0x7f070045;
        public static final int ad_icon = 0x7f070046;
        public static final int ad_image_container = 0x7f070047;
        public static final int ad_subtitle = 0x7f070048;
        public static final int ad_title = 0x7f070049;
        public static final int ad_vendor = 0x7f07004a;
    }
}
