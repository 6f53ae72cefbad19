package io.github.midetia.blueprint.client.workbench.snapshot;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A map whose keys are held weakly and compared by identity, so an entry goes once its key is
 * collected.
 */
final class WeakIdentityCache<K, V> {
    private final Map<IdentityKey<K>, V> entries = new HashMap<>();
    private final ReferenceQueue<K> collected = new ReferenceQueue<>();

    V get(K key) {
        expunge();
        // The lookup key gets no queue, so it is never enqueued, and an entry with a live key
        // matches because equals compares the referents.
        return entries.get(new IdentityKey<>(key, null));
    }

    void put(K key, V value) {
        expunge();
        // For a key already present, HashMap keeps the stored IdentityKey and replaces only the
        // value.
        entries.put(new IdentityKey<>(key, collected), value);
    }

    private void expunge() {
        // Each polled reference is the key object stored in the map, and its cached hash still
        // finds it after the referent is gone.
        for (Object stale = collected.poll(); stale != null; stale = collected.poll()) {
            entries.remove(stale);
        }
    }

    private static final class IdentityKey<K> extends WeakReference<K> {
        private final int hash;

        private IdentityKey(K key, ReferenceQueue<K> queue) {
            super(key, queue);
            // The hash is taken while the referent is alive, because after collection get()
            // returns null and the map slot could not be found again.
            this.hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // A collected key equals only its own reference, which expunge removes by identity.
            return other instanceof IdentityKey<?> key && get() != null && get() == key.get();
        }
    }
}
