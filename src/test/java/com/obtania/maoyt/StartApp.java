package com.obtania.maoyt;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; see README): starts the stand-in servers, launches the launcher activity under
 * Robolectric, prints the visible texts of each screen it reaches and saves a PNG of it in target/. With
 * -Daccount=... -Dpassword=... it logs in as a user would and reports the main screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = next(launch());
        report(screen);
        String account = System.getProperty("account");
        if (account != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.username)).setText(account);
            ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.loginbutton).performClick();
            Activity main = next(screen);
            waitFor(() -> false);
            report(main);
        }
    }

    private static void report(Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        waitFor(() -> false);
        System.out.println("== " + name + " ==");
        for (String t : texts(a)) System.out.println("  " + t);
        String file = "target/start-" + name + ".png";
        screenshot(a, file);
        System.out.println("  (screenshot: " + file + ")");
    }
}
