// Stand-in for the operator of a managed OB cluster (the real cluster cannot be had here).
// It hands out operators that answer from the stand-in database.
package com.veldevel.ocp.obsdk.operator;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class ObOperator {
    private final JdbcTemplate jdbcTemplate;
    private final Long clusterId;

    public ObjectOperator object() {
        return new ObjectOperator(jdbcTemplate, clusterId);
    }

    public SqlTuningOperator sqlTuning() {
        return new SqlTuningOperator(jdbcTemplate, clusterId);
    }
}
