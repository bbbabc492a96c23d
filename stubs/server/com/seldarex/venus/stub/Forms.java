// Stand-in helper (no production counterpart): reads the parameters the app and the Qiniu SDK send
// to the stand-in servers: query strings, form bodies (k=v&k=v&, lists as repeated keys) and
// multipart bodies (text fields and file parts); also makes the random hex tokens they hand out.
package com.seldarex.venus.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Forms {

    /** One file part of a multipart body. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final Map<String, List<String>> fields = new LinkedHashMap<>();
    private final Map<String, List<Part>> files = new LinkedHashMap<>();

    /** Query string plus a form or multipart body (any other body is left to the caller). */
    static Forms parse(String rawQuery, String contentType, byte[] body) {
        Forms f = new Forms();
        f.addEncoded(rawQuery);
        if (body != null && body.length > 0) {
            String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("multipart/")) {
                f.addMultipart(body, boundary(contentType));
            } else if (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded")) {
                f.addEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** First value of a field, or null. */
    String get(String key) {
        List<String> v = fields.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** All values of a field (repeated keys), never null. */
    List<String> list(String key) {
        List<String> v = fields.get(key);
        return v == null ? Collections.emptyList() : v;
    }

    boolean has(String key) {
        return fields.containsKey(key);
    }

    Part file(String key) {
        List<Part> v = files.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private void add(String key, String value) {
        fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private void addEncoded(String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private void addMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return; // closing delimiter
            }
            while (pos < body.length && (body[pos] == '\r' || body[pos] == '\n' || body[pos] == ' ' || body[pos] == '\t')) {
                pos++;
            }
            int he = indexOf(body, headEnd, pos);
            if (he < 0) {
                return;
            }
            String head = new String(body, pos, he - pos, StandardCharsets.UTF_8);
            int start = he + headEnd.length;
            int end = indexOf(body, nextDelim, start);
            if (end < 0) {
                return;
            }
            byte[] data = Arrays.copyOfRange(body, start, end);
            String disposition = null;
            String type = null;
            for (String line : head.split("\r\n")) {
                int c = line.indexOf(':');
                if (c < 0) {
                    continue;
                }
                String hn = line.substring(0, c).trim().toLowerCase(Locale.ROOT);
                if (hn.equals("content-disposition")) {
                    disposition = line.substring(c + 1).trim();
                } else if (hn.equals("content-type")) {
                    type = line.substring(c + 1).trim();
                }
            }
            if (disposition != null) {
                Matcher n = NAME.matcher(disposition);
                if (n.find()) {
                    String name = n.group(1);
                    Matcher fn = FILENAME.matcher(disposition);
                    if (fn.find()) {
                        files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(name, fn.group(1), type, data));
                    } else {
                        add(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = end + 2; // at the "--boundary" that follows
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A random token of the given number of bytes, as lowercase hex. */
    static String hex(java.util.Random random, int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
