// Stand-in for the host agents (real agents cannot be had here): it records the collect module
// state of each host in memory and logs each change.
package com.veldevel.ocp.compute.agent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostAgentService {
    /**
     * host id -> collect module -> active
     */
    @Getter
    private final Map<Long, Map<String, Boolean>> moduleStates = new ConcurrentHashMap<>();

    public void activeCollectModule(Long hostId, List<String> modules) {
        setModules(hostId, modules, true);
    }

    public void inactiveCollectModule(Long hostId, List<String> modules) {
        setModules(hostId, modules, false);
    }

    private void setModules(Long hostId, List<String> modules, boolean active) {
        Map<String, Boolean> states = moduleStates.computeIfAbsent(hostId, k -> new ConcurrentHashMap<>());
        modules.forEach(m -> states.put(m, active));
        log.info("Host {} collect modules {} set {}", hostId, modules, active ? "active" : "inactive");
    }
}
