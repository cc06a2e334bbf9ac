/*
 * Keeps the song data the music element draws and tells one optional MusicInfoUpdateListener of
 * each change, so every notice is null-guarded. setMusicPlayer must come before the update methods
 * and getters that read the player, because they dereference it directly. Play state and page
 * visibility together start and stop the lyric refresh in mLyricLoader. updateAllMusicInfo pulls
 * title, artist and play state, while cover and lyric path are set only through updateAlbumCover
 * and updateLyricPath.
 */
package com.calvofen.uiengine.elements.music;

import android.content.Context;
import android.graphics.Bitmap;

import com.calvofen.uiengine.elements.music.lyric.LyricLoader;
import com.calvofen.uiengine.util.LogUtil;
import com.oppo.music.MusicPlayer;

/**
 * The current song as the music element shows it: title, artist, cover and lyric path, whether it
 * plays and whether the music page is shown. It owns the LyricLoader that loads the lyric and
 * refreshes it while the song plays and the page is shown.
 */
public class MusicInfo {
    private static final String TAG = "MusicInfo";

    private MusicPlayer mMusicPlayer;
    /**
     * Final and built with the object, so no method needs a null check; the constructor links it
     * back to this.
     */
    private final LyricLoader mLyricLoader = new LyricLoader();
    private MusicManager.MusicInfoUpdateListener mMusicInfoUpdateListener;

    private String mTrackName;
    private String mArtistName;
    private Bitmap mAlbumCover;
    private String mLyricPath;
    // Read by LyricLoader on lyric_thread.
    private volatile boolean mPlaying = false;
    private volatile boolean mShowing = false;

    public MusicInfo(Context context) {
        mLyricLoader.init(context, this);
    }

    public void setMusicPlayer(MusicPlayer player) {
        mMusicPlayer = player;
    }

    /**
     * Called once the player is bound.
     */
    public void initMusicInfo() {
        updateAllMusicInfo(true);
    }

    /**
     * Reads title, artist and play state from the player. requestAlbumLyric says whether cover and
     * lyric are asked for again, as after a bind or a track change.
     */
    public void updateAllMusicInfo(boolean requestAlbumLyric) {
        mTrackName = mMusicPlayer.getTrackName();
        mArtistName = mMusicPlayer.getArtistName();
        mPlaying = mMusicPlayer.isPlaying();
        LogUtil.d(TAG, "updateAllMusicInfo " + mTrackName + " - " + mArtistName);
        // The listener is told only after the three fields are set, so getters called from
        // onMusicInfoUpdate already return the new track.
        if (mMusicInfoUpdateListener != null) {
            mMusicInfoUpdateListener.onMusicInfoUpdate();
        }
        if (requestAlbumLyric) {
            requestAlbumLyric();
        }
    }

    /**
     * The old cover and lyric no longer apply to the new track.
     */
    public void musicChanged() {
        // Cleared before updateAllMusicInfo, so the old track's cover and lyric path are already
        // gone during onMusicInfoUpdate.
        mAlbumCover = null;
        mLyricPath = null;
        mLyricLoader.reset();
        updateAllMusicInfo(true);
    }

    /**
     * The current song may be another one, or the first, once the queue changed.
     */
    public void musicQueueChanged() {
        updateAllMusicInfo(true);
    }

    public void musicServiceDisconnected() {
        mTrackName = null;
        mArtistName = null;
        mAlbumCover = null;
        mLyricPath = null;
        mPlaying = false;
        // Refreshing stops before the reset. mShowing is kept, so a later updatePlayState that
        // finds playback running on a shown page refreshes again.
        mLyricLoader.stopFreshLyric();
        mLyricLoader.reset();
        if (mMusicInfoUpdateListener != null) {
            mMusicInfoUpdateListener.onMusicInfoUpdate();
        }
    }

    public void updatePlayState() {
        mPlaying = mMusicPlayer.isPlaying();
        if (mMusicInfoUpdateListener != null) {
            // onMusicStateChanged fires on every call. A stop also fires onMusicAnimatorPaused and
            // stops refreshing, while playback refreshes only if the page is shown, so playing on
            // a hidden page leaves the loader alone.
            mMusicInfoUpdateListener.onMusicStateChanged();
        }
        if (!mPlaying) {
            if (mMusicInfoUpdateListener != null) {
                mMusicInfoUpdateListener.onMusicAnimatorPaused();
            }
            stopFreshLyric();
        } else if (mShowing) {
            refreshLyric();
        }
    }

    public void musicPageShown(boolean shown, boolean needUpdate) {
        mShowing = shown;
        if (shown) {
            // needUpdate rereads the info and asks for cover and lyric before refreshing; showing
            // the page starts the refresh even while paused.
            if (needUpdate) {
                updateAllMusicInfo(true);
            }
            refreshLyric();
        } else {
            stopFreshLyric();
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public long getPosition() {
        return mMusicPlayer.position();
    }

    public int getPlaymode() {
        return mMusicPlayer.getPlayMode();
    }

    public String getTrackName() {
        return mTrackName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public Bitmap getCurrentAlbumImage() {
        return mAlbumCover;
    }

    public String getLyricPath() {
        return mLyricPath;
    }

    public void updateAlbumCover(Bitmap bm) {
        mAlbumCover = bm;
        if (mMusicInfoUpdateListener != null) {
            mMusicInfoUpdateListener.onMusicCoverUpdate();
        }
    }

    public void updateLyricPath(String path) {
        // Stored before updateTrack runs, so getLyricPath already gives the new path while the
        // loader works.
        mLyricPath = path;
        mLyricLoader.updateTrack();
        if (mMusicInfoUpdateListener != null) {
            mMusicInfoUpdateListener.onMusicLyricUpdate();
        }
    }

    public void updateLyric(boolean download) {
        if (download) {
            mLyricLoader.refreshLyricAfterDownload();
        } else {
            mLyricLoader.updateTrack();
        }
    }

    /**
     * The player answers through onMusicThumbUpdated and onMusicLyricUpdated.
     */
    public void requestAlbumLyric() {
        mMusicPlayer.requestAlbumLyric();
    }

    public void refreshLyric() {
        mLyricLoader.refreshLyric();
    }

    public void stopFreshLyric() {
        mLyricLoader.stopFreshLyric();
    }

    public void setMusicInfoUpdateListener(MusicManager.MusicInfoUpdateListener listener) {
        mMusicInfoUpdateListener = listener;
    }

    public void setLyricInfoUpdateListener(LyricLoader.LyricInfoUpdateListener listener) {
        mLyricLoader.setLyricInfoUpdateListener(listener);
    }

    public void recycle() {
        // Refreshing stops before the loader is recycled. Only the cover is dropped, so title,
        // artist and lyric path keep their last values.
        stopFreshLyric();
        mLyricLoader.recycle();
        mAlbumCover = null;
    }
}
