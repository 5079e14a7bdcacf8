/*
 * Stand-in for the webradio server: HTTPS on 127.0.0.1:443 with the certificate in
 * stubs/radio.p12 (SAN radio.sampleapp.example; stubs/hosts points that name here). GET /api/audio
 * answers 200 and streams stubs/tone.mp3 in a loop, one copy per its 3 s of play time as a live
 * stream sends it, until the client goes; or the status set by fail().
 */
package de.lanlero.puls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadioServer implements AutoCloseable {
    private static final char[] PASSWORD = "puls-radio".toCharArray();
    /** Play time of stubs/tone.mp3. */
    private static final long TONE_MS = 3000;

    private final HttpsServer server;
    private final byte[] tone;
    private volatile int status = 200;

    public RadioServer() throws Exception {
        File store = new File(System.getProperty("radio.store", "stubs/radio.p12"));
        tone = Files.readAllBytes(new File(store.getParentFile(), "tone.mp3").toPath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/audio", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Answers every later request with this status and no body. */
    public void fail(int status) {
        this.status = status;
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            for (long next = System.currentTimeMillis(); ; next += TONE_MS) {
                output.write(tone);
                output.flush();
                Thread.sleep(Math.max(0, next + TONE_MS - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException clientGone) {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
