// Stand-in for the billing server at IapInfo.host (the maker's server, not to be had): an HTTP server on the
// loopback address that keeps users, orders and VIP expiry in memory and answers the endpoints under
// /new/billing/property/ that BillingService calls, in the envelope {c, m, d} with c == 200 for success.
// An order is valid only when the Play Store's record (playstore.PlayStore) has its token paid for that order and
// product, and only for the first user who claims it; VIP comes from valid subscription orders alone.
package billingserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import playstore.PlayStore;

public final class BillingServer {
    private static final String PATH = "/new/billing/property/";
    /** Replacement modes of Play Billing: upgrades charge the prorated price now, downgrades wait (deferred). */
    private static final int CHARGE_PRORATED_PRICE = 2, DEFERRED = 6;

    private static final class Order {
        String uid, productId, purchaseToken;
        boolean completed;
        long purchaseTime, expireTime; // seconds; expireTime is 0 for one-time products
    }

    private final InetSocketAddress address;
    private HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JsonObject> failReports = new ArrayList<>();

    private BillingServer(InetSocketAddress address) throws IOException {
        listen(address);
        this.address = server.getAddress();
    }

    private void listen(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port. */
    public static BillingServer start() throws IOException {
        return new BillingServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    /** The base address, http://host:port (no trailing "/"), to give the app as "host". */
    public String address() {
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** Stops answering (as when the server is down) until restart(). */
    public void stop() {
        server.stop(0);
    }

    /** Answers again at the same address, with what it knew before stop(). */
    public void restart() throws IOException {
        listen(address);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        int status = 200;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : null;
            Object data;
            synchronized (this) {
                data = switch (exchange.getRequestURI().getPath().substring(PATH.length())) {
                    case "userReport" -> userReport(body);
                    case "issuePrivilegeV2" -> checkOrder(body.getAsJsonObject("androidReportData"), "firebaseid", query.get("userId"));
                    case "restore" -> checkOrder(body.getAsJsonObject("androidStoreParam"), "uid", query.get("userId"));
                    case "complete" -> complete(text(body, "orderId"));
                    case "getUpgradeInfo" -> upgradeInfo(query.get("uid"), "1".equals(query.get("flag")));
                    case "purchaseFailReport" -> failReports.add(body);
                    default -> throw new NoSuchElementException();
                };
            }
            if (data == null) {
                reply.put("c", 404);
                reply.put("m", "no active subscription");
            } else {
                reply.put("c", 200);
                reply.put("m", "ok");
                reply.put("d", data);
            }
        } catch (NoSuchElementException e) {
            status = 404;
            reply.put("c", 404);
            reply.put("m", "no such endpoint");
        } catch (RuntimeException e) {
            reply.put("c", 400);
            reply.put("m", "bad request: " + e);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> userReport(JsonObject body) {
        String uid = text(body, "uid");
        if (uid.isEmpty()) throw new IllegalArgumentException("uid is empty");
        users.put(uid, body);
        return vipState(uid);
    }

    /** Verification (issuePrivilegeV2) and restore: whether the purchase is the user's valid order, with the VIP state. */
    private Map<String, Object> checkOrder(JsonObject purchase, String uidKey, String userId) {
        String uid = text(purchase, uidKey).isEmpty() ? userId : text(purchase, uidKey);
        Order order = claim(uid, text(purchase, "orderId"), text(purchase, "purchaseToken"), text(purchase, "productId"));
        Map<String, Object> result = vipState(uid);
        result.put("processSuccess", true);
        result.put("validOrder", order != null);
        return result;
    }

    /** The user's order for a purchase the store has paid; null when unpaid, for another product or another user's. */
    private Order claim(String uid, String orderId, String purchaseToken, String productId) {
        PlayStore.Paid paid = PlayStore.paid(purchaseToken);
        if (uid == null || paid == null || !paid.productId().equals(productId) || !Objects.equals(paid.orderId(), orderId)) {
            return null;
        }
        Order order = orders.get(orderId);
        if (order != null) return order.uid.equals(uid) && order.purchaseToken.equals(purchaseToken) ? order : null;
        order = new Order();
        order.uid = uid;
        order.productId = productId;
        order.purchaseToken = purchaseToken;
        order.purchaseTime = paid.purchaseTime() / 1000;
        order.expireTime = paid.expiryTime() / 1000;
        orders.put(orderId, order);
        return order;
    }

    private Map<String, Object> complete(String orderId) {
        Order order = orders.get(orderId);
        if (order != null) order.completed = true;
        return Map.of("completeSuccess", order != null);
    }

    /** The old purchase token and replacement mode to change the user's running subscription; null without one. */
    private Map<String, Object> upgradeInfo(String uid, boolean upgrade) {
        Order latest = latestSubscription(uid);
        if (!running(latest)) return null;
        return Map.of("token", latest.purchaseToken, "model", upgrade ? CHARGE_PRORATED_PRICE : DEFERRED);
    }

    /** The user's VIP state: VIP while the latest valid subscription order runs. */
    private Map<String, Object> vipState(String uid) {
        Order latest = latestSubscription(uid);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("vip", running(latest));
        state.put("expireTime", latest == null ? 0 : latest.expireTime);
        state.put("hasVipRecord", latest != null);
        state.put("productId", latest == null ? "" : latest.productId);
        state.put("purchaseTime", latest == null ? 0 : latest.purchaseTime);
        return state;
    }

    private Order latestSubscription(String uid) {
        Order latest = null;
        for (Order order : orders.values()) {
            if (order.expireTime > 0 && order.uid.equals(uid) && (latest == null || order.expireTime > latest.expireTime)) {
                latest = order;
            }
        }
        return latest;
    }

    private static boolean running(Order order) {
        return order != null && order.expireTime > System.currentTimeMillis() / 1000;
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
