/*
 * Exercises LyricParser and LyricContainer without the loader: each test writes raw bytes to a
 * temporary file, parses it and reads back nodes by index. parse calls parseLyric, sort and
 * checkLyricNodes in that order, and fails the test at once if parsing reports false. The cases
 * cover ordering and durations, tag lines, text encodings, several or short time tags, a missing
 * file, the loaded flag and wrapping to a width.
 */
package com.calvofen.uiengine.elements.music.lyric;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parts are joined before writing, so a byte order mark can be put ahead of text in any
     * encoding.
     */
    private String write(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    /** As LyricLoader runs it. */
    private LyricContainer parse(LyricContainer container, String path) {
        LyricParser parser = new LyricParser();
        parser.setLyricContainer(container);
        assertTrue(parser.parseLyric(path));
        // Sorting comes before checkLyricNodes, which loadedOnlyAfterCheckLyricNodes shows is what
        // sets the loaded flag.
        container.sort();
        container.checkLyricNodes();
        return container;
    }

    @Test
    public void parsesLrcIntoContainer() throws IOException {
        LyricContainer lyric = parse(new LyricContainer(), write((
                "[ti:Morning]\n[ar:The Band]\n[00:01.00]first line\n"
                + "[00:03.50]third line\nno tag here\n[00:02.00]second line\n").getBytes(UTF_8)));

        // Tag lines and the untagged line give no node, so three remain; second line, written
        // last, is sorted to index 1.
        assertEquals(3, lyric.size());
        assertEquals("first line", lyric.getLyricTextAtIndex(0));
        assertEquals("second line", lyric.getLyricTextAtIndex(1));
        assertEquals(2000, lyric.getLyricBeginTimeAtIndex(1));
        assertEquals(3500, lyric.getLyricBeginTimeAtIndex(2));
        // 2999 falls between 2000 and the next start at 3500, so the index is 1.
        assertEquals(1, lyric.getLyricNodeIndexByTime(2999));
        // The duration runs up to the next line: 3500 - 2000 = 1500.
        assertEquals(1500, lyric.getLyricDurationAtIndex(1));
        assertEquals(2000, lyric.getLyricDurationAtIndex(2));
        assertEquals("Morning", lyric.getTag(LyricParser.TAG_TITLE));
        assertEquals("The Band", lyric.getTag(LyricParser.TAG_AUTHOR));
        assertTrue(lyric.isLyricLoaded());
    }

    @Test
    public void encodingFromByteOrderMarkElseDetected() throws IOException {
        String line = "[00:01.00]\u4f60\u597d\u4e16\u754c";
        byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] utf16LeBom = {(byte) 0xFF, (byte) 0xFE};

        assertEquals("\u4f60\u597d\u4e16\u754c", parse(new LyricContainer(),
                write(utf8Bom, line.getBytes(UTF_8))).getLyricTextAtIndex(0));
        assertEquals("\u4f60\u597d\u4e16\u754c", parse(new LyricContainer(),
                write(utf16LeBom, line.getBytes("UTF-16LE"))).getLyricTextAtIndex(0));
        // This file has no byte order mark, so GBK has to be detected from the bytes alone.
        assertEquals("\u4f60\u597d\u4e16\u754c", parse(new LyricContainer(),
                write(line.getBytes("GBK"))).getLyricTextAtIndex(0));
        // Nothing detected: a file that starts "[00" is UTF-8, another one GBK.
        assertEquals("\u4f60", parse(new LyricContainer(),
                write("[00:01.00]\u4f60".getBytes(UTF_8))).getLyricTextAtIndex(0));
        assertEquals("\u4f60", parse(new LyricContainer(),
                write("[ti:x]\n[00:01.00]\u4f60".getBytes("GBK"))).getLyricTextAtIndex(0));
    }

    @Test
    public void severalAndShortTimeTags() throws IOException {
        // Two stamps before one text give two nodes with that text; [01:03] has no fraction, .5
        // counts as tenths and .250 as milliseconds.
        LyricContainer lyric = parse(new LyricContainer(),
                write("[00:05.00][00:01.00]echo\n[01:03]short\n[00:06.5]tenths\n[00:07.250]ms\n"
                        .getBytes(UTF_8)));

        assertEquals(5, lyric.size());
        assertEquals(1000, lyric.getLyricBeginTimeAtIndex(0));
        assertEquals("echo", lyric.getLyricTextAtIndex(0));
        assertEquals(5000, lyric.getLyricBeginTimeAtIndex(1));
        assertEquals("echo", lyric.getLyricTextAtIndex(1));
        assertEquals(6500, lyric.getLyricBeginTimeAtIndex(2));
        assertEquals(7250, lyric.getLyricBeginTimeAtIndex(3));
        // Sorted by start: 1000, 5000, 6500, 7250 and 63000, since 01:03 is 63 seconds.
        assertEquals(63000, lyric.getLyricBeginTimeAtIndex(4));
    }

    @Test
    public void missingFileLeavesContainerEmpty() throws IOException {
        // Filled by a good parse first, so the failed parse below has to empty it.
        LyricContainer lyric = parse(new LyricContainer(),
                write("[00:01.00]old\n".getBytes(UTF_8)));
        LyricParser parser = new LyricParser();
        parser.setLyricContainer(lyric);

        assertFalse(parser.parseLyric(new File(folder.getRoot(), "missing.lrc").getPath()));
        assertEquals(0, lyric.size());
        assertFalse(lyric.isLyricLoaded());
    }

    @Test
    public void loadedOnlyAfterCheckLyricNodes() throws IOException {
        LyricContainer lyric = new LyricContainer();
        LyricParser parser = new LyricParser();
        parser.setLyricContainer(lyric);
        parser.parseLyric(write("[00:01.00]line\n".getBytes(UTF_8)));

        assertFalse(lyric.isLyricLoaded());
        lyric.checkLyricNodes();
        assertTrue(lyric.isLyricLoaded());
    }

    @Test
    public void longLineWrapsToWidth() throws IOException {
        // The run of 59 x's is one word with no space to break at.
        String text = "one two three four five six seven eight nine ten " + "x".repeat(59);
        LyricContainer lyric = new LyricContainer();
        lyric.setMaxLyricTextWidth(20);

        List<String> lines = parse(lyric, write(("[00:01.00]" + text).getBytes(UTF_8)))
                .getSplitedLyricTextListAtIndex(0);
        Paint paint = new Paint();
        // Widths are checked with a paint of text size 25 against the limit of 20.
        paint.setTextSize(25.0f);
        assertTrue(lines.size() > 1);
        for (String line : lines) {
            assertTrue(line, paint.measureText(line) <= 20);
        }
        // Apart from spaces, the joined lines give back the whole text, so wrapping loses no
        // characters and repeats none.
        assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
    }
}
