/*
 * Robolectric tests that drive the chat settings, search, people and call screens by clicking
 * views and then check both the screens and the records of a fake chat server. A new server is
 * started before each test and kept in chat, and tests change or read its users, commons,
 * sessions, messages and callSignals while holding its lock. Most tests first go through chatTab,
 * which logs in and sets main, and then follow screens with next, which returns the screen opened
 * from the one given. A screen that finishes with a result passes it back through back, and
 * waitFor polls for work the app does in the background.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.echat.ui.AddTerminologyActivity;
import com.obtania.maoyt.echat.ui.ChatPersonActivity;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.echat.ui.MessengerChatActivity;
import com.obtania.maoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.stub.chat.ChatServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 12: chat settings (canned replies, auto replies, tone, profile), search, people and calls. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest extends AppTestBase {

    /**
     * Id of the signed-in agent on the fake server: canned replies, user settings, sessions and
     * sent messages are all looked up or filtered by it.
     */
    private static final int AGENT = 20001;
    /**
     * Visitor id that the outgoing call in callMichael must be addressed to, and the sender id the
     * tests use when they answer that call.
     */
    private static final int MICHAEL = 40001;

    /**
     * A new server comes from connect before each test; tests hold its lock while they change or
     * read its collections, so each change is seen whole.
     */
    private ChatServer chat;
    /**
     * Set only by chatTab, so every helper that clicks on main must run after chatTab.
     */
    private MainActivity main;

    @Before
    public void connect() {
        chat = startIm();
    }

    /** Logs in and opens the chat tab. */
    private void chatTab() {
        main = loginToMain();
        main.findViewById(R.id.onlinemarketing).performClick();
        // The settings link appears only once the chat tab's content is shown, so a click made
        // before this wait could miss it.
        assertTrue(waitFor(() -> main.findViewById(R.id.chat_setting_tv) != null));
        // the chat is connected, as the user sees it: web chat and Messenger logged in
        assertTrue(waitFor(() -> IMLoginManager.instance().isLogined() && IMLoginManager.instance().getFbLoginId() != 0));
    }

    /** The chat tab's settings screen. */
    private Activity settings() {
        // Calls chatTab first, because the settings link lives on main.
        chatTab();
        main.findViewById(R.id.chat_setting_tv).performClick();
        return next(main);
    }

    /** Hands the result of a finished screen to the one that started it, as the system does. */
    private static void back(Activity parent, Activity child) {
        // The asserted wait makes a screen that never finishes fail here, instead of sending an
        // empty result.
        assertTrue(waitFor(child::isFinishing));
        // Passes the child's own starting intent back, so the parent can match it to its request,
        // together with the result code and data the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the work that the parent's result handler posts, so the caller can assert on it
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the agent's type 1 records in server order; the canned-reply test uses it to show that
     * a deletion reached the server and not only the list.
     */
    private List<String> cannedOnServer() {
        List<String> out = new ArrayList<>();
        synchronized (chat) {
            for (ChatServer.Common c : chat.commons) {
                if (c.user == AGENT && c.type == 1) out.add(c.data);
            }
        }
        return out;
    }

    /**
     * Reads only the rows that are laid out, not the adapter, and skips rows without a
     * common_content view, such as the list's header and footer.
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.common_content);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Returns the first laid-out row whose text matches exactly, and throws rather than returning
     * null, so a missing row fails with its text.
     */
    private static View child(ListView lv, String text) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.common_content);
            if (t != null && text.contentEquals(t.getText())) return lv.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * One editor serves both canned replies and auto-responder texts; clicking add_layout saves
     * the text, and back then waits for the screen to finish.
     */
    private static void saveTerminology(Activity edit, String text) {
        ((EditText) edit.findViewById(R.id.et)).setText(text);
        edit.findViewById(R.id.add_layout).performClick();
    }

    // ------------------------------------------------------------------ canned and auto replies

    @Test
    public void cannedRepliesAreListedAddedEditedAndDeleted() {
        Activity set = settings();
        set.findViewById(R.id.terminology_layout).performClick();
        Activity list = next(set);
        // The pull-to-refresh view wraps the ListView whose rows are read.
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pullToRefresh)).getRefreshableView();
        assertTrue(waitFor(() -> rows(lv).equals(Arrays.asList("Thank you for your enquiry, we will reply soon.",
                "Could you tell me the quantity you need?"))));

        list.findViewById(R.id.add_layouts).performClick();
        Activity add = next(list);
        saveTerminology(add, "Samples are free, you pay the freight.");
        back(list, add);
        // A new reply is added at the end, so it is the third row, at index 2.
        assertTrue(waitFor(() -> rows(lv).size() == 3));
        assertEquals("Samples are free, you pay the freight.", rows(lv).get(2));

        View row = child(lv, "Could you tell me the quantity you need?");
        // Clicking a row at its adapter position opens the editor, filled with that row's text.
        lv.performItemClick(row, lv.getPositionForView(row), 0);
        Activity edit = next(list);
        assertEquals("Could you tell me the quantity you need?", text(edit, R.id.et));
        saveTerminology(edit, "How many pieces do you need?");
        back(list, edit);
        assertTrue(waitFor(() -> rows(lv).contains("How many pieces do you need?")));

        child(lv, "Thank you for your enquiry, we will reply soon.").findViewById(R.id.Delete).performClick();
        // Deleting asks for confirmation in a dialog first.
        latestDialog().findViewById(R.id.confirm).performClick();
        // The edited reply keeps its place ahead of the new one, both on the server and in the
        // list.
        assertTrue(waitFor(() -> cannedOnServer().equals(Arrays.asList("How many pieces do you need?",
                "Samples are free, you pay the freight."))));
        assertEquals(Arrays.asList("How many pieces do you need?", "Samples are free, you pay the freight."), rows(lv));
    }

    @Test
    public void autoResponderTextsAndSwitchesFollowTheServer() {
        synchronized (chat) {
            // With 0 both switches start checked, as the wait below requires.
            chat.users.get(AGENT).autoReply = 0;  // both on
        }
        Activity set = settings();
        assertTrue(waitFor(() -> text(set, R.id.offline_autoresponder_content)
                .equals("We are offline now and will reply within 24 hours.")));
        assertEquals("Hello, welcome! How can I help you?", text(set, R.id.online_autoresponder_content));
        CompoundButton offline = set.findViewById(R.id.offline_autoresponder_tb);
        CompoundButton online = set.findViewById(R.id.online_autoresponder_tb);
        assertTrue(waitFor(() -> offline.isChecked() && online.isChecked()));

        // Worked example: starting from 0, turning offline off stores 1, and then turning online
        // off stores 4.
        offline.performClick();
        assertTrue(waitFor(() -> chat.users.get(AGENT).autoReply == 1));
        online.performClick();
        assertTrue(waitFor(() -> chat.users.get(AGENT).autoReply == 4));

        // The online row opens the same editor used for canned replies, filled with the current
        // online text.
        set.findViewById(R.id.online_autoresponder_rl).performClick();
        Activity edit = next(set);
        assertTrue(edit instanceof AddTerminologyActivity);
        assertEquals("Hello, welcome! How can I help you?", text(edit, R.id.et));
        saveTerminology(edit, "Hi! Leave your email and we will answer soon.");
        back(set, edit);
        // There is no wait here: the new text must already be shown once back has run the main
        // looper.
        assertEquals("Hi! Leave your email and we will answer soon.", text(set, R.id.online_autoresponder_content));
        synchronized (chat) {
            assertTrue(chat.commons.stream().anyMatch(c -> c.type == 2 && c.data.equals("Hi! Leave your email and we will answer soon.")));
        }
    }

    @Test
    public void autoResponderShowsOnlyOfflineAndOnlineTextsNeverACannedReply() {
        synchronized (chat) {
            // Removing every type 2 record leaves no online text on the server; autoReply 2 then
            // gives offline on and online off, as checked below.
            chat.commons.removeIf(c -> c.type == 2);
            chat.users.get(AGENT).autoReply = 2;
        }
        Activity set = settings();
        assertTrue(waitFor(() -> text(set, R.id.offline_autoresponder_content)
                .equals("We are offline now and will reply within 24 hours.")));
        // no online text on the server: the default one, not one of the canned replies
        assertEquals(set.getString(R.string.online_autoresponder_content), text(set, R.id.online_autoresponder_content));
        assertTrue(waitFor(() -> ((CompoundButton) set.findViewById(R.id.offline_autoresponder_tb)).isChecked()));
        assertFalse(((CompoundButton) set.findViewById(R.id.online_autoresponder_tb)).isChecked());
        // its editor adds a new online text
        set.findViewById(R.id.online_autoresponder_rl).performClick();
        Activity edit = next(set);
        saveTerminology(edit, "We are online.");
        back(set, edit);
        assertEquals("We are online.", text(set, R.id.online_autoresponder_content));
        synchronized (chat) {
            // Saving adds a new type 2 record holding the online text.
            assertTrue(chat.commons.stream().anyMatch(c -> c.type == 2 && c.data.equals("We are online.")));
        }
    }

    @Test
    public void localAutoReplySwitchIsKept() {
        Activity set = settings();
        set.findViewById(R.id.auto_reply_layout).performClick();
        Activity auto = next(set);
        CompoundButton sw = auto.findViewById(R.id.autoreply_switch);
        // The local auto reply starts off, and its options stay hidden until it is turned on.
        assertFalse(sw.isChecked());
        assertFalse(auto.findViewById(R.id.auto_layout).isShown());
        sw.performClick();
        assertTrue(auto.findViewById(R.id.auto_layout).isShown());
        // title_left_layout is the screen's back control, which finishes it.
        auto.findViewById(R.id.title_left_layout).performClick();
        assertTrue(auto.isFinishing());
        main.findViewById(R.id.chat_setting_tv).performClick();
        // The new screen must read the state stored by the earlier click.
        assertTrue(((CompoundButton) next(main).findViewById(R.id.autoreply_switch)).isChecked());
    }

    @Test
    public void messageToneSwitchIsKept() throws Exception {
        Activity set = settings();
        set.findViewById(R.id.message_tone_layout).performClick();
        Activity tone = next(set);
        CompoundButton sw = tone.findViewById(R.id.notification_toggle);
        // Message tone is on by default.
        assertTrue(sw.isChecked());
        sw.performClick();
        set.findViewById(R.id.message_tone_layout).performClick();
        // A new tone screen, opened again from settings, must show the switch off.
        assertFalse(((CompoundButton) next(set).findViewById(R.id.notification_toggle)).isChecked());
        // with the switch off, a message that arrives while the app is left neither rings nor posts a notice
        appIs(set, android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        notificationSound(set);
        chat.visitorSays(40005, AGENT, 105, "Are you there?");
        // Waits for the message to reach the session list, so the empty check below is made after
        // it arrived.
        assertTrue(waitFor(() -> "Are you there?".equals(com.brivazo.tt.imservice.manager.IMSessionManager.instance()
                .findRecentInfo("1_40005_105", 10003).getLatestMsgData())));
        Thread.sleep(200);  // the message's event follows the session's update
        shadowOf(Looper.getMainLooper()).idle();
        // With the tone switch off, no chat notification may be posted.
        assertTrue(chatNotifications(set.getSystemService(NotificationManager.class)).isEmpty());
    }

    @Test
    public void messageToneSendsToTheAppsSystemSettingsWhenNotificationsAreOff() {
        Activity set = settings();
        // With notifications turned off for the app, opening the tone screen shows a confirm
        // dialog.
        shadowOf(set.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        set.findViewById(R.id.message_tone_layout).performClick();
        next(set);
        Dialog ask = ShadowDialog.getShownDialogs().stream()  // loading dialogs of other screens may come and go
                .filter(d -> d.isShowing() && d.findViewById(R.id.confirm) != null).findFirst().orElse(null);
        assertNotNull(ask);
        ask.findViewById(R.id.confirm).performClick();
        // Confirming must open the system's details page for this app, as the two asserts check by
        // action and package Uri.
        Intent settingsPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settingsPage.getAction());
        assertEquals("package:" + set.getPackageName(), settingsPage.getData().toString());
    }

    // ------------------------------------------------------------------ profile

    /** The profile screen, just after a picture was picked from the album as the avatar. */
    private Activity profileWithAvatarPicked() throws Exception {
        // The fake provider's file list is static, so it is cleared to drop files left by earlier
        // tests.
        ChatScreensTest.FakeMedia.files.clear();
        // Registers the fake provider under the media authority, so the content Uri returned below
        // can be resolved.
        org.robolectric.Robolectric.buildContentProvider(ChatScreensTest.FakeMedia.class).create("media");
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // The bytes only have to be something to upload.
        java.nio.file.Files.write(picture.toPath(), "my-face".getBytes("UTF-8"));
        ChatScreensTest.FakeMedia.files.add(picture.getAbsolutePath());
        // Both permissions are granted up front, so choosing the album leads straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Activity set = settings();
        // Waits for the profile to load; the email and birthday checked next come from the same
        // profile.
        assertTrue(waitFor(() -> "Demo Seller".equals(text(set, R.id.name_tv))));
        set.findViewById(R.id.profile_layout).performClick();
        Activity me = next(set);
        assertTrue(waitFor(() -> "sales@demo-trade.example".equals(text(me, R.id.email_Tv))));
        assertEquals("1990-05-20", text(me, R.id.birthday_tv));

        me.findViewById(R.id.pic_layout).performClick();
        latestDialog().findViewById(R.id.photo_layout).performClick();
        // The album option starts a pick for result, and receiveResult hands back the chosen Uri.
        Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/0")));
        // Returns as soon as the result is delivered, while the upload may still be running, which
        // the next two tests rely on.
        return me;
    }

    @Test
    public void profileAvatarAndBirthdayAreSaved() throws Exception {
        Activity me = profileWithAvatarPicked();
        assertTrue(waitFor(() -> me.getString(R.string.im_avatar_update_success).equals(ShadowToast.getTextOfLatestToast())));
        // The server's avatar must now point to an uploaded file.
        assertTrue(chat.users.get(AGENT).avatar.contains("/uploads/chat/"));

        me.findViewById(R.id.birthday_layout).performClick();
        Dialog picker = latestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        // collect walks the dialog depth first, so the wheels come in layout order, which the
        // values below treat as year, month and day.
        collect(picker.getWindow().getDecorView(), NumberPicker.class, wheels);
        wheels.get(0).setValue(1988);
        wheels.get(1).setValue(3);
        wheels.get(2).setValue(15);
        // The confirm control is found by its text, since the picker dialog is searched by text
        // rather than by id.
        find(picker.getWindow().getDecorView(), me.getString(R.string.im_confirm)).performClick();
        // The new date is shown at once; the server's copy is awaited, because it is saved in the
        // background.
        assertEquals("1988-03-15", text(me, R.id.birthday_tv));
        assertTrue(waitFor(() -> "1988-03-15".equals(chat.users.get(AGENT).birthday)));
    }

    @Test
    public void avatarIsSavedWhenTheProfileIsLeftDuringItsUpload() throws Exception {
        Activity me = profileWithAvatarPicked();
        // Destroys the screen right after the pick; the upload must still finish and reach the
        // server.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(me);
        assertTrue(waitFor(() -> chat.users.get(AGENT).avatar.contains("/uploads/chat/")));
    }

    @Test
    public void statusChosenOnTheStatusScreenReachesTheServer() {
        Activity set = settings();
        set.findViewById(R.id.profile_layout).performClick();
        Activity me = next(set);
        // The status line starts as online.
        assertTrue(waitFor(() -> "online".equals(text(me, R.id.oline_status_tv))));
        me.findViewById(R.id.oline_status_layout).performClick();
        Activity status = next(me);
        // The mark next to the current status must be shown.
        assertEquals(View.VISIBLE, status.findViewById(R.id.oline_status_iv).getVisibility());
        status.findViewById(R.id.departure_layout).performClick();
        back(me, status);
        assertEquals("departure", text(me, R.id.oline_status_tv));
        // Choosing departure must store onlineStatus 2 on the server.
        assertTrue(waitFor(() -> chat.users.get(AGENT).onlineStatus == 2));
    }

    /**
     * Depth-first and pre-order, the root included, so results keep layout order.
     */
    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /**
     * Buttons are TextViews too, so this finds them by their label; it throws if no view matches.
     */
    private static View find(View root, String text) {
        List<TextView> all = new ArrayList<>();
        collect(root, TextView.class, all);
        for (TextView t : all) {
            if (text.contentEquals(t.getText())) return t;
        }
        throw new AssertionError("no " + text);
    }

    // ------------------------------------------------------------------ search

    /** Once the chat list shows, searches it for the key (the keyboard's search key). */
    private Activity search(String key) {
        chatTab();
        ListView lv = ((PullToRefreshListView) main.findViewById(R.id.all_fragment).findViewById(R.id.pullToRefresh))
                .getRefreshableView();
        // the search takes the web and Messenger chats once: wait until both are listed (Fatima Khan is on Messenger)
        assertTrue(waitFor(() -> lv.getCount() > 5 && names(lv).contains("Fatima Khan")));
        main.findViewById(R.id.chat_search_tv).performClick();
        Activity s = next(main);
        EditText et = s.findViewById(R.id.search_et);
        et.setText(key);
        // Sending the search action is how the keyboard's search key acts on the field.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return s;
    }

    /**
     * An empty list stands for a hidden result list, so a GONE list reads as no match; only
     * laid-out rows are read.
     */
    private static List<String> found(Activity s) {
        RecyclerView rv = s.findViewById(R.id.search_list);
        List<String> out = new ArrayList<>();
        if (rv.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.name_tv)).getText().toString());
        }
        return out;
    }

    /** A hundred chats of one visitor, all newer than Anna's. */
    private void hundredNewerChats(int now) {
        // Worked example: i from 0 to 99 gives updateTime from now-5000 down to now-5099 and
        // eventIds 1000 to 1099, all much newer than now-900000.
        for (int i = 0; i < 100; i++) {
            ChatServer.Session s = new ChatServer.Session();
            s.owner = AGENT;
            s.peer = 40003;
            s.eventId = 1000 + i;
            s.appId = 10003;
            s.updateTime = now - 5000 - i;
            chat.sessions.add(s);
        }
    }

    @Test
    public void searchFiltersTheLoadedChatsThenAsksTheServerForOlderOnes() {
        // Seconds since the epoch, the unit that updateTime is given in here.
        int now = (int) (System.currentTimeMillis() / 1000);
        synchronized (chat) {
            hundredNewerChats(now);  // they push Anna's first enquiry off the first page
            ChatServer.Session old = new ChatServer.Session();
            old.owner = AGENT;
            old.peer = 40002;
            old.eventId = 77;
            old.appId = 10003;
            // now-900000 is older than all hundred added chats, so this session falls off the
            // first page.
            old.updateTime = now - 900000;
            chat.sessions.add(old);
        }
        Activity s = search("ANNA");
        // At first only Anna's newer, loaded chat matches.
        assertTrue(waitFor(() -> found(s).equals(Arrays.asList("Anna Schmidt"))));
        // view more asks the server for older chats, which adds the session with event 77 as a
        // second Anna row.
        s.findViewById(R.id.view_more_ll).performClick();
        assertTrue(waitFor(() -> found(s).equals(Arrays.asList("Anna Schmidt", "Anna Schmidt"))));
        RecyclerView rv = s.findViewById(R.id.search_list);
        // Row 1 is that older session; opening it must pass its event id as a string extra.
        rv.getChildAt(1).findViewById(R.id.layout).performClick();
        Activity c = next(s);
        assertTrue(c instanceof EChatActivity);
        assertEquals("77", c.getIntent().getStringExtra("Eventid"));
    }

    @Test
    public void searchShowsOlderChatsFromTheServerWhenNoLoadedChatMatches() {
        int now = (int) (System.currentTimeMillis() / 1000);
        synchronized (chat) {
            hundredNewerChats(now);  // they push Anna's only chat off the first page
            // Moves every session with peer 40002 far back, so none of Anna's chats is loaded.
            chat.sessions.stream().filter(s -> s.peer == 40002).forEach(s -> s.updateTime = now - 900000);
        }
        Activity s = search("ANNA");
        shadowOf(Looper.getMainLooper()).idle();
        // With no loaded match the result list is hidden, but view more can still be used.
        assertEquals(View.GONE, s.findViewById(R.id.search_list).getVisibility());
        tap(s.findViewById(R.id.view_more_ll));
        assertTrue(waitFor(() -> found(s).equals(Arrays.asList("Anna Schmidt"))));
    }

    @Test
    public void searchMatchesNameAndEmailInAnyCaseAndPhoneDigits() {
        // Upper-case input must match lower-case email addresses.
        Activity s = search("BUYER-T");  // anna@buyer-two…, carlos@buyer-three…
        assertTrue(waitFor(() -> found(s).size() == 2));
        assertTrue(found(s).containsAll(Arrays.asList("Anna Schmidt", "Carlos Diaz")));
        EditText et = s.findViewById(R.id.search_et);
        // Changing the text alone, without the search key, must filter again, which waitFound
        // relies on.
        et.setText("555 01");
        assertEquals(Arrays.asList("Michael Brown"), waitFound(s, 1));
        et.setText("fatima");  // a Messenger contact
        assertEquals(Arrays.asList("Fatima Khan"), waitFound(s, 1));
        et.setText("nobody");
        shadowOf(Looper.getMainLooper()).idle();
        // No match hides the result list.
        assertEquals(View.GONE, s.findViewById(R.id.search_list).getVisibility());
    }

    /**
     * The result of waitFor is ignored, so a failing assertEquals in the caller shows the list
     * that was actually found.
     */
    private static List<String> waitFound(Activity s, int n) {
        waitFor(() -> found(s).size() == n);
        return found(s);
    }

    // ------------------------------------------------------------------ people

    /** Taps the row of this name in the chat tab's "all" list and returns the conversation. */
    private Activity conversation(String name) {
        chatTab();
        ListView lv = ((PullToRefreshListView) main.findViewById(R.id.all_fragment).findViewById(R.id.pullToRefresh))
                .getRefreshableView();
        // A one-element array, because the lambda cannot assign a local; it stays -1 until the
        // name is seen.
        int[] pos = {-1};
        waitFor(() -> {
            for (int i = 0; i < lv.getChildCount(); i++) {
                TextView t = lv.getChildAt(i).findViewById(R.id.name_tv);
                // Adapter position is the first visible position plus the child index; the click
                // below turns it back into a child index.
                if (t != null && name.contentEquals(t.getText())) pos[0] = lv.getFirstVisiblePosition() + i;
            }
            return pos[0] >= 0;
        });
        // pos[0] is not checked after the wait, so a name that never appears makes this click fail
        // instead.
        lv.performItemClick(lv.getChildAt(pos[0] - lv.getFirstVisiblePosition()), pos[0], 0);
        return next(main);
    }

    @Test
    public void visitorInfoShowsTheVisitorsDetails() {
        Activity c = conversation("Anna Schmidt");
        c.findViewById(R.id.chat_person_tv).performClick();
        Activity info = next(c);
        assertTrue(info instanceof ChatPersonActivity);
        assertTrue(waitFor(() -> "Anna Schmidt".equals(text(info, R.id.name_tv))));
        assertEquals("Email: anna@buyer-two.example", text(info, R.id.email_tv));
        assertEquals("Phone: +49 30 0000", text(info, R.id.phone_tv));
        assertEquals("Country: Germany", text(info, R.id.country_tv));
        // layout_chat leads back to the conversation by finishing the info screen.
        info.findViewById(R.id.layout_chat).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void messengerContactInfoShowsNameAndChannel() {
        Activity c = conversation("Tom Wilson");
        // Tom Wilson's chat opens the Messenger screen, and its info shows the channel.
        assertTrue(c instanceof MessengerChatActivity);
        c.findViewById(R.id.chat_person_tv).performClick();
        Activity info = next(c);
        assertTrue(waitFor(() -> "Tom Wilson".equals(text(info, R.id.name_tv))));
        assertEquals("WhatsApp", text(info, R.id.message_type));
    }

    @Test
    public void userFoundBySearchCanBeWrittenTo() {
        Activity set = settings();
        set.findViewById(R.id.person_layout).performClick();
        Activity find = next(set);
        EditText et = find.findViewById(R.id.search_et);
        et.setText("carlos");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView users = find.findViewById(R.id.user_list);
        // The list must be shown with exactly one user before its row is read.
        assertTrue(waitFor(() -> users.isShown() && users.getChildCount() == 1));
        assertEquals("carlos@buyer-three.example", ((TextView) users.getChildAt(0).findViewById(R.id.email_tv)).getText().toString());
        // Opening the found user shows a detail screen, and layout_chat on it opens a
        // conversation.
        users.performItemClick(users.getChildAt(0), 0, 0);
        Activity detail = next(find);
        assertEquals("Carlos Diaz", text(detail, R.id.name));
        assertEquals("Phone: +34 91 0000", text(detail, R.id.phone_tv));
        detail.findViewById(R.id.layout_chat).performClick();
        Activity c = next(detail);
        ((EditText) c.findViewById(R.id.message_text)).setText("Hello Carlos, about your order.");
        // The send control appears only once there is text.
        assertTrue(waitFor(() -> c.findViewById(R.id.send_message_tv).isShown()));
        c.findViewById(R.id.send_message_tv).performClick();
        assertTrue(waitFor(() -> {
            synchronized (chat) {
                // The message must reach the server addressed to peer 40003 with eventId 0.
                return chat.messages.stream().anyMatch(m -> m.owner == AGENT && m.peer == 40003 && m.eventId == 0
                        && m.data.equals("Hello Carlos, about your order."));
            }
        }));
    }

    // ------------------------------------------------------------------ calls

    private IMMessage.IMAudioVideoCall lastSignal() {
        // Returns null until the first signal exists, so waitFor can poll it safely.
        return chat.callSignals.isEmpty() ? null : chat.callSignals.get(chat.callSignals.size() - 1);
    }

    /** From Michael Brown's conversation: Info, call, voice. */
    private Activity callMichael() {
        Activity c = conversation("Michael Brown");
        c.findViewById(R.id.chat_person_tv).performClick();
        Activity info = next(c);
        assertTrue(waitFor(() -> "Michael Brown".equals(text(info, R.id.name_tv))));
        info.findViewById(R.id.voice_call_layout).performClick();
        // A dialog asks again, and its own voice_call_layout picks a voice call.
        latestDialog().findViewById(R.id.voice_call_layout).performClick();
        Activity call = next(info);
        assertTrue(call instanceof ChatSingleActivity);
        assertTrue(waitFor(() -> lastSignal() != null));
        // The first signal is an audio call request to Michael.
        assertEquals(IMBaseDefine.AVCallStatus.REQUEST, lastSignal().getStatus());
        assertEquals(MICHAEL, lastSignal().getToId());
        assertEquals(IMBaseDefine.StreamType.AUDIO, lastSignal().getStreamType());
        return call;
    }

    @Test
    public void outgoingCallConnectsWhenTheVisitorAnswersAndHangsUp() {
        Activity call = callMichael();
        assertTrue(texts(call).contains("calling"));
        // The answer reuses the room id of the request.
        chat.visitorCalls(MICHAEL, AGENT, 0, lastSignal().getRoomId(), IMBaseDefine.AVCallStatus.ACCEPT, false);
        // Once connected, the status text hides and the call controls show.
        assertTrue(waitFor(() -> !call.findViewById(R.id.descripe).isShown() && call.findViewById(R.id.switch_mute).isShown()));
        call.findViewById(R.id.wr_switch_mute).performClick();
        call.findViewById(R.id.wr_hand_free).performClick();
        AudioManager audio = call.getSystemService(AudioManager.class);
        // The mute and hands-free buttons act directly on AudioManager.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        call.findViewById(R.id.switch_hang_up).performClick();
        // CANCLE is the status that hanging up sends.
        assertTrue(waitFor(() -> lastSignal().getStatus() == IMBaseDefine.AVCallStatus.CANCLE));
        assertTrue(call.isFinishing());
        // other apps get the microphone and the earpiece back
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(call);
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
    }

    @Test
    public void incomingCallIsAnsweredAndEndsWhenTheVisitorHangsUp() {
        chatTab();
        // The call is sent only after the server sees the agent online.
        assertTrue(waitFor(() -> chat.isOnline(AGENT)));
        chat.visitorCalls(40005, AGENT, 105, 7001, IMBaseDefine.AVCallStatus.REQUEST, true);
        Activity call = next(main);
        assertTrue(call instanceof ChatSingleActivity);
        assertTrue(waitFor(() -> texts(call).contains("invites you to video call")));
        NotificationManager nm = call.getSystemService(NotificationManager.class);
        // A new incoming call must post its notice before it is answered.
        assertNotNull(shadowOf(nm).getNotification(10086));  // the call's notice
        call.findViewById(R.id.wr_switch_accept).performClick();
        // Accepting must send ACCEPT back to the caller in the same room, 7001.
        assertTrue(waitFor(() -> lastSignal() != null && lastSignal().getStatus() == IMBaseDefine.AVCallStatus.ACCEPT));
        assertEquals(40005, lastSignal().getToId());
        assertEquals(7001, lastSignal().getRoomId());
        // Answering removes the call's notice.
        assertNull(shadowOf(nm).getNotification(10086));
        chat.visitorCalls(40005, AGENT, 105, 7001, IMBaseDefine.AVCallStatus.CANCLE, true);
        // The visitor's CANCLE must close the call screen.
        assertTrue(waitFor(call::isFinishing));
    }

    @Test
    public void unansweredCallGivesUpAfterAMinute() {
        Activity call = callMichael();
        // the screen is on show (Robolectric leaves a new window's visibility GONE)
        call.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Worked example: after 55 seconds the call is still up and the request stands; 7 seconds
        // more, 62 in all, must end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertFalse(call.isFinishing());
        assertEquals(IMBaseDefine.AVCallStatus.REQUEST, lastSignal().getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(call.isFinishing());
        // Giving up sends a TIMEOUT signal and shows the no-answer toast.
        assertTrue(waitFor(() -> lastSignal().getStatus() == IMBaseDefine.AVCallStatus.TIMEOUT));
        assertEquals(call.getString(R.string.chat_call_no_answer), ShadowToast.getTextOfLatestToast());
    }
}
