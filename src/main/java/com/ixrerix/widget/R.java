package com.ixrerix.widget;

public final class R {
    public static final class styleable {
        public static final int[] Theme = {0x7f0100cb, 0x7f010163};
        public static final int Theme_dropDownSpinnerStyle = 1;
        public static final int Theme_spinnerStyle = 0;
    }

    public static final class style {
        public static final int Theme = 0x7f0a0112;
        public static final int Theme_Holo = 0x7f0a0127;
        public static final int Theme_Holo_Light = 0x7f0a0128;
        public static final int Widget = 0x7f0a0130;
        public static final int Widget_Holo_Light_Spinner = 0x7f0a0182;
        public static final int Widget_Holo_Light_Spinner_DropDown = 0x7f0a0183;
        public static final int Widget_Holo_Spinner = 0x7f0a0184;
        public static final int Widget_Holo_Spinner_DropDown = 0x7f0a0185;
        public static final int Widget_Spinner = 0x7f0a0186;
        public static final int Widget_Spinner_DropDown = 0x7f0a0187;
    }

    public static final class drawable {
        public static final int list_focused_holo = 0x7f0200a8;
        public static final int list_longpressed_holo = 0x7f0200a9;
        public static final int list_pressed_holo_dark = 0x7f0200aa;
        public static final int list_pressed_holo_light = 0x7f0200ab;
        public static final int list_selector_background = 0x7f0200ac;
        public static final int list_selector_background_disabled = 0x7f0200ad;
        public static final int list_selector_background_disabled_light = 0x7f0200ae;
        public static final int list_selector_background_focus = 0x7f0200af;
        public static final int list_selector_background_focused_light = 0x7f0200b0;
        public static final int list_selector_background_light = 0x7f0200b1;
        public static final int list_selector_background_longpress = 0x7f0200b2;
        public static final int list_selector_background_longpress_light = 0x7f0200b3;
        public static final int list_selector_background_pressed = 0x7f0200b4;
        public static final int list_selector_background_pressed_light = 0x7f0200b5;
        public static final int list_selector_background_transition = 0x7f0200b6;
        public static final int list_selector_background_transition_holo_dark = 0x7f0200b7;
        public static final int list_selector_background_transition_holo_light = 0x7f0200b8;
        public static final int list_selector_background_transition_light = 0x7f0200b9;
        public static final int list_selector_disabled_holo_dark = 0x7f0200ba;
        public static final int list_selector_disabled_holo_light = 0x7f0200bb;
        public static final int list_selector_holo_dark = 0x7f0200bc;
        public static final int list_selector_holo_light = 0x7f0200bd;
        public static final int spinner_ab_default_holo_dark = 0x7f020114;
        public static final int spinner_ab_default_holo_light = 0x7f020115;
        public static final int spinner_ab_disabled_holo_dark = 0x7f020116;
        public static final int spinner_ab_disabled_holo_light = 0x7f020117;
        public static final int spinner_ab_focused_holo_dark = 0x7f020118;
        public static final int spinner_ab_focused_holo_light = 0x7f020119;
        public static final int spinner_ab_holo_dark = 0x7f02011a;
        public static final int spinner_ab_holo_light = 0x7f02011b;
        public static final int spinner_ab_pressed_holo_dark = 0x7f02011c;
        public static final int spinner_ab_pressed_holo_light = 0x7f02011d;
        public static final int spinner_background = 0x7f02011e;
        public static final int spinner_background_holo_dark = 0x7f02011f;
        public static final int spinner_background_holo_light = 0x7f020120;
        public static final int spinner_default_holo_dark = 0x7f020121;
        public static final int spinner_default_holo_light = 0x7f020122;
        public static final int spinner_disabled_holo_dark = 0x7f020123;
        public static final int spinner_disabled_holo_light = 0x7f020124;
        public static final int spinner_dropdown_background = 0x7f020125;
        public static final int spinner_dropdown_background_down = 0x7f020126;
        public static final int spinner_dropdown_background_up = 0x7f020127;
        public static final int spinner_focused_holo_dark = 0x7f020128;
        public static final int spinner_focused_holo_light = 0x7f020129;
        public static final int spinner_normal = 0x7f02012a;
        public static final int spinner_press = 0x7f02012b;
        public static final int spinner_pressed_holo_dark = 0x7f02012c;
        public static final int spinner_pressed_holo_light = 0x7f02012d;
        public static final int spinner_select = 0x7f02012e;
    }

    public static final class attr {
        public static final int dropDownSpinnerStyle = 0x7f010163;
        public static final int spinnerStyle = 0x7f0100cb;
    }
}
