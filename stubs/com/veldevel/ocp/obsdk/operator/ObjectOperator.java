// Stand-in for the object operator of a managed OB cluster (the real cluster cannot be had here).
// Tenant databases come from the dictionary table stub_ob_database of the stand-in database.
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.resource.model.ObGvDatabase;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

@AllArgsConstructor
public class ObjectOperator {
    private final JdbcTemplate jdbcTemplate;
    private final Long clusterId;

    public List<ObGvDatabase> listTenantDatabase(Long obTenantId) {
        return jdbcTemplate.query("SELECT database_id, database_name FROM stub_ob_database"
                + " WHERE cluster_id = ? AND ob_tenant_id = ? ORDER BY database_id",
                new BeanPropertyRowMapper<>(ObGvDatabase.class), clusterId, obTenantId);
    }
}
