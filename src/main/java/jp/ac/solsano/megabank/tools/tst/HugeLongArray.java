/*
 * Stores a fixed count of longs in a file, memory-mapped in 512 MiB little-endian chunks, and each
 * get or set turns the index into a chunk and a byte offset. The length is set at construction
 * from the file size divided by unit unless it is given. The raw file stays reachable through
 * getRaf.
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

public class HugeLongArray implements Closeable {

	private static final long MAPPING_SIZE = 512L * 1024 * 1024;
	private final RandomAccessFile raf;
	private final long size;
	private final List<ByteBuffer> mappings = new ArrayList<ByteBuffer>();
	private final boolean writeFlag;
	/**
	 * Bytes per element; because it is static, every instance reads the same value on each access.
	 */
	static long unit = 8L;

	public HugeLongArray(final String filename) throws IOException {
		this(filename, true);
	}
	public RandomAccessFile getRaf(){
		return this.raf;
	}

	public HugeLongArray(final String filename, final boolean writeFlag) throws IOException {
		this(filename, Files.size(Paths.get(filename)) / unit, writeFlag);
	}

	public HugeLongArray(final String filename, final long length, final boolean writeFlag) throws IOException {
		this.writeFlag = writeFlag;
		raf = new RandomAccessFile(filename, writeFlag ? "rw" : "r");
		try {
			this.size = length;

			final long size = unit * length;
			for (long offset = 0; offset < size; offset += MAPPING_SIZE) {
				long chunkSize = Math.min(size - offset, MAPPING_SIZE);
				final MappedByteBuffer buffer = raf.getChannel().map(
						writeFlag ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, offset, chunkSize);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				mappings.add(buffer);
			}
		} catch (IOException e) {
			raf.close();
			throw e;
		}
	}

	/**
	 * Resizes the file to size × unit bytes without remapping, so length() and the mapped chunks
	 * stay as they were built; an IOException is printed and swallowed.
	 */
	public void setLength(long size) {
		try {
			raf.setLength(size * unit);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long length() {
		return size;
	}

	public long get(final long pos) {
		final long p = pos * unit;
		// Example: pos 70,000,000 gives byte 560,000,000, which is chunk 1 at offset 23,129,088.
		final int mapN = (int) (p / MAPPING_SIZE);
		final int offN = (int) (p % MAPPING_SIZE);
		return mappings.get(mapN).getLong(offN);
	}

	public void set(final long pos, final long value) {
		final long p = pos * unit;
		final int mapN = (int) (p / MAPPING_SIZE);
		final int offN = (int) (p % MAPPING_SIZE);
		mappings.get(mapN).putLong(offN, value);
	}

	@Override
	public void close() throws IOException {
		// Only drops the buffer references; a get or set after this fails on the empty list.
		mappings.clear();
		raf.close();
	}

}
