/*
 * Stand-in for the store's server, on the JDK's own HTTP server at 127.0.0.1. It answers every
 * path the app calls (any host; paths are matched without case; fields come from the query
 * string and the posted form) from store.json and what users did (see Store). Files are sent
 * whole, or from the offset of a "Range: bytes=N-" request on (206).
 * Run:   mvn -f stubs/server/pom.xml -q compile exec:java -Dexec.args="8080"
 * Tests: StubServer s = StubServer.start(0); s.port(); s.stop(); purchases are marked by the tests'
 * own helper (src/test/java/stubserver/Purchases.java).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    final Store store;

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = new Store();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last activation code sent to this mobile number (the stand-in prints it instead of texting it). */
    public String lastActivationCode(String mobile) {
        synchronized (store) {
            return store.lastCode(mobile);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub server] listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private static Map<String, String> fields(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return into;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            into.putIfAbsent(key, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return into;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Map<String, String> f = fields(ex.getRequestURI().getRawQuery(), new HashMap<>());
            fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            try {
                if (path.equals("/book/downloadpage.aspx")) {
                    byte[] file;
                    synchronized (store) {
                        file = store.download(f.getOrDefault("attachmentid", ""), f.get("token"));
                    }
                    sendFile(ex, file);
                } else if (store.downloads.containsKey(path)) {
                    sendFile(ex, store.downloads.get(path));
                } else if (path.equals("/book/bookimage.aspx") || path.matches("/images/products/\\d+\\.png")) {
                    String id = f.containsKey("productid") ? f.get("productid") : path.replaceAll("\\D", "");
                    byte[] png = id.matches("\\d+") ? store.covers.get(Long.parseLong(id)) : null;
                    if (png == null) throw new Store.Fail(404, "no such image");
                    send(ex, 200, "image/png", png);
                } else if (path.startsWith("/payment/")) {
                    page(ex, "پرداخت در دسترس نیست", "پرداخت در این نسخه در دسترس نیست. Payment is not available on this stand-in for the store's server.");
                } else if (path.equals("/review.aspx")) {
                    Map<String, Object> review = store.review(f.get("id"));
                    if (review == null) throw new Store.Fail(404, "no such review");
                    page(ex, (String) review.get("Description"), (String) review.get("Body"));
                } else if (path.equals("/api/getlabels.ashx")) {
                    json(ex, Map.of("result", store.labels()));
                } else {
                    Object result;
                    synchronized (store) {
                        result = api(path, f);
                    }
                    json(ex, path.equals("/mobile/synctable.ashx") ? result : Map.of("Result", result));
                }
            } catch (Store.Fail e) {
                if (e.status == 0) json(ex, Map.of("Error", Map.of("Text", e.getMessage())));
                else send(ex, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Object api(String path, Map<String, String> f) {
        String token = f.get("token");
        switch (path) {
            case "/api/getproductsforhome.ashx":
                return store.home();
            case "/api/getproductslist.ashx":
                return store.productList(f);
            case "/api/getproductdetails.ashx":
                return store.details(f, !"comments".equalsIgnoreCase(f.get("functions")));
            case "/api/commentapi.ashx":
                if ("likeordislike".equalsIgnoreCase(f.get("function"))) return store.likeOrDislike(f);
                break;
            case "/api/insertrateandcomment.ashx":
                if ("insert".equalsIgnoreCase(f.get("function"))) return store.insertComment(f);
                break;
            case "/mobile/synctable.ashx":
                return store.sync(f.get("t"), Store.num(f.getOrDefault("v", "-1")));
            case "/api/userapi.ashx":
                switch (f.getOrDefault("func", "").toLowerCase(Locale.ROOT)) {
                    case "sendactivationcode": return store.sendCode(f.get("mobile"));
                    case "checkactivationcode": return store.checkCode(f.get("mobile"), f.get("code"));
                    case "setname": return store.setName(token, f.get("name"), f.get("family"));
                    case "profile": return store.profile(token);
                    case "isproductbought": return store.isBought(token, f.get("pid"));
                    case "buyproduct": return store.buy(token, f.get("pid"));
                    case "insfavproduct": return store.favourite(token, f.get("pid"), true);
                    case "delfavproduct": return store.favourite(token, f.get("pid"), false);
                }
                break;
        }
        throw new Store.Fail(404, "unknown call " + path);
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The file, or its rest from the offset of a "Range: bytes=N-" request (206). */
    private static void sendFile(HttpExchange ex, byte[] file) throws IOException {
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            send(ex, 200, "application/octet-stream", file);
            return;
        }
        long from = Long.parseLong(range.group(1));
        if (from >= file.length) throw new Store.Fail(416, "range not satisfiable");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(file, (int) from, file.length));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
