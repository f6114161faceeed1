// Stand-in for the message trace log service (not product code): keeps posted JSON lines in memory.
package com.pelbevia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the trace log service, on 127.0.0.1 over HTTP.
 * <ul>
 *     <li>POST /select/logsql/query, form parameters (body or URL) query=msgid:&lt;prefix&gt;* and
 *     limit=N (optional): 200 with the stored lines whose "msgid" starts with the prefix, oldest
 *     first, at most N, one JSON object a line (what MessageTraceHttpUtil.sendPost reads). Another
 *     query form: 400.</li>
 *     <li>POST to any other path (AsyncTraceDispatcher uses /insert/jsonline): the body's non-blank
 *     lines, each a JSON object, are stored; 200. A line that is no JSON object: 400, nothing
 *     stored.</li>
 *     <li>Other methods: 405.</li>
 * </ul>
 * <pre>
 *   TraceLogServer server = new TraceLogServer().start(0);   // 0 = a free port
 *   server.getPort(); ... server.stop();
 * </pre>
 * As a program: TraceLogServer [port] (default 9428).
 */
public class TraceLogServer {
    private static final Logger log = LoggerFactory.getLogger(TraceLogServer.class);
    public static final int DEFAULT_PORT = 9428;
    public static final String QUERY_PATH = "/select/logsql/query";
    private static final String MSGID_QUERY = "msgid:";

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public synchronized TraceLogServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log.info("trace log stand-in listening on 127.0.0.1:{}", getPort());
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "only POST");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (QUERY_PATH.equals(exchange.getRequestURI().getPath())) {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(body, params);
                query(exchange, params);
            } else {
                insert(exchange, body);
            }
        } finally {
            exchange.close();
        }
    }

    private void query(HttpExchange exchange, Map<String, String> params) throws IOException {
        String query = params.get("query");
        if (query == null || !query.startsWith(MSGID_QUERY) || !query.endsWith("*")) {
            reply(exchange, 400, "query must be msgid:<prefix>*");
            return;
        }
        String prefix = query.substring(MSGID_QUERY.length(), query.length() - 1);
        int limit = Integer.MAX_VALUE;
        if (params.get("limit") != null) {
            try {
                limit = Integer.parseInt(params.get("limit").trim());
            } catch (NumberFormatException e) {
                reply(exchange, 400, "bad limit");
                return;
            }
        }
        StringBuilder answer = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            if (count >= limit) {
                break;
            }
            String msgId = JSON.parseObject(line).getString("msgid");
            if (msgId != null && msgId.startsWith(prefix)) {
                answer.append(line).append('\n');
                count++;
            }
        }
        reply(exchange, 200, answer.toString());
    }

    private void insert(HttpExchange exchange, String body) throws IOException {
        List<String> received = new ArrayList<>();
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                JSONObject record = JSON.parseObject(line);
                if (record == null) {
                    throw new IllegalArgumentException("not an object");
                }
                received.add(line);
            } catch (RuntimeException e) {
                reply(exchange, 400, "not a JSON object: " + line);
                return;
            }
        }
        lines.addAll(received);
        reply(exchange, 200, "");
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final TraceLogServer server = new TraceLogServer().start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("trace log stand-in listening on 127.0.0.1:" + server.getPort());
        new CountDownLatch(1).await();
    }
}
