/*
 * Creates an empty ArrayList with its element type inferred from the call site.
 */
package com.dravitro.smartalarm.util;

import java.util.ArrayList;

public final class ListFactory {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
