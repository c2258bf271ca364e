/*
 * Stand-in for the user's storage device (not the real device): one HTTP server on a free local
 * port that does the work of the device's file server on a real folder (its "disk"), and plain
 * stand-ins of its media service and power switch. The P2P stand-in reaches it through the
 * setting p2p.<sid> = getPort().
 *
 * Paths: abspath is a path on the disk ("/photos/2024"); a share maps a name to a disk folder,
 * and relpath is "/<share>/<path inside it>". At start every top folder of the disk is a share.
 * Every request needs the header access-token, and Authorization when one was given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DeviceStandIn extends StandInServer {
    private final File disk;
    private final String token;
    private final String authorization;
    private final LinkedHashMap<String, File> shares = new LinkedHashMap<String, File>();
    private final HashMap<String, Map<String, String>> fileSharing = new HashMap<String, Map<String, String>>();
    private String powerState;

    /**
     * authorization: the Authorization value every request must carry, or null for none.
     */
    public DeviceStandIn(File disk, String token, String authorization) throws IOException {
        this.disk = disk;
        this.token = token;
        this.authorization = authorization;
        File[] top = disk.listFiles(File::isDirectory);
        Arrays.sort(top);
        for (File f : top)
            shares.put(f.getName(), f);
        serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
    }

    /**
     * The last power method the device was sent ("sleep", "shutdown", "restart"), or null.
     */
    public synchronized String getPowerState() {
        return powerState;
    }

    /**
     * The settings (expired_date, password) of a file-sharing hash, or null when unknown.
     */
    public synchronized Map<String, String> getFileSharing(String hash) {
        return fileSharing.get(hash);
    }

    @Override
    protected synchronized void handle(HttpExchange ex) throws Exception {
        if (!token.equals(ex.getRequestHeaders().getFirst("access-token"))
                || (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization")))) {
            reply(ex, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.equals("/1/ls"))
            list(ex, query(ex));
        else if (path.equals("/1/map") && post)
            map(ex, new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
        else if (path.equals("/1/map"))
            mapList(ex, query(ex));
        else if (path.equals("/1/rpc"))
            rpc(ex, new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
        else if (path.equals("/1/upload"))
            upload(ex);
        else if (path.startsWith("/1/file-sharing"))
            fileSharing(ex, path.substring("/1/file-sharing".length()));
        else if (path.startsWith("/2/start/"))
            media(ex, path.substring("/2/start/".length()));
        else
            reply(ex, 404, "{\"error\": \"no such call\"}");
    }

    /**
     * The file or folder of a relpath, or null when its share is unknown.
     */
    private File resolve(String relpath) {
        String p = relpath.startsWith("/") ? relpath.substring(1) : relpath;
        int slash = p.indexOf('/');
        File share = shares.get((slash < 0) ? p : p.substring(0, slash));
        if (share == null)
            return null;
        return (slash < 0 || slash == p.length() - 1) ? share : new File(share, p.substring(slash + 1));
    }

    private String abspath(File f) {
        String rel = disk.toPath().relativize(f.toPath()).toString();
        return "/" + rel.replace(File.separatorChar, '/');
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String acl(File f) throws IOException {
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
        return (perms.contains(PosixFilePermission.OWNER_READ) ? "r" : "")
                + (perms.contains(PosixFilePermission.OWNER_WRITE) ? "w" : "")
                + (perms.contains(PosixFilePermission.OWNER_EXECUTE) ? "x" : "");
    }

    private JSONObject entry(String name, File f, String relpath) throws Exception {
        JSONObject o = new JSONObject();
        int dot = name.lastIndexOf('.');
        String mime = URLConnection.getFileNameMap().getContentTypeFor(name);
        o.put("name", name);
        o.put("abspath", abspath(f));
        o.put("relpath", relpath);
        o.put("api_url", "/1/ls?src=" + enc(relpath));
        o.put("download_url", "/1/download?src=" + enc(relpath));
        o.put("ext", (f.isDirectory() || dot < 0) ? "" : name.substring(dot + 1));
        o.put("is_dir", f.isDirectory());
        o.put("mime", f.isDirectory() ? "inode/directory" : (mime != null) ? mime : "application/octet-stream");
        o.put("mtime", f.lastModified() / 1000.0);
        o.put("size", f.isDirectory() ? 0 : f.length());
        o.put("acl", acl(f));
        return o;
    }

    private static JSONObject meta(int count, int limit, int total, String orderBy, String src) throws Exception {
        return new JSONObject().put("count", count).put("limit", limit).put("offset", 0)
                .put("total_count", total).put("next", JSONObject.NULL).put("previous", JSONObject.NULL)
                .put("order_by", orderBy).put("src", (src != null) ? src : JSONObject.NULL).put("reverse", false);
    }

    private void list(HttpExchange ex, Map<String, String> q) throws Exception {
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        String src = q.get("src");
        String orderBy = q.getOrDefault("order_by", "name");
        List<JSONObject> objects = new ArrayList<JSONObject>();
        if (src == null) {
            for (Map.Entry<String, File> share : shares.entrySet())
                objects.add(entry(share.getKey(), share.getValue(), "/" + share.getKey()));
        } else {
            File folder = resolve(src);
            if (folder == null || !folder.isDirectory()) {
                reply(ex, 404, "{\"error\": \"no such folder\"}");
                return;
            }
            String base = src.endsWith("/") ? src : src + "/";
            for (File f : folder.listFiles())
                objects.add(entry(f.getName(), f, base + f.getName()));
        }
        Comparator<JSONObject> order = "size".equals(orderBy) ? Comparator.comparingLong(o -> o.optLong("size"))
                : "mtime".equals(orderBy) ? Comparator.comparingDouble(o -> o.optDouble("mtime"))
                : Comparator.comparing(o -> o.optString("name").toLowerCase());
        objects.sort(order);
        int total = objects.size();
        objects = objects.subList(0, Math.min(limit, total));
        reply(ex, 200, new JSONObject().put("meta", meta(objects.size(), limit, total, orderBy, src))
                .put("objects", new JSONArray(objects)).toString());
    }

    private void mapList(HttpExchange ex, Map<String, String> q) throws Exception {
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        String abspath = q.getOrDefault("abspath", "/");
        File folder = new File(disk, abspath);
        if (!folder.isDirectory()) {
            reply(ex, 404, "{\"error\": \"no such folder\"}");
            return;
        }
        File[] dirs = folder.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        JSONArray objects = new JSONArray();
        for (int i = 0; i < dirs.length && i < limit; i++) {
            objects.put(new JSONObject().put("name", dirs[i].getName()).put("abspath", abspath(dirs[i]))
                    .put("api_url", "/1/map?abspath=" + abspath(dirs[i])).put("mtime", dirs[i].lastModified() / 1000.0));
        }
        reply(ex, 200, new JSONObject().put("meta", meta(objects.length(), limit, dirs.length, "name", abspath))
                .put("objects", objects).toString());
    }

    private void map(HttpExchange ex, JSONObject req) throws Exception {
        File folder = new File(disk, req.getString("abspath"));
        String name = req.getString("name");
        if (!folder.isDirectory())
            reply(ex, 404, "{\"error\": \"no such folder\"}");
        else if (shares.containsKey(name))
            reply(ex, 409, "{\"error\": \"share exists\"}");
        else {
            shares.put(name, folder);
            reply(ex, 200, "{\"success\": true}");
        }
    }

    private void rpc(HttpExchange ex, JSONObject req) throws Exception {
        String method = req.getString("method");
        JSONObject params = req.optJSONObject("params");
        String source = (params != null) ? params.optString("source", null) : null;
        String dest = (params != null) ? params.optString("dest", null) : null;
        File src = (source != null) ? resolve(source) : null;
        boolean ok;
        switch (method) {
            case "sleep":
            case "shutdown":
            case "restart":
                powerState = method;
                ok = true;
                break;
            case "unlink":
                ok = shares.remove(source.startsWith("/") ? source.substring(1) : source) != null;
                break;
            case "mkdir":
                ok = src != null && src.isDirectory() && new File(src, dest).mkdir();
                break;
            case "rm":
                ok = src != null && src.exists() && delete(src.toPath());
                break;
            case "rename":
                ok = src != null && src.exists() && rename(source, src, new File(dest).getName());
                break;
            case "mv":
            case "cp":
                File folder = (dest != null) ? resolve(dest) : null;
                ok = src != null && src.exists() && folder != null && folder.isDirectory()
                        && !new File(folder, src.getName()).exists();
                if (ok && method.equals("mv"))
                    Files.move(src.toPath(), new File(folder, src.getName()).toPath());
                else if (ok)
                    copy(src.toPath(), new File(folder, src.getName()).toPath());
                break;
            default:
                reply(ex, 400, "{\"error\": \"unknown method\"}");
                return;
        }
        reply(ex, ok ? 200 : 404, new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
                .put(ok ? "result" : "error", ok ? "ok" : method + " failed").toString());
    }

    /**
     * A share's root renames the share; anything else is renamed in its folder.
     */
    private boolean rename(String source, File src, String name) {
        String share = source.replaceAll("^/|/$", "");
        if (shares.containsKey(share)) {
            if (shares.containsKey(name))
                return false;
            LinkedHashMap<String, File> renamed = new LinkedHashMap<String, File>();
            for (Map.Entry<String, File> e : shares.entrySet())
                renamed.put(e.getKey().equals(share) ? name : e.getKey(), e.getValue());
            shares.clear();
            shares.putAll(renamed);
            return true;
        }
        File to = new File(src.getParentFile(), name);
        return !to.exists() && src.renameTo(to);
    }

    private static boolean delete(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        return !Files.exists(path);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator)
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    /**
     * multipart/form-data: dst is the folder's relpath, upload_file the file.
     */
    private void upload(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        byte[] data = body(ex);
        HashMap<String, byte[]> parts = new HashMap<String, byte[]>();
        String fileName = null;
        for (int pos = indexOf(data, delim, 0); pos >= 0 && data[pos + delim.length] != '-'; ) {
            int start = pos + delim.length + 2;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = indexOf(data, delim, headerEnd);
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\""))
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(data, headerEnd + 4, next - 2));
            pos = next;
        }
        File folder = parts.containsKey("dst") ? resolve(new String(parts.get("dst"), StandardCharsets.UTF_8)) : null;
        if (folder == null || !folder.isDirectory() || fileName == null || !parts.containsKey("upload_file")) {
            reply(ex, 400, "{\"error\": \"bad upload\"}");
            return;
        }
        Files.write(new File(folder, fileName).toPath(), parts.get("upload_file"));
        reply(ex, 201, "{\"success\": true}");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /**
     * The media service, a renderer, so a plain stand-in: for an existing file it answers an id
     * and a duration made from the file (a second per kilobyte) and the file itself as the one
     * quality.
     */
    private void media(HttpExchange ex, String fileUrl) throws Exception {
        int host = fileUrl.indexOf("://");
        int slash = (host < 0) ? -1 : fileUrl.indexOf('/', host + 3);
        File f = (slash < 0) ? null : resolve(URLDecoder.decode(fileUrl.substring(slash).replace("+", "%2B"), StandardCharsets.UTF_8));
        if (f == null || !f.isFile()) {
            reply(ex, 404, "{\"error\": \"no such file\"}");
            return;
        }
        reply(ex, 200, new JSONObject().put("id", Integer.toHexString(f.getPath().hashCode()))
                .put("duration", f.length() / 1000.0).put("poster", JSONObject.NULL)
                .put("available_qualities", new JSONObject().put("original", fileUrl)).toString());
    }

    /**
     * POST "" (create: hashkey, expired_date, password), PUT /<hash>/edit, POST /<hash>/del, each
     * on the cloud stand-in's link of that hash: expired_date is its expiry_date (none when empty),
     * del removes it.
     */
    private void fileSharing(HttpExchange ex, String rest) throws Exception {
        Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
        String[] seg = rest.split("/");
        boolean create = rest.isEmpty() || rest.equals("/");
        String hash = create ? form.get("hashkey") : (seg.length == 3) ? seg[1] : null;
        synchronized (CloudStandIn.links) {
            JSONObject link = CloudStandIn.links.get(hash);
            if (link != null && create) {
                fileSharing.put(hash, new HashMap<String, String>(form));
            } else if (link != null && seg[2].equals("edit")) {
                fileSharing.computeIfAbsent(hash, h -> new HashMap<String, String>()).putAll(form);
            } else if (link != null && seg[2].equals("del")) {
                CloudStandIn.links.remove(hash);
                fileSharing.remove(hash);
            } else {
                reply(ex, 404, "{\"error\": \"no such share\"}");
                return;
            }
            String expiry = form.get("expired_date");
            if (expiry != null)
                link.put("expiry_date", expiry.isEmpty() ? JSONObject.NULL : expiry);
            reply(ex, 200, "{\"success\": true}");
        }
    }
}
