/*
 * A plain stand-in for the ad server, which can't be had here: a JDK HttpServer on 127.0.0.1
 * answering GET /ad?type=T&placement=P&rewarded=R with {"html", "tilt", "forceOrientation"}, built
 * from the creative stubs/T.html; 404 for a type with no creative. Each answer numbers its
 * impression in place of %IMPRESSION%; a creative's data-tilt attribute gives the tilt, and a
 * creative with a tilt forces the orientation.
 */
package com.velneza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStub {

    private static final Pattern TYPE = Pattern.compile("(?:^|&)type=([A-Z_]+)");
    private static final Pattern TILT = Pattern.compile("data-tilt=\"([a-z]*)\"");

    private final HttpServer mServer;
    private final AtomicInteger mImpressions = new AtomicInteger();

    private AdServerStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    /**
     * Starts the stand-in at the given port, 0 for any free one.
     */
    public static AdServerStub start(int port) throws IOException {
        return new AdServerStub(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher type = TYPE.matcher(query == null ? "" : query);
        File creative = new File("stubs", (type.find() ? type.group(1) : "") + ".html");
        byte[] body = new byte[0];
        int status = 404;
        if (creative.isFile()) {
            String html = new String(Files.readAllBytes(creative.toPath()), StandardCharsets.UTF_8)
                    .replace("%IMPRESSION%", String.valueOf(mImpressions.incrementAndGet()));
            Matcher tilt = TILT.matcher(html);
            String tiltName = tilt.find() ? tilt.group(1) : "";
            body = ("{\"html\": " + JSONObject.quote(html) + ", \"tilt\": " + JSONObject.quote(tiltName)
                    + ", \"forceOrientation\": \"" + (tiltName.isEmpty() ? "0" : "1") + "\"}").getBytes(StandardCharsets.UTF_8);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
