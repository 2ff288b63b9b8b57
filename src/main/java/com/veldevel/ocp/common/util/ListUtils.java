package com.veldevel.ocp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Deals the items round-robin into n groups; groups get no item when there are fewer items
     * than groups.
     */
    public static <T> List<List<T>> split(List<T> list, int n) {
        List<List<T>> groups = new ArrayList<>();
        // n must be positive when the list has items; otherwise i % n throws. Example: a,b,c,d,e
        // into 2 groups gives [a,c,e] and [b,d].
        for (int i = 0; i < n; i++) {
            groups.add(new ArrayList<>());
        }
        for (int i = 0; i < list.size(); i++) {
            groups.get(i % n).add(list.get(i));
        }
        return groups;
    }
}
