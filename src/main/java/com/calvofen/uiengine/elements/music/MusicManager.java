/*
 * Manages one shared connection to the music player. A single instance exists per process and is
 * rebuilt whenever a different Context is passed in. It creates the player and a MusicInfo object
 * that holds track, cover and lyric state. Player callbacks for play state, metadata, queue,
 * completion, bind and service changes become handler messages, so MusicInfo updates run on the
 * thread that built the manager. Cover and lyric-path callbacks go straight to MusicInfo instead.
 * Callers query or drive playback through null-guarded delegates that return defaults once recycle
 * has dropped the player and MusicInfo. Key actions are stored with setKeyAction and carried out
 * later by dispatchKey.
 */
package com.calvofen.uiengine.elements.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvofen.uiengine.elements.music.lyric.LyricLoader;
import com.calvofen.uiengine.util.LogUtil;
import com.calvofen.uiengine.util.Utils;
import com.oppo.music.MusicPlayer;
import com.oppo.music.media.Playlist;

public class MusicManager {

	private MusicPlayer mMusicPlayer = null;
	private static final String TAG = "MusicManager";


	/**
	 * Static and shared by every instance. getInstance assigns it before constructing, because the
	 * constructor's init reads it to build both the player and MusicInfo.
	 */
	private static Context mContext = null;
    private MusicInfo mMusicInfo;
    private static MusicManager sInstance;

    private final MusicStateChangedListener
            mMusicStateChangedListener = new MusicStateChangedListener();
    private final MusicServiceBindedListener
            mMusicServiceBindedListener = new MusicServiceBindedListener();
    private final MusicThumbLyricUpdateListener
            mMusicThumbLyricUpdateListener = new MusicThumbLyricUpdateListener();
    private Handler mHandler;
    /**
     * Written by the bind-result callback and by the service connect and disconnect callbacks;
     * isServiceBinded reports it.
     */
    public boolean mServiceBinded = false;

    public static MusicManager getInstance(Context context) {
        // Contexts are compared by reference, so passing any other Context object recycles the
        // current manager and builds a new one.
        if (Utils.isNULL(sInstance) || mContext != context) {
            if (sInstance != null) {
                // The old manager is recycled first, which ends its player and detaches its
                // listeners before the replacement registers its own.
                sInstance.recycle();
            }
            mContext = context;
            sInstance = new MusicManager();
        }
        return sInstance;
    }

    public static Context getMusicManagerContext() {
        return mContext;
    }

    public MusicManager() {
        // Handler() binds to the Looper of the calling thread, so the manager must be constructed
        // on a thread that has one; every message the listeners post is handled there.
        mHandler = new MyHandler();
        init();
    }

    private void init() {
        // The player must exist first, because initMusicInfo passes it to MusicInfo.
        initMusicPlayer();
        initMusicInfo();
    }

    private void initMusicPlayer() {
        if (Utils.isNULL(mMusicPlayer)) {
            mMusicPlayer = MusicPlayer.getMusicPlayer(mContext);
            // These three registrations route every player callback into this manager.
            mMusicPlayer.setIMusicStateChangeListener(mMusicStateChangedListener);
            mMusicPlayer.setIMusicBindResultListener(mMusicServiceBindedListener);
            mMusicPlayer.setIMusicThumbLyricUpdatedListener(mMusicThumbLyricUpdateListener);
        }
    }

    private void initMusicInfo() {
        if (Utils.isNULL(mMusicInfo)) {
            mMusicInfo = new MusicInfo(mContext);
            mMusicInfo.setMusicPlayer(mMusicPlayer);
        }
    }

    public boolean isPlaying() {
        return !Utils.isNULL(mMusicPlayer) ? mMusicPlayer.isPlaying() : false;
    }

