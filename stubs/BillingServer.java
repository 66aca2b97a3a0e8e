/*
 * Stand-in for the billing service that the game's coin purchases go to (ItemCatalog/LoaderTask). Plain Java,
 * JDK only. It reads each purchase (the billing key and the target, as two UTF strings) and answers one byte:
 * 1 paid, 0 unpaid. It always answers unpaid; only test code sets `answer` otherwise.
 * Run: java stubs/BillingServer.java [port]   (default 8081; point the game at it with Billing-Url in game.jad)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class BillingServer {
    public static volatile byte answer = 0;
    public static final List<String> requests = new ArrayList<String>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            String key = in.readUTF();
            String target = in.readUTF();
            synchronized (requests) {
                requests.add(key + " " + target);
            }
            exchange.sendResponseHeaders(200, 1);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("billing stand-in: every purchase answers unpaid");
    }
}
