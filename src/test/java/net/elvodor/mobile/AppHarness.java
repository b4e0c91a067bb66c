package net.elvodor.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import memberservice.MemberService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the member-service stand-in, points the app's settings at it, and drives MobileActivity
 * the way a user does: by the texts on the screen.
 */
class AppHarness {
    final Path home;
    final MemberService service;
    ActivityController<MobileActivity> controller;
    MobileActivity activity;

    AppHarness(Path home) throws Exception {
        this.home = home;
        service = new MemberService(0, home);
        String base = "http://127.0.0.1:" + service.port() + "/";
        System.setProperty("member.api", base + "api/");
        System.setProperty("tunnel.probe", base + "trace");
        // The app keeps its tunnel backend in a static field; each run starts with a fresh device.
        field("backend").set(null, null);
    }

    /** A harness whose home data is the given JSON text. */
    static AppHarness withHome(String json) throws Exception {
        Path home = Files.createTempFile("home", ".json");
        home.toFile().deleteOnExit();
        AppHarness app = new AppHarness(home);
        app.setHome(json);
        return app;
    }

    void setHome(String json) throws Exception {
        Files.write(home, json.getBytes(StandardCharsets.UTF_8));
    }

    void launch() {
        controller = Robolectric.buildActivity(MobileActivity.class).setup();
        activity = controller.get();
    }

    /** Launches and signs up as ann, so home shows the account. */
    void launchSignedIn() throws InterruptedException {
        launch();
        register("ann", "secret", "");
    }

    void close() {
        if (controller != null) controller.pause().stop().destroy();
        service.stop();
    }

    /** Idles the main looper until the condition holds, for five seconds at most. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 500; round += 1) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("never came: " + what);
    }

    /** As await, while the app's one-second clock runs: each round is a second of app time. */
    void tickUntil(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the app's WORKER and HOMEPAGE threads have run what they hold, then idles. */
    void settle() throws Exception {
        for (String name : new String[] {"WORKER", "HOMEPAGE"})
            ((ExecutorService) field(name).get(null)).submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    long count(String path) {
        return service.requests().stream().filter(path::equals).count();
    }

    void awaitText(String text) throws InterruptedException {
        await(text, () -> find(text) != null);
    }

    void click(String text) throws InterruptedException {
        await(text + " enabled", () -> find(text) != null && find(text).isEnabled());
        find(text).performClick();
        ShadowLooper.idleMainLooper();
    }

    void type(String hint, String value) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof EditText field && hint.contentEquals(field.getHint())) field.setText(value);
    }

    /** Signs up through the screens; home then shows the account. */
    void register(String username, String password, String invite) throws InterruptedException {
        click("注册新账号");
        type("用户名", username);
        type("密码", password);
        type("邀请码（选填）", invite);
        click("注册");
        awaitText("选择线路");
    }

    /** Connects in full mode, with the VPN consent given before. */
    void connectFull() throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        click("开启全局连接");
        awaitText("全局连接已开启");
    }

    /** The shown view whose text is exactly this, or null. */
    TextView find(String text) {
        for (TextView label : shown()) if (text.contentEquals(label.getText())) return label;
        return null;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView label : shown()) if (label.getText().length() > 0) texts.add(label.getText().toString());
        return texts;
    }

    private List<TextView> shown() {
        List<TextView> shown = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView label && label.isShown()) shown.add(label);
        return shown;
    }

    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index += 1)
                views.addAll(views(group.getChildAt(index)));
        return views;
    }

    /** The web view of the checkout dialog. */
    static WebView checkoutPage(Dialog checkout) {
        return (WebView) views(checkout.getWindow().getDecorView()).stream()
            .filter(view -> view instanceof WebView).findFirst().get();
    }

    /** The config that the device holds for the app's tunnel while it is up, else null. */
    Config tunnel() throws Exception {
        GoBackend backend = (GoBackend) field("backend").get(null);
        Tunnel tunnel = (Tunnel) field("TUNNEL").get(null);
        Field running = GoBackend.class.getDeclaredField("running");
        running.setAccessible(true);
        return (Config) ((Map<?, ?>) running.get(backend)).get(tunnel);
    }

    private static Field field(String name) throws Exception {
        Field field = MobileActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
