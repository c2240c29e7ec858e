package com.norveto.lumen;

/** Project resource ids. */
public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040000;
    }
}
