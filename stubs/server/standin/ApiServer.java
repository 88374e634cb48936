// Stand-in for the app's REST backend (https://api.service.example) and for LinkedIn's OAuth and
// profile API (under /linkedin): a small HTTP server on 127.0.0.1 whose state (Store) is seeded
// from seed.json. This file is the HTTP side: router, request parsing, responses, start-up.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final Gson GSON = new Gson();
    private static boolean started;

    /** An error answered as {"code": N, "message": "..."} with HTTP status N. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A response written as is (not wrapped in "data"): LinkedIn's own shapes, HTML, images, redirects. */
    record Raw(int status, String type, byte[] body, String location) {
        static Raw json(int status, JsonElement json) {
            return new Raw(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Raw redirect(String location) {
            return new Raw(302, "text/plain", new byte[0], location);
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, Pattern path, Handler handler) {
    }

    /** Method + path pattern → handler; the handler's result is sent as {"data": result}. */
    static class Router {
        final List<Route> routes = new ArrayList<>();

        void on(String method, String path, Handler h) {
            routes.add(new Route(method, Pattern.compile(path), h));
        }
    }

    /** One request: path groups, query and form parameters, JSON body. */
    static class Req {
        final HttpExchange ex;
        final Matcher m;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        JsonObject json;

        Req(HttpExchange ex, Matcher m) throws IOException {
            this.ex = ex;
            this.m = m;
            query = parse(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (type.contains("json") && !body.isEmpty()) {
                json = new JsonParser().parse(body).getAsJsonObject();
            } else {
                form.putAll(parse(body));
            }
        }

        String path(int group) {
            return m.group(group);
        }

        String q(String key) {
            return query.get(key);
        }

        /** A form field; a query parameter of that name is taken when the form has none. */
        String f(String key) {
            return form.containsKey(key) ? form.get(key) : query.get(key);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        static Map<String, String> parse(String s) {
            Map<String, String> map = new HashMap<>();
            if (s == null || s.isEmpty()) return map;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    /**
     * Starts the server once per JVM on 127.0.0.1:port. When another process already holds the port
     * (e.g. the server started by stubs/start.sh), it does nothing and that one answers.
     */
    public static synchronized void ensureStarted(int port) {
        if (started) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            Store store = new Store(seedPath(), "http://127.0.0.1:" + port);
            Router router = new Router();
            store.routes(router);
            server.createContext("/", ex -> serve(ex, router));
            server.start();
        } catch (BindException e) {
            // Port taken: a stand-in started from the README or .ci/run serves it.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    static String seedPath() {
        return System.getProperty("standin.seed", "stubs/server/standin/seed.json");
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ensureStarted(port);
        System.out.println("API stand-in on http://127.0.0.1:" + port + " (LinkedIn stand-in under /linkedin), seed " + seedPath());
        System.out.println("Settings: -Dapi.endpoint=http://127.0.0.1:" + port
                + " -Dlinkedin.url=http://127.0.0.1:" + port + "/linkedin");
    }

    private static void serve(HttpExchange ex, Router router) throws IOException {
        Raw out;
        try {
            out = dispatch(ex, router);
        } catch (Fail f) {
            out = Raw.json(f.code, error(f.code, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            out = Raw.json(500, error(500, String.valueOf(e)));
        }
        if (out.location() != null) ex.getResponseHeaders().set("Location", out.location());
        ex.getResponseHeaders().set("Content-Type", out.type());
        ex.sendResponseHeaders(out.status(), out.body().length == 0 ? -1 : out.body().length);
        if (out.body().length > 0) ex.getResponseBody().write(out.body());
        ex.close();
    }

    private static Raw dispatch(HttpExchange ex, Router router) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : router.routes) {
            Matcher m = route.path().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(ex.getRequestMethod())) continue;
            Req req = new Req(ex, m);
            Object result;
            // One lock for the whole state: requests are handled one at a time.
            synchronized (ApiServer.class) {
                result = route.handler().handle(req);
            }
            if (result instanceof Raw raw) return raw;
            // null: 200 with no body (Retrofit methods declared Void or Response)
            if (result == null) return new Raw(200, "application/json", new byte[0], null);
            JsonObject wrapped = new JsonObject();
            wrapped.add("data", result instanceof JsonElement e ? e : GSON.toJsonTree(result));
            return Raw.json(200, wrapped);
        }
        throw pathKnown ? new Fail(405, "method not allowed") : new Fail(404, "not found: " + path);
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }
}
