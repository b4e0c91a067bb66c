package net.elvodor.mobile;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts MobileActivity, the member-service stand-in from stubs/ serves it
 * on loopback with stubs/home.json, and the texts of the home screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        AppHarness app = new AppHarness(Paths.get("stubs/home.json"));
        try {
            app.launch();
            app.await("home data", () -> app.service.requests().contains("api/home") && app.find("推广入口") != null);
            for (String text : app.texts()) System.out.println(text);
        } finally {
            app.close();
        }
    }
}
