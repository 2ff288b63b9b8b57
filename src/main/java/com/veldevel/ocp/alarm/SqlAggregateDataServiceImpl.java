/*
 * Writes aggregated SQL data rows into the sql_aggregate_data table with one JDBC batch insert,
 * one row per list item, storing the tags and fields maps as JSON text.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SqlAggregateDataServiceImpl implements ISqlAggregateDataService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public void batchSave(List<SqlAggregateData> data) {
        // The whole list is turned into parameter arrays before batchUpdate runs, so a JSON
        // failure throws UncheckedIOException and no row is sent.
        jdbcTemplate.batchUpdate("INSERT INTO sql_aggregate_data (timestamp, tags, fields) VALUES (?, ?, ?)",
                data.stream().map(d -> new Object[] {d.getTimestamp(), JsonUtils.toJsonString(d.getTags()),
                        JsonUtils.toJsonString(d.getFields())}).collect(Collectors.toList()));
    }
}
