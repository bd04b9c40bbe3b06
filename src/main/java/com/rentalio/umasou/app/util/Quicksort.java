/*
 * Sorts a copy of a list with an in-place quicksort over index ranges. The public sort makes the
 * copy, the private sort narrows [low, high], and partition moves a middle pivot to its final
 * index.
 */
package com.rentalio.umasou.app.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Quicksort of a list into a new list; the given list is left as it is.
 */
public class Quicksort {

    public static <T> List<T> sort(List<T> list, Comparator<? super T> comparator) {
        List<T> result = new ArrayList<T>();
        if (list != null) {
            result.addAll(list);
        }
        // For an empty or null list, high is -1, so the range is empty and nothing runs.
        sort(result, comparator, 0, result.size() - 1);
        return result;
    }

    private static <T> void sort(List<T> list, Comparator<? super T> comparator, int low, int high) {
        while (low < high) {
            int p = partition(list, comparator, low, high);
            // Recurse into the smaller side, loop over the larger one.
            if (p - low < high - p) {
                sort(list, comparator, low, p - 1);
                low = p + 1;
            } else {
                sort(list, comparator, p + 1, high);
                high = p - 1;
            }
        }
    }

    private static <T> int partition(List<T> list, Comparator<? super T> comparator, int low, int high) {
        // The middle element is moved to high and used as the pivot. Smaller elements are gathered
        // from low upward, then the pivot is swapped to store. For example, [3,1,2] becomes
        // [3,2,1] with pivot 1; nothing is smaller, so store stays 0 and the result is [1,2,3]
        // with p = 0.
        int middle = low + (high - low) / 2;
        swap(list, middle, high);
        T pivot = list.get(high);
        int store = low;
        for (int i = low; i < high; i++) {
            if (comparator.compare(list.get(i), pivot) < 0) {
                swap(list, i, store);
                store++;
            }
        }
        swap(list, store, high);
        return store;
    }

    private static <T> void swap(List<T> list, int i, int j) {
        if (i != j) {
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }
}
