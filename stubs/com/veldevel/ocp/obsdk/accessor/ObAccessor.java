// Stand-in for the tenant accessor of a managed OB cluster (the real cluster cannot be had here).
package com.veldevel.ocp.obsdk.accessor;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class ObAccessor {
    private final JdbcTemplate jdbcTemplate;
    private final Long tenantId;

    public SqlTuningAccessor sqlTuning() {
        return new SqlTuningAccessor(jdbcTemplate, tenantId);
    }
}
