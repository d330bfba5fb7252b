/*
 * STAND-IN for the Solberen account and config server, which can't be had here. A small HTTP
 * server on the loopback address, on a port chosen at start, that keeps accounts and settings in
 * memory and answers WSKE from them:
 *   GET  /config/client            client settings (solberenConfig, sodaConfig)
 *   GET  /config/player?playerId=  player config: the feature switches, marketingOptDefault, and
 *                                  the player's marketingOpt ("none" until an account gives "in"
 *                                  or "out")
 *   POST /accounts/create          5007 malformed email, 5001 email taken, 5002 younger than 13
 *   POST /accounts/login           5003 wrong email or password
 *   POST /accounts/me              1012 unknown token
 * Errors answer HTTP 400 with {"errorCode": n, "description": "..."}.
 */
package com.solberen.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Sends every path to one handler, which writes the route's JSON answer with status 200, or turns
 * a ServerError into status 400 with its code and description. Request answers and the config
 * setters are synchronized on the instance, so settings changes and account updates share one
 * lock. Accounts sit in three maps, keyed by email, auth token and player id: create fills all
 * three, and login only points the player id at the account. /config/player reads that player
 * binding to report the account's marketingOpt. A birthday is read as a year, and creation is
 * refused when the current year minus that year is under 13.
 */
public class SolberenServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MINIMUM_AGE = 13;

    private static class Account {
        String email;
        String password;
        String emailOpt;
        String authToken;
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final JsonObject solberenConfig = new JsonObject();
    private final JsonObject sodaConfig = new JsonObject();
    private final JsonObject playerConfig = new JsonObject();
    private final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    private final Map<String, Account> accountsByToken = new HashMap<String, Account>();
    private final Map<String, Account> accountsByPlayer = new HashMap<String, Account>();

    private SolberenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static SolberenServer start() throws IOException {
        SolberenServer solberenServer = new SolberenServer();
        solberenServer.server.start();
        return solberenServer;
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A client setting of the account part, such as accountAskBirthday or accountTooYoungLockoutDays; null sends null. */
    public synchronized void setSolberenConfig(String name, Object value) {
        solberenConfig.add(name, gson.toJsonTree(value));
    }

    /** A client setting of the Soda part, such as httpRequestTimeout; null sends null. */
    public synchronized void setSodaConfig(String name, Object value) {
        sodaConfig.add(name, gson.toJsonTree(value));
    }

    /** A player setting, such as rewardsMenu or marketingOptDefault; null sends null. */
    public synchronized void setPlayerConfig(String name, Object value) {
        playerConfig.add(name, gson.toJsonTree(value));
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getQuery(), exchange);
        } catch (ServerError e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("errorCode", e.errorCode);
            answer.addProperty("description", e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static class ServerError extends Exception {
        final int errorCode;

        ServerError(int errorCode, String description) {
            super(description);
            this.errorCode = errorCode;
        }
    }

    private synchronized JsonObject answer(String method, String path, String query, HttpExchange exchange)
            throws ServerError, IOException {
        String route = method + " " + path;
        if (route.equals("GET /config/client")) {
            JsonObject settings = new JsonObject();
            settings.add("solberenConfig", solberenConfig.deepCopy());
            settings.add("sodaConfig", sodaConfig.deepCopy());
            return settings;
        }
        if (route.equals("GET /config/player")) {
            String playerId = query != null && query.startsWith("playerId=") ? query.substring(9) : null;
            Account account = accountsByPlayer.get(playerId);
            JsonObject config = playerConfig.deepCopy();
            boolean opted = account != null && ("in".equals(account.emailOpt) || "out".equals(account.emailOpt));
            config.addProperty("marketingOpt", opted ? account.emailOpt : "none");
            return config;
        }
        JsonObject request = method.equals("POST")
                ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
                : null;
        if (request == null) {
            throw new ServerError(404, "no such call: " + route);
        }
        if (route.equals("POST /accounts/create")) {
            return create(string(request, "email"), string(request, "password"), string(request, "emailOpt"),
                    string(request, "birthday"), string(request, "playerId"));
        }
        if (route.equals("POST /accounts/login")) {
            Account account = accountsByEmail.get(string(request, "email"));
            if (account == null || !account.password.equals(string(request, "password"))) {
                throw new ServerError(5003, "wrong email or password");
            }
            accountsByPlayer.put(string(request, "playerId"), account);
            return login(account);
        }
        if (route.equals("POST /accounts/me")) {
            Account account = accountsByToken.get(string(request, "authToken"));
            if (account == null) {
                throw new ServerError(1012, "unknown auth token");
            }
            JsonObject me = new JsonObject();
            me.addProperty("email", account.email);
            return me;
        }
        throw new ServerError(404, "no such call: " + route);
    }

    private JsonObject create(String email, String password, String emailOpt, String birthday, String playerId)
            throws ServerError {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new ServerError(5007, "malformed email");
        }
        if (accountsByEmail.containsKey(email)) {
            throw new ServerError(5001, "email already taken");
        }
        if (birthday != null
                && Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday) < MINIMUM_AGE) {
            throw new ServerError(5002, "too young");
        }
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.emailOpt = emailOpt;
        account.authToken = UUID.randomUUID().toString();
        accountsByEmail.put(email, account);
        accountsByToken.put(account.authToken, account);
        accountsByPlayer.put(playerId, account);
        return login(account);
    }

    private static JsonObject login(Account account) {
        JsonObject answer = new JsonObject();
        answer.addProperty("authToken", account.authToken);
        answer.addProperty("email", account.email);
        return answer;
    }

    private static String string(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }
}
