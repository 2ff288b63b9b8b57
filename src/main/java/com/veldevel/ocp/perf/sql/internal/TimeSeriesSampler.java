/*
 * Picks a subsequence of a list: the first element accepted by onFirst, then each later element
 * that onSubsequent accepts when paired with the last kept element. The final element is also kept
 * if onLast accepts it, even when onSubsequent rejects it. sample drives the walk through
 * findFirst and findNext, which only read the list, and returns an empty list when nothing
 * matches.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.TimeUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.apache.commons.lang3.Validate;

public final class TimeSeriesSampler<E> {

    private final Predicate<E> onFirst;
    private final Predicate<E> onLast;
    private final BiPredicate<E, E> onSubsequent;

    public TimeSeriesSampler(BiPredicate<E, E> onSubsequent) {
        this(it -> true, it -> true, onSubsequent);
    }

    public TimeSeriesSampler(Predicate<E> onFirst, Predicate<E> onLast,
            BiPredicate<E, E> onSubsequent) {
        Validate.notNull(onFirst);
        Validate.notNull(onLast);
        Validate.notNull(onSubsequent);
        this.onFirst = onFirst;
        this.onLast = onLast;
        this.onSubsequent = onSubsequent;
    }

    private int findFirst(List<E> data) {
        for (int i = 0; i < data.size(); i++) {
            E e = data.get(i);
            if (onFirst.test(e)) {
                return i;
            }
        }
        return -1;
    }

    private int findNext(List<E> data, int from) {
        // Candidates are compared with the element at from, the last kept one, not with their
        // direct predecessor; with a threshold of 60 and values 0, 30, 70, 100, 130, the kept
        // values are 0, 70 and 130.
        for (int i = from + 1; i < data.size(); i++) {
            if (onSubsequent.test(data.get(from), data.get(i))) {
                return i;
            }
            if (i == data.size() - 1 && onLast.test(data.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public final List<E> sample(List<E> data) {
        List<E> hits = new ArrayList<>();
        for (int i = findFirst(data); i != -1; i = findNext(data, i)) {
            hits.add(data.get(i));
        }
        return hits;
    }

    public static <E> TimeSeriesSampler<E> createUsGranularitySampler(Duration granularity,
            ToLongFunction<E> getUs) {
        Validate.notNull(granularity, "TimeSeriesSampler require granularity non-null");
        // Zero or negative durations are rejected with IllegalArgumentException; the default first
        // and last predicates accept anything, so the first and last elements of any non-empty
        // list are kept.
        Validate.isTrue(!granularity.isZero() && !granularity.isNegative(),
                "TimeSeriesSampler require duration positive: %s", granularity);
        return new TimeSeriesSampler<>((a, b) -> (getUs.applyAsLong(b) - getUs.applyAsLong(a)) >= TimeUtils.toUs(granularity));
    }
}
