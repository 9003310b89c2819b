/*
 * Stores one named map as rows of a shared SQL table called entry, keyed by map name plus
 * serialized key string, with values held as serialized bytes. Reads only see rows whose
 * deletedTime is -1. Writes go through putRaw, a MERGE that inserts a row or revives an existing
 * one, and through delete, an UPDATE that stamps deletedTime, so removed keys stay behind as rows.
 * Each write stamps lastUpdatedNode and a TimeBasedId lastUpdatedTime, then records the current
 * time for this node in the optional lag monitoring map. Every query runs through SqlUtil: a
 * StatementPreparator binds parameters in order and a ResultTransformer builds the result.
 */
package net.brateno.mapcast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.brateno.mapcast.replication.EntryDao;
import net.brateno.mapcast.serializer.KeySerializer;
import net.brateno.mapcast.serializer.ValueSerializer;
import net.brateno.mapcast.sql.ResultTransformer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.sql.StatementPreparator;
import net.brateno.mapcast.util.TimeBasedId;

class ReplicatedMapImpl<K, V> implements ReplicatedMap<K, V> {

    /**
     * Supplies the lastUpdatedTime value for each row written by putRaw and delete. Each map
     * object has its own instance.
     */
    private TimeBasedId timeId = new TimeBasedId();
    private String name;
    /**
     * Written as lastUpdatedNode on every write and used as this node's key in lagMonitoringMap.
     * It is not checked for null.
     */
    private String node;
    private SqlUtil sqlUtil;
    private KeySerializer<K> keySerializer;
    private ValueSerializer<V> valueSerializer;
    /**
     * Null turns off the lag update after each write. The server builds its own lag map with null,
     * so the lag map's own writes do not cause further writes to itself.
     */
    private Map<String, Long> lagMonitoringMap;

    /**
     * Only name and the two serializers are checked; node, sqlUtil and the lag map are stored as
     * given. The name is capped at EntryDao.MAX_MAP_NAME_LENGTH.
     */
    ReplicatedMapImpl(String name, String node, SqlUtil sqlUtil,
            KeySerializer<K> keySerializer,
            ValueSerializer<V> valueSerializer,
            Map<String, Long> lagMonitoringMap) {

        if (name == null) {
            throw new IllegalArgumentException("Map name cannot be null");
        }

        if (name.length() > EntryDao.MAX_MAP_NAME_LENGTH) {
            throw new IllegalArgumentException("Map name length too long");
        }

        if (keySerializer == null) {
            throw new IllegalArgumentException("Key serializer cannot be null");
        }

        if (valueSerializer == null) {
            throw new IllegalArgumentException("Value serializer cannot be null");
        }

        this.name = name;
        this.node = node;
        this.sqlUtil = sqlUtil;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.lagMonitoringMap = lagMonitoringMap;
    }

    public V get(Object key) {
        byte[] bytes = getRaw(key);
        if (bytes == null) {
            return null;
        }
        return valueSerializer.toObject(bytes);
    }

