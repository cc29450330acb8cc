/*
 * Stand-in for HugeCollections' vanilla.java.collections.api.HugeArrayList (no package registry
 * serves HugeCollections): only the members this project calls.
 */
package vanilla.java.collections.api;

import java.util.List;

/** A list of live element beans addressed by long index. */
public interface HugeArrayList<E> extends List<E> {

	void setSize(long size);

	E get(long index);

	void ensureCapacity(long capacity);

	HugeIterator<E> iterator();
}
