/*
 * Stores replicated map entries in one SQL table keyed by map and key. Each row holds a value
 * blob, a deletedTime and the node and time of its last update. A deletedTime of 0 or more marks a
 * tombstone that trimming can purge. getEntriesSince selects what a peer has not yet seen, ordered
 * by update time, and putEntry applies an incoming entry only if it is newer, compared first by
 * lastUpdatedTime and then by lastUpdatedNode. trimOldEntries purges old tombstones and getMaps
 * lists the map names.
 */
package net.brateno.mapcast.replication;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.brateno.mapcast.sql.ResultTransformer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.sql.StatementPreparator;

public class EntryDao {

    public static final Integer MAX_NODE_LENGTH = 40;
    public static final Integer MAX_MAP_NAME_LENGTH = 20;
    public static final Integer MAX_KEY_LENGTH = 40;

    private SqlUtil sqlUtil;


    public EntryDao(SqlUtil sqlUtil) {
        this.sqlUtil = sqlUtil;

        try {
            sqlUtil.executeUpdate("CREATE TABLE entry (" +
                                     "map VARCHAR(" + MAX_MAP_NAME_LENGTH + "), " +
                                     "key VARCHAR(" + MAX_KEY_LENGTH + "), " +
                                     "value BLOB, " +
                                     "deletedTime BIGINT, " +
                                     "lastUpdatedNode VARCHAR(" + MAX_NODE_LENGTH + "), " +
                                     "lastUpdatedTime BIGINT, " +
                                     "PRIMARY KEY(map, key))");
            // The first index matches the node and time filter and ordering of getEntriesSince;
            // the second matches the deletedTime filter of trimOldEntries.
            sqlUtil.executeUpdate("CREATE INDEX update ON entry (lastUpdatedNode, lastUpdatedTime)");
            sqlUtil.executeUpdate("CREATE INDEX trim ON entry (deletedTime)");
        } catch (RuntimeException e) {
            // A failure caused by SQLSyntaxErrorException while creating the table or its indexes
            // is swallowed so that construction continues; any other failure is rethrown.
            if (!(e.getCause() instanceof SQLSyntaxErrorException)) throw e;
        }
    }


