package com.netease.ntunisdk.order_assistant;

public final class R {

    public static final class attr {
        public static int maxHeight = 2130969155;

        private attr() {
        }
    }

    public static final class drawable {
        public static int order_assistant_btn_cancel_bg = 2131231536;
        public static int order_assistant_btn_confirm_bg = 2131231537;
        public static int order_assistant_dialog_bg = 2131231538;
        public static int order_assistant_icon_close_normal = 2131231542;
        public static int order_assistant_icon_close_pressed = 2131231543;
        public static int order_assistant_icon_close_selector = 2131231539;
        public static int order_assistant_scrollbar_thumb = 2131231540;
        public static int order_assistant_toast_bg = 2131231541;

        private drawable() {
        }
    }

    public static final class id {
        public static int order_assistant_dialog_btn_cancel = 2131297141;
        public static int order_assistant_dialog_btn_close = 2131297142;
        public static int order_assistant_dialog_btn_confirm = 2131297143;
        public static int order_assistant_dialog_button_container = 2131297144;
        public static int order_assistant_dialog_container = 2131297145;
        public static int order_assistant_dialog_content = 2131297146;
        public static int order_assistant_dialog_scroll = 2131297147;
        public static int order_assistant_dialog_title = 2131297148;
        public static int order_assistant_toast_text = 2131297149;

        private id() {
        }
    }

    public static final class layout {
        public static int order_assistant_dialog_layout = 2131493128;
        public static int order_assistant_toast_layout = 2131493129;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int CCCTransparentActivityTheme = 2131821364;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] MaxHeightScrollView = {2130969155};
        public static int MaxHeightScrollView_maxHeight = 0;

        private styleable() {
        }
    }

    private R() {
    }
}
