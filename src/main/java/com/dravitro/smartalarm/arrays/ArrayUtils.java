package com.dravitro.smartalarm.arrays;

/**
 * Utility methods to append or find the first empty element of a buffered state
 * array.
 */
@Deprecated()
public final class ArrayUtils {

    /**
     * Insert given item to state array to the first empty element.
     * 
     * @param ts array in which the first empty element for the given item will be appended.
     * @param th item to insert in the array.
     */
    public static <T> void append(T[] ts, T th) {
	// Throws ArrayIndexOutOfBoundsException when no slot is null, because the index is then
	// ts.length.
	int i = firstEmptyIndex(ts);
	ts[i] = th;
    }

    /**
     * Returns whether given array has no empty elements.
     * 
     * @param ts the array to verify has no empty elements.
     * @return true if the array is completely initialized.
     */
    public static <T> boolean isFull(T[] ts) {
	// An empty array counts as full.
	boolean b = true;
	for (T t : ts) {
	    if (t == null) {
		b = false;
		break;
	    }
	}
	return b;
    }

    /**
     * Returns ts.length when no element is null.
     */
    public static <T> int firstEmptyIndex(T[] ts) {
	int ret = 0;
	for (int e = ts.length; ret < e; ret++) {
	    if (ts[ret] == null) {
		break;
	    }
	}
	return ret;
    }
}
