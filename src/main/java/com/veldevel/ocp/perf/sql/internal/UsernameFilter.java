/*
 * Decides whether a username is kept, with true meaning keep, and hides built-in accounts only in
 * the oas environment. Oracle-mode tenants drop SYS and OMC, while every other mode drops root and
 * OMC, all compared case-insensitively. For example, with env "OAS" and ORACLE mode, "sys" gives
 * false. With MYSQL mode, "SYS" gives true but "Root" gives false.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import java.util.function.Predicate;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class UsernameFilter implements Predicate<String> {

    private static final String ORACLE_SYS = "SYS";
    private static final String OMC = "OMC";
    private static final String MYSQL_ROOT = "root";
    private static final String OAS = "oas";
    private TenantMode mode;
    private String env;

    @Override
    public boolean test(String username) {
        // Built-in users are only excluded in the oas environment
        if (!OAS.equalsIgnoreCase(env)) {
            return true;
        }
        if (TenantMode.ORACLE.equals(mode)) {
            return !ORACLE_SYS.equalsIgnoreCase(username) && !OMC.equalsIgnoreCase(username);
        } else {
            return !MYSQL_ROOT.equalsIgnoreCase(username) && !OMC.equalsIgnoreCase(username);
        }
    }
}
