/*
 * Robolectric tests of the chat tab against a local ChatServer and the test backend. openChatTab
 * must run first, because it fills the shared chat and main fields that every helper reads. Tests
 * then change server state, either through ChatServer calls or by editing its sessions and
 * messages under a lock on chat. They wait for the screen to catch up through row, names and text,
 * which read the tab's pull-to-refresh lists and badges. A few tests also fake the gestures, the
 * app's importance and connectivity broadcasts to reach the refresh, paging, notification and
 * reconnect paths.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.stub.backend.ChatActions;
import com.obtania.stub.chat.ChatServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 10: the IM link, the chat tab's session lists and the new-message notification. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

    /**
     * Owner id of the fixture web-chat sessions; session(), visitorSays and the seeded sessions
     * all match on it.
     */
    private static final int AGENT = 20001;
    /**
     * Second agent id; the tests only check that it comes online alongside AGENT.
     */
    private static final int FB_AGENT = 30001;

    /**
     * Set by openChatTab from startIm(); two tests first assign it from ChatActions.chatServer to
     * seed sessions, and openChatTab then replaces it.
     */
    private ChatServer chat;
    private MainActivity main;

    /** Logs in, taps the chat tab ("onlinemarketing") and returns once the IM link is up. */
    private void openChatTab() {
        // The server handle is taken before loginToMain(), so the tests can use it for lookups as
        // soon as the main screen is up.
        chat = startIm();
        main = loginToMain();
        main.findViewById(R.id.onlinemarketing).performClick();
        // Runs the work the tab click posted to the main looper, so callers start waiting from a
        // shown tab.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private PullToRefreshListView list(int tabFrame) {
        // Every tab frame holds its own list with the same pullToRefresh id, so the search starts
        // inside the frame to pick that tab's list.
        return main.findViewById(tabFrame).findViewById(R.id.pullToRefresh);
    }

    /** The names of the rows a tab's list holds, top to bottom. */
    private List<String> names(int tabFrame) {
        return names(list(tabFrame).getRefreshableView());
    }

    /** The row of the list that shows this name (it must be on screen). */
    private View row(int tabFrame, String name) {
        // Only laid-out children are scanned, not the adapter, so a row scrolled out of view is
        // never found and the assertion below fails with the name.
        ListView lv = list(tabFrame).getRefreshableView();
        // A one-slot array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                TextView t = lv.getChildAt(i).findViewById(R.id.name_tv);
                if (t != null && t.isShown() && name.contentEquals(t.getText())) {
                    found[0] = lv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        assertNotNull(name + " not on screen", found[0]);
        return found[0];
    }

    private String text(View root, int id) {
        View v = root.findViewById(id);
        // A hidden view reads as "", so a gone badge or unread count compares equal to the empty
        // string, as checked after marking a chat read. The view is cast to TextView without a
        // check.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    private ChatServer.Session session(int owner, int peer) {
        // Locks on chat, the same lock the tests hold while editing the server lists. It returns
        // the first session matching owner and peer, or null, which is how deletion is proven.
        synchronized (chat) {
            for (ChatServer.Session s : chat.sessions) {
                if (s.owner == owner && s.peer == peer) return s;
            }
        }
        return null;
    }

    /** Drags the list down from its top (refresh) or up from its end (next page) as a finger would. */
    private static void pull(PullToRefreshListView p, boolean down) {
        ListView lv = p.getRefreshableView();
        if (!down) {
            // The footer is the list's last item, so count - 2 is the last real row; it must be on
            // screen before an upward drag can load the next page.
            lv.setSelection(lv.getCount() - 2);  // the last row (the list's footer follows it)
            assertTrue(waitFor(() -> lv.getLastVisiblePosition() >= lv.getCount() - 2));
        }
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        // For a height of 800, a pull down starts at y=200 and moves 40 px a step to 600; a pull
        // up starts at 600 and ends at 200. The ten moves cover half the height.
        float y = down ? p.getHeight() / 4f : p.getHeight() * 3 / 4f;
        float step = (down ? 1 : -1) * p.getHeight() / 20f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves are spaced 16 ms apart and the up comes at 200 ms, so the library sees one
            // continuous drag.
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + step * 10, 0));
    }

    @Test
    public void imLogsInAndTheChatTabListsSessionsPinnedFirstWithUnreadBadges() {
        openChatTab();
        List<String> all = Arrays.asList("Carlos Diaz", "Michael Brown", "Tom Wilson", "Anna Schmidt", "Spam Visitor",
                "Fatima Khan", "Priya Sharma");
        // The result of waitFor is not asserted here; assertEquals follows so that a mismatch
        // prints both lists.
        waitFor(() -> names(R.id.all_fragment).equals(all));
        assertEquals(all, names(R.id.all_fragment));
        assertTrue(chat.isOnline(AGENT) && chat.isOnline(FB_AGENT));
        // shielded sessions don't count; the web chat has 2 + 1 unread, Messenger 1
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.chat_tab_all_badge));
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.chat_tab_messenger_badge));
        TextView badge = main.findViewById(R.id.chat_tab_all_badge);
        // readable() gets the badge view itself as the background its text colour is judged
        // against.
        assertTrue(readable(badge.getCurrentTextColor(), badge));
        View pinned = row(R.id.all_fragment, "Carlos Diaz");  // the pinned row's time reads on its colour
        // The pinned row's time is judged against the row's layout view, which carries the pinned
        // colour.
        assertTrue(readable(((TextView) pinned.findViewById(R.id.createtime)).getCurrentTextColor(), pinned.findViewById(R.id.layout)));
        assertEquals("2", text(row(R.id.all_fragment, "Michael Brown"), R.id.unreadcount));
        // Each filter tab keeps the All list's order, with the pinned chat first, and keeps only
        // the matching sessions.
        main.findViewById(R.id.chat_tab_unread).performClick();
        assertEquals(Arrays.asList("Carlos Diaz", "Michael Brown", "Tom Wilson"), names(R.id.unread_fragment));
        main.findViewById(R.id.chat_tab_echat).performClick();
        assertEquals(Arrays.asList("Carlos Diaz", "Michael Brown", "Anna Schmidt", "Spam Visitor", "Priya Sharma"),
                names(R.id.echat_fragment));
        main.findViewById(R.id.chat_tab_messenger).performClick();
        assertEquals(Arrays.asList("Tom Wilson", "Fatima Khan"), names(R.id.messenger_fragment));
    }

    @Test
    public void newMessageUpdatesTheListInFrontAndNotifiesInTheBackground() {
        openChatTab();
        // In the foreground a new message may only update the list; the empty notification check
        // below relies on this.
        appIs(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        // Arguments are visitor (peer), owner, event id and text; the notification key below is
        // built from the same peer and event id.
        chat.visitorSays(40002, AGENT, 102, "Price for 500 pcs?");
        // the newest unpinned session comes right after the pinned one, with its unread count on the tab
        assertTrue(waitFor(() -> names(R.id.all_fragment).subList(0, 2).equals(Arrays.asList("Carlos Diaz", "Anna Schmidt"))));
        assertEquals("Price for 500 pcs?", text(row(R.id.all_fragment, "Anna Schmidt"), R.id.content_tv));
        // The web-chat badge goes from 3 to 4 with this one new message.
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        assertTrue(chatNotifications(nm).isEmpty());

        // A cached importance makes the app count as in the background, so the next message must
        // raise a notification.
        appIs(main, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);  // the user left the app
        notificationSound(main);
        chat.visitorSays(40005, AGENT, 105, "Are you there?");
        assertTrue(waitFor(() -> !chatNotifications(nm).isEmpty()));
        Notification n = chatNotifications(nm).get(0);
        assertEquals("Priya Sharma: Are you there?", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1_40005_105", open.getStringExtra("chat_session_key"));
        assertEquals("40005", open.getStringExtra("PeerId"));
        // a second visitor's picture: its own notice, which opens its own chat; the list shows [Photo]
        chat.visitorSays(40002, AGENT, 102, "[img]http://127.0.0.1/sample.jpg[/img]");
        assertTrue(waitFor(() -> chatNotifications(nm).size() == 2));
        // The first notice's intent still opens its own session, so the second notice did not
        // overwrite it.
        assertEquals("1_40005_105", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("chat_session_key"));
        // The order of the notification list is not fixed, so the new notice is picked as
        // whichever entry is not n.
        Notification photo = chatNotifications(nm).get(0) == n ? chatNotifications(nm).get(1) : chatNotifications(nm).get(0);
        assertEquals("1_40002_102", shadowOf(photo.contentIntent).getSavedIntent().getStringExtra("chat_session_key"));
        assertTrue(waitFor(() -> "[Photo]".equals(text(row(R.id.all_fragment, "Anna Schmidt"), R.id.content_tv))));
        // a video gets a notice too
        chat.visitorSends(40005, AGENT, 105, 8, "{\"content\":{\"url\":\"http://127.0.0.1/sample.mp4\"}}");
        assertTrue(waitFor(() -> chatNotifications(nm).stream()
                .anyMatch(x -> "Priya Sharma: [Video]".equals(String.valueOf(shadowOf(x).getContentText())))));
    }

    @Test
    public void pullDownFetchesWhatThePushDidNotBring() {
        openChatTab();
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        ChatServer.Session s = session(AGENT, 40005);
        // The message is written straight into the server's store with no push sent, so only a
        // fetch from the server can bring it.
        synchronized (chat) {  // written on the server while the agent's push was lost
            ChatServer.Msg m = new ChatServer.Msg();
            m.id = 900001;
            m.owner = AGENT;
            m.peer = 40005;
            m.eventId = 105;
            m.from = 40005;
            m.type = 1;
            m.data = "Did you get my drawing?";
            // Seconds since the epoch, cut to int as the server fields are.
            m.time = (int) (System.currentTimeMillis() / 1000);
            chat.messages.add(m);
            // Making it the newest update moves the session right behind the pinned one once
            // fetched; unread 1 makes the badge go from 3 to 4.
            s.updateTime = m.time;
            s.unread = 1;
        }
        // Checked without waiting: it shows only that the list has not moved yet when the pull
        // starts.
        assertFalse(names(R.id.all_fragment).get(1).equals("Priya Sharma"));
        pull(list(R.id.all_fragment), true);
        assertTrue(waitFor(() -> names(R.id.all_fragment).get(1).equals("Priya Sharma")));
        assertEquals("Did you get my drawing?", text(row(R.id.all_fragment, "Priya Sharma"), R.id.content_tv));
        assertEquals("4", text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge));
    }

    @Test
    public void pullUpLoadsTheNextPageOfSessions() {
        chat = ChatActions.chatServer(backend);
        int now = (int) (System.currentTimeMillis() / 1000);
        synchronized (chat) {
            // 120 extra sessions of peer 40001 with event ids 1000 to 1119. Their update times run
            // from now-300000 down to now-307140 (for i=119), so they sort below the fixtures in
            // insertion order.
            for (int i = 0; i < 120; i++) {  // older chats of one visitor, one per enquiry
                ChatServer.Session s = new ChatServer.Session();
                s.owner = AGENT;
                s.peer = 40001;
                s.eventId = 1000 + i;
                s.appId = 10003;
                s.updateTime = now - 300000 - i * 60;
                chat.sessions.add(s);
            }
        }
        openChatTab();
        main.findViewById(R.id.chat_tab_echat).performClick();
        // the first page holds 100 of the 125 web chats
        assertTrue(waitFor(() -> names(R.id.echat_fragment).size() == 100));
        pull(list(R.id.echat_fragment), false);
        assertTrue(waitFor(() -> names(R.id.echat_fragment).size() == 125));
    }

    @Test
    public void pullUpSaysWhenThereIsNoMoreOrTheLinkIsDown() {
        openChatTab();
        main.findViewById(R.id.chat_tab_echat).performClick();
        assertTrue(waitFor(() -> names(R.id.echat_fragment).size() == 5));
        pull(list(R.id.echat_fragment), false);
        // With only 5 chats, a pull up finds nothing more and the list stays at 5.
        assertTrue(waitFor(() -> "No more chats".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(5, names(R.id.echat_fragment).size());
        // From here the address lookup answers code 1, so the app cannot reconnect after the drop
        // below.
        backend.onOpen("/msg_server", req -> new JSONObject().put("code", 1));  // the network stays down
        chat.dropAll();
        // The pull is only tried once the app's flag shows the broken link, so the toast comes
        // from the down-link path.
        assertTrue(waitFor(() -> CustomApplication.ecerimisbreak));
        pull(list(R.id.echat_fragment), false);
        assertTrue(waitFor(() -> main.getString(R.string.im_failed).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void unreadCountsAbove99ShowAs99Plus() {
        chat = ChatActions.chatServer(backend);
        // Set before the tab opens, so the first load already sees 150 unread.
        session(AGENT, 40001).unread = 150;
        openChatTab();
        // Any count above 99 reads "99+" on both the tab badge and the row.
        assertTrue(waitFor(() -> "99+".equals(text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge))));
        assertEquals("99+", text(row(R.id.all_fragment, "Michael Brown"), R.id.unreadcount));
    }

    @Test
    public void pinPutsTheSessionFirstAndUnpinPutsItBack() {
        openChatTab();
        main.findViewById(R.id.chat_tab_echat).performClick();
        assertTrue(waitFor(() -> names(R.id.echat_fragment).size() == 5));
        View michael = row(R.id.echat_fragment, "Michael Brown");
        assertEquals("Pin", text(michael, R.id.top_tv));
        michael.findViewById(R.id.swipe_top).performClick();
        // two pinned chats: the newer one first
        assertTrue(waitFor(() -> names(R.id.echat_fragment).subList(0, 2).equals(Arrays.asList("Michael Brown", "Carlos Diaz"))));
        assertTrue(session(AGENT, 40001).top);
        michael = row(R.id.echat_fragment, "Michael Brown");
        assertEquals("Unpin", text(michael, R.id.top_tv));
        michael.findViewById(R.id.swipe_top).performClick();
        // Unpinning returns Michael Brown to its place after the still-pinned Carlos Diaz.
        assertTrue(waitFor(() -> names(R.id.echat_fragment).subList(0, 2).equals(Arrays.asList("Carlos Diaz", "Michael Brown"))));
        assertFalse(session(AGENT, 40001).top);
    }

    @Test
    public void shieldAsksFirstAndDeleteOnlyAfterConfirming() {
        openChatTab();
        main.findViewById(R.id.chat_tab_echat).performClick();
        assertTrue(waitFor(() -> names(R.id.echat_fragment).size() == 5));
        row(R.id.echat_fragment, "Michael Brown").findViewById(R.id.swipe_shield).performClick();
        Dialog ask = latestDialog();
        // The question is the im_shield_hit string followed by the name and "?".
        assertTrue(texts(ask).contains(main.getString(R.string.im_shield_hit) + "Michael Brown?"));
        ask.findViewById(R.id.confirm).performClick();
        // a shielded chat stays in the list but its unread messages leave the badge
        assertTrue(waitFor(() -> session(AGENT, 40001).shield == 1 && "1".equals(text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge))));
        assertTrue(waitFor(() -> "Unshield".equals(text(row(R.id.echat_fragment, "Michael Brown"), R.id.shield_tv))));
        // lifting the shield asks nothing
        row(R.id.echat_fragment, "Michael Brown").findViewById(R.id.swipe_shield).performClick();
        // Lifting the shield returns the 2 unread, so the badge goes back to 3.
        assertTrue(waitFor(() -> session(AGENT, 40001).shield == 0 && "3".equals(text(main.getWindow().getDecorView(), R.id.chat_tab_echat_badge))));

        row(R.id.echat_fragment, "Anna Schmidt").findViewById(R.id.swipe_delete).performClick();
        latestDialog().findViewById(R.id.cancel).performClick();
        // Lets any work the cancel posted run before checking that the server session still
        // exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(session(AGENT, 40002));
        row(R.id.echat_fragment, "Anna Schmidt").findViewById(R.id.swipe_delete).performClick();
        latestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(waitFor(() -> !names(R.id.echat_fragment).contains("Anna Schmidt")));
        // Confirming deletes the session on the server as well, and the All tab loses the row too.
        assertEquals(null, session(AGENT, 40002));
        assertFalse(names(R.id.all_fragment).contains("Anna Schmidt"));
    }

    @Test
    public void markReadAndUnreadFromTheAllList() {
        openChatTab();
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        View michael = row(R.id.all_fragment, "Michael Brown");
        assertEquals("Mark read", text(michael, R.id.read_tv));
        michael.findViewById(R.id.swipe_mark_read).performClick();
        assertTrue(waitFor(() -> session(AGENT, 40001).unread == 0));
        // Marking Michael Brown's 2 messages read takes the All badge from 4 to 2.
        assertTrue(waitFor(() -> "2".equals(text(main.getWindow().getDecorView(), R.id.chat_tab_all_badge))));
        assertEquals(Arrays.asList("Carlos Diaz", "Tom Wilson"), names(R.id.unread_fragment));
        assertEquals("", text(row(R.id.all_fragment, "Michael Brown"), R.id.unreadcount));

        row(R.id.all_fragment, "Michael Brown").findViewById(R.id.swipe_mark_read).performClick();
        // Marking unread again sets the count to 1, not back to 2, so the badge reads 3.
        assertTrue(waitFor(() -> session(AGENT, 40001).unread == 1));
        assertTrue(waitFor(() -> "3".equals(text(main.getWindow().getDecorView(), R.id.chat_tab_all_badge))));
        assertEquals(Arrays.asList("Carlos Diaz", "Michael Brown", "Tom Wilson"), names(R.id.unread_fragment));
    }

    @Test
    public void markFilterShowsOnlyChatsWithThatMark() {
        openChatTab();
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        chooseMark(R.id.high_quality_mark_rl);
        // Only Anna Schmidt carries the high-quality mark among the 7 chats.
        assertTrue(waitFor(() -> names(R.id.all_fragment).equals(Collections.singletonList("Anna Schmidt"))));
        assertEquals("Mark: High quality", text(main.getWindow().getDecorView(), R.id.chat_mark_tv));
        // a new message reloads the list: the filter still holds
        chat.visitorSays(40002, AGENT, 102, "Any news?");
        assertTrue(waitFor(() -> "Any news?".equals(text(row(R.id.all_fragment, "Anna Schmidt"), R.id.content_tv))));
        assertEquals(Collections.singletonList("Anna Schmidt"), names(R.id.all_fragment));
        // each tab keeps its own filter
        main.findViewById(R.id.chat_tab_echat).performClick();
        // The web-chat tab shows the plain label, because the All tab's filter is kept per tab.
        assertEquals("Mark", text(main.getWindow().getDecorView(), R.id.chat_mark_tv));
        chooseMark(R.id.useless_mark_rl);
        assertTrue(waitFor(() -> names(R.id.echat_fragment).equals(Collections.singletonList("Spam Visitor"))));
        main.findViewById(R.id.chat_tab_all).performClick();
        // Choosing the all-marks row clears the filter and brings back all 7 chats.
        chooseMark(R.id.all_mark_rl);
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
    }

    private void chooseMark(int markRow) {
        // The popup must close after a row is picked, as checked below.
        main.findViewById(R.id.chat_mark_tv).performClick();
        android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(markRow).performClick();
        assertFalse(pop.isShowing());
    }

    @Test
    public void loginFromElsewhereEndsTheSessionWithANotice() {
        openChatTab();
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        chat.kick(AGENT);
        // The kick from the server must raise an AlertDialog; its positive button leads to the
        // login screen, and the agent stays offline.
        assertTrue(waitFor(() -> latestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(texts(dialog).contains("亲，您的账号已在异地强制登陆！"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(main) instanceof LoginActivity);
        assertFalse(chat.isOnline(AGENT));
    }

    @Test
    public void droppedLinkLogsInAgainAndKeepsReceiving() {
        openChatTab();
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        chat.dropAll();
        // The agent must first be seen offline and then online again, proving a fresh login after
        // the drop.
        assertTrue(waitFor(() -> !chat.isOnline(AGENT)));
        assertTrue(waitFor(() -> chat.isOnline(AGENT)));
        chat.visitorSays(40001, AGENT, 101, "Still there?");
        assertTrue(waitFor(() -> "Still there?".equals(text(row(R.id.all_fragment, "Michael Brown"), R.id.content_tv))));
        // Michael Brown had 2 unread, so the message received after the reconnect makes 3.
        assertEquals("3", text(row(R.id.all_fragment, "Michael Brown"), R.id.unreadcount));
    }

    @Test
    public void imLogsInWhenTheNetworkComesBack() {
        boolean[] offline = {true};
        int[] lookups = {0};
        // The pre-increment counts every lookup and the comparison is always true, so the answer
        // depends only on offline[0]: code 1 means no server, code 0 gives this host and the chat
        // port.
        backend.onOpen("/msg_server", req -> ++lookups[0] > 0 && offline[0] ? new JSONObject().put("code", 1)
                : new JSONObject().put("code", 0).put("priorIP", "127.0.0.1").put("port", chat.port()));
        openChatTab();
        assertTrue(waitFor(() -> lookups[0] >= 1));  // the main screen may ask more than once
        // Runs 500 ms of posted work so any retries happen, and the agent must still be offline
        // with an empty list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(chat.isOnline(AGENT));
        assertTrue(names(R.id.all_fragment).isEmpty());

        // The down broadcast comes first and offline is cleared before the up broadcast, so the
        // lookup that the restored network triggers gets the server address.
        network(false);
        offline[0] = false;
        network(true);
        assertTrue(waitFor(() -> names(R.id.all_fragment).size() == 7));
        assertTrue(chat.isOnline(AGENT));
    }

    /** The system's connectivity broadcast after Wi-Fi goes or comes back. */
    private void network(boolean up) {
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // Mobile data is always marked disconnected, so Wi-Fi alone decides whether the network
        // counts as up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Delivers the broadcast to the app's receivers before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        // Walks the dialog's whole view tree depth first and gathers the text of every TextView,
        // nested ones included, for contains checks.
        collectTexts(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
