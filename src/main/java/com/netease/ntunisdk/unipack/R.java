package com.netease.ntunisdk.unipack;

/**
 * UniPack Permission Kit 资源类
 */
public final class R {
    
    public static final class id {
        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7f090337;
        
        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7f090331;
        
        public static final int dialog_ui_btn_2 = 0x7f09032f;
        
        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7f090334;
        
        public static final int permission_btn_01_pressed = 0x7f09033c;
        
        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7f090336;
        
        public static final int permission_02_selector = 0x7f09033b;
        
        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7f090333;
        
        public static final int netease_permissionkit_sdk__toast_content = 0x7f09033a;
        
        /**
         * 内容文本ID
         */
        public static final int netease_permissionkit_sdk__content = 0x7f090330;
        
        public static final int netease_permissionkit_sdk__divide_line = 0x7f090339;
        
        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7f090338;
        
        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7f090332;
        
        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7f090335;
        
        public static final int permission_btn_02_pressed = 0x7f09033e;
        
        public static final int permission_btn_02_normal = 0x7f09033d;
        
        private id() {}
    }
    
    public static final class color {
        public static final int netease_permissionkit_sdk__pe_2 = 0x7f060181;
        
        public static final int netease_permissionkit_sdk__pe_1 = 0x7f060180;
        
        public static final int netease_permissionkit_sdk__pe_5 = 0x7f060183;
        
        public static final int netease_permissionkit_sdk__pe_3 = 0x7f060182;

        private color() {}
    }
    
    public static final class drawable {
        /**
         * 左边按钮
         */
        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 0x7f0802f4;
        
        /**
         * 右边按钮
         */
        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 0x7f0802f5;
        
        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 0x7f0802f6;
        
        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 0x7f0802f7;
        
        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 0x7f0802f8;
        
        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 0x7f0802f9;
        
        /**
         * line
         */
        public static final int netease_permissionkit_sdk__permission_line = 0x7f0802fa;
        
        /**
         * Toast背景
         */
        public static final int netease_permissionkit_sdk__toast_background = 0x7f0802fb;
        
        public static final int netease_permissionkit_sdk__permission_popup_bg = 0x7f0802fc;
        
        private drawable() {}
    }
    
    public static final class layout {
        public static final int netease_permissionkit_sdk__dialog_ui = 0x7f0c00fb;
        
        public static final int netease_permissionkit_sdk__toast_layout = 0x7f0c00fc;
        
        private layout() {}
    }
    
    public static final class string {
        /**
         * 继续
         */
        public static final int netease_permissionkit_sdk__continue = 0x7f100262;
        
        /**
         * 拒绝提示
         */
        public static final int netease_permissionkit_sdk__refuse_tip = 0x7f100265;
        
        /**
         * 取消
         */
        public static final int netease_permissionkit_sdk__cancel = 0x7f100261;
        
        public static final int netease_permissionkit_sdk__goto_settings_tip = 0x7f100264;
        
        public static final int netease_permissionkit_sdk__goto_settings = 0x7f100263;
        
        private string() {}
    }
    
    public static final class dimen {
        /**
         * 内边距
         */
        public static final int netease_permissionkit_sdk__padding_5 = 0x7f0702e1;
        
        /**
         * 外边距 15
         */
        public static final int netease_permissionkit_sdk__margin_15 = 0x7f0702dd;
        
        /**
         * 外边距 20
         */
        public static final int netease_permissionkit_sdk__margin_20 = 0x7f0702de;
        
        /**
         * 高度 15
         */
        public static final int netease_permissionkit_sdk__height_15 = 0x7f0702db;
        
        /**
         * 高度 35
         */
        public static final int netease_permissionkit_sdk__height_35 = 0x7f0702dc;
        
        /**
         * 宽度 1
         */
        public static final int netease_permissionkit_sdk__width_1 = 0x7f0702e4;
        
        /**
         * 宽度 280
         */
        public static final int netease_permissionkit_sdk__width_280 = 0x7f0702e5;
        
        /**
         * 文字大小 12
         */
        public static final int netease_permissionkit_sdk__text_12 = 0x7f0702e2;
        
        /**
         * 文字大小 15
         */
        public static final int netease_permissionkit_sdk__text_15 = 0x7f0702e3;
        
        /**
         * margin -2
         */
        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7f0702df;
        
        /**
         * margin -7
         */
        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7f0702e0;
        
        private dimen() {}
    }
    
    private R() {}
}
