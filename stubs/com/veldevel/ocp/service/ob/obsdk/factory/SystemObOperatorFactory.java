// Stand-in for the factory of operators on managed OB clusters (the real clusters cannot be had
// here). Its operators answer from the stand-in database.
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class SystemObOperatorFactory {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public ClusterOperator createClusterOperatorWithoutSqlLog(long clusterId) {
        return new ClusterOperator();
    }

    public ObOperator createObOperatorWithoutSqlLog(Long clusterId) {
        return new ObOperator(jdbcTemplate, clusterId);
    }
}
