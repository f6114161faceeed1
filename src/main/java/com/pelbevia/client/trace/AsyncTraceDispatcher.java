/*
 * Callers hand trace records to append, which queues them as JSON strings without blocking. One
 * daemon worker, started by start, drains the queue into batches and posts each batch across the
 * address list. The address list is filled in start before the worker exists and is only read
 * afterwards. urlIndex remembers the last address that accepted a post, and stopped lets shutdown
 * end intake while the worker sends what is left. start must come first: append refuses records
 * until it has run.
 */
package com.pelbevia.client.trace;

import com.alibaba.fastjson.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues trace records and posts them from one worker thread to the trace log service: an HTTP
 * POST whose body is one JSON object a line (Content-Type application/x-ndjson), with the given
 * time-out for connecting and for reading the answer. An address without a path ("host:port" or
 * "http://host:port") gets the path /insert/jsonline; one without a scheme gets http://. The client
 * address is used first, then the server addresses in turn when a post fails. A batch that no
 * address takes, and records that find the queue full, are dropped with a warning: tracing never
 * blocks consuming.
 */
public class AsyncTraceDispatcher implements TraceDispatcher {
    private static final Logger log = LoggerFactory.getLogger(AsyncTraceDispatcher.class);

    public static final String INSERT_PATH = "/insert/jsonline";
    /**
     * Caps the backlog. Once 2048 records are waiting, offer fails and each new record is dropped.
     */
    private static final int QUEUE_SIZE = 2048;
    /**
     * One record is polled and up to 99 more are drained, so a single POST carries at most 100
     * lines.
     */
    private static final int BATCH_SIZE = 100;

    private final String group;
    private final Type type;
    private final int timeoutMillis;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    private final List<String> urls = new ArrayList<>();
    /**
     * Holds the index of the address that last answered 2xx; the next send starts there. Only the
     * worker writes it.
     */
    private volatile int urlIndex = 0;
    /**
     * Set once by shutdown. After that, append refuses records, and the worker loop ends once the
     * queue is empty.
     */
    private volatile boolean stopped = false;
    private volatile Thread worker;

    public AsyncTraceDispatcher(String group, Type type, int timeoutMillis) {
        this.group = group;
        this.type = type;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public synchronized void start(String clientAddr, String serverAddrList) throws Exception {
        // A second start is rejected, so at most one worker and one address list exist per
        // dispatcher.
        if (worker != null) {
            throw new IllegalStateException("trace dispatcher already started");
        }
        // The client address is added first, so it gets index 0 and is tried first while urlIndex
        // is 0.
        addUrl(clientAddr);
        if (serverAddrList != null) {
            // Empty pieces are skipped by addUrl. For example, "a:1,,b:2" adds two addresses.
            for (String addr : serverAddrList.split(",")) {
                addUrl(addr);
            }
        }
        // Both addresses blank, or all of them duplicates of blanks, means start throws and no
        // worker is created.
        if (urls.isEmpty()) {
            throw new IllegalArgumentException("no trace address given");
        }
        Thread thread = new Thread(this::run, "AsyncTraceDispatcher_" + type + "_" + group);
        // As a daemon, the worker never keeps the JVM alive on its own, which is why shutdown must
        // wait for it to finish sending.
        thread.setDaemon(true);
        this.worker = thread;
        thread.start();
        log.info("trace dispatcher of group [{}] started, addresses {}", group, urls);
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public boolean append(JSONObject record) {
        // Before start, worker is null, so records are refused rather than queued with no one to
        // send them.
        if (worker == null || stopped) {
            return false;
        }
        if (!queue.offer(record.toJSONString())) {
            log.warn("trace queue of group [{}] is full, record dropped", group);
            return false;
        }
        return true;
    }

    /**
     * Stops taking records and waits (at most a few time-outs) for the queued ones to be sent.
     */
    @Override
    public void shutdown() {
        stopped = true;
        Thread thread = worker;
        if (thread != null) {
            try {
                // Waits max(1000, 3 × timeout) ms: a 3000 ms timeout gives 9000 ms, and a 200 ms
                // timeout gives 1000 ms. If the join times out, the worker keeps running on its
                // own.
                thread.join(Math.max(1000L, 3L * timeoutMillis));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        log.info("trace dispatcher of group [{}] shutdown", group);
    }

    private void addUrl(String addr) throws IOException {
        if (addr == null || addr.trim().isEmpty()) {
            return;
        }
        String url = addr.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        // A malformed address throws MalformedURLException (an IOException), which makes start
        // fail.
        String path = new URL(url).getPath();
        if (path.isEmpty() || "/".equals(path)) {
            url = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + INSERT_PATH;
        }
        // Duplicates are ignored, so a server address equal to the client address is tried only
        // once per batch.
        if (!urls.contains(url)) {
            urls.add(url);
        }
    }

    private void run() {
        // The loop keeps running after stop until the queue is empty, so records accepted before
        // shutdown still get sent.
        while (!stopped || !queue.isEmpty()) {
            try {
                // Uses a bounded wait rather than take, so the loop checks stopped at least every
                // 100 ms.
                String first = queue.poll(100, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                List<String> batch = new ArrayList<>();
                batch.add(first);
                queue.drainTo(batch, BATCH_SIZE - 1);
                send(batch);
            } catch (InterruptedException e) {
                // An interrupt ends the worker at once; anything still queued is not sent.
                return;
            } catch (Throwable e) {
                log.warn("trace dispatcher of group [{}] failed", group, e);
            }
        }
    }

    private void send(List<String> batch) {
        StringBuilder body = new StringBuilder();
        for (String line : batch) {
            body.append(line).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < urls.size(); i++) {
            // Tries each address once, starting at urlIndex. With 3 addresses and urlIndex 1, the
            // order is 1, 2, 0.
            int index = (urlIndex + i) % urls.size();
            String url = urls.get(index);
            try {
                int code = post(url, bytes);
                if (code >= 200 && code < 300) {
                    urlIndex = index;
                    return;
                }
                log.warn("trace post to {} answered {}", url, code);
            } catch (IOException e) {
                log.warn("trace post to {} failed: {}", url, e.toString());
            }
        }
        // Reached only when no address answered 2xx; the batch is lost, not requeued.
        log.warn("{} trace records of group [{}] dropped", batch.size(), group);
    }

    private int post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-ndjson");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int code = connection.getResponseCode();
            // Error statuses (400 and above) read from the error stream, which may be null. The
            // body is read to the end and discarded, and only the status code is returned.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream ignored = in) {
                    byte[] buf = new byte[1024];
                    while (in.read(buf) >= 0) {
                        // the answer is not used
                    }
                }
            }
            return code;
        } finally {
            // Runs whether the post succeeds or throws, so no connection is left open.
            connection.disconnect();
        }
    }
}
