/*
 * Checks which ElapsedTimeInterval bucket ElapsedTimeInterval.of picks for an elapsed value, with
 * the default intervals and with the server-comparison intervals.
 */
package com.veldevel.ocp.perf.sql.internal.enums;

import static com.veldevel.ocp.perf.sql.internal.enums.ElapsedTimeInterval.*;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ElapsedTimeIntervalTest {

    @Test
    void levelsOpenAtStartClosedAtEnd() {
        // 1.0 falls in LEVEL_1 and 1.5 in LEVEL_2, so a level includes its upper bound; zero and
        // negative values fall to OTHER.
        assertThat(of(1.0)).isEqualTo(LEVEL_1);
        assertThat(of(1.5)).isEqualTo(LEVEL_2);
        assertThat(of(50)).isEqualTo(LEVEL_5);
        assertThat(of(0)).isEqualTo(OTHER);
        assertThat(of(-1)).isEqualTo(OTHER);
        assertThat(of(50, intervalsOfServerComparison())).isEqualTo(LEVEL_2_OF_SERVER_COMPARISON);
        assertThat(of(0, intervalsOfServerComparison())).isEqualTo(OTHER);
    }
}
