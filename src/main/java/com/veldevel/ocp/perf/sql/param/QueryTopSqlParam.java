/*
 * Holds cluster and tenant ids and a start and end time as OffsetDateTime. The builder class is
 * named Builder, and the private fields sit behind Lombok accessors.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class QueryTopSqlParam {

    private Long clusterId;

    private Long tenantId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
