/*
 * Stands in for the vendor's web servers (www.acme-gimbal.example, apps.data.example, api.example:3000): one HTTP
 * server on 127.0.0.1 that answers GET requests by host and path from a site folder laid out as <site>/<host>/<path>
 * (port left out; a path ending in "/" gets index.html; the query is ignored). A file there is sent with its bytes
 * and Content-Length, anything else gets 404. The app reaches it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=port), which OkHttp, Retrofit and HttpURLConnection honour.
 */
package com.dorratec.gimbal.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class WebHost {

    /** The sample site beside this file, for the start and runs. */
    public static final File SAMPLE_SITE = new File("stubs/host/site");

    private static WebHost running;

    private final HttpServer server;
    private volatile File site;

    private WebHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Serves the given site folder from now on. The first call starts the one server of this JVM on a free port
     * (or -Dweb.port) and points the JVM's HTTP proxy settings at it.
     */
    public static synchronized WebHost serve(File site) throws IOException {
        if (running == null) {
            running = new WebHost(Integer.getInteger("web.port", 0));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(running.getPort()));
        }
        running.site = site;
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File root = site.getCanonicalFile();
        File file = host == null ? root : new File(root, host.replaceFirst(":\\d+$", "") + path).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** For runs: serves args[0] (default: the sample site) on port args[1] (default: -Dweb.port or a free one). */
    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            System.setProperty("web.port", args[1]);
        }
        WebHost host = serve(args.length > 0 ? new File(args[0]) : SAMPLE_SITE);
        System.out.println("web stand-in on 127.0.0.1:" + host.getPort());
    }
}
