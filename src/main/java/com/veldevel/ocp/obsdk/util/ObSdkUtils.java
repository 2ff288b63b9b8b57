package com.veldevel.ocp.obsdk.util;

/**
 * Compares dotted OB versions number by number, e.g. "2.2.70" is before "2.2.71" and "3.1".
 */
public final class ObSdkUtils {

    private ObSdkUtils() {}

    public static boolean versionAfter(String version, String other) {
        return compareVersion(version, other) > 0;
    }

    public static boolean versionBefore(String version, String other) {
        return compareVersion(version, other) < 0;
    }

    /**
     * Missing parts count as 0, so "4.0" equals "4.0.0.0"; a non-numeric suffix of a part is ignored.
     */
    private static int compareVersion(String version, String other) {
        // A null version or other throws NullPointerException.
        String[] versionParts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        // Walks the longer version, so "3.1" against "3.1.2" compares 0 with 2 at the third part.
        for (int i = 0; i < Math.max(versionParts.length, otherParts.length); i++) {
            int diff = Long.compare(part(versionParts, i), part(otherParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        // Keeps only the leading digits, so "70-beta" gives 70 and "rc1" gives 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*$", "") : "";
        // A part of more than 18 digits can exceed long and throws NumberFormatException.
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }
}
