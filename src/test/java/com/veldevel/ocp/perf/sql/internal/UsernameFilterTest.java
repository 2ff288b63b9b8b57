/*
 * Checks which user names UsernameFilter removes, given a tenant mode and a second string
 * argument.
 */
package com.veldevel.ocp.perf.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class UsernameFilterTest {

    @Test
    void dropsBuiltInUsersOfTheModeOnlyInOas() {
        assertThat(Stream.of("sys", "omc", "root", "SCOTT").filter(new UsernameFilter(TenantMode.ORACLE, "OAS")))
                .containsExactly("root", "SCOTT");
        // Matching ignores case in both the names and the OAS argument. With a null mode, root and
        // omc are dropped while SYS stays.
        assertThat(Stream.of("ROOT", "Omc", "SYS").filter(new UsernameFilter(null, "oas"))).containsExactly("SYS");
        assertThat(Stream.of("root", "OMC").filter(new UsernameFilter(TenantMode.MYSQL, "ocp"))).hasSize(2);
    }
}
