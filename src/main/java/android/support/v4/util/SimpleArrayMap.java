package android.support.v4.util;

import java.util.Map;

/**
 * <p>
 * A map that keeps the hash codes of its keys in one array and its keys and
 * values, interleaved, in a second array. Small arrays are recycled through a
 * shared cache.
 * <p>
 *
 * @param <K>
 *            the type of keys to be stored.
 * @param <V>
 *            the type of values referenced by the keys.
 */
public class SimpleArrayMap<K, V> {

    /**
     * Cache of key/value arrays for 4 slots; each cached array holds the next
     * cached array at [0] and its hash array at [1].
     */
    static Object[] mBaseCache;

    /**
     * The number of arrays in {@link #mBaseCache}.
     */
    static int mBaseCacheSize;

    /**
     * Cache of key/value arrays for 8 slots; each cached array holds the next
     * cached array at [0] and its hash array at [1].
     */
    static Object[] mTwiceBaseCache;

    /**
     * The number of arrays in {@link #mTwiceBaseCache}.
     */
    static int mTwiceBaseCacheSize;

    // f[index] == hash code of the key at g[index << 1]
    int[] f;

    // g[index << 1] == key, g[(index << 1) + 1] == value
    Object[] g;

    /**
     * Number of entries in use. Only the first h hashes and the first 2*h key/value slots hold
     * data. Lookups assume entries with equal hashes sit next to each other.
     */
    int h;

    /**
     * An empty map holds only the shared empty arrays, so creating one allocates nothing.
     */
    public SimpleArrayMap() {
        f = ContainerHelpers.EMPTY_INTS;
        g = ContainerHelpers.EMPTY_OBJECTS;
        h = 0;
    }

