// Stand-in for the maker's library upm.commons.holders: a value with a timestamp that can move.
package upm.commons.holders;

import java.time.Instant;

public class UpdatableTimestampObjectHolder<V> {
    private final V object;
    private volatile Instant timestamp;

    public UpdatableTimestampObjectHolder(V object, Instant timestamp) {
        this.object = object;
        this.timestamp = timestamp;
    }

    public V get() {
        return object;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Moves the timestamp to now.
     */
    public void updateTimestamp() {
        timestamp = Instant.now();
    }
}
