/*
 * Stand-in for a P2P peer that serves Aran objects; not the real peer. Run it as
 * `java stubs/AranPeer.java PORT DIR` (PORT 0 takes a free port). It listens on 127.0.0.1,
 * prints the port it took, and answers GET /aran/ID with the file DIR/ID, Range requests with 206
 * and Content-Range, and a missing file with 404. GET /NAME answers the plain file DIR/NAME.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AranPeer {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  public static void main(String[] args) throws IOException {
    Path dir = Path.of(args[1]);
    HttpServer server =
        HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> answer(exchange, dir));
    server.start();
    System.out.println(server.getAddress().getPort());
  }

  private static void answer(HttpExchange exchange, Path dir) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      String name = path.startsWith("/aran/") ? path.substring(6) : path.substring(1);
      Path file = dir.resolve(name);
      if (!file.toFile().isFile()) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
        long size = in.length();
        long first = 0;
        long last = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher != null && matcher.matches()) {
          first = Long.parseLong(matcher.group(1));
          if (!matcher.group(2).isEmpty()) {
            last = Math.min(last, Long.parseLong(matcher.group(2)));
          }
          exchange
              .getResponseHeaders()
              .set("Content-Range", "bytes " + first + "-" + last + "/" + size);
          exchange.sendResponseHeaders(206, last - first + 1);
        } else {
          exchange.sendResponseHeaders(200, size);
        }
        in.seek(first);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[64 * 1024];
        for (long left = last - first + 1; left > 0; ) {
          int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
          out.write(buffer, 0, n);
          left -= n;
        }
      }
    }
  }
}
