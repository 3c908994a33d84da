// Stand-in for the update and report gateway (int.updates.example/interface.php), which can't be had
// here: a small server on 127.0.0.1, HTTP on port 80 and HTTPS on port 443 with the key in the
// javax.net.ssl.trustStore that the pom makes, reached through stubs/hosts. It keeps the para of each
// FlowDoctor_ReportMonitorRecord report for its caller, and answers Bitmall_GetAppUpdateFile, over HTTPS
// only, from the bundle and version that its caller gives it: zipped, padded and encrypted as
// FBUpdateUtils decrypts it, under a fresh initKey, and served under /files/.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {
    /** The para of each report received, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** The HTTP status that reports are answered with. */
    public volatile int reportStatus = 200;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile String bundle;
    private volatile String bundleVersion;
    private final List<HttpServer> servers = new ArrayList<>();

    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers.add(https);
        servers.add(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0));
        for (HttpServer server : servers) {
            server.createContext("/interface.php", this::handleInterface);
            server.createContext("/files/", exchange -> {
                byte[] body = serve(exchange.getRequestURI().getPath());
                reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
            });
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** The main.jsbundle to offer, and its version. */
    public void setBundle(String content, String version) {
        bundle = content;
        bundleVersion = version;
    }

    /** The bytes served at path, or null. */
    protected byte[] serve(String path) {
        return files.get(path);
    }

    private void handleInterface(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject call = request.getJSONObject("interface");
            JSONObject para = call.getJSONObject("para");
            String name = call.getString("interfaceName");
            if (name.equals("FlowDoctor_ReportMonitorRecord")) {
                reports.add(para);
                status = reportStatus;
                answer.put("code", status == 200 ? 0 : status);
            } else if (name.equals("Bitmall_GetAppUpdateFile") && exchange instanceof HttpsExchange) {
                answer.put("data", update(para.getString("fileVersion")));
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
        }
        reply(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject update(String fileVersion) throws Exception {
        JSONObject data = new JSONObject();
        if (bundle == null || bundleVersion.equals(fileVersion)) {
            return data.put("isUpdate", 0).put("fileUrl", "").put("fileVersion", fileVersion);
        }
        String initKey = UUID.randomUUID().toString().replace("-", "");
        byte[] zipped = zip("main.jsbundle", bundle.getBytes(StandardCharsets.UTF_8));
        byte[] padded = Arrays.copyOf(zipped, (zipped.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] key = MessageDigest.getInstance("MD5").digest(("bitmall@" + initKey).getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] served = cipher.doFinal(padded);
        String path = "/files/" + initKey + ".bin";
        files.put(path, served);
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(served)));
        return data.put("isUpdate", 1).put("fileUrl", "https://int.updates.example" + path).put("fileMd5", md5)
                .put("initKey", initKey).put("fileVersion", bundleVersion);
    }

    private static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
