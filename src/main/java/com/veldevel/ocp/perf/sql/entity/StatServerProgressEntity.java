package com.veldevel.ocp.perf.sql.entity;

import java.sql.Timestamp;

import lombok.Data;

/**
 * Roll-up progress of one server for one stat table; key is the table name
 * (StatTableName.sqlStatTable(level)), progress the time reached in microseconds.
 */
@Data
public class StatServerProgressEntity {

    private String key;

    private Long obClusterId;

    private String clusterName;

    private Long obServerId;

    /**
     * For key sql_audit_stat_1, for example, this is how far that server's level-1 roll-up has
     * reached.
     */
    private Long progress;

    private Timestamp updateTime;
}
