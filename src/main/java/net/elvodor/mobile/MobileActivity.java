/*
 * Runs a member client that signs a user in, shows plan, invite and promotion data, and brings a
 * WireGuard tunnel up or down through one GoBackend shared by every instance. Each screen is
 * rebuilt from scratch by layout(), then filled by helpers that append into whichever container
 * the column field points at. View fields left over from the previous screen are nulled so later
 * updates skip them. Blocking network and tunnel calls go through work(), which runs one task at a
 * time on WORKER, holds busy while it runs and hands the result back on the main thread. A
 * one-second clock refreshes the status views, ends the tunnel when entitlement lapses and drives
 * the session heartbeat. Connecting first needs VPN consent, so the chosen mode is held in
 * pendingMode across the consent screen and any recreation.
 */
package net.elvodor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Member client that runs a WireGuard tunnel through GoBackend. */
public final class MobileActivity extends Activity {
    private static final int TEXT = Color.rgb(22, 35, 68);
    private static final int MUTED = Color.rgb(53, 68, 101);
    /**
     * Request code for the VPN consent activity; onActivityResult connects only when the result
     * carries this code.
     */
    private static final int AUTHORIZE = 14;

    /**
     * Static, so the tunnel outlives any single activity instance; it is created once, in the
     * first onCreate.
     */
    private static GoBackend backend;
    /**
     * Written on the worker thread and read on the main thread, hence volatile; static so the
     * label survives recreation while the tunnel stays up.
     */
    private static volatile Mode activeMode;
    /**
     * Round-trip time text from the last connect, or null when ping gave nothing; it is shown in
     * the latency line.
     */
    private static volatile String nodeLatency;

    /**
     * A separate executor, so a slow home fetch never queues behind work() tasks and never touches
     * busy.
     */
    private static final ExecutorService HOMEPAGE = Executors.newSingleThreadExecutor();
    /**
     * Single thread: work() tasks and heartbeats run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Posts to the main looper, so clock runs on the UI thread and may touch views directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Buttons made by button() on the current screen; work() disables them all while a task runs.
     */
    private final List<Button> buttons = new ArrayList<>();
    private DeviceSecrets secrets;
    private String token;
    private JSONObject account;
    /**
     * Server clock minus device clock in ms. For example, server_time 1000 s and a device clock of
     * 995000 ms give an offset of 5000, so remaining time is measured on the server's clock.
     */
    private long timeOffset;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock cannot delay or hasten the next
     * heartbeat.
     */
    private long lastHeartbeat;
    private boolean heartbeatPending;
    /**
     * Mode waiting for VPN consent; it is saved in the instance state so a recreated activity can
     * still connect.
     */
    private Mode pendingMode;
    private TextView term;
    private TextView latencyStatus;
    private TextView connectionStatus;
    private RadioGroup nodeOptions;
    private RadioButton singaporeOption;
    private RadioButton hongKongOption;
    private Button telegram;
    private Button full;
    private Button disconnect;
    /**
     * The user's stored line choice ("sg" or "hk"), or null; effectiveNode decides whether it is
     * still usable.
     */
    private String selectedNode;
    private boolean singaporeAvailable = true;
    private boolean hongKongAvailable;
    private String defaultNode = "sg";
    /**
     * False until a home response arrives; until then connect sends no node and lets the server
     * choose.
     */
    private boolean nodeSettingsLoaded;
    private LinearLayout promotionArea;
    private JSONArray promotions = new JSONArray();
    /**
     * Current append target for text, button and field; card and showPromotions swap it
     * temporarily and restore it afterwards.
     */
    private LinearLayout column;
    private TextView message;
    /**
     * True while a work() task is in flight; navigation, line changes and new tasks are blocked
     * until it clears.
     */
    private boolean busy;
    private Screen screen = Screen.HOME;

    private final Runnable clock = new Runnable() {
        @Override public void run() {
            refreshDisplay();
            // Heartbeat every 12 seconds while the tunnel is up and nothing else is in flight.
            if (token != null && !busy && !heartbeatPending
                && backend.getState(TUNNEL) == Tunnel.State.UP
                && SystemClock.elapsedRealtime() - lastHeartbeat >= 12_000L)
                verifySession();
            // Reschedules itself each second until onStop removes the callback.
            timer.postDelayed(this, 1_000L);
        }
    };

    private enum Screen { HOME, LINKS, MINE, INVITES, AUTH }
    private enum Mode { TELEGRAM, FULL }