    public byte[] getRaw(Object key) {
        // A key that serializes to null cannot match a row, so the method returns null without
        // querying. fromObject is called again inside the preparator to bind the same string.
        if (keySerializer.fromObject(key) == null) {
            return null;
        }

        // putRaw merges on map and key, so at most one row matches. Only the value column of the
        // first row is read.
        return sqlUtil.executeQuery(
                "SELECT key, value FROM entry WHERE map=? AND key=? AND deletedTime=-1",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                        stmt.setString(i++, keySerializer.fromObject(key));
                    }
                }, new ResultTransformer<byte[]>() {
                    @Override
                    public byte[] transform(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getBytes("value");
                        }
                        return null;
                    }
                });
    }

    public V put(K key, V value) {
        // Returns the value the key had before, or null, as java.util.Map says.
        V previous = get(key);
        // The value serializer's bytes are stored as given, and its output decides what a null
        // value becomes.
        putRaw(key, valueSerializer.fromObject(value));
        return previous;
    }

    /**
     * The MERGE updates the row for this map and key if one exists, even a deleted one, and resets
     * its deletedTime to -1, so a removed key comes back live. Otherwise it inserts a new row. The
     * CASTs give the VALUES row typed columns, and parameters bind in the order name, key, bytes,
     * node, id.
     */
    public void putRaw(final K key, final byte[] bytes) {
        sqlUtil.executeUpdate(
                "MERGE INTO entry "
                        + "USING (VALUES(?, ?, CAST(? AS BLOB), CAST(-1 AS BIGINT), ?, CAST(? AS BIGINT))) "
                        + "AS new(map,key,value,deletedTime,lastUpdatedNode,lastUpdatedTime) "
                        + "ON entry.map = new.map AND entry.key = new.key "
                        + "WHEN MATCHED THEN UPDATE SET entry.value = new.value, entry.deletedTime=new.deletedTime, entry.lastUpdatedNode = new.lastUpdatedNode, entry.lastUpdatedTime = new.lastUpdatedTime "
                        + "WHEN NOT MATCHED THEN INSERT VALUES new.map, new.key, new.value, new.deletedTime, new.lastUpdatedNode, new.lastUpdatedTime",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                        stmt.setString(i++, keySerializer.fromObject(key));
                        stmt.setBytes(i++, bytes);
                        stmt.setString(i++, node);
                        stmt.setLong(i++, timeId.getId());
                    }
                });

        // The stamp is the wall-clock time of this write in milliseconds, stored under this node's
        // name.
        if (lagMonitoringMap != null) {
            lagMonitoringMap.put(node, System.currentTimeMillis());
        }
    }

    /**
     * Soft-deletes every live key of this map one by one, so each row gets its own
     * lastUpdatedTime and a peer that pages through the entries by time misses none.
     */
    public void clear() {
        // keySet() reads all live keys before any delete runs. Each delete also refreshes the lag
        // entry.
        for (K key : keySet()) {
            delete(key);
        }
    }

    public boolean containsKey(Object key) {
        // Same null shortcut as getRaw, but it returns false. HAS_ROWS turns any matching live row
        // into true.
        if (keySerializer.fromObject(key) == null) {
            return false;
        }

        return sqlUtil.executeQuery(
                "SELECT key FROM entry WHERE map=? AND key=? AND deletedTime=-1",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                        stmt.setString(i++, keySerializer.fromObject(key));
                    }
                }, ResultTransformer.HAS_ROWS);
    }

    public boolean containsValue(Object value) {
        // Loads every live value through values() and compares them in Java. One full read happens
        // per call, and null matches null.
        for (V comparing : values()) {
            if (comparing == null && value == null) {
                return true;
            }
            if (comparing != null && comparing.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return sqlUtil.executeQuery(
                "SELECT key, value FROM entry WHERE deletedTime=-1 AND map=?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                    }
                }, new ResultTransformer<Set<Map.Entry<K, V>>>() {
                    @Override
                    public Set<Map.Entry<K, V>> transform(ResultSet rs) throws SQLException {
                        // Entry equality uses only the key, so this HashSet holds one entry per
                        // key. Rows arrive in no fixed order.
                        Set<Map.Entry<K, V>> entrySet = new HashSet<Map.Entry<K, V>>();
                        while (rs.next()) {
                            K key = keySerializer.toObject(rs.getString("key"));
                            V value = valueSerializer.toObject(rs.getBytes("value"));

                            entrySet.add(new Entry<K, V>(key, value));
                        }
                        return entrySet;
                    }
                });
    }

    public boolean isEmpty() {
        // LIMIT 1 stops at the first live row, and the result is negated: no row means empty.
        return !sqlUtil.executeQuery(
                "SELECT key FROM entry WHERE deletedTime=-1 AND map=? LIMIT 1",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                    }
                }, ResultTransformer.HAS_ROWS);
    }

    /**
     * Sorting is by the serialized key string, not by K's own order; for example "10" sorts before
     * "9". The LinkedHashSet in keySetTransformer keeps that order.
     */
    @Override
    public Set<K> keySet() {
        return sqlUtil.executeQuery(
                "SELECT key FROM entry WHERE deletedTime=-1 AND map=? ORDER BY key ASC",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                    }
                }, keySetTransformer);
    }

    @Override
    public Set<K> keySet(final Integer limit) {
        return sqlUtil.executeQuery("SELECT key FROM entry "
                + "WHERE deletedTime=-1 AND map=? ORDER BY key ASC "
                + "LIMIT ?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                        // setInt unboxes limit, so a null limit throws NullPointerException before
                        // the query runs.
                        stmt.setInt(i++, limit);
                    }
                }, keySetTransformer);
    }

    @Override
    public Set<K> keySet(final Object keyFromExclusive, final Integer limit) {
        return sqlUtil.executeQuery("SELECT key FROM entry "
                + "WHERE deletedTime=-1 AND map=? AND key > ? ORDER BY key ASC "
                + "LIMIT ?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                        stmt.setString(i++, keySerializer.fromObject(keyFromExclusive));
                        stmt.setInt(i++, limit);
                    }
                }, keySetTransformer);
    }

    public void putAll(Map<? extends K, ? extends V> m) {
        // Each entry goes through put, so every pair costs a read, a write and a lag update.
        for (java.util.Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public V remove(final Object key) {
        // A key that serializes to null returns null and writes nothing.
        if (keySerializer.fromObject(key) == null) {
            return null;
        }

        // The value is read before the row is soft-deleted, because afterwards the deletedTime
        // filter hides it. delete still runs when the key is absent.
        V value = get(key);
        delete(key);
        return value;
    }

    /**
     * Marks the row deleted by setting deletedTime to the wall-clock time in milliseconds instead
     * of removing it, so readers filtering on -1 skip it. The WHERE clause ignores deletedTime, so
     * deleting an already deleted key stamps the row again. If no row exists, nothing changes, but
     * the lag map is still updated.
     */
    private void delete(final Object key) {
        sqlUtil.executeUpdate(
                "UPDATE entry SET deletedTime=?, lastUpdatedNode=?, lastUpdatedTime=? WHERE map=? AND key=?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        // Any value other than -1 hides the row from reads.
                        stmt.setLong(i++, System.currentTimeMillis());
                        stmt.setString(i++, node);
                        stmt.setLong(i++, timeId.getId());
                        stmt.setString(i++, name);
                        stmt.setString(i++, keySerializer.fromObject(key));
                    }
                });

        if (lagMonitoringMap != null) {
            lagMonitoringMap.put(node, System.currentTimeMillis());
        }
    }

    public int size() {
        return sqlUtil.executeQuery(
                "SELECT count(*) FROM entry WHERE deletedTime=-1 AND map=?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                    }
                }, new ResultTransformer<Integer>() {
                    @Override
                    public Integer transform(ResultSet rs) throws SQLException {
                        // count(*) always yields exactly one row, so the result of next() is not
                        // checked.
                        rs.next();
                        return rs.getInt(1);
                    }
                });
    }

    public Collection<V> values() {
        return sqlUtil.executeQuery(
                "SELECT value FROM entry WHERE deletedTime=-1 AND map=?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, name);
                    }
                }, new ResultTransformer<Collection<V>>() {
                    @Override
                    public Collection<V> transform(ResultSet rs) throws SQLException {
                        // An ArrayList keeps duplicate values, one per live row, in whatever order
                        // the database returns them.
                        Collection<V> values = new ArrayList<V>();
                        while (rs.next()) {
                            values.add(valueSerializer.toObject(rs.getBytes("value")));
                        }
                        return values;
                    }
                });
    }

    /**
     * All three keySet variants share this transformer. The LinkedHashSet keeps the ORDER BY
     * order, and keys that deserialize to equal objects collapse into one.
     */
    private final ResultTransformer<Set<K>> keySetTransformer = new ResultTransformer<Set<K>>() {
        @Override
        public Set<K> transform(ResultSet rs) throws SQLException {
            Set<K> keys = new LinkedHashSet<K>();
            while (rs.next()) {
                keys.add(keySerializer.toObject(rs.getString("key")));
            }
            return keys;
        }
    };

    /**
     * Equality and hash use only the key, so a HashSet of entries holds one entry per key.
     * setValue changes only this copy and returns the value it replaces.
     */
    private static final class Entry<J, W> implements Map.Entry<J, W> {
        private J key;
        private W value;

        public Entry(J key, W value) {
            this.key = key;
            this.value = value;
        }

        public J getKey() {
            return key;
        }

        public W getValue() {
            return value;
        }

        public W setValue(W value) {
            W previous = this.value;
            this.value = value;
            return previous;
        }

        @Override
        public int hashCode() {
            // Hashes only the key. For example, a key with hash 5 gives 31 * 1 + 5 = 36, and a
            // null key gives 31.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Requires the exact same class, so another Map.Entry implementation with the same key
            // is never equal to this one.
            if (getClass() != obj.getClass())
                return false;
            Entry<?, ?> other = (Entry<?, ?>) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }

    }
}
