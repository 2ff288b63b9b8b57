/*
 * Declares one call that takes a found-rows count and returns a Long, by a rule its
 * implementations set.
 */
package com.veldevel.ocp.perf.sql.access;

public interface CommonAccess {

    Long foundRowsOrElse(Long foundRows);
}
