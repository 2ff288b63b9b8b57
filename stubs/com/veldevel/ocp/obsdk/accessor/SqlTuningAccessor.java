// Stand-in for the SQL tuning accessor of a managed OB cluster (the real cluster cannot be had here).
// Columns come from the information schema of the stand-in database, for the databases of the
// tenant listed in the dictionary table stub_ob_database.
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class SqlTuningAccessor {
    private final JdbcTemplate jdbcTemplate;
    private final Long tenantId;

    public List<ObColumn> getColumnList(String dbName, String tableName) {
        return jdbcTemplate.query("SELECT c.column_name, c.data_type FROM information_schema.columns c"
                + " JOIN stub_ob_database d ON LOWER(c.table_schema) = LOWER(d.database_name)"
                + " JOIN ob_tenant t ON t.cluster_id = d.cluster_id AND t.ob_tenant_id = d.ob_tenant_id"
                + " WHERE t.id = ? AND LOWER(d.database_name) = LOWER(?) AND LOWER(c.table_name) = LOWER(?)"
                + " ORDER BY c.ordinal_position",
                new BeanPropertyRowMapper<>(ObColumn.class), tenantId, dbName, tableName);
    }
}
