/*
 * Splits a time range into equal buckets and folds timed items into them, keeping one accumulated
 * value per bucket. of builds the buckets, compute assigns each item to a single bucket through
 * the accumulator, and map reads the buckets back in time order. Buckets start at null, so the
 * accumulator must accept null.
 */
package com.veldevel.ocp.perf.sql.internal.model;

import com.veldevel.ocp.common.time.Interval;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

public class IntervalList<E> {

    @RequiredArgsConstructor
    private static final class Wrapper<E> {
        private final Interval interval;

        /**
         * A bucket owns an item it equals or includes, or one more than half of which it overlaps;
         * on an exact half, the bucket holding the item's end wins. For bucket [0,5] and item
         * [3,7], the overlap is 2 of 4, a tie, and 7 lies outside, so the bucket does not own it.
         */
        private boolean isOwn(Interval anotherInterval) {
            if (interval.isBefore(anotherInterval) || interval.isAfter(anotherInterval)) {
                return false;
            } else if (interval.equals(anotherInterval) || interval.includes(anotherInterval)) {
                return true;
            } else if (interval.isOverlapped(anotherInterval)) {
                Duration overlaps = interval.overlap(anotherInterval).duration();
                Duration remainder = anotherInterval.duration().minus(overlaps);
                return overlaps.compareTo(remainder) > 0 || (overlaps.equals(remainder) && interval
                        .includes(anotherInterval.end));
            }
            return false;
        }

        private boolean isOverlapped(Interval anotherInterval) {
            return interval.isOverlapped(anotherInterval);
        }

        private E e;
    }

    private final List<Wrapper<E>> data = new ArrayList<>();

    private void add(Interval interval) {
        data.add(new Wrapper<>(interval));
    }

    public static <T> IntervalList<T> of(Class<T> type, Interval interval, Duration granularity) {
        IntervalList<T> intervalList = new IntervalList<>();
        Instant start = interval.start;
        Instant end = start.plus(granularity);
        // The loop runs while start is at or before the range end, so a 10-minute range at
        // 5-minute granularity gives [0,5], [5,10] and [10,15]. At least one bucket always exists.
        do {
            intervalList.add(Interval.of(start, end));
            start = end;
            end = start.plus(granularity);
        } while (start.compareTo(interval.end) <= 0);
        return intervalList;
    }

    public final <T> void compute(List<T> list, Function<T, Interval> getInterval, BiFunction<E, T, E> accumulator) {
        // Sorts the caller's list in place by item end, so the list must be modifiable.
        list.sort(Comparator.comparing(a -> getInterval.apply(a).end));
        for (T t : list) {
            Iterator<Wrapper<E>> iterator = data.iterator();
            Wrapper<E> currentWrapper;
            // Each item is rescanned from the first bucket; this call relies on of having made at
            // least one bucket.
            Wrapper<E> nextWrapper = iterator.next();
            Interval anotherInterval = getInterval.apply(t);
            while (true) {
                if (nextWrapper.isOwn(anotherInterval)) {
                    nextWrapper.e = accumulator.apply(nextWrapper.e, t);
                    break;
                }
                if (iterator.hasNext()) {
                    currentWrapper = nextWrapper;
                    nextWrapper = iterator.next();
                    // A bucket that overlaps an item but does not own it passes the item to the
                    // next bucket, so [3,7] goes from [0,5] to [5,10].
                    if (currentWrapper.isOverlapped(anotherInterval)) {
                        nextWrapper.e = accumulator.apply(nextWrapper.e, t);
                        break;
                    }
                } else {
                    // no bucket owns the item: it goes to the last one
                    nextWrapper.e = accumulator.apply(nextWrapper.e, t);
                    break;
                }
            }

        }
    }

    public final <T> List<T> map(BiFunction<E, Interval, T> mapper) {
        // Gives one result per bucket in time order, and buckets that received nothing pass null
        // to the mapper.
        return data.stream().map(it -> mapper.apply(it.e, it.interval)).collect(Collectors.toList());
    }

}
