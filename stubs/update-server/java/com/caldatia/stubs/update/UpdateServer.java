// Stand-in for the app's update server (the host that HttpsUpdateClient asks for the release metadata), which
// can't be had here: a small local HTTPS server that serves the metadata file beside it. The JVM reaches it through
// a hosts file (-Djdk.net.hosts.file) that maps the update host to this machine and a trust store that accepts its
// certificate (-Djavax.net.ssl.trustStore); both are made by the build (see pom.xml and README.md).
package com.caldatia.stubs.update;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    /** Serves {@code metadata} at /updates/android.json on {@code port}, with the key in the PKCS12 {@code keyStore}. */
    public static UpdateServer start(Path keyStore, char[] password, Path metadata, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            boolean found = "GET".equals(exchange.getRequestMethod())
                && "/updates/android.json".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(metadata) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** java UpdateServer.java KEYSTORE PASSWORD METADATA [PORT]: serves until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(Path.of(args[0]), args[1].toCharArray(), Path.of(args[2]), port);
        System.out.println("update server on https://127.0.0.1:" + port + "/updates/android.json");
    }
}
