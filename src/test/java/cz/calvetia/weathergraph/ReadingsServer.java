package cz.calvetia.weathergraph;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Runs the weather data server stand-in (stubs/chartdata) on a free port, over readings files that a
 * test writes, and points the app's HTTP at it through the JVM's proxy setting.
 */
class ReadingsServer implements Closeable {
    static final long STEP = 15 * 60;

    private final Path dir;
    private final Process process;

    ReadingsServer() throws Exception {
        dir = Files.createTempDirectory("readings");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/chartdata/ChartDataServer.java", String.valueOf(port), dir.toString())
                .redirectErrorStream(true).start();
        // The server prints its first line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Appends one reading a line, each "time,value,...", to the probe's readings file. */
    void write(long probe, String... lines) throws Exception {
        Files.writeString(dir.resolve(probe + ".csv"), String.join("\n", lines) + "\n",
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** The time of the quarter hour before now, less the given number of steps, in Unix seconds. */
    static long quarter(int stepsBack) {
        return (System.currentTimeMillis() / 1000 / STEP - stepsBack) * STEP;
    }

    /** Runs the main looper until the condition holds, while the app's download runs on its thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() {
        // The proxy setting stays, so later requests fail at the closed port.
        process.destroy();
    }
}
