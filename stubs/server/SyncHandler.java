// Stand-in for the app server's sync endpoint (not the real one), called by SyncService through
// JzNetApi.sync: the multipart part "file" is the client's zipped sync file, the query holds
// cuserid, device, time, appid, syncversion, md5 and sign. It also takes user/deleteAllData
// (form fields cuserid and passport), which empties what it keeps of that user, and image/sync/<name>,
// where ImageSyncService posts an image's bytes and any device then gets them, and the share-book
// calls sharebook/create, join and quit (form fields cuserid and cbooksid or code).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Keeps in memory, for each user, the rows uploaded to each table by row id, each with the server
 * version of the upload that brought it. An upload gets the next version (above the client's
 * syncversion and every iversion it carries); where two uploads hold the same row, the one with
 * the later cwritedate stays, and a stored row that wins goes back with the new version. The
 * answer, in the client's format (a zip of one JSON object: code, desc, syncversion and one array
 * of rows per table), holds every row newer than the client's syncversion that the upload did
 * not bring. A syncversion the server never gave (after a restart) is answered with code -2000,
 * so the client pushes all its data again.
 * <p>
 * Share books: create gives a book a new six-digit code, join takes a code and answers with the
 * book's id, quit ends a membership. The server writes each member's row of the book
 * (bk_share_books_member, istate 0 while a member, 1 once quit) into every member's rows. A book
 * row, charge or category that a member uploads in a share book goes to the other members' rows
 * too, and a new member gets those the book has so far; each member's next sync brings them.
 */
public class SyncHandler implements HttpHandler {

    /**
     * The columns that identify a row of each table; a table not named here is keyed by the
     * whole row.
     */
    private static final Map<String, String[]> KEYS = new HashMap<>();

    static {
        String[][] keys = {
                {"bk_user", "cuserid"}, {"bk_user_bill_type", "cuserid", "cbooksid", "cbillid"},
                {"bk_user_bill", "cbooksid", "cbillid"}, {"bk_fund_info", "cfundid"},
                {"bk_user_charge", "ichargeid"}, {"bk_charge_period_config", "iconfigid"},
                {"bk_user_budget", "ibid"}, {"bk_books_type", "cbooksid"}, {"bk_member", "cmemberid"},
                {"bk_member_charge", "ichargeid", "cmemberid"}, {"bk_user_remind", "cremindid"},
                {"bk_user_credit", "ccardid"}, {"bk_loan", "loanid"}, {"bk_credit_repayment", "crepaymentid"},
                {"bk_transfer_cycle", "icycleid"}, {"bk_share_books", "cbooksid"},
                {"bk_share_books_member", "cbooksid", "cmemberid"},
                {"bk_share_books_friends_mark", "cbooksid", "cfriendid"}, {"bk_wish", "wishid"},
                {"bk_wish_charge", "chargeid"}, {"bk_fixed_finance_product", "cproductid"},
                {"bk_user_fund_bill", "cfbid"}, {"bk_expense_charge", "ecid"}, {"bk_expense_project", "epid"},
                {"bk_user_images", "imageid"}};
        for (String[] key : keys) {
            String[] columns = new String[key.length - 1];
            System.arraycopy(key, 1, columns, 0, columns.length);
            KEYS.put(key[0], columns);
        }
    }

    private final Map<String, UserData> users = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> shareCodes = new HashMap<>();
    private final Map<String, Set<String>> shareMembers = new HashMap<>();
    private final Random random = new Random();

    /**
     * The tables whose rows in a share book each of its members gets: with the charges, their
     * authors' categories of the book, by which the app shows and counts them.
     */
    private static final Set<String> SHARED = new HashSet<>(Arrays.asList("bk_share_books", "bk_share_books_member",
            "bk_user_charge", "bk_user_bill_type"));

    private static class UserData {
        long version;
        final Map<String, Map<String, Row>> tables = new LinkedHashMap<>();
    }

