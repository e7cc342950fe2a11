/*
 * Constant intent action strings for audio controls and a fixed notification id of 1.
 */
package com.jalsania.audio.constanst;

public class AudioConst {
    /**
     * Fields in an interface are implicitly final, so these strings are constants despite lacking
     * the keyword.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "action.main";
        public static String PREV_ACTION = "action.prev";
        public static String PLAYORPAUSE_ACTION = "action.playorpause";
        public static String NEXT_ACTION = "action.next";
        public static String STARTFOREGROUND_ACTION = "action.start_audio_foreground";
        public static String STOPFOREGROUND_ACTION = "action.stop_audio_foreground";

    }
    public static final int NOTIFY_ID = 1;
}