    /**
     * Background body for work(); it may throw, and the exception is routed to the error path on
     * the main thread.
     */
    private interface Task<T> {
        T run() throws Exception;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (backend == null) backend = new GoBackend(getApplicationContext());
        // Restores a mode that was waiting for VPN consent when the activity was recreated.
        if (saved != null && saved.containsKey("mode")) pendingMode = Mode.valueOf(saved.getString("mode"));
        secrets = new DeviceSecrets(this);
        MemberApi.initialize(getApplicationContext());
        selectedNode = getPreferences(MODE_PRIVATE).getString("connection_node", null);
        showHome();
        fetchHome();
        // The stored session is read off the main thread; when one exists, the account is fetched
        // and the screen redrawn.
        work(() -> secrets.get("session"), session -> {
            if (session == null) return;
            token = session;
            refreshAccount();
        }, null);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only while a connect is waiting, so a plain recreation restores nothing.
        if (pendingMode != null) state.putString("mode", pendingMode.name());
    }

    @Override protected void onStart() {
        super.onStart();
        timer.post(clock);
    }

    @Override protected void onStop() {
        timer.removeCallbacks(clock);
        super.onStop();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Home data and account status may have changed while stopped; the account refresh is
        // skipped if a task is still running.
        fetchHome();
        if (token != null && !busy) refreshAccount();
    }

