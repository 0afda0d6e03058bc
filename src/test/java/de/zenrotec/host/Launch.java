package de.zenrotec.host;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one of the two programs the way the system does and shows what is on the screen.
 *   mvn -q test -Dtest=Launch -Dapp=tv -Dseconds=60
 *   mvn -q test -Dtest=Launch -Dapp=phone
 * It prints the texts of each window and saves it as target/launch-APP-N.png; while it runs,
 * every window whose texts change (e.g. an overlay of the TV) is printed and saved again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() {
        // Any value other than phone, or none at all, starts the TV program.
        String app = "phone".equals(System.getProperty("app")) ? "phone" : "tv";
        // A missing or non-numeric value gives 0, and the windows are then read only once.
        long seconds = System.getProperty("seconds", "").matches("\\d+") ? Long.parseLong(System.getProperty("seconds")) : 0;
        // Set before the Host and the launch, so that the TV's resources are chosen.
        if ("tv".equals(app))
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");

        Host host = new Host();
        host.launch("tv".equals(app) ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        host.run(500);

        Map<View, String> shown = new HashMap<>();
        int count = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        // do-while: the windows are read at least once, even with 0 seconds.
        do {
            for (View window : Host.windows()) {
                String texts = Host.texts(window);
                // A window is printed again only when its texts change. Windows 1 px wide or less
                // are skipped.
                if (!texts.equals(shown.get(window)) && window.getWidth() > 1) {
                    shown.put(window, texts);
                    // count grows only when a file is saved, so the file numbers have no gaps.
                    File file = new File("target/launch-" + app + "-" + count++ + ".png");
                    Host.save(window, file);
                    System.out.println("== " + window.getClass().getSimpleName() + " -> " + file + "\n" + texts);
                }
            }
            host.run(200);
        } while (System.currentTimeMillis() < end);
    }
}
