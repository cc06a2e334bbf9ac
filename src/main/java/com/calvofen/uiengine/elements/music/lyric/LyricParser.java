/*
 * Reads an LRC-style lyric file into a LyricContainer: time-tagged lines become LyricNode entries
 * and metadata lines become named tags. When no charset is given, parseFileCharSet picks one from
 * the byte order mark, or else from a Chinese-mode chardet detector with a GBK or UTF-8 fallback.
 * Each line is split at its last ']' and tried against the time patterns first, then the author,
 * album, title, by and offset tags, in that order. setLyricContainer must be called before
 * parseLyric, which clears the container on each call that finds one set.
 */
package com.calvofen.uiengine.elements.music.lyric;

import android.util.Log;

import com.calvofen.uiengine.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;

public class LyricParser {
    private static final String TAG = "LyricParser";

    private static final boolean DEBUG = false;

    public static final String TAG_TITLE = "title";
    public static final String TAG_ALBUM = "album";
    public static final String TAG_AUTHOR = "author";
    public static final String TAG_BY = "by";
    public static final String TAG_OFFSET = "offset";

    private static final String sRegExpTitle = "\\[ti\\:";
    private static final String sRegExpAlbum = "\\[al\\:";
    private static final String sRegExpAuthor = "\\[ar\\:";
    private static final String sRegExpBy = "\\[by\\:";
    private static final String sRegExpOffset = "\\[offset\\:";
    /**
     * Minutes and seconds take one or two digits each, with an optional minus before the seconds;
     * the long form adds a fraction of one to three digits, the short form has none.
     */
    private static final String sRegExpTimeL = "\\[[0-9]{1,2}\\:[-]{0,1}[0-9]{1,2}\\.[0-9]{1,3}\\]";
    private static final String sRegExpTimeS = "\\[[0-9]{1,2}\\:[-]{0,1}[0-9]{1,2}\\]";

    /**
     * Receives every node and tag; if it is null, parseLyric returns false without reading the
     * file.
     */
    private LyricContainer mLyricContainer = null;

    public void setLyricContainer(LyricContainer lyricContainer) {
        mLyricContainer = lyricContainer;
    }

    /**
     * When detection yields null, the two-argument overload still clears the container, logs an
     * invalid parameter and returns false.
     */
    public boolean parseLyric(String lyricPath) {
        return parseLyric(lyricPath, parseFileCharSet(lyricPath));
    }

    public boolean parseLyric(String lyricPath, String charSet) {
        LogUtil.d(TAG, String.format("parseLyric() lyricPath=%s, charSet=%s",
                lyricPath, charSet));

        boolean result = false;

        if (mLyricContainer == null) {
            Log.w(TAG, "parseLyric failed! mLyricContainer is null!");
            return result;
        }

        // Clearing happens before the path and charset checks, so any failed parse leaves the
        // container empty rather than holding the previous lyric.
        mLyricContainer.clear();

        if (lyricPath != null && charSet != null) {
            try {
                File lyricFile = new File(lyricPath);
                if (lyricFile != null && lyricFile.exists()) {

                    FileInputStream inputStream = new FileInputStream(lyricFile);
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, charSet));

                    String strOneLine;
                    // Lines that match no pattern are skipped silently, so result becomes true
                    // once the whole file is read, even if nothing matched.
                    while ((strOneLine = reader.readLine()) != null) {
                        parseOneLine(strOneLine);
                    }
                    result = true;

                    if (reader != null) {
                        reader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } else {
                    Log.w(TAG, "parseLyric() lyric file is not exists!");
                }
            } catch (IOException e) {
                Log.e(TAG, "parseLyric() IOException!", e);
            } catch (Exception e) {
                Log.e(TAG, "parseLyric() Unknown Exception!", e);
            }
        } else {
            Log.w(TAG, "parseLyric() parameter is invalid!");
        }

