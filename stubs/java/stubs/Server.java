/*
 * Loads members from tab-separated lines, then sends every request on both ports through one
 * synchronized handler. The handler routes by path to login or to Cards and answers with JSON, an
 * image, a bare page or a 404.
 */
package stubs;

// Stand-in for the company server that the app calls (server.example, namecard.example over https,
// portal.example): stubs/hosts points those names at this machine, and this server answers on
// 127.0.0.1:80 (http) and :443 (https, with the certificate keytool makes at build time). Members
// come from stubs/members.txt; everything is kept in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Server
{
    /** A member, as stubs/members.txt lists them. */
    static final class Member
    {
        String id, password, recId, name, grade, state, regState;
    }

    static final Map<String, Member> members = new HashMap<>();

    /** Starts the server once per JVM (Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception
    {
        if (System.getProperty("stubs.server") != null) return;
        for (String line : Files.readAllLines(Paths.get("stubs/members.txt"), StandardCharsets.UTF_8))
        {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Member m = new Member();
            m.id = f[0]; m.password = f[1]; m.recId = f[2]; m.name = f[3]; m.grade = f[4]; m.state = f[5]; m.regState = f[6];
            members.put(m.id, m);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Server::handle);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubkeys/server.p12"))
        {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Server::handle);
        https.start();
        System.setProperty("stubs.server", "started");
    }

    // one request at a time: the http and https servers answer from the same store
    private static synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            // The app asks for "//ncard/...", which URI would read as a host name: the request
            // target is taken as sent, without its query.
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*$", "").replaceAll("^/+", "");
            if (path.startsWith("mobile/"))
            {
                reply(exchange, 200, "text/html; charset=UTF-8", ("<html><body>" + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (Cards.images.containsKey(path)) { reply(exchange, 200, "image/jpeg", Cards.images.get(path)); return; }
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if ("POST".equals(exchange.getRequestMethod())) readMultipart(exchange, fields, files);
            JSONObject result;
            switch (path)
            {
                case "ncard/req_member_login.php": result = login(fields); break;
                case "ncard/req_ncard_list.php": result = Cards.list(fields); break;
                case "ncard/req_ncard_insert.php": result = Cards.insert(fields, files); break;
                case "ncard/req_ncard_info.php": result = Cards.info(fields); break;
                case "ncard/req_ncard_update.php": result = Cards.update(fields); break;
                case "ncard/req_ncard_delete.php": result = Cards.delete(fields); break;
                default:
                    reply(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            reply(exchange, 200, "application/json; charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", new byte[0]);
        }
    }

    static JSONObject login(Map<String, String> fields) throws Exception
    {
        Member m = members.get(fields.get("user_id"));
        if (m == null || !m.password.equals(fields.get("user_pwd")))
        {
            return new JSONObject().put("RESULT", "FAIL").put("MESG", "아이디 또는 비밀번호가 맞지 않습니다.");
        }
        return new JSONObject().put("RESULT", "OK").put("MESG", "").put("rec_id", m.recId).put("user_name", m.name)
                .put("user_grade", m.grade).put("user_state", m.state).put("reg_state", m.regState);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : Cards.streamed && type.startsWith("image/") ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Reads a multipart/form-data body as MultipartUploader writes it: text parts and file parts. */
    static void readMultipart(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException
    {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) marks.add(i);
        for (int k = 0; k + 1 < marks.size(); k++)
        {
            int start = marks.get(k) + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            // Each part ends with its own CRLF; the closing delimiter ("\r\n--B--") adds one more.
            int dataEnd = marks.get(k + 1) - (k + 2 == marks.size() ? 4 : 2);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) files.put(name, data);
            else fields.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String between(String text, String from, String to)
    {
        int i = text.indexOf(from) + from.length();
        return text.substring(i, text.indexOf(to, i));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
