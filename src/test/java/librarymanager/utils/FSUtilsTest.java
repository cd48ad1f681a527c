/*
 * Exercises FSUtils against files in a temporary folder, checking chunk reads and rewrites,
 * byte-range replacement, literal string replacement in files and line lists, and byte offset
 * search. Files are written and read back as UTF-8 through the helpers, and each channel is opened
 * for both reading and writing. In the fixtures, a chunk is the lines between a line equal to the
 * chunk name without its leading tilde and a line equal to the full name. Names lacking the tilde
 * must fail, and a file lacking the chunk must stay byte-for-byte the same.
 */
package librarymanager.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSUtilsTest {

    /**
     * Decoders from this charset make any non-ASCII text unwritable, which the tests use to force
     * an IOException.
     */
    private static final Charset ASCII = StandardCharsets.US_ASCII;
    /**
     * One chunk named ~tabs holds old1 and old2; the newline closing the opening line is byte 9
     * and the closing line starts at byte 20.
     */
    private static final String SAMPLE = "head\ntabs\nold1\nold2\n~tabs\ntail\n";

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so tests never
     * share files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    private FileChannel open(File file) throws IOException {
        return FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    // job 1
    @Test
    public void readsChunkOffsetsAndLines() throws Exception {
        try (FileChannel fc = open(write(SAMPLE))) {
            // Offsets run from the newline ending the opening line (9) to the start of ~tabs (20).
            // With false no text is collected, so it is empty; with true the two inner lines come
            // back joined by a newline, without a trailing one.
            assertArrayEquals(new Object[]{9L, 20L, ""}, FSUtils.readChunkByTemplatedString("~tabs", fc, false));
            // Rewinds so the second read starts from the beginning, like the first.
            fc.position(0);
            assertArrayEquals(new Object[]{9L, 20L, "old1\nold2"}, FSUtils.readChunkByTemplatedString("~tabs", fc, true));
        }
    }

    // job 2
    @Test
    public void replacesChunkInPlace() throws Exception {
        File file = write(SAMPLE);
        FSUtils.replaceChunkWithString("~tabs", "new1\nnew2", file);
        assertEquals("head\ntabs\nnew1\nnew2\n~tabs\ntail\n", read(file));
        // Emptying the chunk removes its lines entirely, leaving the two marker lines adjacent
        // instead of an empty line between them.
        FSUtils.replaceChunkWithString("~tabs", "", file);
        assertEquals("head\ntabs\n~tabs\ntail\n", read(file));
    }

    // job 3
    @Test
    public void replacesByteRangeAndShiftsTheRest() throws Exception {
        // The text is 40000 bytes and longer is 21000, so the first replacement grows the file to
        // 61000 bytes and the second shrinks it, moving the tail both ways over many kilobytes.
        String text = repeat("0123456789abcdef", 2500);
        String longer = repeat("xyz", 7000);
        File file = write(text);
        try (FileChannel fc = open(file)) {
            // Start is inclusive and end exclusive, as the expected substring(0, 5) + longer +
            // substring(10) shows.
            FSUtils.replaceWithStringByOffsets(5, 10, longer, fc);
        }
        String grown = text.substring(0, 5) + longer + text.substring(10);
        assertEquals(grown, read(file));
        try (FileChannel fc = open(file)) {
            FSUtils.replaceWithStringByOffsets(100, 30000, "short".getBytes(), fc);
        }
        assertEquals(grown.substring(0, 100) + "short" + grown.substring(30000), read(file));
    }

    // job 4
    @Test
    public void replacesChunkOfSmallFile() throws Exception {
        File file = write(SAMPLE);
        FSUtils.replaceChunkOfSmallFile("~tabs", "new", file);
        assertEquals(Arrays.asList("head", "tabs", "new", "~tabs", "tail"), lines(file));
        // a text the charset cannot write is reported
        assertThrows(IOException.class, () -> FSUtils.replaceChunkOfSmallFile("~tabs", "n\u00e9w", file, ASCII.newDecoder()));
    }

    // job 5
    @Test
    public void writesLinesOverFile() throws Exception {
        File file = write("old\ncontent\nhere\n");
        FSUtils.replaceFile(Arrays.asList("a", "b"), file, StandardCharsets.UTF_8.newDecoder());
        assertEquals(Arrays.asList("a", "b"), lines(file));
        assertThrows(IOException.class, () -> FSUtils.replaceFile(Arrays.asList("\u00e9"), file, ASCII.newDecoder()));
    }

    // job 6
    @Test
    public void replacesStringInFileLinesLiterally() throws Exception {
        File file = write("v1.0 and 150\nname=OLD\nlast line\n");
        // The 150 stays unchanged, proving the dot is matched literally rather than as a regex
        // wildcard.
        FSUtils.replaceStringInFileLines("1.0", "2.0", file);
        // The $ and backslash land in the file as typed, so the replacement is not read as a group
        // reference or escape.
        FSUtils.replaceStringInFileLines("OLD", "$HOME\\bin", file);
        assertEquals(Arrays.asList("v2.0 and 150", "name=$HOME\\bin", "last line"), lines(file));
        assertThrows(IOException.class, () -> FSUtils.replaceStringInFileLines("last", "\u00e9", file, ASCII.newDecoder()));
    }

    // job 7
    @Test
    public void replacesStringInLinesLiterally() throws Exception {
        // The assertion inspects this list itself, so the method must change it in place.
        List<String> list = new ArrayList<String>(Arrays.asList("a.c abc", "none", "x$a.c"));
        FSUtils.replaceStringInLines("a.c", "$1", list);
        // abc survives and x$a.c becomes x$$1, showing that search and replacement are both
        // literal.
        assertEquals(Arrays.asList("$1 abc", "none", "x$$1"), list);
    }

    // job 8
    @Test
    public void replacesAllChunksInLines() throws Exception {
        // Both calls use the same list. The second expectation keeps b, which also proves the
        // first call left its input unchanged; the true flag limits replacement to the first
        // chunk.
        List<String> list = Arrays.asList("tabs", "a", "~tabs", "mid", "tabs", "b", "~tabs");
        assertEquals(Arrays.asList("tabs", "X", "~tabs", "mid", "tabs", "X", "~tabs"),
                FSUtils.replaceChunkInLines("~tabs", "X", list, false));
        assertEquals(Arrays.asList("tabs", "X", "~tabs", "mid", "tabs", "b", "~tabs"),
                FSUtils.replaceChunkInLines("~tabs", "X", list, true));
    }

    // job 9
    @Test
    public void findsByteOffsets() throws Exception {
        try (FileChannel fc = open(write("aab aab"))) {
            List<long[]> all = FSUtils.findStringOffsets("ab".getBytes(), fc, false);
            assertEquals(2, all.size());
            // The match covering bytes 1 and 2 gives {1, 3}, an exclusive end.
            assertArrayEquals(new long[]{1, 3}, all.get(0));
            assertArrayEquals(new long[]{5, 7}, all.get(1));
            fc.position(0);
            List<long[]> first = FSUtils.findStringOffsets("ab".getBytes(), fc, true);
            assertEquals(1, first.size());
            assertArrayEquals(new long[]{1, 3}, first.get(0));
        }
        // a failed partial match crosses the 4096-byte buffer
        try (FileChannel fc = open(write(repeat("x", 4094) + "aaab"))) {
            // The match attempt starting at byte 4094 fails at byte 4096, the first byte past the
            // buffer. The real match begins at 4095, so the search must resume just after the
            // failed start, not past the failure.
            List<long[]> found = FSUtils.findStringOffsets("aab".getBytes(), fc, false);
            assertEquals(1, found.size());
            assertArrayEquals(new long[]{4095, 4098}, found.get(0));
        }
    }

    // job 10
    @Test
    public void replacesStringInFileInPlace() throws Exception {
        File file = write("ffoo foo foo");
        // The first foo starts at byte 1 inside ffoo; the true flag stops after replacing it.
        FSUtils.replaceStringInFile("foo", "barbar", file, true);
        assertEquals("fbarbar foo foo", read(file));
        // The replacement contains foo, yet each original occurrence grows only once, so inserted
        // text is not searched again.
        FSUtils.replaceStringInFile("foo", "foofoo", file, false);
        assertEquals("fbarbar foofoo foofoo", read(file));
    }

    @Test
    public void chunkNameWithoutTildeIsRejected() throws Exception {
        final File file = write(SAMPLE);
        try (final FileChannel fc = open(file)) {
            assertThrows(Exception.class, () -> FSUtils.readChunkByTemplatedString("tabs", fc, false));
        }
        assertThrows(Exception.class, () -> FSUtils.replaceChunkWithString("tabs", "new", file));
        assertThrows(Exception.class, () -> FSUtils.replaceChunkOfSmallFile("tabs", "new", file));
        assertThrows(Exception.class, () -> FSUtils.replaceChunkInLines("tabs", "new", lines(file), false));
        // Every rejected call must leave the file untouched.
        assertEquals(SAMPLE, read(file));
    }

    @Test
    public void fileWithoutChunkIsLeftAsItIs() throws Exception {
        String text = "head\nother\n~other\ntail\n";
        File file = write(text);
        // The only chunk here is ~other, so neither method finds ~tabs and both must leave the
        // text as it was.
        FSUtils.replaceChunkWithString("~tabs", "new", file);
        assertEquals(text, read(file));
        FSUtils.replaceChunkOfSmallFile("~tabs", "new", file);
        assertEquals(text, read(file));
    }
}
