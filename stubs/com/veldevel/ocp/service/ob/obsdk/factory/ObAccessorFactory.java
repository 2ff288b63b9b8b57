// Stand-in for the factory of tenant accessors on managed OB clusters (the real clusters cannot be
// had here). Its accessors answer from the stand-in database.
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ObAccessorFactory {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public ObAccessor createObAccessor(Long tenantId) {
        return new ObAccessor(jdbcTemplate, tenantId);
    }
}
