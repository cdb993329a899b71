/*
 * Robolectric tests that drive the account screens end to end. They cover the personal centre,
 * name, phone and password edits, logout, unregister, settings, feedback and permission help. Each
 * test logs in through base-class helpers and moves from screen to screen by tapping views and
 * taking the next started activity. It then checks visible text, toasts, dialogs, the backend
 * store's records and named shared-preference files. Backend writes arrive asynchronously, so
 * results are polled with waitFor, and earlier screens are resumed by hand before their refresh or
 * finish is checked.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obtania.maoyt.detailcontent.AccountManagerActivity;
import com.obtania.maoyt.detailcontent.AccountUnregisterActivity;
import com.obtania.maoyt.detailcontent.ActivityPersonalCenter;
import com.obtania.maoyt.detailcontent.ChangeNameActivity;
import com.obtania.maoyt.detailcontent.ChangePhoneActivity;
import com.obtania.maoyt.detailcontent.ChangePwd1Activity;
import com.obtania.maoyt.detailcontent.ChangePwd2Activity;
import com.obtania.maoyt.detailcontent.ContactUsActivity;
import com.obtania.maoyt.detailcontent.DialogActivity;
import com.obtania.maoyt.detailcontent.FeedbackActivity;
import com.obtania.maoyt.detailcontent.PermissionDenyDialogActivity;
import com.obtania.maoyt.detailcontent.PermissionInfoActivity;
import com.obtania.maoyt.detailcontent.PersonalActivity;
import com.obtania.maoyt.detailcontent.PrivateActivity;
import com.obtania.maoyt.detailcontent.SettingActivity;
import com.obtania.maoyt.detailcontent.UserGuideActivity;
import com.obtania.maoyt.detailcontent.VoipActiveActivity;
import com.obtania.maoyt.util.SharePreferencesUtil;
import com.obtania.maoyt.util.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Issue 6: the personal centre, the account's edits, logout and unregister, settings, feedback, permission help. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    // ---------------- personal centre ----------------

    @Test
    public void personalCentreShowsBalanceCountsAndTheTeam() {
        ActivityPersonalCenter centre = openCentre();
        // These strings must appear somewhere in the screen's text, in any order: the balance with
        // two decimals, its label, the account, the user name and the two counts.
        assertTrue(texts(centre).containsAll(Arrays.asList("1200.00", "余额", "demo", "演示用户", "9", "0")));
        ListView team = centre.findViewById(R.id.myteamlistview);
        // Row 1 of the three team rows is read through the adapter, so its name and its
        // parenthesised email are checked even if the row is not laid out.
        assertEquals(3, team.getAdapter().getCount());
        assertEquals("王主管", rowText(team, 1, R.id.myteamername));
        assertEquals("(boss@demo-trade.example)", rowText(team, 1, R.id.myteameremail));
    }

    @Test
    public void aTeamMemberCanBeMailedAndCalled() {
        ActivityPersonalCenter centre = openCentre();
        ListView team = centre.findViewById(R.id.myteamlistview);
        // Robolectric resolves no activity for an intent unless one is registered, so a compose
        // activity is added for exactly this SENDTO mailto intent and the tap can start it.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(centre.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:boss@demo-trade.example")), mailApp);
        tap(team.getChildAt(1).findViewById(R.id.myteamer_email_image));
        assertEquals("mailto:boss@demo-trade.example", shadowOf(centre).getNextStartedActivity().getDataString());

        // Row 0 has no phone number, so tapping its phone icon only shows a toast and starts
        // nothing.
        tap(team.getChildAt(0).findViewById(R.id.myteamer_phone_image));
        assertEquals("该用户暂未设置手机号码", ShadowToast.getTextOfLatestToast());

        // Granting CALL_PHONE first lets the tap on row 1 go to the confirmation dialog, which
        // must show that member's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(team.getChildAt(1).findViewById(R.id.myteamer_phone_image));
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("13900000001"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals. The call is started after the positive button is
        // clicked, so it is polled for.
        Intent[] call = new Intent[1];
        assertTrue(waitFor(() -> (call[0] = shadowOf(centre).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:13900000001", call[0].getDataString());
    }

    @Test
    public void theMainAccountComesFirstAndALowBalanceIsFlagged() throws Exception {
        // Before the centre opens, member 10005 is given the main-account role and the balance is
        // set to 800. This checks that this member is sorted to row 0 and that the balance label
        // switches to the low-balance text.
        backend.store.find("team_members", "uid", "10005").put("role", "主账号");
        account().put("leftpoints", "800");
        ActivityPersonalCenter centre = openCentre();
        assertEquals("赵业务", rowText(centre.findViewById(R.id.myteamlistview), 0, R.id.myteamername));
        assertEquals("800.00", ((TextView) centre.findViewById(R.id.leftpoint)).getText().toString());
        assertEquals("余额不足", ((TextView) centre.findViewById(R.id.leftpointtext)).getText().toString());
    }

    @Test
    public void theUnreadRowGoesBackToTheEnquiryTab() {
        MainActivity main = home();
        ActivityPersonalCenter centre = openCentre(main);
        tap(centre.findViewById(R.id.myuser_unread_enquiry));
        // The unread row finishes the centre. The main page shows the tab holding pullToRefresh
        // only after it is resumed, so the view is absent before resume and is polled for after
        // it.
        assertTrue(centre.isFinishing());
        assertNull(find(main.getWindow().getDecorView(), R.id.pullToRefresh));
        resume(main);
        assertTrue(waitFor(() -> find(main.getWindow().getDecorView(), R.id.pullToRefresh) != null));
    }

    // ---------------- account info ----------------

    @Test
    public void changeTheDisplayName() throws Exception {
        PersonalActivity personal = openPersonal();
        assertEquals("演示用户", text(personal, R.id.personal_name));
        assertEquals("demo", text(personal, R.id.personal_account));
        tap(personal.findViewById(R.id.personal_name_layout));
        Activity change = next(personal);
        assertTrue(change instanceof ChangeNameActivity);
        assertEquals("演示用户", text(change, R.id.changename_edittext));
        ((EditText) change.findViewById(R.id.changename_edittext)).setText("王小明");
        tap(change.findViewById(R.id.changename_btn));
        // The new name is saved after a backend reply, so the change screen finishes later and the
        // store is checked only once it has.
        assertTrue(waitFor(change::isFinishing));
        assertEquals("王小明", account().getJSONObject("user").getString("username"));
        // Robolectric does not resume the earlier screen on its own, so resume is what makes the
        // personal page show the new name.
        resume(personal);
        assertEquals("王小明", text(personal, R.id.personal_name));
    }

    @Test
    public void changeThePhoneNumber() throws Exception {
        PersonalActivity personal = openPersonal();
        tap(personal.findViewById(R.id.personal_phone_layout));
        Activity change = next(personal);
        assertTrue(change instanceof ChangePhoneActivity);
        assertEquals("13800000000", text(change, R.id.changename_edittext));
        ((EditText) change.findViewById(R.id.changename_edittext)).setText("+86 139 1234 5678");
        tap(change.findViewById(R.id.changename_btn));
        assertTrue(waitFor(change::isFinishing));
        // The number is stored exactly as typed, spaces and plus sign included, and saving it sets
        // canipphone to 1.
        assertEquals("+86 139 1234 5678", account().getString("tel"));
        assertEquals("1", SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone));
        resume(personal);
        assertEquals("+86 139 1234 5678", text(personal, R.id.personal_phone));
    }

    @Test
    public void withoutANumberTheHomePhoneButtonBindsOne() throws Exception {
        // Both the account-level and the user-level tel are cleared, together with this company
        // type. The home page must then record canipphone as 0, and its phone button must open the
        // bind screen with an empty field.
        account().put("companytype", "买家易").put("tel", "").getJSONObject("user").put("tel", "");
        MainActivity main = home();
        assertTrue(waitFor(() -> "0".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))));
        tap(shown(main, R.id.ifphone));
        Activity bind = next(main);
        assertTrue(bind instanceof ChangePhoneActivity);
        assertEquals("绑定手机号码", text(bind, R.id.title_center_tv));
        assertEquals("", text(bind, R.id.changename_edittext));
    }

    @Test
    public void activationCanChangeTheNumberEvenBeforeTheHomePageLoaded() throws Exception {
        account().put("companytype", "买家易").put("tel", "13700000000").getJSONObject("user").put("tel", "13700000000");
        // The index request fails with status 500, so the home page never loads. The flag must
        // still reach 1, and activation must still lead to the change-number screen.
        backend.on("index", req -> com.obtania.stub.backend.Store.fail(500, "busy"));
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> "1".equals(SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone))));
        tap(shown(main, R.id.ifphone));
        Activity active = next(main);
        assertTrue(active instanceof VoipActiveActivity);
        tap(active.findViewById(R.id.change_phone));
        Activity change = next(active);
        assertTrue(change instanceof ChangePhoneActivity);
        ((EditText) change.findViewById(R.id.changename_edittext)).setText("13912345678");
        tap(change.findViewById(R.id.changename_btn));
        // The save is asynchronous, so the stored tel is polled, and optString avoids throwing
        // while the field is read.
        assertTrue(waitFor(() -> "13912345678".equals(account().optString("tel"))));
    }

    @Test
    public void changeThePasswordInTwoSteps() throws Exception {
        PersonalActivity personal = openPersonal();
        tap(personal.findViewById(R.id.personal_password_layout));
        Activity step1 = next(personal);
        assertTrue(step1 instanceof ChangePwd1Activity);
        ((EditText) step1.findViewById(R.id.changename_edittext)).setText("wrong1");
        tap(step1.findViewById(R.id.changename_btn));
        // A wrong old password keeps step one open with the error toast, and step two opens only
        // after the right password.
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) step1.findViewById(R.id.changename_edittext)).setText("demo123");
        tap(step1.findViewById(R.id.changename_btn));
        Activity step2 = next(step1);
        assertTrue(step2 instanceof ChangePwd2Activity);
        typePasswords(step2, "newpass88", "newpass88");
        assertTrue(waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast())));
        Activity login = next(step2);
        assertTrue(login instanceof LoginActivity);
        typeLogin(login, "demo", "newpass88");
        // Logging in again with the new password proves that the backend stored it.
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void stepTwoRefusesABadNewPasswordBeforeSendingIt() throws Exception {
        PersonalActivity personal = openPersonal();
        tap(personal.findViewById(R.id.personal_password_layout));
        Activity step1 = next(personal);
        ((EditText) step1.findViewById(R.id.changename_edittext)).setText("demo123");
        tap(step1.findViewById(R.id.changename_btn));
        Activity step2 = next(step1);
        // Each row holds the new password, its confirmation and the expected toast. The rows are
        // empty new password, empty confirmation, mismatch, Han characters, then 5 and 33
        // characters, just outside the 6 to 32 range.
        String[][] cases = {{"", "x", "新密码不能为空"}, {"abcdef", "", "确认密码不能为空"},
                {"abcdef", "abcdeg", "两次密码不一致"}, {"密码abcdef", "密码abcdef", "密码不能包括中文字符"},
                {"abc12", "abc12", "密码长度为6-32位"}, {"a".repeat(33), "a".repeat(33), "密码长度为6-32位"}};
        // Each case overwrites both fields before tapping, so each toast reflects only that row's
        // input.
        for (String[] c : cases) {
            typePasswords(step2, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // settle gives any request a tap might have sent time to arrive. Only then do the
        // unchanged password and the absent password_md5 prove that no case reached the backend.
        settle();
        assertEquals("demo123", account().getString("password"));
        assertFalse(account().has("password_md5"));
    }

    @Test
    public void logOutFromTheAccountPage() throws Exception {
        MainActivity main = home();
        ActivityPersonalCenter centre = openCentre(main);
        PersonalActivity personal = openPersonal(centre);
        tap(personal.findViewById(R.id.quit));
        Activity dialog = next(personal);
        assertTrue(dialog instanceof DialogActivity);
        tap(dialog.findViewById(R.id.submitbutton));
        // Confirming the dialog clears the server token and the cached USERTOKEN. The screens
        // behind it finish only once resumed, and the main page then opens the login screen.
        assertTrue(waitFor(dialog::isFinishing));
        assertEquals("", account().getString("token"));
        assertNull(ParentActivity.cache.getAsString(ParentActivity.USERTOKEN));
        resume(personal);
        resume(centre);
        assertTrue(personal.isFinishing() && centre.isFinishing());
        resume(main);
        assertTrue(next(main) instanceof LoginActivity);
    }

    // ---------------- unregister ----------------

    @Test
    public void unregisterTheAccount() throws Exception {
        Activity unregister = openUnregister();
        // Picking a preset reason is enough to go on. The contact field then starts empty and
        // submit stays disabled until it holds a number.
        tap(unregister.findViewById(R.id.reason_0));
        tap(unregister.findViewById(R.id.next));
        assertEquals("", text(unregister, R.id.contact));
        assertFalse(unregister.findViewById(R.id.submit).isEnabled());
        ((EditText) unregister.findViewById(R.id.contact)).setText("13800000000");
        tap(unregister.findViewById(R.id.submit));
        AlertDialog confirm = (AlertDialog) latestDialog();
        View ok = confirm.getWindow().getDecorView().findViewById(R.id.confirm);
        // The confirm button starts disabled. Idling the main looper for six seconds runs every
        // callback posted within that span, after which the button must be enabled.
        assertFalse(ok.isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(waitFor(() -> "账号注销成功".equals(ShadowToast.getTextOfLatestToast())));
        Activity login = next(unregister);
        assertTrue(login instanceof LoginActivity);
        // The account row is removed from the store, so logging in with the old credentials must
        // give the wrong-credentials toast.
        assertNull(backend.store.find("accounts", "account", "demo"));
        typeLogin(login, "demo", "demo123");
        assertTrue(waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anOtherReasonNeedsTextAndTheContactElevenCharacters() throws Exception {
        Activity unregister = openUnregister();
        View next = unregister.findViewById(R.id.next);
        // This reason needs free text, so next stays disabled until other_reason is not empty.
        tap(unregister.findViewById(R.id.reason_3));
        assertFalse(next.isEnabled());
        ((EditText) unregister.findViewById(R.id.other_reason)).setText("换了工作");
        assertTrue(next.isEnabled());
        tap(next);
        EditText contact = unregister.findViewById(R.id.contact);
        // Ten digits keep submit disabled and eleven enable it, which pins the required contact
        // length at eleven.
        contact.setText("1380000000");
        assertFalse(unregister.findViewById(R.id.submit).isEnabled());
        contact.setText("13900000000");
        assertTrue(unregister.findViewById(R.id.submit).isEnabled());
    }

    // ---------------- settings ----------------

    @Test
    public void soundDoNotDisturbAndPushTakeEffectThroughJPush() {
        SettingActivity settings = openSettings();
        // Turning sound off also unchecks the vibrate and light toggles.
        tap(settings.findViewById(R.id.togglesound));
        assertFalse(((ToggleButton) settings.findViewById(R.id.shock)).isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.light)).isChecked());
        tap(settings.findViewById(R.id.disturb));
        tap(settings.findViewById(R.id.push));
        android.content.SharedPreferences jpush = prefs("jpush_standin");
        // The do-not-disturb window is stored in minutes from 0 to 23*60+59 (1439). Push runs on
        // all seven days 0 to 6 from hour 8 to 22, and the stopped flag records that push was
        // switched off.
        assertEquals(0, jpush.getInt("silenceStart", -1));
        assertEquals(23 * 60 + 59, jpush.getInt("silenceEnd", -1));
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6")), jpush.getStringSet("pushDays", null));
        assertEquals(8, jpush.getInt("pushStart", -1));
        assertEquals(22, jpush.getInt("pushEnd", -1));
        assertTrue(jpush.getBoolean("stopped", false));
        assertFalse(prefs("YTXSETTING").getBoolean("ytxsound", true));
        assertTrue(prefs("YTXSETTING").getBoolean("ytxnodisturb", false));

        // A fresh instance has to read the saved state back, so this checks persistence, not
        // toggles left in memory.
        SettingActivity again = (SettingActivity) start(new Intent(settings, SettingActivity.class));
        assertFalse(((ToggleButton) again.findViewById(R.id.togglesound)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.disturb)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.push)).isChecked());
    }

    @Test
    public void xiaomiAndHuaweiPhonesShowOnlyTheirRows() {
        // The manufacturer is set before the screen starts, so the rows it lays out follow this
        // value.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingActivity settings = openSettings();
        assertFalse(settings.findViewById(R.id.setting_voice_layout).isShown());
        assertTrue(settings.findViewById(R.id.setting_night_layout).isShown());
        tap(settings.findViewById(R.id.disturb));
        // For this manufacturer, do-not-disturb writes an 08:00 to 23:00 accept window to the
        // mipush file and writes no pushStart to the jpush file.
        assertEquals("08:00", prefs("mipush_standin").getString("acceptStart", null));
        assertEquals("23:00", prefs("mipush_standin").getString("acceptEnd", null));
        assertFalse(prefs("jpush_standin").contains("pushStart"));

        ShadowBuild.setManufacturer("HUAWEI");
        // A new SettingActivity is started because the first one already laid out its rows for the
        // earlier manufacturer.
        Activity huawei = start(new Intent(settings, SettingActivity.class));
        assertFalse(huawei.findViewById(R.id.setting_voice_layout).isShown());
        assertFalse(huawei.findViewById(R.id.setting_night_layout).isShown());
        assertFalse(huawei.findViewById(R.id.setting_nighttips_layout).isShown());
        assertTrue(huawei.findViewById(R.id.push_ll).isShown());
    }

    @Test
    public void agreementAndPrivacyPagesOpenWithTheirTitles() throws Exception {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.textview1));
        Activity agreement = next(settings);
        assertTrue(agreement instanceof PrivateActivity);
        assertEquals("服务协议", text(agreement, R.id.title_center_tv));
        // getLastLoadedUrl returns the exact URL given to the WebView, which here is BASE plus
        // agreement.html.
        assertEquals(StringUtil.BASE + "agreement.html",
                shadowOf((WebView) agreement.findViewById(R.id.private_webview)).getLastLoadedUrl());
        tap(settings.findViewById(R.id.textview2));
        Activity privacy = next(settings);
        assertEquals("隐私政策", text(privacy, R.id.title_center_tv));
        assertEquals(StringUtil.privacy_url, shadowOf((WebView) privacy.findViewById(R.id.private_webview)).getLastLoadedUrl());
        // what the web view shows, and the filing dialog's link: the server's pages
        String[][] pages = {{StringUtil.BASE + "agreement.html", "服务协议"}, {StringUtil.privacy_url, "隐私政策"}, {StringUtil.FILING_URL, "备案信息"}};
        // Apart from the WebView, each page the server returns must carry a title element matching
        // the title it is opened with.
        for (String[] page : pages) {
            assertTrue(htmlPage(page[0]).contains("<title>" + page[1] + "</title>"));
        }
    }

    @Test
    public void filingInfoUserGuideAndContactUs() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.filing_info));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(StringUtil.FILING_INFO));
        latestDialog().dismiss();
        tap(settings.findViewById(R.id.instruct_layout));
        assertTrue(next(settings) instanceof UserGuideActivity);
        tap(settings.findViewById(R.id.contact_us));
        Activity contact = next(settings);
        assertTrue(contact instanceof ContactUsActivity);
        tap(contact.findViewById(R.id.phone_number));
        // The contact screen fires ACTION_DIAL, which only fills in the dialer, so no CALL_PHONE
        // grant is needed.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());
    }

    // ---------------- feedback ----------------

    @Test
    public void sendFeedback() throws Exception {
        Activity feedback = openFeedback();
        // Submit starts disabled on the empty form and is enabled once the content is typed.
        assertFalse(feedback.findViewById(R.id.submit).isEnabled());
        ((EditText) feedback.findViewById(R.id.content)).setText("希望增加询盘导出功能");
        ((EditText) feedback.findViewById(R.id.contact)).setText("demo@demo-trade.example");
        tap(feedback.findViewById(R.id.submit));
        assertTrue(waitFor(feedback::isFinishing));
        assertEquals("提交成功，感谢您的反馈!", ShadowToast.getTextOfLatestToast());
        // The first stored feedback row must hold exactly the typed content and contact.
        JSONObject kept = backend.store.table("feedback").getJSONObject(0);
        assertEquals("希望增加询盘导出功能", kept.getString("content"));
        assertEquals("demo@demo-trade.example", kept.getString("contact"));
    }

    @Test
    public void leavingFeedbackWithTextAsksFirst() {
        Activity feedback = openFeedback();
        ((EditText) feedback.findViewById(R.id.content)).setText("草稿");
        // With text in the content field, back shows a discard prompt instead of finishing, and
        // only the positive button closes the screen.
        feedback.onBackPressed();
        assertFalse(feedback.isFinishing());
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("退出将放弃本次编辑内容，是否退出", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(feedback::isFinishing));
    }

    // ---------------- permission help ----------------

    /**
     * The dial pad opens this dialog when the microphone is granted but cannot record, which a JVM's audio stand-in
     * never reports; so the dialog is started as the dial pad starts it.
     */
    @Test
    public void permissionHelpShowsEachVendorsSteps() {
        Activity deny = start(new Intent(RuntimeEnvironment.getApplication(), PermissionDenyDialogActivity.class));
        // Tapping the dialog's action opens the help screen and finishes the dialog itself.
        tap(deny.findViewById(R.id.dialog_click));
        Activity help = next(deny);
        assertTrue(help instanceof PermissionInfoActivity);
        assertTrue(deny.isFinishing());
        // Picking a vendor icon replaces the top list with a detail image. The first back brings
        // the list back without finishing, and only the second back finishes.
        tap(help.findViewById(R.id.huawei_icon));
        assertTrue(help.findViewById(R.id.detail_image).isShown());
        assertFalse(help.findViewById(R.id.top_layout).isShown());
        help.onBackPressed();
        assertFalse(help.isFinishing());
        assertTrue(help.findViewById(R.id.top_layout).isShown());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    // ---------------- helpers ----------------

    /** Lets half a second pass (looper and 127.0.0.1 requests), so what a tap would have sent has arrived. */
    private static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Tests read and edit the demo account's record through this lookup, both before the screens
     * run and after they save.
     */
    private JSONObject account() {
        return backend.store.find("accounts", "account", "demo");
    }

    /** Logs in and waits for the home page (which caches the user's info). */
    private static MainActivity home() {
        MainActivity main = loginToMain();
        // The site address text appears only once the home page data has arrived, which is when
        // the user info is cached.
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        return main;
    }

    private static ActivityPersonalCenter openCentre() {
        return openCentre(home());
    }

    private static ActivityPersonalCenter openCentre(MainActivity main) {
        tap(shown(main, R.id.title_person_layout));
        ActivityPersonalCenter centre = (ActivityPersonalCenter) next(main);
        ListView team = centre.findViewById(R.id.myteamlistview);
        // The team adapter is set only after the centre's data arrives, so waiting for it keeps
        // later row reads from hitting a null adapter.
        assertTrue(waitFor(() -> team.getAdapter() != null));
        return centre;
    }

    private static PersonalActivity openPersonal() {
        return openPersonal(openCentre());
    }

    private static PersonalActivity openPersonal(ActivityPersonalCenter centre) {
        tap(centre.findViewById(R.id.myuser_accout_layout));
        return (PersonalActivity) next(centre);
    }

    private static SettingActivity openSettings() {
        ActivityPersonalCenter centre = openCentre();
        tap(centre.findViewById(R.id.setting_icon));
        return (SettingActivity) next(centre);
    }

    private static Activity openUnregister() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.manage_account));
        Activity manager = next(settings);
        assertTrue(manager instanceof AccountManagerActivity);
        tap(manager.findViewById(R.id.account_unregister));
        Activity unregister = next(manager);
        assertTrue(unregister instanceof AccountUnregisterActivity);
        return unregister;
    }

    private static Activity openFeedback() {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.feedback));
        Activity feedback = next(settings);
        assertTrue(feedback instanceof FeedbackActivity);
        return feedback;
    }

    private static void typePasswords(Activity step2, String password, String again) {
        ((EditText) step2.findViewById(R.id.changepwd_newpassword)).setText(password);
        ((EditText) step2.findViewById(R.id.changepwd_confirmpassword)).setText(again);
        tap(step2.findViewById(R.id.changepwd_btn));
    }

    /** The user comes back to a screen: the system resumes it. */
    private static void resume(Activity a) {
        // callActivityOnResume runs only onResume through the instrumentation, without pausing or
        // stopping any other activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** The shown view with this id (several tabs' title bars share ids). */
    private static View shown(Activity a, int id) {
        // The search starts at the decor view and skips hidden subtrees, so of views sharing an id
        // only a shown one is returned. A null result fails with the id in the message.
        View v = find(a.getWindow().getDecorView(), id);
        assertTrue("no shown view " + id, v != null);
        return v;
    }

    private static View find(View v, int id) {
        // isShown is false if this view or any ancestor is not visible, so a whole hidden subtree
        // is cut off here.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            // The search is depth-first with children in order, so the first shown match in tree
            // order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String rowText(ListView list, int row, int id) {
        // Passing null as the convertView makes the adapter build a fresh row view, so a row is
        // readable even when the list has not laid it out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static java.util.List<String> texts(View root) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, java.util.List<String> out) {
        // Unlike find, this includes hidden views. TextView subclasses such as EditText and Button
        // count too, so their text is collected as well.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static android.content.SharedPreferences prefs(String name) {
        // This reads the named preference file through the same application context the app writes
        // with, so values it saved are visible here.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
