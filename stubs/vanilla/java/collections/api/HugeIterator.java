/*
 * Stand-in for HugeCollections' vanilla.java.collections.api.HugeIterator (no package registry
 * serves HugeCollections).
 */
package vanilla.java.collections.api;

import java.util.Iterator;

public interface HugeIterator<E> extends Iterator<E> {
}
