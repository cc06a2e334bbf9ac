/*
 * Fills the shared playlist from a song list, binds MusicManager with this object as both its
 * music and lyric listener, and then runs a fixed script of page, key, seek and play-mode calls,
 * printing every callback. Under Robolectric no time passes by itself, so each step is followed by
 * play, which moves the main clock and drains lyric_thread. The listeners are set before the first
 * play(0), so the callbacks caused by the bind reach them.
 */
package com.calvofen.uiengine.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;

import com.calvofen.uiengine.elements.music.MusicManager;
import com.calvofen.uiengine.elements.music.lyric.LyricContainer;
import com.calvofen.uiengine.elements.music.lyric.LyricLoader;
import com.oppo.music.MusicPlayer;
import com.oppo.music.media.Playlist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: a UI element of the engine that shows the music element, under Robolectric.
 * Run it with: mvn -B test -Dtest=MusicExample -Dsongs=<file>. Each line of the songs file is
 * title|artist|length in ms|LRC file[|cover image], paths relative to the songs file.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicExample implements MusicManager.MusicInfoUpdateListener,
        LyricLoader.LyricInfoUpdateListener {

    private MusicManager mManager;
    /**
     * Set by onParserLyricOver, cleared by onReset and read by onLyricUpdateIndex; volatile
     * because lyric callbacks can come on lyric_thread.
     */
    private volatile LyricContainer mLyric;

    @Test
    public void run() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Without -Dsongs the property is null, and new File throws NullPointerException.
        File songs = new File(System.getProperty("songs"));
        Playlist playlist = MusicPlayer.getMusicPlayer(context).getPlaylist();
        for (String line : Files.readAllLines(songs.toPath(), UTF_8)) {
            if (!line.isBlank()) {
                // The pipe is escaped because split takes a regular expression; split also drops
                // trailing empty fields, so A|B|60000|a.lrc| gives four fields and no cover.
                String[] song = line.split("\\|");
                // Fewer than four fields throws ArrayIndexOutOfBoundsException, and a length that
                // is not a whole number throws NumberFormatException.
                playlist.add(song[0], song[1], Long.parseLong(song[2]), path(songs, song[3]),
                        song.length > 4 ? path(songs, song[4]) : null);
            }
        }

        mManager = MusicManager.getInstance(context);
        mManager.setMusicInfoUpdateListener(this);
        mManager.setLyricInfoUpdateListener(this);
        // The bind is answered on the main looper, so that looper has to run before
        // isServiceBinded is printed.
        play(0);
        System.out.println("bound: " + mManager.isServiceBinded());

        mManager.musicPageShown(true);
        mManager.requestAlbumLyric();
        key("music_play");
        play(3000);
        System.out.println("seek to 10000");
        mManager.seekTo(10000);
        play(1500);
        key("music_next");
        play(2500);
        mManager.setPlayMode(2);
        System.out.println("play mode: " + mManager.getPlaymode());
        System.out.println("position " + mManager.getCurrentPosition() + " of "
                + mManager.getDuration() + " ms");
        key("music_pause");
        System.out.println("playlist empty: " + mManager.isPlayListNull());
        mManager.recycle();
    }

    /**
     * getAbsoluteFile comes first because a bare name such as songs.txt has no parent; with it,
     * a.lrc resolves into the songs file's own directory.
     */
    private static String path(File songs, String name) {
        return new File(songs.getAbsoluteFile().getParentFile(), name).getPath();
    }

    private void key(String action) {
        System.out.println("key " + action);
        // dispatchKey takes no argument, so the action is stored first.
        mManager.setKeyAction(action);
        mManager.dispatchKey();
        play(0);
    }

    /** Lets Robolectric's clock run, 100 ms at a time, and lyric_thread keep up with it. */
    private static void play(long ms) {
        Looper lyricLooper = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("lyric_thread".equals(thread.getName())) {
                lyricLooper = ((HandlerThread) thread).getLooper();
            }
        }
        // The loop runs at least once, so play(0) still handles what is due now. play(3000) makes
        // thirty 100 ms steps and drains lyric_thread after each, so lyric work runs close to its
        // due time.
        for (long done = 0; done == 0 || done < ms; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            shadowOf(lyricLooper).idle();
        }
    }

    @Override
    public void onMusicInfoUpdate() {
        System.out.println("track: " + mManager.getTrackName() + " - " + mManager.getArtistName());
    }

    @Override
    public void onMusicCoverUpdate() {
        Bitmap cover = mManager.getCurrentAlbumImage();
        System.out.println("cover: " + (cover != null
                ? cover.getWidth() + "x" + cover.getHeight() : "none"));
    }

    @Override
    public void onMusicLyricUpdate() {
        System.out.println("lyric file handed on");
    }

    @Override
    public void onMusicStateChanged() {
        System.out.println("playing: " + mManager.isPlaying());
    }

    @Override
    public void onMusicAnimatorPaused() {
        System.out.println("paused");
    }

    @Override
    public boolean onParserLyricOver(LyricContainer lyric) {
        mLyric = lyric;
        System.out.println("lyric lines loaded: " + lyric.size());
        return true;
    }

    /** Prints the line at the position and returns the time until the next one. */
    @Override
    public int onLyricUpdateIndex(long position) {
        // Read once into a local, so an onReset between the check and the lookups can't leave it
        // null.
        LyricContainer lyric = mLyric;
        if (lyric == null || !lyric.isLyricLoaded()) {
            return -1;
        }
        int index = lyric.getLyricNodeIndexByTime((int) position);
        System.out.println(position + " ms: " + lyric.getLyricTextAtIndex(index));
        // Example: a line that starts at 2000 with a duration of 1500, at position 2500, gives
        // 2000 + 1500 - 2500 = 1000 ms.
        return lyric.getLyricBeginTimeAtIndex(index) + lyric.getLyricDurationAtIndex(index)
                - (int) position;
    }

    @Override
    public void onReset() {
        mLyric = null;
        System.out.println("lyric reset");
    }
}