    /**
     * Converts density-independent units to pixels, rounded. At density 2.0, dp(20) is 40 px; at
     * 1.5, dp(14) is 21 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private GradientDrawable roundedBackground(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Replaces the whole content view and resets column to a fresh scrolling column for the new
     * screen.
     */
    private void layout(Screen next) {
        screen = next;
        // Nulling these makes refreshDisplay, updateNodeOptions and fetchHome skip views that
        // belong to the discarded screen.
        buttons.clear(); latencyStatus = null; connectionStatus = null; term = null;
        nodeOptions = null; promotionArea = null;
        disconnect = null; full = null; telegram = null;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(239, 244, 253));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(16), dp(20), dp(28));
        scroll.addView(column);
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout navigation = new LinearLayout(this);
        navigation.setPadding(dp(8), dp(6), dp(8), dp(6));
        navigation.setBackgroundColor(Color.WHITE);
        navItem(navigation, "首页", Screen.HOME, this::showHome);
        navItem(navigation, "网页导航", Screen.LINKS, this::showLinks);
        navItem(navigation, "我的", Screen.MINE, this::showMine);
        page.addView(navigation);
        // Pad the page by the system bar insets so content stays clear of them.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            page.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(page);
        // Asks for insets again, since the listener was attached after any earlier dispatch.
        page.requestApplyInsets();
    }

    private void navItem(LinearLayout navigation, String label, Screen target, Runnable open) {
        TextView item = new TextView(this);
        // The invites screen has no tab of its own, so it highlights the "mine" tab.
        boolean selected = screen == target || (target == Screen.MINE && screen == Screen.INVITES);
        item.setText(label);
        item.setSelected(selected);
        item.setTextSize(15);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(dp(48));
        item.setFocusable(true);
        item.setTextColor(selected ? TEXT : MUTED);
        if (selected) {
            item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            item.setBackground(roundedBackground(Color.rgb(228, 238, 255), 10));
        }
        // Clicks are ignored while a task runs, so the screen cannot be rebuilt mid-task.
        item.setOnClickListener(view -> { if (!busy) open.run(); });
        navigation.addView(item, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(10), dp(14), dp(12));
        panel.setBackground(roundedBackground(Color.WHITE, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(10);
        column.addView(panel, params);
        return panel;
    }

    /**
     * Builds a rounded panel with a bold title, an optional description and one action button,
     * then restores the outer column. The button is returned so callers can enable or hide it
     * later.
     */
    private Button card(String title, String description, String action, Runnable run) {
        LinearLayout parent = column;
        column = panel();
        text(title, 17, true);
        if (!description.isEmpty()) text(description, 14, false);
        Button button = button(action, run);
        column = parent;
        return button;
    }

    /**
     * Only https links with a host are handed to the system browser; anything else is dropped
     * without feedback.
     */
    private void openWebsite(String url) {
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            message.setText("当前设备没有可用的浏览器。");
        }
    }

    /**
     * The response is only read on the worker; every field and view update happens on the UI
     * thread. A failed fetch keeps the previous line defaults and leaves nodeSettingsLoaded false.
     */
    private void fetchHome() {
        HOMEPAGE.execute(() -> {
            try {
                JSONObject response = MemberApi.post("home", new JSONObject(), null);
                JSONArray incoming = response.optJSONArray("promotions");
                runOnUiThread(() -> {
                    // The activity may have closed while the request ran; touching its views then
                    // would do no good.
                    if (isDestroyed() || isFinishing()) return;
                    if (incoming != null) {
                        promotions = incoming;
                        if (promotionArea != null) showPromotions();
                    }
                    // Missing keys fall back to Singapore available, Hong Kong unavailable and
                    // "sg" as the default line.
                    singaporeAvailable = response.optBoolean("singapore", true);
                    hongKongAvailable = response.optBoolean("hong_kong", false);
                    defaultNode = response.optString("default_node", "sg");
                    nodeSettingsLoaded = true;
                    updateNodeOptions();
                    refreshDisplay();
                    showUpdate(response.optJSONObject("update"));
                });
            } catch (Exception ignored) {
                // Home data is optional; failures are ignored.
            }
        });
    }

    /**
     * Shows an update dialog when the response offers a higher version code than the installed
     * one.
     */
    private void showUpdate(JSONObject update) {
        if (update == null) return;
        int installed;
        try {
            installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            return;
        }
        // A missing url reads as an empty string and a missing version_code as 0, so either one
        // fails the check below and no dialog appears.
        String download = update.optString("url");
        Uri uri = Uri.parse(download);
        // Offer only newer versions with an HTTPS download link that carries no user info.
        if (update.optInt("version_code") <= installed || !"https".equals(uri.getScheme())
            || uri.getHost() == null || uri.getUserInfo() != null) return;
        new AlertDialog.Builder(this)
            .setTitle("发现新版本 " + update.optString("version_name"))
            .setMessage(update.optString("notes", "可以下载新版 APK 并覆盖安装。"))
            .setNegativeButton("稍后", null)
            .setPositiveButton("立即更新", (dialog, which) -> openWebsite(download)).show();
    }

    /**
     * Redraws the promotion list into promotionArea, which must be non-null. The heading appears
     * only when there is at least one entry, and entries that are not objects are skipped.
     */
    private void showPromotions() {
        promotionArea.removeAllViews();
        if (promotions.length() == 0) return;
        LinearLayout parent = column;
        column = promotionArea;
        text("推广入口", 19, true);
        for (int index = 0; index < promotions.length(); index += 1) {
            JSONObject promotion = promotions.optJSONObject(index);
            if (promotion == null) continue;
            card(promotion.optString("title"), promotion.optString("summary"), "打开",
                () -> openWebsite(promotion.optString("url")));
        }
        column = parent;
    }

    /**
     * Builds the home screen: a hero panel with status lines, then either sign-in cards or line
     * choice and connect cards, then promotions.
     */
    private void showHome() {
        layout(Screen.HOME);
        text("连接服务", 29, true);
        // The hero panel is filled by swapping column; parent keeps the outer column to return to.
        LinearLayout parent = column;
        column = panel();
        GradientDrawable heroBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Color.rgb(19, 36, 74), Color.rgb(37, 82, 170) });
        heroBackground.setCornerRadius(dp(16));
        column.setBackground(heroBackground);
        connectionStatus = text("尚未连接", 25, true);
        connectionStatus.setTextColor(Color.WHITE);
        latencyStatus = text("", 14, false);
        latencyStatus.setTextColor(Color.rgb(220, 231, 255));
        // The trial hint appears only while signed out; when signed in, refreshDisplay fills in
        // the plan summary.
        term = text(account == null ? "新账号首次连接可试用 2 小时" : "", 15, false);
        term.setTextColor(Color.rgb(220, 231, 255));
        column = parent;
        message = text("", 15, false);
        if (account == null) {
            card("开始使用", "登录后选择连接方式。", "登录", () -> showAuth(false));
            button("注册新账号", () -> showAuth(true));
            button("查看套餐", () -> openCheckout("https://member-portal.example/#plan"));
            card("邀请好友", "登录后查看邀请码。", "登录查看", () -> showAuth(false));
        } else {
            text("选择线路", 19, true);
            nodeOptions = new RadioGroup(this);
            nodeOptions.setOrientation(RadioGroup.HORIZONTAL);
            singaporeOption = nodeOption("新加坡");
            hongKongOption = nodeOption("香港");
            column.addView(nodeOptions);
            updateNodeOptions();
            singaporeOption.setOnClickListener(view -> rememberNode("sg"));
            hongKongOption.setOnClickListener(view -> rememberNode("hk"));
            text("选择连接方式", 19, true);
            telegram = card("仅 Telegram", "微信、支付宝等其他 App 继续直连。",
                "连接 Telegram", () -> authorize(Mode.TELEGRAM));
            full = card("全局连接", "应用的 IPv4 流量走 VPN，国内应用的网络体验可能变化。",
                "开启全局连接", () -> authorize(Mode.FULL));
            // Hidden by refreshDisplay unless the tunnel is up; it clears activeMode once the
            // tunnel is down.
            disconnect = button("断开连接", () -> work(() -> {
                backend.setState(TUNNEL, Tunnel.State.DOWN, null); activeMode = null; return true;
            }, value -> message.setText("已断开。"), "正在断开…"));
            card("邀请好友", "每成功邀请一位新用户，获得 1 小时。", "查看邀请码", this::showInvites);
            button("查看与购买套餐", this::purchase);
        }
        // Created fresh for each home screen, so a later fetchHome can redraw promotions into it
        // in place.
        promotionArea = new LinearLayout(this);
        promotionArea.setOrientation(LinearLayout.VERTICAL);
        column.addView(promotionArea);
        showPromotions();
        refreshDisplay();
    }

    private RadioButton nodeOption(String label) {
        RadioButton option = new RadioButton(this);
        // RadioGroup.check works by id, so each option needs a unique one.
        option.setId(View.generateViewId());
        option.setText(label);
        nodeOptions.addView(option, new RadioGroup.LayoutParams(0, dp(48), 1));
        return option;
    }

    /**
     * Shows only the available lines and checks the effective one. Any non-empty target other than
     * "hk" checks Singapore, and an empty target clears the selection.
     */
    private void updateNodeOptions() {
        if (nodeOptions == null) return;
        singaporeOption.setVisibility(singaporeAvailable ? View.VISIBLE : View.GONE);
        hongKongOption.setVisibility(hongKongAvailable ? View.VISIBLE : View.GONE);
        String target = effectiveNode();
        if (target.isEmpty()) nodeOptions.clearCheck();
        else nodeOptions.check(("hk".equals(target) ? hongKongOption : singaporeOption).getId());
    }

    /**
     * The stored choice wins only if its line is still available; && binds tighter than ||. For
     * example, selectedNode "hk" with Hong Kong unavailable and default "sg" gives "sg". An empty
     * default_node means no line at all.
     */
    private String effectiveNode() {
        if ("sg".equals(selectedNode) && singaporeAvailable || "hk".equals(selectedNode) && hongKongAvailable)
            return selectedNode;
        return defaultNode;
    }

    /**
     * Persisted in the activity's preferences, which onCreate reads back as the initial choice.
     */
    private void rememberNode(String target) {
        selectedNode = target;
        getPreferences(MODE_PRIVATE).edit().putString("connection_node", target).apply();
    }

    private void showLinks() {
        layout(Screen.LINKS);
        text("网页导航", 28, true);
        message = text("", 14, false);
        card("Telegram", "telegram.org", "打开 Telegram",
            () -> openWebsite("https://telegram.org/"));
        card("ChatGPT", "chatgpt.com", "打开 ChatGPT",
            () -> openWebsite("https://chatgpt.com/"));
        card("YouTube", "youtube.com", "打开 YouTube",
            () -> openWebsite("https://www.youtube.com/"));
        card("TikTok", "tiktok.com", "打开 TikTok",
            () -> openWebsite("https://www.tiktok.com/"));
    }

    /**
     * Signed-out users are sent to login instead, since this screen reads account fields.
     */
    private void showMine() {
        if (account == null) {
            showAuth(false);
            return;
        }
        layout(Screen.MINE);
        text("我的", 28, true);
        text(account.optString("username"), 18, true);
        term = text("", 16, false);
        message = text("", 15, false);
        button("查看与购买套餐", this::purchase);
        button("邀请好友", this::showInvites);
        button("刷新账户状态", this::refreshAccount);
        button("退出登录", this::logout);
        refreshDisplay();
    }

    /**
     * The page is shown in the in-app checkout sheet, not in an external browser.
     */
    private void purchase() {
        // Exchange the session for a ticket and open the payment page with it.
        work(() -> MemberApi.post("purchase", new JSONObject(), token),
            response -> {
                // A missing ticket becomes an empty query value rather than an error.
                String ticket = response.optString("ticket");
                openCheckout(Uri.parse("https://member-portal.example/account/continue")
                    .buildUpon().appendQueryParameter("ticket", ticket).build().toString());
            }, "正在打开付款页…");
    }

    /**
     * Opens a full-screen dialog with a back button, a hidden error line and a WebView restricted
     * to the member portal host. JavaScript, file access and content access are switched off.
     */
    private void openCheckout(String url) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        Button back = new Button(this);
        back.setText("返回 App");
        back.setOnClickListener(view -> dialog.dismiss());
        sheet.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        TextView fallback = new TextView(this);
        fallback.setPadding(dp(16), dp(12), dp(16), dp(12));
        fallback.setText("页面暂时无法打开，请返回后重试。");
        fallback.setVisibility(View.GONE);
        sheet.addView(fallback);
        WebView web = new WebView(this);
        sheet.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself; that happens only for https on
            // the portal host with no user info and the default port.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if ("https".equals(target.getScheme()) && "member-portal.example".equalsIgnoreCase(target.getHost())
                    && target.getUserInfo() == null
                    && (target.getPort() == -1 || target.getPort() == 443)) return false;
                // Other destinations open in the external browser, never inside this view.
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(target.getScheme()))
                    openWebsite(target.toString());
                return true;
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
                // Only main-frame failures show the fallback text; failing sub-resources are
                // ignored.
                if (request.isForMainFrame()) fallback.setVisibility(View.VISIBLE);
            }
        });
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptThirdPartyCookies(web, false);
        dialog.setContentView(sheet);
        // If the dialog is dismissed before the cookie callback fires, the WebView is already
        // destroyed, which is why the load below checks isShowing.
        dialog.setOnDismissListener(ignored -> {
            // Release the WebView and clear its cookies.
            sheet.removeView(web);
            web.destroy();
            cookies.removeAllCookies(null);
        });
        dialog.show();
        // Load the page only after stored cookies have been cleared.
        cookies.removeAllCookies(ignored -> { if (dialog.isShowing()) web.loadUrl(url); });
    }

    /**
     * Shows invite counts and the code from the cached account, so the figures are only as fresh
     * as the last status call.
     */
    private void showInvites() {
        if (account == null) { showAuth(false); return; }
        layout(Screen.INVITES);
        text("邀请好友", 28, true);
        text("好友注册时填邀请码。首次联网并产生用量后，你可获得 1 小时，每位新用户只奖励一次。", 16,
            false);
        message = text("", 15, false);
        text("已邀请 " + account.optInt("invited") + " 人 · 已获 "
            + account.optInt("reward_hours") + " 小时", 16, true);
        String code = account.optString("invite_code");
        text(code, 17, true).setTextIsSelectable(true);
        button("复制邀请码", () -> {
            getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("邀请码", code));
            message.setText("邀请码已复制。");
        });
        button("分享邀请", this::share);
        button("刷新邀请数据", this::refreshAccount);
    }

    private TextView text(String value, int size, boolean strong) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(strong ? TEXT : MUTED);
        if (strong) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setPadding(0, dp(8), 0, dp(8));
        column.addView(label);
        return label;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setText(value);
        button.setOnClickListener(view -> action.run());
        buttons.add(button);
        column.addView(button);
        return button;
    }

    private EditText field(String value, int inputType) {
        EditText field = new EditText(this);
        field.setHint(value);
        field.setContentDescription(value);
        field.setInputType(inputType);
        field.setSingleLine(true);
        column.addView(field);
        return field;
    }

    /**
     * Builds the login or registration form; the bottom button rebuilds the same screen in the
     * other mode.
     */
    private void showAuth(boolean register) {
        layout(Screen.AUTH);
        text("连接服务", 32, true);
        text(register ? "注册账号 · 首次连接可免费试用 2 小时" : "登录账号", 18, true);
        EditText username = field("用户名", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        username.setAutofillHints("username");
        EditText password = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setAutofillHints(register ? "newPassword" : "password");
        EditText inviteCode = register ? field("邀请码（选填）", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : null;
        message = text("", 15, false);
        button(register ? "注册" : "登录", () -> {
            // Username and invite code are trimmed and the invite is lower-cased; the password is
            // sent exactly as typed.
            String nextUser = username.getText().toString().trim();
            String invite = inviteCode == null ? "" : inviteCode.getText().toString()
                .trim().toLowerCase(Locale.ROOT);
            authenticate(register, nextUser, password.getText().toString(), invite, false);
        });
        button(register ? "已有账号，去登录" : "注册新账号", () -> showAuth(!register));
    }

    /**
     * Sends login or register on the worker. Status 423 turns into a needs_takeover marker instead
     * of an error, and confirming the takeover repeats the call as a login with takeover set.
     */
    private void authenticate(boolean register, String nextUser, String secret, String invite, boolean takeover) {
        work(() -> {
            JSONObject request = new JSONObject().put("username", nextUser).put("password", secret)
                .put("device_id", secrets.deviceId());
            if (register) request.put("invite_code", invite);
            if (takeover) request.put("takeover", true);
            try {
                JSONObject response = MemberApi.post(register ? "register" : "login", request, null);
                // The session is stored before the response reaches the UI, so it survives even if
                // the activity closes meanwhile.
                secrets.put("session", response.getString("token"));
                return response;
            } catch (MemberApi.RequestError conflict) {
                // Any other request error goes on to work()'s error path.
                if (conflict.status != 423) throw conflict;
                // Status 423: the account is signed in on another device.
                return new JSONObject().put("needs_takeover", true);
            }
        }, response -> {
            if (response.optBoolean("needs_takeover")) {
                message.setText("");
                // Ask before taking the session over from the other device.
                new AlertDialog.Builder(this).setTitle("账号已在另一台设备登录")
                    .setMessage("换到本机后，旧设备会退出登录并断开连接。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("换到本机", (dialog, which) -> authenticate(false, nextUser,
                        secret, "", true)).show();
                return;
            }
            // The session fields of the response become the cached account via showMember.
            token = response.optString("token");
            showMember(response);
        }, register ? "正在注册…" : "正在登录…");
    }

    /**
     * Caches the status, recomputes the clock offset and redraws the current screen. AUTH falls to
     * the default branch, so a successful login lands on home.
     */
    private void showMember(JSONObject status) {
        account = status;
        timeOffset = status.optLong("server_time") * 1000L - System.currentTimeMillis();
        switch (screen) {
            case MINE: showMine(); break;
            case INVITES: showInvites(); break;
            case LINKS: showLinks(); break;
            default: showHome(); break;
        }
    }

    /**
     * The label writes into message, which must already exist on the current screen.
     */
    private void refreshAccount() {
        work(() -> MemberApi.post("status", new JSONObject(), token), this::showMember,
            "正在刷新…");
    }

    /**
     * Runs outside work(), so it never sets busy or disables buttons; heartbeatPending alone keeps
     * heartbeats from overlapping.
     */
    private void verifySession() {
        heartbeatPending = true;
        lastHeartbeat = SystemClock.elapsedRealtime();
        // Captured so a reply to an old session is dropped if the user logged out or in meanwhile.
        String active = token;
        WORKER.execute(() -> {
            JSONObject fresh = null;
            boolean rejected = false;
            try {
                fresh = MemberApi.post("status", new JSONObject(), active);
            } catch (MemberApi.RequestError invalid) {
                rejected = invalid.status == 401;
            } catch (Exception ignored) {
                // Temporary connectivity failures leave the tunnel as it is.
            }
            // Only a 401 ends the session; the tunnel is stopped and the stored session removed on
            // the worker before the UI is told.
            if (rejected) {
                stopTunnel();
                secrets.remove("session");
            }
            boolean logout = rejected;
            JSONObject current = fresh;
            runOnUiThread(() -> {
                heartbeatPending = false;
                // heartbeatPending is cleared before this guard, so a dropped reply still lets the
                // next heartbeat run.
                if (isFinishing() || isDestroyed() || !active.equals(token)) return;
                if (logout) {
                    token = null;
                    account = null;
                    showAuth(false);
                    message.setText("此账号已退出，请重新登录。");
                } else if (current != null) {
                    account = current;
                    timeOffset = current.optLong("server_time") * 1000L
                        - System.currentTimeMillis();
                    refreshDisplay();
                }
            });
        });
    }

    /**
     * Errors from the backend are swallowed so a failed shutdown does not block session cleanup.
     */
    private void stopTunnel() {
        try { backend.setState(TUNNEL, Tunnel.State.DOWN, null); }
        catch (Exception ignored) { }
        activeMode = null;
    }

    /**
     * Reads the invite code from the cached account, so it needs a signed-in account.
     */
    private void share() {
        String text = "注册连接服务时填写我的邀请码 " + account.optString("invite_code")
            + "。新账号可以免费试用 2 小时。";
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), "分享邀请码"));
    }

    private void logout() {
        work(() -> {
            backend.setState(TUNNEL, Tunnel.State.DOWN, null);
            activeMode = null;
            // A failed logout request does not prevent the local session from being removed.
            try { MemberApi.post("logout", new JSONObject(), token); } catch (Exception ignored) { }
            secrets.remove("session");
            return true;
        }, value -> { token = null; account = null; showHome(); }, "正在退出…");
    }

    /**
     * Called each second by clock and after every task. It derives the remaining time and
     * entitlement, updates the status views and button states, and starts a disconnect when
     * entitlement has ended.
     */
    private void refreshDisplay() {
        if (account == null) return;
        long expires = account.optLong("expires");
        // Rounds up to whole seconds on the server's clock and never goes below 0. For example,
        // 3725400 ms left gives (3725400 + 999) / 1000 = 3726 s, shown as 1 hour 2 minutes.
        long seconds = Math.max(0, (expires * 1000L - System.currentTimeMillis()
            - timeOffset + 999L) / 1000L);
        // A plan counts only while it is active and has time left; an available trial also grants
        // entitlement.
        boolean paid = account.optBoolean("active") && seconds > 0;
        boolean entitled = account.optBoolean("trial_available") || paid;
        String summary;
        if (account.optBoolean("trial_available")) summary = "可试用 2 小时，从首次连接开始";
        else if (paid)
            summary = "剩余 " + (seconds / 3600) + " 小时 " + ((seconds / 60) % 60) + " 分钟";
        else summary = "试用或套餐已结束，可以邀请好友或购买。";
        // Data left is shown only for a paid plan with a non-null value, never during a trial.
        if (paid && !account.isNull("remaining_gb") && !account.optBoolean("trial_available"))
            summary += " · " + account.optDouble("remaining_gb") + " GB";
        if (term != null) term.setText(summary);
        // Read from the backend on every tick, since TUNNEL ignores state-change callbacks.
        boolean active = backend.getState(TUNNEL) == Tunnel.State.UP;
        if (nodeOptions != null) {
            // The line can't be changed while connected or busy.
            singaporeOption.setEnabled(!active && !busy);
            hongKongOption.setEnabled(!active && !busy);
        }
        if (connectionStatus != null)
            connectionStatus.setText(active
                ? (activeMode == Mode.TELEGRAM ? "Telegram 连接已开启" : "全局连接已开启")
                : "尚未连接");
        if (latencyStatus != null) {
            latencyStatus.setVisibility(active ? View.VISIBLE : View.GONE);
            latencyStatus.setText(nodeLatency == null ? "到节点延迟 · 未测得"
                : "到节点延迟 · " + nodeLatency + " ms");
        }
        // Disconnect once the trial or plan has ended.
        if (active && !entitled && !busy)
            work(() -> { backend.setState(TUNNEL, Tunnel.State.DOWN, null); activeMode = null;
                return true; }, value -> message.setText("试用或套餐已结束，连接已断开。"), null);
        // Connecting needs no running task, an entitlement, no active tunnel and at least one
        // usable line.
        boolean ready = !busy && entitled && !active && !effectiveNode().isEmpty();
        if (telegram != null) telegram.setEnabled(ready);
        if (full != null) full.setEnabled(ready);
        if (nodeOptions != null && effectiveNode().isEmpty() && !busy && !active)
            message.setText("当前没有可用线路。");
        if (disconnect != null) {
            disconnect.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active)
                disconnect.setText(activeMode == Mode.TELEGRAM ? "断开 Telegram 连接" : "断开全局连接");
        }
    }

    /**
     * Checks the app requirement, then either asks for VPN consent or connects directly when
     * consent was already given.
     */
    private void authorize(Mode mode) {
        // No silent fallback: without the Telegram app, the user must make a new choice.
        if (mode == Mode.TELEGRAM && telegramPackages().isEmpty()) {
            message.setText("未找到 Telegram 官方 App。安装后再试，或选择全局连接。");
            return;
        }
        pendingMode = mode;
        // Returns an Intent when the user still has to grant VPN permission, or null when it is
        // already granted.
        Intent permission = VpnService.prepare(this);
        if (permission != null) startActivityForResult(permission, AUTHORIZE);
        else connect(mode);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A denied consent leaves pendingMode set but connects nothing.
        if (request == AUTHORIZE && result == RESULT_OK && pendingMode != null)
            connect(pendingMode);
    }

    /**
     * Returns whichever of the two package names is installed, possibly both or none; connect uses
     * them as the only apps routed through the tunnel.
     */
    private List<String> telegramPackages() {
        List<String> packages = new ArrayList<>();
        for (String name : List.of("org.telegram.messenger", "org.telegram.messenger.web")) {
            try { getPackageManager().getPackageInfo(name, 0); packages.add(name); }
            catch (PackageManager.NameNotFoundException ignored) { }
        }
        return packages;
    }

    /**
     * Does nothing while signed out. Otherwise it registers the device key with the server, builds
     * a WireGuard config from the reply, brings the tunnel up and reports whether a handshake was
     * seen.
     */
    private void connect(Mode mode) {
        if (account == null) return;
        List<String> packages = mode == Mode.TELEGRAM ? telegramPackages() : Collections.emptyList();
        String username = account.optString("username");
        // null means home data never arrived, so the request omits the node and the server
        // chooses.
        String connectionNode = nodeSettingsLoaded ? effectiveNode() : null;
        // No line is available once settings have loaded.
        if (connectionNode != null && connectionNode.isEmpty()) return;
        work(() -> {
            // One private key per username, created on the first connect and reused afterwards so
            // the server sees the same public key.
            String saved = secrets.get("key_" + username);
            KeyPair keys = saved == null ? new KeyPair() : new KeyPair(Key.fromBase64(saved));
            String privateKey = keys.getPrivateKey().toBase64();
            if (saved == null) secrets.put("key_" + username, privateKey);
            JSONObject request = new JSONObject()
                .put("public_key", keys.getPublicKey().toBase64())
                .put("device_id", secrets.deviceId())
                .put("node_controls", true);
            if (connectionNode != null) request.put("node", connectionNode);
            JSONObject response = MemberApi.post("connect", request, token);
            String serverKey = response.getString("server_public_key");
            String endpoint = response.getString("endpoint");
            // Measured before the tunnel comes up, so the ping goes straight to the endpoint.
            String latencyText = measureNodeLatency(endpoint);
            // In Telegram mode, IncludedApplications limits the tunnel to the found apps; in full
            // mode no list is written, so all apps' IPv4 traffic is routed.
            String config = "[Interface]\nPrivateKey = " + privateKey + "\n"
                + "Address = " + response.getString("address") + "\nDNS = 1.1.1.1\n"
                + (packages.isEmpty() ? "" : "IncludedApplications = " + String.join(", ", packages) + "\n")
                + "\n[Peer]\nPublicKey = " + serverKey + "\nEndpoint = " + endpoint
                + "\nAllowedIPs = 0.0.0.0/0\nPersistentKeepalive = 15\n";
            backend.setState(TUNNEL, Tunnel.State.UP, Config.parse(
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))));
            activeMode = mode;
            nodeLatency = latencyText;
            // In full mode, send one request through the tunnel before checking the handshake.
            if (mode == Mode.FULL) {
                // Timeouts and failures are ignored; the request only has to put traffic on the
                // tunnel. A tunnel.probe system property overrides the target.
                try {
                    URLConnection probe = new URL(
                        System.getProperty("tunnel.probe", "https://1.1.1.1/cdn-cgi/trace")).openConnection();
                    probe.setConnectTimeout(4500);
                    probe.setReadTimeout(4500);
                    try (InputStream ignored = probe.getInputStream()) { }
                } catch (Exception ignored) {
                }
            }
            Statistics.PeerStats traffic = backend.getStatistics(TUNNEL)
                .peer(Key.fromBase64(serverKey));
            // A handshake time above 0 means the peer answered; in Telegram mode there may be no
            // traffic yet, so that message asks the user to test.
            boolean confirmed = traffic != null && traffic.latestHandshakeEpochMillis() > 0;
            response.put("connection_message", confirmed
                ? (mode == Mode.TELEGRAM ? "Telegram 隧道已连通。" : "全局隧道已连通。")
                    : (mode == Mode.TELEGRAM ? "Telegram 隧道已开启，请打开 Telegram 测试。"
                        : "全局隧道已开启，等待握手。"));
            // The caller redraws the screen through showMember before setting the message, because
            // the redraw replaces the message view.
            return response;
        }, response -> { showMember(response); message.setText(response.optString("connection_message")); }, "正在开通并连接…");
    }

    // Pings the endpoint's IPv4 host once; returns the round-trip time in ms, or null.
    private String measureNodeLatency(String endpoint) {
        // The scheme prefix lets Uri split host from port; an endpoint of the form host:51820
        // yields the host alone.
        String host = Uri.parse("udp://" + endpoint).getHost();
        // Only four dot-separated number groups pass, so hostnames and IPv6 endpoints give null
        // without running ping.
        if (host == null || !host.matches("[0-9]+(?:\\.[0-9]+){3}")) return null;
        Process process = null;
        try {
            // One packet with numeric output and a one-second reply wait; stderr is merged into
            // the output that is read.
            process = new ProcessBuilder("/system/bin/ping", "-n", "-c", "1", "-W", "1", host)
                .redirectErrorStream(true).start();
            // A ping still running after 2 s, or one that exited non-zero, counts as no
            // measurement.
            if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() != 0) return null;
            try (BufferedReader output = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
                // A line containing "time=23.4 ms" yields "23.4"; the first match wins.
                Pattern pattern = Pattern.compile("time=([0-9]+(?:\\.[0-9]+)?) ms");
                String line;
                while ((line = output.readLine()) != null) {
                    Matcher match = pattern.matcher(line);
                    if (match.find()) return match.group(1);
                }
            }
        } catch (IOException ignored) {
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the worker thread after giving up.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, so a hung ping never outlives this call.
            if (process != null) process.destroy();
        }
        return null;
    }

    /**
     * Runs task on WORKER and passes its result to done on the main thread. Errors show the
     * server's message or a generic network message, and label, when given, is shown while the
     * task runs.
     */
    private <T> void work(Task<T> task, Consumer<T> done, String label) {
        // A call made while another task runs is dropped silently, not queued.
        if (busy) return;
        busy = true;
        for (Button button : buttons) button.setEnabled(false);
        if (label != null) message.setText(label);
        WORKER.execute(() -> {
            T value = null;
            Exception error = null;
            // A 401 while signed in stops the tunnel already on the worker; the session itself is
            // cleared on the UI thread.
            try { value = task.run(); } catch (Exception exception) {
                error = exception;
                if (exception instanceof MemberApi.RequestError requestError
                    && requestError.status == 401 && token != null) stopTunnel();
            }
            Exception finalError = error;
            T finalValue = value;
            runOnUiThread(() -> {
                busy = false;
                // busy is cleared first, so a closing activity does not leave it stuck; button
                // states and callbacks are skipped then.
                if (isFinishing() || isDestroyed()) return;
                for (Button button : buttons) button.setEnabled(true);
                if (finalError == null) done.accept(finalValue);
                else {
                    if (finalError instanceof MemberApi.RequestError requestError) {
                        // Clearing the session and showing login replaces message, so the error
                        // text below lands on the login screen.
                        if (requestError.status == 401 && token != null) {
                            secrets.remove("session"); token = null; account = null; showAuth(false);
                        }
                        message.setText(requestError.getMessage());
                    } else message.setText("操作未完成，请检查网络后重试。");
                }
                // Runs after both success and failure, so button states and status always reflect
                // the finished task.
                refreshDisplay();
            });
        });
    }

    /**
     * The single tunnel handle passed to every backend call; its name identifies the tunnel to
     * GoBackend.
     */
    private static final Tunnel TUNNEL = new Tunnel() {
        @Override public String getName() { return "sg-mobile"; }
        // State changes are ignored here; refreshDisplay polls backend.getState instead.
        @Override public void onStateChange(State state) { }
    };
}
