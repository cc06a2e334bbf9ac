package com.calvofen.uiengine.elements.music.lyric;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * One lyric line: the time it starts and its text, plus that text wrapped into display lines.
 * Nodes order by begin time only, so two lines with the same time compare as equal.
 */
class LyricNode implements Comparable<LyricNode> {

    private static final String TAG = "LyricNode";

    private int mBeginTime = 0;
    private String mLyricText = null;
    private List<String> mSplitedLyricTextList = new ArrayList<String>();

    LyricNode() {
    }

    LyricNode(int beginTime, String lyricText) {
        mBeginTime = beginTime;
        mLyricText = lyricText;
    }

    String getLyricText() {
        return mLyricText;
    }

    void setLyricText(String lyricText) {
        mLyricText = lyricText;
    }

    int getBeginTime() {
        return mBeginTime;
    }

    void setBeginTime(int beginTime) {
        mBeginTime = beginTime;
    }

    List<String> getSplitedLyricTextList() {
        return mSplitedLyricTextList;
    }

    /**
     * Rewraps the text for the given size and width. A null text leaves the previous list
     * untouched, and an empty text yields an empty list.
     */
    public boolean spliteLyricText(float textSize, float maxTextWidth) {
        boolean result = false;

        if (mLyricText != null) {
            mSplitedLyricTextList = splitLyricText(textSize, maxTextWidth);
        }

        return result;
    }

    @Override
    public int compareTo(LyricNode node) {
        // Comparing rather than subtracting the two times cannot overflow for large or negative
        // values.
        return mBeginTime < node.getBeginTime() ? -1 : (mBeginTime > node
                .getBeginTime() ? 1 : 0);
    }

    /**
     * Greedy word wrap on spaces. Each pass finds the next space. While the text from
     * curStart up to it is narrower than maxTextWidth, that space is remembered and findSpace is
     * set. When a segment gets too wide, the line breaks at the remembered space and the space
     * itself is dropped. With no remembered space, the single word is cut by splitStringEqually.
     */
    private List<String> splitLyricText(float textSize, float maxTextWidth) {
        List<String> result = new ArrayList<String>();
        Paint paint = new Paint();
        paint.setTextSize(textSize);

        int curStart = 0;
        int lastSpaceIndex = 0;
        boolean findSpace = false;

        while (curStart < mLyricText.length()) {
            int tmpIndex = mLyricText.indexOf(' ', lastSpaceIndex + 1);
            // No spaces remain. Without a remembered space, the whole tail is cut into equal
            // parts. With one, the tail is kept whole if it fits; otherwise it breaks at that
            // space and the loop continues on the rest.
            if (tmpIndex == -1) {
                if (!findSpace) {
                    String tmpString = mLyricText.substring(curStart);
                    List<String> list = splitStringEqually(tmpString, textSize,
                            maxTextWidth);
                    for (int i = 0; i < list.size(); i++) {
                        result.add(list.get(i));
                    }
                    curStart = mLyricText.length();
                    lastSpaceIndex = curStart;
                    findSpace = false;
                } else {
                    String tmpString = mLyricText.substring(curStart);
                    float tmpWidth = paint.measureText(tmpString);
                    if (tmpWidth > maxTextWidth) {
                        tmpString = mLyricText.substring(curStart,
                                lastSpaceIndex);
                        result.add(tmpString);
                        curStart = lastSpaceIndex + 1;
                        lastSpaceIndex = curStart;
                        findSpace = false;
                    } else {
                        result.add(tmpString);
                        curStart = mLyricText.length();
                        lastSpaceIndex = curStart;
                        findSpace = false;
                    }
                }
            } else {
                String tmpString = mLyricText.substring(curStart, tmpIndex);
                float tmpWidth = paint.measureText(tmpString);
                if (tmpWidth >= maxTextWidth) {
                    if (findSpace) {
                        // Break at the last space that still fit
                        String newString = mLyricText.substring(curStart,
                                lastSpaceIndex);
                        result.add(newString);
                        curStart = lastSpaceIndex + 1;
                        lastSpaceIndex = curStart;
                        findSpace = false;
                    } else {
                        // A single word is too long, split it by width
                        List<String> list = splitStringEqually(tmpString,
                                textSize, maxTextWidth);
                        for (int i = 0; i < list.size(); i++) {
                            result.add(list.get(i));
                        }
                        curStart = tmpIndex + 1;
                        lastSpaceIndex = curStart;
                        findSpace = false;
                    }
                } else {
                    lastSpaceIndex = tmpIndex;
                    findSpace = true;
                }
            }
        }

        return result;
    }

    /**
     * Cuts strTarget into tmpCount pieces whose character counts differ by at most one, so none
     * is longer than the probed part. Example: ten characters where four fit. Two parts probe 6
     * characters, which is too wide; three parts probe 4, which fits. The pieces are "abc", "def"
     * and "ghij".
     */
    private List<String> splitStringEqually(String strTarget,
            float textSize, float maxTextWidth) {
        List<String> result = new ArrayList<String>();

        Paint paint = new Paint();
        paint.setTextSize(textSize);

        String tmpString = strTarget;
        int tmpCount = 1;

        // Increase the number of parts until one part fits the width
        while (paint.measureText(tmpString) > maxTextWidth) {
            tmpCount++;
            tmpString = strTarget.substring(0, strTarget.length() / tmpCount
                    + 1);
        }

        for (int i = 0; i < tmpCount; i++) {
            int tmpIndex = strTarget.length() * (i + 1) / tmpCount;
            tmpString = strTarget.substring(strTarget.length() * i / tmpCount, tmpIndex);
            result.add(tmpString);
        }

        return result;
    }

    @Override
    public String toString() {
        // Debug form, e.g. "[1000]text".
        return String.format("[%s]%s", mBeginTime, mLyricText);
    }
}
