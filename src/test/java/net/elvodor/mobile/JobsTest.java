/*
 * Each test drives MobileActivity through AppHarness the way a user would, by the texts on screen,
 * against a MemberService on loopback whose home data starts as HOME. Results are checked in three
 * places: the screen, the service's request log and accounts, and the tunnel config the GoBackend
 * holds. otherDevice plays the same person's second phone by calling MemberApi.post directly, and
 * every call to it comes after the app has been launched. @Before builds a fresh harness for each
 * test, and @After ends the activity and stops the server.
 */
package net.elvodor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.RadioButton;
import android.webkit.WebView;

import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** One test a job of shared/JOBS.md, through MobileActivity against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * HOME holds one promotion object and one plain string in promotions, opens both lines and
     * picks sg. Tests derive variants with String.replace on exact substrings such as "周末特惠" and
     * "\"hong_kong\": true". If the spacing or wording changes, those replaces silently match
     * nothing.
     */
    static final String HOME = "{\"promotions\": [{\"title\": \"周末特惠\", \"summary\": \"套餐八折\","
        + " \"url\": \"https://member-portal.example/sale\"}, \"不是对象\"],"
        + " \"singapore\": true, \"hong_kong\": true, \"default_node\": \"sg\"}";

    AppHarness app;

    @Before public void start() throws Exception {
        app = AppHarness.withHome(HOME);
    }

    @After public void stop() {
        app.close();
    }

    /** The member service as another device of the same person sees it. */
    static JSONObject otherDevice(String path, JSONObject body, String token) throws Exception {
        // put changes the caller's body and returns it. The device id "phone-2" differs from the
        // app's random UUID, so the service's login treats this as another device: without
        // takeover it refuses with 423.
        return MemberApi.post(path, body.put("device_id", "phone-2"), token);
    }

    static JSONObject account(String username) throws Exception {
        // The password matches the one launchSignedIn and register use, so the app and the second
        // device sign in to the same account.
        return new JSONObject().put("username", username).put("password", "secret");
    }

    @Test public void homeData() throws Exception {
        // The order of the promotions is reversed from HOME, so the string entry comes first.
        // Singapore is closed and the default is hk, so the Singapore choice must be hidden and
        // Hong Kong checked.
        app.setHome("{\"promotions\": [\"不是对象\", {\"title\": \"周末特惠\", \"summary\": \"套餐八折\","
            + " \"url\": \"https://member-portal.example/sale\"}], \"singapore\": false,"
            + " \"hong_kong\": true, \"default_node\": \"hk\"}");
        app.launch();
        app.awaitText("周末特惠");
        // The button opens the promotion's url through an ACTION_VIEW intent, which the
        // Robolectric shadow records instead of starting.
        app.click("打开");
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://member-portal.example/sale", opened.getDataString());
        app.register("ann", "secret", "");
        assertNull(app.find("新加坡"));
        assertTrue(((RadioButton) app.find("香港")).isChecked());
        app.setHome(HOME.replace("周末特惠", "节日特惠"));
        // Restarting the activity is expected to fetch home data again. With HOME back in place,
        // the default becomes sg and the Singapore choice reappears checked.
        app.controller.pause().stop().restart().resume();
        app.awaitText("节日特惠");
        assertTrue(((RadioButton) app.find("新加坡")).isChecked());
    }

    @Test public void updateOffer() throws Exception {
        // The update is offered here because version_code 2 is over https. RulesTest shows that
        // code 1, or an http url, gets no offer.
        app.setHome("{\"update\": {\"version_code\": 2, \"version_name\": \"1.1\", \"notes\": \"修复问题\","
            + " \"url\": \"https://member-portal.example/app.apk\"}}");
        app.launch();
        app.await("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://member-portal.example/app.apk",
            shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test public void register() throws Exception {
        app.launch();
        // The service generates invite codes from lowercase letters and digits and compares them
        // with equals. Typing the code upper-cased therefore only works if the app turns it back
        // to lowercase before sending it.
        JSONObject inviter = otherDevice("register", account("ann"), null);
        app.register("bob", "secret", inviter.getString("invite_code").toUpperCase());
        app.awaitText("可试用 2 小时，从首次连接开始");
        String session = new DeviceSecrets(app.activity).get("session");
        assertEquals("bob", MemberApi.post("status", new JSONObject(), session).getString("username"));
        // The inviter's invited count goes up at register time. The reward hour comes only with
        // the new member's first connect, so invited is 1 while nothing has connected yet.
        assertEquals(1, MemberApi.post("status", new JSONObject(), inviter.getString("token")).getInt("invited"));
    }

    @Test public void logInAndTakeOver() throws Exception {
        app.launch();
        String other = otherDevice("register", account("ann"), null).getString("token");
        // The first 登录 opens the sign-in form and later clicks submit it.
        app.click("登录");
        app.type("用户名", "ann");
        app.type("密码", "wrong");
        app.click("登录");
        // The service's 401 text is shown to the user as it came in.
        app.awaitText("用户名或密码错误。");
        app.type("密码", "secret");
        app.click("登录");
        // ann's live session belongs to phone-2, so the service answers 423 and the app asks
        // whether to take over.
        app.await("takeover question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号已在另一台设备登录", shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.awaitText("选择线路");
        try {
            MemberApi.post("status", new JSONObject(), other);
            fail("the other device's session goes on");
        } catch (MemberApi.RequestError ended) {
            // A takeover sign-in drops the old token from the service's sessions, so the second
            // device's status call gets 401.
            assertEquals(401, ended.status);
        }
    }

    @Test public void sessionRestore() throws Exception {
        app.launchSignedIn();
        app.controller.pause().stop().destroy();
        app.launch();
        app.awaitText("选择线路");
        // After a relaunch, the stored session token is expected to be checked with api/status
        // instead of signing in again. The sum of register and login requests therefore stays at
        // 1.
        assertEquals("api/status", app.service.requests().get(app.service.requests().size() - 1));
        assertEquals(1, app.count("api/register") + app.count("api/login"));
        // Taking over from phone-2 invalidates the app's stored token. On the next launch the app
        // must show the sign-in screen and delete the session.
        otherDevice("login", account("ann").put("takeover", true), null);
        app.controller.pause().stop().destroy();
        app.launch();
        app.awaitText("登录账号");
        assertNull(new DeviceSecrets(app.activity).get("session"));
    }

    @Test public void lineChoice() throws Exception {
        app.launchSignedIn();
        app.click("香港");
        // The chosen line is kept in the activity's own preferences under connection_node.
        assertEquals("hk", app.activity.getPreferences(Activity.MODE_PRIVATE).getString("connection_node", null));
        app.connectFull();
        // The service gives hk the endpoint port 51821 and sg 51820, so the port proves the Hong
        // Kong line was used.
        assertEquals("127.0.0.1:51821", app.tunnel().getPeers().get(0).getEndpoint().get().toString());
        app.click("断开全局连接");
        app.awaitText("已断开。");
        app.setHome(HOME.replace("\"hong_kong\": true", "\"hong_kong\": false"));
        app.controller.pause().stop().restart().resume();
        app.await("Hong Kong closed", () -> app.find("香港") == null);
        assertTrue(((RadioButton) app.find("新加坡")).isChecked());
    }

    @Test public void connectTelegramOnly() throws Exception {
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        app.launch();
        // The package is installed after launch but before sign-in, so the app sees Telegram when
        // the button is pressed.
        shadowOf(app.activity.getPackageManager()).installPackage(telegram);
        app.register("ann", "secret", "");
        String key = null;
        // Two rounds prove that reconnecting reuses the private key stored as key_ann rather than
        // making a new one. The consent intent is answered with RESULT_OK each time, because no
        // prepare result was preset here.
        for (int round = 0; round < 2; round += 1) {
            app.click("连接 Telegram");
            Intent consent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
            shadowOf(app.activity).receiveResult(consent, Activity.RESULT_OK, null);
            app.awaitText("Telegram 连接已开启");
            Config config = app.tunnel();
            assertEquals(Set.of("org.telegram.messenger"), config.getInterface().getIncludedApplications());
            if (key == null) key = new DeviceSecrets(app.activity).get("key_ann");
            assertEquals(key, config.getInterface().getKeyPair().getPrivateKey().toBase64());
            app.click("断开 Telegram 连接");
            app.awaitText("已断开。");
        }
    }

    @Test public void connectFullTunnel() throws Exception {
        app.launchSignedIn();
        app.connectFull();
        // An empty included-applications set means the tunnel carries every app.
        assertTrue(app.tunnel().getInterface().getIncludedApplications().isEmpty());
        // The harness pointed tunnel.probe at base + "trace". The service logs every path before
        // answering, even one it rejects with 404, so the count shows that exactly one probe was
        // sent.
        assertEquals(1, app.count("trace"));
    }

    @Test public void disconnect() throws Exception {
        app.launchSignedIn();
        app.connectFull();
        app.click("断开全局连接");
        app.awaitText("已断开。");
        assertNull(app.tunnel());
        assertTrue(app.find("开启全局连接").isEnabled());
    }

    @Test public void remainingTimeAndExpiry() throws Exception {
        app.launchSignedIn();
        app.awaitText("可试用 2 小时，从首次连接开始");
        app.connectFull();
        // Two hours, or a second less where the server's clock turned between its two readings.
        app.await("trial time", () -> app.find("剩余 2 小时 0 分钟") != null || app.find("剩余 1 小时 59 分钟") != null);
        // grantPlan replaces the expiry rather than adding to it, dropping the trial. The plan
        // then ends three seconds from now with 10.5 GB.
        app.service.grantPlan("ann", System.currentTimeMillis() / 1000 + 3, 10.5);
        // Each round moves the app clock one second, so the three-second plan shows 0 hours 0
        // minutes and then expires within a few rounds.
        app.tickUntil("plan", () -> app.find("剩余 0 小时 0 分钟 · 10.5 GB") != null);
        app.tickUntil("expiry", () -> app.find("试用或套餐已结束，连接已断开。") != null);
        assertNull(app.tunnel());
        // Once the trial or plan has ended, full connect stays disabled.
        assertFalse(app.find("开启全局连接").isEnabled());
    }

    @Test public void heartbeat() throws Exception {
        app.launchSignedIn();
        app.connectFull();
        // The request count is taken after connecting, so any later status request comes from the
        // app's periodic check rather than from sign-in.
        long asked = app.count("api/status");
        app.tickUntil("heartbeat", () -> app.count("api/status") > asked);
        otherDevice("login", account("ann").put("takeover", true), null);
        // After the takeover, the next periodic status call gets 401. The app is then expected to
        // sign out, bring the tunnel down and delete the stored session.
        app.tickUntil("sign-out", () -> app.find("此账号已退出，请重新登录。") != null);
        assertNull(app.tunnel());
        assertNull(new DeviceSecrets(app.activity).get("session"));
    }

    @Test public void webLinks() throws Exception {
        app.launch();
        app.click("网页导航");
        // Each pair is a button text and the exact URL its ACTION_VIEW intent must carry.
        String[][] links = {{"打开 Telegram", "https://telegram.org/"}, {"打开 ChatGPT", "https://chatgpt.com/"},
            {"打开 YouTube", "https://www.youtube.com/"}, {"打开 TikTok", "https://www.tiktok.com/"}};
        for (String[] link : links) {
            app.click(link[0]);
            Intent opened = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test public void mineAndRefresh() throws Exception {
        app.launch();
        // Before sign-in, the 我的 tab leads to the sign-in prompt.
        app.click("我的");
        app.awaitText("登录账号");
        app.register("ann", "secret", "");
        app.click("我的");
        app.awaitText("ann");
        app.awaitText("可试用 2 小时，从首次连接开始");
        long asked = app.count("api/status");
        app.click("刷新账户状态");
        // The refresh button is expected to be disabled while its status request runs, so the wait
        // needs both a new request and the button enabled again.
        app.await("refresh", () -> app.count("api/status") > asked && app.find("刷新账户状态").isEnabled());
        app.awaitText("ann");
    }

    @Test public void plansAndPurchase() throws Exception {
        app.launch();
        app.click("查看套餐");
        // Signed out, checkout opens the plain plan page.
        assertEquals("https://member-portal.example/#plan", checkoutUrl());
        app.register("ann", "secret", "");
        app.click("查看与购买套餐");
        app.await("checkout", () -> ShadowDialog.getLatestDialog().isShowing());
        // Signed in, api/purchase returns a ticket, and the page URL carries it.
        assertTrue(checkoutUrl().startsWith("https://member-portal.example/account/continue?ticket="));
    }

    /** The page that the checkout dialog loads; 返回 App then closes it. */
    String checkoutUrl() throws InterruptedException {
        // The page is read from the most recent dialog, so this must run right after the checkout
        // opens. The first Button in the dialog's view tree closes it.
        Dialog checkout = ShadowDialog.getLatestDialog();
        WebView web = AppHarness.checkoutPage(checkout);
        app.await("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        AppHarness.views(checkout.getWindow().getDecorView()).stream()
            .filter(view -> view instanceof android.widget.Button).findFirst().get().performClick();
        assertFalse(checkout.isShowing());
        return url;
    }

    @Test public void invites() throws Exception {
        app.launchSignedIn();
        // The invite code is read from the service directly, using the app's own session token.
        String code = MemberApi.post("status", new JSONObject(),
            new DeviceSecrets(app.activity).get("session")).getString("invite_code");
        app.click("查看邀请码");
        app.awaitText(code);
        app.click("复制邀请码");
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        app.click("分享邀请");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        String friend = otherDevice("register", account("bob").put("invite_code", code), null).getString("token");
        // bob registers with ann's code and makes a first connect with a fresh key. That first
        // connect is what adds one hour to ann's expiry and sets her reward hours to 1.
        otherDevice("connect", new JSONObject().put("public_key", new KeyPair().getPublicKey().toBase64()), friend);
        app.click("刷新邀请数据");
        app.awaitText("已邀请 1 人 · 已获 1 小时");
    }

    @Test public void logOut() throws Exception {
        app.launchSignedIn();
        app.connectFull();
        app.click("我的");
        app.click("退出登录");
        app.awaitText("开始使用");
        assertNull(app.tunnel());
        // Logging out must tell the service once, bring the tunnel down and delete the local
        // session.
        assertEquals(1, app.count("api/logout"));
        assertNull(new DeviceSecrets(app.activity).get("session"));
    }
}
