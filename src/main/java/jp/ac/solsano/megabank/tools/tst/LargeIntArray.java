/*
 * Stores a fixed count of ints in a file, memory-mapped in 256 MiB chunks, and maps each index to
 * a chunk and a byte offset on get and set. No byte order is set, so values use the buffer
 * default, big-endian. A file written through HugeIntArray's little-endian chunks therefore reads
 * back here with its bytes swapped.
 */
package jp.ac.solsano.megabank.tools.tst;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LargeIntArray implements Closeable {
    /**
     * A multiple of 4, so no int crosses a chunk boundary.
     */
    private static final int MAPPING_SIZE = 256 * 1024 * 1024;
    private final RandomAccessFile raf;
    private final long size;
    private final List<ByteBuffer> mappings = new ArrayList<>();
    private final boolean writeFlag;

    public LargeIntArray(String filename) throws IOException {
        this(filename, true);
    }

    public LargeIntArray(String filename, boolean writeFlag) throws IOException {
        this(filename, Files.size(Paths.get(filename)) / 4, writeFlag);
    }

    public LargeIntArray(String filename, long length, boolean writeFlag) throws IOException {
        this.writeFlag = writeFlag;
        this.raf = new RandomAccessFile(filename, writeFlag ? "rw" : "r");
        try {
            this.size = length;

            // length is a long, so 4 * length is computed in long and sizes past 2 GiB do not
            // wrap.
            long size = 4 * length;
            for (long offset = 0; offset < size; offset += MAPPING_SIZE) {
                long chunkSize = Math.min(size - offset, MAPPING_SIZE);
                MappedByteBuffer buffer = this.raf.getChannel().map(writeFlag ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, offset, chunkSize);
                this.mappings.add(buffer);
            }
        } catch (IOException e) {
            this.raf.close();
            throw e;
        }
    }

    public long length() {
        return this.size;
    }

    public int get(long pos) {
        long p = pos * 4;
        // Example: pos 100,000,000 gives byte 400,000,000, which is chunk 1 at offset 131,564,544.
        int mapN = (int)(p / MAPPING_SIZE);
        int offN = (int)(p % MAPPING_SIZE);
        return this.mappings.get(mapN).getInt(offN);
    }

    public void set(long pos, int value) {
        long p = pos * 4;
        int mapN = (int)(p / MAPPING_SIZE);
        int offN = (int)(p % MAPPING_SIZE);
        this.mappings.get(mapN).putInt(offN, value);
    }

    @Override
    public void close() throws IOException {
        // Only drops the buffer references; a get or set afterwards fails on the empty list.
        this.mappings.clear();
        this.raf.close();
    }
}
