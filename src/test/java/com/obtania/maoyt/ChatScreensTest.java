/*
 * Drives the app's conversation screens end to end against this test's backend and chat server,
 * checking both what each screen draws and what reaches the server. Each test seeds or clears
 * messages in the chat server's shared message list, then open() logs in, taps a row in the chat
 * tab and keeps the conversation activity in the screen field, which the list, bubble, popup and
 * send helpers all read. Assertions poll through waitFor, since answers arrive on other threads
 * and the main looper only advances when idled. FakeMedia serves files the test writes as the
 * device's media store, and its static file list must be cleared before use. Uploaded bytes are
 * checked by reading the test server's upload folder directly.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.detailcontent.PreviewMessageImagesActivity;
import com.obtania.maoyt.detailcontent.PreviewMessageVideoActivity;
import com.obtania.maoyt.echat.file.MediaStoreActivity;
import com.obtania.stub.chat.ChatServer;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 11: the web-chat and Messenger conversation screens, opened from the chat tab's list. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest extends AppTestBase {

    /**
     * Owner of every seeded message, and the sender id of messages written by the agent, including
     * those the screen sends.
     */
    private static final int AGENT = 20001;
    /**
     * Peer id of the seeded visitor; stored(), lastStored() and clearMichael() select messages by
     * this value.
     */
    private static final int MICHAEL = 40001;

    /**
     * Set afresh in connect() before every test; every helper that touches its message list locks
     * on this object.
     */
    private ChatServer chat;
    private MainActivity main;
    /**
     * The conversation activity opened by open(); list, bubble, send and more all read it, so they
     * may only be called after open().
     */
    private Activity screen;

    @Before
    public void connect() {
        // Returns the chat server belonging to this test's backend, so messages seeded below are
        // the ones the app will load.
        chat = startIm();
        // the pictures of an earlier test's conversation
        com.brivazo.tt.imservice.entity.ImageMessage.clearImageMessageList();
        // as on a device, the public folders lie in the shared storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
    }

    /** A message of Michael Brown's chat (event 101) on the server, written `ago` seconds back. */
    private void seed(int id, int from, int type, String data, int ago) {
        // Builds one stored message; time is in whole seconds, so ago = 1000 places it 16 min 40 s
        // before now, which the five-minute header rule in the tests measures against.
        ChatServer.Msg m = new ChatServer.Msg();
        m.id = id;
        m.owner = AGENT;
        m.peer = MICHAEL;
        m.eventId = 101;
        m.from = from;
        m.type = type;
        m.data = data;
        m.time = (int) (System.currentTimeMillis() / 1000) - ago;
        // Every read and write of chat.messages in this class holds the chat object's lock.
        synchronized (chat) {
            chat.messages.add(m);
        }
    }

    /**
     * Removes the peer's existing history so a test's seeded messages are the whole conversation
     * and row counts come out exact.
     */
    private void clearMichael() {
        synchronized (chat) {
            chat.messages.removeIf(m -> m.peer == MICHAEL);
        }
    }

    /**
     * Copies the matches under the lock, so callers can index the result while the server keeps
     * adding messages.
     */
    private List<ChatServer.Msg> stored(int peer) {
        List<ChatServer.Msg> out = new ArrayList<>();
        synchronized (chat) {
            for (ChatServer.Msg m : chat.messages) {
                if (m.peer == peer) out.add(m);
            }
        }
        return out;
    }

    /**
     * Null when the peer has no messages; tests poll it through equals or String.valueOf, so null
     * just reads as not yet.
     */
    private String lastStored(int peer) {
        List<ChatServer.Msg> list = stored(peer);
        return list.isEmpty() ? null : list.get(list.size() - 1).data;
    }

    private String file(String name) {
        return "http://127.0.0.1:" + backend.port() + "/uploads/chat/t/" + name;
    }

    /** Logs in, opens the chat tab and taps the row of this name in its "all" list. */
    private Activity open(String name) {
        main = loginToMain();
        // Switches to the chat tab; its list fragment appears later, hence the wait that follows.
        main.findViewById(R.id.onlinemarketing).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.all_fragment) != null));
        // The pull-to-refresh widget wraps the real ListView, whose direct children are the rows.
        ListView lv = ((PullToRefreshListView) main.findViewById(R.id.all_fragment).findViewById(R.id.pullToRefresh))
                .getRefreshableView();
        View[] row = new View[1];
        // Polls because the list fills only after the chat list arrives from the server.
        waitFor(() -> (row[0] = find(lv, name)) != null);
        assertNotNull(name + " not listed", row[0]);
        while (row[0].getParent() != lv) row[0] = (View) row[0].getParent();
        int pos = lv.getPositionForView(row[0]);
        lv.performItemClick(row[0], pos, lv.getItemIdAtPosition(pos));
        // The row click starts the conversation through an intent; next() builds that activity as
        // the system would.
        screen = next(main);
        return screen;
    }

    private ListView list() {
        // The conversation's message list sits inside a pull-to-refresh widget as well.
        return ((PullToRefreshListView) screen.findViewById(R.id.message_list)).getRefreshableView();
    }

    private Adapter adapter() {
        // Header views make the list wrap the app's adapter in a HeaderViewListAdapter; unwrapping
        // gives positions that match the app's own items, so position 0 is the first row the app
        // supplies.
        Adapter a = list().getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** What each row of the conversation is drawn as: "time" for a time header, else the bubble's class. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // getView gets a null convertView, so each row is built fresh and its class tells which
        // bubble the app chose, whether or not the row is on screen.
        Adapter a = adapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Time headers are held in the adapter as Integer items, so they are labelled without
            // drawing them.
            out.add(a.getItem(i) instanceof Integer ? "time" : a.getView(i, null, list()).getClass().getSimpleName());
        }
        return out;
    }

    /** The shown TextView under root whose text is this, or null. */
    private static TextView find(View root, String text) {
        // Hidden subtrees are skipped, so text in a gone or invisible view never matches.
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The conversation row on screen that shows this text (waits for it). */
    private View bubble(String text) {
        View[] found = new View[1];
        // Searches only rows currently laid out as list children: a message scrolled off screen is
        // not found, and the wait ends after waitFor's ten seconds.
        waitFor(() -> {
            ListView lv = list();
            for (int i = 0; i < lv.getChildCount(); i++) {
                if (find(lv.getChildAt(i), text) != null) {
                    // Returns the list child rather than the TextView, so callers can reach the
                    // row's other views such as its state mark or progress bar.
                    found[0] = lv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // waitFor's result is ignored here; this assertion gives the failure a message instead.
        assertNotNull("no bubble " + text, found[0]);
        return found[0];
    }

    /** The row on screen of the given bubble class (the last one when several). */
    private View rowOf(Class<?> type) {
        View[] found = new View[1];
        waitFor(() -> {
            ListView lv = list();
            for (int i = 0; i < lv.getChildCount(); i++) {
                // The loop goes on past a match, so found ends as the lowest matching row on
                // screen.
                if (type.isInstance(lv.getChildAt(i))) found[0] = lv.getChildAt(i);
            }
            return found[0] != null;
        });
        assertNotNull("no " + type.getSimpleName(), found[0]);
        return found[0];
    }

    private void type(String text) {
        ((EditText) screen.findViewById(R.id.message_text)).setText(text);
    }

    private void send(String text) {
        type(text);
        // With an empty input the tap shows a toast instead of sending, as
        // sentTextShowsAsSentAndReachesTheServer checks.
        screen.findViewById(R.id.send_message_tv).performClick();
    }

    private static PopupWindow popup() {
        // Idles first so a popup posted by the preceding click has been shown before the latest
        // one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps "More" and then one of its entries. */
    private void more(int entry) {
        screen.findViewById(R.id.chat_more_tv).performClick();
        // The entry is looked up in the popup's content view, which is not part of the activity's
        // window.
        popup().getContentView().findViewById(entry).performClick();
        // Runs whatever the entry posted, such as starting an activity for result or showing a
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap (down, up) on the view, so touch listeners run as well as the click. */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (2, 2) inside the view with one down time; the up follows 50 ms
        // later, short enough to count as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(View v) {
        // Idling after the long click lets the popup it opens come up before the caller looks for
        // it.
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyShowsEveryKindOfMessageWithTimeHeaders() {
        // Clearing first makes the expected eleven rows exact: nine seeded messages plus two time
        // headers.
        clearMichael();
        seed(1, MICHAEL, 1, "Hello, I need LED lights.", 1000);
        seed(2, MICHAEL, 1, "[smile]", 990);
        seed(3, MICHAEL, 1, "[img]" + file("panel.png") + "[/img]", 980);
        seed(4, MICHAEL, 1, "[img]" + file("wave.gif") + "[/img]", 970);
        seed(5, MICHAEL, 2, "{\"audioPath\":\"" + file("voice.mp3") + "\",\"audiolength\":7,\"readStatus\":1}", 960);
        seed(6, MICHAEL, 8, "{\"content\":{\"url\":\"" + file("clip.mp4") + "\",\"duration\":12,"
                + "\"videoPixelWidth\":1280,\"videoPixelHeight\":720}}", 950);
        String product = "http://127.0.0.1:" + backend.port() + "/led";
        // Sent from AGENT, so this product card is the agent's own message.
        seed(7, AGENT, 5, "{\"subType\":2,\"content\":{\"url\":\"" + product + "\",\"title\":\"LED panel 600x600\"}}", 600);
        seed(8, MICHAEL, 5, "{\"subType\":4,\"content\":{\"url\":\"" + file("spec.pdf") + "\",\"name\":\"spec.pdf\"}}", 590);
        seed(9, MICHAEL, 4, "The visitor left the chat", 580);
        open("Michael Brown");
        // Eleven = nine messages + a header before message 1 + one before message 7, whose gap
        // after message 6 is 950 - 600 = 350 s.
        assertTrue(waitFor(() -> adapter().getCount() == 11));
        // a time header before the first message and after five silent minutes
        assertEquals(Arrays.asList("time", "TextRenderView", "EmojiRenderView", "ImageRenderView", "GifImageRenderView",
                "AudioRenderView", "NewVideoRenderView", "time", "RichTextMsgView", "RichTextMsgView", "SysRenderView"), rows());
        List<String> seen = texts(screen);
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("LED panel 600x600", "spec.pdf", "Download",
                "The visitor left the chat")));
        // Row 5 is the voice message; its audiolength of 7 is drawn with a trailing double quote.
        assertEquals("7\"", ((TextView) adapter().getView(5, null, list()).findViewById(R.id.audio_duration)).getText().toString());
        // the product card opens the product's page
        bubble("LED panel 600x600").findViewById(R.id.product_layout).performClick();
        // The card's tap starts an activity that gets the product URL as its "address" extra.
        Activity page = next(screen);
        assertTrue(page instanceof com.obtania.maoyt.detailcontent.PrivateActivity);
        assertEquals(product, page.getIntent().getStringExtra("address"));
    }

    @Test
    public void pullingDownLoadsOlderMessages() {
        clearMichael();
        for (int i = 0; i < 30; i++) seed(100 + i, i % 2 == 0 ? MICHAEL : AGENT, 1, "Line " + i, 3000 - i * 10);
        open("Michael Brown");
        // one page: the newest 18
        assertTrue(waitFor(() -> adapter().getCount() == 19));
        assertEquals("Line 12", ((com.brivazo.tt.DB.entity.MessageEntity) adapter().getItem(1)).getContent());
        PullToRefreshListView p = screen.findViewById(R.id.message_list);
        // Scrolls to the top and waits, so the drag below starts where a pull can begin.
        list().setSelection(0);
        waitFor(() -> list().getFirstVisiblePosition() == 0);
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        float y = p.getHeight() / 4f;
        // A made-up drag: down at a quarter of the height, ten moves of a twentieth each, then up
        // half the height lower.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + i * p.getHeight() / 20f, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + p.getHeight() / 2f, 0));
        // the older twelve come in above, under one time header: they are close to the first page
        assertTrue(waitFor(() -> adapter().getCount() == 31));
        // Item 1 is now the oldest message; 31 = thirty messages plus one header, since no gap
        // between them reaches five minutes.
        assertEquals("Line 0", ((com.brivazo.tt.DB.entity.MessageEntity) adapter().getItem(1)).getContent());
        assertEquals(1, rows().stream().filter("time"::equals).count());
    }

    @Test
    public void sentTextShowsAsSentAndReachesTheServer() {
        open("Michael Brown");
        // Waits for the peer's existing history to show, so the screen has loaded before anything
        // is tapped.
        bubble("And can you send a sample?");
        screen.findViewById(R.id.send_message_tv).performClick();
        assertEquals(screen.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast());
        send("Yes, we can send a sample next week.");
        // A completed send empties the input.
        assertEquals("", ((EditText) screen.findViewById(R.id.message_text)).getText().toString());
        assertTrue(waitFor(() -> "Yes, we can send a sample next week.".equals(lastStored(MICHAEL))));
        View row = bubble("Yes, we can send a sample next week.");
        // The spinner must go and the failed mark stay hidden once the send completes.
        assertTrue(waitFor(() -> row.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        assertEquals(View.GONE, row.findViewById(R.id.message_state_failed).getVisibility());
        // The server stores the screen's message with the agent as sender.
        assertEquals(AGENT, stored(MICHAEL).get(stored(MICHAEL).size() - 1).from);
    }

    @Test
    public void emojiPickedFromTheGridIsSentAsAPicture() {
        open("Michael Brown");
        bubble("And can you send a sample?");
        // Opens the emoji panel, whose cells lie in a grid.
        screen.findViewById(R.id.chat_emo_tv).performClick();
        View grid = screen.findViewById(R.id.emo_gridview);
        assertTrue(grid.isShown());
        // Waits until a shown grid exists and has laid out its cells.
        assertTrue(waitFor(() -> findGrid(grid) != null && findGrid(grid).getChildCount() > 0));
        GridView page = findGrid(grid);
        // Cells 0 and 1 insert their codes into the input, giving "[smile][laugh]".
        page.performItemClick(page.getChildAt(0), 0, 0);
        page.performItemClick(page.getChildAt(1), 1, 1);
        EditText et = screen.findViewById(R.id.message_text);
        assertEquals("[smile][laugh]", et.getText().toString());
        // the page's last cell deletes one emoji
        int last = page.getAdapter().getCount() - 1;
        // The last cell removes the whole "[laugh]" code, not a single character.
        page.performItemClick(page.getChildAt(last), last, last);
        assertEquals("[smile]", et.getText().toString());
        screen.findViewById(R.id.send_message_tv).performClick();
        // The emoji reaches the server as its code text, and the screen draws it with
        // EmojiRenderView.
        assertTrue(waitFor(() -> "[smile]".equals(lastStored(MICHAEL))));
        rowOf(com.obtania.maoyt.ui.message.EmojiRenderView.class);
    }

    private static GridView findGrid(View v) {
        // Depth first; only a shown grid matches, so grids of hidden pages are passed over.
        if (v instanceof GridView && v.isShown()) return (GridView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** The device's media store: the files a test puts on the "device". */
    public static class FakeMedia extends ContentProvider {
        static final List<String> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String f : files) {
                // The extension with its dot, such as ".pdf" for quote.pdf.
                String ext = f.substring(f.lastIndexOf('.'));
                // A numeric last segment asks for one file by its position in files, as the album
                // result .../media/0 does; otherwise a file is returned when the selection holds
                // its LIKE pattern, such as '%.pdf'.
                boolean picked = uri.getLastPathSegment().matches("\\d+")
                        ? files.indexOf(f) == Integer.parseInt(uri.getLastPathSegment())
                        : selection != null && selection.contains("'%" + ext + "'");
                if (picked) c.addRow(new Object[]{f});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static String deviceFile(String name, String content) throws Exception {
        // Writes into the shared Documents folder, which connect() put under external storage, and
        // registers the absolute path so FakeMedia.query can return it.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        FakeMedia.files.add(f.getAbsolutePath());
        return f.getAbsolutePath();
    }

    /** The bytes of the file the stand-in server keeps behind an uploaded file's address. */
    private static String uploaded(String url) throws Exception {
        // For .../uploads/chat/t/spec.pdf this yields chat/t/spec.pdf, resolved under the
        // maoyt.stubfiles system property or target/stub-uploads.
        String path = Uri.parse(url).getPath().substring("/uploads/".length());
        return new String(Files.readAllBytes(new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), path).toPath()), "UTF-8");
    }

    private static String imageUrl(String data) {
        // Cuts the five-character [img] prefix and the six-character [/img] suffix, leaving the
        // picture's URL.
        return data.substring("[img]".length(), data.length() - "[/img]".length());
    }

    @Test
    public void picturesFromTheCameraAndTheAlbumAreUploadedAndSent() throws Exception {
        FakeMedia.files.clear();
        Robolectric.buildContentProvider(FakeMedia.class).create("media");
        open("Michael Brown");
        bubble("And can you send a sample?");
        // Granted up front so the capture entry can start the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        more(R.id.capture_rl);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes the picture where the app's file provider points ("external" = shared storage)
        assertEquals("/external/", shot.getPath().substring(0, 10));
        Files.write(new File(Environment.getExternalStorageDirectory(), shot.getPath().substring(10)).toPath(),
                "camera-shot".getBytes("UTF-8"));
        // Reports the shot as taken; no data intent is needed because the picture already lies at
        // the EXTRA_OUTPUT location.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> String.valueOf(lastStored(MICHAEL)).startsWith("[img]")));
        assertEquals("camera-shot", uploaded(imageUrl(lastStored(MICHAEL))));

        deviceFile("sample.jpg", "album-picture");
        more(R.id.album_rl);
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Item 0, which FakeMedia maps to sample.jpg, the only file registered since files was
        // cleared.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/0")));
        // Six stored messages for the peer is the count this test reaches once the album picture
        // follows the camera shot.
        assertTrue(waitFor(() -> stored(MICHAEL).size() == 6));
        assertEquals("album-picture", uploaded(imageUrl(lastStored(MICHAEL))));
        // The newest row must be a picture bubble.
        assertTrue(waitFor(() -> adapter().getCount() > 0 && rows().lastIndexOf("ImageRenderView") == rows().size() - 1));
    }

    @Test
    public void fileChosenOnTheDeviceIsUploadedAndSentAsAFileCard() throws Exception {
        FakeMedia.files.clear();
        Robolectric.buildContentProvider(FakeMedia.class).create("media");
        // notes.txt is registered alongside so the pdf tab's selection has a file to leave out.
        deviceFile("notes.txt", "not this one");
        deviceFile("quote.pdf", "%PDF quote");
        open("Michael Brown");
        bubble("And can you send a sample?");
        more(R.id.file_rl);
        Activity picker = next(screen);
        assertTrue(picker instanceof MediaStoreActivity);
        com.google.android.material.tabs.TabLayout tabs = picker.findViewById(R.id.tl_file);
        // The tab layout fills in after the picker starts; index 3 is the pdf tab.
        assertTrue(waitFor(() -> tabs.getTabCount() == 6));
        tabs.getTabAt(3).select();  // pdf
        View row = null;
        // Each waitFor(() -> true) idles the main looper for 100 ms and returns, so the file list
        // gets up to 50 such steps to load.
        for (int i = 0; i < 50 && row == null; i++) {
            waitFor(() -> true);
            row = find(picker.getWindow().getDecorView(), "quote.pdf");
        }
        assertNotNull(texts(picker).toString(), row);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView files = (ListView) row.getParent();
        files.performItemClick(row, files.getPositionForView(row), 0);
        assertTrue(picker.isFinishing());
        // Picker and screen were built as separate activities, so the picker's result is handed to
        // the screen by hand with its launching intent.
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The file goes out as a card with subType 4, whose content holds the name and the
        // uploaded URL.
        assertTrue(waitFor(() -> String.valueOf(lastStored(MICHAEL)).contains("\"subType\":4")));
        JSONObject card = new JSONObject(lastStored(MICHAEL)).getJSONObject("content");
        assertEquals("quote.pdf", card.getString("name"));
        assertEquals("%PDF quote", uploaded(card.getString("url")));
        assertNotNull(bubble("quote.pdf"));
    }

    @Test
    public void cannedReplyChosenFromTheListIsSent() {
        open("Michael Brown");
        bubble("And can you send a sample?");
        more(R.id.common_rl);
        // latestDialog passes over loading dialogs, so this waits for the reply list itself.
        assertTrue(waitFor(() -> latestDialog() instanceof AlertDialog));
        AlertDialog d = (AlertDialog) latestDialog();
        ListView replies = d.getListView();
        // only canned replies (type 1), not the auto-responder texts
        assertEquals(2, replies.getAdapter().getCount());
        assertEquals("Could you tell me the quantity you need?", replies.getAdapter().getItem(1));
        // Picks the second entry, which is sent as an ordinary text message.
        replies.performItemClick(replies.getChildAt(1), 1, 1);
        assertTrue(waitFor(() -> "Could you tell me the quantity you need?".equals(lastStored(MICHAEL))));
        bubble("Could you tell me the quantity you need?");
    }

    @Test
    public void longPressCopiesAVisitorsText() {
        open("Michael Brown");
        longPress(bubble("What is the price for 500 pieces?").findViewById(R.id.message_content));
        // The long press opens a popup of actions for this message.
        PopupWindow pop = popup();
        assertTrue(pop.isShowing());
        // a visitor's message can't be resent
        assertEquals(View.GONE, pop.getContentView().findViewById(R.id.resend_tv).getVisibility());
        pop.getContentView().findViewById(R.id.copy_tv).performClick();
        // Copying closes the popup.
        assertFalse(pop.isShowing());
        ClipboardManager cb = screen.getSystemService(ClipboardManager.class);
        assertEquals("What is the price for 500 pieces?", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void translationShowsUnderTheBubble() {
        open("Michael Brown");
        View row = bubble("What is the price for 500 pieces?");
        // The translate icon asks for a translation of this bubble's text.
        row.findViewById(R.id.to_translate_iv).performClick();
        assertTrue(waitFor(() -> {
            // Looks the row up again on every poll rather than keeping the first view, so a row
            // redrawn with a new view is still checked.
            View r = bubble("What is the price for 500 pieces?");
            return r.findViewById(R.id.translated_result_tv).isShown();
        }));
        TextView result = bubble("What is the price for 500 pieces?").findViewById(R.id.translated_result_tv);
        assertEquals("What is the 价格 for 500 件?", result.getText().toString());
    }

    @Test
    public void tappedPictureOpensFullScreenAmongTheChatsPictures() {
        seed(20, MICHAEL, 1, "[img]" + file("front.png") + "[/img]", 100);
        seed(21, MICHAEL, 1, "[img]" + file("back.png") + "[/img]", 90);
        open("Michael Brown");
        // Waits until the list ends with a picture, so rowOf picks the newer of the two seeded
        // pictures.
        assertTrue(waitFor(() -> adapter().getCount() > 0 && rows().lastIndexOf("ImageRenderView") == rows().size() - 1));
        rowOf(com.obtania.maoyt.ui.echat.ImageRenderView.class).findViewById(R.id.message_image).performClick();
        Activity preview = next(screen);
        assertTrue(preview instanceof PreviewMessageImagesActivity);
        // The counter reads 2/2: the tapped picture is the second of the chat's two pictures.
        assertTrue(texts(preview).toString(), texts(preview).contains("2/2"));
    }

    @Test
    public void tappedVideoPlaysInThePlayer() {
        // No clearMichael here, so the video is added after the peer's existing history.
        seed(20, MICHAEL, 8, "{\"content\":{\"url\":\"" + file("clip.mp4") + "\",\"duration\":12}}", 100);
        open("Michael Brown");
        rowOf(com.obtania.maoyt.ui.echat.NewVideoRenderView.class).findViewById(R.id.message_image).performClick();
        Activity player = next(screen);
        assertTrue(player instanceof PreviewMessageVideoActivity);
        assertEquals(file("clip.mp4"), ((StandardGSYVideoPlayer) player.findViewById(R.id.video_player)).getUrl());
    }

    @Test
    public void voiceMessagePlaysAndLosesItsUnreadDot() {
        String url = file("voice.mp3");
        // Seeded with readStatus 1; the unread dot must be visible before the first tap.
        seed(20, MICHAEL, 2, "{\"audioPath\":\"" + url + "\",\"audiolength\":4,\"readStatus\":1}", 100);
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it; 4000 ms matches the 4 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Catches the shadow of the player the app creates, so its state and data source can be
        // read afterwards.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        open("Michael Brown");
        View row = rowOf(com.obtania.maoyt.ui.message.AudioRenderView.class);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_unread_notify).getVisibility());
        // A touch instead of a click, so the row's touch listener runs as well.
        touch(row.findViewById(R.id.message_layout));
        assertEquals(View.GONE, row.findViewById(R.id.audio_unread_notify).getVisibility());
        assertTrue(waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(DataSource.toDataSource(url), player[0].getDataSource());
        // a second tap stops it
        touch(row.findViewById(R.id.message_layout));
        assertTrue(waitFor(() -> player[0].getState() != ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void fileCardDownloadsTheFileAndThenOpensIt() throws Exception {
        // Puts the file where the test server serves /uploads/chat/t/ from, so the card's download
        // gets these bytes.
        File dir = new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), "chat/t");
        dir.mkdirs();
        Files.write(new File(dir, "spec.pdf").toPath(), "%PDF spec".getBytes("UTF-8"));
        seed(20, MICHAEL, 5, "{\"subType\":4,\"content\":{\"url\":\"" + file("spec.pdf") + "\",\"name\":\"spec.pdf\"}}", 100);
        open("Michael Brown");
        View row = bubble("spec.pdf");
        assertEquals("Download", ((TextView) row.findViewById(R.id.file_download_tv)).getText().toString());
        row.findViewById(R.id.file_layout).performClick();
        // The bubble is looked up afresh on each poll until its label turns to Open after the
        // download.
        assertTrue(waitFor(() -> "Open".contentEquals(((TextView) bubble("spec.pdf").findViewById(R.id.file_download_tv)).getText())));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "spec.pdf");
        assertEquals("%PDF spec", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        bubble("spec.pdf").findViewById(R.id.file_layout).performClick();
        // The second tap starts a chooser whose EXTRA_INTENT views the saved file with type
        // application/pdf.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void messengerChatShowsItsHistoryAndSendsAsTheMessengerUser() {
        // A Messenger chat; its messages are stored under peer 50001.
        open("Tom Wilson");
        bubble("Hi, is the delivery time 15 days?");
        send("Yes, 15 days after payment.");
        assertTrue(waitFor(() -> "Yes, 15 days after payment.".equals(lastStored(50001))));
        // Messages sent from this chat carry 30001 as sender, not AGENT.
        assertEquals(30001, stored(50001).get(stored(50001).size() - 1).from);
        bubble("Yes, 15 days after payment.");
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void timeHeaderComesOnlyAfterFiveMinutesOfSilence() {
        clearMichael();
        // Gaps: 1000 to 760 is 240 s, under five minutes, so no header; 760 to 400 is 360 s, so a
        // header comes before the third message.
        seed(1, MICHAEL, 1, "first", 1000);
        seed(2, MICHAEL, 1, "four minutes later", 760);
        seed(3, AGENT, 1, "six minutes later", 400);
        open("Michael Brown");
        assertTrue(waitFor(() -> adapter().getCount() == 5));
        assertEquals(Arrays.asList("time", "TextRenderView", "TextRenderView", "time", "TextRenderView"), rows());
        // a new message after a longer silence gets its header, the next one at once none
        chat.visitorSays(MICHAEL, AGENT, 101, "Are you there?");
        assertTrue(waitFor(() -> adapter().getCount() == 7));
        // Sent straight after, so it adds one row and no header.
        chat.visitorSays(MICHAEL, AGENT, 101, "Hello?");
        assertTrue(waitFor(() -> adapter().getCount() == 8));
        assertEquals(Arrays.asList("time", "TextRenderView", "TextRenderView", "time", "TextRenderView", "time",
                "TextRenderView", "TextRenderView"), rows());
    }

    @Test
    public void failedMessageIsResentFromItsMark() {
        open("Michael Brown");
        bubble("And can you send a sample?");
        // Answers the client's message-server lookup with code 1, so it learns no address to
        // reconnect to.
        backend.onOpen("/msg_server", req -> new JSONObject().put("code", 1));  // the network stays down till the mark shows
        // Drops every open chat connection; the wait confirms the agent is offline before the
        // send.
        chat.dropAll();
        assertTrue(waitFor(() -> !chat.isOnline(AGENT)));
        send("Sorry, one moment.");
        View row = bubble("Sorry, one moment.");
        assertTrue(waitFor(() -> row.findViewById(R.id.message_state_failed).isShown()));
        // The failed message must not have reached the server.
        assertFalse(stored(MICHAEL).stream().anyMatch(m -> m.data.equals("Sorry, one moment.")));
        // Restores an answer that points at the chat server's loopback port, so the client can
        // reconnect.
        backend.onOpen("/msg_server", req -> new JSONObject().put("code", 0).put("priorIP", "127.0.0.1").put("port", chat.port()));
        assertTrue(waitFor(() -> chat.isOnline(AGENT)));
        // Tapping the failed mark opens the popup holding the resend entry.
        row.findViewById(R.id.message_state_failed).performClick();
        PopupWindow pop = popup();
        pop.getContentView().findViewById(R.id.resend_tv).performClick();
        assertTrue(waitFor(() -> "Sorry, one moment.".equals(lastStored(MICHAEL))));
        assertTrue(waitFor(() -> !bubble("Sorry, one moment.").findViewById(R.id.message_state_failed).isShown()));
        // Resending stores the message exactly once.
        assertEquals(1, stored(MICHAEL).stream().filter(m -> m.data.equals("Sorry, one moment.")).count());
    }

    @Test
    public void downloadOfTheFileServersLinkIsSavedUnderTheNameItCarries() throws Exception {
        // The handler answers with a JSON body holding the md5 parameter, so the saved file's
        // content shows which request it came from.
        backend.onOpen("/fileserver/downloadfile", req -> new JSONObject().put("md5", req.param("md5")));
        // The name query parameter carries the file name the test expects on the saved file.
        String url = "http://127.0.0.1:" + backend.port() + "/fileServer/downloadFile?md5=ab12&name=Price_list.xlsx";
        seed(20, MICHAEL, 5, "{\"subType\":4,\"content\":{\"url\":\"" + url + "\",\"name\":\"Price_list.xlsx\"}}", 100);
        open("Michael Brown");
        bubble("Price_list.xlsx").findViewById(R.id.file_layout).performClick();
        assertTrue(waitFor(() -> "Open".contentEquals(((TextView) bubble("Price_list.xlsx").findViewById(R.id.file_download_tv)).getText())));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Price_list.xlsx");
        // The saved bytes contain ab12 because the handler echoes the md5 parameter.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("ab12"));
    }
}
