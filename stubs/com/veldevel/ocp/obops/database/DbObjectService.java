// Stand-in for the database object service of managed OB clusters (the real clusters cannot be had
// here). Indexes come from the information schema of the stand-in database, for the databases of
// the tenant listed in the dictionary table stub_ob_database.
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
        jdbcTemplate.query("SELECT i.index_name, i.column_name, i.is_unique FROM information_schema.index_columns i"
                + " JOIN stub_ob_database d ON LOWER(i.table_schema) = LOWER(d.database_name)"
                + " JOIN ob_tenant t ON t.cluster_id = d.cluster_id AND t.ob_tenant_id = d.ob_tenant_id"
                + " WHERE t.cluster_id = ? AND t.id = ? AND LOWER(d.database_name) = LOWER(?)"
                + " AND LOWER(i.table_name) = LOWER(?) ORDER BY i.index_name, i.ordinal_position",
                (RowCallbackHandler) rs -> {
                    boolean unique = rs.getBoolean("is_unique");
                    indexes.computeIfAbsent(rs.getString("index_name"),
                            name -> new TableIndex(name, new ArrayList<>(), unique))
                            .getColumnNames().add(rs.getString("column_name"));
                }, clusterId, tenantId, dbName, tableName);
        return new ArrayList<>(indexes.values());
    }
}
