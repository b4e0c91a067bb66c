/*
 * Stand-in for the member service, a server that can't be had here: it signs in, bills and hands
 * out tunnel peers. This one does that work in memory over HTTP on 127.0.0.1, for the start and
 * the tests: accounts, one signed-in device per account, the 2-hour trial from the first connect,
 * invite rewards and WireGuard peers. Billing answers unpaid; only a test's own call, grantPlan,
 * gives an account a plan.
 */
package memberservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MemberService {
    private static final long TRIAL_SECONDS = 2 * 3600;
    private static final String CODE_LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";

    private static final class Account {
        final String username;
        final String password;
        final String inviteCode;
        final Account inviter;
        final int number;
        boolean trialAvailable = true;
        long expires;
        Double remainingGb;
        int invited;
        int rewardHours;
        String token;
        String device;

        Account(String username, String password, String inviteCode, Account inviter, int number) {
            this.username = username;
            this.password = password;
            this.inviteCode = inviteCode;
            this.inviter = inviter;
            this.number = number;
        }
    }

    /** A refusal: its status and the short text that the app shows. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Path homeData;
    private final HttpServer server;
    private final String serverKey = new KeyPair().getPublicKey().toBase64();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Listens on 127.0.0.1 at port, or any free port for 0; homeData names the home-data file. */
    public MemberService(int port, Path homeData) throws IOException {
        this.homeData = homeData;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The paths asked for so far, oldest first, e.g. "api/home". */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** A paid plan, which billing never grants by itself: its end (epoch seconds) and its GB. */
    public synchronized void grantPlan(String username, long expires, double remainingGb) {
        Account account = accounts.get(username);
        account.expires = expires;
        account.remainingGb = remainingGb;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream input = exchange.getRequestBody()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : null;
            synchronized (this) {
                String path = exchange.getRequestURI().getPath().substring(1);
                requests.add(path);
                answer = answer(path, new JSONObject(text.isBlank() ? "{}" : text), token);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (Exception failure) {
            status = 500;
            answer = error("服务暂时不可用。");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private JSONObject answer(String path, JSONObject body, String token) throws Exception {
        switch (path) {
            case "api/home": return home();
            case "api/register": return register(body);
            case "api/login": return login(body);
            case "api/status": return status(signedIn(token));
            case "api/connect": return connect(signedIn(token), body);
            case "api/purchase":
                signedIn(token);
                return new JSONObject().put("ticket", secret(16));
            case "api/logout":
                signedIn(token).token = null;
                sessions.remove(token);
                return new JSONObject();
            default: throw new Refusal(404, "没有这个地址。");
        }
    }

    private Account signedIn(String token) throws Refusal {
        Account account = sessions.get(token);
        if (account == null) throw new Refusal(401, "登录已失效，请重新登录。");
        return account;
    }

    private JSONObject home() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(homeData), StandardCharsets.UTF_8));
    }

    private JSONObject register(JSONObject body) throws Exception {
        String username = required(body, "username");
        String password = required(body, "password");
        if (accounts.containsKey(username)) throw new Refusal(409, "用户名已被使用。");
        String code = body.optString("invite_code");
        Account inviter = code.isEmpty() ? null : byInviteCode(code);
        if (!code.isEmpty() && inviter == null) throw new Refusal(400, "邀请码不存在。");
        if (inviter != null) inviter.invited += 1;
        String inviteCode;
        do {
            StringBuilder letters = new StringBuilder();
            for (int index = 0; index < 8; index += 1)
                letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            inviteCode = letters.toString();
        } while (byInviteCode(inviteCode) != null);
        Account account = new Account(username, password, inviteCode, inviter, accounts.size() + 2);
        accounts.put(username, account);
        return signIn(account, body.optString("device_id"));
    }

    private Account byInviteCode(String code) {
        for (Account account : accounts.values()) if (account.inviteCode.equals(code)) return account;
        return null;
    }

    /** One device per account: a live session elsewhere needs takeover, which ends it. */
    private JSONObject login(JSONObject body) throws Exception {
        String username = required(body, "username");
        Account account = accounts.get(username);
        if (account == null || !account.password.equals(required(body, "password")))
            throw new Refusal(401, "用户名或密码错误。");
        String device = body.optString("device_id");
        if (account.token != null && !device.equals(account.device) && !body.optBoolean("takeover"))
            throw new Refusal(423, "账号已在另一台设备登录。");
        return signIn(account, device);
    }

    private JSONObject signIn(Account account, String device) throws Exception {
        if (account.token != null) sessions.remove(account.token);
        account.token = secret(24);
        account.device = device;
        sessions.put(account.token, account);
        return status(account).put("token", account.token);
    }

    /**
     * The first connect starts the trial and rewards the inviter once; the line must be open.
     */
    private JSONObject connect(Account account, JSONObject body) throws Exception {
        long now = now();
        if (!account.trialAvailable && account.expires <= now)
            throw new Refusal(403, "试用或套餐已结束。");
        try { Key.fromBase64(body.optString("public_key")); }
        catch (Exception invalid) { throw new Refusal(400, "公钥无效。"); }
        JSONObject home = home();
        String node = body.optString("node", home.optString("default_node", "sg"));
        boolean open = "sg".equals(node) ? home.optBoolean("singapore", true)
            : "hk".equals(node) && home.optBoolean("hong_kong", false);
        if (!open) throw new Refusal(400, "所选线路暂不可用。");
        if (account.trialAvailable) {
            account.trialAvailable = false;
            account.expires = Math.max(account.expires, now) + TRIAL_SECONDS;
            if (account.inviter != null) {
                account.inviter.expires = Math.max(account.inviter.expires, now) + 3600;
                account.inviter.rewardHours += 1;
            }
        }
        return status(account).put("server_public_key", serverKey)
            .put("endpoint", "127.0.0.1:" + ("hk".equals(node) ? 51821 : 51820))
            .put("address", "10.66." + (account.number >> 8) + "." + (account.number & 255) + "/32");
    }

    private JSONObject status(Account account) throws Exception {
        long now = now();
        return new JSONObject().put("username", account.username)
            .put("active", account.expires > now).put("expires", account.expires)
            .put("server_time", now).put("trial_available", account.trialAvailable)
            .put("remaining_gb", account.remainingGb == null ? JSONObject.NULL : account.remainingGb)
            .put("invite_code", account.inviteCode).put("invited", account.invited)
            .put("reward_hours", account.rewardHours);
    }

    private static String required(JSONObject body, String name) throws Refusal {
        String value = body.optString(name);
        if (value.isEmpty()) throw new Refusal(400, "请填写用户名和密码。");
        return value;
    }

    private String secret(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < bytes; index += 1)
            text.append(String.format("%02x", random.nextInt(256)));
        return text.toString();
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }
}
