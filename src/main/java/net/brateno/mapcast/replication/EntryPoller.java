/*
 * Pulls entries from peers on a daemon thread. Each round it takes the least recently used peer
 * URL and requests EntryResource, passing excludeNode and the since times from StateDao. Each
 * multipart part of the reply is applied through EntryDao.putEntry and its node and time are
 * recorded in StateDao. The request is repeated while replies come back full, then the URL is
 * marked used and the thread sleeps for pollingPeriod milliseconds. A reply from another context
 * or from this node is rejected.
 */
package net.brateno.mapcast.replication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.brateno.mapcast.discovery.NodeUrlDao;
import net.brateno.mapcast.util.HttpServer;

import org.apache.log4j.Logger;
import org.apache.log4j.lf5.util.StreamUtils;

public class EntryPoller implements Runnable {

    private static final Logger log = Logger.getLogger(EntryPoller.class);

    private String context;
    private String node;
    private NodeUrlDao nodeUrlDao;
    private StateDao stateDao;
    private EntryDao entryDao;
    private Integer pollingPeriod;
    private Integer socketTimeout;

    private Thread thread;


    public EntryPoller(
            String context,
            String node,
            NodeUrlDao nodeUrlDao,
            StateDao stateDao,
            EntryDao entryDao,
            Integer pollingPeriod,
            Integer socketTimeout) {

        this.context = context;
        this.node = node;
        this.nodeUrlDao = nodeUrlDao;
        this.stateDao = stateDao;
        this.entryDao = entryDao;
        this.pollingPeriod = pollingPeriod;
        this.socketTimeout = socketTimeout;
    }


    public void start() {
        thread = new Thread(this, context + "-" + this.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }


    public void stop() {
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void run() {
        while (!thread.isInterrupted()) {

            String baseUrl = nodeUrlDao.getLeastRecentlyUsedUrl();
            if (baseUrl == null) {
                log.info("Couldn't find any URLs to poll");
            } else {
                boolean moreToProcess = true;
                // The same peer is polled again while each reply fills a page. Any error returns
                // false and ends this inner loop.
                while (!thread.isInterrupted() && moreToProcess) {
                    log.info(String.format("Polling %s", baseUrl));
                    moreToProcess = process(baseUrl);
                }

                // This runs even after a failed poll, so a failing peer moves to the back of the
                // rotation.
                nodeUrlDao.setUsed(baseUrl);
            }

            try {
                log.debug("Pausing before polling again");
                Thread.sleep(pollingPeriod);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag when it throws. Setting the flag again
                // lets the loop test see it and exit.
                thread.interrupt();
            }
        }
    }


    private boolean process(String baseUrl) {
        // The state is read again for each request, so the since times include the entries that
        // the previous request just applied.
        Map<String, Long> state = stateDao.getState();
        String url =
            baseUrl + EntryResource.URL +
            "?excludeNode=" + urlEncode(node) +
            getSinceTimes(state);
        InputStream in = null;
        try {
            URLConnection conn = new URL("http://" + url).openConnection();
            conn.setConnectTimeout(socketTimeout);
            conn.setReadTimeout(socketTimeout);

            in = conn.getInputStream();

            // The headers are read after getInputStream has made the request, and they identify
            // the responding peer.
            String remoteContext = conn.getHeaderField(HttpServer.HEADER_CONTEXT);
            String remoteNode = conn.getHeaderField(HttpServer.HEADER_NODE);
            if (!context.equals(remoteContext)) {
                log.error(String.format("URL [%s] is for other context [%s], this shouldn't happen",
                        baseUrl, remoteContext));
                return false;
            }
            if (node.equals(remoteNode)) {
                log.error(String.format("URL [%s] is for our node, this shouldn't happen",
                        baseUrl));
                return false;
            }

            return process(in, conn.getContentType());

        } catch (Exception e) {
            log.warn(String.format("Error making request to [%s]", "http://" + url), e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("Error closing connection, meh", e);
                }
            }
        }
    }


    private Boolean process(InputStream in, String contentType) throws IOException {
        try {
            // Without a content type there is no boundary to parse, so nothing is applied.
            if (contentType == null) return false;

            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(in, contentType));
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                String map = part.getHeader(EntryResource.HEADER_MAP)[0];
                String key = part.getHeader(EntryResource.HEADER_KEY)[0];
                Long deletedTime = Long.valueOf(part.getHeader(EntryResource.HEADER_DELETED)[0]);
                String lastUpdatedNode = part.getHeader(EntryResource.HEADER_LAST_UPDATED_NODE)[0];
                Long lastUpdatedTime = Long.valueOf(part.getHeader(EntryResource.HEADER_LAST_UPDATED_TIME)[0]);

                byte[] value = StreamUtils.getBytes(part.getInputStream());

                ReplicatedMapEntry entry = new ReplicatedMapEntry(map, key, value, deletedTime, lastUpdatedNode, lastUpdatedTime);
                entryDao.putEntry(entry);
                // The state advances after every part, so if a later part fails, the earlier parts
                // stay applied and are not requested again. The state advances even when putEntry
                // drops a stale entry.
                stateDao.updateState(lastUpdatedNode, lastUpdatedTime);
            }

            // A full reply may mean more entries remain, so returning true asks for another
            // request.
            return multipart.getCount() >= EntryResource.MAX_ENTRIES_PER_POLL;

        } catch (MessagingException e) {
            log.error("Error parsing mime entries", e);
            return false;
        }
    }


    private static String getSinceTimes(Map<String,Long> state) {
        // With an empty state the since parameter is left out. Otherwise the pairs are joined, for
        // example {a=100, b=200} becomes "a:100,b:200" in map order, and then encoded.
        if (state.size() == 0) return "";

        String sinceTimes = "";
        for (Map.Entry<String,Long> entry : state.entrySet()) {
            sinceTimes += entry.getKey() + ":" + entry.getValue() + ",";
        }
        // Drop the trailing comma
        sinceTimes = sinceTimes.substring(0, sinceTimes.length() - 1);
        return "&since=" + urlEncode(sinceTimes);
    }


    private static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
