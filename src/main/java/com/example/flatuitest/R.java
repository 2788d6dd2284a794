package com.example.flatuitest;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int BgColor=0x7f040006;
        public static final int background_color=0x7f040004;
        public static final int black=0x7f040008;
        public static final int powderblue=0x7f04000a;
        public static final int sliding_menu_background=0x7f040002;
        public static final int sliding_menu_body_background=0x7f040003;
        public static final int sliding_menu_item_down=0x7f040000;
        public static final int sliding_menu_item_release=0x7f040001;
        public static final int text_color=0x7f040005;
        public static final int transparent=0x7f040007;
        public static final int white=0x7f040009;
        public static final int whitesmoke=0x7f04000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int button_img_bg=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int list_divider=0x7f020002;
        public static final int popup_bg=0x7f020003;
    }
    public static final class id {
        public static final int action_settings=0x7f090008;
        public static final int alertDialogMessage=0x7f090002;
        public static final int alertDialogTitle=0x7f090001;
        public static final int middleLine=0x7f090004;
        public static final int negativeButton=0x7f090003;
        public static final int notificationPercent=0x7f090006;
        public static final int notificationProgress=0x7f090007;
        public static final int positiveButton=0x7f090005;
        public static final int webview=0x7f090000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int alert_dialog=0x7f030001;
        public static final int down_notifi_view=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int cancleText=0x7f060006;
        public static final int exist=0x7f060007;
        public static final int hello_world=0x7f060002;
        public static final int negativeText=0x7f060004;
        public static final int positiveText=0x7f060003;
        public static final int updateText=0x7f060005;
    }
    public static final class style {
        public static final int AlertDialog=0x7f070003;
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int alertdialog_style=0x7f070004;
        public static final int theme_fullScreen=0x7f070002;
    }
}
