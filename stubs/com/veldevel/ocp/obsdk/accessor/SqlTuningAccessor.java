// Stand-in for the SQL tuning accessor of a managed OB cluster (the real cluster cannot be had here).
// Columns come from the information schema of the stand-in database; the database name is taken
// as a schema name, case-insensitively.
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class SqlTuningAccessor {
    private final JdbcTemplate jdbcTemplate;

    public List<ObColumn> getColumnList(String dbName, String tableName) {
        return jdbcTemplate.query("SELECT column_name, data_type FROM information_schema.columns"
                + " WHERE LOWER(table_schema) = LOWER(?) AND LOWER(table_name) = LOWER(?) ORDER BY ordinal_position",
                new BeanPropertyRowMapper<>(ObColumn.class), dbName, tableName);
    }
}
