/*
 * Runs a JSON HTTP server on a free port of 127.0.0.1. A test sets up its state (accounts keyed by
 * email, their device profiles and the exports) and reads it back through the synchronized
 * accessors. Each request is logged in received with its method, its path without the leading
 * slash, its bearer token and its parsed body, then routed by path under the same lock. Login,
 * forgot-password and error-log need no token; every other path needs the token of a logged-in
 * account or gets 401. Login accepts the password or the stored QR iv and encryptedData and issues
 * a fresh token. Register moves the profile whose serial equals oldSerialNumber, and otherwise
 * adds a profile only while the device count is below the sum of the two plan counts. addAccount
 * must come before the other email-taking methods, which throw a NullPointerException for an
 * unknown email.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the vendor's device-portal API (the Retrofit base URL, Constants.serviceUrl): a
 * small HTTP server on 127.0.0.1. It keeps the accounts and devices it is given and answers from
 * them with the error texts the app's code looks for. An account has no plan until a test gives it
 * one with givePlans.
 */
public class VendorApiServer {

    /** One request as the server received it. */
    public static class Received {
        public final String method, path, token;
        public final JsonObject body;

        Received(String method, String path, String token, JsonObject body) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    static class Account {
        String id, email, password, token = "", qrIv = "", qrEncryptedData = "";
        int plans, nonSubscriptionPlans;
        final List<JsonObject> devices = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> exports = new LinkedHashMap<>();
    public final List<Received> received = new ArrayList<>();

    private VendorApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VendorApiServer start() {
        try {
            return new VendorApiServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL to put in Constants.serviceUrl; ends with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String email, String password) {
        Account a = new Account();
        a.id = "u" + (accounts.size() + 1);
        a.email = email;
        a.password = password;
        accounts.put(email, a);
    }

    /** The iv and encryptedData of the account's QR code, kept as given and compared as they are. */
    public synchronized void giveQrCode(String email, String iv, String encryptedData) {
        accounts.get(email).qrIv = iv;
        accounts.get(email).qrEncryptedData = encryptedData;
    }

    /** Only a test's own call gives an account plans (device slots). */
    public synchronized void givePlans(String email, int subscriptionDevices, int nonSubscriptionDevices) {
        accounts.get(email).plans = subscriptionDevices;
        accounts.get(email).nonSubscriptionPlans = nonSubscriptionDevices;
    }

    /** Enrols a device (its serial number) under an account; returns its profile id. */
    public synchronized String addDevice(String email, String serialNumber, String profileName) {
        return addProfile(accounts.get(email), serialNumber, profileName, "PD");
    }

    /** Logs the account in as the app would and returns its token. */
    public synchronized String tokenOf(String email) {
        Account a = accounts.get(email);
        if (a.token.isEmpty()) a.token = "t-" + UUID.randomUUID();
        return a.token;
    }

    public synchronized boolean isLoggedIn(String email) {
        return !accounts.get(email).token.isEmpty();
    }

    public synchronized List<JsonObject> devices(String email) {
        return new ArrayList<>(accounts.get(email).devices);
    }

    public synchronized List<JsonObject> exports() {
        return new ArrayList<>(exports.values());
    }

    /** The requests received on a path, oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) list.add(r);
        return list;
    }

    private String addProfile(Account a, String serialNumber, String profileName, String appName) {
        JsonObject p = new JsonObject();
        String id = "p" + UUID.randomUUID().toString().substring(0, 8);
        p.addProperty("_id", id);
        p.addProperty("name", serialNumber);
        p.addProperty("profileName", profileName);
        p.addProperty("userId", a.id);
        p.addProperty("appName", appName);
        p.addProperty("pin", "");
        p.addProperty("profileCounter", a.devices.size() + 1);
        p.addProperty("subscription", a.devices.size() < a.plans);
        a.devices.add(p);
        return id;
    }

    private Account byToken(String token) {
        for (Account a : accounts.values()) if (!a.token.isEmpty() && a.token.equals(token)) return a;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replace("Bearer ", "");
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        int code;
        JsonObject reply;
        synchronized (this) {
            received.add(new Received(ex.getRequestMethod(), path, token, body));
            Account account = byToken(token);
            if (path.equals("app/user/login")) {
                Account a = accounts.get(str(body, "email"));
                boolean qr = a != null && !a.qrIv.isEmpty() && a.qrIv.equals(str(body, "iv"))
                        && a.qrEncryptedData.equals(str(body, "encryptedData"));
                if (a == null || !(qr || a.password.equals(str(body, "password")))) {
                    code = 400;
                    reply = msg("Invalid password");
                } else {
                    code = 200;
                    reply = login(a, str(body, "serialNumber"));
                }
            } else if (path.equals("app/user/forgot-password")) {
                code = accounts.containsKey(str(body, "email")) ? 200 : 404;
                reply = msg(code == 200 ? "Password reset mail sent" : "User not found");
                if (code == 200) reply.addProperty("status", 1);
            } else if (path.equals("app/error-log/create")) {
                code = 200;
                reply = msg("Log saved");
            } else if (account == null) {
                code = 401;
                reply = msg("Unauthorized");
            } else if (path.equals("app/user/logout")) {
                account.token = "";
                code = 200;
                reply = msg("Logged out");
            } else if (path.equals("app/device/register")) {
                code = 200;
                reply = register(account, body);
                if (!reply.has("data")) code = 400;
            } else if (path.equals("app/user/export/create")) {
                JsonObject e = body.deepCopy();
                e.addProperty("_id", "e" + (exports.size() + 1) + UUID.randomUUID().toString().substring(0, 4));
                exports.put(e.get("_id").getAsString(), e);
                code = 201;
                reply = msg("Exported");
                reply.add("data", e);
            } else if (path.startsWith("app/user/export/") && ex.getRequestMethod().equals("DELETE")) {
                boolean gone = exports.remove(path.substring("app/user/export/".length())) != null;
                code = gone ? 200 : 404;
                reply = msg(gone ? "Deleted" : "Export not found");
            } else {
                code = 404;
                reply = msg("Not found");
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject login(Account a, String serialNumber) {
        a.token = "t-" + UUID.randomUUID();
        JsonObject data = new JsonObject();
        data.addProperty("token", a.token);
        JsonObject user = new JsonObject();
        user.addProperty("_id", a.id);
        user.addProperty("name", a.email);
        user.addProperty("email", a.email);
        user.addProperty("stripeCustomerId", "");
        user.addProperty("enable_two_step_email_verification", false);
        user.addProperty("email_verify", true);
        data.add("user", user);
        JsonArray subscription = new JsonArray(), other = new JsonArray();
        for (JsonObject p : a.devices) {
            if (!serialNumber.isEmpty() && serialNumber.equals(str(p, "name"))) data.add("deviceProfile", p);
            (p.get("subscription").getAsBoolean() ? subscription : other).add(p);
        }
        data.addProperty("purchasedDevices", a.plans);
        data.addProperty("enrolledDevices", subscription.size());
        data.addProperty("nonSubscriptionPurchasedDevices", a.nonSubscriptionPlans);
        data.addProperty("nonSubscriptionEnrolledDevices", other.size());
        data.add("userProfiles", subscription);
        data.add("nonSubscriptionUserProfiles", other);
        JsonObject reply = msg("Login successfully");
        reply.add("data", data);
        return reply;
    }

    private JsonObject register(Account a, JsonObject body) {
        String serial = str(body, "serialNumber");
        String old = str(body, "oldSerialNumber");
        JsonObject data = new JsonObject();
        for (JsonObject p : a.devices) {
            // A licence transfer: the profile moves to this device.
            if (!old.isEmpty() && old.equals(str(p, "name"))) {
                p.addProperty("name", serial);
                p.addProperty("profileName", str(body, "deviceName"));
                data.addProperty("profileId", str(p, "_id"));
                JsonObject reply = msg("Device transferred");
                reply.add("data", data);
                return reply;
            }
        }
        if (a.plans + a.nonSubscriptionPlans == 0) return msg("Please purchase plan");
        if (a.devices.size() >= a.plans + a.nonSubscriptionPlans) return msg("You can not add more device");
        data.addProperty("profileId", addProfile(a, serial, str(body, "deviceName"), str(body, "appName")));
        JsonObject reply = msg("Device added");
        reply.add("data", data);
        return reply;
    }

    private static JsonObject msg(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("respones_msg", text);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
