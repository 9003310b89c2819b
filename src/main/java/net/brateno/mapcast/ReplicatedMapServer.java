/*
 * Wires one replication node together: a single SQL database file backs the config, entry, state
 * and node URL tables, and every map handed out writes into that same store. The constructor opens
 * the database, reads this node's id from config and builds the reserved lag map. start() then
 * creates the HTTP server with entry, map and lag resources, URL discovery, the entry poller and a
 * housekeeping task, and starts them in that order. stop() halts them in reverse and shuts the
 * database down. Port, polling periods, socket timeout and discovery interface are read in
 * start(), while the two trim ages are read on every task run.
 */
package net.brateno.mapcast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.brateno.mapcast.api.LagResource;
import net.brateno.mapcast.api.MapResource;
import net.brateno.mapcast.discovery.NodeUrlDao;
import net.brateno.mapcast.discovery.NodeUrlDiscovery;
import net.brateno.mapcast.replication.EntryDao;
import net.brateno.mapcast.replication.EntryPoller;
import net.brateno.mapcast.replication.EntryResource;
import net.brateno.mapcast.replication.StateDao;
import net.brateno.mapcast.serializer.KeySerializer;
import net.brateno.mapcast.serializer.StringKeySerializer;
import net.brateno.mapcast.serializer.ValueSerializer;
import net.brateno.mapcast.serializer.XmlValueSerializer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.util.ConfigDao;
import net.brateno.mapcast.util.HttpResource;
import net.brateno.mapcast.util.HttpServer;
import net.brateno.mapcast.util.PeriodicTask;

import org.apache.log4j.Logger;

public class ReplicatedMapServer {

    private static final Logger log = Logger.getLogger(ReplicatedMapServer.class);

    /**
     * Reserved map name: getMap refuses it, and its rows hold each node's last write time in
     * milliseconds.
     */
    public static final String LAG_MAP_NAME = "lagMonitoring";
    public static final Integer MAX_CONTEXT_LENGTH = 40;

    /**
     * Passed as is to HttpServer in start().
     */
    private Integer port = 0;
    private Integer entryPollingPeriod = 30000;
    private Integer taskPollingPeriod = 60000;
    private Integer socketTimeout = 10000;
    /**
     * Subtracted from System.currentTimeMillis(), so it is in milliseconds: 604800000 is 7 days.
     */
    private Integer trimDeletedEntriesOlderThan = 604800000;
    /**
     * Also in milliseconds: 300000 is 5 minutes.
     */
    private Integer trimUnadvertisedUrlsOlderThan = 300000;
    private String discoveryInterface;

    private String context;
    private SqlUtil sqlUtil;
    private ConfigDao configDao;
    private EntryDao entryDao;
    private StateDao stateDao;
    private NodeUrlDao nodeUrlDao;

    private String node;
    private Map<String, Long> lagMonitoringMap;

    private HttpServer httpServer;
    private EntryPoller entryPoller;
    private NodeUrlDiscovery nodeUrlDiscovery;
    private PeriodicTask periodicTasks;

    /**
     * <p>
     * Creates a replicated map server for the given context path, with the
     * database stored in a file of name context/db inside the current working
     * directory.
     * </p>
     *
     * @param context the context name for this replication instance
     */
    public ReplicatedMapServer(String context) {
        // The context doubles as a directory name. For example, "orders" gives "orders/db" where
        // the separator is "/".
        this(context, context + File.separator + "db");
    }

    /**
     * Creates a replicated map server for the given context path and database
     * filename.
     *
     * @param context the context name for this replication instance
     * @param dbFilename the filename to use for the local database
     */
    public ReplicatedMapServer(String context, String dbFilename) {

        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (context.length() > MAX_CONTEXT_LENGTH) {
            throw new IllegalArgumentException("Context length too long");
        }

        if (dbFilename == null) {
            throw new IllegalArgumentException("Database filename cannot be null");
        }

        // create the DAOs
        this.context = context;
        // The DAOs and every map built by getMap share this one SqlUtil and therefore one
        // database.
        this.sqlUtil = new SqlUtil(dbFilename);
        this.configDao = new ConfigDao(sqlUtil);
        this.entryDao = new EntryDao(sqlUtil);
        this.stateDao = new StateDao(sqlUtil);
        this.nodeUrlDao = new NodeUrlDao(sqlUtil);

        // The node id must be known before the lag map is built, because that map stamps its
        // writes with it.
        this.node = this.configDao.getNode();

        // Passing null as its lag map stops the lag map's own writes from updating itself.
        this.lagMonitoringMap = new ReplicatedMapImpl<String, Long>(LAG_MAP_NAME, this.node, sqlUtil,
                new StringKeySerializer(), new XmlValueSerializer<Long>(), null);

    }

    public String getContext() {
        return context;
    }

