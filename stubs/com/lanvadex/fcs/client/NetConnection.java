// Stand-in for the meeting server client library's connection. Instead of RTMP it speaks one JSON
// object a line over TCP to rtmp://host:port/app (see stubs/.../standin/MediaServerStandIn):
// connect, call (with an id when a result is wanted), result, status; calls from the server go to
// the sink's public method of that name, else to its onResolve, and one with an id gets the return
// value back as its result.
package com.lanvadex.fcs.client;

import com.google.gson.Gson;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.util.Connector;
import com.lanvadex.fcs.util.ThreadPool;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NetConnection implements Closeable {
    protected static final Gson GSON = new Gson();
    protected final String name;
    protected Object sink;
    private Socket socket;
    private PrintWriter out;
    private final AtomicLong ids = new AtomicLong();
    protected final Map<Long, OnResultHandler> pending = new ConcurrentHashMap<>();

    public NetConnection(String name) {
        this.name = name;
    }

    public void registerSink(Object sink) {
        this.sink = sink;
    }

    /** Opens the connection; success or failure arrives later as a status event. */
    public void connect(String url, Object... args) {
        try {
            URI u = new URI(url);
            socket = new Socket(u.getHost(), u.getPort() < 0 ? 1935 : u.getPort());
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            if (!Connector.getDefault().add(this)) throw new IllegalStateException("connector shut down");
            send(Map.of("op", "connect", "app", u.getPath().substring(1), "args", args));
            Thread reader = new Thread(this::read, "fcs-" + name);
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            close();
            status(new StatusInfo("NetConnection.Connect.Failed", "error", String.valueOf(e)));
        }
    }

    /** Calls method on the server; the result, if any, goes to handler. */
    public void call(String method, OnResultHandler handler, Object... args) {
        long id = handler == null ? 0 : ids.incrementAndGet();
        if (handler != null) pending.put(id, handler);
        Map<String, Object> m = new HashMap<>();
        m.put("op", "call");
        m.put("id", id);
        m.put("method", method);
        m.put("args", args);
        send(m);
    }

    private synchronized void send(Map<String, ?> m) {
        if (out != null) out.println(GSON.toJson(m));
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Map<?, ?> m = (Map<?, ?>) plain(GSON.fromJson(line, Object.class));
                String op = String.valueOf(m.get("op"));
                if ("status".equals(op)) {
                    status(new StatusInfo((String) m.get("code"), (String) m.get("level"), (String) m.get("description")));
                } else if ("result".equals(op)) {
                    OnResultHandler h = pending.remove(((Number) m.get("id")).longValue());
                    if (h != null) ThreadPool.execute(() -> h.onResult(m.get("value")));
                } else if ("call".equals(op)) {
                    List<?> a = (List<?>) m.get("args");
                    long id = m.get("id") instanceof Number ? ((Number) m.get("id")).longValue() : 0;
                    ThreadPool.execute(() -> {
                        Object value = invoke((String) m.get("method"), a == null ? new Object[0] : a.toArray());
                        if (id != 0) {
                            Map<String, Object> r = new HashMap<>();
                            r.put("op", "result");
                            r.put("id", id);
                            r.put("value", value);
                            send(r);
                        }
                    });
                }
            }
        } catch (Exception ignored) {
        } finally {
            boolean wasOpen = socket != null && !socket.isClosed();
            close();
            if (wasOpen) status(new StatusInfo("NetConnection.Connect.Closed", "status", "connection closed"));
        }
    }

    /** JSON maps and lists as HashMap and ArrayList, whole numbers as Long. */
    static Object plain(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new java.util.ArrayList<>();
            for (Object v : (List<?>) o) l.add(plain(v));
            return l;
        }
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && !((Double) o).isInfinite()) return ((Double) o).longValue();
        return o;
    }

    private Object invoke(String method, Object[] args) {
        try {
            for (Method m : sink.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(sink, args);
                }
            }
            if (sink instanceof OnRemoteCallHandler) return ((OnRemoteCallHandler) sink).onResolve(method, args);
        } catch (Exception e) {
            System.err.println("fcs " + name + ": remote call " + method + " failed: " + e);
        }
        return null;
    }

    private void status(StatusInfo info) {
        if (sink instanceof OnStatusHandler) ThreadPool.execute(() -> ((OnStatusHandler) sink).onStatus(info));
    }

    public void close() {
        Connector.getDefault().remove(this);
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
    }
}
