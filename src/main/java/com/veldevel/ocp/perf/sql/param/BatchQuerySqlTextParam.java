/*
 * Holds cluster and tenant ids, a list of database and SQL id pairs, a time interval and a
 * full-text flag. With no builder, it is filled through setters or its public fields.
 */
package com.veldevel.ocp.perf.sql.param;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;

import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class BatchQuerySqlTextParam {

    Long clusterId;

    Long tenantId;

    /**
     * Pairs of database name and SQL id.
     */
    List<Pair<String, String>> sqlList;

    Interval interval;

    boolean returnFullText;
}
