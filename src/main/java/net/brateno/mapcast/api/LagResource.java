/*
 * Serves a CSV listing of the server's lag values: a GET on exactly the lag path gets one
 * "name,value" line for each entry of the map that getLag returns. Any other method gets 405 and
 * any other path gets 404, both with no body.
 */
package net.brateno.mapcast.api;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Map;

import net.brateno.mapcast.ReplicatedMapServer;
import net.brateno.mapcast.util.HttpResource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class LagResource implements HttpResource {

    public static final String URL = "/lag/";

    private ReplicatedMapServer server;
    

    public LagResource(ReplicatedMapServer server) {
        this.server = server;
    }

    @Override
    public String getUrl() {
        return URL;
    }

    @Override
    public void handle(Request req, Response resp) throws IOException {
        if (!"GET".equals(req.getMethod())) {
            resp.setCode(HttpURLConnection.HTTP_BAD_METHOD);
            return;
        }
        // This check comes after the method check, so a POST to a wrong path still gets 405 rather
        // than 404.
        if (!URL.equals(req.getPath().getPath())) {
            resp.setCode(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }

        resp.set("content-type", "text/csv");
        PrintStream out = resp.getPrintStream();
        for (Map.Entry<String, Long> entry : server.getLag().entrySet()) {
            out.println(entry.getKey() + "," + entry.getValue());
        }
    }

}
