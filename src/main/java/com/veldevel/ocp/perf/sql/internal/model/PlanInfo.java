/*
 * Carries one plan's ids, hashes, versions, outline and SQL text. The fields are public and Lombok
 * also generates getters, setters, equals and hashCode.
 */
package com.veldevel.ocp.perf.sql.internal.model;

import com.veldevel.ocp.perf.sql.model.PlanType;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class PlanInfo {

    Long obServerId;

    Long planId;

    Long firstLoadTimeUs;

    PlanType planType;

    Long planHash;

    String planUnionHash;

    Integer planSize;

    Long schemaVersion;

    Long mergedVersion;

    String outlineData;

    Long outlineId;

    Long collectTimeUs;

    Long obDbId;

    String planUid;

    String sqlId;

    String sqlText;
}
