/*
 * Turns "cluster" or "cluster:tenant" entries into arrays of one or two name matchers, then tests
 * a cluster and tenant pair against them. A pair matches when any entry's cluster matcher accepts
 * the cluster and, if the entry has a tenant part, its tenant matcher also accepts the tenant.
 */
package com.veldevel.ocp.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Matches cluster and tenant names against entries "cluster" or "cluster:tenant", where '*'
 * stands for any run of characters.
 */
public class ClusterTenantMatchHelper {

    @SuppressWarnings("unchecked")
    public static List<Function<String, Boolean>[]> parseNameMatcher(List<String> entries) {
        List<Function<String, Boolean>[]> matchers = new ArrayList<>();
        for (String entry : entries) {
            if (StringUtils.isBlank(entry)) {
                continue;
            }
            // The split limit of 2 keeps any later colons in the tenant pattern, so "c1:t:x" gives
            // the tenant pattern "t:x". An entry without a colon, such as "c*", yields a
            // one-element array that accepts every tenant.
            matchers.add(Arrays.stream(entry.split(":", 2))
                    .map(ClusterTenantMatchHelper::nameMatcher).toArray(Function[]::new));
        }
        return matchers;
    }

    public static boolean isObClusterTenantMatch(String clusterName, String tenantName,
            List<Function<String, Boolean>[]> matchers) {
        // An empty matcher list matches no pair.
        return matchers.stream().anyMatch(m -> m[0].apply(clusterName) && (m.length < 2 || m[1].apply(tenantName)));
    }

    private static Function<String, Boolean> nameMatcher(String pattern) {
        // Each literal piece between '*' characters is quoted, so "ob*prod" becomes
        // \Qob\E.*\Qprod\E. The -1 limit keeps a trailing '*' as a final ".*". The pattern must
        // match the whole name.
        Pattern regex = Pattern.compile(Arrays.stream(pattern.trim().split("\\*", -1))
                .map(Pattern::quote).collect(Collectors.joining(".*")));
        // A null name never matches.
        return name -> name != null && regex.matcher(name).matches();
    }
}
