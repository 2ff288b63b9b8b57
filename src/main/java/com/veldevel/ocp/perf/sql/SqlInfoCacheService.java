package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Value;

public interface SqlInfoCacheService {

    /**
     * The text of the entity's SQL, from the cache or else the monitor database; null when none is found.
     */
    SqlInfo getFromCacheAndDB(SqlAuditRawStatEntity entity);

    /**
     * For each UTC day (its midnight) the texts of the given sql ids found on that day, one per database.
     */
    Map<Instant, Map<EntryKey, SqlInfo>> getSqlInfoMap(SqlStatDataContext context, Map<Instant, Set<String>> sqlIdMap);

    /**
     * Value type: equal day, sqlId and dbId make equal keys, so a day holds one text per sql id
     * and database.
     */
    @Value
    class EntryKey {
        /**
         * Midnight UTC, matching the keys of getSqlInfoMap.
         */
        Instant day;
        String sqlId;
        Long dbId;
    }
}
