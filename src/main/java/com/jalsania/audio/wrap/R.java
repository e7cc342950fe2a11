package com.jalsania.audio.wrap;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int audio_cover = 0x7f09004a;
        public static final int audio_lyrics = 0x7f09004b;
        public static final int audio_pause = 0x7f09004c;
        public static final int audio_title = 0x7f09004d;

        private id() {
        }
    }

    public static final class layout {
        public static final int notification_view = 0x7f0c00aa;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int notification_pause_icon = 0x7f080120;
        public static final int notification_play_icon = 0x7f080121;
        public static final int notification_small_icon = 0x7f080122;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }
}
