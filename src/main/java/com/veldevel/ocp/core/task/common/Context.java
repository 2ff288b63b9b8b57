package com.veldevel.ocp.core.task.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Values of one task run. A subtask run once per list item also sees its item as parallel value.
 */
@Data
public class Context {

    private Map<String, Object> values = new HashMap<>();

    private Map<String, String> parallelValues = new HashMap<>();

    public void put(ContextKey key, Object value) {
        values.put(key.getValue(), value);
    }

    public Object get(ContextKey key) {
        return values.get(key.getValue());
    }

    public String getParallelValue(String key) {
        return parallelValues.get(key);
    }

    /**
     * A copy of this context whose parallel value under the key is the given value.
     */
    public Context withParallelValue(String key, String value) {
        // A shallow copy: the maps are new, but the lists in values are shared with this context.
        Context context = new Context();
        context.values.putAll(values);
        context.parallelValues.putAll(parallelValues);
        context.parallelValues.put(key, value);
        return context;
    }
}
