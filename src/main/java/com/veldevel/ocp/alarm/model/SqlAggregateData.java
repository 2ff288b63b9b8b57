/*
 * One aggregated SQL data point: timestamp, text tags and numeric fields.
 */
package com.veldevel.ocp.alarm.model;

import java.util.Map;

import lombok.Data;

@Data
public class SqlAggregateData {
    private Long timestamp;
    private Map<String, String> tags;
    private Map<String, Double> fields;
}
