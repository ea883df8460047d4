// Stand-in for the log collection server, which can't be had here: it keeps each upload from
// RuntimeLoggerUploader as a file in <folder>, under the name in its File-Name header, and answers 200.
// Run: java stubs/LogServer.java <port> <folder>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LogServer {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String name = Paths.get(exchange.getRequestHeaders().getFirst("File-Name")).getFileName().toString();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.write(folder.resolve(name), body);
            System.out.println("received " + name + ", " + body.length + " bytes");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("log server on port " + server.getAddress().getPort() + ", keeping uploads in " + folder);
    }
}
