/*
 * Carries one map entry's full state: map name, key, raw value bytes, deletion time and the node
 * and time of its last update. The constructor sets every field and the class offers only getters.
 */
package net.brateno.mapcast.replication;

/**
 * One row of the entry table as it travels between EntryDao, EntryResource and EntryPoller.
 */
public class ReplicatedMapEntry {

    private String map;
    private String key;
    private byte[] value;
    /**
     * Boxed Longs, so deletedTime and lastUpdatedTime can be null; getValue returns the stored
     * array itself, not a copy.
     */
    private Long deletedTime;
    private String lastUpdatedNode;
    private Long lastUpdatedTime;


    public ReplicatedMapEntry(String map, String key, byte[] value, Long deletedTime,
            String lastUpdatedNode, Long lastUpdatedTime) {
        this.map = map;
        this.key = key;
        this.value = value;
        this.deletedTime = deletedTime;
        this.lastUpdatedNode = lastUpdatedNode;
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getMap() {
        return map;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    public Long getDeletedTime() {
        return deletedTime;
    }

    public String getLastUpdatedNode() {
        return lastUpdatedNode;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

}
