// Stands in for the app's API server (mellevel.app.app.EndPoints) and for the SMS gateway that sends
// the verification codes (it prints them). Everything is kept in memory, seeded with offers and tasks
// from stubs/server/offers.json (system property apiserver.data overrides the path). Each call is a
// POST of JSON; the answer is {"success":true,"data":..} or {"success":false,"message":..}.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The public accessors and answer are synchronized on this instance, so a caller reading codes or
 * push tokens sees the same maps that request handling changes.
 */
public class ApiServer {
    /**
     * Only these paths are served without a token; every other path needs a token that belongs to
     * a registered user.
     */
    private static final List<String> OPEN = Arrays.asList("/api/", "/api/accounts/verify_sms/", "/api/accounts/register/");

    /**
     * The status map holds 1 for a pending task and 2 for a completed one, and an absent task id
     * means 0. History entries are appended oldest first.
     */
    static class User {
        String mobile, token, referralCode, referrer, gcmToken;
        double wallet, earned;
        Map<Long, Integer> status = new HashMap<>();
        JSONArray history = new JSONArray();
        JSONObject installed = new JSONObject();
    }

    private final Random random = new Random();
    private final JSONObject seed;
    /**
     * Task _id maps to the task object inside the seed, in file order. A repeated _id replaces the
     * earlier task but keeps the earlier task's position.
     */
    private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
    /**
     * Holds the last code sent to each mobile number until a registration with that number
     * succeeds.
     */
    private final Map<String, String> codes = new HashMap<>();
    /**
     * The same User objects are indexed by mobile number and by token.
     */
    private final Map<String, User> byMobile = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private HttpServer server;

