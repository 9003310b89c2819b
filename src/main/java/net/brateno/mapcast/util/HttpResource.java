/*
 * Contract for a handler that HttpServer picks by matching its URL prefix.
 */
package net.brateno.mapcast.util;

import java.io.IOException;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public interface HttpResource {
	public String getUrl();
	public void handle(Request req, Response resp) throws IOException;
}
