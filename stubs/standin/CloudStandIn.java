/*
 * Stand-in for the maker's cloud at api.zenvivio.me (not the real service): one HTTPS server on
 * port 443 of this machine (stubs/hosts points the name here) with the self-signed certificate of
 * stubs/cloud-server.p12. Every request needs the login token it was started with as
 * Authorization (sign-in itself is not rebuilt). It keeps one member's account, serves the
 * product catalog of stubs/catalog.json, answers every purchase unpaid (billing is not rebuilt),
 * refuses promo codes that a test did not register, and stores share links and share mails.
 * Its share links are the one record of each link that the device stand-in acts on too.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn extends StandInServer {
    private static final String HOST = "api.zenvivio.me";
    private final String token;
    private final JSONObject member = new JSONObject();
    private final HashMap<String, JSONObject> promoteCodes = new HashMap<String, JSONObject>();
    /**
     * The share links by hash, one record for the cloud and the device stand-in, as the real
     * services hold one link per hash; a new cloud starts it empty. Lock it to use it.
     */
    static final LinkedHashMap<String, JSONObject> links = new LinkedHashMap<String, JSONObject>();
    private final ArrayList<Map<String, String>> mails = new ArrayList<Map<String, String>>();
    private String maintenanceNotice;

    public CloudStandIn(String token, String username) throws Exception {
        this.token = token;
        synchronized (links) {
            links.clear();
        }
        member.put("username", username).put("first_name", "").put("last_name", "")
                .put("social_providers", new JSONObject()).put("has_password", true)
                .put("enable_notification_mails", false);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/cloud-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
    }

    public synchronized void registerPromoteCode(String code, String sku, String display) throws Exception {
        promoteCodes.put(code, new JSONObject().put("sku", sku).put("display", display));
    }

    /**
     * While a notice is set, the maintenance page answers 200.
     */
    public synchronized void setMaintenanceNotice(String notice) {
        maintenanceNotice = notice;
    }

    /**
     * The share mails sent so far: receivers, content, file and link of each.
     */
    public synchronized List<Map<String, String>> getMails() {
        return new ArrayList<Map<String, String>>(mails);
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.equals("/maintenance")) {
            reply(ex, (maintenanceNotice != null) ? 200 : 404, (maintenanceNotice != null)
                    ? new JSONObject().put("notice", maintenanceNotice).toString() : "{}");
            return;
        }
        if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
        if (path.equals("/v4/member/info/") && post) {
            updateMember(form);
            reply(ex, 200, "{\"success\": true}");
        } else if (path.equals("/v4/member/info/")) {
            reply(ex, 200, new JSONObject().put("user", member).toString());
        } else if (path.equals("/v4/products/")) {
            reply(ex, 200, new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8));
        } else if (path.startsWith("/v4/purchase/")) {
            reply(ex, 402, "{\"error\": \"not paid\"}");
        } else if (path.startsWith("/v4/promote/")) {
            JSONObject product = promoteCodes.get(path.substring("/v4/promote/".length()).replace("/", ""));
            reply(ex, (product != null) ? 200 : 404, (product != null)
                    ? new JSONObject().put("product", product).toString() : "{\"error\": \"no such code\"}");
        } else if (path.equals("/file-sharing/generate") && post) {
            reply(ex, 200, generate(form).toString());
        } else if (path.startsWith("/file-sharing/list/")) {
            String deviceId = path.substring("/file-sharing/list/".length());
            JSONArray list = new JSONArray();
            synchronized (links) {
                for (JSONObject link : links.values())
                    if (link.getString("resource").endsWith("-" + deviceId))
                        list.put(link);
            }
            reply(ex, 200, new JSONObject().put("success", true).put("links", list).toString());
        } else if (path.equals("/file-sharing/share") && post) {
            boolean sent = !form.getOrDefault("receivers", "").isEmpty();
            if (sent)
                mails.add(form);
            reply(ex, 200, new JSONObject().put("success", sent).toString());
        } else {
            reply(ex, 404, "{\"error\": \"no such call\"}");
        }
    }

    private void updateMember(Map<String, String> form) throws Exception {
        for (String key : new String[]{"username", "first_name", "last_name"})
            if (form.containsKey(key))
                member.put(key, form.get(key));
        for (String key : new String[]{"has_password", "enable_notification_mails"})
            if (form.containsKey(key))
                member.put(key, Boolean.parseBoolean(form.get(key)));
    }

    private JSONObject generate(Map<String, String> form) throws Exception {
        String hash = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONObject link = new JSONObject().put("hash_key", hash).put("path", form.get("path"))
                .put("resource", form.get("resource")).put("jid", form.get("jid"))
                .put("is_dir", Boolean.parseBoolean(form.get("is_dir")))
                .put("is_security", Boolean.parseBoolean(form.get("is_security")))
                .put("file", new JSONObject(form.get("file"))).put("expiry_date", JSONObject.NULL)
                .put("create_date", java.time.Instant.now().toString()).put("master_countrycode", "US");
        synchronized (links) {
            links.put(hash, link);
        }
        return new JSONObject().put("hash_key", hash).put("url", "https://" + HOST + "/s/" + hash);
    }
}
