// Stand-in for the firmware update server (update.example), which can't be had here.
// Serves the newest file of a folder on 127.0.0.1:
//   POST /version/find -> {"data":{"url":..., "name":..., "version":...}} ("" fields when the folder has no file)
//   GET  /files/<name> -> that file's bytes
// Start: java stubs/updateserver/UpdateServer.java <folder> <port>
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static HttpServer start(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String filesUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        server.createContext("/version/find", exchange -> {
            File newest = null;
            for (File file : folder.listFiles(File::isFile)) {
                if (newest == null || file.lastModified() > newest.lastModified()) {
                    newest = file;
                }
            }
            String name = newest == null ? "" : newest.getName();
            String url = newest == null ? "" : filesUrl + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            String version = newest == null ? "" : String.valueOf(newest.lastModified());
            String json = "{\"data\":{\"url\":\"" + escape(url) + "\",\"name\":\"" + escape(name)
                    + "\",\"version\":\"" + version + "\"}}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (file.isFile() && folder.equals(file.getParentFile())) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/version/find");
    }
}
