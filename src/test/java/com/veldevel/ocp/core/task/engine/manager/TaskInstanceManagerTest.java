/*
 * Integration test of the task engine, run in a Spring Boot context under the "test" profile. A
 * one-step template is submitted whose subtask is driven by the list under CLUSTER_IDS, and the
 * test polls the task_instance row until it leaves RUNNING. It then checks that a failing value
 * does not stop the other value's run, and that failInterruptedTasks moves a stray RUNNING row of
 * the same name out of RUNNING.
 */
package com.veldevel.ocp.core.task.engine.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest
@ActiveProfiles("test")
class TaskInstanceManagerTest {

    @Autowired
    private TaskInstanceManager manager;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void failingParallelRunSparesTheOthersAndCutOffRunsEndFailed() throws Exception {
        // The subtask's runs may execute on engine threads other than the test thread, so a list
        // that tolerates concurrent adds records which values ran.
        List<String> ran = new CopyOnWriteArrayList<>();
        Subtask subtask = new Subtask() {
            public String getName() {
                return "engine";
            }

            public int getDefaultTimeout() {
                return 1;
            }

            public Context run(Context c) {
                // Each run reads its own value of the cluster id list: "a" throws so its run
                // fails, while "b" is recorded.
                String value = c.getParallelValue(ContextKey.CLUSTER_IDS.getValue());
                if ("a".equals(value)) {
                    throw new IllegalStateException(value);
                }
                ran.add(value);
                return c;
            }

            public Context rollback(Context c) {
                return c;
            }

            public void cancel() {}
        };
        Context context = new Context();
        context.put(ContextKey.CLUSTER_IDS, List.of("a", "b"));
        long id = manager.submitManualTask(new TemplateBuilder().name("engine test")
                .andThen(subtask, ContextKey.CLUSTER_IDS).build(), context).getId();
        String state = "RUNNING";
        // Polls at most 100 times with 100 ms pauses, so about ten seconds before the state
        // assertion fails.
        for (int i = 0; i < 100 && "RUNNING".equals(state); i++) {
            Thread.sleep(100);
            state = jdbc.queryForObject("select state from task_instance where id = ?", String.class, id);
        }
        assertThat(state).isEqualTo("FAILED");
        // Only "b" is recorded: "a" threw before its add, and its failure did not keep "b" from
        // running, yet the whole task ends FAILED.
        assertThat(ran).containsExactly("b");

        // A row left RUNNING with no engine run behind it; the first task is already FAILED by
        // now, so this row is the only RUNNING one the final count can find.
        jdbc.update("insert into task_instance (name, state, type, create_time) values ('engine test', 'RUNNING', "
                + "'SCHEDULE', now())");
        manager.failInterruptedTasks();
        assertThat(jdbc.queryForObject("select count(*) from task_instance where name = 'engine test'"
                + " and state = 'RUNNING'", Integer.class)).isZero();
    }
}
