/*
 * Error codes with English messages; getMessage appends the arguments after a colon, and exception
 * wraps the same text in an IllegalArgumentException that the caller throws.
 */
package com.veldevel.ocp.core.i18n;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ErrorCodes {
    OB_CLUSTER_ID_NOT_FOUND("OB cluster not found"),
    OB_TENANT_ID_NOT_FOUND("OB tenant not found"),
    OB_SERVER_ID_NOT_FOUND("OB server not found"),
    PERF_SQL_EXCEED_MAX_TIME_RANGE("Query time range exceeds the maximum"),
    PERF_SQL_EXCEED_EARLIEST_QUERY_TIME("Query time is older than today minus the retention");

    private final String message;

    /**
     * The message followed by the arguments, e.g. "OB cluster not found: 3".
     */
    public String getMessage(Object... args) {
        if (args.length == 0) {
            return message;
        }
        // Each argument goes through String.valueOf, so a null argument prints as "null"; the
        // arguments 3 and 5 give "OB cluster not found: 3, 5".
        return message + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
    }

    public IllegalArgumentException exception(Object... args) {
        return new IllegalArgumentException(getMessage(args));
    }
}
