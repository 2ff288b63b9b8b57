package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

/**
 * build hands back the same Template it fills, so andThen calls after build still change it.
 */
public class TemplateBuilder {

    private final Template template = new Template();

    public TemplateBuilder name(String name) {
        template.setName(name);
        return this;
    }

    public TemplateBuilder andThen(Subtask subtask) {
        // A null key makes a single step that does not fan out.
        return andThen(subtask, null);
    }

    /**
     * Runs the subtask once per value listed under the key; each run sees its value through
     * Context.getParallelValue(key.getValue()).
     */
    public TemplateBuilder andThen(Subtask subtask, ContextKey key) {
        template.getSteps().add(new Template.Step(subtask, key));
        return this;
    }

    public Template build() {
        return template;
    }
}
