package com.valderel.androidcharts;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837713;
        public static final int popup_blue = 2130837782;
        public static final int popup_green = 2130837785;
        public static final int popup_red = 2130837786;
    }

    public static final class string {
        public static final int app_name = 2131427328;
    }
}
