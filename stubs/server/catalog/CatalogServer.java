/*
 * Reads catalog.tsv once, in the constructor, into in-memory lists, then starts an HttpServer
 * whose handlers for answers and files both run on a cached thread pool. A columns line must come
 * before any book line, because each book field is named by the column at the same position. Only
 * the books list is changed after loading, by increase_rate, so that change and the copying in
 * bookList both lock it. stop ends the server at once and interrupts the pool's threads, which
 * also cuts short any file still being sent at its slow pace.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's catalog server, which can't be had here. It answers the app's POSTs
 * (command, param, page, key = MD5(command + URL-encoded param + page)) from the plain data file
 * stubs/catalog/catalog.tsv, as HTML whose class names the app reads, and serves the cover images
 * and tracks that file names from stubs/catalog/, at the pace of a slow mobile link. It listens on
 * 127.0.0.1 only.
 *
 * Alone, from the project's root: java stubs/server/catalog/CatalogServer.java [base url]
 * (the default is the app's base_url).
 */
public class CatalogServer {

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8093/audiobooks";
    static final int PAGE_SIZE = 3;
    /** Files go out at this pace, 8 KiB at a time. */
    static final int FILE_BYTES_PER_SECOND = 128 * 1024;
    static final String FILES = "/files/";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dataDir;
    private final String origin;
    private final List<String[]> categories = new ArrayList<>();
    private final List<Map<String, String>> books = new ArrayList<>();
    private final List<String[]> tracks = new ArrayList<>();
    private final List<String[]> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        CatalogServer server = start(args.length > 0 ? args[0] : DEFAULT_BASE_URL, new File("stubs/catalog"));
        System.out.println("Catalog server at " + server.origin + ", data from " + server.dataDir);
    }

    public static CatalogServer start(String baseUrl, File dataDir) throws IOException {
        return new CatalogServer(URI.create(baseUrl), dataDir);
    }

    private CatalogServer(URI baseUrl, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.origin = "http://127.0.0.1:" + baseUrl.getPort();
        load(new File(dataDir, "catalog.tsv"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", baseUrl.getPort()), 0);
        server.createContext(baseUrl.getPath(), this::answer);
        server.createContext(FILES, this::sendFile);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void load(File file) throws IOException {
        String[] columns = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "category": categories.add(f); break;
                case "track": tracks.add(f); break;
                case "message": messages.add(f); break;
                case "columns": columns = f; break;
                case "book":
                    Map<String, String> book = new HashMap<>();
                    for (int i = 1; i < f.length; i++)
                        book.put(columns[i], f[i]);
                    books.add(book);
                    break;
                default: throw new IOException("unknown line in " + file + ": " + line);
            }
        }
    }

    /** The POST endpoint at base_url's path. */
    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange);
        String command = form.getOrDefault("command", "");
        String param = form.getOrDefault("param", "");
        String page = form.getOrDefault("page", "");
        if (!"POST".equals(exchange.getRequestMethod())
                || !md5(command + URLEncoder.encode(param, "UTF-8") + page).equals(form.get("key"))) {
            send(exchange, 403, "text/plain", "wrong key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        switch (command) {
            case "category":
                for (String[] c : categories)
                    html.append("<div class=\"category\">").append(div("id", c[1]))
                            .append(div("category_name", c[2])).append("</div>\n");
                break;
            case "booklist":
            case "query":
            case "author":
            case "series":
                bookList(html, command, param, pageNumber(page));
                break;
            case "playlist":
                for (String[] t : tracks)
                    if (t[1].equals(param))
                        html.append("<div class=\"track\">").append(div("title", t[2]))
                                .append(div("mp3", origin + FILES + "tracks/" + t[3]))
                                .append(div("time", t[4])).append("</div>\n");
                break;
            case "message":
                for (String[] m : messages)
                    html.append("<div class=\"message\">").append(div("url", m[1]))
                            .append(div("text", m[2])).append("</div>\n");
                break;
            case "increase_rate":
                synchronized (books) {
                    for (Map<String, String> book : books)
                        if (book.get("url_hash").equals(param))
                            book.put("rate", String.valueOf(Integer.parseInt(book.get("rate")) + 1));
                }
                break;
            default:
                send(exchange, 400, "text/plain", ("unknown command " + command).getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private void bookList(StringBuilder html, String command, String param, int page) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (books) {
            for (Map<String, String> book : books)
                if (matches(book, command, param))
                    found.add(new HashMap<>(book));
        }
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(from + PAGE_SIZE, found.size()); i++) {
            Map<String, String> book = found.get(i);
            html.append("<div class=\"book\">").append(div("id", String.valueOf(i + 1)));
            for (String key : new String[]{"title", "rate", "description", "series", "reader", "time",
                    "url_hash", "author", "litres_id", "litres_url"})
                html.append(div(key, book.get(key)));
            html.append(div("image", origin + FILES + "covers/" + book.get("cover"))).append("</div>\n");
        }
        if (found.size() > from + PAGE_SIZE)
            html.append(div("next_page", String.valueOf(page + 1)));
    }

    static boolean matches(Map<String, String> book, String command, String param) {
        switch (command) {
            case "booklist": return book.get("category").equals(param);
            case "author": return book.get("author").equals(param);
            case "series": return !param.isEmpty() && seriesName(book.get("series")).equals(param);
            default:
                String text = param.toLowerCase(Locale.ROOT);
                return !text.isEmpty() && (book.get("title").toLowerCase(Locale.ROOT).contains(text)
                        || book.get("author").toLowerCase(Locale.ROOT).contains(text));
        }
    }

    /** "Saga #3" is in the series "Saga". */
    static String seriesName(String series) {
        int number = series.lastIndexOf(" #");
        return number >= 0 ? series.substring(0, number) : series;
    }

    private static int pageNumber(String page) {
        try {
            return Math.max(1, Integer.parseInt(page.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Covers and tracks, from the data folder only. */
    private void sendFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES.length());
        File file = new File(dataDir, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int from = 0; from < body.length; from += 8192) {
                out.write(body, from, Math.min(8192, body.length - from));
                out.flush();
                Thread.sleep(8192 * 1000L / FILE_BYTES_PER_SECOND);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String div(String cls, String text) {
        return "<div class=\"" + cls + "\">" + escape(text) + "</div>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
