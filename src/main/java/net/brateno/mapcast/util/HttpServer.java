/*
 * Serves HTTP on a socket through the Simple framework. Every response gets the context and node
 * headers. Each request goes to the first HttpResource whose URL is a prefix of the request path;
 * if none matches, the reply is a 404. start opens the connection and must run before stop, which
 * closes it. getPort reports the bound port only after start.
 */
package net.brateno.mapcast.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class HttpServer implements Container {
	private static final Logger log = Logger.getLogger(HttpServer.class);

	public static final String HEADER_CONTEXT = "X-mapcast-context";
	public static final String HEADER_NODE = "X-mapcast-node";

	private String context;
	private String node;
	private Collection<HttpResource> resources;
	private Connection connection;
	private Integer port;
	
	public HttpServer(String context, String node, Integer port, Collection<HttpResource> resources) {
		this.context = context;
		this.node = node;
		this.port = port;
		this.resources = resources;
	}
	
	public Integer getPort() {
		return port;
	}
	
	public void start() {
		try {
			connection = new SocketConnection(this);
			InetSocketAddress address = (InetSocketAddress) connection.connect(new InetSocketAddress(port));
			// With port 0 the operating system picks a free port; reading the bound address back
			// lets getPort report the real number.
			port = address.getPort(); // get the actual port the server bound to
			log.info(String.format("Started replicated map HTTP server on port [%d]", port));
		}  catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void stop() {
		try {
			// connection is assigned only in start, so calling stop first would fail here.
			connection.close();
		} catch (IOException e) {
			log.error("Error shutting down, meh", e);
		}
	}
	
	public void handle(Request req, Response resp) {
		long startTime = System.currentTimeMillis();
		String path = req.getPath().getPath();
		String ip = req.getClientAddress().toString();
		
		try {
			// The headers are added before dispatch, so resource replies, 404s and 500s all carry
			// them.
			resp.add(HEADER_CONTEXT, context);
			resp.add(HEADER_NODE, node);
			
			HttpResource resource = getResource(path);
			if(resource != null) {
				resource.handle(req, resp);
			} else {
				log.warn(String.format("Unrecognised request [%s] for IP [%s], returning 404", path, ip));
				resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
			}
		} catch (Exception e) {
			log.error(String.format("Error handling request [%s] for IP [%s]", path, ip), e);
			resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
		} finally {	
			try {
				// Closing the output stream in finally ends the response on every path: success,
				// 404 or error.
				resp.getOutputStream().close();
			} catch (IOException e) {
				log.error("Error closing connection, meh", e);
			}
			
			log.debug(String.format("Handled request [%s] for IP [%s] in %d ms", path, ip, System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * The collection's iteration order decides overlaps: for the path /map/entries/1, whichever of
	 * /map or /map/entries comes first wins.
	 */
	private HttpResource getResource(String path) {
		for(HttpResource resource : resources) {
			if(path.startsWith(resource.getUrl())) {
				return resource;
			}
		}

		return null;
	}
}
