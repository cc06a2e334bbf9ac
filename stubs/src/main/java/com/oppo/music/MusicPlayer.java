/*
 * Stand-in for the client of the phone's music app playback service, which can't be had here.
 * The service's queue, play state, position and play mode live in this class, shared by every
 * client that getMusicPlayer binds. No audio is decoded: titles, lengths, covers and lyrics all
 * come from the songs put on getPlaylist(), and the position moves with SystemClock.
 */
package com.oppo.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.oppo.music.media.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MusicPlayer {

    public interface IMusicStateChangeListener {
        void OnMusicPlaybackCompleted();
        void onPlayStatechanged();
        void onMetaChanged();
        void onMusicServiceConnected();
        void onMusicServiceDisconnected();
        void OnMusicQueueChanged();
    }

    public interface IMusicBindResultListener {
        void onMusicBindResult(boolean result);
    }

    public interface IMusicThumbLyricUpdatedListener {
        void onMusicThumbUpdated(Bitmap bm);
        void onMusicLyricUpdated(String path);
    }

    // The service: its callbacks come on the main looper.
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Runnable COMPLETION = MusicPlayer::playbackCompleted;
    private static final List<MusicPlayer> sClients = new ArrayList<MusicPlayer>();
    private static Context sApplication;
    private static Playlist sPlaylist;
    private static volatile int sCurrent;
    private static volatile boolean sPlaying;
    private static volatile long sPosition;
    private static volatile long sStartedAt;
    private static volatile int sPlayMode;

    private IMusicStateChangeListener mStateListener;
    private IMusicBindResultListener mBindListener;
    private IMusicThumbLyricUpdatedListener mThumbLyricListener;

    /**
     * Binds a new client. The service lives as long as the application, so a new application (as
     * each Robolectric test makes) finds a new, empty one. The bind is told later, on the main
     * looper, once the caller has set its listeners.
     */
    public static MusicPlayer getMusicPlayer(Context context) {
        Context application = context.getApplicationContext();
        if (application != sApplication) {
            sApplication = application;
            sHandler.removeCallbacks(COMPLETION);
            sClients.clear();
            sPlaylist = new Playlist(() -> tell(l -> l.OnMusicQueueChanged()));
            sCurrent = 0;
            sPlaying = false;
            sPosition = 0;
            sPlayMode = 0;
        }
        final MusicPlayer player = new MusicPlayer();
        sClients.add(player);
        sHandler.post(() -> {
            if (sClients.contains(player)) {
                if (player.mStateListener != null) {
                    player.mStateListener.onMusicServiceConnected();
                }
                if (player.mBindListener != null) {
                    player.mBindListener.onMusicBindResult(true);
                }
            }
        });
        return player;
    }

    public void setIMusicStateChangeListener(IMusicStateChangeListener l) {
        mStateListener = l;
    }

    public void setIMusicBindResultListener(IMusicBindResultListener l) {
        mBindListener = l;
    }

    public void setIMusicThumbLyricUpdatedListener(IMusicThumbLyricUpdatedListener l) {
        mThumbLyricListener = l;
    }

    public Playlist getPlaylist() {
        return sPlaylist;
    }

    public void play() {
        if (sPlaying || current() == null) {
            return;
        }
        sStartedAt = SystemClock.uptimeMillis();
        sPlaying = true;
        scheduleCompletion();
        tell(l -> l.onPlayStatechanged());
    }

    public void pause() {
        if (!sPlaying) {
            return;
        }
        sPosition = position();
        sPlaying = false;
        scheduleCompletion();
        tell(l -> l.onPlayStatechanged());
    }

    public boolean isPlaying() {
        return sPlaying;
    }

    public void next() {
        move(1);
    }

    public void prev() {
        move(-1);
    }

    public long position() {
        if (!sPlaying) {
            return sPosition;
        }
        return Math.min(sPosition + SystemClock.uptimeMillis() - sStartedAt, duration());
    }

    public long duration() {
        Playlist.Song song = current();
        return song != null ? song.duration : 0;
    }

    public void seekTo(int pos) {
        if (current() == null) {
            return;
        }
        sPosition = Math.max(0, Math.min(pos, duration()));
        sStartedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    public int getPlayMode() {
        return sPlayMode;
    }

    public void setPlayMode(int mode) {
        sPlayMode = mode;
    }

    public String getTrackName() {
        Playlist.Song song = current();
        return song != null ? song.title : null;
    }

    public String getArtistName() {
        Playlist.Song song = current();
        return song != null ? song.artist : null;
    }

    /**
     * Hands the current song's cover (null without one) and LRC path to this client.
     */
    public void requestAlbumLyric() {
        Playlist.Song song = current();
        if (song == null || mThumbLyricListener == null) {
            return;
        }
        mThumbLyricListener.onMusicThumbUpdated(
                song.coverPath != null ? BitmapFactory.decodeFile(song.coverPath) : null);
        mThumbLyricListener.onMusicLyricUpdated(song.lyricPath);
    }

    /**
     * Stops the service: playing stops, and every bound client is told it is disconnected and
     * unbound. A client that is no longer bound can't stop it.
     */
    public void end() {
        if (!sClients.contains(this)) {
            return;
        }
        pause();
        tell(l -> l.onMusicServiceDisconnected());
        sClients.clear();
    }

    private static Playlist.Song current() {
        return sPlaylist.size() > 0 ? sPlaylist.get(sCurrent) : null;
    }

    private static void move(int step) {
        int size = sPlaylist.size();
        if (size == 0) {
            return;
        }
        sCurrent = (sCurrent + step + size) % size;
        sPosition = 0;
        sStartedAt = SystemClock.uptimeMillis();
        scheduleCompletion();
        tell(l -> l.onMetaChanged());
    }

    private static void playbackCompleted() {
        sPosition = current().duration;
        tell(l -> l.OnMusicPlaybackCompleted());
        move(1);
    }

    private static void scheduleCompletion() {
        sHandler.removeCallbacks(COMPLETION);
        if (sPlaying) {
            sHandler.postAtTime(COMPLETION, sStartedAt + current().duration - sPosition);
        }
    }

    private static void tell(Consumer<IMusicStateChangeListener> call) {
        for (MusicPlayer client : new ArrayList<MusicPlayer>(sClients)) {
            if (client.mStateListener != null) {
                call.accept(client.mStateListener);
            }
        }
    }
}
