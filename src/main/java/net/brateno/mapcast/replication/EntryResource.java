/*
 * Serves replicated map entries over HTTP. A GET to the exact entries path reads per-node "since"
 * times and an excluded node from the query string. It then asks the entry DAO for at most a fixed
 * number of newer entries and writes them as one MIME multipart body. Each entry becomes a part:
 * its headers carry the map, key, deletion time, last updating node and last update time, and its
 * body is the raw value bytes.
 */
package net.brateno.mapcast.replication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.brateno.mapcast.util.HttpResource;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class EntryResource implements HttpResource {

	private static final Logger log = Logger.getLogger(EntryResource.class);
	
	public static final String URL = "/entries/";
	
	public static final String HEADER_MAP = "map";
	public static final String HEADER_KEY = "key";
	public static final String HEADER_DELETED = "deleted";
	public static final String HEADER_LAST_UPDATED_NODE = "lastUpdatedNode";
	public static final String HEADER_LAST_UPDATED_TIME = "lastUpdatedTime";
	
	/**
	 * Upper bound on parts in one response, passed straight to the DAO query.
	 */
	public static final Integer MAX_ENTRIES_PER_POLL = 50;
	
	
	private EntryDao entryDao;
	
	
	public EntryResource(EntryDao entryDao) {
		this.entryDao = entryDao;
	}
	
	
	public String getUrl() {
		return URL;
	}
	
	public void handle(Request req, Response resp) throws IOException {
		
		if (!"GET".equals(req.getMethod())) {
			resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
			return;
		}
		
		// Only the exact path matches, so "/entries/x" or "/entries" gets 404.
		if (!URL.equals(req.getPath().getPath())) {
			resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			return;
		}
		
		try {
			
			Map<String, Long> sinceTimes = getSinceTimes(req.getParameter("since"));
			String excludeNode = req.getParameter("excludeNode");
			OutputStream out = resp.getOutputStream();
		
			MimeMultipart multipart = new MimeMultipart();
			
			for (ReplicatedMapEntry entry : entryDao.getEntriesSince(excludeNode, sinceTimes, MAX_ENTRIES_PER_POLL)) {
				MimeBodyPart part = new MimeBodyPart();
				part.setHeader(HEADER_MAP, entry.getMap());
				part.setHeader(HEADER_KEY, entry.getKey());
				part.setHeader(HEADER_DELETED, entry.getDeletedTime().toString());
				part.setHeader(HEADER_LAST_UPDATED_NODE, entry.getLastUpdatedNode());
				part.setHeader(HEADER_LAST_UPDATED_TIME, entry.getLastUpdatedTime().toString());
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(entry.getValue(), "application/octet-stream")));
				multipart.addBodyPart(part);
			}
			// With no entries the reply is 204, with no body and no content type set.
			if (multipart.getCount() > 0) {
				resp.set("content-type", multipart.getContentType());
				multipart.writeTo(out);
			} else {
				resp.setCode(HttpURLConnection.HTTP_NO_CONTENT);
			}
			
		} catch (MessagingException e) {
			// MIME errors are only logged, and the response keeps whatever code it already had.
			log.error(String.format("Error generating mime for request [%s]", req.getPath().getPath()), e);
		}
	}

	
	/**
	 * Parses comma-separated "node:time" pairs into a map, so "n1:100,n2:250" gives {n1=100,
	 * n2=250}. A repeated node keeps its last time, and null or empty input gives an empty map.
	 * Each item needs a colon, and its time must parse as a long.
	 */
	private static Map<String, Long> getSinceTimes(String sinceTimesStr) {
		Map<String, Long> sinceTimes = new HashMap<String, Long>();
		if (sinceTimesStr != null && sinceTimesStr.length() > 0) {
			for (String sinceTimeStr : sinceTimesStr.split(",")) {
				String[] nodeAndTime = sinceTimeStr.split(":");
				String node = nodeAndTime[0];
				Long time = Long.valueOf(nodeAndTime[1]);
				sinceTimes.put(node, time);
			}
		}
		return sinceTimes;
	}
	
}
