/*
 * Contract for storing a list of aggregated SQL data rows in one batch.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.SqlAggregateData;

import java.util.List;

public interface ISqlAggregateDataService {
    void batchSave(List<SqlAggregateData> data);
}
