package com.beldetia.aio_extended_api;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ex_background = 0x7f010000;
    }
}
