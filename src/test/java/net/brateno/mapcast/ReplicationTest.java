/*
 * Starts real nodes the way a caller would, on free local ports with multicast discovery on the
 * loopback interface and 300 ms polling, then checks them over HTTP and through their maps. The
 * tests cover the HTML map browser and raw value access, the lag heartbeat, replication of puts,
 * removes and clears between two nodes, reaching a peer through static URLs, trimming of deleted
 * entries and stale URLs, and a clean stop. Replication is asynchronous, so most checks poll with
 * await until a condition holds or twenty seconds pass. Each node keeps its database in a folder
 * named after its context and port.
 */
package net.brateno.mapcast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.brateno.mapcast.api.MapResource;
import net.brateno.mapcast.discovery.NodeUrlDao;
import net.brateno.mapcast.sql.SqlUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Nodes started as a caller starts them, with discovery on lo. Each test has its own context.
 */
public class ReplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReplicatedMapServer node(String context, int port) {
        // The server is only configured here; each test calls start() when its setup is ready.
        ReplicatedMapServer server = new ReplicatedMapServer(context, dbFile(context, port));
        server.setPort(port);
        server.setDiscoveryInterface("lo");
        server.setEntryPollingPeriod(300);
        server.setTaskPollingPeriod(300);
        return server;
    }

    private String dbFile(String context, int port) {
        // Context plus port gives two nodes of the same context separate databases.
        return new File(folder.getRoot(), context + port + File.separator + "db").getPath();
    }

    @Test
    public void httpMapApi() throws Exception {
        int port = freePort();
        ReplicatedMapServer server = node("httpMapApi", port);
        server.start();
        ReplicatedMap<String, String> fruit = server.getMap("fruit");
        // The loop writes one key more than the first page shows, k00 through k50, which forces
        // the More link.
        for (int i = 0; i <= MapResource.KEY_LIMIT; i++) {
            fruit.put(String.format("k%02d", i), "v");
        }
        // The '<' in this name checks HTML escaping in the listing.
        server.getMap("x<y").put("k", "v");

        HttpURLConnection conn = request("GET", port, "/maps/", null);
        assertEquals("httpMapApi", conn.getHeaderField("X-mapcast-context"));
        // Kept to confirm below that error responses carry the same node header.
        String node = conn.getHeaderField("X-mapcast-node");
        String maps = new String(body(conn), UTF_8);
        assertTrue(maps.contains("<a href=\"fruit/\">fruit</a>"));
        assertTrue(maps.contains("<a href=\"x&lt;y/\">x&lt;y</a>"));
        assertFalse(maps.contains(ReplicatedMapServer.LAG_MAP_NAME));

        String page = get(port, "/maps/fruit/");
        assertTrue(page.contains("<a href=\"k00\">k00</a>"));
        assertTrue(page.contains("<a href=\"k49\">k49</a>"));
        assertFalse(page.contains("k50"));
        // The More link sets keyFrom to the last key shown, and the next page starts after that
        // key.
        assertTrue(page.contains("<a href=\"?keyFrom=k49\">More...</a>"));
        page = get(port, "/maps/fruit/?keyFrom=k49");
        assertTrue(page.contains("<a href=\"k50\">k50</a>"));
        assertFalse(page.contains("k49") || page.contains("More..."));

        // Zero, 0xff and CRLF bytes check that raw values pass through HTTP unchanged in both
        // directions.
        byte[] raw = { 0, 1, (byte) 0xff, '\r', '\n' };
        assertEquals(200, request("PUT", port, "/maps/fruit/raw", raw).getResponseCode());
        assertArrayEquals(raw, body(request("GET", port, "/maps/fruit/raw", null)));
        assertArrayEquals(raw, fruit.getRaw("raw"));

        conn = request("GET", port, "/maps/fruit/missing", null);
        assertEquals(404, conn.getResponseCode());
        assertEquals(node, conn.getHeaderField("X-mapcast-node"));
        // PUT and GET are accepted on an entry, but POST gets 405.
        assertEquals(405, request("POST", port, "/maps/fruit/raw", raw).getResponseCode());
    }

    @Test
    public void lag() throws Exception {
        int portA = freePort();
        ReplicatedMapServer a = node("lag", portA);
        ReplicatedMapServer b = node("lag", freePort());
        a.start();
        b.start();
        a.getMap("m").put("k", "v");

        HttpURLConnection conn = request("GET", portA, "/lag/", null);
        assertEquals("text/csv", conn.getContentType());
        String nodeA = conn.getHeaderField("X-mapcast-node");
        // The lag CSV line reads node identity, then a time.
        String[] line = new String(body(conn), UTF_8).trim().split(",");
        assertEquals(nodeA, line[0]);
        long written = Long.parseLong(line[1]);
        // The time grows without any further write, so a periodic task must be refreshing it.
        await("heartbeat", () -> Long.parseLong(get(portA, "/lag/").trim().split(",")[1]) > written);
        // B learns A's lag entry only through replication.
        await("lag replicated", () -> b.getLag().containsKey(nodeA));
    }

    @Test
    public void replication() throws Exception {
        // Written before the nodes know each other, A's write the later one. A hears B's first
        // PING, so A is the first to pull and must keep its own write.
        ReplicatedMapServer b = node("replication", freePort());
        b.getMap("m").put("both", "first");
        ReplicatedMapServer a = node("replication", freePort());
        a.getMap("m").put("both", "second");
        a.start();
        // Packets that are no PING of this context must not end A's discovery.
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setNetworkInterface(NetworkInterface.getByName("lo"));
            // One bare PING and one PING for another context, sent to the group and port that A's
            // discovery listens on.
            for (String data : new String[] { "PING", "PING replication other x" }) {
                byte[] bytes = data.getBytes(UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("239.54.113.10"), 4446));
            }
        }
        b.start();

        ReplicatedMap<String, String> mapA = a.getMap("m");
        ReplicatedMap<String, String> mapB = b.getMap("m");
        // Sixty keys plus "both" make the 61 entries B must reach.
        for (int i = 0; i < 60; i++) {
            mapA.put("k" + i, "v" + i);
        }
        // B must end with A's later "second", not keep its own "first".
        await("entries replicated", () -> mapB.size() == 61 && "second".equals(mapB.get("both")));
        assertEquals("second", mapA.get("both"));
        assertEquals("v59", mapB.get("k59"));

        // Removes and clears reach B as deletions.
        mapA.remove("k0");
        await("remove replicated", () -> !mapB.containsKey("k0"));
        mapA.clear();
        await("clear replicated", () -> mapB.isEmpty());
    }

    @Test
    public void staticUrls() throws Exception {
        int portA = freePort();
        ReplicatedMapServer a = node("staticUrls", portA);
        ReplicatedMapServer b = node("staticUrls", freePort());
        // Ten-minute task periods keep A from sending another PING during the test.
        a.setTaskPollingPeriod(600000);
        b.setTaskPollingPeriod(600000);
        a.getMap("m").put("k", "v");
        // Right after a write, A's lag value is the only one present.
        long written = a.getLag().values().iterator().next();
        a.start();
        // A's only PING follows its first heartbeat, so B, started after it, cannot hear it.
        await("first task run", () -> a.getLag().values().iterator().next() > written);

        // A host:port entry lets B pull from A without hearing any discovery packet.
        b.setStaticUrls(Collections.singleton("127.0.0.1:" + portA));
        b.start();
        await("put replicated", () -> "v".equals(b.getMap("m").get("k")));
    }

    @Test
    public void maintenance() throws Exception {
        int port = freePort();
        ReplicatedMapServer server = node("maintenance", port);
        // With both thresholds at 1, the removed entry and the unadvertised URL become old enough
        // to trim almost at once.
        server.setTrimDeletedEntriesOlderThan(1);
        server.setTrimUnadvertisedUrlsOlderThan(1);
        ReplicatedMap<String, String> map = server.getMap("m");
        map.put("kept", "v");
        map.put("gone", "v");
        map.remove("gone");
        SqlUtil sqlUtil = new SqlUtil(dbFile("maintenance", port));
        // Stores a URL that no running node advertises, so maintenance should drop it while the
        // static URL stays.
        new NodeUrlDao(sqlUtil).putUrl("127.0.0.1:1");
        server.setStaticUrls(Collections.singleton("127.0.0.1:2"));
        server.start();

        // Excluding a node identity that no one has makes the listing show every entry of this
        // node.
        await("trimmed", () -> !get(port, "/entries/?excludeNode=x").contains("key: gone")
                && urls(sqlUtil).equals(Collections.singleton("127.0.0.1:2")));
        HttpURLConnection conn = request("GET", port, "/entries/?excludeNode=x", null);
        assertTrue(new String(body(conn), UTF_8).contains("key: kept"));
        String node = conn.getHeaderField("X-mapcast-node");
        // No entry of this node is newer than Long.MAX_VALUE, so the body is empty and no content
        // type is set.
        conn = request("GET", port, "/entries/?excludeNode=x&since=" + node + ":" + Long.MAX_VALUE, null);
        assertEquals(0, body(conn).length);
        assertNull(conn.getContentType());
    }

    private static Set<String> urls(SqlUtil sqlUtil) {
        // Reads the url table directly, bypassing the server.
        return sqlUtil.executeQuery("SELECT url FROM url", (ResultSet rs) -> {
            Set<String> urls = new HashSet<String>();
            while (rs.next()) {
                urls.add(rs.getString("url"));
            }
            return urls;
        });
    }

    @Test
    public void stop() throws Exception {
        int port = freePort();
        ReplicatedMapServer server = node("stop", port);
        server.start();
        assertEquals(200, request("GET", port, "/maps/", null).getResponseCode());
        server.stop();
        // A missing .lck file shows the database was closed.
        assertFalse(new File(dbFile("stop", port) + ".lck").exists());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Node threads are named with the context and a dash, so none may outlive stop().
            assertFalse(thread.getName(), thread.getName().startsWith("stop-"));
        }
        try {
            // The HTTP listener must be closed, so connecting fails with an IOException.
            request("GET", port, "/maps/", null).getResponseCode();
            fail("Expected the port to be closed");
        } catch (IOException expected) {
        }
    }

    private static int freePort() throws IOException {
        // The system picks a free port; the socket is closed before returning so the node can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms and fails after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static HttpURLConnection request(String method, int port, String path, byte[] body)
            throws IOException {
        // Opening the connection sends nothing; the request goes out on the body write,
        // getResponseCode or getInputStream.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body);
        }
        return conn;
    }

    private static byte[] body(HttpURLConnection conn) throws IOException {
        // getInputStream throws on an error status, so this is only used on responses expected to
        // succeed.
        return conn.getInputStream().readAllBytes();
    }

    private static String get(int port, String path) throws IOException {
        return new String(body(request("GET", port, path, null)), UTF_8);
    }

}