    private ApiServer() throws IOException, JSONException {
        // A relative path resolves against the working directory of the process.
        String path = System.getProperty("apiserver.data", "stubs/server/offers.json");
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONArray offers = seed.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONArray offerTasks = offer.getJSONArray("tasks");
            for (int j = 0; j < offerTasks.length(); j++) {
                JSONObject task = offerTasks.getJSONObject(j);
                // This writes into the seed's own task objects, so the offers array in seed also
                // carries offer_id and offer_name afterwards.
                task.put("offer_id", offer.getLong("_id")).put("offer_name", offer.getString("name"));
                tasks.put(task.getLong("_id"), task);
            }
        }
    }

    public static ApiServer start(int port) throws IOException {
        final ApiServer api;
        try {
            api = new ApiServer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The server binds to loopback only. Port 0 lets the system choose a free port, which
        // port() reports.
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String out;
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    // An empty body counts as {}. A body that is not valid JSON throws and gets a
                    // 500.
                    JSONObject answer = api.answer(exchange.getRequestURI().getPath(), new JSONObject(body.isEmpty() ? "{}" : body));
                    // answer returns null only when a signed-in caller asks for an unknown path,
                    // and that becomes a 404 with an empty object.
                    if (answer == null) code = 404;
                    out = answer == null ? "{}" : answer.toString();
                } catch (Exception e) {
                    code = 500;
                    out = "{}";
                    e.printStackTrace();
                }
                byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The length is given in bytes, not characters, because messages can contain the
                // multi-byte ₹ sign.
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The code the SMS gateway last sent to this number: what the user reads off the SMS. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** The push token the server holds for this number's user, or null. */
    public synchronized String gcmTokenOf(String mobile) {
        User user = byMobile.get(mobile);
        return user == null ? null : user.gcmToken;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject refuse(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    /**
     * Each character is drawn independently, so the result can repeat characters.
     */
    private String random(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private void addHistory(User user, String title, double amount) throws JSONException {
        user.history.put(new JSONObject().put("title", title).put("amount", amount)
                .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
    }

    private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
        // optString gives "" for a missing token, and "" never matches a token, so the caller
        // counts as signed out.
        User user = byToken.get(in.optString("token"));
        // This check runs before the switch, so an unknown path without a token gets this refusal
        // with status 200 rather than a 404.
        if (user == null && !OPEN.contains(path)) return refuse("Please sign in again.");
        // A missing task_id reads as 0 and looks up task 0. The task cases refuse when the lookup
        // returns null.
        JSONObject task = tasks.get(in.optLong("task_id"));
        switch (path) {
            case "/api/": {
                int version = in.optInt("version_code");
                // The minimum is checked first. With minimum 5 and latest 8, version 3 gets
                // force_update, version 6 gets update, and 8 gets an empty object. A missing
                // version_code counts as 0.
                if (version < seed.getInt("minimum_version"))
                    return ok(new JSONObject().put("update", "force_update").put("message", seed.getString("force_update_message")));
                if (version < seed.getInt("latest_version"))
                    return ok(new JSONObject().put("update", "update").put("message", seed.getString("update_message")));
                return ok(new JSONObject());
            }
            case "/api/accounts/verify_sms/": {
                String mobile = in.optString("mobile_number");
                if (!mobile.matches("[0-9]{10}")) return refuse("Enter a valid 10 digit mobile number.");
                // The first digit is 1–9, followed by 3 to 5 more digits, so codes have 4 to 6
                // digits and never start with 0. A new request replaces the earlier code.
                String code = random("123456789", 1) + random("0123456789", 3 + random.nextInt(3));
                codes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": " + code);
                return ok(new JSONObject().put("device_integrity", seed.getBoolean("device_integrity")));
            }
            case "/api/accounts/register/": {
                String mobile = in.optString("mobile_number");
                String code = codes.get(mobile);
                // A missing verification_code reads as "", which never equals a stored code.
                if (code == null || !code.equals(in.optString("verification_code")))
                    return refuse("Wrong verification code.");
                // Removing the code makes it single use: a second registration needs a new SMS.
                codes.remove(mobile);
                user = byMobile.get(mobile);
                // A number that registers again keeps its token, referral code and first referrer.
                // Only the push token is replaced.
                if (user == null) {
                    user = new User();
                    user.mobile = mobile;
                    user.token = UUID.randomUUID().toString();
                    // The alphabet leaves out I, O, 0 and 1. Codes are not checked for collisions
                    // with other users.
                    user.referralCode = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
                    user.referrer = in.optString("referrer_code");
                    byMobile.put(mobile, user);
                    byToken.put(user.token, user);
                }
                user.gcmToken = in.optString("gcm_token");
                return ok(new JSONObject().put("token", user.token).put("referral_code", user.referralCode));
            }
            // The cases from here on are outside OPEN, so the check above guarantees a non-null
            // user.
            case "/api/accounts/referral/":
                return ok(new JSONObject().put("referral_code", user.referralCode).put("referral_message", seed.getString("referral_message")));
            case "/api/accounts/register_gcm/":
                user.gcmToken = in.optString("gcm_token");
                return ok(new JSONObject());
            case "/api/accounts/history/": {
                JSONArray newestFirst = new JSONArray();
                // This builds a reversed copy, so the stored history stays oldest first.
                for (int i = user.history.length() - 1; i >= 0; i--) newestFirst.put(user.history.get(i));
                return ok(newestFirst);
            }
            case "/api/offers/": {
                // Copying through a string keeps the removal of tasks from changing the seed.
                JSONArray offers = new JSONArray(seed.getJSONArray("offers").toString());
                for (int i = 0; i < offers.length(); i++) offers.getJSONObject(i).remove("tasks");
                JSONArray rows = new JSONArray();
                double total = 0;
                int completed = 0;
                for (JSONObject t : tasks.values()) {
                    // Each row is a copy, so removing fields does not touch the stored task.
                    JSONObject row = new JSONObject(t.toString());
                    row.remove("review_suggestions");
                    row.remove("offer_name");
                    int status = status(user, t);
                    rows.put(row.put("status", status));
                    // The total sums every task, whatever its status. With tasks worth 10 and 5
                    // and only the first completed, the total is 15 and completed_tasks is 1.
                    total += t.getDouble("amount");
                    if (status == 2) completed++;
                }
                return ok(new JSONObject().put("offers", offers).put("tasks", rows).put("wallet", user.wallet)
                        .put("total_offer_amount", total).put("total_earned", user.earned)
                        .put("total_tasks", tasks.size()).put("completed_tasks", completed));
            }
            case "/api/offers/sync_installed/":
                // optJSONObject returns null when installed is missing or is not an object, and
                // that null is stored.
                user.installed = in.optJSONObject("installed");
                return ok(new JSONObject());
            case "/api/offers/check_task/": {
                if (task == null) return refuse("No such task.");
                // install and use tasks stay pending: the device counts their use while pending
                int type = task.getInt("type");
                // Only a task at status 0 moves to 1. A completed task stays at 2.
                if (status(user, task) == 0 && type != 1 && type != 2) user.status.put(task.getLong("_id"), 1);
                JSONArray suggestions = task.optJSONArray("review_suggestions");
                // A suggestion is picked at random, and only for type 5 tasks that list
                // suggestions. All other tasks get "".
                String suggestion = type == 5 && suggestions != null && suggestions.length() > 0
                        ? suggestions.getString(random.nextInt(suggestions.length())) : "";
                return ok(new JSONObject().put("review_suggestion", suggestion));
            }
            case "/api/offers/update_task/": {
                if (task == null) return refuse("No such task.");
                // A task completes once and needs no pending step first. With use_time 60, a
                // used_time of 45 changes nothing, while 60 or more sets status 2 and credits the
                // amount to both wallet and earned. A missing used_time counts as 0.
                if (status(user, task) != 2 && in.optInt("used_time") >= task.getInt("use_time")) {
                    double amount = task.getDouble("amount");
                    user.status.put(task.getLong("_id"), 2);
                    user.wallet += amount;
                    user.earned += amount;
                    addHistory(user, task.getString("offer_name") + ": " + task.getString("name"), amount);
                }
                return ok(new JSONObject().put("status", status(user, task)).put("wallet", user.wallet));
            }
            case "/api/redeem/": {
                // The amount is a whole number but is compared with a fractional wallet. With a
                // wallet of 7.5, a request for 8 is refused and a request for 7 leaves 0.5.
                int amount = in.optInt("amount");
                if (amount <= 0) return refuse("Enter an amount above zero.");
                if (amount > user.wallet) return refuse("Your balance is too low for ₹" + amount + ".");
                user.wallet -= amount;
                // The payout is recorded as a negative amount. It lowers the wallet but not
                // earned.
                addHistory(user, "PayTM cash to " + in.optString("mobile_number"), -amount);
                return ok(new JSONObject().put("message", "₹" + amount + " will reach PayTM " + in.optString("mobile_number") + " soon.")
                        .put("wallet", user.wallet));
            }
        }
        return null;
    }

    /**
     * A task the user has never touched reads as 0.
     */
    private static int status(User user, JSONObject task) throws JSONException {
        Integer status = user.status.get(task.getLong("_id"));
        return status == null ? 0 : status;
    }

    public static void main(String[] args) throws IOException {
        // The optional first argument is the port. Without it the server takes a free port and
        // prints its base URL.
        System.out.println("API server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }
}
