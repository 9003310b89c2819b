/*
 * Lets a user browse and edit replicated maps over HTTP. The part of the path after the prefix is
 * split at its first slash into a map name and a key. An empty remainder lists every map name in
 * the entry table as HTML links. A map name with an empty key lists one page of keys, with a
 * "More..." link that continues from the last key shown. A map name with a key returns the raw
 * stored bytes on GET and stores the request body raw on PUT. The map named LAG_MAP_NAME is left
 * out of the listing and is answered as if it were an unknown path.
 */
package net.brateno.mapcast.api;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.brateno.mapcast.ReplicatedMap;
import net.brateno.mapcast.ReplicatedMapServer;
import net.brateno.mapcast.replication.EntryDao;
import net.brateno.mapcast.util.HttpResource;

import org.apache.log4j.lf5.util.StreamUtils;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class MapResource implements HttpResource {

    public static final String URL = "/maps/";

    /**
     * This is the page size for the key listing. A page counts as full when the returned set has
     * at least this many keys, so a final page of exactly 50 keys still shows a "More..." link.
     */
    public static final Integer KEY_LIMIT = 50;

    private ReplicatedMapServer server;

    private EntryDao entryDao;
    

    public MapResource(ReplicatedMapServer server, EntryDao entryDao) {
        this.server = server;
        this.entryDao = entryDao;
    }

    @Override
    public String getUrl() {
        return URL;
    }

    @Override
    public void handle(Request req, Response resp) throws IOException {

        // The path is assumed to start with the prefix. For example "/maps/users/alice" leaves
        // "users/alice", and "/maps/" leaves "", which selects the map listing.
        String path = req.getPath().getPath().substring(URL.length());
        if (path.length() == 0) {
            if (!"GET".equals(req.getMethod())) {
                resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
                return;
            }

            resp.set("content-type", "text/html");
            PrintStream out = resp.getPrintStream();
            out.print("<html><body>");
            for (String map : entryDao.getMaps()) {
                if (!ReplicatedMapServer.LAG_MAP_NAME.equals(map)) {
                    String escaped = escapeHtml(map);
                    out.print("<a href=\"" + escaped + "/\">" + escaped + "</a><br />");
                }
            }
            out.print("</body></html>");

        } else {
            // Only the first slash splits the remainder, so "users/a/b" gives the map "users" and
            // the key "a/b"; "users/" gives an empty key, which selects the key listing.
            int indexOfSlash = path.indexOf('/');
            if (indexOfSlash >= 0) {
                String map = path.substring(0, indexOfSlash);
                if (!ReplicatedMapServer.LAG_MAP_NAME.equals(map)) {
                    handleMap(req, resp, map, path.substring(indexOfSlash + 1));
                    return;
                }
            }

            // A remainder with no slash, such as "users", and any path into the lag map end here:
            // a non-GET request gets 405 and a GET gets 404.
            if (!"GET".equals(req.getMethod())) {
                resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
            } else {
                resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
            }
        }
    }

    private void handleMap(Request req, Response resp, String mapName, String keyName) throws IOException {
        ReplicatedMap<String, ? extends Serializable> map = server.getMap(mapName);

        if (keyName.length() == 0) {
            if (!"GET".equals(req.getMethod())) {
                resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
                return;
            }

            resp.set("content-type", "text/html");
            PrintStream out = resp.getPrintStream();
            out.print("<html><body>");
            String keyFrom = req.getParameter("keyFrom");
            Set<String> keys;
            if (keyFrom != null) {
                keys = map.keySet(keyFrom, KEY_LIMIT);
            } else {
                keys = map.keySet(KEY_LIMIT);
            }
            for (String key : keys) {
                out.print("<a href=\"" + urlEncode(key) + "\">" + escapeHtml(key) + "</a><br />");
                // keyFrom ends as the last key in the set's iteration order, and that key becomes
                // the keyFrom parameter of the "More..." link for the next page.
                keyFrom = key;
            }
            if (keys.size() >= KEY_LIMIT) {
                out.print("---<br /><a href=\"?keyFrom=" + urlEncode(keyFrom) + "\">More...</a><br />");
            }
            out.print("</body></html>");

        } else {
            if ("GET".equals(req.getMethod())) {
                if (map.containsKey(keyName)) {
                    // The stored bytes are written unchanged, and no content type is set for them.
                    resp.getPrintStream().write(map.getRaw(keyName));
                } else {
                    resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
                }

            } else if ("PUT".equals(req.getMethod())) {
                // The whole request body is read into memory and stored as the raw value, and the
                // response keeps its default code.
                byte[] bytes = StreamUtils.getBytes(req.getInputStream());
                map.putRaw(keyName, bytes);

            } else {
                resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
            }
        }
    }

    // Keys go into links, so encode them; a path keeps a '+' as it is, so a space is %20
    private static String urlEncode(String str) {
        return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // Map and key names are user supplied, so escape them before writing into HTML
    private static String escapeHtml(String str) {
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

}
