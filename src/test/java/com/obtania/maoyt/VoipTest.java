/*
 * Exercises VoIP calling under Robolectric, from the main screen's gate through activation,
 * dialling, the call screen and call history. Tests log in against the test backend and click
 * through the screens. They change the backend's store tables (accounts, voip_lines, voip_calls,
 * voip_errors) to set up a case, then read those tables to check what the server recorded. Calls
 * the Voice library placed are read from its static calls list by reflection. main waits for the
 * stored canipphone state the test expects (0, 1 or 2 here); dialPad builds on main, and call
 * builds on callScreen. Every call screen opened through callScreen is kept and destroyed after
 * the test.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtania.maoyt.detailcontent.CallingExitDialogActivity;
import com.obtania.maoyt.detailcontent.DialstateActivity;
import com.obtania.maoyt.detailcontent.IpdialActivity;
import com.obtania.maoyt.detailcontent.SetVoipPhoneActivity;
import com.obtania.maoyt.detailcontent.VoipActiveActivity;
import com.obtania.maoyt.detailcontent.VoipFreeActivity;
import com.obtania.maoyt.detailcontent.VoipHistoryActivity;
import com.obtania.maoyt.detailcontent.VoipNoPointDialogActivity;
import com.obtania.maoyt.detailcontent.VoipSettingDialogActivity;
import com.obtania.maoyt.detailcontent.contry.CountryActivity;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;
import com.twilio.voice.Call;
import com.twilio.voice.Voice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 8: VoIP calling from the app's start: the gate, activation, dial pad, the call, history. */
@RunWith(RobolectricTestRunner.class)
public class VoipTest extends AppTestBase {

    // ---- the jobs ----

    @Test
    public void setThePhoneNumberFromTheGate() throws Exception {
        JSONObject demo = account();
        // Clearing tel both on the account and on its nested user object leaves the account with
        // no phone number, which main("0") then waits to see as state 0.
        demo.put("tel", "");
        demo.getJSONObject("user").put("tel", "");
        MainActivity main = main("0");
        // With state 0, tapping this tab opens the setting dialog instead of the dial pad.
        main.findViewById(R.id.usercenter).performClick();
        Activity dialog = next(main);
        assertTrue(dialog instanceof VoipSettingDialogActivity);
        dialog.findViewById(R.id.submitbutton).performClick();
        Activity set = next(dialog);
        assertTrue(set instanceof SetVoipPhoneActivity);
        ((EditText) set.findViewById(R.id.changename_edittext)).setText("13912345678");
        set.findViewById(R.id.changename_btn).performClick();
        Activity active = next(set);
        assertTrue(active instanceof VoipActiveActivity);
        // The number is checked in the backend's store as well as on the next screen.
        assertEquals("13912345678", demo.getString("tel"));
        assertTrue(texts(active).contains("13912345678"));
    }

    @Test
    public void activateByKeyingTheCodeOnTheVerificationCall() throws Exception {
        // Dropping the first voip_lines row leaves the demo account without an activated line, so
        // main waits for state 1.
        backend.store.table("voip_lines").remove(0);
        MainActivity main = main("1");
        main.findViewById(R.id.usercenter).performClick();
        Activity dialog = next(main);
        dialog.findViewById(R.id.submitbutton).performClick();
        VoipActiveActivity active = (VoipActiveActivity) next(dialog);
        active.findViewById(R.id.getma).performClick();
        TextView code = active.findViewById(R.id.yanzhengma);
        // The code only counts as shown once it is visible and six characters long; getma sets off
        // the request for it.
        assertTrue(waitFor(() -> code.isShown() && code.getText().length() == 6));
        // 13800000000 is the number later seen as the demo account's caller; the keypad request
        // stands for the person keying the code in on that call.
        keyOnTheCall("13800000000", code.getText().toString());
        active.findViewById(R.id.yanzheng).performClick();
        assertTrue(waitFor(() -> texts(active).contains("激活成功")));
        // After success the same button leads back, and the intent it starts carries voip=true.
        active.findViewById(R.id.yanzheng).performClick();
        Intent back = startedActivity(active);
        assertTrue(back.getBooleanExtra("voip", false));
        Thread.sleep(500); // the bottom bar ignores a second tap within 500 ms; the user took longer than that
        // onNewIntent is protected, so reflection hands main the result as the system would; main
        // then shows the dial pad.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));
        assertTrue(waitFor(() -> main.findViewById(R.id.dial_bo) != null && main.findViewById(R.id.dial_bo).isShown()));
    }

