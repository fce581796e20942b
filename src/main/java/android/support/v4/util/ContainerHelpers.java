package android.support.v4.util;

/**
 * Helpers shared by {@link SimpleArrayMap}: the empty arrays of an empty map and the search over
 * its hashes.
 */
class ContainerHelpers {

    /**
     * All empty maps share these arrays. Their length of 0 makes the first put grow.
     */
    static final int[] EMPTY_INTS = new int[0];

    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Binary search over the first size hashes. Returns the index of hash, or, when it is absent,
     * the complement of the index where it would be inserted.
     */
    static int binarySearch(int[] hashes, int size, int hash) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift halves the sum correctly even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = hashes[mid];
            if (midVal < hash) {
                lo = mid + 1;
            } else if (midVal > hash) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // lo is where hash would go. ~lo is negative even when lo is 0, since ~0 is -1.
        return ~lo;
    }
}
