// Stand-in for the maker's library upm.commons.cache: a thread-safe map whose entries expire.
package upm.commons.cache;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import upm.commons.holders.UpdatableTimestampObjectHolder;

/**
 * Each entry keeps a timestamp: its put time, or the one given to put. cleanup() drops the
 * entries older than now minus the timeout; nothing expires without it.
 */
public class TimeoutCache<K, V> {
    private final ConcurrentHashMap<K, UpdatableTimestampObjectHolder<V>> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;
    private final boolean updateOnAccess;

    /**
     * Entries never expire by timeout. With updateOnAccess, get moves an entry's timestamp to now.
     */
    public TimeoutCache(boolean updateOnAccess) {
        this.timeoutMillis = Long.MAX_VALUE;
        this.updateOnAccess = updateOnAccess;
    }

    /**
     * Entries expire timeoutMillis after their timestamp; get does not move the timestamp.
     */
    public TimeoutCache(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        this.updateOnAccess = false;
    }

    public Optional<V> get(K key) {
        UpdatableTimestampObjectHolder<V> holder = entries.get(key);
        if (holder == null) {
            return Optional.empty();
        }
        if (updateOnAccess) {
            holder.updateTimestamp();
        }
        return Optional.ofNullable(holder.get());
    }

    public void put(K key, V value) {
        put(key, value, Instant.now());
    }

    public void put(K key, V value, Instant timestamp) {
        entries.put(key, new UpdatableTimestampObjectHolder<>(value, timestamp));
    }

    public void remove(K key) {
        entries.remove(key);
    }

    public void cleanup() {
        Instant threshold = Instant.now().minusMillis(timeoutMillis);
        entries.values().removeIf(holder -> holder.getTimestamp().isBefore(threshold));
    }

    /**
     * A read-only live view; iterating it while other threads put and remove is safe (weakly
     * consistent).
     */
    public Collection<UpdatableTimestampObjectHolder<V>> holders() {
        return Collections.unmodifiableCollection(entries.values());
    }
}
