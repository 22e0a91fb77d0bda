package com.support.button;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int coui_btn_group_small_single_text_size = 2131165477;
        public static final int coui_btn_group_small_text_size = 2131165478;
        public static final int coui_btn_group_text_size = 2131165479;
        public static final int coui_btn_padding_horizontal = 2131165482;
        public static final int coui_double_btn_margin_top = 2131165604;
        public static final int coui_double_btn_text_margin_top = 2131165605;
        public static final int coui_horizontal_btn_margin = 2131165683;
        public static final int coui_horizontal_btn_padding = 2131165684;
        public static final int coui_horizontal_single_btn_margin = 2131165685;
        public static final int coui_larger_btn_height = 2131165753;
        public static final int coui_larger_btn_width = 2131165754;
        public static final int coui_loading_btn_circle_radius = 2131165780;
        public static final int coui_loading_btn_circle_spacing = 2131165781;
        public static final int coui_medium_btn_height = 2131165818;
        public static final int coui_medium_btn_min_width = 2131165819;
        public static final int coui_medium_btn_width = 2131165820;
        public static final int coui_single_larger_window_screen = 2131166103;
        public static final int coui_small_btn_padding_horizontal = 2131166105;
        public static final int coui_small_btn_padding_victical = 2131166106;
        public static final int coui_small_single_btn_padding_horizontal = 2131166107;
        public static final int coui_three_btn_text_margin_top = 2131166290;
        public static final int coui_vertical_btn_margin_top = 2131166330;

        private dimen() {
        }
    }

    public static final class string {
        public static final int loading_button_dots = 2131755282;

        private string() {
        }
    }
}
