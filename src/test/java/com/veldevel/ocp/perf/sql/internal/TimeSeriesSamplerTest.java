/*
 * Checks which points a 60-second sampler keeps from sorted timestamps in seconds, which the
 * sampler converts to microseconds.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeSeriesSamplerTest {

    @Test
    void keepsFirstThenGapsFromLastKeptThenLast() {
        TimeSeriesSampler<Long> sampler =
                TimeSeriesSampler.createUsGranularitySampler(Duration.ofSeconds(60), s -> s * 1_000_000);
        assertThat(sampler.sample(List.of(0L, 20L, 70L, 100L))).containsExactly(0L, 70L, 100L);
        // 80 is kept although it is only 40 after 40, because the gap is counted from the last
        // kept point, 0. 100 stays as the last point.
        assertThat(sampler.sample(List.of(0L, 40L, 80L, 100L))).containsExactly(0L, 80L, 100L);
        assertThat(sampler.sample(List.of())).isEmpty();
    }
}
