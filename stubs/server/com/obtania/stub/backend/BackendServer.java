/*
 * Stand-in for the app's backend HTTP API (<base>index.php?r=app/<Action>), which can't be had.
 * A small in-process server over a JSON store seeded from stubs/server/data/*.json; each area's actions live
 * in their own *Actions class and really do what the action says on the store. Started by the tests and the
 * start command; the app reaches it through the base-address setting (StringUtil), which points at this machine.
 */
package com.obtania.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    /** One backend action: answers the request with the reply's JSON ({@code result}, {@code message}, {@code data}). */
    public interface Action {
        JSONObject handle(Req req) throws Exception;
    }

    public final Store store;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Action> open = new HashMap<>();
    private HttpServer http;

    public BackendServer() {
        store = new Store();
        AccountActions.register(this);
        ProfileActions.register(this);
        HomeActions.register(this);
        EnquiryActions.register(this);
        PointActions.register(this);
        VoipActions.register(this);
        PictureActions.register(this);
        LiveActions.register(this);
        ChatActions.register(this);
    }

    /** An action that needs a known token: an unknown one answers 1701. */
    public void on(String name, Action action) {
        actions.put(name.toLowerCase(), action);
    }

    /** An action that needs no token (login, version check …); a name starting with "/" is a path served without r=. */
    public void onOpen(String name, Action action) {
        open.put(name.toLowerCase(), action);
    }

    public BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean upload = path.startsWith("/uploads/");
        java.io.File f = upload
                // files stored by uploads (PictureActions): <maoyt.stubfiles>/<account id>/<file>
                ? new java.io.File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), path.substring("/uploads/".length()))
                // the pages and pictures the app opens by address (agreement, privacy, filing, the company's mobile site and logo)
                : new java.io.File(System.getProperty("maoyt.stubdata", "stubs/server/data"), "web" + path);
        if (upload || f.isFile()) {
            byte[] data = f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : new byte[0];
            String type = java.net.URLConnection.guessContentTypeFromName(f.getName());
            if (type != null) ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("text/") ? "; charset=utf-8" : ""));
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
            return;
        }
        JSONObject reply;
        try {
            Req req = new Req(ex, store);
            String r = req.param("r");
            String name = r == null ? "" : r.substring(r.lastIndexOf('/') + 1).toLowerCase();
            Action a = open.get(name);
            if (a == null && (a = actions.get(name)) != null && req.account() == null) {
                a = q -> Store.fail(1701, "Your login has expired, please log in again");
            }
            if (a == null && r == null) {
                a = open.get(ex.getRequestURI().getPath().toLowerCase());
            }
            reply = a == null ? Store.fail(404, "Unknown action " + r) : a.handle(req);
        } catch (Exception e) {
            reply = Store.fail(500, String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
