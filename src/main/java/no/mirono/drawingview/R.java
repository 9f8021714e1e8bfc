package no.mirono.drawingview;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 0x7f090001;

        private string() {}
    }
    public static final class attr {
        public static final int bgColor = 0x7f010001;
        public static final int paintColor = 0x7f010014;
        public static final int paintWidth = 0x7f010015;
        public static final int touchTolerance = 0x7f010017;

        private attr() {}
    }
    public static final class styleable {
        public static final int[] DrawingView = {
            0x7f010001, 0x7f010014, 0x7f010015, 0x7f010017
        };
        public static final int DrawingView_bgColor = 0;
        public static final int DrawingView_paintColor = 1;
        public static final int DrawingView_paintWidth = 2;
        public static final int DrawingView_touchTolerance = 3;

        private styleable() {}
    }
}
