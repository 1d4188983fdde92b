/*
 * Runs CAS event posts on a shared cached pool of daemon threads. One static instance owns the
 * connection manager, the HTTP client built on it and the executor. postData gives each sender
 * that client, queues it and records the pool size. closeExpiredConnections prunes the shared
 * connections from outside.
 */
package com.adobe.connect.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The threads that post CAS event batches, sharing one pooled HTTP client (also used for CAS
 * downloads).
 */
public class CASEventSenderThreadPool {
    private static final CASEventSenderThreadPool instance = new CASEventSenderThreadPool();
    /** Pool size seen at the last post. */
    public static final AtomicInteger lastPoolSize = new AtomicInteger();

    private final PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
    public final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connections).build();
    /**
     * A cached pool reuses idle threads and starts a new one when none is free. Daemon threads do
     * not keep the JVM running.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cas-event-sender");
        t.setDaemon(true);
        return t;
    });

    public static CASEventSenderThreadPool getInstance() {
        return instance;
    }

    public void postData(CASEventSender sender) {
        // The client is set before execute, so it is in place when the sender runs on a pool
        // thread.
        sender.setHttpClient(httpClient);
        executor.execute(sender);
        // This is read after execute, so the count includes any thread just started for this
        // sender.
        lastPoolSize.set(executor.getPoolSize());
    }

    public static void closeExpiredConnections() {
        instance.connections.closeExpiredConnections();
        // Connections idle for more than 60 seconds are closed too, not only expired ones.
        instance.connections.closeIdleConnections(60, TimeUnit.SECONDS);
    }
}
