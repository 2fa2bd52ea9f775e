package com.dalnorix.senwei.app;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int progress_bg=0x7f020001;
        public static final int shape_count_down_bg=0x7f020002;
    }
    public static final class id {
        public static final int count_down_tv=0x7f060001;
        public static final int iv_progress=0x7f060002;
        public static final int tv_message=0x7f060003;
        public static final int web_root=0x7f060000;
    }
    public static final class layout {
        public static final int activity_web_new=0x7f030000;
        public static final int count_down_view=0x7f030001;
        public static final int progress_dialog=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int dialogNoTitle=0x7f050000;
    }
}
