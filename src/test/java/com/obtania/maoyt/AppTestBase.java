package com.obtania.maoyt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtania.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in backend for each test and drives screens as a user does. */
public abstract class AppTestBase {

    protected BackendServer backend;

    @Before
    public void startServers() throws Exception {
        // the port of the base-address setting (util.StringUtil.BASE)
        backend = new BackendServer().start(java.net.URI.create(com.obtania.maoyt.util.StringUtil.BASE).getPort());
    }

    @After
    public void stopServers() throws Exception {
        // the app's singletons outlive a test: stop what this test's screens left running
        com.obtania.maoyt.util.HelperVolley.getInstance().getRequestQueue().cancelAll(r -> true);
        com.obtania.maoyt.util.HelperVolley.getInstance().getRequestQueue().stop();
        com.brivazo.tt.imservice.manager.IMLoginManager.instance().logOut();
        java.lang.reflect.Field logout = com.obtania.maoyt.util.LogoutUtil.class.getDeclaredField("instance");
        logout.setAccessible(true);
        logout.set(null, null);
        for (String click : new String[] {"lastClickTime", "lastDoubleClickTime"}) {  // the click guards' clocks
            java.lang.reflect.Field f = com.obtania.maoyt.util.Utils.class.getDeclaredField(click);
            f.setAccessible(true);
            f.setLong(null, 0);
        }
        // screens of this test stay registered on the event bus: the next test gets a bus of its own
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // FileProvider keeps the roots it found for an authority: they lie in this test's storage
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        if (backend != null) backend.stop();
    }

    /**
     * Lets the app bind its IM service as a device would (Robolectric binds no service by itself)
     * and returns the stand-in chat server that goes with this test's backend.
     */
    protected com.obtania.stub.chat.ChatServer startIm() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.brivazo.tt.imservice.service.IMService.class),
                Robolectric.setupService(com.brivazo.tt.imservice.service.IMService.class).onBind(null));
        return com.obtania.stub.backend.ChatActions.chatServer(backend);
    }

    /** Sets the app's process importance, which tells the app whether it is in front (foreground) or left. */
    protected static void appIs(Activity a, int importance) {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                a.getPackageName(), android.os.Process.myPid(), null);
        process.importance = importance;
        shadowOf(a.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.Collections.singletonList(process));
    }

    /** Gives the device its notification sound, which a chat notice plays. */
    protected static void notificationSound(Activity a) {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(a,
                android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The HTML page the server gives for this address; fails on anything but a 200 HTML answer. */
    protected static String htmlPage(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        org.junit.Assert.assertEquals(200, c.getResponseCode());
        org.junit.Assert.assertTrue(c.getContentType().startsWith("text/html"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Whether text of this colour reads on the view's background: a contrast ratio of 4.5 or more (WCAG AA). */
    protected static boolean readable(int text, View on) {
        android.graphics.drawable.Drawable d = on.getBackground();
        if (d instanceof android.graphics.drawable.ColorDrawable) {
            return readable(text, ((android.graphics.drawable.ColorDrawable) d).getColor());
        } else if (d instanceof android.graphics.drawable.GradientDrawable) {
            return readable(text, ((android.graphics.drawable.GradientDrawable) d).getColor().getDefaultColor());
        }
        try (java.io.InputStream in = on.getResources().openRawResource(shadowOf(d).getCreatedFromResId())) {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(in);  // a picture: the colour at its centre
            return readable(text, image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static boolean readable(int text, int background) {
        double a = luminance(text), b = luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05) >= 4.5;
    }

    private static double luminance(int colour) {
        double l = 0;
        int[] shift = {16, 8, 0};
        double[] weight = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = ((colour >> shift[i]) & 0xff) / 255.0;
            l += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** The names of the chats a chat list holds, top to bottom. */
    protected static List<String> names(android.widget.ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            if (o instanceof com.brivazo.tt.imservice.entity.RecentInfo) {
                out.add(((com.brivazo.tt.imservice.entity.RecentInfo) o).getNickname());
            }
        }
        return out;
    }

    /** The chat notices (titled 贸易通) among the app's notifications. */
    protected static List<android.app.Notification> chatNotifications(android.app.NotificationManager nm) {
        List<android.app.Notification> out = new ArrayList<>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if ("贸易通".contentEquals(shadowOf(n).getContentTitle())) out.add(n);
        }
        return out;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 10 s have passed. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Launches the manifest's launcher activity. */
    protected static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    protected static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
            return ac.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the activity the given one (or the application) starts, and starts it as the system would. */
    protected static Activity next(Activity from) {
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = startedActivity(from)) != null);
        if (got[0] == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        return start(got[0]);
    }

    /** The next activity intent of this app that the activity or the application started, or null. */
    protected static Intent startedActivity(Activity from) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null
                || (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null) {
                ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
                if (r == null || !r.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    continue;
                }
                i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
            return i;
        }
        return null;
    }

    /** Starts the app and returns the screen the launcher goes to (login when nothing is cached). */
    protected static Activity startApp() {
        return next(launch());
    }

    /** Types the account and password into the login screen and presses the login button. */
    protected static void typeLogin(Activity login, String account, String password) {
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(account);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
    }

    /** Starts the app, logs in with the seeded account and returns the main screen. */
    protected static MainActivity loginToMain() {
        Activity login = startApp();
        typeLogin(login, "demo", "demo123");
        return (MainActivity) next(login);
    }

    /** The newest dialog, passing over loading dialogs that screens in the back put up meanwhile. */
    protected static android.app.Dialog latestDialog() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        android.app.Dialog hidden = null;
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog d = shown.get(i);
            if (d.findViewById(R.id.dialog_view) != null) continue;
            if (d.isShowing()) return d;
            if (hidden == null) hidden = d;
        }
        return hidden != null ? hidden : org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps a view as a user does: only a shown one. */
    protected static void tap(View v) {
        org.junit.Assert.assertTrue(v.getClass().getSimpleName() + " not shown", v.isShown());
        v.performClick();
    }

    /** The text of the screen's text view with this id. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts a user sees on the screen. */
    protected static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file (needs GraphicsMode NATIVE). */
    protected static void screenshot(Activity a, String file) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
