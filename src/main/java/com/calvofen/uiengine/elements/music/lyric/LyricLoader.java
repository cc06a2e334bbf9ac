/*
 * Parses the current track's lyric file and drives the periodic lyric refresh, both on one
 * background thread shared by every loader. updateTrack queues a load for the file path MusicInfo
 * reports. The thread parses the file into a LyricContainer and hands any listener a container,
 * which is empty when the request is missing or parsing throws. refreshLyric starts a
 * self-rescheduling tick that reports the playback position to the listener and waits at most 700
 * ms before the next tick, continuing only while MusicInfo reports playing and showing. init must
 * supply MusicInfo first; recycle clears it, so later ticks stop.
 */
package com.calvofen.uiengine.elements.music.lyric;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calvofen.uiengine.elements.music.MusicInfo;
import com.calvofen.uiengine.util.LogUtil;

import java.lang.ref.WeakReference;

public class LyricLoader {
    private static final String TAG = "LyricLoader";
    private MusicInfo mMusicInfo;

    class LyricLoad {
        String filePath;
        String artist;
        String trackName;
    }

    private Context mContext;
    private final static boolean DEBUG = false;

    private static final HandlerThread sLyricThread = new HandlerThread("lyric_thread");
    private static final int START_LOADING_LYRIC = 1;
    private static final int HANDLER_FRESH_LYRIC = 2;

    /**
     * The static block runs before any instance initializer, so the thread is already started
     * here. getLooper waits until that thread has prepared its Looper.
     */
    private LyricLoaderHandler mLyricHandler = new LyricLoaderHandler(sLyricThread.getLooper(), this);

