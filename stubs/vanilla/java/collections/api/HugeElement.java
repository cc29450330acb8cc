/*
 * Stand-in for HugeCollections' vanilla.java.collections.api.HugeElement (no package registry
 * serves HugeCollections): only the members this project implements.
 */
package vanilla.java.collections.api;

public interface HugeElement<T> {

	HugeElementType hugeElementType();

	void copyOf(T t);

	void index(long n);

	long index();

	long longHashCode();
}
