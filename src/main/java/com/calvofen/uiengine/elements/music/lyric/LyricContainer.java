/*
 * Holds one parsed lyric: timed lines plus header tags, read by index or by playback time. A
 * loader fills it with addNode and addTag, then calls sort and checkLyricNodes. Only after that
 * does isLyricLoaded report true. The time lookups assume lines are in ascending begin-time order.
 */
package com.calvofen.uiengine.elements.music.lyric;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LyricContainer {

    private static final String TAG = "LyricContainer";

    private List<LyricNode> mLyricNodeList = new ArrayList<LyricNode>();
    private HashMap<String, String> mLyricTags = new HashMap<String, String>();
    /**
     * Font size and maximum line width that checkLyricNodes uses to split each line's text. Set
     * them before that call; the defaults are 25 and 350.
     */
    private float mLyricTextSize = 25.0f;
    private float mMaxLyricTextWidth = 350.0f;

    /**
     * Set only by checkLyricNodes and reset by clear, so a list that has not been sorted and split
     * never counts as loaded.
     */
    private boolean mValidLoaded = false;

    public boolean isLyricLoaded() {
        return mLyricNodeList.size() > 0 && mValidLoaded;
    }

    public void addNode(LyricNode lyricNode) {
        if (lyricNode != null) {
            mLyricNodeList.add(lyricNode);
        }
    }

    /**
     * A null name is skipped; a repeated name overwrites the earlier value.
     */
    public void addTag(String tagName, String tagValue) {
        if (tagName != null) {
            mLyricTags.put(tagName, tagValue);
        }
    }

    public void clear() {
        mLyricNodeList.clear();
        mLyricTags.clear();
        mValidLoaded = false;
    }

    public int size() {
        return mLyricNodeList.size();
    }

    public String getTag(String tagName) {
        return mLyricTags.get(tagName);
    }

    public int getLyricBeginTimeAtIndex(int index) {
        int beginTime = -1;

        if (index < 0) {
            index = 0;
        } else if (index > (size() - 1)) {
            index = size() - 1;
        }

        if (index >= 0 && index < size()) {
            LyricNode lyricNode = mLyricNodeList.get(index);
            beginTime = lyricNode.getBeginTime();
        }

        return beginTime;
    }

    public int getLyricDurationAtIndex(int index) {
        int duration = -1;
        // The last line has no successor, so it gets a fixed 2000 ms. Every other line lasts until
        // the next line begins: begins of 1000 and 3500 give 2500 for the first. Out-of-range
        // indices give -1.
        if (index >= 0 && index <= mLyricNodeList.size() - 1) {
            if (index == mLyricNodeList.size() - 1) {
                duration = 2000;
            } else {
                LyricNode currNode = mLyricNodeList.get(index);
                LyricNode nextNode = mLyricNodeList.get(index + 1);
                duration = nextNode.getBeginTime() - currNode.getBeginTime();
            }
        }
        return duration;
    }

    public String getLyricTextAtIndex(int index) {
        String lyricText = null;
        if (index >= 0 && index < size()) {
            LyricNode lyricNode = mLyricNodeList.get(index);
            lyricText = lyricNode.getLyricText();
        }
        return lyricText;
    }

    public List<String> getSplitedLyricTextListAtIndex(int index) {
        List<String> splitedTexts = null;

        if (index >= 0 && index < size()) {
            LyricNode lyricNode = mLyricNodeList.get(index);
            if (lyricNode != null) {
                splitedTexts = lyricNode.getSplitedLyricTextList();
            }
        }

        return splitedTexts;
    }

    /**
     * Scans linearly for the last line whose begin time is at or before milisec, stopping at the
     * first later line. Begins of 0, 4000 and 9000 with a time of 5000 give 1. An empty list, or a
     * time before the first line, gives 0.
     */
    public int getLyricNodeIndexByTime(int milisec) {
        int nodeIndex = 0;
        int len = mLyricNodeList.size();
        for (int i = 0; i < len; i++) {
            LyricNode lyricNode = mLyricNodeList.get(i);
            if (lyricNode.getBeginTime() > milisec) {
                break;
            } else {
                nodeIndex = i;
            }
        }
        return nodeIndex;
    }

    public void setLyricTextSize(float textSize) {
        this.mLyricTextSize = textSize;
    }

    public void setMaxLyricTextWidth(float maxTextWidth) {
        this.mMaxLyricTextWidth = maxTextWidth;
    }

    public void sort() {
        try {
            // Uses LyricNode's natural ordering; a failure is only logged, and loading continues.
            Collections.sort(mLyricNodeList);
        } catch (Exception e) {
            Log.e(TAG, "sort() failed!", e);
        }
    }


    public void checkLyricNodes() {
        int nodeCount = mLyricNodeList.size();
        for (int i = 0; i < nodeCount; ++i) {
            LyricNode lyricNode = mLyricNodeList.get(i);
            lyricNode.spliteLyricText(mLyricTextSize, mMaxLyricTextWidth);
        }

        mValidLoaded = true;
    }

    public void recycle() {
        clear();
    }

}
