/*
 * Boots the full Spring context under the test profile and checks two things: that a
 * SqlParseTaskSchedule is among the ISchedule beans, and that a query on task_instance runs.
 */
package com.veldevel.ocp;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.perf.sql.internal.SqlParseTaskSchedule;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class OcpPerfSqlApplicationTest {

    @Autowired
    private List<ISchedule> schedules;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void contextBootsWithSchemaAndParseSchedule() {
        assertThat(schedules).hasAtLeastOneElementOfType(SqlParseTaskSchedule.class);
        // queryForObject throws if the table is missing, so the count query running at all shows
        // the schema exists; the count itself is only checked to be present.
        assertThat(jdbcTemplate.queryForObject("select count(*) from task_instance", Integer.class)).isNotNull();
    }
}
