// Stand-in for the Ubooquity server (a home server that shares a folder of comics and books as
// OPDS catalogue feeds, streams comic pages with OPDS-PSE and serves a web interface). The real
// server is not available here; this one serves a folder of real files the way the app requests
// them. JDK only.
package ubooquity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves FOLDER on 127.0.0.1:PORT. The OPDS root is http://127.0.0.1:PORT/opds-comics/ and every
 * href in the feeds is relative to it (the app joins root + href):
 * <ul>
 * <li>"" root: navigation entries "Folders" (all?groupByFolder=true), "All comics" (all) and
 * "Latest comics" (?latest=true);</li>
 * <li>all?groupByFolder=true and folders/PATH/: a folder's sub-folders as navigation entries; a
 * folder without sub-folders links straight to folders/PATH/?displayFiles=true, and a folder that
 * has both gets one more entry for its own files;</li>
 * <li>folders/PATH/?displayFiles=true[&amp;index=N], all[?displayFiles=true&amp;index=N] and
 * ?search=true&amp;searchstring=Q[&amp;index=N] (title contains Q, any case): file entries, pageSize
 * per page, with feed links rel "previous" and "next"; ?latest=true: every file, newest first;</li>
 * <li>file entries: title (file name without extension), author (the folder's name), content,
 * links rel "http://opds-spec.org/acquisition" (file/PATH, the name keeps its extension),
 * "http://opds-spec.org/image/thumbnail" (thumbnail/PATH: the first image of the archive) and,
 * for comics, "http://vaemendis.net/opds-pse/stream" (pse/PATH?page={pageNumber}&amp;width={maxWidth},
 * pages from 0, with pse:count the number of images);</li>
 * <li>with a user and password every /opds-comics/ request needs HTTP Basic auth, else 401;</li>
 * <li>"/" is the web interface: a login form (loginfield, passwordfield, loginbutton).</li>
 * </ul>
 * Run: java stubs/server/ubooquity/UbooquityServer.java FOLDER PORT [USER PASSWORD [PAGE_SIZE]]
 * In tests: new UbooquityServer(folder, port, user, password).start() ... stop(); port 0 picks a
 * free port (getPort(), getOpdsAddress()).
 */
public class UbooquityServer {

    public static final String OPDS_PATH = "/opds-comics/";
    static final String ATOM_TYPE = "application/atom+xml;profile=opds-catalog";
    static final String[] BOOK_TYPES = {"cbz", "cbr", "pdf", "epub"};
    static final String[] IMAGE_TYPES = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};
    static final String LOGIN_PAGE = "<!DOCTYPE html><html><head><title>Comics</title></head><body>"
            + "<form method=\"post\" action=\"/\">"
            + "<input id=\"loginfield\" name=\"login\" type=\"text\">"
            + "<input id=\"passwordfield\" name=\"password\" type=\"password\">"
            + "<input id=\"loginbutton\" name=\"loginbutton\" type=\"submit\" value=\"Log in\">"
            + "</form></body></html>";

    private final Path root;
    private final int port;
    private final String user;
    private final String password;
    private int pageSize = 24;
    private HttpServer server;
    private ExecutorService executor;

    public UbooquityServer(File folder, int port) {
        this(folder, port, null, null);
    }

    /** A null or empty user means no authentication. */
    public UbooquityServer(File folder, int port, String user, String password) {
        this.root = folder.getAbsoluteFile().toPath().normalize();
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Entries per page of a file listing (default 24). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address a user types in the app, e.g. http://127.0.0.1:2202/opds-comics/ */
    public String getOpdsAddress() {
        return "http://127.0.0.1:" + getPort() + OPDS_PATH;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java UbooquityServer.java FOLDER PORT [USER PASSWORD [PAGE_SIZE]]");
            System.exit(2);
        }
        UbooquityServer server = new UbooquityServer(new File(args[0]), Integer.parseInt(args[1]),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        if (args.length > 4) {
            server.setPageSize(Integer.parseInt(args[4]));
        }
        server.start();
        System.out.println("Serving " + server.root + " at " + server.getOpdsAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(OPDS_PATH)) {
                // Any request for "/" gets the login form, a POST of that form included: this stub
                // checks no login there, unlike Ubooquity, whose web login signs the user in.
                if (path.equals("/")) {
                    send(exchange, 200, "text/html; charset=utf-8", LOGIN_PAGE.getBytes(StandardCharsets.UTF_8));
                } else {
                    sendText(exchange, 404, "Not found");
                }
            } else if (!isAuthorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"comics\"");
                sendText(exchange, 401, "Unauthorized: wrong user name or password");
            } else {
                route(exchange, path.substring(OPDS_PATH.length()), parseQuery(exchange.getRequestURI().getRawQuery()));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendText(exchange, 500, "Server error: " + e);
        } finally {
            exchange.close();
        }
    }

    private boolean isAuthorized(HttpExchange exchange) {
        if (user == null || user.isEmpty()) {
            return true;
        }
        String login = user + ":" + (password == null ? "" : password);
        String expected = "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void route(HttpExchange exchange, String rest, Map<String, String> query) throws IOException {
        int index = parseNumber(query.get("index"));
        // folders/PATH/, file/PATH, thumbnail/PATH and pse/PATH: the kind and the path below the folder
        int slash = rest.indexOf('/');
        String kind = slash < 0 ? rest : rest.substring(0, slash);
        Path path = slash < 0 ? null : resolve(rest.substring(slash + 1));
        if (rest.isEmpty() && "true".equals(query.get("latest"))) {
            List<Path> files = allBooks();
            files.sort(Comparator.comparingLong((Path file) -> file.toFile().lastModified()).reversed());
            sendFeed(exchange, "Latest comics", fileEntries(files), null, null);
        } else if (rest.isEmpty() && "true".equals(query.get("search"))) {
            String text = query.getOrDefault("searchstring", "");
            List<Path> found = new ArrayList<>();
            for (Path file : allBooks()) {
                if (title(file).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    found.add(file);
                }
            }
            String first = "?search=true&searchstring=" + URLEncoder.encode(text, StandardCharsets.UTF_8);
            sendFilePage(exchange, "Search: " + text, found, first, first + "&index=", index);
        } else if (rest.isEmpty()) {
            String entries = navigationEntry("urn:comics:folders", "Folders", "All comics grouped by folder.", "all?groupByFolder=true")
                    + navigationEntry("urn:comics:all", "All comics", "All comics in one list.", "all")
                    + navigationEntry("urn:comics:latest", "Latest comics", "The newest comics first.", "?latest=true");
            sendFeed(exchange, "Comics", entries, null, null);
        } else if (rest.equals("all") && "true".equals(query.get("groupByFolder"))) {
            sendFolder(exchange, root);
        } else if (rest.equals("all")) {
            sendFilePage(exchange, "All comics", allBooks(), "all", "all?displayFiles=true&index=", index);
        } else if (kind.equals("folders") && path != null && Files.isDirectory(path)) {
            if ("true".equals(query.get("displayFiles"))) {
                String first = folderHref(path) + "?displayFiles=true";
                sendFilePage(exchange, path.getFileName().toString(), books(path), first, first + "&index=", index);
            } else {
                sendFolder(exchange, path);
            }
        } else if (kind.equals("file") && isBook(path)) {
            exchange.getResponseHeaders().set("Content-Type", bookType(path));
            exchange.sendResponseHeaders(200, Files.size(path));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(path, body);
            }
        } else if (kind.equals("thumbnail") && isBook(path)) {
            sendImage(exchange, path, 0);
        } else if (kind.equals("pse") && isBook(path)) {
            sendImage(exchange, path, parseNumber(query.get("page")));
        } else {
            sendText(exchange, 404, "Not found: " + rest);
        }
    }

    // ---- listings ----

    /** One page of file entries, with "previous" and "next" feed links when there are more. */
    private void sendFilePage(HttpExchange exchange, String title, List<Path> files, String firstHref,
                              String pageHref, int index) throws IOException {
        int from = Math.min(index * pageSize, files.size());
        int to = Math.min(from + pageSize, files.size());
        String previous = index <= 0 ? null : index == 1 ? firstHref : pageHref + (index - 1);
        String next = to < files.size() ? pageHref + (index + 1) : null;
        sendFeed(exchange, title, fileEntries(files.subList(from, to)), previous, next);
    }

    private void sendFolder(HttpExchange exchange, Path folder) throws IOException {
        StringBuilder entries = new StringBuilder();
        List<Path> own = books(folder);
        if (!own.isEmpty()) {
            entries.append(navigationEntry("urn:comics:files:" + relative(folder), folder.getFileName().toString(),
                    own.size() + " files", folderHref(folder) + "?displayFiles=true"));
        }
        for (Path sub : list(folder)) {
            if (Files.isDirectory(sub)) {
                String href = hasFolders(sub) ? folderHref(sub) : folderHref(sub) + "?displayFiles=true";
                entries.append(navigationEntry("urn:comics:folder:" + relative(sub), sub.getFileName().toString(),
                        books(sub).size() + " files", href));
            }
        }
        sendFeed(exchange, folder.equals(root) ? "Folders" : folder.getFileName().toString(), entries.toString(), null, null);
    }

    private String navigationEntry(String id, String title, String content, String href) {
        return "<entry><title>" + escape(title) + "</title><id>" + escape(id) + "</id>"
                + "<updated>" + Instant.now() + "</updated>"
                + "<content type=\"text\">" + escape(content) + "</content>"
                + link("subsection", href, ATOM_TYPE + ";kind=navigation", "") + "</entry>\n";
    }

    private String fileEntries(List<Path> files) throws IOException {
        StringBuilder entries = new StringBuilder();
        for (Path file : files) {
            String path = encode(relative(file));
            String extension = extension(file);
            // only comics stream pages; an EPUB's first image is just its cover
            List<String> images = images(file);
            boolean pages = !images.isEmpty() && !extension.equals("epub");
            entries.append("<entry><title>").append(escape(title(file))).append("</title>")
                    .append("<id>urn:comics:file:").append(escape(relative(file))).append("</id>")
                    .append("<updated>").append(Instant.ofEpochMilli(file.toFile().lastModified())).append("</updated>")
                    .append("<author><name>").append(escape(file.getParent().getFileName().toString())).append("</name></author>")
                    .append("<content type=\"text\">").append(extension.toUpperCase(Locale.ROOT)).append(", ")
                    .append(pages ? images.size() + " pages, " : "")
                    .append(Files.size(file) / 1024).append(" KB</content>")
                    .append(link("http://opds-spec.org/acquisition", "file/" + path, bookType(file), ""));
            if (!images.isEmpty()) {
                entries.append(link("http://opds-spec.org/image/thumbnail", "thumbnail/" + path, imageType(images.get(0)), ""));
            }
            if (pages) {
                entries.append(link("http://vaemendis.net/opds-pse/stream", "pse/" + path + "?page={pageNumber}&width={maxWidth}",
                        "image/jpeg", " pse:count=\"" + images.size() + "\""));
            }
            entries.append("</entry>\n");
        }
        return entries.toString();
    }

    private void sendFeed(HttpExchange exchange, String title, String entries, String previous, String next) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pse=\"http://vaemendis.net/opds-pse/ns\">\n")
                .append("<id>").append(escape("urn:comics:" + exchange.getRequestURI())).append("</id>")
                .append("<title>").append(escape(title)).append("</title>")
                .append("<updated>").append(Instant.now()).append("</updated>\n");
        if (previous != null) {
            xml.append(link("previous", previous, ATOM_TYPE, "")).append('\n');
        }
        if (next != null) {
            xml.append(link("next", next, ATOM_TYPE, "")).append('\n');
        }
        xml.append(entries).append("</feed>\n");
        send(exchange, 200, "application/atom+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String link(String rel, String href, String type, String more) {
        return "<link rel=\"" + escape(rel) + "\" href=\"" + escape(href) + "\" type=\"" + escape(type) + "\"" + more + "/>";
    }

    // ---- files ----

    /** Images of a zip-based file (CBZ, EPUB, or a CBR that is a zip) in name order; none otherwise. */
    private static List<String> images(Path file) {
        List<String> images = new ArrayList<>();
        // A CBR that is a real RAR archive fails to open here and gets no thumbnail or page stream
        // in this stub, unlike Ubooquity, which reads RAR comics.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && hasType(entry.getName(), IMAGE_TYPES)) {
                    images.add(entry.getName());
                }
            }
        } catch (IOException e) {
            // not a zip: no pages to stream
        }
        images.sort(String.CASE_INSENSITIVE_ORDER);
        return images;
    }

    private void sendImage(HttpExchange exchange, Path file, int page) throws IOException {
        List<String> images = images(file);
        if (page < 0 || page >= images.size()) {
            sendText(exchange, 404, "No page " + page);
            return;
        }
        try (ZipFile zip = new ZipFile(file.toFile()); InputStream in = zip.getInputStream(zip.getEntry(images.get(page)))) {
            send(exchange, 200, imageType(images.get(page)), in.readAllBytes());
        }
    }

    private List<Path> allBooks() throws IOException {
        List<Path> books = new ArrayList<>();
        collect(root, books);
        return books;
    }

    private void collect(Path folder, List<Path> books) throws IOException {
        for (Path path : list(folder)) {
            if (Files.isDirectory(path)) {
                collect(path, books);
            } else if (isBook(path)) {
                books.add(path);
            }
        }
    }

    private List<Path> books(Path folder) throws IOException {
        List<Path> books = list(folder);
        books.removeIf(path -> !isBook(path));
        return books;
    }

    private boolean hasFolders(Path folder) throws IOException {
        return list(folder).stream().anyMatch(Files::isDirectory);
    }

    /** Visible entries of a folder, by name in any case. */
    private static List<Path> list(Path folder) throws IOException {
        List<Path> paths = new ArrayList<>();
        try (java.util.stream.Stream<Path> stream = Files.list(folder)) {
            stream.filter(path -> !path.getFileName().toString().startsWith(".")).forEach(paths::add);
        }
        paths.sort(Comparator.comparing((Path path) -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return paths;
    }

    /** A path below the served folder, or null for one that leaves it. */
    private Path resolve(String relative) {
        Path path = root.resolve(relative).normalize();
        return path.startsWith(root) ? path : null;
    }

    private static boolean isBook(Path path) {
        return path != null && Files.isRegularFile(path) && hasType(path.getFileName().toString(), BOOK_TYPES);
    }

    private String relative(Path path) {
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }

    private String folderHref(Path folder) {
        String relative = relative(folder);
        return relative.isEmpty() ? "folders/" : "folders/" + encode(relative) + "/";
    }

    private static String title(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean hasType(String name, String[] types) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (lower.endsWith("." + type)) {
                return true;
            }
        }
        return false;
    }

    private static String bookType(Path file) {
        switch (extension(file)) {
            case "cbz": return "application/x-cbz";
            case "cbr": return "application/x-cbr";
            case "pdf": return "application/pdf";
            default: return "application/epub+zip";
        }
    }

    private static String imageType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        return extension.equals("jpg") ? "image/jpeg" : "image/" + extension;
    }

    // ---- HTTP and text helpers ----

    /** Each path segment URL-encoded (spaces as %20), the slashes kept. */
    private static String encode(String relative) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : relative.split("/")) {
            if (encoded.length() > 0) {
                encoded.append('/');
            }
            encoded.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return encoded.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int parseNumber(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
