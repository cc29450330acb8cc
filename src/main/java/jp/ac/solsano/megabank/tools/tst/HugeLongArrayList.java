/*
 * Growable list of primitive longs indexed by long, spread over 1024 HPPC LongArrayLists so that
 * element pos lives in list pos % 1024 at index pos / 1024. Elements are appended in index order,
 * which keeps each stripe's count equal to the next index it receives. dump writes every value in
 * order as a big-endian 8-byte long. undump clears the list and appends a file's longs in that
 * same order, so the two round-trip.
 */
package jp.ac.solsano.megabank.tools.tst;

import com.carrotsearch.hppc.ArraySizingStrategy;
import com.carrotsearch.hppc.BoundedProportionalArraySizingStrategy;
import com.carrotsearch.hppc.LongArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class HugeLongArrayList {

	private final static int DIV = 1024;

	private long size;

	List<LongArrayList> contents;

	private static int MIN_GROW = 0x80;

	private static final int MAX_GROW = 0x80000;

	private static final float MAX_GROW_RATIO = 1.1f;

	private static final ArraySizingStrategy ARRAY_RESIZER = new BoundedProportionalArraySizingStrategy(MIN_GROW,
			MAX_GROW, MAX_GROW_RATIO);

	public HugeLongArrayList() {
		size = 0;
		contents = new ArrayList<LongArrayList>();
		for (int i = 0; i < DIV; i++) {
			contents.add(new LongArrayList(MIN_GROW, ARRAY_RESIZER));
		}
	}

	public long get(long pos) {
		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);

		return contents.get(cres).get(cpos);
	}

	public void set(long pos, long value) {

		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);
		LongArrayList list = contents.get(cres);

		// A pos equal to size appends to its stripe, a pos below size replaces, and a larger pos
		// is ignored.
		if (pos == size) {
			list.add(value);

			size++;
		} else if (pos < size) {
			list.set(cpos, value);
		}
	}

	public void add(long value) {
		set(size, value);
	}

	public void clear() {
		size = 0;
		for (int i = 0; i < DIV; i++) {
			contents.get(i).clear();
		}
	}

	public static void main(String args[]) {
		HugeLongArrayList list = new HugeLongArrayList();

		for (long l = 0; l < 3000000; l++) {
			list.add(l);
			if (l % 1000000 == 0) {
				System.out.println(l + " added");
			}
		}

		long l = 5431;

		long ll = list.get(l);

		System.out.println(ll + " should equal " + l);
	}

	public long size() {
		return size;
	}

	/**
	 * Counts allocated slots (buffer lengths), not bytes, across all stripes, so the result is at
	 * least size.
	 */
	public long getAllocatedSize() {
		long result = 0;
		for (LongArrayList list : contents) {
			result += list.buffer.length;
		}
		return result;
	}

	/**
	 * 現在の内容をファイルに出力する
	 * 
	 * @param indexFilename
	 * @throws IOException
	 */
	public void dumpDirect(String indexFilename) throws IOException {
		dump(indexFilename);
	}

	/**
	 * 現在の内容をファイルに出力する
	 * 
	 * @param indexFilename
	 * @throws IOException
	 */
	public void dump(String indexFilename) throws IOException {

		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(indexFilename));
		WritableByteChannel channel = Channels.newChannel(outputStream);

		// One 8 KiB batch holds 1024 longs; the LongBuffer view writes into it without moving
		// buf's position, so each write runs from byte 0 up to buf's limit.
		ByteBuffer buf = ByteBuffer.allocate(8 * 1024);
		long[] numbers = new long[1024]; // allocate in advance

		LongBuffer longBuf = buf.asLongBuffer();
		for (long i = 0; i < size; i++) {
			int numberCount = (int) (i % 1024);

			numbers[numberCount] = get(i);

			if (numberCount == 1023) {
				longBuf.put(numbers);

				channel.write(buf);
				longBuf.clear();
				buf.clear();
			}
			else if (i == size - 1) { // write the last set of numbers
				// Example: size 1500 writes 1024 longs at i = 1023, then 476 longs (3,808 bytes)
				// here at i = 1499; an empty list writes an empty file.
				longBuf.put(numbers, 0, numberCount + 1);
				buf.limit((numberCount + 1) * 8);

				channel.write(buf);
				longBuf.clear();
				buf.clear();
			}
		}

		// Closing flushes the buffered stream; without it the last bytes may never reach the file.
		outputStream.close();
	}

	public void undump(String indexFilename) throws IOException {
		long startTime = System.nanoTime();
		long endTime = startTime;
		clear();

		InputStream inputStream = new BufferedInputStream(new FileInputStream(indexFilename));
		ReadableByteChannel inChannel = Channels.newChannel(inputStream);

		ByteBuffer buf = ByteBuffer.allocate(8 * 1024); // allocate in advance

		int nRead = 0;
		while ((nRead = inChannel.read(buf)) != -1) {
			// The bytes of each read are decoded as nRead / 8 big-endian longs.
			long[] numbers = new long[nRead / 8];

			((ByteBuffer) buf.flip()).asLongBuffer().get(numbers);

			for (long num : numbers) {
				add(num);
			}
			buf.clear();

			// With full 8 KiB reads of 1024 longs each, size lands on a multiple of 1,000,000 only
			// every 16,000,000 longs (1024 × 15625).
			if (size % 1000000 == 0) {
				System.gc();
				endTime = System.nanoTime();
				System.err.println("Execution time: " + ((endTime - startTime) * 0.000000001) + " [sec]");
				System.err.println("Read numbers:\t" + size);
				printMemory();
			}
		}
		inputStream.close();
	}

	/**
	 * Prints heap totals in megabytes to stderr; the value labelled available memory is maxMemory.
	 */
	private void printMemory() {
		DecimalFormat f1 = new DecimalFormat("#,###MB");

		final long MEGABYTE = 1024L * 1024L;

		long free = Runtime.getRuntime().freeMemory() / MEGABYTE;
		long total = Runtime.getRuntime().totalMemory() / MEGABYTE;
		long max = Runtime.getRuntime().maxMemory() / MEGABYTE;
		long used = total - free;

		String info = "total memory =" + f1.format(total) + "\tused memory =" + f1.format(used)
				+ "\tavailable memory =" + f1.format(max);
		System.err.println(info);
	}
}
