import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import librarymanager.utils.FSUtils;

/**
 * Replaces a chunk of a file with a text, then prints the chunk read back.
 * Usage: java -cp target/classes examples/ReplaceChunk.java FILE CHUNK_NAME TEXT
 */
public class ReplaceChunk {

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        FSUtils.replaceChunkWithString(args[1], args[2], file);
        try (FileChannel fc = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            Object[] chunk = FSUtils.readChunkByTemplatedString(args[1], fc, true);
            System.out.println("chunk " + args[1] + ": start " + chunk[0] + ", end " + chunk[1]);
            System.out.println(chunk[2]);
        }
    }
}