    private static class Row {
        Map<String, Object> values;
        long version;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/image/sync/")) {
                byte[] image;
                synchronized (this) {
                    image = "POST".equals(exchange.getRequestMethod()) ? images.put(path, body) : images.get(path);
                }
                if (image == null && !"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    send(exchange, "image/*", "POST".equals(exchange.getRequestMethod()) ? new byte[0] : image);
                }
                return;
            }
            if (path.endsWith("/deleteAllData")) {
                Map<String, String> form = parseParams(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    users.remove(form.get("cuserid"));
                }
                send(exchange, "application/json; charset=utf-8", toJson(answer(1, "删除成功")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/sharebook/")) {
                Map<String, String> form = parseParams(new String(body, StandardCharsets.UTF_8));
                send(exchange, "application/json; charset=utf-8",
                        toJson(shareBook(path.substring(11), form)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = parseParams(exchange.getRequestURI().getRawQuery());
            byte[] zip = multipartFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            Map<String, Object> answer;
            if (zip == null) {
                answer = answer(-1, "没有同步文件");
            } else if (query.get("md5") != null && !query.get("md5").equals(md5(zip))) {
                answer = answer(-1, "同步文件校验失败");
            } else if (!md5((query.get("cuserid") + query.get("device") + query.get("time") + query.get("appid")
                    + query.get("syncversion") + "accountbook").getBytes(StandardCharsets.UTF_8)).equals(query.get("sign"))) {
                answer = answer(-1, "签名错误");
            } else {
                answer = sync(query.get("cuserid"), Long.parseLong(query.get("syncversion")), readSyncFile(zip));
            }
            send(exchange, "application/zip", zipAnswer(toJson(answer)));
        } catch (RuntimeException e) {
            send(exchange, "application/json; charset=utf-8",
                    toJson(answer(-1, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Map<String, Object> sync(String userId, long clientVersion, Map<String, Object> upload) {
        UserData data = userData(userId);
        if (clientVersion > data.version) {
            return answer(-2000, "服务器上没有此版本的数据，请重新上传");
        }
        long version = Math.max(data.version, clientVersion);
        for (Object rows : upload.values()) {
            if (rows instanceof List) {
                for (Object row : (List<?>) rows) {
                    version = Math.max(version, number(((Map<?, ?>) row).get("iversion")));
                }
            }
        }
        version += 1;
        Set<Row> uploaded = new HashSet<>();
        for (Map.Entry<String, Object> table : upload.entrySet()) {
            if (!(table.getValue() instanceof List)) {
                continue;
            }
            Map<String, Row> stored = data.tables.get(table.getKey());
            if (stored == null) {
                stored = new LinkedHashMap<>();
                data.tables.put(table.getKey(), stored);
            }
            for (Object value : (List<?>) table.getValue()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) value;
                String id = rowId(table.getKey(), values);
                Row row = stored.get(id);
                if (row != null && compare(row.values.get("cwritedate"), values.get("cwritedate")) > 0) {
                    row.version = version;
                    continue;
                }
                row = new Row();
                row.values = values;
                row.version = version;
                stored.put(id, row);
                uploaded.add(row);
                Set<String> members = shareMembers.get(values.get("cbooksid"));
                if (SHARED.contains(table.getKey()) && members != null && members.contains(userId)) {
                    for (String member : members) {
                        if (!member.equals(userId)) {
                            put(userData(member), table.getKey(), values);
                        }
                    }
                }
            }
        }
        data.version = version;
        Map<String, Object> answer = answer(1, "");
        answer.put("syncversion", version);
        for (Map.Entry<String, Map<String, Row>> table : data.tables.entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (Row row : table.getValue().values()) {
                if (row.version > clientVersion && !uploaded.contains(row)) {
                    rows.add(row.values);
                }
            }
            answer.put(table.getKey(), rows);
        }
        return answer;
    }

    private synchronized Map<String, Object> shareBook(String action, Map<String, String> form) {
        String userId = form.get("cuserid");
        String booksId = "join".equals(action) ? shareCodes.get(form.get("code")) : form.get("cbooksid");
        Map<String, Object> answer = answer(1, "");
        if ("create".equals(action)) {
            String code;
            do {
                code = String.format("%06d", random.nextInt(1000000));
            } while (shareCodes.containsKey(code));
            shareCodes.put(code, booksId);
            shareMembers.put(booksId, new LinkedHashSet<String>());
            answer.put("results", code);
        } else if ("join".equals(action) && booksId != null) {
            UserData joiner = userData(userId);
            for (UserData data : new ArrayList<>(users.values())) {
                for (Map.Entry<String, Map<String, Row>> table : data.tables.entrySet()) {
                    for (Row row : new ArrayList<>(table.getValue().values())) {
                        if (SHARED.contains(table.getKey()) && booksId.equals(row.values.get("cbooksid"))) {
                            put(joiner, table.getKey(), row.values);
                        }
                    }
                }
            }
            answer.put("results", booksId);
        }
        Set<String> members = shareMembers.get(booksId);
        if (members == null) {
            return answer(0, "暗号错误，请确认后再试");
        }
        boolean quit = "quit".equals(action);
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("cbooksid", booksId);
        member.put("cmemberid", userId);
        member.put("istate", quit ? 1 : 0);
        member.put("iversion", 0);
        member.put("operatortype", quit ? 1 : 0);
        member.put("cwritedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        members.add(userId);
        for (String memberId : members) {
            put(userData(memberId), "bk_share_books_member", member);
        }
        if (quit) {
            members.remove(userId);
        }
        return answer;
    }

    private UserData userData(String userId) {
        UserData data = users.get(userId);
        if (data == null) {
            data = new UserData();
            users.put(userId, data);
        }
        return data;
    }

    /**
     * Keeps the row in the user's rows, unless a stored one was written later, with the user's
     * next version, so that the user's next sync brings it.
     */
    private static void put(UserData data, String table, Map<String, Object> values) {
        Map<String, Row> stored = data.tables.get(table);
        if (stored == null) {
            stored = new LinkedHashMap<>();
            data.tables.put(table, stored);
        }
        String id = rowId(table, values);
        Row row = stored.get(id);
        if (row != null && compare(row.values.get("cwritedate"), values.get("cwritedate")) > 0) {
            return;
        }
        row = new Row();
        row.values = values;
        row.version = ++data.version;
        stored.put(id, row);
    }

    private static Map<String, Object> answer(int code, String desc) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("desc", desc);
        return answer;
    }

