/*
 * Wraps a list of Interval values; @Data supplies accessors, and the list stays null until it is
 * set.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.common.time.Interval;

import java.util.List;

import lombok.Data;

@Data
public class CollectionSwitchOffInterval {

    private List<Interval> offIntervalList;
}
