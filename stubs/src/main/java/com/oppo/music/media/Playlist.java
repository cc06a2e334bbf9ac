/*
 * Stand-in for the music app's playlist, the queue of its playback service (see MusicPlayer).
 * It holds only what a caller needs to put a song on it; nothing is read from a media store.
 */
package com.oppo.music.media;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    public static class Song {
        public final String title;
        public final String artist;
        public final long duration;
        public final String lyricPath;
        public final String coverPath;

        Song(String title, String artist, long duration, String lyricPath, String coverPath) {
            this.title = title;
            this.artist = artist;
            this.duration = duration;
            this.lyricPath = lyricPath;
            this.coverPath = coverPath;
        }
    }

    private final List<Song> mSongs = new ArrayList<Song>();
    private final Runnable mOnQueueChanged;

    public Playlist(Runnable onQueueChanged) {
        mOnQueueChanged = onQueueChanged;
    }

    /**
     * Duration in ms; coverPath may be null. The service is told, so bound clients hear
     * OnMusicQueueChanged.
     */
    public void add(String title, String artist, long duration, String lyricPath, String coverPath) {
        mSongs.add(new Song(title, artist, duration, lyricPath, coverPath));
        mOnQueueChanged.run();
    }

    public int size() {
        return mSongs.size();
    }

    public Song get(int index) {
        return mSongs.get(index);
    }
}
