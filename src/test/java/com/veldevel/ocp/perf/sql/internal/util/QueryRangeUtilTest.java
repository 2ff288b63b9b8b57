/*
 * Integration tests of QueryRangeUtil. They split a query interval across stat levels 0, 1 and 2
 * using the per-server roll-up progress stored in stat_server_progress, and they check the limits
 * on a range's length and age. Progress rows are keyed by each level's stat table name, and only
 * servers in the SqlStatDataContext count. All times are minute offsets from the current UTC
 * midnight.
 */
package com.veldevel.ocp.perf.sql.internal.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.constants.StatTableName;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class QueryRangeUtilTest {

    /**
     * Midnight UTC of the run day; at() and iv() are minute offsets from it.
     */
    private static final Instant TODAY = TimeUtils.atUtcStartOfDay(Instant.now());

    @Autowired
    private QueryRangeUtil queryRangeUtil;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clean() {
        jdbcTemplate.update("delete from stat_server_progress where ob_cluster_id = 11000");
    }

    /**
     * Stores, for one server, the time in microseconds that the given level has been rolled up to.
     */
    private void progress(int level, long obServerId, Instant reached) {
        jdbcTemplate.update("insert into stat_server_progress (progress_key, ob_cluster_id, cluster_name, ob_server_id,"
                + " progress) values (?, 11000, 'j11', ?, ?)", StatTableName.sqlStatTable(level), obServerId,
                TimeUtils.toUs(reached));
    }

    /**
     * A context with the given number of servers, numbered from 11000 upward.
     */
    private static SqlStatDataContext context(int servers) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("j11");
        cluster.setObClusterId(11000L);
        return new SqlStatDataContext(cluster, new ObTenantEntity(), LongStream.range(11000, 11000 + servers)
                .mapToObj(id -> {
                    ObServerEntity server = new ObServerEntity();
                    server.setObServerId(id);
                    return server;
                }).toList());
    }

    private static Instant at(long minutes) {
        return TODAY.plus(Duration.ofMinutes(minutes));
    }

    private static Interval iv(long fromMinute, long toMinute) {
        return Interval.of(at(fromMinute), at(toMinute));
    }

    /**
     * Every server has rolled level 1 up to level1 and level 2 up to level2 (if given).
     */
    private Map<Integer, Interval> split(int servers, Instant level1, Instant level2, Map<Integer, Interval> pieces) {
        // Cleared on each call, since one test calls split several times.
        clean();
        for (long id = 11000; id < 11000 + servers; id++) {
            progress(0, id, level1);
            progress(1, id, level1);
            if (level2 != null) {
                progress(2, id, level2);
            }
        }
        Map<Integer, Interval> map = new HashMap<>(pieces);
        // The map is changed in place and then returned.
        queryRangeUtil.splitByRollUpProgress(map, context(servers));
        return map;
    }

    @Test
    void splitsARangeOverAllLevelsByRetentionThenByRollUpProgress() {
        Instant end = Instant.now();
        // The query runs from ten days back to now, and every server has level 0 progress at now.
        Instant start = at(-10 * 1440);
        for (long id = 11000; id < 11003; id++) {
            progress(0, id, end);
        }
        // Server 11000 trails at level 1, so the level 1/0 border falls at its progress, day −1
        // plus 120 minutes, not at 11001's.
        progress(1, 11000, at(-1440 + 120));
        progress(1, 11001, at(-1440 + 300));
        // Server 11002 is outside context(2), so its older progress does not lower the level 1
        // minimum.
        progress(1, 11002, start); // not a server of the context
        // The lower level 2 progress, day −5, sets the border between level 2 and level 1.
        progress(2, 11000, at(-5 * 1440));
        progress(2, 11001, at(-4 * 1440));
        assertThat(queryRangeUtil.splitQueryRange(Interval.of(start, end), context(2))).isEqualTo(Map.of(
                2, Interval.of(start, at(-5 * 1440)), 1, iv(-5 * 1440, -1440 + 120),
                0, Interval.of(at(-1440 + 120), end)));
    }

    @Test
    void checkRefusesTooLongOrTooOldRange() {
        // A range of exactly 30 days ending at midnight passes.
        queryRangeUtil.checkQueryRange(Interval.of(TODAY.minus(Duration.ofDays(30)), TODAY));
        // 30 days plus one minute is too long.
        assertThatThrownBy(() -> queryRangeUtil.checkQueryRange(iv(-30 * 1440, 1)))
                .hasMessage(ErrorCodes.PERF_SQL_EXCEED_MAX_TIME_RANGE.getMessage(Duration.ofDays(30)));
        // A one-hour range whose start lies 30 days and one minute back is too old.
        assertThatThrownBy(() -> queryRangeUtil.checkQueryRange(iv(-30 * 1440 - 1, -30 * 1440 + 60)))
                .hasMessage(ErrorCodes.PERF_SQL_EXCEED_EARLIEST_QUERY_TIME.getMessage(Duration.ofDays(30)));
    }

    @Test
    void upgradesCoveredRangesLongerThanTheNextLevelMinimum() {
        // level 1 covers 3h (> 1h): up; level 2 covers it too but 3h is not above 1d: stays
        assertThat(split(2, at(0), at(60), Map.of(0, iv(-180, 0)))).isEqualTo(Map.of(1, iv(-180, 0)));
        // 30 minutes is within level 1's coverage but not longer than level 1's minimum of one
        // hour, so the range stays at level 0.
        assertThat(split(2, at(0), null, Map.of(0, iv(-30, 0)))).isEqualTo(Map.of(0, iv(-30, 0)));
        // level 0 merges into level 1, which then moves up to level 2 whole
        assertThat(split(2, at(0), at(0), Map.of(1, iv(-4320, -120), 0, iv(-120, 0))))
                .isEqualTo(Map.of(2, iv(-4320, 0)));
    }

    @Test
    void splitsAtProgressByWholeLengthForFewServersByCoveredLengthForMany() {
        // A five-hour range at level 0.
        Map<Integer, Interval> fiveHours = Map.of(0, iv(-300, 0));
        // With 2 servers, level 1 progress at −270 splits the range there: −300 to −270 moves to
        // level 1 and the rest stays at 0.
        assertThat(split(2, at(-270), null, fiveHours)).isEqualTo(Map.of(1, iv(-300, -270), 0, iv(-270, 0)));
        // With 11 servers the same 30 covered minutes do not split the range at all.
        assertThat(split(11, at(-270), null, fiveHours)).isEqualTo(fiveHours);
        // With 11 servers, 120 covered minutes are enough to split the range at the progress.
        assertThat(split(11, at(-180), null, fiveHours)).isEqualTo(Map.of(1, iv(-300, -180), 0, iv(-180, 0)));
    }
}
