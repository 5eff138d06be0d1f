/*
 * Array-backed list of objects whose live elements occupy elements[0..size), with spare slots
 * beyond size. Every mutating method calls ensureMutable from GuardedList first and increments
 * modCount afterwards. Both add methods grow the array by the same rule when it is full.
 * mutableCopy builds a new list, flagged mutable, over a copy of the array with a chosen capacity.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public final class MutableObjectList extends GuardedList implements RandomAccess {

	public static final Object[] EMPTY_ELEMENTS = new Object[0];

	/**
	 * Shared empty instance, built with mutable false, unlike the copies mutableCopy returns.
	 */
	public static final MutableObjectList EMPTY_LIST = new MutableObjectList(EMPTY_ELEMENTS, 0, false);

	public Object[] elements;
	public int size;

	public MutableObjectList(Object[] elements, int size, boolean mutable) {
		super(mutable);
		this.elements = elements;
		this.size = size;
	}

	@Override
	public final ProtoFieldList mutableCopy(int newSize) {
		// newSize is the new capacity and must be at least size. With size 3, newSize 10 copies
		// the three elements into a 10-slot array, while newSize 2 goes to
		// TaskDispatcher.throwIllegalArgument instead.
		if (newSize >= size) {
			// A zero capacity reuses the shared empty array; this happens only when size is also
			// zero.
			Object[] newElements = newSize == 0
					? EMPTY_ELEMENTS
					: Arrays.copyOf(elements, newSize);
			return new MutableObjectList(newElements, size, true);
		} else {
			TaskDispatcher.throwIllegalArgument();
			return null;
		}
	}

	@Override
	public final void add(int index, Object element) {
		ensureMutable();
		// index may equal size, which appends at the end.
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException(StringFormat.concat(index, size, "Index:", ", Size:"));
		} else {
			int newSize = index + 1;
			Object[] elements = this.elements;
			// With spare capacity, the tail [index, size) shifts right by one in place. Otherwise
			// the head and tail are copied into a larger array with a one-slot gap at index.
			if (size < elements.length) {
				System.arraycopy(elements, index, elements, newSize, size - index);
			} else {
				// Growth is 1.5 times plus one, with a floor of 10: a 4-slot array becomes max(7,
				// 10) = 10 slots and a 20-slot array becomes 31.
				int capacity = elements.length * 3 / 2 + 1;
				Object[] newElements = new Object[Math.max(capacity, 10)];
				System.arraycopy(this.elements, 0, newElements, 0, index);
				System.arraycopy(this.elements, index, newElements, newSize, size - index);
				this.elements = newElements;
			}

			this.elements[index] = element;
			this.size++;
			this.modCount++;
		}
	}

	@Override
	public final boolean add(Object element) {
		ensureMutable();
		int currentSize = size;
		Object[] elements = this.elements;
		int capacity = elements.length;
		if (currentSize == capacity) {
			Object[] newElements = Arrays.copyOf(this.elements, Math.max(capacity * 3 / 2 + 1, 10));
			this.elements = newElements;
			elements = newElements;
		}

		elements[size++] = element;
		modCount++;
		return true;
	}

	public final void checkIndex(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(StringFormat.concat(index, size, "Index:", ", Size:"));
		}
	}

	@Override
	public final boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof List)) {
			return false;
		}
		// Lists without RandomAccess use the inherited comparison, which avoids repeated get(i) on
		// them.
		if (!(other instanceof RandomAccess)) {
			return super.equals(other);
		}
		List list = (List) other;
		int size = this.size;
		if (size != list.size()) {
			return false;
		}
		// Two MutableObjectLists compare their arrays directly. Here and in hashCode, equals or
		// hashCode is called on each element, so a null element throws.
		if (other instanceof MutableObjectList) {
			MutableObjectList objList = (MutableObjectList) other;
			for (int i = 0; i < size; i++) {
				if (!elements[i].equals(objList.elements[i])) {
					return false;
				}
			}
			return true;
		} else {
			for (int i = 0; i < size; i++) {
				if (!elements[i].equals(list.get(i))) {
					return false;
				}
			}
			return true;
		}
	}

	@Override
	public final Object get(int index) {
		checkIndex(index);
		return elements[index];
	}

	@Override
	public final int hashCode() {
		int result = 1;
		int size = this.size;
		for (int i = 0; i < size; i++) {
			// Same 31-based formula as List.hashCode. For element hashes 2 and 5: 1*31+2 = 33,
			// then 33*31+5 = 1028.
			result = result * 31 + elements[i].hashCode();
		}
		return result;
	}

	@Override
	public final int size() {
		return size;
	}

	@Override
	public final Object remove(int index) {
		ensureMutable();
		checkIndex(index);
		Object[] elements = this.elements;
		Object element = elements[index];
		// Removing the last element needs no shift; otherwise the elements after index move left
		// by one.
		if (index < size - 1) {
			System.arraycopy(elements, index + 1, elements, index, (size - index) - 1);
		}
		size--;
		modCount++;
		return element;
	}

	@Override
	public final Object set(int index, Object element) {
		ensureMutable();
		checkIndex(index);
		Object[] elements = this.elements;
		Object oldElement = elements[index];
		elements[index] = element;
		// set also increments modCount, even though size is unchanged.
		modCount++;
		return oldElement;
	}
}