    private static String rowId(String table, Map<String, Object> row) {
        String[] columns = KEYS.get(table);
        if (columns == null) {
            return toJson(row);
        }
        StringBuilder id = new StringBuilder();
        for (String column : columns) {
            id.append(row.get(column)).append('\u0000');
        }
        return id.toString();
    }

    private static int compare(Object stored, Object incoming) {
        return stored == null || incoming == null ? 0 : stored.toString().compareTo(incoming.toString());
    }

    private static long number(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).longValue() : 0;
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseParams(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The content of the multipart part named "file", or null.
     */
    private static byte[] multipartFile(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(at + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readSyncFile(byte[] zip) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.getName().endsWith(".json")) {
                Object json = new JsonParser(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
                if (json instanceof Map) {
                    return (Map<String, Object>) json;
                }
            }
        }
        throw new IllegalArgumentException("no sync file in the upload");
    }

    private static byte[] zipAnswer(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("server_sync.json"));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(value, out);
        return out.toString();
    }

    private static void writeJson(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                writeJson(entry.getKey(), out);
                out.append(':');
                writeJson(entry.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                writeJson(item, out);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    /**
     * Reads JSON into maps, lists, strings, BigDecimal numbers, booleans and null.
     */
    private static class JsonParser {
        private final String text;
        private int pos;

        JsonParser(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (next() != '}') {
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos) || text.startsWith("null", pos)) {
                pos += 4;
                return c == 't' ? Boolean.TRUE : null;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            for (pos++; text.charAt(pos) != '"'; pos++) {
                char c = text.charAt(pos);
                if (c == '\\') {
                    c = text.charAt(++pos);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                        pos += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            pos++;
            return out.toString();
        }

        private char next() {
            skipSpace();
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
