/*
 * Keeps the current execute id of each alarm task key in a static, process-wide concurrent map, so
 * the ids are lost on restart.
 */
package com.veldevel.ocp.alarm.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cursor per alarm task key, kept in memory.
 */
public class AlarmTaskExecuteId {
    private static final Map<String, Long> EXECUTE_IDS = new ConcurrentHashMap<>();

    public static Long getCurrentExecuteId(String key, Long defaultId) {
        // An unset key returns defaultId without storing it.
        return EXECUTE_IDS.getOrDefault(key, defaultId);
    }

    public static void setCurrentExecuteId(String key, Long id) {
        EXECUTE_IDS.put(key, id);
    }
}
