/*
 * Stands in for the telemetry service, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers 401 to a request without `Authorization: Bearer <api key>` and 204 to any other, and
 * prints and keeps the body of each report it accepts.
 */
package com.zalvelio.stubs.telemetry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TelemetryEndpoint {

    private final int requestedPort;
    private final String apiKey;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public TelemetryEndpoint(int port, String apiKey) {
        this.requestedPort = port;
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: TelemetryEndpoint <port> <api key>");
            System.exit(2);
        }
        TelemetryEndpoint endpoint = new TelemetryEndpoint(Integer.parseInt(args[0]), args[1]);
        endpoint.start();
        System.out.println("Telemetry endpoint listening on 127.0.0.1:" + endpoint.port());
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (the chosen one when started with 0). */
    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bodies of the reports accepted so far. */
    public List<String> reports() {
        return List.copyOf(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // One request a connection, so a client that reads to end of stream is not kept waiting.
            exchange.getResponseHeaders().set("Connection", "close");
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println("Telemetry: refused " + request + " (bad or missing api key)");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            reports.add(body);
            System.out.println("Telemetry: " + request + " " + body);
            exchange.sendResponseHeaders(204, -1);
        }
    }
}
