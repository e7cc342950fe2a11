// Stand-in for the resource download server: serves the files in files/ beside it, with byte ranges.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET and HEAD /NAME answer files/NAME with Content-Length and Accept-Ranges: bytes.
 * A "Range: bytes=FIRST-[LAST]" header gets 206 with Content-Range, or 416 when FIRST lies past
 * the end; other Range forms are ignored and the whole file is sent. Unknown names get 404.
 */
public class FileServer implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        byte[] file = read(exchange.getRequestURI().getPath());
        if (file == null) {
            LocalServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }

        int code = 200;
        int first = 0;
        int last = file.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            long from = Long.parseLong(m.group(1));
            long to = m.group(2).isEmpty() ? file.length - 1 : Math.min(Long.parseLong(m.group(2)), file.length - 1);
            if (from >= file.length || to < from) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                LocalServer.reply(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            first = (int) from;
            last = (int) to;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
        }

        byte[] body = Arrays.copyOfRange(file, first, last + 1);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head) {
            // A HEAD reply carries the length of the body a GET would send, and no body.
            exchange.getResponseHeaders().set("Content-Type", contentType(exchange));
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        LocalServer.reply(exchange, code, contentType(exchange), body);
    }

    /** The file under files/ that the path names, or null. */
    private static byte[] read(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        if (name.isEmpty() || name.endsWith("/") || Arrays.asList(name.split("/")).contains("..")) {
            return null;
        }
        try {
            return LocalServer.data("files/" + name);
        } catch (IOException e) {
            return null;
        }
    }

    private static String contentType(HttpExchange exchange) {
        String type = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
        return type == null ? "application/octet-stream" : type;
    }
}
