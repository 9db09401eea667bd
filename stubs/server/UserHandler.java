// Stand-in for the app server's sign-in and feedback calls (not the real one). user/login (form
// fields mobileno and code) is answered from the data folder like any other path; in a success
// answer {{cuserid}}, {{mobileno}} and {{accesstoken}} become the user id kept for that phone
// (a new one on its first sign-in), the phone and a new token. user/suggest (cuserid, content,
// contact) keeps each suggestion in memory and is answered from the data folder. user/bindPhone
// (cuserid, mobileno, code), answered with success, moves that user id to the new phone.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserHandler implements HttpHandler {

    private final StandInServer.DataHandler data;
    private final Map<String, String> userIds = new HashMap<>();
    private final List<Map<String, String>> suggestions = new ArrayList<>();

    UserHandler(StandInServer.DataHandler data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        List<String> params = data.readParams(exchange);
        Map<String, String> form = new HashMap<>();
        for (String param : params) {
            int eq = param.indexOf('=');
            form.put(param.substring(0, Math.max(eq, 0)), param.substring(eq + 1));
        }
        File answer = data.findAnswer(path, params);
        String body = answer == null ? "{\"code\": 0, \"desc\": \"\"}"
                : new String(Files.readAllBytes(answer.toPath()), StandardCharsets.UTF_8);
        synchronized (this) {
            if (path.endsWith("suggest")) {
                suggestions.add(form);
            } else if (body.contains("{{cuserid}}")) {
                String mobileNo = form.get("mobileno");
                if (!userIds.containsKey(mobileNo)) {
                    userIds.put(mobileNo, UUID.randomUUID().toString());
                }
                body = body.replace("{{cuserid}}", userIds.get(mobileNo)).replace("{{mobileno}}", mobileNo)
                        .replace("{{accesstoken}}", UUID.randomUUID().toString());
            } else if (path.endsWith("bindPhone") && body.contains("\"code\": 1")) {
                userIds.values().remove(form.get("cuserid"));
                userIds.put(form.get("mobileno"), form.get("cuserid"));
            }
        }
        SyncHandler.send(exchange, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
