// Stand-in for the SQL tuning operator of a managed OB cluster (the real cluster cannot be had here).
// Columns come from the information schema of the stand-in database; the database id is resolved
// to a schema name through the dictionary table stub_ob_database.
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class SqlTuningOperator {
    private final JdbcTemplate jdbcTemplate;
    private final Long clusterId;

    public List<ObColumn> getColumnList(Long obTenantId, Long obDbId, String tableName) {
        return jdbcTemplate.query("SELECT c.column_name, c.data_type FROM information_schema.columns c"
                + " JOIN stub_ob_database d ON LOWER(c.table_schema) = LOWER(d.database_name)"
                + " WHERE d.cluster_id = ? AND d.ob_tenant_id = ? AND d.database_id = ?"
                + " AND LOWER(c.table_name) = LOWER(?) ORDER BY c.ordinal_position",
                new BeanPropertyRowMapper<>(ObColumn.class), clusterId, obTenantId, obDbId, tableName);
    }
}
