/*
 * Stand-in for HugeCollections' vanilla.java.collections.HugeArrayBuilder (no package registry
 * serves HugeCollections): only the members this project calls. Each slot is a
 * java.lang.reflect.Proxy bean of the element interface, made on first access; its setters
 * store into the slot and its getters read from it.
 */
package vanilla.java.collections;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import vanilla.java.collections.api.HugeArrayList;
import vanilla.java.collections.api.HugeIterator;

/**
 * Used as an anonymous subclass, <code>new HugeArrayBuilder&lt;T&gt;(){{ ... }}</code>, so that
 * the element interface T can be read from the generic superclass.
 */
public abstract class HugeArrayBuilder<T> {

	protected long capacity = 0;

	protected int allocationSize = 64 * 1024;

	protected HugeArrayBuilder() {
	}

	@SuppressWarnings("unchecked")
	public HugeArrayList<T> create() {
		Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		HugeArrayListImpl<T> list = new HugeArrayListImpl<T>(type, allocationSize);
		list.ensureCapacity(capacity);
		return list;
	}

	static class HugeArrayListImpl<E> extends AbstractList<E> implements HugeArrayList<E> {
		private final Class<E> type;
		private final int allocationSize;
		/** blocks of allocationSize slots, each allocated when first used */
		private final List<Object[]> blocks = new ArrayList<Object[]>();
		private long size = 0;

		HugeArrayListImpl(Class<E> type, int allocationSize) {
			this.type = type;
			this.allocationSize = allocationSize;
		}

		public void setSize(long size) {
			ensureCapacity(size);
			this.size = size;
		}

		public void ensureCapacity(long capacity) {
			while ((long) blocks.size() * allocationSize < capacity) {
				blocks.add(null);
			}
		}

		public int size() {
			return (int) Math.min(size, Integer.MAX_VALUE);
		}

		public E get(int index) {
			return get((long) index);
		}

		@SuppressWarnings("unchecked")
		public E get(long index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException("index " + index + ", size " + size);
			}
			int block = (int) (index / allocationSize);
			int offset = (int) (index % allocationSize);
			Object[] slots = blocks.get(block);
			if (slots == null) {
				slots = new Object[allocationSize];
				blocks.set(block, slots);
			}
			if (slots[offset] == null) {
				slots[offset] = Proxy.newProxyInstance(type.getClassLoader(),
						new Class<?>[] { type }, new Bean());
			}
			return (E) slots[offset];
		}

		public HugeIterator<E> iterator() {
			return new HugeIterator<E>() {
				private long next = 0;

				public boolean hasNext() {
					return next < size;
				}

				public E next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					return get(next++);
				}
			};
		}
	}

	/** The properties of one slot: setX(v) stores v, getX() returns it. */
	static class Bean implements InvocationHandler {
		private final Map<String, Object> values = new HashMap<String, Object>();

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.startsWith("set") && args != null && args.length == 1) {
				values.put(name.substring(3), args[0]);
				return null;
			}
			Object value = values.get(name.substring(3));
			Class<?> returnType = method.getReturnType();
			if (value == null && returnType.isPrimitive()) {
				return Array.get(Array.newInstance(returnType, 1), 0);
			}
			return value;
		}
	}
}
