// Stand-in for the outside OA server: one call as its handler sees it (query, form fields, uploaded files).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Request {
    /** One file part of a multipart body. */
    public static class Upload {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Upload(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n;]+)");

    public final OaServer server;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, Upload> files = new LinkedHashMap<>();
    private final String body;

    Request(OaServer server, HttpExchange ex) throws IOException {
        this.server = server;
        // query values come as they are, not URL-encoded
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        this.body = new String(body, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1),
                    "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim());
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    /** A query parameter, or null. */
    public String query(String name) {
        return query.get(name);
    }

    /** The whole body as UTF-8 text (a JSON body is read from here). */
    public String body() {
        return body;
    }

    /** A text field of the body, trimmed, or null. */
    public String field(String name) {
        return fields.get(name);
    }

    /** The file part of this name, or null. */
    public Upload file(String name) {
        return files.get(name);
    }

    /** Every file part, in the order sent. */
    public Collection<Upload> files() {
        return files.values();
    }

    // The body is read as ISO-8859-1 so that each char is one byte; text values are decoded as UTF-8.
    private void parseMultipart(String body, String boundary) {
        int at = body.indexOf(boundary);
        while (at >= 0 && !body.startsWith("--", at + boundary.length())) {
            int next = body.indexOf("\r\n" + boundary, at + boundary.length());
            int split = body.indexOf("\r\n\r\n", at);
            if (next < 0 || split < 0 || split > next) {
                break;
            }
            String head = body.substring(at + boundary.length(), split);
            byte[] value = body.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(head);
            Matcher filename = FILENAME.matcher(head);
            if (name.find()) {
                if (filename.find()) {
                    Matcher type = TYPE.matcher(head);
                    files.put(name.group(1), new Upload(name.group(1), filename.group(1),
                            type.find() ? type.group(1).trim() : null, value));
                } else {
                    fields.put(name.group(1), new String(value, StandardCharsets.UTF_8).trim());
                }
            }
            at = next + 2;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
