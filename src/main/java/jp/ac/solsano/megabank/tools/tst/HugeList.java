/*
 * Long-indexed list with get, set, append, size and iteration.
 */
package jp.ac.solsano.megabank.tools.tst;

public interface HugeList<T> extends Iterable<T> {

	public T get(long pos);

	public void set(long pos, T value);

	public void add(T value);

	public long size();

}
