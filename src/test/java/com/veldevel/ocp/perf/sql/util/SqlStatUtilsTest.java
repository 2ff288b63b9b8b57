package com.veldevel.ocp.perf.sql.util;

import static com.veldevel.ocp.perf.sql.util.SqlStatUtils.safeParameterizeSqlLiteral;
import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import org.junit.jupiter.api.Test;

class SqlStatUtilsTest {

    @Test
    void parameterizesLiteralsPerMode() {
        assertThat(safeParameterizeSqlLiteral(TenantMode.MYSQL, "/*+ hint */ select * from t where a = 'x\\'y'"
                + " and b = \"s\" and c = -1.5e3 and d = 0x1F and e = X'0A' /* c */ -- end\n  limit 10", false, false))
                .isEqualTo("/*+ hint */ select * from t where a = ? and b = ? and c = ? and d = ? and e = ? limit ?");
        assertThat(safeParameterizeSqlLiteral(TenantMode.ORACLE,
                "SELECT \"Col\" FROM t WHERE a = 'it''s' AND b = -5 AND c = :1 -- x", false, false))
                .isEqualTo("SELECT \"Col\" FROM t WHERE a = ? AND b = ? AND c = :1");
    }

    @Test
    void unhandledTextFollowsFlags() {
        assertThat(safeParameterizeSqlLiteral(TenantMode.MYSQL, "select 'open", false, false)).isNull();
        assertThat(safeParameterizeSqlLiteral(TenantMode.MYSQL, "select 'open", true, false)).isEqualTo("select 'open");
        assertThat(SqlStatUtils.notParsable(" ")).isTrue();
        assertThat(SqlStatUtils.notParsable("select \u0000")).isTrue();
        assertThat(SqlStatUtils.notParsable("select 1")).isFalse();
    }
}
