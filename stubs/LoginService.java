/*
 * Stand-in for the login service that the HTTP channel sends to (not part of this project).
 * Run as: java stubs/LoginService.java PORT
 * Listens on 127.0.0.1:PORT until stopped; prints each request and answers 200 with the body it got.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LoginService {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " TraceId=" + exchange.getRequestHeaders().getFirst("TraceId")
                        + " ProtoType=" + exchange.getRequestHeaders().getFirst("ProtoType")
                        + " body=" + new String(body, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("login service stand-in on 127.0.0.1:" + port);
    }
}
