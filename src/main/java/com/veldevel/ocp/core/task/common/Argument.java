package com.veldevel.ocp.core.task.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Input of a scheduled task; becomes the {@link Context} of its run.
 */
@Data
public class Argument {

    private Map<ContextKey, List<String>> lists = new HashMap<>();

    /**
     * Replaces any earlier list under the same key.
     */
    public void putList(ContextKey key, List<String> values) {
        lists.put(key, values);
    }

    /**
     * The lists move in by reference under the keys' string values.
     */
    public Context toContext() {
        Context context = new Context();
        lists.forEach(context::put);
        return context;
    }
}