    @Test
    public void dialABuyerAbroadAndTheCallIsRecorded() throws Exception {
        MainActivity main = dialPad();
        // Robolectric only records the started activity, so the test starts the picker from that
        // intent itself and feeds its result back with receiveResult.
        main.findViewById(R.id.voip_contry).performClick();
        Intent pick = startedActivity(main);
        CountryActivity countries = (CountryActivity) start(pick);
        ListView list = countries.findViewById(R.id.country_list);
        // The +44 row is looked up by text, so the test does not depend on the order of the
        // country list.
        int uk = position(list, "+44");
        // performItemClick needs a row view; getView with a null convertView builds one for that
        // position.
        list.performItemClick(list.getAdapter().getView(uk, null, list), uk, uk);
        shadowOf(main).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertTrue(texts(main).contains("（+44）"));
        DialstateActivity call = call(main, "2079460958");
        assertTrue(texts(call).contains("（+44）2079460958"));
        assertTrue(waitFor(() -> ((TextView) call.findViewById(R.id.time)).getText().toString().matches("0:0\\d")));
        // The library gets code and number joined as +442079460958, while the server stores them
        // with a space, as +44 2079460958.
        assertEquals("+442079460958", lastCall().getTo());
        assertEquals("13800000000", lastCall().getFrom());
        assertTrue(waitFor(() -> stored(lastCall().getSid()) != null));
        assertEquals("+44 2079460958", stored(lastCall().getSid()).getString("to"));
        // The balance is checked after the call is recorded and before it ends.
        assertEquals("1199", account().getString("leftpoints"));
        // idleFor moves the main looper's clock forward, so the call screen's timer sees 65
        // seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));  // a call of 1 min 5 s
        call.findViewById(R.id.guaduan).performClick();
        assertTrue(call.isFinishing());
        // Finishing does not destroy the screen here, so destroy runs it as the system would, and
        // the call state is checked afterwards.
        destroy(call);
        assertEquals(Call.State.DISCONNECTED, lastCall().getState());
        // the call service reports its length: recorded, and the second minute charged
        assertTrue(waitFor(() -> stored(lastCall().getSid()).optInt("callduration") >= 65));  // and the seconds the test waited
        // The upper bound keeps the length within the second minute, and the balance drops from
        // 1199 to 1198 for it.
        assertTrue(stored(lastCall().getSid()).optInt("callduration") < 120);
        assertEquals("1198", account().getString("leftpoints"));
    }