        return result;
    }

    /**
     * Static and shared: parseFileCharSet fills it, and the fallback in getFileEncoding reads it,
     * so getFileEncoding only works after this read.
     */
    private static byte[] bom;

    private String parseFileCharSet(String lyricPath) {
        LogUtil.d(TAG, "parseFileCharSet lyricPath = " + lyricPath);
        String charSet = null;
        if (lyricPath != null) {
            File file = new File(lyricPath);
            if (file.exists()) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    DataInputStream dataInputStream = new DataInputStream(
                            fileInputStream);

                    // Detect the encoding from the byte order mark
                    bom = new byte[4];
                    dataInputStream.read(bom, 0, 4);

                    // Order matters: FF FE 00 also begins a UTF-16LE mark, so the longer UTF-32LE
                    // check has to come before the two-byte UTF-16LE one.
                    if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00)
                            && (bom[2] == (byte) 0xFE)
                            && (bom[3] == (byte) 0xFF)) {
                        charSet = "UTF-32BE";
                    } else if ((bom[0] == (byte) 0xFF)
                            && (bom[1] == (byte) 0xFE)
                            && (bom[2] == (byte) 0x00)) {
                        charSet = "UTF-32LE";
                    } else if ((bom[0] == (byte) 0xEF)
                            && (bom[1] == (byte) 0xBB)
                            && (bom[2] == (byte) 0xBF)) {
                        charSet = "UTF-8";
                    } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
                        charSet = "UTF-16LE";
                    } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
                        charSet = "UTF-16BE";
                    } else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00)
                            && (bom[2] == (byte) 0xFE)
                            && (bom[3] == (byte) 0xFF)) {
                        charSet = "UCS-4";
                    } else {
                        // The detector reads on from the same stream, so the bytes already taken
                        // into bom are not fed to it.
                        charSet = getFileEncoding(fileInputStream);
                    }
                    LogUtil.d(TAG, "parseFileCharSet charSet 1 =" + charSet);
                    dataInputStream.close();
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "parseFileCharSet failed!", e);
                }
            } else {
                Log.e(TAG, "parseFileCharSet file is not exist, charSet ="
                        + charSet);
            }
        } else {
            Log.e(TAG, "parseFileCharSet charSet 2 =" + charSet);
        }

        // Null when the path is null, the file is missing or reading throws; parseLyric then
        // treats the charset as invalid.
        return charSet;
    }

    /**
     * Written by the observer callback while DoIt or DataEnd runs, and read once detection ends.
     */
    private String sDetectingCharset;
    private String getFileEncoding(InputStream in) {
        nsDetector det = new nsDetector(nsPSMDetector.CHINESE);
        sDetectingCharset = null;
        det.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                sDetectingCharset = charset;
            }
        });
        try {
            BufferedInputStream bis = new BufferedInputStream(in);
            int read = 0;
            int len = 0;
            byte[] buf = new byte[1024];
            // available() fixes how many bytes to feed; Math.min caps each read so that total is
            // never exceeded, and once read reaches length the requested count is zero and the
            // loop ends.
            int length = in.available();
            boolean isDone = false;
            do {
                len = bis.read(buf, 0, Math.min(buf.length, (length - read)));
                if (len > 0) {
                    read += len;
                }
                if (!isDone) {
                    isDone = det.DoIt(buf, len, false);
                }
            } while (len > 0 && !isDone);
            // Signals end of input so the detector can report a best guess for data it had not yet
            // settled on.
            det.DataEnd();
            if (sDetectingCharset == null) {
                // With no guess, a file starting with "[00" is taken as UTF-8 and anything else as
                // GBK.
                if (bom[0] == (byte)'[' && bom[1] == (byte)'0' && bom[2] == (byte)'0')  {// [00:xx]
                    sDetectingCharset = "UTF-8";
                } else {
                    sDetectingCharset = "GBK";
                }
            } else {
                // Both Big5 and GB18030 results are mapped to GBK.
                if (sDetectingCharset.equals("Big5")
                        || sDetectingCharset.equals("GB18030")) {
                    sDetectingCharset = "GBK";
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException this returns whatever the callback had set so far, possibly null.
        return sDetectingCharset;
    }

    private boolean parseOneLine(String strOneLine) {
        boolean result = false;

        if (strOneLine != null) {
            String strTag = null;
            String strText = null;

            // Using the last ']' keeps several leading tags together: "[00:01.00][00:20.00]La"
            // gives tag "[00:01.00][00:20.00]" and text "La". A line without ']' leaves both null,
            // so every parser below returns false.
            int tmpIndex = strOneLine.lastIndexOf(']');
            if (tmpIndex != -1) {
                strTag = strOneLine.substring(0, tmpIndex + 1);
                strText = strOneLine.substring(tmpIndex + 1);
            }
            // The || chain stops at the first success, so a line with a time tag is never checked
            // for metadata tags.
            result = parseTimeTags(strTag, strText) || parseAuthor(strTag)
                    || parseAlbum(strTag) || parseTitle(strTag)
                    || parseBy(strTag) || parseOffSet(strTag);
        }

        return result;
    }

    private boolean parseAuthor(String strTag) {
        return parseTag(strTag, sRegExpAuthor, TAG_AUTHOR);
    }

    private boolean parseAlbum(String strTag) {
        return parseTag(strTag, sRegExpAlbum, TAG_ALBUM);
    }

    private boolean parseTitle(String strTag) {
        return parseTag(strTag, sRegExpTitle, TAG_TITLE);
    }

    private boolean parseBy(String strTag) {
        return parseTag(strTag, sRegExpBy, TAG_BY);
    }

    private boolean parseOffSet(String strTag) {
        return parseTag(strTag, sRegExpOffset, TAG_OFFSET);
    }

    private boolean parseTag(String strTag, String strRegExp, String strTagName) {
        boolean result = false;

        if (strTag == null || strRegExp == null || strTagName == null) {
            return result;
        }

        // find() accepts the tag prefix anywhere in strTag. The value runs from the first ':' to
        // just before the final ']', then is trimmed: "[ti: Song ]" stores "Song", and
        // "[offset:-500]" stores the string "-500".
        Matcher matcher = Pattern.compile(strRegExp).matcher(strTag);

        if (matcher.find()) {
            int tmpIndex = strTag.indexOf(':');
            if (tmpIndex != -1) {
                String strTemp = strTag.substring(tmpIndex + 1,
                        strTag.length() - 1);
                mLyricContainer.addTag(strTagName, strTemp.trim());
                result = true;
            }
        }

        return result;
    }

    private boolean parseTimeTags(String strTag, String strText) {
        boolean result = false;

        // The short form is tried first; if any short tag matches, long tags on the same line are
        // not read, so "[00:05][00:06.50]x" yields only a node at 5000.
        if (parseTimeTags(strTag, strText, sRegExpTimeS)
                || parseTimeTags(strTag, strText, sRegExpTimeL)) {
            result = true;
        }

        return result;
    }

    private boolean parseTimeTags(String strTag, String strText,
            String strRegExp) {
        boolean result = false;

        if (strTag == null || strText == null || strRegExp == null) {
            return result;
        }

        Matcher matcher = Pattern.compile(strRegExp).matcher(strTag);
        // Each matched tag adds its own node with the same text; an empty text is accepted, since
        // only null is rejected.
        while (matcher.find()) {
            String strTimeTag = matcher.group();
            if (strTimeTag != null) {
                int timeStamp = parseTimeStamp(strTimeTag);

                LyricNode node = new LyricNode(timeStamp, strText);
                mLyricContainer.addNode(node);
            }

            result = true;
        }

        return result;
    }

    /**
     * Converts a matched time tag to milliseconds. startIndex 1 skips '[', and the final ']' is
     * cut off. "[01:02.50]" gives 60000 + 2000 + 500 = 62500. A fraction of one, two or three
     * digits counts tenths, hundredths or thousandths. "[00:-01]" gives -1000, since the pattern
     * allows a minus sign before the seconds.
     */
    private int parseTimeStamp(String strTimeStamp) {
        int result = 0;

        if (strTimeStamp != null) {
            String mm = null;
            String ss = null;
            String fff = null;

            int startIndex = 1;
            int index = strTimeStamp.indexOf(':', startIndex);
            if (index != -1) {
                mm = strTimeStamp.substring(startIndex, index);
                startIndex = index + 1;
            }

            // Without a '.', the seconds run up to the closing ']'.
            index = strTimeStamp.indexOf('.', startIndex);
            if (index != -1) {
                ss = strTimeStamp.substring(startIndex, index);
                startIndex = index + 1;
                // length - 1 excludes the closing ']' from the fraction.
                index = strTimeStamp.length() - 1;
                if (index != -1) {
                    fff = strTimeStamp.substring(startIndex, index);
                }
            } else {
                index = strTimeStamp.length() - 1;
                ss = strTimeStamp.substring(startIndex, index);
            }

            try {
                if (mm != null) {
                    result += Integer.valueOf(mm).intValue() * 60 * 1000;
                }

                if (ss != null) {
                    result += Integer.valueOf(ss).intValue() * 1000;
                }

                if (fff != null) {
                    // The fraction is scaled to milliseconds by its digit count: "5" gives 5 * 100
                    // = 500, "50" gives 50 * 10 = 500.
                    result += Integer.valueOf(fff).intValue()
                            * (int) Math.pow(10, 3 - fff.length());
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "parseTimeStamp() failed!", e);
                // On a parse failure the timestamp becomes -1, and the caller still adds a node at
                // that time.
                result = -1;
            }
        }

        return result;
    }

}
