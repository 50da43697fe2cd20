// Stand-in for the app's API server (https://api.server.example/app/...) and the vendor text host
// (https://www2.vendor.example/...), which cannot be had: one small HTTPS server on this machine,
// written from the app's requests and ResponseParser. The JVM hosts file stubs/hosts points both
// host names at 127.0.0.1 and the trust store made by ensureKeys holds the certificate it generates
// for them (both given on the command line, see pom.xml's surefire argLine).
//   GET  /app/product_list  maker, model, serial, os, ver, naviinfo -> RET, PRODUCT_ID (the ids of
//        products.tsv for that maker and model, in its order), DEVELOPER_PAYLOAD (a fresh token),
//        SERIAL_PRE (the serial).
//   POST /app/purchase  the same params plus purchase_info (the purchase JSON) and signature (Base64
//        SHA-256 of that JSON) -> RET, PRODUCT_ID, DEVELOPER_PAYLOAD (the verified purchase token),
//        SERIAL_PRE. A token verified before is refused (401), a bad JSON or signature or a product
//        not sold for the model is an invalid transaction (402).
//   GET  /app/purchase_info  the same params -> RET, DATE (token of the last purchase verified for
//        the serial, or empty), DAYS (the model), MSG (the serial).
//   Missing params give RET=300, an unknown maker/model RET=400; success is RET=100. An error answer
//   carries every key of its success answer, with empty values.
//   GET  anything else: the file of that path under www/ next to this class (the About text).
// Values the app percent-encodes itself (model, serial, purchase_info, signature) are decoded once
// more after the form decoding.
// Tests: ApiServer.start() / ApiServer.stop(). Alone: java -cp <classes> server.ApiServer [port] [keyDir]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    static final String HOSTS = "api.server.example,www2.vendor.example";
    static final String PASSWORD = "changeit";

    private static HttpsServer running;

    /** Verified purchase tokens, and per serial the token verified last. */
    private static final Set<String> verifiedTokens = new HashSet<>();
    private static final Map<String, String> tokenBySerial = new HashMap<>();

    /** Starts on port 443 with the keys next to the trust store named by javax.net.ssl.trustStore. */
    public static synchronized void start() throws Exception {
        start(443, keyDir());
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stop(0);
            running = null;
        }
        verifiedTokens.clear();
        tokenBySerial.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File dir = args.length > 1 ? new File(args[1]) : keyDir();
        if (args.length > 2 && "--keys-only".equals(args[2])) {
            ensureKeys(dir);
            return;
        }
        start(port, dir);
        System.out.println("ApiServer on port " + port + ", trust store " + new File(dir, "truststore.p12"));
    }

    private static File keyDir() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore != null ? new File(trustStore).getAbsoluteFile().getParentFile() : new File("target/stubs");
    }

    private static void start(int port, File dir) throws Exception {
        if (running != null) {
            return;
        }
        ensureKeys(dir);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = null;
        // Another test JVM on this machine may hold the port for a while: wait for it.
        for (long end = System.currentTimeMillis() + 120_000; server == null; Thread.sleep(200)) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/", ApiServer::handleApi);
        server.createContext("/", ApiServer::handleFile);
        server.start();
        running = server;
    }

    /** Makes server.p12 (key and certificate for HOSTS) and truststore.p12 in dir with keytool. */
    static void ensureKeys(File dir) throws IOException, InterruptedException {
        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "truststore.p12");
        if (keys.exists() && trust.exists()) {
            return;
        }
        dir.mkdirs();
        keys.delete();
        trust.delete();
        File cert = new File(dir, "server.crt");
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.server.example", "-ext", "SAN=dns:" + HOSTS.replace(",", ",dns:"),
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", "server", "-rfc", "-file", cert.getPath(),
                "-keystore", keys.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private static void handleApi(HttpExchange exchange) throws IOException {
        String query = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = decodeForm(query);
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (ApiServer.class) {
            switch (path) {
                case "/app/product_list":
                    answer = productList(params);
                    break;
                case "/app/purchase":
                    answer = "POST".equals(exchange.getRequestMethod()) ? purchase(params) : lines("300", "", "", "");
                    break;
                case "/app/purchase_info":
                    answer = purchaseInfo(params);
                    break;
                default:
                    send(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String productList(Map<String, String> p) throws IOException {
        if (missing(p, "maker", "serial", "os", "ver")) {
            return lines("300", "", "", "");
        }
        String ids = productIds(p.get("maker"), p.get("model"));
        if (ids == null) {
            return lines("400", "", "", "");
        }
        return lines("100", ids, UUID.randomUUID().toString(), p.get("serial"));
    }

    private static String purchase(Map<String, String> p) throws IOException {
        if (missing(p, "maker", "serial", "os", "ver", "purchase_info", "signature")) {
            return lines("300", "", "", "");
        }
        String ids = productIds(p.get("maker"), p.get("model"));
        if (ids == null) {
            return lines("400", "", "", "");
        }
        String json = p.get("purchase_info");
        String productId = jsonString(json, "productId");
        String token = jsonString(json, "purchaseToken");
        boolean purchased = Pattern.compile("\"purchaseState\"\\s*:\\s*0\\b").matcher(json).find();
        if (token == null || productId == null || !purchased || !List.of(ids.split(",")).contains(productId)
                || !sha256Base64(json).equals(p.get("signature"))) {
            return lines("402", "", "", "");
        }
        if (!verifiedTokens.add(token)) {
            return lines("401", "", "", "");
        }
        tokenBySerial.put(p.get("serial"), token);
        return lines("100", productId, token, p.get("serial"));
    }

    private static String purchaseInfo(Map<String, String> p) throws IOException {
        if (missing(p, "maker", "serial", "os", "ver")) {
            return info("300", "", "", "");
        }
        if (productIds(p.get("maker"), p.get("model")) == null) {
            return info("400", "", "", "");
        }
        String token = tokenBySerial.getOrDefault(p.get("serial"), "");
        return info("100", token, p.get("model"), p.get("serial"));
    }

    private static String info(String ret, String date, String days, String msg) {
        return "RET=" + ret + "\nDATE=" + date + "\nDAYS=" + days + "\nMSG=" + msg + "\n";
    }

    private static String lines(String ret, String productId, String payload, String serial) {
        return "RET=" + ret + "\nPRODUCT_ID=" + productId + "\nDEVELOPER_PAYLOAD=" + payload
                + "\nSERIAL_PRE=" + serial + "\n";
    }

    /** The ids of products.tsv (maker, model, comma-separated ids; '#' starts a comment), or null. */
    private static String productIds(String maker, String model) throws IOException {
        if (model == null || model.isEmpty()) {
            return null;
        }
        String table = new String(resource("products.tsv"), StandardCharsets.UTF_8);
        for (String line : table.split("\n")) {
            String[] cols = line.split("\t");
            if (!line.startsWith("#") && cols.length == 3 && cols[0].equals(maker) && cols[1].equals(model)) {
                return cols[2].trim();
            }
        }
        return null;
    }

    private static void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.contains("..") ? null : resource("www" + path);
        if (body == null) {
            send(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, body);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // No keep-alive: a test may stop the server between requests.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (List.of("model", "serial", "purchase_info", "signature").contains(key)) {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                }
                params.put(key, value);
            }
        }
        return params;
    }

    private static boolean missing(Map<String, String> params, String... keys) {
        for (String key : keys) {
            if (params.get(key) == null || params.get(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String sha256Base64(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