    public Collection<ReplicatedMapEntry> getEntriesSince(
            final String excludeNode,
            final Map<String, Long> sinceTimes,
            final Integer limit) {

        // Rows from nodes that are neither excludeNode nor listed in sinceTimes are all returned;
        // rows from a listed node are returned only when newer than its time. For example, {a=100,
        // b=200} gives "NOT IN (?,?,?) OR (lastUpdatedNode=? AND lastUpdatedTime > ?)" twice, with
        // 1+2+4+1 = 8 parameters. An empty map gives just "NOT IN (?)".
        String criteria = "lastUpdatedNode NOT IN (?";
        for (int i = 0; i < sinceTimes.size(); i++) {
            criteria += ",?";
        }
        criteria += ")";
        for (int i = 0; i < sinceTimes.size(); i++) {
            criteria += " OR (lastUpdatedNode=? AND lastUpdatedTime > ?)";
        }

        return sqlUtil.executeQuery(
                "SELECT map, key, value, deletedTime, lastUpdatedNode, lastUpdatedTime FROM entry " +
                "WHERE " + criteria + " " +
                "ORDER BY lastUpdatedTime ASC " +
                "LIMIT ?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, excludeNode);
                        // The order of the NOT IN values does not matter. Each OR clause takes its
                        // node and time from the same map entry, so every pair stays together.
                        for (String node : sinceTimes.keySet()) {
                            stmt.setString(i++, node);
                        }
                        for (Map.Entry<String, Long> sinceTime : sinceTimes.entrySet()) {
                            stmt.setString(i++, sinceTime.getKey());
                            stmt.setLong(i++, sinceTime.getValue());
                        }
                        stmt.setInt(i++, limit);
                    }
                },
                ENTRY_TRANSFORMER);
    }


    /**
     * The "is newer" test sits inside the ON clause. An incoming row that is not newer is
     * therefore not matched, and its INSERT collides with the primary key. The resulting
     * SQLIntegrityConstraintViolationException is swallowed, so the stale write is dropped. For
     * example, with (100, "b") stored, an incoming (100, "a") is dropped and an incoming (100,
     * "c") replaces it.
     */
    public void putEntry(final ReplicatedMapEntry entry) {
        try {
            sqlUtil.executeUpdate(
                    "MERGE INTO entry " +
                            "USING (VALUES(?, ?, CAST(? AS BLOB), CAST(? AS BIGINT), ?, CAST(? AS BIGINT)))" +
                                " AS new(map,key,value,deletedTime,lastUpdatedNode,lastUpdatedTime) " +
                            "ON entry.map = new.map AND entry.key = new.key " +
                                "AND (entry.lastUpdatedTime < new.lastUpdatedTime OR " +
                                     "entry.lastUpdatedTime = new.lastUpdatedTime AND " +
                                     "entry.lastUpdatedNode < new.lastUpdatedNode) " +
                    "WHEN MATCHED THEN UPDATE SET entry.value = new.value, entry.deletedTime=new.deletedTime, " +
                        "entry.lastUpdatedNode = new.lastUpdatedNode, " +
                        "entry.lastUpdatedTime = new.lastUpdatedTime " +
                    "WHEN NOT MATCHED THEN" +
                        " INSERT VALUES new.map, new.key, new.value, new.deletedTime, new.lastUpdatedNode, new.lastUpdatedTime",
                    new StatementPreparator() {
                        @Override
                        public void prepare(PreparedStatement stmt) throws SQLException {
                            int i = 1;
                            stmt.setString(i++, entry.getMap());
                            stmt.setString(i++, entry.getKey());
                            stmt.setBytes(i++, entry.getValue());
                            stmt.setLong(i++, entry.getDeletedTime());
                            stmt.setString(i++, entry.getLastUpdatedNode());
                            stmt.setLong(i++, entry.getLastUpdatedTime());
                        }
                    });
        } catch (RuntimeException e) {
            if (!(e.getCause() instanceof SQLIntegrityConstraintViolationException)) throw e;
        }
    }


    /**
     * This transformer reads every row into a list in result order. JDBC getLong gives 0 for a SQL
     * NULL time.
     */
    private static final ResultTransformer<Collection<ReplicatedMapEntry>> ENTRY_TRANSFORMER =
            new ResultTransformer<Collection<ReplicatedMapEntry>>() {
                @Override
                public Collection<ReplicatedMapEntry> transform(ResultSet rs) throws SQLException {
                    Collection<ReplicatedMapEntry> entries = new ArrayList<>();
                    while (rs.next()) {
                        String map = rs.getString("map");
                        String key = rs.getString("key");
                        byte[] value = rs.getBytes("value");
                        Long deletedTime = rs.getLong("deletedTime");
                        String lastUpdatedNode = rs.getString("lastUpdatedNode");
                        Long lastUpdatedTime = rs.getLong("lastUpdatedTime");
                        entries.add(new ReplicatedMapEntry(map, key, value, deletedTime, lastUpdatedNode, lastUpdatedTime));
                    }
            return entries;
        }
    };


    /**
     * Only tombstones older than trimTime are deleted; rows with a negative deletedTime are never
     * removed.
     */
    public void trimOldEntries(final Long trimTime) {
        sqlUtil.executeUpdate(
                "DELETE FROM entry WHERE deletedTime >= 0 AND deletedTime < ?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setLong(i++, trimTime);
                    }
                });
    }


    /**
     * Any map that has a row is listed, including one whose rows are all tombstones.
     */
    public Set<String> getMaps() {
        return sqlUtil.executeQuery(
                "SELECT DISTINCT map FROM entry",
                new ResultTransformer<Set<String>>() {
                    @Override
                    public Set<String> transform(ResultSet rs) throws SQLException {
                        Set<String> maps = new HashSet<>();
                        while (rs.next()) {
                            maps.add(rs.getString("map"));
                        }
                        return maps;
                    }
                });
    }

}
