package com.velverel.lib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02002f;
    }
    public static final class id {
        public static final int back=0x7f040027;
        public static final int close=0x7f040028;
        public static final int relayout=0x7f040026;
        public static final int title=0x7f040029;
        public static final int webview=0x7f04002a;
    }
    public static final class layout {
        public static final int progress=0x7f03000f;
        public static final int webview_fullscreen=0x7f030010;
    }
    public static final class string {
        public static final int app_name=0x7f07001d;
        public static final int fb_btn_share=0x7f07001f;
        public static final int input_content=0x7f07001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080003;
        public static final int AppTheme=0x7f080004;
    }
}
