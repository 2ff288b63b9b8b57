package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

/**
 * Typed reads of context values; a missing number reads as null, a missing flag as false, since a
 * task context carries only the flags that were set.
 */
public class ContextUtils {

    public static Long getContextLongValue(Context context, ContextKey key) {
        Object value = context.get(key);
        // Any Number type is accepted, so an Integer 5 reads as 5L; any other type throws
        // ClassCastException.
        return value == null ? null : ((Number) value).longValue();
    }

    public static Boolean getContextBooleanValue(Context context, ContextKey key) {
        // Only Boolean.TRUE reads as true; the string "true" reads as false.
        return Boolean.TRUE.equals(context.get(key));
    }
}
