/*
 * Long-indexed list that spreads elements over 1024 Vectors, with element pos kept in Vector pos %
 * 1024 at index pos / 1024. Appends arrive in index order, which keeps each Vector's size equal to
 * the next index it receives. set replaces existing elements, and the iterator walks indices 0 to
 * size.
 */
package jp.ac.solsano.megabank.tools.tst;

import com.carrotsearch.hppc.ArraySizingStrategy;
import com.carrotsearch.hppc.BoundedProportionalArraySizingStrategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class HugeListImpl<T> implements HugeList<T> {

	private final static int DIV = 1024;

	private long size;

	List<Vector<T>> contents;

	private static int MIN_GROW = 0x80;

	private static final int MAX_GROW = 0x80000;

	private static final float MAX_GROW_RATIO = 1.1f;

	private static final ArraySizingStrategy ARRAY_RESIZER = new BoundedProportionalArraySizingStrategy(MIN_GROW,
			MAX_GROW, MAX_GROW_RATIO);

	public HugeListImpl() {
		size = 0;
		contents = new ArrayList<Vector<T>>();
		for (int i = 0; i < DIV; i++) {
			contents.add(new Vector<T>(MIN_GROW, MIN_GROW));
		}
	}

	public T get(long pos) {
		// Example: pos 2050 maps to Vector 2, index 2.
		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);

		return contents.get(cres).get(cpos);
	}

	public void set(long pos, T value) {

		int cres = (int) (pos % DIV);
		int cpos = (int) ((pos - cres) / DIV);

		Vector<T> list = contents.get(cres);

		// A pos equal to size appends, a pos below size replaces, and a larger pos is ignored
		// without error.
		if (pos == size) {
			// capacity check
			if (list.capacity() == cpos) {
				// When the Vector is full, the HPPC resizer computes a target capacity from the
				// current capacity and count, and ensureCapacity grows the Vector to at least
				// that.
				int growBy = ARRAY_RESIZER.grow(list.capacity(), list.size(), MIN_GROW);
				list.ensureCapacity(growBy);
			}
			list.add(value);
			size++;
		} else if (pos < size) {
			list.set(cpos, value);
		}
	}

	public void add(T value) {
		set(size, value);
	}

	public long size() {
		return size;
	}

	@Override
	public Iterator<T> iterator() {
		return new Itr();
	}

	private class Itr implements Iterator<T> {

		long cursor = 0;
		long lastRet = -1;

		@Override
		public boolean hasNext() {
			return cursor != size();
		}

		@Override
		public T next() {
			try {
				final long i = cursor;
				T next = get(i);
				lastRet = i;
				cursor = i + 1;
				return next;
			} catch (IndexOutOfBoundsException e) {
				// An index past the end surfaces as an IndexOutOfBoundsException from the Vector
				// and is reported as the end of iteration.
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
