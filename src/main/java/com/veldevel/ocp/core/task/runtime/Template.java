package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A named list of subtasks run in order.
 */
@Data
public class Template {

    private String name;

    /**
     * Steps run in list order, which is the order of the TemplateBuilder andThen calls.
     */
    private List<Step> steps = new ArrayList<>();

    /**
     * A subtask; when parallelKey is set, it runs once per value listed under that key.
     */
    @Data
    @AllArgsConstructor
    public static class Step {

        private Subtask subtask;

        /**
         * Null for a step that runs once.
         */
        private ContextKey parallelKey;
    }
}
