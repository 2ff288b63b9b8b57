/*
 * Builder-made record of one SQL: where it ran (cluster, tenant, tenant mode, server, database and
 * user), its id, raw text and statement, the tables it references, and a creation time.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SqlInfo {

    Long clusterId;

    String clusterName;

    Long tenantId;

    String tenantName;

    TenantMode mode;

    Long serverId;

    Long dbId;

    String dbName;

    String userName;

    String sqlId;

    String sqlText;

    String statement;

    List<SqlStatUtils.PerfSqlStatTable> tableList;

    OffsetDateTime createTime;
}
