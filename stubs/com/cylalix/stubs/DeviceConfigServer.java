/*
 * Stand-in: the device-config server of com.cylalix.adiplugins, for tests only (the real server
 * can't be had here). Serves its four GET endpoints under /DeviceConfigsServer/ on 127.0.0.1:
 * queryBtParam?mac=..&model=.. answers the Bluetooth parameter it holds for that model and MAC
 * as hex text (404 when it holds none); uploadLowSuccessPhone, uploadConnFailedPhone and
 * uploadUnsupportPhone keep the query they were given and answer "OK".
 */
package com.cylalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigServer {

    private final HttpServer server;
    private final Map<String, Integer> params = new HashMap<>();
    private final Map<String, List<Map<String, String>>> uploads = new HashMap<>();

    public DeviceConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeviceConfigsServer/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a Bluetooth parameter (connection type) for a phone model and reader MAC. */
    public synchronized void putParam(String model, String mac, int value) {
        params.put(model + "|" + mac, value);
    }

    /** The queries uploaded to an endpoint (e.g. "uploadLowSuccessPhone"), oldest first. */
    public synchronized List<Map<String, String>> uploads(String endpoint) {
        return new ArrayList<>(uploads.getOrDefault(endpoint, new ArrayList<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/DeviceConfigsServer/".length());
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        String body = null;
        synchronized (this) {
            if (endpoint.equals("queryBtParam")) {
                Integer value = params.get(query.get("model") + "|" + query.get("mac"));
                body = value == null ? null : Integer.toHexString(value).toUpperCase();
            } else if (endpoint.startsWith("upload")) {
                uploads.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(query);
                body = "OK";
            }
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
