/*
 * Answers the per-cluster and per-tenant perf switch from one bound configuration object.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.SqlPerfPropertiesService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlPerfPropertiesServiceImpl implements SqlPerfPropertiesService {

    /**
     * Its flag is read on each call, not cached in this bean.
     */
    @Autowired
    private SqlPerfConfigProperties properties;

    /**
     * One global switch; the cluster and tenant do not change the answer.
     */
    @Override
    public boolean splitQueryRangeByRollUpResult(Long clusterId, Long tenantId) {
        return properties.isSplitQueryRangeByRollUpResult();
    }
}
