/*
 * Holds shared empty arrays and two binary searches over the first size elements of an ascending
 * int or long array. Each returns a matching index, which may be any of several duplicates, or
 * ~insertionPoint when the key is absent, so a negative result encodes where the key belongs.
 */
package arrays;

import java.util.Objects;

public abstract class ArrayHelpers {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    public static final int binarySearchInt(int size, int key, int[] array) {
        Objects.requireNonNull(array, "array");
        int low = 0;
        int high = size - 1;

        while(low <= high) {
            // The sum is shifted unsigned, so an int overflow of low + high still gives the right
            // midpoint.
            int mid = low + high >>> 1;
            int mid_val = array[mid];
            if (mid_val < key) {
                low = mid + 1;
            } else {
                if (mid_val <= key) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        // Searching 5 in {1, 3, 7} ends with low at 2 and returns -3.
        return ~low;
    }

    public static final int binarySearchLong(long[] array, int size, long key) {
        Objects.requireNonNull(array, "array");
        int low = 0;
        int high = size - 1;

        while(low <= high) {
            int mid = low + high >>> 1;
            long mid_val = array[mid];
            if (mid_val < key) {
                low = mid + 1;
            } else {
                if (mid_val <= key) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        return ~low;
    }
}
