package com.valroto.photo_picker;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f090000;

        private string() {
        }
    }
}
