/*
 * Checks MusicManager end to end against MusicPlayer under Robolectric, which gives every test a
 * new application and so a new, empty player queue. Songs are built from LRC text and an 8x8 PNG
 * written to a temporary folder. No time passes unless a test moves it: idle runs what is due, and
 * advance moves the main clock and then drains lyric_thread. Recorder logs every listener callback
 * by name, so a test clears it and then counts what one action caused.
 */
package com.calvofen.uiengine.elements.music;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.HandlerThread;
import android.os.Looper;

import com.calvofen.uiengine.elements.music.lyric.LyricContainer;
import com.calvofen.uiengine.elements.music.lyric.LyricLoader;
import com.oppo.music.MusicPlayer;
import com.oppo.music.media.Playlist;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private Playlist playlist;
    private final Recorder recorder = new Recorder();

    /** Records what the manager tells the UI element; lyric calls come on lyric_thread. */
    static class Recorder implements MusicManager.MusicInfoUpdateListener,
            LyricLoader.LyricInfoUpdateListener {
        /**
         * Synchronized because lyric callbacks add to these lists from lyric_thread while the test
         * thread reads and clears them.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        final List<Long> positions = Collections.synchronizedList(new ArrayList<Long>());
        volatile LyricContainer lyric;
        /**
         * Returned from every onLyricUpdateIndex. lyricFollowsPlayback expects it to set the time
         * until the next call, so 300 gives calls at 300 and 600 ms.
         */
        volatile int delay = 300;

        public void onMusicInfoUpdate() { calls.add("info"); }
        public void onMusicCoverUpdate() { calls.add("cover"); }
        public void onMusicLyricUpdate() { calls.add("lyric"); }
        public void onMusicStateChanged() { calls.add("state"); }
        public void onMusicAnimatorPaused() { calls.add("paused"); }
        public boolean onParserLyricOver(LyricContainer container) {
            lyric = container;
            calls.add("parsed");
            return true;
        }
        public int onLyricUpdateIndex(long position) {
            positions.add(position);
            return delay;
        }
        public void onReset() { calls.add("reset"); }

        int count(String call) { return Collections.frequency(calls, call); }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        playlist = MusicPlayer.getMusicPlayer(context).getPlaylist();
    }

    /**
     * Morning (60 s, with a cover and two timed lines after a title tag) comes first, so it is
     * current after the bind; Evening (90 s, no cover) is second.
     */
    private void addSongs() throws IOException {
        playlist.add("Morning", "The Band", 60000,
                lrc("[ti:Morning]\n[00:00.50]first line\n[00:02.00]second line\n"), cover());
        playlist.add("Evening", "Solo", 90000, lrc("[00:01.00]evening line\n"), null);
    }

    private String lrc(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file.getPath();
    }

    private String cover() throws IOException {
        File file = folder.newFile("cover.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /**
     * Songs go in before getInstance and listeners before idle, because the bind is delivered only
     * when the main looper runs and has to find both.
     */
    private MusicManager bound() throws IOException {
        addSongs();
        MusicManager manager = MusicManager.getInstance(context);
        manager.setMusicInfoUpdateListener(recorder);
        manager.setLyricInfoUpdateListener(recorder);
        idle();
        return manager;
    }

    /** Runs the main looper, then lets lyric_thread finish what is due. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper runs first, since its callbacks post work to lyric_thread that should
        // run in the same call.
        shadowOf(lyricLooper()).idle();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // lyric_thread is drained only once the clock has moved the whole ms, so all its due tasks
        // run at the end time; the lyric tests therefore step 300 ms at a time.
        shadowOf(lyricLooper()).idle();
    }

    private static Looper lyricLooper() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("lyric_thread".equals(thread.getName())) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no lyric_thread");
    }

    private static void key(MusicManager manager, String action) {
        manager.setKeyAction(action);
        manager.dispatchKey();
        // dispatchKey takes no argument and acts on the stored action; idle then delivers the
        // callbacks it caused.
        idle();
    }

    @Test
    public void attachesToPlayer() throws IOException {
        addSongs();
        MusicManager manager = MusicManager.getInstance(context);
        assertSame(manager, MusicManager.getInstance(context));
        // The same context gives the same instance, but the bind answers only when the main looper
        // runs, so this reads false until idle.
        assertFalse(manager.isServiceBinded());

        idle();
        assertTrue(manager.isServiceBinded());
        assertEquals("Morning", manager.getTrackName());
    }

    @Test
    public void currentTrackFollowsPlayer() throws IOException {
        MusicManager manager = bound();
        assertEquals("The Band", manager.getArtistName());
        assertNotNull(manager.getCurrentAlbumImage());

        key(manager, "music_next");
        assertEquals("Evening", manager.getTrackName());
        assertNull(manager.getCurrentAlbumImage());

        key(manager, "music_play");
        recorder.calls.clear();
        // Evening is 90000 ms long and plays from 0, so completion fires at 90000 and moves to (1
        // + 1) % 2 = 0, back to Morning.
        advance(90000);
        assertEquals("Morning", manager.getTrackName());
        // once for PLAYBACK_COMPLETED, once for the META_CHANGED that follows it
        assertEquals(2, recorder.count("info"));
        assertTrue(recorder.calls.contains("cover"));

        playlist.add("Night", "Choir", 1000, null, null);
        recorder.calls.clear();
        idle();
        // Adding to the playlist fires the queue-changed callback, which is expected to cause
        // exactly one info notice.
        assertEquals(1, recorder.count("info"));

        recorder.calls.clear();
        // Ending the service is expected to unbind the manager, clear the title and reset the
        // lyric.
        MusicPlayer.getMusicPlayer(context).end();
        idle();
        assertFalse(manager.isServiceBinded());
        assertNull(manager.getTrackName());
        assertTrue(recorder.calls.containsAll(List.of("reset", "info")));
    }

    @Test
    public void keysControlPlayback() throws IOException {
        MusicManager manager = bound();

        key(manager, "music_play");
        assertTrue(manager.isPlaying());
        assertEquals(1, recorder.count("state"));

        key(manager, "music_pause");
        assertFalse(manager.isPlaying());
        assertEquals(1, recorder.count("paused"));

        key(manager, "music_next");
        key(manager, "music_next");
        key(manager, "music_prev");
        // From Morning at index 0, next gives 1, next wraps to 0 and prev gives 1, which is
        // Evening.
        assertEquals("Evening", manager.getTrackName());

        manager.updatePlayState();
        // Three state notices: the play key, the pause key and this direct call; skipping tracks
        // sends no state change.
        assertEquals(3, recorder.count("state"));
    }

    @Test
    public void seeksAndReportsProgress() throws IOException {
        MusicManager manager = bound();
        manager.seekTo(30000);
        key(manager, "music_play");
        advance(2000);

        // Seeking to 30000 before play and then playing for 2000 ms gives 32000, within Morning's
        // 60000.
        assertEquals(32000, manager.getCurrentPosition());
        assertEquals(60000, manager.getDuration());
    }

    @Test
    public void playModeAndPlaylist() throws IOException {
        MusicManager manager = bound();
        manager.setPlayMode(2);

        assertEquals(2, manager.getPlaymode());
        assertFalse(manager.isPlayListNull());
    }

    @Test
    public void loadsLyricOfCurrentTrack() throws IOException {
        MusicManager manager = bound();
        assertEquals("first line", recorder.lyric.getLyricTextAtIndex(0));

        recorder.lyric = null;
        manager.requestAlbumLyric();
        idle();
        assertEquals(2, recorder.lyric.size());
        assertTrue(recorder.lyric.isLyricLoaded());

        recorder.lyric = null;
        manager.updateLyric(true);
        idle();
        assertEquals("second line", recorder.lyric.getLyricTextAtIndex(1));

        key(manager, "music_next");
        assertTrue(recorder.calls.contains("reset"));
        assertEquals("evening line", recorder.lyric.getLyricTextAtIndex(0));
    }

    @Test
    public void lyricFollowsPlayback() throws IOException {
        MusicManager manager = bound();
        manager.musicPageShown(true);
        key(manager, "music_play");
        recorder.positions.clear();

        advance(300);
        advance(300);
        // Calls caused by showing the page and playing were cleared above; each 300 ms step then
        // gives one call, at the delay of 300 that the recorder returns.
        assertEquals(List.of(300L, 600L), recorder.positions);

        manager.stopFreshLyric();
        advance(600);
        assertEquals(2, recorder.positions.size());
        manager.refreshLyric();
        idle();
        // No calls come while stopped. refreshLyric calls at once, at 600 + 600 = 1200 ms of
        // playing.
        assertEquals(1200L, (long) recorder.positions.get(2));
    }

    @Test
    public void newContextRecyclesOldManager() throws IOException {
        MusicManager old = bound();
        key(old, "music_play");
        // The wrapper has the same application, so MusicPlayer keeps its queue and play state, yet
        // getInstance is expected to build a new manager for the new context.
        Context wrapper = new ContextWrapper(context);
        MusicManager manager = MusicManager.getInstance(wrapper);

        assertNotSame(old, manager);
        // Before any idle, the new manager is expected to report not playing, and the old one an
        // empty title.
        assertFalse(manager.isPlaying());
        assertEquals("", old.getTrackName());
        recorder.calls.clear();
        Recorder fresh = new Recorder();
        manager.setMusicInfoUpdateListener(fresh);
        // Recycling the replaced manager afterwards is expected to leave the current instance
        // alone and send nothing to the old recorder.
        old.recycle();
        assertSame(manager, MusicManager.getInstance(wrapper));
        idle();
        key(manager, "music_next");
        assertEquals("Evening", manager.getTrackName());
        assertTrue(recorder.calls.isEmpty());
        assertTrue(fresh.count("info") > 0);
        manager.recycle();
        // A second recycle is expected to return without throwing.
        manager.recycle();
    }

    @Test
    public void burstOfCallbacksReachesMusicInfoOnce() throws IOException {
        MusicManager manager = bound();
        manager.setKeyAction("music_play");
        manager.dispatchKey();
        manager.setKeyAction("music_pause");
        manager.dispatchKey();
        manager.setKeyAction("music_play");
        manager.dispatchKey();
        // All three presses go in before the looper runs; only one state notice is expected to
        // reach the listener after idle.
        idle();

        assertEquals(1, recorder.count("state"));
    }

    @Test
    public void nullOrUnknownKeyDoesNothing() throws IOException {
        MusicManager manager = bound();
        recorder.calls.clear();
        // A null action and an unknown action are expected to change nothing and to call no
        // listener.
        key(manager, null);
        key(manager, "music_stop");

        assertFalse(manager.isPlaying());
        assertEquals("Morning", manager.getTrackName());
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void lyricRefreshClampedAndStopped() throws IOException {
        MusicManager manager = bound();
        manager.musicPageShown(true);
        key(manager, "music_play");
        // The call at 300 ms of playing returns this 2500.
        recorder.delay = 2500;
        advance(300);
        recorder.positions.clear();

        advance(699);
        assertTrue(recorder.positions.isEmpty());
        advance(1);
        // The next call is expected 700 ms after that one, at 1000 ms of playing, rather than 2500
        // ms later.
        assertEquals(1, recorder.positions.size());

        key(manager, "music_pause");
        advance(700);
        // Pausing stops the calls.
        assertEquals(1, recorder.positions.size());

        key(manager, "music_play");
        // Hiding the page stops the calls even while playing.
        manager.musicPageShown(false);
        recorder.positions.clear();
        advance(700);
        assertTrue(recorder.positions.isEmpty());
    }

    @Test
    public void emptyPlaylist() {
        MusicManager manager = MusicManager.getInstance(context);
        idle();
        // With no songs the play key is ignored, and the duration is 0.
        key(manager, "music_play");

        assertTrue(manager.isPlayListNull());
        assertFalse(manager.isPlaying());
        assertEquals(0, manager.getDuration());
    }
}
