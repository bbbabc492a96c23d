// Stand-in for Qiniu's upload host (http://up.qiniu.com, backup http://upload.qiniu.com, as used by
// qiniu-java-sdk 7.0.8: form upload, and mkblk/mkfile for files over 4 MB) and for the image host
// that serves the uploaded files at the urls the API hands out (http://img.service.example/<key>,
// also with ImageUrlUtils' "!style" suffixes).
package com.seldarex.venus.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

final class ImageHost {

    static final String HOST = "img.service.example";
    private static final int BLOCK = 4 * 1024 * 1024;

    private final Map<String, byte[]> store = new ConcurrentHashMap<>();   // key -> bytes
    private final Map<String, String> tokens = new ConcurrentHashMap<>();  // upload token -> key
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();  // mkblk ctx -> bytes
    private final AtomicLong seq = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    String url(String key) {
        return "http://" + HOST + "/" + key;
    }

    /** A fresh storage key under a prefix, keeping a known image extension of the client's file. */
    String newKey(String prefix, String filename) {
        String ext = "jpg";
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0) {
                String e = filename.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (e.matches("jpe?g|png|gif|webp|bmp")) {
                    ext = e;
                }
            }
        }
        return prefix + "/" + seq.incrementAndGet() + "-" + hex(4) + "." + ext;
    }

    /** An upload token that allows one key to be written. */
    String issueToken(String key) {
        // The token is a random tag plus a base64 scope, with no signature and no deadline, and it
        // is accepted only if it is found in tokens, so it never expires. Qiniu's upload tokens
        // are signed with HMAC-SHA1 over an encoded put policy that carries a deadline.
        String token = "stub:" + hex(12) + ":" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"scope\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
        tokens.put(token, key);
        return token;
    }

    /** Stores bytes under a key and returns their url. */
    String put(String key, byte[] data) {
        store.put(key, data);
        return url(key);
    }

    /** Bytes for a url or key handed out by this host ("!style" and query ignored), or null. */
    byte[] get(String urlOrKey) {
        if (urlOrKey == null) {
            return null;
        }
        String key = urlOrKey;
        String prefix = "http://" + HOST + "/";
        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        } else if (key.startsWith("https://" + HOST + "/")) {
            key = key.substring(("https://" + HOST + "/").length());
        }
        return store.get(stripStyle(key));
    }

    private static String stripStyle(String key) {
        int q = key.indexOf('?');
        if (q >= 0) {
            key = key.substring(0, q);
        }
        int bang = key.indexOf('!');
        return bang >= 0 ? key.substring(0, bang) : key;
    }

    // ---- image host -------------------------------------------------------------------------

    void handleImage(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // A "!style" suffix and any query are cut off and the stored bytes are served unchanged.
        // Qiniu applies the named style or processing query and returns the transformed image.
        byte[] data = path.length() > 1 ? store.get(stripStyle(path.substring(1))) : null;
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8), null);
        } else if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such image".getBytes(StandardCharsets.UTF_8), null);
        } else {
            send(ex, 200, imageType(data), method.equals("HEAD") ? null : data, null);
        }
    }

    private static String imageType(byte[] d) {
        if (d.length >= 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length >= 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        if (d.length >= 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "image/webp";
        }
        if (d.length >= 2 && d[0] == 'B' && d[1] == 'M') {
            return "image/bmp";
        }
        return "image/jpeg";
    }

    // ---- upload host ------------------------------------------------------------------------

    void handleUpload(HttpExchange ex) throws IOException {
        String reqId = hex(8);
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("POST")) {
            json(ex, 405, reqId, error("method not allowed"));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/mkblk/")) {
            // The block size that a Qiniu mkblk path carries after "/mkblk/" is never read here,
            // and the crc32 that is sent back is not compared with anything.
            String key = tokenKey(upToken(ex));
            if (key == null) {
                json(ex, 401, reqId, error("bad token"));
                return;
            }
            String ctx = "ctx-" + hex(12);
            blocks.put(ctx, body);
            CRC32 crc = new CRC32();
            crc.update(body);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ctx", ctx);
            r.put("checksum", etag(body));
            r.put("crc32", crc.getValue());
            r.put("offset", body.length);
            r.put("host", "http://up.qiniu.com");
            json(ex, 200, reqId, r);
        } else if (path.startsWith("/mkfile/")) {
            String tokenKey = tokenKey(upToken(ex));
            if (tokenKey == null) {
                json(ex, 401, reqId, error("bad token"));
                return;
            }
            String key = tokenKey;
            // Only the "key" segment of the path is read. The file size segment that a Qiniu
            // mkfile path carries is ignored here, so the joined blocks are never checked against
            // it.
            String[] seg = path.split("/");
            for (int i = 0; i + 1 < seg.length; i++) {
                if (seg[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
                }
            }
            if (!key.equals(tokenKey)) {
                json(ex, 403, reqId, error("key doesn't match with scope"));
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                byte[] b = blocks.remove(ctx.trim());
                if (b == null) {
                    json(ex, 400, reqId, error("unknown ctx " + ctx));
                    return;
                }
                all.write(b);
            }
            stored(ex, reqId, key, all.toByteArray());
        } else if (path.equals("/") || path.isEmpty()) {
            Forms f = Forms.parse(null, ex.getRequestHeaders().getFirst("Content-Type"), body);
            String tokenKey = tokenKey(f.get("token"));
            Forms.Part file = f.file("file");
            if (tokenKey == null) {
                json(ex, 401, reqId, error("bad token"));
            } else if (file == null) {
                json(ex, 400, reqId, error("file is missing"));
            } else if (f.get("key") != null && !f.get("key").equals(tokenKey)) {
                json(ex, 403, reqId, error("key doesn't match with scope"));
            } else {
                stored(ex, reqId, tokenKey, file.data);
            }
        } else {
            json(ex, 404, reqId, error("no such path"));
        }
    }

    private void stored(HttpExchange ex, String reqId, String key, byte[] data) throws IOException {
        put(key, data);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("hash", etag(data));
        r.put("key", key);
        json(ex, 200, reqId, r);
    }

    private static String upToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("UpToken ") ? auth.substring("UpToken ".length()).trim() : null;
    }

    private String tokenKey(String token) {
        return token == null ? null : tokens.get(token);
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", message);
        return r;
    }

    private void json(HttpExchange ex, int status, String reqId, Object body) throws IOException {
        send(ex, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8), reqId);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String reqId) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (reqId != null) {
            ex.getResponseHeaders().set("X-Reqid", reqId);
        }
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Qiniu's etag: url-safe base64 of 0x16 + sha1 (one block) or 0x96 + sha1 of the block sha1s. */
    static String etag(byte[] data) {
        try {
            byte[] out;
            if (data.length <= BLOCK) {
                byte[] sha = MessageDigest.getInstance("SHA-1").digest(data);
                out = new byte[21];
                out[0] = 0x16;
                System.arraycopy(sha, 0, out, 1, 20);
            } else {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += BLOCK) {
                    MessageDigest one = MessageDigest.getInstance("SHA-1");
                    one.update(data, off, Math.min(BLOCK, data.length - off));
                    all.update(one.digest());
                }
                out = new byte[21];
                out[0] = (byte) 0x96;
                System.arraycopy(all.digest(), 0, out, 1, 20);
            }
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        return Forms.hex(random, bytes);
    }
}
