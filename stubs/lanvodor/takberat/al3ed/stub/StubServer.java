/*
 * A stand-in for the web host (track file, playlists, pages) and the SHOUTcast radio server
 * (live stream and its /7.html status line) that the app talks to. It is not part of the app:
 * it only runs on this machine, for the start command and the tests.
 */
package lanvodor.takberat.al3ed.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 serving a generated tone, playlists naming its live stream,
 * the stream itself, the stream's status line and a plain page.
 */
public class StubServer {

    private static final int SAMPLE_RATE = 8000;

    private final int requestedPort;
    private final byte[] pcm = tone(440, 1);
    private final byte[] wav = wav(pcm);
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int currentListeners, peakListeners;
    private volatile String songTitle = "Stub Artist - Stub Song";
    private volatile int maxListeners = 32, bitrate = 128, streamSeconds = 30, delayMillis, port;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer() { this(Integer.getInteger("stub.port", 8089)); }

    /** port 0 takes any free port (see getPort). */
    public StubServer(int port) { requestedPort = port; }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() { return port; }
    public synchronized int getCurrentListeners() { return currentListeners; }
    public synchronized int getPeakListeners() { return peakListeners; }
    public synchronized int getUniqueListeners() { return uniqueAddresses.size(); }
    public void setSongTitle(String title) { songTitle = title; }
    public void setMaxListeners(int max) { maxListeners = max; }
    public void setBitrate(int kbps) { bitrate = kbps; }
    public void setStreamSeconds(int seconds) { streamSeconds = seconds; }
    /** Makes every answer wait, as a slow network would. */
    public void setDelayMillis(int millis) { delayMillis = millis; }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
            String base = "http://127.0.0.1:" + port;
            String path = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getPath() : "";
            switch (path) {
                case "/web_track.wav":
                    send(exchange, 200, "audio/wav", wav);
                    break;
                case "/radio.pls":
                    send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base
                            + "/stream\nTitle1=Stub Radio\nLength1=-1\nVersion=2\n");
                    break;
                case "/radio.m3u":
                    send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n" + base + "/stream\n");
                    break;
                case "/stream":
                    stream(exchange);
                    break;
                case "/7.html":
                    send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
                    break;
                case "/page.html":
                    send(exchange, 200, "text/html", "<html><body><p>A page, not a track.</p></body></html>");
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** current,status,peak,max,unique,bitrate,song title */
    private synchronized String statusLine() {
        // The status field is always 1 while this server runs. A SHOUTcast server instead sets it
        // from whether a source is feeding the stream.
        return currentListeners + "," + (server != null ? 1 : 0) + "," + peakListeners + "," + maxListeners
                + "," + uniqueAddresses.size() + "," + bitrate + "," + songTitle;
    }

    /** Sends the tone in 0.1 s chunks while the client stays, for at most streamSeconds. */
    private void stream(HttpExchange exchange) {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // The stream is labelled audio/mpeg but carries raw 16-bit PCM of the tone, unlike a
            // SHOUTcast server, whose body is encoded audio.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = pcm.length / 10;
            // The stream ends after streamSeconds (30 by default) even if the client stays, unlike
            // a live station, which keeps sending.
            long end = System.currentTimeMillis() + streamSeconds * 1000L;
            for (int offset = 0; System.currentTimeMillis() < end; offset = (offset + chunk) % pcm.length) {
                out.write(pcm, offset, chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The client left, or stop() interrupted the pool; exchange.close() ends the response.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, Object content) throws IOException {
        byte[] body = content instanceof byte[] ? (byte[]) content
                : content.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** 16-bit little-endian mono PCM of a sine at hz. */
    private static byte[] tone(double hz, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 16000));
        }
        return buffer.array();
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return buffer.array();
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer();
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Stub server on http://127.0.0.1:" + stub.getPort() + "/");
        Thread.currentThread().join();
    }
}