    static {
        sLyricThread.start();
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a loader alive; messages for a
     * loader that has been collected are dropped.
     */
    private static class LyricLoaderHandler extends Handler {
        WeakReference<LyricLoader> mLyricLoader;

        LyricLoaderHandler(Looper looper, LyricLoader loader) {
            super(looper);
            mLyricLoader = new WeakReference<LyricLoader>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            LyricLoader loader = mLyricLoader.get();
            if (loader != null) {
                loader.handleMessage(msg);
            }
        }
    }

    private LyricInfoUpdateListener mLyricInfoUpdateListener;
    public interface LyricInfoUpdateListener {
        /**
         * onParserLyricOver receives each finished container. onLyricUpdateIndex gets the playback
         * position, and its return value becomes the delay in ms before the next refresh.
         */
        boolean onParserLyricOver(LyricContainer lyricWrapper);
        int onLyricUpdateIndex(long position);
        void onReset();
    }

    public void setLyricInfoUpdateListener(LyricInfoUpdateListener l) {
        mLyricInfoUpdateListener = l;
    }

    public void reset() {
        if (mLyricInfoUpdateListener != null) {
            mLyricInfoUpdateListener.onReset();
        }
    }

    private void handleMessage(Message msg) {
        if (START_LOADING_LYRIC == msg.what) {
            LyricLoad lrcLoad = null;
            try {
                // An obj that is not a LyricLoad is treated as no request.
                if (msg.obj instanceof LyricLoad) {
                    lrcLoad = (LyricLoad) msg.obj;
                }
                LyricContainer lyricWrapper = new LyricContainer();
                // With no request, the listener gets an empty container and the pending refresh
                // tick is cancelled; without a listener, nothing happens.
                if (lrcLoad == null) {
                    if (mLyricInfoUpdateListener != null) {
                        mLyricInfoUpdateListener.onParserLyricOver(lyricWrapper);
                        mLyricHandler.removeMessages(HANDLER_FRESH_LYRIC);
                    }
                    return;
                }

                String filePath = lrcLoad.filePath;
                LogUtil.d(TAG, "handleMessage() path=" + filePath);

                LyricParser parser = new LyricParser();
                parser.setLyricContainer(lyricWrapper);
                parser.parseLyric(filePath);
                LogUtil.d(TAG, "handleMessage() lyricWrapper.size() =" + lyricWrapper.size());
                // Lines are sorted and split only when some were parsed; an empty container keeps
                // isLyricLoaded false.
                if (lyricWrapper.size() > 0) {
                    lyricWrapper.sort();
                    lyricWrapper.checkLyricNodes();
                }

                if (mLyricInfoUpdateListener != null) {
                    mLyricInfoUpdateListener.onParserLyricOver(lyricWrapper);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LyricContainer lyricWrapper = new LyricContainer();
                if (mLyricInfoUpdateListener != null) {
                    mLyricInfoUpdateListener.onParserLyricOver(lyricWrapper);
                }
            }
        } else if (HANDLER_FRESH_LYRIC == msg.what) {
            // Read once into a local, so a recycle on another thread cannot null it between the
            // calls below.
            MusicInfo musicInfo = mMusicInfo;
            if (musicInfo == null) {
                return;
            }
            long curTime = musicInfo.getPosition();

            if (mLyricInfoUpdateListener != null) {
                int duration = mLyricInfoUpdateListener.onLyricUpdateIndex(curTime);
                // The delay is kept within 0..700 ms: 2500 becomes 700, -1 becomes 700, and 300
                // stays 300.
                if (duration > 700 || duration < 0) {
                    duration = 700;
                }
                // Clearing first leaves at most one pending tick even if refreshLyric sent extras.
                // The loop ends by itself once playback stops or the view is not showing.
                mLyricHandler.removeMessages(HANDLER_FRESH_LYRIC);
                if (musicInfo.isPlaying() && musicInfo.isShowing()) {
                    mLyricHandler.sendEmptyMessageDelayed(HANDLER_FRESH_LYRIC, duration);
                }
            }
        }
    }

    public void init(Context context, MusicInfo mMusicInfo) {
        mContext = context;
        this.mMusicInfo = mMusicInfo;
    }

    /**
     * Get Lyric name
     * 
     * @param context context
     * @return Lyric name
     */
    public String getCurLyricFilename(Context context) {
        String filename = null;

        if (mMusicInfo == null) {
            Log.w(TAG, "getCurLyricFilename, null == mMusicInfo, return.");
        } else {
            filename = mMusicInfo.getLyricPath();
        }

        return filename;
    }

    /**
     * Update track information
     */
    public void updateTrack() {
        LogUtil.d(TAG, "updateTrack");
        if (mMusicInfo == null) {
            Log.w(TAG, "updateTrack, null == mMusicInfo, return.");
        } else {
            String filename = getCurLyricFilename(mContext);

            LyricLoad lrcLoad = new LyricLoad();
            lrcLoad.filePath = filename;
            lrcLoad.artist = mMusicInfo.getArtistName();
            lrcLoad.trackName = mMusicInfo.getTrackName();
            Message msg = mLyricHandler.obtainMessage();
            msg.what = START_LOADING_LYRIC;
            msg.obj = lrcLoad;

            // A queued load that has not started is replaced, so quick track changes parse only
            // the newest file; a load already running still finishes and reports.
            mLyricHandler.removeMessages(START_LOADING_LYRIC);
            mLyricHandler.sendMessage(msg);
            LogUtil.d(TAG, "updateTrack end");
        }
    }

    public void refreshLyricAfterDownload() {
        LogUtil.d(TAG, "refreshLyricAfterDownload");

        updateTrack();
    }

    public void refreshLyric() {
        // Sends at once without clearing pending ticks; the tick handler removes duplicates when
        // it reschedules.
        mLyricHandler.sendEmptyMessage(HANDLER_FRESH_LYRIC);
    }

    public void stopFreshLyric() {
        mLyricHandler.removeMessages(HANDLER_FRESH_LYRIC);
    }

    public void recycle() {
        // Does not cancel queued messages. A queued tick sees null MusicInfo and stops, while a
        // queued load still parses and reports to the listener.
        mContext = null;
        mMusicInfo = null;
    }

}