    /**
     * Finds the null key, which is stored with hash 0. Returns its index, or, when it is absent,
     * the complement of the slot just after the run of zero hashes, which is where put inserts it.
     */
    private int indexOfNull() {
        final int s = h;
        // -1 equals ~0, so put treats an empty map as insert at index 0.
        if (s == 0) {
            return -1;
        }
        int index = ContainerHelpers.binarySearch(f, s, 0);
        if (index < 0 || g[index << 1] == null) {
            return index;
        }

        // The search can land anywhere inside a run of equal hashes, so this scans forward and
        // then backward.
        int end;
        // Equal hashes are contiguous, so each scan stops at the first different hash.
        for (end = index + 1; end < s && f[end] == 0; end++) {
            if (g[end << 1] == null) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && f[i] == 0; i--) {
            if (g[i << 1] == null) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Same as the null-key lookup, but it compares with equals, so key must be non-null. Returns
     * -1 on an empty map.
     */
    private int indexOf(Object key, int hash) {
        final int s = h;
        // -1 equals ~0, so put reads an empty map as insert at index 0.
        if (s == 0) {
            return -1;
        }
        int index = ContainerHelpers.binarySearch(f, s, hash);
        // The first probe either matches, or misses with the insertion point already encoded.
        if (index < 0 || key.equals(g[index << 1])) {
            return index;
        }

        // Example: hashes {3, 5, 5, 5, 9}, the search lands on 2 and no key matches. end stops at
        // 4 and the result is ~4 = -5.
        int end;
        // The returned ~end puts a new key after its run of equal hashes, which keeps the run
        // together.
        for (end = index + 1; end < s && f[end] == hash; end++) {
            if (key.equals(g[end << 1])) {
                return end;
            }
        }
        for (int i = index - 1; i >= 0 && f[i] == hash; i--) {
            if (key.equals(g[i << 1])) {
                return i;
            }
        }
        return ~end;
    }

    /**
     * Puts the given arrays into the cache for their size, if there is room.
     */
    static void freeArrays(final int[] hashes, final Object[] keyValues, final int size) {
        // Only arrays of exactly 4 or 8 hashes are kept, and at most 10 of each. Other sizes are
        // left to the garbage collector.
        if (hashes.length == 8) {
            // All instances share this lock and the caches and counts, which are only touched
            // while it is held.
            synchronized (CacheLock.class) {
                if (mTwiceBaseCacheSize < 10) {
                    keyValues[0] = mTwiceBaseCache;
                    // The hash array rides in slot 1 so allocArrays can hand both arrays back as a
                    // pair.
                    keyValues[1] = hashes;
                    // Slots 0 and 1 are reused for the link and the hash array. The rest are
                    // nulled so a cached array holds no keys or values. Only the first size
                    // entries can be non-null.
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        keyValues[i] = null;
                    }
                    // The cache is a singly linked list through slot 0, with this array as the new
                    // head.
                    mTwiceBaseCache = keyValues;
                    mTwiceBaseCacheSize++;
                }
            }
        } else if (hashes.length == 4) {
            synchronized (CacheLock.class) {
                if (mBaseCacheSize < 10) {
                    keyValues[0] = mBaseCache;
                    keyValues[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        keyValues[i] = null;
                    }
                    mBaseCache = keyValues;
                    mBaseCacheSize++;
                }
            }
        }
    }

    /**
     * Index of the key, or a negative value when it is absent. Null keys are allowed.
     */
    public final int indexOfKey(final Object key) {
        // A null key has no hashCode, so it goes through the hash-0 search.
        return key == null ? indexOfNull() : indexOf(key, key.hashCode());
    }

    /**
     * Sets the value at the given index
     * 
     * @param index
     *            index at which the value needs to be set
     * @param value
     *            will replace the value for this index
     * @return the previous value at this index
     */
    public final Object setValueAt(int index, final Object value) {
        // The value slot of entry i is 2i+1, so index 3 maps to slot 7.
        index = (index << 1) + 1;
        // index must be below size(). Slots past that belong to no entry.
        final Object obj = g[index];
        g[index] = value;
        return obj;
    }

    /**
     * Replaces f and g with arrays for size entries, taken from the cache when size is 4 or 8. It
     * does not copy entries or change h.
     */
    final void allocArrays(final int size) {
        // Only sizes 4 and 8 can come from the caches. A miss or any other size falls through to
        // new arrays.
        if (size == 8) {
            synchronized (CacheLock.class) {
                if (mTwiceBaseCache != null) {
                    final Object[] array = mTwiceBaseCache;
                    g = array;
                    // Pops the head. Its slot 0 links to the next cached array.
                    mTwiceBaseCache = (Object[]) array[0];
                    f = (int[]) array[1];
                    // Clears the link and hash slots so the reused array starts empty.
                    array[1] = array[0] = null;
                    mTwiceBaseCacheSize--;
                    return;
                }
            }
        } else if (size == 4) {
            synchronized (CacheLock.class) {
                if (mBaseCache != null) {
                    final Object[] array = mBaseCache;
                    g = array;
                    mBaseCache = (Object[]) array[0];
                    f = (int[]) array[1];
                    array[1] = array[0] = null;
                    mBaseCacheSize--;
                    return;
                }
            }
        }

        // Two slots per entry, so 5 entries take 10 key/value slots.
        f = new int[size];
        g = new Object[size * 2];
    }

    /**
     * Index of the first entry whose value equals the given one, or -1. Slot i maps to index i >>
     * 1, so slot 5 is index 2.
     */
    final int indexOfValue(final Object value) {
        // The search is linear over value slots 1, 3, 5 and so on, below 2*h.
        final int N = h * 2;
        Object[] keyValues = this.g;
        if (value == null) {
            for (int i = 1; i < N; i += 2) {
                if (keyValues[i] == null) {
                    return i >> 1;
                }
            }
        } else {
            for (int i = 1; i < N; i += 2) {
                if (value.equals(keyValues[i])) {
                    return i >> 1;
                }
            }
        }
        return -1;
    }

    /**
     * Gives the key at the given position
     * 
     * @param index
     *            the position from which the Key object required.
     * @return the key at the position
     */
    public final Object keyAt(final int index) {
        // index must be below size().
        return g[index << 1];
    }

    /**
     * Gives the value at the given position
     * 
     * @param index
     *            the position from which the Value object required.
     * @return the value at the position
     */
    public final Object valueAt(final int index) {
        // index must be below size().
        return g[(index << 1) + 1];
    }

    /**
     * Removes all items from this map.
     */
    public void clear() {
        // The arrays go back to the cache before the fields are reset.
        if (h != 0) {
            freeArrays(f, g, h);
            f = ContainerHelpers.EMPTY_INTS;
            g = ContainerHelpers.EMPTY_OBJECTS;
            h = 0;
        }
    }

    /**
     * Returns true if the map contains the specified key.
     * 
     * @param key
     *            The key to look for.
     * @return true if the key is contained in the map.
     */
    public boolean containsKey(final Object key) {
        return indexOfKey(key) >= 0;
    }

    /**
     * Return true if the map contains 1 or more keys that match the specified value.
     * 
     * @param value
     *            The value to match to a key.
     * @return true if there is at least one key/value pair with the value.
     */
    public boolean containsValue(final Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Removes the key and value at the given index.
     * 
     * @param index
     *            index from which the entry is to be removed
     * @return the value which got removed.
     */
    public final Object removeAt(int index) {
        // The value is read first because the arrays below may be replaced or cleared.
        final Object obj = g[(index << 1) + 1];
        if (h <= 1) {
            // Now empty.
            freeArrays(f, g, h);
            f = ContainerHelpers.EMPTY_INTS;
            g = ContainerHelpers.EMPTY_OBJECTS;
            h = 0;
        } else {
            int n = f.length;
            // Example: capacity 24 holding 7 entries shrinks to 8 slots. Capacity 30 holding 9
            // entries shrinks to 13.
            if (n > 8 && h < n / 3) {
                // Shrunk enough to reduce the size of the arrays, but not below 8.
                int n2 = h > 8 ? h + (h >> 1) : 8;
                // allocArrays replaces f and g, so the old arrays are kept here for the copy.
                final int[] ohashes = f;
                final Object[] okeyValues = g;
                allocArrays(n2);
                // h drops here. Entries before and after the removed index are then copied into
                // the new arrays.
                if (--h > 0) {
                    // The entries before index keep their positions.
                    if (index > 0) {
                        System.arraycopy(ohashes, 0, f, 0, index);
                        System.arraycopy(okeyValues, 0, g, 0, index << 1);
                    }
                    // The entries after index move one left. h is already the new size here.
                    if (index < h) {
                        System.arraycopy(ohashes, index + 1, f, index, h - index);
                        System.arraycopy(okeyValues, (index + 1) << 1, g, index << 1, (h - index) << 1);
                    }
                }
            } else {
                // In place: the tail moves one entry left and the capacity stays the same.
                n = h - 1;
                h = n;
                if (index < n) {
                    System.arraycopy(f, index + 1, f, index, n - index);
                    System.arraycopy(g, (index + 1) << 1, g, index << 1, (n - index) << 1);
                    // Clears the freed last slot so it keeps no stale reference.
                    g[n << 1] = null;
                    g[(n << 1) + 1] = null;
                } else {
                    // Removing the last entry only needs its two slots cleared.
                    g[index << 1] = null;
                    g[(index << 1) + 1] = null;
                }
            }
        }
        return obj;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Anything that is not a java.util.Map compares unequal, unless it is this object.
        if (obj instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) obj;
            // With equal sizes, finding every entry of this map in the other is enough for
            // equality.
            if (size() != map.size()) {
                return false;
            }

            // Lookups on the other map may throw for keys it rejects, and that counts as unequal.
            try {
                for (int i = 0; i < h; i++) {
                    Object key = keyAt(i);
                    Object mine = valueAt(i);
                    Object theirs = map.get(key);
                    // A null value matches only if the other map really has the key, not merely
                    // returns null for it.
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (final NullPointerException ignored) {
                return false;
            } catch (final ClassCastException ignored) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null. containsKey tells these
     * apart.
     */
    public V get(final Object key) {
        int index;
        return ((index = indexOfKey(key)) >= 0) ? (V) g[(index << 1) + 1] : null;
    }

    @Override
    public int hashCode() {
        int[] hashes = this.f;
        Object[] keyValues = this.g;
        int result = 0;
        // Sums key hash XOR value hash, with 0 for a null value, which follows the java.util.Map
        // rule so equal maps hash alike.
        for (int i = 0, v = 1, s = h; i < s; i++, v += 2) {
            Object value = keyValues[v];
            // f already holds each key's hash, with 0 for the null key, so keys are not hashed
            // again.
            result += hashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    /**
     * This method tells if the map is empty or not.
     * 
     * @return a boolean, True if the map is empty otherwise false.
     */
    public boolean isEmpty() {
        return h <= 0;
    }

    /**
     * Adds a key and value to the map, replacing the value of an existing key.
     * 
     * @param key
     *            the key to store
     * @param value
     *            the value for the key
     * @return the previous value for the key, or null if there was none.
     */
    public V put(final K key, final V value) {
        int hash;
        int index;
        if (key == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOf(key, hash);
        }
        // For an existing key only the value changes. The size and the arrays stay the same.
        if (index >= 0) {
            index = (index << 1) + 1;
            final V old = (V) g[index];
            g[index] = value;
            return old;
        }

        // Turns the complement back into the insertion index.
        index = ~index;
        // When the map is full, it grows before the tail is shifted.
        if (h >= f.length) {
            // Growth goes to 4 below 4 entries, to 8 below 8, otherwise to 1.5 times. Example: 12
            // entries grow to 18.
            int n = h >= 8 ? (h + (h >> 1)) : (h >= 4 ? 8 : 4);
            final int[] ohashes = f;
            final Object[] okeyValues = g;
            allocArrays(n);
            if (f.length > 0) {
                System.arraycopy(ohashes, 0, f, 0, ohashes.length);
                System.arraycopy(okeyValues, 0, g, 0, okeyValues.length);
            }
            // The old arrays are recycled only after copying, since caching overwrites slots 0 and
            // 1 and nulls the rest.
            freeArrays(ohashes, okeyValues, h);
        }

        if (index < h) {
            // Shifts the tail one entry right to open the slot. System.arraycopy handles the
            // overlap.
            System.arraycopy(f, index, f, index + 1, h - index);
            System.arraycopy(g, index << 1, g, (index + 1) << 1, (h - index) << 1);
        }
        // Writing the hash at index keeps f sorted for the binary search.
        f[index] = hash;
        g[index << 1] = key;
        g[(index << 1) + 1] = value;
        // h rises only after the whole entry is written.
        h++;
        return null;
    }

    public V remove(final Object key) {
        int index;
        // A missing key returns null and changes nothing.
        return ((index = indexOfKey(key)) >= 0) ? (V) removeAt(index) : null;
    }

    /**
     * Gives the number of items in the map.
     * 
     * @return the number of items in this map.
     */
    public int size() {
        return h;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "{}"; //$NON-NLS-1$
        }

        // Initial capacity guesses 28 characters per entry.
        StringBuilder buffer = new StringBuilder(h * 28);
        buffer.append('{');
        for (int i = 0; i < h; i++) {
            if (i > 0) {
                buffer.append(", "); //$NON-NLS-1$
            }
            Object key = keyAt(i);
            // A map that contains itself prints "(this Map)" instead of recursing forever.
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)"); //$NON-NLS-1$
            }
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)"); //$NON-NLS-1$
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
