// Stand-in for the database object service of managed OB clusters (the real clusters cannot be had
// here). Indexes come from the information schema of the stand-in database; the database name is
// taken as a schema name, case-insensitively.
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.TableIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

@Service
public class DbObjectService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<TableIndex> getTableIndex(Long clusterId, Long tenantId, String dbName, String tableName) {
        Map<String, TableIndex> indexes = new LinkedHashMap<>();
        jdbcTemplate.query("SELECT index_name, column_name, is_unique FROM information_schema.index_columns"
                + " WHERE LOWER(table_schema) = LOWER(?) AND LOWER(table_name) = LOWER(?)"
                + " ORDER BY index_name, ordinal_position", (RowCallbackHandler) rs -> {
                    boolean unique = rs.getBoolean("is_unique");
                    indexes.computeIfAbsent(rs.getString("index_name"),
                            name -> new TableIndex(name, new ArrayList<>(), unique))
                            .getColumnNames().add(rs.getString("column_name"));
                }, dbName, tableName);
        return new ArrayList<>(indexes.values());
    }
}
