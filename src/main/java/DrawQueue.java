// A growable int array. data holds the values, size is the number in use.
public final class DrawQueue {
	/**
	 * Starts with room for 16 values and only ever grows.
	 */
	public int[] data = new int[16];
	public int size;

	private void grow(int n) {
		if (size + n > data.length) {
			// Grows to at least double. Example: 16 slots full and insert(20, 16) needs 36, which
			// is more than 32, so the new array holds 36.
			int[] a = new int[Math.max(data.length * 2, size + n)];
			System.arraycopy(data, 0, a, 0, size);
			data = a;
		}
	}

	public void add(int v) {
		grow(1);
		data[size++] = v;
	}

	// Opens n zeroed slots at index at.
	public void insert(int n, int at) {
		grow(n);
		// Shifts the tail right before zeroing the gap; at must lie in 0..size.
		System.arraycopy(data, at, data, at + n, size - at);
		for (int i = at; i < at + n; i++) {
			data[i] = 0;
		}
		size += n;
	}

	// Deletes n values at index at.
	public void remove(int n, int at) {
		// There is no bounds check here: at + n must not exceed size.
		System.arraycopy(data, at + n, data, at, size - at - n);
		size -= n;
	}

	// Appends n zero slots.
	public void reserve(int n) {
		insert(n, size);
	}

	public void clear() {
		size = 0;
	}

	public int indexOf(int v) {
		for (int i = 0; i < size; i++) {
			if (data[i] == v) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int v) {
		return indexOf(v) >= 0;
	}

	// Appends v if it is absent; true if it was added.
	public boolean addUnique(int v) {
		if (contains(v)) {
			return false;
		}
		add(v);
		return true;
	}

	/**
	 * Only the first occurrence of v is removed.
	 */
	public void removeValue(int v) {
		int i = indexOf(v);
		if (i >= 0) {
			remove(1, i);
		}
	}
}