    public <V extends Serializable> ReplicatedMap<String, V> getMap(String name) {
        return getMap(name, new StringKeySerializer(), new XmlValueSerializer<V>());
    }

    public <K, V extends Serializable> ReplicatedMap<K, V> getMap(String name, KeySerializer<K> keySerializer) {
        return getMap(name, keySerializer, new XmlValueSerializer<V>());
    }

    public <V extends Serializable> ReplicatedMap<String, V> getMap(String name,
            ValueSerializer<V> valueSerializer) {
        return getMap(name, new StringKeySerializer(), valueSerializer);
    }

    /**
     * Each call builds a new map object. Rows are keyed by map name, so two objects built with the
     * same name read and write the same entries.
     */
    public <K, V> ReplicatedMap<K, V> getMap(String name, KeySerializer<K> keySerializer,
            ValueSerializer<V> valueSerializer) {
        if (LAG_MAP_NAME.equals(name)) {
            throw new IllegalArgumentException("Map name is a reserved word");
        }
        return new ReplicatedMapImpl<K, V>(name, node, sqlUtil, keySerializer, valueSerializer,
                lagMonitoringMap);
    }

    public Map<String, Long> getLag() {
        // Copying iterates the lag map's entries, so the snapshot comes from one query and later
        // writes do not change it.
        return new HashMap<String, Long>(lagMonitoringMap);
    }

    public void setStaticUrls(Set<String> urls) {
        nodeUrlDao.setStaticUrls(urls);
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setEntryPollingPeriod(Integer entryPollingPeriod) {
        this.entryPollingPeriod = entryPollingPeriod;
    }

    public void setTaskPollingPeriod(Integer taskPollingPeriod) {
        this.taskPollingPeriod = taskPollingPeriod;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setTrimDeletedEntriesOlderThan(Integer trimDeletedEntriesOlderThan) {
        this.trimDeletedEntriesOlderThan = trimDeletedEntriesOlderThan;
    }

    public void setTrimUnadvertisedUrlsOlderThan(Integer trimUnadvertisedUrlsOlderThan) {
        this.trimUnadvertisedUrlsOlderThan = trimUnadvertisedUrlsOlderThan;
    }

    /**
     * Names the network interface, such as "lo", that discovery joins and pings on. Read only in
     * start().
     */
    public void setDiscoveryInterface(String discoveryInterface) {
        this.discoveryInterface = discoveryInterface;
    }

    public void start() {
        Collection<HttpResource> resources = new ArrayList<HttpResource>();
        resources.add(new EntryResource(entryDao));
        resources.add(new MapResource(this, entryDao));
        resources.add(new LagResource(this));

        httpServer = new HttpServer(context, node, port, resources);
        nodeUrlDiscovery = new NodeUrlDiscovery(context, node, nodeUrlDao, httpServer,
                discoveryInterface);
        entryPoller = new EntryPoller(context, node, nodeUrlDao, stateDao, entryDao, entryPollingPeriod,
                socketTimeout);
        this.periodicTasks = new PeriodicTask(context + "-" + getClass().getSimpleName(),
                taskPollingPeriod) {
            @Override
            public void doTask() {
                // The Integer age widens to long in the subtraction. For example, at 1,000,000,000
                // ms with the default age, trimTime is 395,200,000.
                long trimTime = System.currentTimeMillis() - trimDeletedEntriesOlderThan;
                log.debug(String.format("Trimming deleted entries older than [%tc]", new Date(trimTime)));
                entryDao.trimOldEntries(trimTime);

                trimTime = System.currentTimeMillis() - trimUnadvertisedUrlsOlderThan;
                log.debug(String.format("Trimming unadvertised URLs older than [%tc]", new Date(trimTime)));
                nodeUrlDao.trimOldUrls(trimTime);

                // The lag entry is refreshed only for a node that has written at least once, so a
                // node that never wrote does not appear in the lag map.
                if (lagMonitoringMap.get(node) != null) {
                    log.debug("Node has written and entry at some point, writing a periodic entry so lag can be monitored");
                    lagMonitoringMap.put(node, System.currentTimeMillis());
                }

                // Discovery is pinged once per task cycle after trimming.
                nodeUrlDiscovery.ping();
            }
        };

        // The HTTP server starts first, because discovery is given it and the other components may
        // rely on it being up.
        httpServer.start();
        nodeUrlDiscovery.start();
        entryPoller.start();
        periodicTasks.start();
        log.info(String.format("Started replicated map server for context [%s], node [%s]", context, node));
    }

    public void stop() {
        // The components that use the database stop before the SHUTDOWN statement below.
        periodicTasks.stop();
        entryPoller.stop();
        nodeUrlDiscovery.stop();
        httpServer.stop();
        // A later call on a map opens the database again.
        sqlUtil.executeUpdate("SHUTDOWN");
        log.info(String.format("Stopped replicated map server for context [%s], node [%s]", context, node));
    }

}
