package com.dravitro.backend.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    /**
     * A new list with the items the predicate accepts, in their order.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public interface Predicate<T> {
        boolean apply(T item);
    }
}
