package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.perf.sql.SqlPerfPropertiesService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SqlPerfPropertiesServiceImpl implements SqlPerfPropertiesService {

    @Value("${ocp.perf.sql.config.split-query-range-by-roll-up-result}")
    private boolean splitQueryRangeByRollUpResult;

    /**
     * One global switch; the cluster and tenant do not change the answer.
     */
    @Override
    public boolean splitQueryRangeByRollUpResult(Long clusterId, Long tenantId) {
        return splitQueryRangeByRollUpResult;
    }
}
