/*
 * Plain mutable record of a song's cover, name, lyrics and play state; toString prints each field
 * on its own line.
 */
package com.jalsania.audio.core;

public class SongData {
    public String cover;
    public String name;
    public String lyrics;

    public boolean isPlaying;

    @Override
    public String toString() {
        return "cover:" +cover+ "\n" +
                "name:" +name+ "\n" +
                "lyrics:" +lyrics + "\n" +
                "isPlaying:" + isPlaying + "\n";
    }
}
