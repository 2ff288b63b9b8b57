/*
 * Checks how IntervalList splits a ten-minute span into five-minute buckets and gives each placed
 * interval to exactly one bucket, counting the items that land in each.
 */
package com.veldevel.ocp.perf.sql.internal.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.time.Interval;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IntervalListTest {

    private static Interval i(long fromMinute, long toMinute) {
        // Minutes after the epoch, converted to an Interval.
        return Interval.of(Instant.EPOCH.plusSeconds(60 * fromMinute), Instant.EPOCH.plusSeconds(60 * toMinute));
    }

    private static IntervalList<Integer> place(Interval... items) {
        // The merge function counts: null becomes 1, and otherwise the existing count grows by
        // one.
        IntervalList<Integer> list = IntervalList.of(Integer.class, i(0, 10), Duration.ofMinutes(5));
        list.compute(new ArrayList<>(List.of(items)), it -> it, (e, it) -> e == null ? 1 : e + 1);
        return list;
    }

    @Test
    void tenMinutesByFiveGiveThreeBucketsEachItemInOne() {
        // The third item, 12–20, lies past the span end, yet a third bucket 10–15 appears and
        // takes it.
        IntervalList<Integer> list = place(i(1, 2), i(4, 6), i(12, 20));
        assertThat(list.map((e, it) -> it)).containsExactly(i(0, 5), i(5, 10), i(10, 15));
        assertThat(list.map((e, it) -> e)).containsExactly(1, 1, 1);
    }

    @Test
    void ownershipByMajorityTiesToTheBucketHoldingTheEnd() {
        // 2–6 overlaps the first bucket for 3 minutes and the second for 1, so the first bucket
        // owns it. 3–7 ties at 2 and 2 and goes to the bucket holding its end, as does 4–9 with
        // its 1 and 4.
        assertThat(place(i(2, 6)).map((e, it) -> e)).containsExactly(1, null, null);
        assertThat(place(i(3, 7)).map((e, it) -> e)).containsExactly(null, 1, null);
        assertThat(place(i(4, 9)).map((e, it) -> e)).containsExactly(null, 1, null);
        // a point on a bucket boundary is contained by the bucket it ends
        assertThat(place(i(5, 5)).map((e, it) -> e)).containsExactly(1, null, null);
        // owned by no bucket: the last one
        assertThat(place(i(-3, -2)).map((e, it) -> e)).containsExactly(null, null, 1);
    }
}
