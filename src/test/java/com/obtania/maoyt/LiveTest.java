/*
 * Robolectric tests that drive the app's live-broadcast screens through their real views. Each
 * test logs in, opens the live list in the discovery panel, taps views found by their visible
 * text, and checks both the screens and the rows in the base class's backend store. Activities
 * started by a screen are picked up with next or startedActivity and built by hand, and their
 * results are passed back with returnResult, because the test has to do that step itself. Some
 * tests change store rows in place, such as the account's cid or a live's status, and expect the
 * app to see the change on its next request.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.livepush.ChooseProductActivity;
import com.bradanex.livepush.CreateLiveActivity;
import com.bradanex.livepush.MaoytPushActivity;
import com.brivazo.tt.ui.adapter.album.AlbumHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Issue 13: the lives list, create, adjust, delete, watch and broadcast, from the discovery panel. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest extends AppTestBase {

    @Test
    public void listShowsCurrentThenHistoryAndLoadsMoreOnPullUp() {
        MainActivity main = openLives();
        List<String> seen = texts(main);
        // texts collects strings in view-tree order, so comparing indices checks that the current
        // section, its live and the history header appear in that order.
        assertTrue(seen.indexOf("当前直播") < seen.indexOf("新品LED发布会"));
        assertTrue(seen.indexOf("新品LED发布会") < seen.indexOf("历史直播"));
        RecyclerView list = main.findViewById(R.id.live_list);
        // The size of the first page, compared below with the size after one pull-up load.
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1);
        // The result is ignored; the wait only lets the list reach its bottom so that the drag
        // below counts as a pull-up.
        waitFor(() -> !list.canScrollVertically(1));
        // A negative dy drags upwards on the refresh container.
        drag(main.findViewById(R.id.refresh_container), -400);
        // The seeded history gives exactly two more items on the second page.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == firstPage + 2));
        list.scrollToPosition(firstPage + 1);
        // Scrolling to the last new item lays it out, so that its text is shown and collected.
        assertTrue(waitFor(() -> texts(main).contains("往期直播 12")));
        for (int i = 0; i < list.getChildCount(); i++) {  // dates and durations read on the rows' backgrounds
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.plan_time, R.id.duration}) {
                TextView t = row.findViewById(id);
                // Rows without these views give null and are skipped.
                if (t != null) assertTrue(readable(t.getCurrentTextColor(), row));
            }
        }
    }

    @Test
    public void companyIdLookupFailsThenRetrySucceeds() throws Exception {
        // Removing cid from the seeded demo account makes the first company-id lookup fail; the
        // test changes the returned object in place and expects the backend to see it.
        JSONObject account = backend.store.find("accounts", "account", "demo");
        account.remove("cid");
        // loginToMain is used directly, because openLives would wait for a list that never loads
        // here.
        MainActivity main = loginToMain();
        main.findViewById(R.id.discovery).performClick();
        main.findViewById(R.id.live_push_tab).performClick();
        // String.valueOf turns a missing toast into "null", so the check can run before any toast
        // has appeared.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("CID 获取失败")));
        View error = main.findViewById(R.id.error_for_cid);
        assertTrue(error.isShown());
        // The cid is restored before the error view is tapped, so the retry finds it.
        account.put("cid", 1001);
        error.performClick();
        assertTrue(waitFor(() -> texts(main).contains("新品LED发布会")));
        assertFalse(error.isShown());
    }

    @Test
    public void createLiveWithPicturesNameTimeAndProducts() throws Exception {
        // The gallery must be in place before the album opens, so that positions 0 and 1 below are
        // the 400x400 and the 1280x720 picture.
        gallery();
        MainActivity main = openLives();
        main.findViewById(R.id.create_live).performClick();
        CreateLiveActivity create = (CreateLiveActivity) next(main);
        pickPicture(create, R.id.choose_image_1, 0);
        pickPicture(create, R.id.choose_image_2, 1);
        ((EditText) create.findViewById(R.id.input_live_name)).setText("夏季太阳能专场");
        chooseNow(create);
        create.findViewById(R.id.tip_choose_count).performClick();
        ChooseProductActivity choose = (ChooseProductActivity) next(create);
        // The unfiltered product count of the seed data; with the 100 extra products added in the
        // last test it becomes 113.
        assertTrue(waitFor(() -> texts(choose).contains("13个结果")));
        // search waits until only this product is listed, so the click below hits its row.
        search(choose, "mono", "Mono Solar Panel 400W");
        click(choose, "Mono Solar Panel 400W");
        search(choose, "mc4", "MC4 Connector");
        click(choose, "MC4 Connector");
        choose.findViewById(R.id.confirm_choose).performClick();
        // The chooser's result is handed back by hand; both products stay chosen across the two
        // searches.
        returnResult(create, choose);
        assertEquals("已选择2个产品", ((TextView) create.findViewById(R.id.tip_choose_count)).getText().toString());
        create.findViewById(R.id.confirm_create).performClick();
        // create finishes only after the server accepts the new live.
        assertTrue(waitFor(create::isFinishing));
        // Passing the result to main makes it reload the list, which then shows the new name.
        returnResult(main, create);
        assertTrue(waitFor(() -> texts(main).contains("夏季太阳能专场")));
        JSONObject live = backend.store.find("lives", "name", "夏季太阳能专场");
        assertTrue(live.getString("img_first").contains("/uploads/1/live_"));
        assertTrue(live.getString("img_cover").contains("/uploads/1/live_"));
        JSONArray products = new JSONArray(live.getString("products"));
        assertEquals(2, products.length());
        // Creating a live also adds one watch-page row to the store.
        assertEquals(1, backend.store.table("live_watch_pages").length());
    }

    @Test
    public void adjustWaitingLiveReplacesItsProducts() throws Exception {
        MainActivity main = openLives();
        click(row(main, "新品LED发布会"), "调整");
        CreateLiveActivity adjust = (CreateLiveActivity) next(main);
        // The same create screen opens in adjust mode, with the live's three seeded products
        // already counted.
        assertEquals("调整直播信息", ((TextView) adjust.findViewById(R.id.title)).getText().toString());
        assertEquals("已选择3个产品", ((TextView) adjust.findViewById(R.id.tip_choose_count)).getText().toString());
        ((EditText) adjust.findViewById(R.id.input_live_name)).setText("新品LED发布会(改)");
        // the seeded start is years ahead: the server holds a start to the next five days
        adjust.findViewById(R.id.confirm_create).performClick();
        // The first confirm is refused by the server because of the start time, and the screen
        // stays open.
        assertTrue(waitFor(() -> "开始时间须在当前时间至5天内".equals(ShadowToast.getTextOfLatestToast())));
        chooseNow(adjust);
        adjust.findViewById(R.id.tip_choose_count).performClick();
        ChooseProductActivity choose = (ChooseProductActivity) next(adjust);
        // The chooser opens with the live's three products already selected.
        assertTrue(waitFor(() -> texts(choose).contains("已选择3个产品")));
        // Clicking an already-chosen product deselects it; after these three clicks only the
        // searched cable is chosen, as the single-product check below expects.
        click(choose, "LED Bulb 9W");
        click(choose, "LED Panel Light 36W");
        click(choose, "LED Street Light 100W");
        search(choose, "pv cable", "PV Cable 4mm");
        click(choose, "PV Cable 4mm");
        choose.findViewById(R.id.confirm_choose).performClick();
        returnResult(adjust, choose);
        adjust.findViewById(R.id.confirm_create).performClick();
        assertTrue(waitFor(adjust::isFinishing));
        returnResult(main, adjust);
        assertTrue(waitFor(() -> texts(main).contains("新品LED发布会(改)")));
        // 5001 is the id of the seeded waiting live, which the delete and broadcast tests also
        // use.
        JSONArray products = new JSONArray(backend.store.find("lives", "id", "5001").getString("products"));
        assertEquals(1, products.length());
        assertEquals(3012, products.getJSONObject(0).getLong("pid"));
        assertEquals("PV Cable 4mm", products.getJSONObject(0).getString("name"));
    }

    @Test
    public void deleteWaitingLiveAfterConfirming() {
        MainActivity main = openLives();
        click(row(main, "新品LED发布会"), "删除");
        // The confirmation dialog opened by the delete button; its positive button confirms.
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(backend.store.find("lives", "id", "5001"));
        // With its only waiting live gone, the current section shows its empty-list text.
        assertTrue(waitFor(() -> texts(main).contains("暂无待开始或进行中的直播")));
    }

    @Test
    public void watchOpensThePlaybackPage() {
        MainActivity main = openLives();
        click(row(main, "往期直播 1"), "观看回放");
        // The replay is opened as an ACTION_VIEW intent for the watch page of the seeded history
        // live 5100, not as an activity of the app.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/live/watch?id=5100"));
    }

    @Test
    public void broadcastGoesOnAirAndEndsWhenTheUserLeaves() throws Exception {
        MainActivity main = openLives();
        ActivityController<MaoytPushActivity> push = startBroadcast(main);
        JSONObject live = backend.store.find("lives", "id", "5001");
        // Status 1 in the store means the live is on air.
        assertTrue(waitFor(() -> 1 == live.optInt("status")));
        // Once streaming, the start/stop button shows the stop label.
        assertTrue(waitFor(() -> texts(push.get()).contains(push.get().getString(com.bradanex.vpush.R.string.stop_live_push))));
        // Back does not leave at once: it shows an exit confirmation, whose confirm button
        // finishes the screen.
        push.get().onBackPressed();
        push.get().findViewById(com.bradanex.vpush.R.id.confirm_exit).performClick();
        assertTrue(push.get().isFinishing());
        // Leaving the broadcast sets the status to 2, ended.
        assertTrue(waitFor(() -> 2 == live.optInt("status")));
        returnResult(main, push.get());
        // The rest of the push activity's lifecycle runs only after its result has been handed to
        // main.
        push.pause().stop().destroy();
        // reloaded: nothing waits any more, the live is in the history
        assertTrue(waitFor(() -> texts(main).contains("暂无待开始或进行中的直播") && texts(main).contains("新品LED发布会")));
        assertTrue(texts(row(main, "新品LED发布会")).contains("观看回放"));
        // The stream-closed alert belongs only to the server-ended case in the next test.
        assertNull(tip(push.get().getString(com.bradanex.vpush.R.string.tip_error_stream_closed)));
    }

    @Test
    public void broadcastEndedByTheServerTellsTheList() throws Exception {
        MainActivity main = openLives();
        ActivityController<MaoytPushActivity> push = startBroadcast(main);
        JSONObject live = backend.store.find("lives", "id", "5001");
        assertTrue(waitFor(() -> 1 == live.optInt("status")));
        // Setting status 2 in the store ends the live from the server side; the push screen has to
        // notice this and show its closed message.
        live.put("status", 2);
        String closed = push.get().getString(com.bradanex.vpush.R.string.tip_error_stream_closed);
        assertTrue(waitFor(() -> texts(push.get()).contains(closed)));
        // The plain exit button leaves without the confirmation used in the previous test.
        push.get().findViewById(com.bradanex.vpush.R.id.exit).performClick();
        returnResult(main, push.get());
        push.pause().stop().destroy();
        // tip searches every shown dialog, so this finds the alert that the list screen raises
        // with the same message.
        assertTrue(waitFor(() -> tip(closed) != null));
    }

    @Test
    public void productChoiceIsCappedAtAHundred() throws Exception {
        // 100 extra products for cid 1001 raise the 13 seeded results to 113, past the cap of 100.
        JSONArray products = backend.store.table("live_products");
        for (int i = 0; i < 100; i++) {
            products.put(new JSONObject().put("id", 9000 + i).put("cid", 1001).put("category_id", 203)
                    .put("name", "Extra " + i).put("image", ""));
        }
        MainActivity main = openLives();
        main.findViewById(R.id.create_live).performClick();
        Activity create = next(main);
        create.findViewById(R.id.tip_choose_count).performClick();
        ChooseProductActivity choose = (ChooseProductActivity) next(create);
        assertTrue(waitFor(() -> texts(choose).contains("113个结果")));
        // Choosing all selects every one of the 113 results, so only the confirm step enforces the
        // cap.
        choose.findViewById(R.id.choose_all).performClick();
        assertTrue(texts(choose).contains("已选择113个产品"));
        choose.findViewById(R.id.confirm_choose).performClick();
        assertEquals("最多只能选择100个产品", ShadowToast.getTextOfLatestToast());
        // The refused confirm keeps the chooser open, so the user can deselect products.
        assertFalse(choose.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Types the keyword into the product search and waits for the list filtered to this one product. */
    private static void search(Activity choose, String keyword, String product) {
        ((EditText) choose.findViewById(R.id.input_keyword)).setText(keyword);
        // The search runs on the button tap, not while typing.
        choose.findViewById(R.id.search).performClick();
        // Both strings must show: the one-result count and the product's own row.
        assertTrue(waitFor(() -> texts(choose).containsAll(List.of("1个结果", product))));
    }

    /** Logs in, opens the discovery panel's live tab and waits for the list. */
    private MainActivity openLives() {
        MainActivity main = loginToMain();
        main.findViewById(R.id.discovery).performClick();
        main.findViewById(R.id.live_push_tab).performClick();
        // Waits for both a current and a history live, so callers can use row on either section.
        assertTrue(waitFor(() -> texts(main).contains("新品LED发布会") && texts(main).contains("往期直播 1")));
        return main;
    }

    /** Taps "start live" on the waiting live, grants camera and microphone, and presses start once the stream details came. */
    private ActivityController<MaoytPushActivity> startBroadcast(MainActivity main) {
        // Camera and microphone are granted first, so that no permission prompt stands between the
        // tap and the started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        click(row(main, "新品LED发布会"), "开始直播");
        // A one-element array lets the lambda below store the found intent, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = startedActivity(main)) != null));
        // setup runs the built push activity through create, start and resume, so its views exist
        // and its requests begin.
        ActivityController<MaoytPushActivity> push = Robolectric.buildActivity(MaoytPushActivity.class, started[0]).setup();
        View start = push.get().findViewById(com.bradanex.vpush.R.id.start_stop_push);
        // The start button stays disabled until the push screen's own loading has finished.
        assertTrue(waitFor(start::isEnabled));
        start.performClick();
        return push;
    }

    /** The shown alert dialog with this message, or null. */
    private static AlertDialog tip(String message) {
        // getShownDialogs also returns dialogs that were dismissed, so isShowing filters those
        // out.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).contains(message)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The dialog of the start-time picker, confirmed at its first offered time (now). */
    private static void chooseNow(Activity create) {
        create.findViewById(R.id.live_start_time).performClick();
        // latestDialog is the time picker that the tap just opened.
        View picker = latestDialog().getWindow().getDecorView();
        find(picker, create.getString(R.string.im_confirm)).performClick();
    }

    /** Opens the album from the given button and picks the gallery's picture at that position. */
    private void pickPicture(Activity create, int button, int position) {
        create.findViewById(button).performClick();
        Activity pick = next(create);
        GridView grid = pick.findViewById(R.id.photo_grid);
        // The click is sent with no item view; both the position and the id are the gallery index.
        grid.performItemClick(null, position, position);
        pick.findViewById(R.id.confirm).performClick();
        // The album screen must finish on confirm without any wait.
        assertTrue(pick.isFinishing());
        // The preview that matches the button used must now be visible.
        assertEquals(View.VISIBLE, create.findViewById(button == R.id.choose_image_1
                ? R.id.image_preview_1 : R.id.image_preview_2).getVisibility());
    }

    /** Two pictures in the phone's gallery: a 1:1 one and a 16:9 one; picture access granted. */
    private void gallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        // files is static and outlives a test, so earlier entries are cleared before new ones are
        // added.
        Gallery.files.clear();
        for (int[] size : new int[][]{{400, 400}, {1280, 720}}) {
            File f = new File(app.getCacheDir(), "pic_" + size[0] + ".png");
            // Blank images of the given sizes give the 1:1 and 16:9 aspect ratios; each name holds
            // its width, so the two files differ.
            javax.imageio.ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "png", f);
            Gallery.files.add(f.getAbsolutePath());
        }
        // Registering the provider under the MediaStore authority sends the app's image queries to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Asks the album helper for its bucket list with true only after the provider is
        // registered, so the helper reads these two files.
        AlbumHelper.getHelper(app).getImagesBucketList(true);
    }

    /** The phone's picture gallery (MediaStore images). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because the provider instance is made by Robolectric and shares this list with
         * gallery().
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the image id, file path, bucket id and bucket name; projection,
            // selection and order are ignored.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            // Every file lands in one bucket; two files give rows (1, pic_400 path, "1", "Camera")
            // and (2, pic_1280 path, "1", "Camera").
            for (int i = 0; i < files.size(); i++) c.addRow(new Object[]{i + 1, files.get(i), "1", "Camera"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert gives no uri, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity from, Activity started) {
        // The started activity's intent is the request; its result code and data are read from its
        // shadow after it has finished.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The list row showing the given text. */
    private static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View v = find(root, text);
        // a list row's own click listener sits on the row, not on its text
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no ancestor has a listener, the climb stops at the top view, whose click does
        // nothing.
        v.performClick();
    }

    private static View find(View root, String text) {
        View v = search(root, text);
        // A missing text fails the test with the text named, instead of a null-pointer error
        // later.
        if (v == null) throw new AssertionError("no view shows " + text);
        return v;
    }

    private static View search(View v, String text) {
        // The first match in depth-first order is returned; buttons are TextViews, so button
        // labels match too, and contentEquals also accepts styled text.
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = search(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collectTexts(root, out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        // A hidden view hides its whole subtree, so texts in collapsed sections are not listed.
        if (!v.isShown()) return;
        // Texts are trimmed, and empty ones are kept.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A finger drag on the view, by dy pixels (negative: upwards). */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward drag starts 10 px above the bottom edge, a downward one 10 px below the top.
        float x = v.getWidth() / 2f, y = dy < 0 ? v.getHeight() - 10 : 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves of a quarter each, 10 ms apart; for height 800 and dy -400 the finger
            // goes 790, 690, 590, 490, 390.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Idling the main looper runs work the gesture posted, such as starting the load.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
