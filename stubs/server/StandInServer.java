// Stand-in for the app's server (not the real one): a JDK HttpServer on 127.0.0.1 that answers
// each API path from the files of a data folder, and hands sync/upload, user/deleteAllData,
// image/sync/ and sharebook/ to SyncHandler, user/login, user/suggest and user/bindPhone to UserHandler.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Usage: java server.StandInServer [port [dataDir]]; the port may also come from -Dserver.port
 * (0, the default, takes a free one) and dataDir from -Dserver.data (default stubs/server/data).
 * <p>
 * A request for path p with parameters (query, or a form body) name=value is answered by the
 * first file found of: data/p/name=value.json for each parameter, data/p itself, data/p.json;
 * else 404. In a .json answer, {{server}} stands for this server's own address.
 */
public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "0"));
        File dataDir = new File(args.length > 1 ? args[1] : System.getProperty("server.data", "stubs/server/data"));
        HttpServer server = start(port, dataDir);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + dataDir.getAbsolutePath());
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new DataHandler(dataDir));
        SyncHandler sync = new SyncHandler();
        server.createContext("/sync/upload", sync);
        server.createContext("/user/deleteAllData", sync);
        server.createContext("/image/sync/", sync);
        server.createContext("/sharebook/", sync);
        UserHandler users = new UserHandler(new DataHandler(dataDir));
        server.createContext("/user/login", users);
        server.createContext("/user/suggest", users);
        server.createContext("/user/bindPhone", users);
        server.start();
        return server;
    }

    static class DataHandler implements HttpHandler {
        private final File dataDir;

        DataHandler(File dataDir) {
            this.dataDir = dataDir;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            File answer = path.contains("..") ? null : findAnswer(path, readParams(exchange));
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(answer.toPath());
            String type = "application/octet-stream";
            if (answer.getName().endsWith(".json")) {
                String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
                body = new String(body, StandardCharsets.UTF_8).replace("{{server}}", host)
                        .getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (answer.getName().endsWith(".png")) {
                type = "image/png";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        File findAnswer(String path, List<String> params) {
            for (String param : params) {
                File file = new File(dataDir, path + "/" + param + ".json");
                if (file.isFile()) {
                    return file;
                }
            }
            File file = new File(dataDir, path);
            if (file.isFile()) {
                return file;
            }
            file = new File(dataDir, path + ".json");
            return file.isFile() ? file : null;
        }

        /** "name=value" for each query parameter and, in a form post, each field. */
        List<String> readParams(HttpExchange exchange) throws IOException {
            List<String> params = new ArrayList<>();
            addParams(params, exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            return params;
        }

        private void addParams(List<String> params, String encoded) throws UnsupportedEncodingException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                params.add(URLDecoder.decode(pair, "UTF-8"));
            }
        }
    }
}
