/*
 * Stands in for the servers the app calls, which can't be had here. One server on 127.0.0.1 works
 * out every answer from the files in stubs/data:
 * - the remote config host (https://config-host.example/tse/v3.6/fetch_config700.php), reached as
 *   the https proxy: CONNECT, then TLS under the certificate made at build time (data config.json,
 *   plus the keys that carry this server's own URLs);
 * - the providers' search (/search), magnet (/magnet?param=) and P7 token (/token) endpoints, whose
 *   URLs the config hands out (data catalog.json, magnets.json);
 * - the region check (http://adservice.google.com/getconfig/pubvendors), reached as the http proxy
 *   (data server.properties);
 * - the policy pages under c_policies_url (/policies.php, /policies_EU.php; data pages/) and the RSS
 *   feeds (/rss/NAME.xml; data feeds/).
 * Settings (system properties): standin.port (0 = any free port), standin.data (the data folder,
 * default stubs/data), standin.keystore and standin.keystorePassword (the PKCS12 with the key of
 * config-host.example), standin.log=true (log each request), standin.config (a JSON object whose
 * keys replace those of config.json, read on every request), standin.KEY (overrides KEY of
 * server.properties). The JVM reaches it through http.proxyHost/Port and https.proxyHost/Port.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandIn {
    static final String CONFIG_HOST = "config-host.example";
    static final String REGION_HOST = "adservice.google.com";
    static final int PAGE_SIZE = 10;

    private final ServerSocket server;
    private final Path data = Paths.get(System.getProperty("standin.data", "stubs/data"));
    private SSLContext tls;

    private StandIn(ServerSocket server) {
        this.server = server;
    }

    /** Starts the server once per JVM (also across class loaders) and returns its port. */
    public static int start() throws IOException {
        // Locking on the System properties and keeping the port in standin.running.port lets code
        // in another class loader, with its own copy of this class, find the running server
        // instead of binding a second one.
        synchronized (System.getProperties()) {
            String running = System.getProperty("standin.running.port");
            if (running != null) return Integer.parseInt(running);
            ServerSocket ss = new ServerSocket(Integer.getInteger("standin.port", 0), 50, InetAddress.getLoopbackAddress());
            StandIn s = new StandIn(ss);
            Thread t = new Thread(s::accept, "standin");
            t.setDaemon(true);
            t.start();
            System.setProperty("standin.running.port", String.valueOf(ss.getLocalPort()));
            return ss.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server on 127.0.0.1:" + start());
        Thread.currentThread().join();
    }

    private void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "standin-conn").start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket) {
        // Each connection carries one request and is closed once it is answered, whereas HTTP/1.1
        // keeps connections open by default.
        try (Socket s = socket) {
            String[] line = readHead(s.getInputStream()).get(0).split(" ");
            if (line[0].equals("CONNECT")) {
                if (!line[1].equals(CONFIG_HOST + ":443")) {
                    reply(s.getOutputStream(), 502, "text/plain", "the stand-in reaches no " + line[1]);
                    return;
                }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // TLS starts only after the 200 to CONNECT, so the raw socket is wrapped in server
                // mode here. As a proxy it tunnels to config-host.example alone; any other CONNECT
                // target gets 502.
                try (SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(s, CONFIG_HOST, 443, true)) {
                    t.setUseClientMode(false);
                    handle("https://" + CONFIG_HOST, readHead(t.getInputStream()).get(0), t.getOutputStream());
                }
            } else if (line[1].startsWith("http://")) { // proxy form: GET http://host/path
                // A plain http proxy would forward to any host, but handle answers only the region
                // host and sends 502 for every other origin.
                URI u = URI.create(line[1]);
                handle("http://" + u.getHost(), line[0] + " " + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()), s.getOutputStream());
            } else {
                handle("", line[0] + " " + line[1], s.getOutputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Answers one request; origin is "" for requests made to this server directly. */
    private void handle(String origin, String line, OutputStream out) throws IOException {
        // The method is used only in the log line, so GET, POST and any other method get the same
        // answer.
        String target = line.split(" ")[1];
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = params(q < 0 ? "" : target.substring(q + 1));
        if (Boolean.getBoolean("standin.log")) {
            System.err.println("stand-in: " + line.split(" ")[0] + " " + origin + target);
        }
        try {
            if (origin.endsWith("://" + CONFIG_HOST) && path.equals("/tse/v3.6/fetch_config700.php")) {
                reply(out, 200, "application/json", Json.write(config()));
            } else if (origin.endsWith("://" + REGION_HOST) && path.equals("/getconfig/pubvendors")) {
                // The answer holds only is_request_in_eea_or_unknown, taken from standin.eea or
                // else server.properties. A missing eea parses as false.
                reply(out, 200, "application/json", "{\"is_request_in_eea_or_unknown\":" + Boolean.parseBoolean(setting("eea")) + "}");
            } else if (!origin.isEmpty()) {
                reply(out, 502, "text/plain", "the stand-in reaches no " + origin + path);
            } else if (path.equals("/search")) {
                reply(out, 200, "application/json", Json.write(search(params)));
            } else if (path.equals("/magnet")) {
                // An unknown or missing param gives found false, not an error status.
                Object magnet = ((Map<?, ?>) read("magnets.json").get("magnets")).get(params.getOrDefault("param", ""));
                reply(out, 200, "application/json", magnet == null ? "{\"found\":false}" : "{\"found\":true,\"magnet\":" + Json.write(magnet) + "}");
            } else if (path.equals("/token")) {
                // A fresh random token is sent on each call, and no request handled here reads it
                // back.
                reply(out, 200, "application/json", "{\"token\":\"" + UUID.randomUUID() + "\"}");
            } else if (path.matches("/[\\w-]+\\.php") && Files.exists(data.resolve("pages" + path.replace(".php", ".html")))) {
                reply(out, 200, "text/html", file("pages" + path.replace(".php", ".html")));
            } else if (path.matches("/rss/[\\w-]+\\.xml") && Files.exists(data.resolve("feeds" + path.substring(4)))) {
                reply(out, 200, "application/rss+xml", file("feeds" + path.substring(4)));
            } else {
                reply(out, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(out, 500, "text/plain", String.valueOf(e));
        }
    }

    /** config.json (with standin.config's keys) and the keys that carry this server's URLs. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> config() throws IOException {
        Map<String, Object> c = read("config.json");
        if (System.getProperty("standin.config") != null) c.putAll((Map<String, Object>) Json.parse(System.getProperty("standin.config")));
        String base = "http://127.0.0.1:" + server.getLocalPort();
        Base64.Encoder b64 = Base64.getEncoder();
        c.put("experimental_endpoint", b64.encodeToString((base + "/search").getBytes(StandardCharsets.UTF_8)));
        for (Object p : (List<?>) c.get("providers")) {
            @SuppressWarnings("unchecked") Map<String, Object> provider = (Map<String, Object>) p;
            provider.put("search_url", b64.encodeToString((base + "/search").getBytes(StandardCharsets.UTF_8)));
            provider.put("get_magnet_endpoint", b64.encodeToString((base + "/magnet").getBytes(StandardCharsets.UTF_8)));
        }
        c.put("rbg_token_endpoint", base + "/token");
        c.put("c_policies_url", base + "/policies");
        return c;
    }

    /**
     * The catalog items of the asked providers whose title holds every word of q, in category cat
     * (0 = all), ordered by sort (ids as in SortDialogFragment; 0, "best", keeps the catalog's own
     * order), PAGE_SIZE a page for the 0-based page.
     */
    private Map<String, Object> search(Map<String, String> p) throws IOException {
        // Each word must be a plain substring of the lower-cased title. An empty q splits into the
        // single word "", which every title contains, so every item of the asked providers and
        // category matches.
        List<String> words = Arrays.asList(p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        List<String> providers = Arrays.asList(p.getOrDefault("providers", "").split(","));
        long cat = Long.parseLong(p.getOrDefault("cat", "0"));
        int page = Integer.parseInt(p.getOrDefault("page", "0"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : (List<?>) read("catalog.json").get("items")) {
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) o;
            String title = ((String) item.get("title")).toLowerCase(Locale.ROOT);
            if ((providers.contains(item.get("provider_id").toString()) || p.getOrDefault("providers", "").isEmpty())
                    && (cat == 0 || cat == (Long) item.get("cat"))
                    && words.stream().allMatch(title::contains)) {
                hits.add(item);
            }
        }
        Comparator<Map<String, Object>> order = order(Integer.parseInt(p.getOrDefault("sort", "0")));
        if (order != null) hits.sort(order);
        List<Object> results = new ArrayList<>();
        // Page 2 takes hits 20 to 29. A page past the end clamps both bounds to hits.size() and
        // yields an empty results list.
        for (Map<String, Object> item : hits.subList(Math.min(hits.size(), page * PAGE_SIZE), Math.min(hits.size(), (page + 1) * PAGE_SIZE))) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String k : new String[] {"title", "size", "genre", "leechs", "date", "magnet", "torrent_link", "seeds", "provider_id", "magnet_page_param"}) {
                Object v = item.getOrDefault(k, "");
                // Every field except provider_id goes out as a string, and a field the catalog
                // item lacks goes out as "".
                r.put(k, k.equals("provider_id") ? v : v.toString());
            }
            results.add(r);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        return answer;
    }

    private static Comparator<Map<String, Object>> order(int sort) {
        ToDoubleFunction<Map<String, Object>> seeds = m -> ((Number) m.get("seeds")).doubleValue();
        ToDoubleFunction<Map<String, Object>> leechs = m -> ((Number) m.get("leechs")).doubleValue();
        ToDoubleFunction<Map<String, Object>> size = m -> bytes((String) m.get("size"));
        Comparator<Map<String, Object>> date = Comparator.comparing(m -> (String) m.get("date"));
        switch (sort) {
            case 1: return Comparator.comparingDouble(seeds).reversed();                                   // seeders
            case 2: return Comparator.comparingDouble((Map<String, Object> m) -> seeds.applyAsDouble(m) + leechs.applyAsDouble(m)).reversed(); // peers
            // One is added to the leechers so zero leechers cannot divide by zero: 10 seeds and 4
            // leechs give 2.0.
            case 3: return Comparator.comparingDouble((Map<String, Object> m) -> seeds.applyAsDouble(m) / (leechs.applyAsDouble(m) + 1)).reversed(); // speed: seeders per leecher
            case 4: return date.reversed();                                                                  // latest
            case 5: return date;                                                                             // oldest
            case 6: return Comparator.comparingDouble(size);                                                 // size, smallest first
            case 7: return Comparator.comparingDouble(size).reversed();                                      // size, largest first
            case 8: return Comparator.comparingDouble((Map<String, Object> m) -> ((Number) m.getOrDefault("rating", 0L)).doubleValue()).reversed(); // rating
            case 9: return Comparator.comparingDouble(leechs).reversed();                                    // leechers
            case 10: return Comparator.comparing(m -> ((String) m.get("title")).toLowerCase(Locale.ROOT));   // name
            default: return null;                                                                            // best: the catalog's order
        }
    }

    /** "1.5 GB" -> bytes. */
    private static double bytes(String size) {
        String[] p = size.trim().split("\\s+");
        // For example, 1.5 GB gives 1.5 × 1024³ = 1610612736 bytes.
        return Double.parseDouble(p[0]) * Math.pow(1024, Arrays.asList("B", "KB", "MB", "GB", "TB").indexOf(p[1].toUpperCase(Locale.ROOT)));
    }

    private String setting(String key) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(data.resolve("server.properties"))) {
            p.load(in);
        }
        return System.getProperty("standin." + key, p.getProperty(key));
    }

    /** A data file's JSON object without its "_about" note. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> read(String name) throws IOException {
        Map<String, Object> m = (Map<String, Object>) Json.parse(file(name));
        m.remove("_about");
        return m;
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] password = System.getProperty("standin.keystorePassword", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        for (String kv : query.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Reads a request head (and skips a body given by Content-Length); returns its lines. */
    private static List<String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // last holds the four most recent bytes, and the head ends when they are CR LF CR LF.
        for (int c, last = 0; last != 0x0d0a0d0a; last = last << 8 | c) {
            if ((c = in.read()) < 0) throw new IOException("connection closed in the request head");
            b.write(c);
        }
        List<String> lines = Arrays.asList(b.toString(StandardCharsets.ISO_8859_1).split("\r\n"));
        for (String l : lines) {
            // A body is read only to be dropped; no handler looks at it.
            if (l.toLowerCase(Locale.ROOT).startsWith("content-length:")) in.readNBytes(Integer.parseInt(l.substring(15).trim()));
        }
        return lines;
    }

    private static void reply(OutputStream out, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Only 500 reaches the last choice, since the server sends no other status than 200, 404,
        // 502 and 500.
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 502 ? "Bad Gateway" : "Internal Server Error";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
