/*
 * Finds the tenant by name in the cluster and lists a bounded batch of its unparsed texts from the
 * look-back window. It then runs every injected parser over each text with a context that carries
 * the tenant mode, and writes all the texts back in one batch.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SqlAttributeParseContext;
import com.veldevel.ocp.perf.sql.SqlStatProperties;
import com.veldevel.ocp.perf.sql.access.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;

import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Parses a batch of a tenant's unparsed SQL texts with every SqlAttributeParser and writes them back.
 */
@Slf4j
@Service
public class SqlParseService {
    @Autowired
    private SqlStatProperties properties;

    @Autowired
    private SqlTextAccess sqlTextAccess;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private List<SqlAttributeParser> parsers;

    public void parse(Long clusterId, String tenantName) {
        // The first tenant with an equal name is used.
        ObTenantEntity tenant = tenantDaoManager.listTenant(clusterId).stream()
                .filter(e -> StringUtils.equals(tenantName, e.getName()))
                .findFirst().orElse(null);
        // An unknown tenant ends the run with only an info log and no error.
        if (tenant == null) {
            log.info("tenant:{} not found in cluster:{}, skip parsing", tenantName, clusterId);
            return;
        }
        ObClusterEntity cluster = tenant.getObCluster();
        // Only texts collected within the look-back window are listed.
        Long collectTimeUs = TimeUtils.toUs(Instant.now().minus(properties.getSqlParseLookBack()));
        // The cluster id and name come from the tenant's cluster entity, while the batch size and
        // query timeout from properties limit one run.
        List<SqlTextEntity> entities = sqlTextAccess.listUnparsedSqlByTenant(cluster.getObClusterId(),
                cluster.getName(), tenant.getObTenantId(), collectTimeUs, properties.getSqlParseBatchSize(),
                properties.getQueryTimeout());
        log.info("got {} unparsed sql of cluster:{}, tenant:{}", entities.size(), clusterId, tenantName);

        SqlAttributeParseContext context = new SqlAttributeParseContext();
        context.setMode(tenant.getMode());
        // Each parser is applied in turn to the same entity, and the entities themselves are then
        // written back, so the parsers' results travel in the entities.
        entities.forEach(entity -> parsers.forEach(parser -> parser.parseAttribute(entity, context)));
        // When nothing was listed, the write is skipped.
        if (!entities.isEmpty()) {
            sqlTextAccess.batchReplaceInto(entities);
        }
        log.info("parsed {} sql of cluster:{}, tenant:{}", entities.size(), clusterId, tenantName);
    }
}
