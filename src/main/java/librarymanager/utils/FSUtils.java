package librarymanager.utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FSUtils {

    static final Logger logger = Logger.getLogger(FSUtils.class.getName());
    /**
     * The decoder is used only for its charset, which is the platform default.
     */
    private static CharsetDecoder decoder = Charset.defaultCharset().newDecoder();

    public static Object[] readChunkByTemplatedString(String chunkName, FileChannel fc, boolean returnStringBuilder) throws IOException, Exception {
        return readChunkByTemplatedString(chunkName, fc, returnStringBuilder, decoder);
    }
    /**
     * Reads file chunk. The starting chunk line contains the chunk name with
     * its first ~ removed, the ending chunk line contains the full chunk name
     * (sample: chunk name ~tabs, starting chunk: tabs, ending chunk: ~tabs).
     *
     * @param chunkName - chunk name, must contain ~
     * @param fc - FileChannel opened
     * @param returnStringBuilder - wheter to return data
     * @param dc - Charset decoder whose charset is used for the returned data
     * @return 3 elements Object array, first Long(starting chunk position),
     * second Long(ending chunk position) third String (data inside chunk)
     * @throws IOException
     * @throws Exception
     */
    public static Object[] readChunkByTemplatedString(String chunkName, FileChannel fc, boolean returnStringBuilder, CharsetDecoder dc) throws IOException, Exception {
        // replaceFirst takes a regex, but ~ has no special meaning there, so the first tilde is
        // removed literally. A name without ~ is rejected because both markers would be equal.
        String startingChunk = chunkName.replaceFirst("~", "");
        String endingChunk = chunkName;
        if (startingChunk.equals(chunkName)) {
            throw new Exception("Incorrenct chunk definition!");
        }
        ByteBuffer buff = ByteBuffer.allocate(4096);
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        long currentLinePos = fc.position();
        // Positions are absolute channel offsets, because counting starts at fc.position(); -1
        // means not found.
        long startChunkPosition = -1, lastLinePosition = -1, endChunkPosition = -1;
        boolean firstCarriageIgnored = false;
        while (endChunkPosition == -1 && fc.read(buff) >= 0) {
            buff.flip();
            while (buff.hasRemaining()) {
                byte bt = buff.get();
                char c = (char) bt;
                // Each \r and each \n ends a line on its own, so a \r\n pair yields an empty line
                // between them. A last line with no terminator is never checked.
                if (c == '\n' || c == '\r') {
                    // checks line at the end
                    boolean lineWithStartingChunk = lineBuffer.toString().indexOf(startingChunk) != -1;
                    boolean lineWithEndingChunk = lineBuffer.toString().indexOf(endingChunk) != -1;
                    if (lineWithStartingChunk && startChunkPosition == -1) {
                        startChunkPosition = currentLinePos;
                    }
                    if (startChunkPosition != -1 && lineWithEndingChunk) {
                        endChunkPosition = lastLinePosition;
                        break;
                    }
                    if (!lineWithStartingChunk && returnStringBuilder && startChunkPosition != -1 && endChunkPosition == -1) {
                        // this lines builds chunk string if requested wher beetwen chunk definitions
                        if (firstCarriageIgnored) {
                            chunk.write(c);
                        }
                        firstCarriageIgnored = true;
                        lineBuffer.writeTo(chunk);
                    }
                    lineBuffer = new ByteArrayOutputStream();
                    // The next line's first byte stays unknown until a byte that is not a line
                    // break arrives, so an empty line keeps -1.
                    lastLinePosition = -1;
                } else {
                    lineBuffer.write(bt);
                    if (lastLinePosition < 0) {
                        lastLinePosition = currentLinePos;
                    }
                }
                currentLinePos++;
            }
            buff.compact();
        }
        return new Object[]{startChunkPosition, endChunkPosition, chunk.toString(dc.charset().name())};
    }
    public static void replaceChunkWithString(String chunkName, String  string, File file)throws IOException, Exception{
        replaceChunkWithString(chunkName,string,file,decoder);
    }
    /**
     * Replaces the chunk in file by text provided. String must not contain
     * \n\cr on the begining or at the end.
     *
     * @param chunkName
     * @param string
     * @param file
     * @throws IOException
     * @throws Exception
     */
    public static void replaceChunkWithString(String chunkName, String  string, File file, CharsetDecoder dc) throws IOException, Exception {
        FileChannel fc = null;
        // An empty replacement becomes a single line break; anything else is framed by line breaks
        // so the chunk markers stay on lines of their own.
        if ("".equals(string)) {
            string = string + "\n";
        } else {
            string = "\n" + string + "\n";
        }
        try {
            Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
            fc = FileChannel.open(path, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.READ));
            Object[] offsets = readChunkByTemplatedString(chunkName, fc, false,dc);
            replaceWithStringByOffsets((long) offsets[0], (long) offsets[1], string, fc);
        } catch (Exception ex) {
            System.err.println(ex);
            logger.log(Level.INFO,"",ex);
            throw ex;
        } finally {
            try {
                fc.close();
            } catch (Exception ex3) {
            }
        }
    }
    public static void replaceWithStringByOffsets(long startChunkPosition, long endChunkPosition, String  string,FileChannel fc) throws IOException{
        // The string is encoded with the platform default charset, not the decoder's charset.
        replaceWithStringByOffsets(startChunkPosition, endChunkPosition,string.getBytes(), fc);
    }
    /**
     * Replaces the bytes from startChunkPosition up to, but not including, endChunkPosition with
     * the given bytes and shifts the rest of the file to follow them. Returns without change when
     * the end is -1 or not after the start.
     */
    public static void replaceWithStringByOffsets(long startChunkPosition, long endChunkPosition, byte[] bytes,FileChannel fc) throws IOException{
        if (endChunkPosition == -1 || startChunkPosition >= endChunkPosition) {
            return;
        }
        int stringLen = bytes.length;
        // The frame holds at least 16384 bytes and the whole replacement, so the file never grows
        // by more than a frame and the tail is read before it is overwritten.
        int frame = Math.max(0x4000, stringLen);
        ByteBuffer headBuffer = ByteBuffer.allocate(frame);
        ByteBuffer buffer = ByteBuffer.allocate(frame);
        long writingPoint = startChunkPosition;
        long oldSize = fc.size();
        // Example: a 100-byte file with the range 10..20 and 5 new bytes gives 100 - 10 + 5 = 95
        // bytes.
        long newSize = oldSize - (endChunkPosition - startChunkPosition) + stringLen;
        // move to end chunk position, replace string starting writingPoint
        // and update one-by-one the file to achieve new size (maybe smaller)
        fc.position(endChunkPosition);
        // read the data following the chunk before it gets overwritten
        fc.read(headBuffer);
        buffer.put(bytes);
        buffer.flip();
        fc.position(writingPoint);
        fc.write(buffer);
        writingPoint = fc.position();
        buffer.clear();
        // reusing frame-sized buffers
        long readingStart = endChunkPosition + frame;
        fc.position(readingStart);
        while (fc.read(buffer) > 0) {
            // Stops once a read reaches the old end of file, so bytes this method has already
            // written past the old size are not read back as tail data.
            if (oldSize > fc.position()) {
                readingStart = fc.position();
                headBuffer.flip();
                // write unpushed data
                fc.position(writingPoint);
                fc.write(headBuffer);
                writingPoint = fc.position();
                // push the next data, clear buffer for further reading
                fc.position(readingStart);
                headBuffer.clear();
                fc.read(headBuffer);
                readingStart = fc.position();
                // write pushed (current) data
                fc.position(writingPoint);
                buffer.flip();
                fc.write(buffer);
                writingPoint = fc.position();
                // clear to read next and move to next reading
                buffer.clear();
                fc.position(readingStart);
            } else {
                break;
            }
        }
        headBuffer.flip();
        buffer.flip();
        fc.position(writingPoint);
        fc.write(headBuffer);
        fc.write(buffer);
        // set new size
        fc.truncate(newSize);
    }

    public static void replaceChunkOfSmallFile(String chunkName, String string, File file) throws IOException, Exception {
        replaceChunkOfSmallFile(chunkName, string, file,decoder);
    }
    /**
     * Replaces the chunk in file by text provided. String must not contain
     * \n\cr
     *
     * @param chunkName
     * @param string
     * @param file
     * @throws IOException
     * @throws Exception
     */
    public static void replaceChunkOfSmallFile(String chunkName, String string, File file, CharsetDecoder dc) throws IOException, Exception {
        BufferedWriter bw = null;
        String startingChunk = chunkName.replaceFirst("~", "");
        String endingChunk = chunkName;
        if (startingChunk.equals(chunkName)) {
            throw new Exception("Incorrenct chunk definition!");
        }
        try {
            Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
            List<String> lines = Files.readAllLines(path, dc.charset());
            boolean started = false, ended = false, wrote = false;
            // The file is truncated before any line is written, which is why all lines are read
            // into memory first.
            bw = Files.newBufferedWriter(path, dc.charset(), StandardOpenOption.TRUNCATE_EXISTING);
            for (String line : lines) {
                // Lines between the markers are dropped; the starting marker line is kept and
                // followed by string, and the ending marker line is kept. Without a starting
                // marker the file is rewritten unchanged except that line breaks become the
                // platform separator.
                if (!started && line.contains(startingChunk)) {
                    started = true;
                } else if (!ended && line.contains(endingChunk)) {
                    ended = true;
                }
                if (started && !ended) {
                    // writing
                    if (!wrote) {
                        bw.write(line);
                        bw.newLine();
                        bw.write(string);
                        bw.newLine();
                        wrote = true;
                    }
                } else {
                    bw.write(line);
                    bw.newLine();
                }
            }
            // close here, so a write error reaches the caller and not the quiet close below
            bw.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "", ex);
            throw ex;
        } finally {
            try {
                bw.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Overwrites the file with the lines, each ended by the platform line separator; errors are
     * logged and thrown.
     */
    public static void replaceFile(List<String> lines, File file, CharsetDecoder dc) throws IOException, Exception {
        BufferedWriter bw = null;
        try {
            Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
            bw = Files.newBufferedWriter(path, dc.charset(), StandardOpenOption.TRUNCATE_EXISTING);
            for (String line : lines) {
                bw.write(line);
                bw.newLine();
            }
            bw.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "", ex);
            throw ex;
        } finally {
            try {
                bw.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void replaceStringInFileLines(String match, String string, File file) throws IOException, Exception{
        replaceStringInFileLines(match, string, file,decoder);
    }
    
    public static void replaceStringInLines(String match, String  string,  List<String> lines) throws IOException, Exception {
        int i = 0;
            for (String line : lines) {
                if (line.contains(match)) {
                    line = line.replace(match, string);
                    lines.set(i, line);
                }
                i++;
            }
    }
    /**
     * Returns a new list and leaves lines unmodified. With once, markers after the first ending
     * marker are ignored and the remaining lines are copied as they are.
     */
    public static List<String>  replaceChunkInLines(String chunkName, String  string,  List<String> lines,boolean once) throws Exception {
        String startingChunk = chunkName.replaceFirst("~", "");
        String endingChunk = chunkName;
        if (startingChunk.equals(chunkName)) {
            throw new Exception("Incorrenct chunk definition!");
        }
        List<String> newLines = new ArrayList<String>();
        boolean started = false, ended = false, wrote = false,ignore=false;
            for (String line : lines) {
                if(!ignore){
                    if (!started && line.contains(startingChunk)) {
                        started = true;
                    }
                    if (!ended && line.contains(endingChunk)) {
                        ended = true;
                        if(once)ignore=true;
                    }
                }
                if (started && !ended) {
                    // writing
                    if (!wrote) {
                        wrote=true;
                        newLines.add(line);
                        // With a null or empty string only the starting marker line is kept before
                        // the ending one.
                        if (string!=null && !string.equals(""))
                        newLines.add(string);
                    }
                } else {
                    // A line holding the ending marker also holds the starting marker, so when no
                    // chunk is open it is itself replaced by string, which may add a null or empty
                    // entry; a line closing an open chunk is kept.
                    if (started && ended) {
                        // writing
                        if (!wrote) {
                            wrote=true;
                            newLines.add(string);
                        } else {
                            newLines.add(line);
                        }
                        wrote = false;
                        ended=false;
                        started=false;
                    } else {
                        newLines.add(line);
                    }
                }
            }
        return newLines;
    }
    
    public static void replaceStringInFileLines(String match, String  string,  File file, CharsetDecoder dc) throws IOException, Exception {
        BufferedWriter bw = null;
        try {
            Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
            List<String> lines = Files.readAllLines(path, dc.charset());
            bw = Files.newBufferedWriter(path, dc.charset(), StandardOpenOption.TRUNCATE_EXISTING);
            for (String line : lines) {
                if (line.contains(match)) {
                    line = line.replace(match, string);
                }
                bw.write(line);
                bw.newLine();
            }
            bw.close();
        } catch (Exception ex) {
            System.err.println(ex);
            throw ex;
        } finally {
            try {
                bw.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Find positions of bytes in file
     *
     * @param chunk - bytes searched
     * @param fc - FileChannel
     * @param firstOnly - tells whether to return after the first occurence
     * or to collect all occurences
     * @return List<long[]> offsets
     * @throws java.io.IOException
     * @throws java.lang.Exception
     */
    public static List<long[]> findStringOffsets(byte[] chunk, FileChannel fc, boolean firstOnly) throws IOException, Exception {
        // The buffer holds at least 4096 bytes, or twice the pattern length if that is larger.
        int allocSize = Math.max(0x1000, 2 * chunk.length);
        ByteBuffer buff = ByteBuffer.allocate(allocSize);
        List<long[]> positions = new ArrayList<long[]>();
        long startChunkPosition = -1;
        int currentMatch = 0;
        long currentPosition = fc.position();
        if (chunk.length > 0) {
            while (fc.read(buff) >= 0) {
                buff.flip();
                while (buff.hasRemaining()) {
                    byte bt = buff.get();
                    if (bt == chunk[currentMatch]) {
                        if (currentMatch == 0) {
                            startChunkPosition = currentPosition;
                        }
                        if (currentMatch == chunk.length - 1) {
                            // Each hit is {first byte, one past last byte} in absolute channel
                            // offsets. An empty pattern gives an empty list.
                            positions.add(new long[]{startChunkPosition, currentPosition + 1});
                            if (firstOnly) {
                                // The channel has read ahead, so its position is past the match
                                // rather than at it.
                                return positions;
                            }
                            startChunkPosition = -1;
                            currentMatch = 0;
                        } else {
                            currentMatch++;
                        }
                    } else {
                        // go on from the byte after the one where a failed partial match began
                        buff.position(buff.position() - currentMatch);
                        currentPosition -= currentMatch;
                        currentMatch = 0;
                    }
                    currentPosition++;
                }
                // keep a partial match in the buffer, so it is read again after the next read
                buff.position(buff.position() - currentMatch);
                currentPosition -= currentMatch;
                currentMatch = 0;
                buff.compact();
            }
        }
        return positions;
    }

    public static void replaceStringInFile(String string, String with, File file, boolean single) throws IOException, Exception {
        Path path = Paths.get(file.getAbsolutePath());
        FileChannel fc
                = FileChannel.open(path, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.READ));
        try {
            // Both strings are encoded with the platform default charset.
            List<long[]> offsets = findStringOffsets(string.getBytes(), fc, true);
            fc.position(0);
            while (offsets.size() > 0) {
                long[] offset = offsets.get(0);
                replaceWithStringByOffsets(offset[0], offset[1], with, fc);
                if (single) {
                    return;
                }
                // continue right after the inserted replacement
                fc.position(offset[0] + with.getBytes().length);
                 offsets = findStringOffsets(string.getBytes(), fc, true);
            }
        } finally {
            fc.close();
        }
    }
}