    @Test
    public void inCallKeypadMuteAndSpeaker() throws Exception {
        DialstateActivity call = call(dialPad(), "12025550143");
        // The keys are pressed only once the call reports CONNECTED.
        assertTrue(waitFor(() -> lastCall().getState() == Call.State.CONNECTED));
        call.findViewById(R.id.toggle_keyboard).performClick();
        assertTrue(texts(call).contains("收起键盘"));
        View keys = call.findViewById(R.id.keyboard_panel);
        keys.findViewById(R.id.dial1).performClick();
        keys.findViewById(R.id.dialjing).performClick();
        // The screen shows the keys as typed, while the call's digits field gets each key followed
        // by w, so 1 then # gives 1w#w.
        assertEquals("1#", ((TextView) call.findViewById(R.id.input_dtmf)).getText().toString());
        assertEquals("1w#w", ReflectionHelpers.getField(lastCall(), "digits").toString());
        call.findViewById(R.id.jingyin).performClick();
        assertTrue(lastCall().isMuted());
        android.media.AudioManager audio = (android.media.AudioManager) call.getSystemService(Activity.AUDIO_SERVICE);
        // The speaker is already on when the call screen opens, so one tap on speakeehight turns
        // it off.
        assertTrue(audio.isSpeakerphoneOn());
        call.findViewById(R.id.speakeehight).performClick();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void leavingACallAsksFirst() throws Exception {
        DialstateActivity call = call(dialPad(), "12025550143");
        assertTrue(waitFor(() -> lastCall().getState() == Call.State.CONNECTED));
        // Back during a call does not finish the screen; it starts CallingExitDialogActivity,
        // whose result the test passes back by hand. Cancel keeps the call screen, and submit
        // finishes it.
        call.onBackPressed();
        Intent ask = startedActivity(call);
        Activity dialog = start(ask);
        assertTrue(dialog instanceof CallingExitDialogActivity);
        dialog.findViewById(R.id.cancel).performClick();
        shadowOf(call).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertFalse(call.isFinishing());
        call.onBackPressed();
        ask = startedActivity(call);
        dialog = start(ask);
        dialog.findViewById(R.id.submitbutton).performClick();
        shadowOf(call).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertTrue(call.isFinishing());
    }

    @Test
    public void pickACallFromHistoryToRedial() throws Exception {
        MainActivity main = dialPad();
        main.findViewById(R.id.voip_record).performClick();
        Intent open = startedActivity(main);
        VoipHistoryActivity history = (VoipHistoryActivity) start(open);
        ListView list = history.findViewById(R.id.listView);
        // The backend holds three calls; the list is read only once the adapter is set and has all
        // three.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        assertTrue(texts(history).containsAll(List.of("4915112345678", "未接通", "通话时长：3分5秒", "2024-05-06", "09:12:40")));
        // The row is found by the form the server stores, +1 2025550143; picking it fills the pad
        // with (+1) and 2025550143 apart.
        int us = position(list, "+1 2025550143");
        list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
        shadowOf(main).receiveResult(open, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertTrue(texts(main).containsAll(List.of("（+1）", "2025550143")));
        // No extra digits are typed, so the call uses what the pad already shows, giving
        // +12025550143.
        call(main, "");
        assertEquals("+12025550143", lastCall().getTo());
    }

    @Test
    public void ipDialFromTheHomeTabsPhoneButton() throws Exception {
        MainActivity main = main("2");
        // The microphone is granted before dialling; without it the pad asks for the permission
        // instead of calling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        waitForPoints(main);
        main.findViewById(R.id.ifphone).performClick();
        Activity ip = next(main);
        assertTrue(ip instanceof IpdialActivity);
        typeAndDial(ip.getWindow().getDecorView(), "4930901820");
        // The typed digits reach the call screen as its num extra.
        assertEquals("4930901820", callScreen(ip).getIntent().getStringExtra("num"));
    }

    @Test
    public void theTestersFreeDialPad() throws Exception {
        // A copy of the demo account with id 3 and an email as its account name, plus a line under
        // account 3, makes a second activated user.
        JSONObject tester = new JSONObject(account().toString()).put("id", "3").put("account", "voip.tester@mail.example");
        backend.store.table("accounts").put(tester);
        backend.store.table("voip_lines").put(new JSONObject().put("account", "3").put("tel", "13800000000"));
        Activity login = startApp();
        typeLogin(login, "voip.tester@mail.example", "demo123");
        MainActivity main = (MainActivity) next(login);
        // The result is ignored; the assertion on the next line is the one that has to hold.
        waitFor(() -> "2".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone)));
        assertTrue(waitFor(() -> ParentActivity.cache.getAsString("USERINFO") != null));  // the home page has loaded
        main.findViewById(R.id.usercenter).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.free_tv) != null && main.findViewById(R.id.free_tv).isShown()));
        main.findViewById(R.id.free_tv).performClick();
        Activity free = next(main);
        assertTrue(free instanceof VoipFreeActivity);
        // getSharedPreferences by name returns one store for the whole app, so main's copy shows
        // the points the free pad will read.
        waitForPoints(main);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        typeAndDial(free.getWindow().getDecorView(), "4930901820");
        callScreen(free);
        assertTrue(waitFor(() -> lastCall().getState() == Call.State.CONNECTED));
    }

    // ---- the rules ----

    @Test
    public void theGateLetsOnlyAnActivatedNumberDial() throws Exception {
        backend.store.table("voip_lines").remove(0);
        MainActivity main = main("1");
        // With state 1, going to the VoIP tab through discovery opens the gate dialog, and main
        // has no dial_bo view.
        main.findViewById(R.id.discovery).performClick();
        main.findViewById(R.id.voip_tab).performClick();
        Activity dialog = next(main);
        assertTrue(dialog instanceof VoipSettingDialogActivity);
        assertNull(main.findViewById(R.id.dial_bo));
        dialog.findViewById(R.id.submitbutton).performClick();
        assertTrue(next(dialog) instanceof VoipActiveActivity);
    }

    @Test
    public void verifyingBeforeTheCodeIsKeyedFailsAndTheSecondFailureNamesTheManager() throws Exception {
        backend.store.table("voip_lines").remove(0);
        main("1");
        // The activation screen is started directly by explicit intent instead of being reached
        // through the gate.
        VoipActiveActivity active = (VoipActiveActivity) start(new Intent(RuntimeEnvironment.getApplication(), VoipActiveActivity.class));
        // Each attempt verifies before any code is keyed on the call, so both fail; after the
        // second failure the text naming the manager shows, and the state stays 1.
        for (int attempt = 0; attempt < 2; attempt++) {
            active.findViewById(R.id.getma).performClick();
            assertTrue(waitFor(() -> active.findViewById(R.id.yanzheng).isShown()));
            active.findViewById(R.id.yanzheng).performClick();
            assertTrue(waitFor(() -> texts(active).contains("激活失败")));
        }
        assertTrue(texts(active).contains("如果一直激活失败，请联系您的客服经理寻求帮助。"));
        assertEquals("1", SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone));
    }

    @Test
    public void withoutPointsTheDialPadLeadsToTopUp() throws Exception {
        account().put("leftpoints", "0");
        MainActivity main = dialPad();
        // Only the presence of the key is awaited, because waitForPoints needs a balance above 0
        // and would never pass here.
        assertTrue(waitFor(() -> main.getSharedPreferences("FULLQUIT", 0).contains(StringUtil.SP_Point)));
        typeAndDial(main.getWindow().getDecorView(), "4930901820");
        Activity none = next(main);
        assertTrue(none instanceof VoipNoPointDialogActivity);
        // The texts are joined because the message may be spread over several views.
        assertTrue(String.join("", texts(none)).contains("积分余额为 0 积分"));
        none.findViewById(R.id.submitbutton).performClick();
        assertTrue(next(none) instanceof BalanceActivity);
    }

    @Test
    public void withoutTheMicrophoneTheAppAsksForItInsteadOfCalling() {
        MainActivity main = main("2");
        main.findViewById(R.id.usercenter).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.dial_bo) != null && main.findViewById(R.id.dial_bo).isShown()));
        waitForPoints(main);
        typeAndDial(main.getWindow().getDecorView(), "4930901820");
        // The only request checked is RECORD_AUDIO, and after a full wait no activity has been
        // started, so no call screen opened.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        waitFor(() -> false);
        assertNull(startedActivity(main));
    }

    @Test
    public void aNumberWithoutCountryIsSentAsItsDigits() throws Exception {
        MainActivity main = dialPad();
        // A long press on the 0 key comes first; the library then gets the bare digits
        // 4915112345678, while the server stores +4915112345678.
        main.findViewById(R.id.dial0).performLongClick();
        call(main, "4915112345678");
        assertEquals("4915112345678", lastCall().getTo());
        assertTrue(waitFor(() -> stored(lastCall().getSid()) != null));
        assertEquals("+4915112345678", stored(lastCall().getSid()).getString("to"));
    }

    @Test
    public void aCallThatCannotConnectIsReported() throws Exception {
        MainActivity main = dialPad();
        waitForPoints(main);
        // Pressing dialxinhao and then dialling gives a call that fails; the screen finishes
        // itself with a toast starting Call Error, and the server logs one voip_errors row under
        // the call's sid.
        main.findViewById(R.id.dialxinhao).performClick();
        main.findViewById(R.id.dial_bo).performClick();
        DialstateActivity call = callScreen(main);
        assertTrue(waitFor(call::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Call Error"));
        assertTrue(waitFor(() -> backend.store.table("voip_errors").length() == 1));
        assertEquals(lastCall().getSid(), backend.store.table("voip_errors").getJSONObject(0).getString("callsid"));
    }

    @Test
    public void theServerRefusesATokenWhenPointsRanOut() throws Exception {
        MainActivity main = dialPad();
        waitForPoints(main);
        // Points are zeroed on the server after the app has seen a positive balance, so the app
        // still dials. The server then refuses the token, and callsPlaced shows that no call
        // reached the library.
        account().put("leftpoints", "0");
        int before = callsPlaced();
        typeAndDial(main.getWindow().getDecorView(), "4930901820");
        callScreen(main);
        assertTrue(waitFor(() -> "积分不足，请充值后再拨打".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(before, callsPlaced());
    }

    @Test
    public void swipeDeleteRemovesTheCallOnTheServer() throws Exception {
        MainActivity main = dialPad();
        main.findViewById(R.id.voip_record).performClick();
        VoipHistoryActivity history = (VoipHistoryActivity) next(main);
        ListView list = history.findViewById(R.id.listView);
        // getChildCount counts rows laid out on screen, which getChildAt(0) needs; the adapter
        // count alone would not ensure that.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3));
        View row = list.getChildAt(0);
        // The swipe reveals the row's 删除 button, which is then tapped.
        swipeLeft(list, row);
        assertTrue(waitFor(() -> texts(history).contains("删除")));
        findText(list, "删除").performClick();
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        assertFalse(texts(history).contains("4915112345678"));
        // The call is also gone from the server's voip_calls table, which goes from three rows to
        // two.
        assertEquals(2, backend.store.table("voip_calls").length());
    }

    // ---- helpers ----

    /** The call screens this test opened: the system destroys them when the test ends. */
    private final List<DialstateActivity> screens = new ArrayList<>();

    /**
     * Runs after each test, failing ones included, so no call screen is left with a live call.
     */
    @After
    public void closeCallScreens() {
        for (DialstateActivity a : screens) destroy(a);
    }

    /** Waits for the call screen the dial pad opens and starts it. */
    private DialstateActivity callScreen(Activity pad) {
        DialstateActivity call = (DialstateActivity) next(pad);
        // Kept so closeCallScreens can destroy the screen if the test does not.
        screens.add(call);
        return call;
    }

    /** Destroys a screen as the system does once it is finished (its onDestroy ends the call). */
    private static void destroy(Activity a) {
        // performDestroy is the Activity step that runs onDestroy; the isDestroyed check skips
        // screens a test already destroyed.
        if (!a.isDestroyed()) ReflectionHelpers.callInstanceMethod(Activity.class, a, "performDestroy");
    }

    private JSONObject account() {
        // The tests change the returned object in place, and the backend's answers follow those
        // changes.
        return backend.store.find("accounts", "account", "demo");
    }

    /** Logs in and waits until the home page has loaded and the main screen has learnt the account's VoIP state. */
    private MainActivity main(String telstate) {
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        // The state is read from the app's preferences, which are filled after login, so it is
        // polled.
        assertTrue(waitFor(() -> telstate.equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))));
        return main;
    }

    /** Logs in with the activated account, opens the dial pad from the bottom bar and allows the microphone. */
    private MainActivity dialPad() {
        MainActivity main = main("2");
        main.findViewById(R.id.usercenter).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.dial_bo) != null && main.findViewById(R.id.dial_bo).isShown()));
        // Granting here means every test that goes through dialPad can place calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return main;
    }

    private static void waitForPoints(Activity a) {
        // The default of -1 makes a missing balance fail the wait just as a zero balance does.
        assertTrue(waitFor(() -> a.getSharedPreferences("FULLQUIT", 0).getInt(StringUtil.SP_Point, -1) > 0));
    }

    /** Types the number on the dial pad (digits only) and presses the call key. */
    private static void typeAndDial(View pad, String digits) {
        // keys is indexed by digit value, e.g. '7' - '0' is 7, which gives dial7; any other
        // character leads outside the array.
        int[] keys = {R.id.dial0, R.id.dial1, R.id.dial2, R.id.dial3, R.id.dial4, R.id.dial5, R.id.dial6, R.id.dial7,
                R.id.dial8, R.id.dial9};
        for (char c : digits.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
        }
        pad.findViewById(R.id.dial_bo).performClick();
    }

    /** Types digits after what the dial pad shows, dials, and returns the call screen once the call is placed. */
    private DialstateActivity call(MainActivity main, String digits) {
        waitForPoints(main);
        // Counting calls first and waiting for the count to grow ensures lastCall returns the call
        // this dial placed.
        int before = callsPlaced();
        typeAndDial(main.getWindow().getDecorView(), digits);
        DialstateActivity call = callScreen(main);
        assertTrue(waitFor(() -> callsPlaced() > before));
        return call;
    }

    private static int callsPlaced() {
        // The library keeps every placed call in its static calls list, which is read here by
        // reflection.
        List<?> calls = ReflectionHelpers.getStaticField(Voice.class, "calls");
        return calls.size();
    }

    private static Call lastCall() {
        List<Call> calls = ReflectionHelpers.getStaticField(Voice.class, "calls");
        // The last call in the list is the most recent one; with no calls placed, get throws.
        return calls.get(calls.size() - 1);
    }

    /** The call the server recorded under this sid, or null. */
    private JSONObject stored(String sid) {
        return backend.store.find("voip_calls", "callsid", sid);
    }

    /** What the call service reports when the person keys digits in on the verification call. */
    private void keyOnTheCall(String tel, String digits) throws Exception {
        // Only digits is URL-encoded; tel is put into the query as it is. The answer must contain
        // "result":0.
        URL url = new URL(StringUtil.BASE + "voice/keypad?tel=" + tel + "&digits=" + URLEncoder.encode(digits, "utf-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "utf-8").contains("\"result\":0"));
        }
    }

    /**
     * Returns the first adapter position whose row shows text, building each row with getView, and
     * throws an AssertionError when none does.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), text) != null) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * The same depth-first exact-text search as in the login tests, returning null when nothing
     * matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void swipeLeft(ListView list, View row) {
        // All three events share the down time t and the row's vertical middle, moving from 10 px
        // inside the right edge to half that x and then to 10; e.g. width 480 gives 470, 235, 10.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
