package net.brateno.mapcast;

import java.util.Map;
import java.util.Set;

/**
 * Map whose getRaw and putRaw work on serialized value bytes and skip the value serializer.
 */
public interface ReplicatedMap<K,V> extends Map<K,V> {
    byte[] getRaw(Object key);
    void putRaw(K key, byte[] value);

    /**
     * @return a Set containing a copy of at most limit keys ordered by key ascending
     */
    public Set<K> keySet(Integer limit);

    /**
     * @return a Set containing a copy of at most limit keys greater than
     *         keyFromExclusive, ordered by key ascending
     */
    public Set<K> keySet(Object keyFromExclusive, Integer limit);
}
