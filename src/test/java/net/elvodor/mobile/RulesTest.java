/*
 * Each test checks one rule or error path that the flows in JobsTest rely on. There is no @Before,
 * because each test builds its own harness with the home data it needs, and @After closes
 * whichever harness was built. Outcomes are read from the screen, from the service's request log,
 * from the stored session and from the tunnel the backend holds.
 */
package net.elvodor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths that the jobs rest on, each once. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    AppHarness app;

    @After public void stop() {
        app.close();
    }

    @Test public void registerShowsTheServiceRefusal() throws Exception {
        app = AppHarness.withHome(JobsTest.HOME);
        app.launch();
        // ann is registered from the second device first, so the app's own sign-up with the same
        // name gets the service's 409.
        JobsTest.otherDevice("register", JobsTest.account("ann"), null);
        app.click("注册新账号");
        app.type("用户名", "ann");
        app.type("密码", "secret");
        app.click("注册");
        app.awaitText("用户名已被使用。");
        // A refused sign-up must leave no session behind.
        assertNull(new DeviceSecrets(app.activity).get("session"));
    }

    @Test public void telegramModeNeedsTheTelegramApp() throws Exception {
        app = AppHarness.withHome(JobsTest.HOME);
        app.launchSignedIn();
        app.click("连接 Telegram");
        // No Telegram package is installed here, so the app must refuse locally. The connect count
        // of 0 shows that nothing was sent to the service.
        app.awaitText("未找到 Telegram 官方 App。安装后再试，或选择全局连接。");
        assertEquals(0, app.count("api/connect"));
    }

    @Test public void noOpenLineDisablesConnecting() throws Exception {
        // With both lines closed and an empty default, the app shows no line and disables both
        // connect buttons.
        app = AppHarness.withHome("{\"singapore\": false, \"hong_kong\": false, \"default_node\": \"\"}");
        app.launchSignedIn();
        app.awaitText("当前没有可用线路。");
        assertFalse(app.find("开启全局连接").isEnabled());
        assertFalse(app.find("连接 Telegram").isEnabled());
    }

    @Test public void failedHomeRequestKeepsTheDefaults() throws Exception {
        // The service fails to parse this home file and answers 500, so the app must keep its
        // built-in defaults: Singapore shown and checked, Hong Kong hidden.
        app = AppHarness.withHome("不是 JSON");
        app.launchSignedIn();
        // settle waits until the WORKER and HOMEPAGE executors have drained, so the failed home
        // request has been handled before the checks run.
        app.settle();
        assertTrue(((RadioButton) app.find("新加坡")).isChecked());
        assertNull(app.find("香港"));
    }

    @Test public void updateIsOfferedOnlyWhenNewerOverHttps() throws Exception {
        // The placeholders are the promotion title, version_code and url. Each title marks when
        // that home load has reached the screen.
        String update = "{\"promotions\": [{\"title\": \"%s\"}], \"update\": {\"version_code\": %d,"
            + " \"version_name\": \"1.1\", \"url\": \"%s\"}}";
        // The first home has version 1 over https, and the second has version 2 over a plain http
        // url. Neither may produce an update dialog.
        app = AppHarness.withHome(String.format(update, "同版", 1, "https://member-portal.example/app.apk"));
        app.launch();
        app.awaitText("同版");
        app.setHome(String.format(update, "明文", 2, "http://member-portal.example/app.apk"));
        app.controller.pause().stop().restart().resume();
        app.awaitText("明文");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void checkoutLoadsOnlyTheMemberPortal() throws Exception {
        app = AppHarness.withHome(JobsTest.HOME);
        app.launch();
        app.click("查看套餐");
        Dialog checkout = ShadowDialog.getLatestDialog();
        WebView web = AppHarness.checkoutPage(checkout);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the checkout WebView load the member portal itself. true means the app took
        // the link, and here it opens the other host in an outside ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, click("https://member-portal.example/plans")));
        assertTrue(client.shouldOverrideUrlLoading(web, click("https://elsewhere.example/")));
        assertEquals("https://elsewhere.example/", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    /** A main-frame link that the user tapped. */
    static WebResourceRequest click(String url) {
        // The request is marked as a main-frame GET with a user gesture and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void heartbeatFailureKeepsTheTunnel() throws Exception {
        app = AppHarness.withHome(JobsTest.HOME);
        app.launchSignedIn();
        app.connectFull();
        // The server is stopped after connecting, so later status requests fail to reach it.
        app.service.stop();
        // Thirteen seconds of app time pass with the server down. settle then waits for the
        // executors to finish what those ticks queued. A failed request, unlike a 401, must keep
        // the tunnel, the session and the connected label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        app.settle();
        assertNotNull(app.tunnel());
        assertNotNull(new DeviceSecrets(app.activity).get("session"));
        assertNotNull(app.find("全局连接已开启"));
    }
}
