package com.veldevel.ocp.common.event;

import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Counts events in a sliding window: continual when at least `times` events fell within
 * `seconds` of the last one.
 */
public class ContinualEvent {

    private final int times;

    private final long seconds;

    private final Deque<OffsetDateTime> events = new ArrayDeque<>();

    public ContinualEvent(int times, long seconds) {
        this.times = times;
        this.seconds = seconds;
    }

    /**
     * Synchronized together with the check, so the deque is never read while it is being trimmed.
     */
    public synchronized void eventOccurred(OffsetDateTime time) {
        events.addLast(time);
        // Drops events more than `seconds` older than the newest one; an event exactly `seconds`
        // old stays. Example: seconds=60 with events at 0, 30 and 61 leaves 30 and 61.
        while (events.getFirst().isBefore(time.minusSeconds(seconds))) {
            events.removeFirst();
        }
    }

    /**
     * True while the events are continual and the last one is less than breakerSeconds old.
     */
    public synchronized boolean isContinualOccurred(OffsetDateTime now, long breakerSeconds) {
        // The last event must be strictly newer than now minus breakerSeconds.
        return events.size() >= times && now.minusSeconds(breakerSeconds).isBefore(events.getLast());
    }
}
