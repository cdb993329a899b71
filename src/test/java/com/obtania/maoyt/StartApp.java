package com.obtania.maoyt;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test; see README): starts the stand-in servers, launches the launcher activity under
 * Robolectric, prints the visible texts of each screen it reaches and saves a PNG of it in target/. With
 * -Daccount=... -Dpassword=... it logs in as a user would and reports the main screen the same way. The screenshot
 * needs Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = next(launch());
        report(screen);
        String account = System.getProperty("account");
        if (account != null && screen instanceof LoginActivity) {
            typeLogin(screen, account, System.getProperty("password", ""));
            Activity login = screen;
            android.content.Intent[] next = new android.content.Intent[1];
            if (waitFor(() -> (next[0] = startedActivity(login)) != null)) {
                report(start(next[0]));
            } else {
                System.out.println("  login refused: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static void report(Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        waitFor(() -> false);  // let the screen's requests come back
        System.out.println("== " + name + " ==");
        for (String t : texts(a)) System.out.println("  " + t);
        String file = "target/start-" + name + ".png";
        screenshot(a, file);
        System.out.println("  (screenshot: " + file + ")");
    }
}
