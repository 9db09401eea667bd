// Stand-in for the app server's sync endpoint (not the real one), called by SyncService through
// JzNetApi.sync: the multipart part "file" is the client's zipped sync file, the query holds
// cuserid, device, time, appid, syncversion, md5 and sign.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Is to keep each user's uploaded rows by version and answer, in SyncFileWriter's zip/JSON
 * format, the rows the client lacks. Until SyncFileWriter exists it answers an empty archive.
 */
public class SyncHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandInServer.readAll(exchange.getRequestBody());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        new ZipOutputStream(zip).close();
        byte[] body = zip.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
