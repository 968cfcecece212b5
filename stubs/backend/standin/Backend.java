/*
 * Stand-in for the app's backend servers, which cannot be had here: the core of a small HTTP server on
 * 127.0.0.1 (a free port) built on the JDK's com.sun.net.httpserver and Gson. It holds the routing (with {path}
 * parameters), the ApiResponse envelope, the bearer-token check of secured-api/... and the product/state hash
 * headers. The endpoints live by area in Accounts, Catalogue, Learning, Purchase, Support and Media; the state,
 * seeded from stubs/backend/seed.json, in Store. Tests and the start command run it in-process.
 */
package standin;

import com.google.gson.Gson;
import com.jalrerel.student.dto.ApiResponse;
import com.jalrerel.student.dto.IdInfo;
import com.jalrerel.student.dto.StatePostOfficeData;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    public static final Gson GSON = new Gson();

    public final Store store;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    /**
     * Test hook: the next n answers to a path containing the key are garbled (not the JSON envelope), as a broken
     * link would give them, so the app sees the call fail.
     */
    public final Map<String, Integer> garble = new ConcurrentHashMap<>();

    /**
     * Starts a stand-in seeded afresh; url() gives its base URL.
     */
    public static Backend start() {
        return start(0);
    }

    /**
     * Starts a stand-in seeded afresh on the given port (0: a free one), e.g. where an earlier one was stopped.
     */
    public static Backend start(int port) {
        try {
            Backend backend = new Backend(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        store = Store.load(url());
        Accounts.register(this);
        Catalogue.register(this);
        Learning.register(this);
        Purchase.register(this);
        Support.register(this);
        Media.register(this);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The plain bytes of a topic's video, before the stand-in encrypts them with the topic's key.
     */
    public byte[] videoSource(long topicId) {
        return Media.source(topicId, false);
    }

    public byte[] videoSource(long topicId, boolean secondLanguage) {
        return Media.source(topicId, secondLanguage);
    }

    // Envelope

    public static <T> ApiResponse<T> ok(T result) {
        return reply(result, "SUCCESS", null);
    }

    public static <T> ApiResponse<T> reply(T result, String status, String message) {
        ApiResponse<T> response = new ApiResponse<>();
        response.result = result;
        response.status = status;
        response.message = message;
        return response;
    }

    static IdInfo idInfo(long id) {
        IdInfo info = new IdInfo();
        info.id = id;
        return info;
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Base64 of the gzip of the JSON, as AppUtils.decompress reads it back.
     */
    static String zip(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // Routing

    interface Handler {
        /**
         * Returns the object to send as JSON, or null when the handler sent the answer itself.
         */
        Object handle(Req r) throws Exception;
    }

    void get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, handler));
    }

    void post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, handler));
    }

    void put(String pattern, Handler handler) {
        routes.add(new Route("PUT", pattern, handler));
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }

        /**
         * "{name}" takes one segment, "{*name}" the rest of the path.
         */
        boolean match(String method, String[] path, Map<String, String> params) {
            params.clear();
            if (!this.method.equals(method))
                return false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{*")) {
                    params.put(parts[i].substring(2, parts[i].length() - 1), String.join("/", Arrays.copyOfRange(path, i, path.length)));
                    return i < path.length;
                }
                if (i >= path.length)
                    return false;
                if (parts[i].startsWith("{"))
                    params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                else if (!parts[i].equals(path[i]))
                    return false;
            }
            return parts.length == path.length;
        }
    }

    /** API calls (not media) being answered now, and when the last one was answered: tests wait for them to settle. */
    public final AtomicInteger busy = new AtomicInteger();
    public volatile long lastAnswered;

    private void dispatch(HttpExchange exchange) {
        boolean api = exchange.getRequestURI().getPath().contains("api/");
        if (api)
            busy.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            if (api) {
                lastAnswered = System.currentTimeMillis();
                busy.decrementAndGet();
            }
        }
    }

    private void answer(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Req req = new Req(exchange, exchange.getRequestBody().readAllBytes());
            for (Map.Entry<String, Integer> entry : garble.entrySet()) {
                if (path.contains(entry.getKey()) && entry.getValue() > 0) {
                    entry.setValue(entry.getValue() - 1);
                    req.send(200, "application/json", "garbled".getBytes(UTF_8));
                    return;
                }
            }
            Route route = null;
            for (Route candidate : routes) {
                if (candidate.match(exchange.getRequestMethod(), path.split("/"), req.params)) {
                    route = candidate;
                    break;
                }
            }
            if (route == null) {
                req.send(404, "text/plain", ("No such endpoint: " + path).getBytes(UTF_8));
            } else if (path.startsWith("media/")) {
                // Media is served without holding the store; the handler locks only its look-up.
                route.handler.handle(req);
            } else {
                synchronized (store) {
                    if (path.startsWith("secured-api/")) {
                        String auth = exchange.getRequestHeaders().getFirst("Authorization");
                        req.session = auth != null && auth.startsWith("Bearer ") ? store.sessions.get(auth.substring(7).trim()) : null;
                        if (req.session == null) {
                            req.send(401, "text/plain", "Unauthorized".getBytes(UTF_8));
                            return;
                        }
                    }
                    hashKeys(req);
                    Object result = route.handler.handle(req);
                    if (result != null)
                        req.send(200, "application/json; charset=utf-8", GSON.toJson(result).getBytes(UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Answers the app's X-MTA-ProductId / X-MTA-StateId headers with the current hash of that data, which the app
     * compares with its cached copy (CacheKeyHashInterceptor, ProfileData.syncProductDataIfRequired).
     */
    private void hashKeys(Req req) {
        Headers headers = req.exchange.getRequestHeaders();
        Store.Course product = headers.containsKey("X-MTA-ProductId") ? store.product(Long.parseLong(headers.getFirst("X-MTA-ProductId"))) : null;
        if (product != null)
            req.header("X-MTA-ProductHashKey", product.cachingHash);
        StatePostOfficeData state = headers.containsKey("X-MTA-StateId") ? store.postOffices.get(Long.parseLong(headers.getFirst("X-MTA-StateId"))) : null;
        if (state != null)
            req.header("X-MTA-StateHashKey", state.cachingHash);
    }

    /**
     * One request: path parameters, body, the session named by its token, and ways to answer.
     */
    public class Req {
        public final HttpExchange exchange;
        public final Map<String, String> params = new HashMap<>();
        public final byte[] body;
        public Store.Session session;

        Req(HttpExchange exchange, byte[] body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }

        public long id(String name) {
            return Long.parseLong(params.get(name).trim());
        }

        public String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals(name))
                        return kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
                }
            }
            return null;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public <T> T body(Class<T> type) {
            return GSON.fromJson(new String(body, UTF_8), type);
        }

        public String base() {
            return url();
        }

        public Store.Customer customer() {
            return store.customer(session.customerId);
        }

        /**
         * The student named by a path parameter; 0 means the token's current student.
         */
        public Store.Student student(String name) {
            long id = id(name);
            return store.student(id > 0 ? id : session.studentId);
        }

        public void header(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        public void send(int code, String type, byte[] data) throws IOException {
            if (type != null)
                header("Content-Type", type);
            exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
            if (data.length > 0)
                exchange.getResponseBody().write(data);
        }

        public Object html(String html) throws IOException {
            send(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
            return null;
        }
    }
}
