// Stand-in for the weather data server (http://data.ala1.com/chart/chartdata.php), which can't be
// had here. It runs with the JDK alone:
//     java stubs/chartdata/ChartDataServer.java PORT DIR
// and answers chartdata.php?probe=ID&type=data&xmin=FROM&xmax=TO from DIR/ID.csv, one reading a
// line, "time,value,value,..." with the time in Unix seconds. The answer is the JSON array of the
// rows whose time lies from FROM to TO, [time, "value", "value", ...], and [] for a probe without a
// file. It also takes the absolute URL of a proxy request, so the app's unchanged URL reaches it
// when the JVM's http.proxyHost and http.proxyPort point at it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class ChartDataServer {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/chart/chartdata.php", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("Serving " + dir + " on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }

        int status = 200;
        String body;
        try {
            body = rows(dir, query.get("probe"), Long.parseLong(query.get("xmin")), Long.parseLong(query.get("xmax")));
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "bad request: " + e.getMessage();
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String rows(Path dir, String probe, long from, long to) throws IOException {
        if (probe == null || !probe.matches("\\d+"))
            throw new IllegalArgumentException("probe must be a number");

        StringJoiner rows = new StringJoiner(",", "[", "]");
        Path file = dir.resolve(probe + ".csv");
        if (!Files.exists(file))
            return rows.toString();

        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank())
                continue;
            String[] fields = line.split(",", -1);
            long time = Long.parseLong(fields[0].trim());
            if (time < from || time > to)
                continue;
            StringJoiner row = new StringJoiner(",", "[", "]");
            row.add(Long.toString(time));
            for (int i = 1; i < fields.length; i++)
                row.add("\"" + fields[i].trim() + "\"");
            rows.add(row.toString());
        }
        return rows.toString();
    }
}
