/*
 * Exercises ReplicatedMapServer on its local database without ever calling start(): the map
 * operations, the refusal of bad keys and names, persistence of entries and node identity across a
 * restart, and custom value and key serializers. Every test gets a fresh database file inside a
 * JUnit temporary folder, which is removed after the test.
 */
package net.brateno.mapcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.brateno.mapcast.serializer.BinaryValueSerializer;
import net.brateno.mapcast.serializer.KeySerializer;
import net.brateno.mapcast.sql.SqlUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplicatedMapServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dbFile() {
        // The folder root is new for each test, so no entries leak from one test into another.
        return new File(folder.getRoot(), "db").getPath();
    }

    @Test
    public void localMap() {
        ReplicatedMap<String, String> map = new ReplicatedMapServer("local", dbFile()).getMap("fruit");
        assertTrue(map.isEmpty());

        assertNull(map.put("b", "blackberry"));
        // put returns the value it replaced, here "blackberry".
        assertEquals("blackberry", map.put("b", "banana"));
        map.put("a", "apple");
        Map<String, String> more = new HashMap<String, String>();
        more.put("c", "cherry");
        more.put("d", "date");
        map.putAll(more);
        // After putAll, "more" gets a and b as well, so it mirrors the map's full contents for the
        // entrySet comparison below.
        more.put("a", "apple");
        more.put("b", "banana");

        assertEquals("banana", map.get("b"));
        assertTrue(map.containsKey("a"));
        assertTrue(map.containsValue("cherry"));
        assertFalse(map.containsValue("fig"));
        assertEquals(4, map.size());
        assertFalse(map.isEmpty());
        // Keys come back in ascending string order, not in insertion order.
        assertEquals(Arrays.asList("a", "b", "c", "d"), new ArrayList<String>(map.keySet()));
        assertEquals(new HashSet<String>(Arrays.asList("apple", "banana", "cherry", "date")),
                new HashSet<String>(map.values()));
        assertEquals(more.entrySet(), map.entrySet());
        Map.Entry<String, String> entry = map.entrySet().iterator().next();
        // setValue returns the value held before the change, which must match the copy in "more"
        // for whichever key comes first.
        assertEquals(more.get(entry.getKey()), entry.setValue("changed"));
        // keySet(2) gives the first two keys; keySet("b", 5) starts after "b" and excludes it, so
        // only c and d remain even though up to five were allowed.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(map.keySet(2)));
        assertEquals(Arrays.asList("c", "d"), new ArrayList<String>(map.keySet("b", 5)));

        assertEquals("banana", map.remove("b"));
        assertNull(map.get("b"));
        assertFalse(map.containsKey("b"));
        assertEquals(3, map.size());
        // A removed key counts as absent, so putting it again reports no previous value.
        assertNull(map.put("b", "blueberry"));
        assertEquals("blueberry", map.get("b"));

        map.putRaw("raw", new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, map.getRaw("raw"));

        map.clear();
        assertTrue(map.isEmpty());
        assertEquals(0, map.size());
        assertNull(map.get("a"));
    }

    @Test
    public void refusesBadKeysAndNames() {
        ReplicatedMapServer server = new ReplicatedMapServer("local", dbFile());
        ReplicatedMap<String, String> map = server.getMap("fruit");
        // A null key and a 41-character key are refused, while a key of the wrong type only reads
        // as missing instead of throwing.
        refused(() -> map.put(null, "x"));
        refused(() -> map.put("12345678901234567890123456789012345678901", "x"));
        assertNull(map.get(Integer.valueOf(1)));
        assertFalse(map.containsKey(Integer.valueOf(1)));
        // A 21-character map name, the reserved lag map name and a 41-character context are all
        // refused.
        refused(() -> server.getMap("123456789012345678901"));
        refused(() -> server.getMap(ReplicatedMapServer.LAG_MAP_NAME));
        refused(() -> new ReplicatedMapServer("12345678901234567890123456789012345678901", dbFile()));
    }

    /**
     * Passes only when the call throws IllegalArgumentException; any other exception escapes and
     * fails the test.
     */
    private static void refused(Runnable call) {
        try {
            call.run();
            fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void keepsEntriesAndNodeAcrossRestart() {
        ReplicatedMapServer first = new ReplicatedMapServer("local", dbFile());
        first.<String>getMap("fruit").put("a", "apple");
        // The lag map's keys are the node identities this server knows.
        Set<String> nodes = first.getLag().keySet();
        // Shuts the database down through a separate SqlUtil on the same file, so a second server
        // can open it.
        new SqlUtil(dbFile()).executeUpdate("SHUTDOWN");

        ReplicatedMapServer second = new ReplicatedMapServer("local", dbFile());
        ReplicatedMap<String, String> map = second.getMap("fruit");
        assertEquals("apple", map.get("a"));
        map.put("b", "banana");
        // The restarted server writes under the same node identity, so no new key appears in the
        // lag map.
        assertEquals(nodes, second.getLag().keySet());
    }

    @Test
    public void serializers() {
        ReplicatedMapServer server = new ReplicatedMapServer("local", dbFile());
        ReplicatedMap<String, ArrayList<Integer>> binary = server.getMap("binary",
                new BinaryValueSerializer<ArrayList<Integer>>());
        binary.put("list", new ArrayList<Integer>(Arrays.asList(1, 2)));
        assertEquals(Arrays.asList(1, 2), binary.get("list"));
        // Java object serialization streams begin with 0xAC, showing the value is stored in that
        // form.
        assertEquals((byte) 0xAC, binary.getRaw("list")[0]);

        ReplicatedMap<Integer, String> numbered = server.getMap("numbered", new KeySerializer<Integer>() {
            public Integer toObject(String key) {
                return Integer.valueOf(key);
            }

            public String fromObject(Object obj) {
                // Any non-Integer key maps to null.
                return obj instanceof Integer ? obj.toString() : null;
            }
        });
        numbered.put(10, "ten");
        numbered.put(9, "nine");
        assertEquals("ten", numbered.get(10));
        // Keys are ordered by their string forms, and "10" sorts before "9".
        assertEquals(Arrays.asList(10, 9), new ArrayList<Integer>(numbered.keySet()));
    }

}
