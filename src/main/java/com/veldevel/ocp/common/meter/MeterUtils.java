package com.veldevel.ocp.common.meter;

import java.util.function.Supplier;

import io.micrometer.core.instrument.DistributionSummary;

public class MeterUtils {

    /**
     * Runs the supplier and records its elapsed milliseconds, also when it throws.
     */
    public static <T> T time(DistributionSummary summary, Supplier<T> supplier) {
        // nanoTime is monotonic, so wall-clock changes do not skew the figure. Example: 2,500,000
        // ns is recorded as 2.5.
        long start = System.nanoTime();
        try {
            return supplier.get();
        } finally {
            summary.record((System.nanoTime() - start) / 1_000_000.0);
        }
    }
}
