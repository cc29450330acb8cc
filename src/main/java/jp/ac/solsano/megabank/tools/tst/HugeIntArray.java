/*
 * Stores a fixed count of ints in a file by memory-mapping it in 256 MiB chunks, each set to
 * little-endian, and turns an element index into a chunk and a byte offset on every get or set.
 * The length is fixed at construction, taken from the file size divided by 4 unless given. get and
 * set work only until close empties the chunk list.
 */
package jp.ac.solsano.megabank.tools.tst;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class HugeIntArray implements Closeable {

	/**
	 * A multiple of 4, so no int spans two chunks and every offset inside a chunk fits in an int.
	 */
	private static final long MAPPING_SIZE = 256L * 1024 * 1024;
	private final RandomAccessFile raf;
	private final long size;
	private final List<ByteBuffer> mappings = new ArrayList<ByteBuffer>();
	private final boolean writeFlag;

	public HugeIntArray(final String filename) throws IOException {
		this(filename, true);
	}

	public HugeIntArray(final String filename, final boolean writeFlag) throws IOException {
		this(filename, Files.size(Paths.get(filename)) / 4L, writeFlag);
	}

	public HugeIntArray(final String filename, final long length, final boolean writeFlag) throws IOException {
		this.writeFlag = writeFlag;
		raf = new RandomAccessFile(filename, writeFlag ? "rw" : "r");
		try {
			this.size = length;
			final long size = 4L * length;
			for (long offset = 0; offset < size; offset += MAPPING_SIZE) {
				long chunkSize = Math.min(size - offset, MAPPING_SIZE);
				final MappedByteBuffer buffer = raf.getChannel().map(
						writeFlag ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, offset, chunkSize);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				mappings.add(buffer);
			}
		} catch (IOException e) {
			// Closes the file when a mapping fails, so a failed constructor leaves no open handle
			// before rethrowing.
			raf.close();
			throw e;
		}
	}

	public long length() {
		return size;
	}

	public int get(final long pos) {
		final long p = pos * 4;
		// Example: pos 70,000,000 gives byte 280,000,000, which is chunk 1 at offset 11,564,544.
		final int mapN = (int) (p / MAPPING_SIZE);
		final int offN = (int) (p % MAPPING_SIZE);
		return mappings.get(mapN).getInt(offN);
	}

	public void set(final long pos, final int value) {
		final long p = pos * 4;
		final int mapN = (int) (p / MAPPING_SIZE);
		final int offN = (int) (p % MAPPING_SIZE);
		mappings.get(mapN).putInt(offN, value);
	}

	@Override
	public void close() throws IOException {
		mappings.clear();
		raf.close();
	}

}