    /**
     * The listeners are cleared while mMusicInfo is still set; once mMusicInfo is nulled, those
     * setters do nothing. Clearing sInstance, when it is this manager, makes the next getInstance
     * build a fresh manager.
     */
    public void recycle() {
        if (!Utils.isNULL(mMusicPlayer)) {
            // The player is ended before its listeners are detached, then nulled so the delegates
            // below fall back to their defaults.
            mMusicPlayer.end();
            mMusicPlayer.setIMusicStateChangeListener(null);
            mMusicPlayer.setIMusicBindResultListener(null);
            mMusicPlayer.setIMusicThumbLyricUpdatedListener(null);
            mMusicPlayer = null;
        }
        setMusicInfoUpdateListener(null);
        setLyricInfoUpdateListener(null);
        if (sInstance == this) {
            sInstance = null;
        }
        mHandler = null;
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.recycle();
            mMusicInfo = null;
        }
    }

    /**
     * Calls the same MusicInfo update as the PLAYSTATE_CHANGED message, but on the caller's thread
     * and locked on this manager.
     */
    public synchronized void updatePlayState() {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.updatePlayState();
        }
    }

    /**
     * Shorthand that passes needUpdate as false.
     */
    public void musicPageShown(boolean shown) {
        musicPageShown(shown, false);
    }

    public void musicPageShown(boolean shown ,boolean needUpdate) {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.musicPageShown(shown , needUpdate);
        }
    }

    public void seekTo(int pos) {
        if (!Utils.isNULL(mMusicPlayer)) {
            mMusicPlayer.seekTo(pos);
        }
    }

    public long getDuration() {
        // Duration and position both read 0 once the player is gone.
        return !Utils.isNULL(mMusicPlayer) ? mMusicPlayer.duration() : 0;
    }

    public long getCurrentPosition() {
        return !Utils.isNULL(mMusicPlayer) ? mMusicPlayer.position() : 0;
    }

    public String getTrackName() {
        // An empty string, and a null bitmap for the cover, are what callers get after recycle.
        return !Utils.isNULL(mMusicInfo) ? mMusicInfo.getTrackName() : "";
    }

    public String getArtistName() {
        return !Utils.isNULL(mMusicInfo) ? mMusicInfo.getArtistName() : "";
    }

    public Bitmap getCurrentAlbumImage() {
        return !Utils.isNULL(mMusicInfo) ? mMusicInfo.getCurrentAlbumImage() : null;
    }

    public void updateLyric(boolean dowanloadLyric) {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.updateLyric(dowanloadLyric);
        }
    }

    public void refreshLyric() {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.refreshLyric();
        }
    }

    public void stopFreshLyric() {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.stopFreshLyric();
        }
    }

    public void setMusicInfoUpdateListener(MusicInfoUpdateListener listener) {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.setMusicInfoUpdateListener(listener);
        }
    }

    public void setLyricInfoUpdateListener(LyricLoader.LyricInfoUpdateListener listener) {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.setLyricInfoUpdateListener(listener);
        }
    }

    public int getPlaymode() {
        // MusicInfo's value takes priority over asking the player; 3 is returned only when both
        // are gone.
        int mode = 3;
        if (mMusicInfo !=null) {
            mode = mMusicInfo.getPlaymode();
        } else if(mMusicPlayer !=null) {
            mode =  mMusicPlayer.getPlayMode();
        }
        return mode;
    }

    public void setPlayMode(int shufflemode) {
        if(mMusicPlayer !=null) {
            mMusicPlayer.setPlayMode(shufflemode);
        }
    }

    /**
     * Returns true only when a player exists and its playlist is null or has size 0; with no
     * player it also returns false.
     */
    public boolean isPlayListNull() {
        if(mMusicPlayer !=null) {
            Playlist pl = mMusicPlayer.getPlaylist();
            if (pl == null || pl.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implemented by callers and handed to MusicInfo through setMusicInfoUpdateListener.
     */
    public interface MusicInfoUpdateListener {
        void onMusicInfoUpdate();
        void onMusicCoverUpdate();
        void onMusicLyricUpdate();
        void onMusicStateChanged();
        void onMusicAnimatorPaused();
    }

    /**
     * Runs on the Looper of the thread that built the manager and is where posted player events
     * reach MusicInfo.
     */
    public class MyHandler extends Handler {

        /**
         * Message codes posted by the listeners. handleMessage acts on six of them, and any other
         * code passes through the switch with no effect.
         */
        public static final int MUSIC_BIND_RESULT = 0x01;
        public static final int MUSIC_PLAYBACK_COMPLETED = 0x02;
        public static final int PLAYSTATE_CHANGED = 0x03;
        public static final int META_CHANGED = 0x04;
        public static final int MUSIC_SERVICE_CONNECTED = 0x05;
        public static final int MUSIC_SERVICE_DISCONNECTED = 0x06;
        public static final int MUSIC_QUEUE_CHANGED = 0x07;
        public static final int MUSIC_THUMBLYRIC_UPDATE = 0x08;

        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what = " + msg.what);
            // Messages still queued after recycle find mMusicInfo null and are dropped.
            if (msg != null && !Utils.isNULL(mMusicInfo)) {
                switch (msg.what) {
                    case MUSIC_BIND_RESULT:
                        // Only successful binds are posted, so MusicInfo reloads its state once
                        // the service is bound.
                        mMusicInfo.initMusicInfo();
                        break;
                    case PLAYSTATE_CHANGED:
                        mMusicInfo.updatePlayState();
                        break;
                    case META_CHANGED:
                        mMusicInfo.musicChanged();
                        break;
                    case MUSIC_PLAYBACK_COMPLETED:
                        mMusicInfo.updateAllMusicInfo(false);
                        break;
                    case MUSIC_SERVICE_DISCONNECTED:
                        mMusicInfo.musicServiceDisconnected();
                        break;
                    case MUSIC_QUEUE_CHANGED:
                        mMusicInfo.musicQueueChanged();
                        break;
                }
            }
        }
    }

    /**
     * Unlike the other listeners, these call MusicInfo directly instead of posting to the handler,
     * so they run on whatever thread the player invokes them on.
     */
    private class MusicThumbLyricUpdateListener
            implements MusicPlayer.IMusicThumbLyricUpdatedListener {

        @Override
        public void onMusicThumbUpdated(Bitmap bm) {
            mMusicInfo.updateAlbumCover(bm);
        }

        @Override
        public void onMusicLyricUpdated(String path) {
            mMusicInfo.updateLyricPath(path);
        }
    }

    private class MusicServiceBindedListener
            implements MusicPlayer.IMusicBindResultListener {

        @Override
        public void onMusicBindResult(boolean result) {
            // The flag is stored for both outcomes, but only a successful bind posts a message.
            mServiceBinded = result;
            LogUtil.d(TAG, "mServiceBinded = " + mServiceBinded);
            if (result) {
                // Removing a pending copy before sending keeps at most one message of each code
                // queued, so a burst of callbacks collapses into a single MusicInfo update. The
                // same pattern repeats in each callback below.
                if (mHandler.hasMessages(MyHandler.MUSIC_BIND_RESULT)) {
                    mHandler.removeMessages(MyHandler.MUSIC_BIND_RESULT);
                }
                mHandler.sendEmptyMessage(MyHandler.MUSIC_BIND_RESULT);
            }
        }
    }

    private class MusicStateChangedListener
            implements MusicPlayer.IMusicStateChangeListener {

        @Override
        public void OnMusicPlaybackCompleted() {
            if (mHandler.hasMessages(MyHandler.MUSIC_PLAYBACK_COMPLETED)) {
                mHandler.removeMessages(MyHandler.MUSIC_PLAYBACK_COMPLETED);
            }
            mHandler.sendEmptyMessage(MyHandler.MUSIC_PLAYBACK_COMPLETED);
        }

        @Override
        public void onPlayStatechanged() {
            LogUtil.d(TAG, "onPlayStatechanged");
            if (mHandler.hasMessages(MyHandler.PLAYSTATE_CHANGED)) {
                mHandler.removeMessages(MyHandler.PLAYSTATE_CHANGED);
            }
            mHandler.sendEmptyMessage(MyHandler.PLAYSTATE_CHANGED);
        }

        @Override
        public void onMetaChanged() {
            if (mHandler.hasMessages(MyHandler.META_CHANGED)) {
                mHandler.removeMessages(MyHandler.META_CHANGED);
            }
            mHandler.sendEmptyMessage(MyHandler.META_CHANGED);
        }

        @Override
        public void onMusicServiceConnected() {
            // Connecting only sets the flag; no message is posted.
            mServiceBinded = true;
        }

        @Override
        public void onMusicServiceDisconnected() {
            mServiceBinded = false;
            if (mHandler.hasMessages(MyHandler.MUSIC_SERVICE_DISCONNECTED)) {
                mHandler.removeMessages(MyHandler.MUSIC_SERVICE_DISCONNECTED);
            }
            mHandler.sendEmptyMessage(MyHandler.MUSIC_SERVICE_DISCONNECTED);
        }

        @Override
        public void OnMusicQueueChanged() {
            if (mHandler.hasMessages(MyHandler.MUSIC_QUEUE_CHANGED)) {
                mHandler.removeMessages(MyHandler.MUSIC_QUEUE_CHANGED);
            }
            mHandler.sendEmptyMessage(MyHandler.MUSIC_QUEUE_CHANGED);
        }
    }

    public boolean isServiceBinded() {
        LogUtil.d(TAG, "mServiceBinded = " + mServiceBinded);
        return mServiceBinded;
    }

    /**
     * Keeps the last action until it is replaced; dispatchKey does not clear it, so calling
     * dispatchKey again repeats the action.
     */
    public String mKeyAction = null;

    public void setKeyAction(String action) {
        mKeyAction = action;
    }

    public void dispatchKey() {
        LogUtil.d(TAG, "mKeyAction = " + mKeyAction);
        // The constant is on the left, so a null or unknown action does nothing. For example,
        // "music_prev" calls preOrNextMusic(true), which calls prev().
        if ("music_play".equals(mKeyAction)) {
            playOrPauseMusic(true);
        } else if ("music_pause".equals(mKeyAction)) {
            playOrPauseMusic(false);
        } else if ("music_prev".equals(mKeyAction)) {
            preOrNextMusic(true);
        } else if ("music_next".equals(mKeyAction)) {
            preOrNextMusic(false);
        }
    }

    private void playOrPauseMusic(boolean play) {
        // Needs both the player and MusicInfo, so key actions are ignored after recycle.
        if (!Utils.isNULL(mMusicPlayer) && !Utils.isNULL(mMusicInfo)) {
            LogUtil.d(TAG, "play = " + play);
            if (play) {
                mMusicPlayer.play();
            } else {
                mMusicPlayer.pause();
            }
        }
    }

    private void preOrNextMusic(boolean pre) {
        if (!Utils.isNULL(mMusicPlayer) && !Utils.isNULL(mMusicInfo)) {
            if (pre) {
                mMusicPlayer.prev();
            } else {
                mMusicPlayer.next();
            }
        }
    }

    public void requestAlbumLyric() {
        if (!Utils.isNULL(mMusicInfo)) {
            mMusicInfo.requestAlbumLyric();
        }
    }

}
