// Stand-in for sign-in and permissions (no user session exists here): every resource passes.
package com.veldevel.ocp.core.security.util;

import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ResourceFilterHelper {

    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idGetter) {
        return resources;
    }
}
