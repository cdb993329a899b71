/*
 * Checks that tapping a push notification leads to the right place, with the notification
 * delivered through the JPush, MiPushClient and HmsMessageService entry points. The path runs
 * through WelcomeActivity, preceded by ReceiverActivity for the Huawei deep link, to the main
 * screen, and then to the enquiry tab, an enquiry detail or a chat. It also checks that a new
 * device token reaches the backend account. Screens are followed with next(). toRunningMain plays
 * the system's role for a main screen that is already running, and started() collects several
 * intents launched together. The chat cases call startIm() before delivering the push.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.huawei.hms.push.HmsMessageService;
import com.obtania.maoyt.detailcontent.EnquiryDetailActivity;
import com.obtania.maoyt.echat.ui.EChatActivity;
import com.obtania.maoyt.mainpagefregment.FragmentReport;
import com.obtania.maoyt.receiver.ReceiverActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** Issue 14: a tapped push (JPush, Xiaomi, Huawei) opens what it points to; the device token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /**
     * The application context each push entry point is handed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Enquiry payload with inquiry_type 1 and id 1001. The app goes through WelcomeActivity to a
     * new MainActivity, whose list then shows enquiry 1001's title.
     */
    @Test
    public void jpushEnquiryOpensTheEnquiryTab() {
        MainActivity main = loginToMain();
        assertTrue(JPushInterface.deliverNotificationOpened(app, "{\"inquiry_id\":1001,\"inquiry_type\":\"1\"}"));
        Activity welcome = next(main);
        assertTrue(welcome instanceof WelcomeActivity);
        MainActivity again = (MainActivity) next(welcome);
        assertTrue(waitFor(() -> texts(again).contains("Inquiry about LED Panel Light 600x600")));
    }

    /**
     * For a user with role 制作员, the push gives a no-permission toast instead of the enquiry tab.
     * The main screen must still work: tapping spreadreport afterwards has to show FragmentReport.
     */
    @Test
    public void enquiryPushForAProducerOpensAUsableHomeTab() throws Exception {
        backend.store.find("accounts", "account", "demo").getJSONObject("user").put("role", "制作员");
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));  // the home tab has loaded the user
        JPushInterface.deliverNotificationOpened(app, "{\"inquiry_id\":1001,\"inquiry_type\":\"1\"}");
        MainActivity again = (MainActivity) next(next(main));
        assertEquals("抱歉，您没有查看询盘的权限", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> texts(again).contains("www.demo-trade.example")));
        long until = System.currentTimeMillis() + 550;  // past the tabs' guard against double taps
        waitFor(() -> System.currentTimeMillis() >= until);
        tap(again.findViewById(R.id.spreadreport));
        assertTrue(waitFor(() -> again.getFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FragmentReport && f.isVisible())));
    }

    /**
     * inquiry_type imnotify marks a chat notice. The main screen receives the IMNOTIFY extra and
     * shows the message list.
     */
    @Test
    public void jpushChatNoticeOpensTheMessageList() {
        MainActivity main = loginToMain();
        startIm();
        JPushInterface.deliverNotificationOpened(app, "{\"inquiry_type\":\"imnotify\"}");
        MainActivity again = (MainActivity) next(next(main));
        assertTrue(again.getIntent().getBooleanExtra("IMNOTIFY", false));
        assertTrue(waitFor(() -> texts(again).contains("Michael Brown")));
    }

    /**
     * msg_data carries the chat source as JSON. The session key checked below is "1_" +
     * from_user_id 40001 + "_" + event_id 101.
     */
    @Test
    public void xiaomiChatPushOpensThatBuyersChat() throws Exception {
        MainActivity main = loginToMain();
        startIm();
        Map<String, String> extra = new HashMap<>();
        extra.put("msg_data", new JSONObject().put("app_id", 10003).put("event_id", 101).put("from_user_id", 40001)
                .put("from_user_name", "michael@buyer-one.example").toString());
        MiPushClient.deliverNotificationClicked(app, "New message", extra);
        MainActivity again = (MainActivity) next(next(main));
        // After handling the push, the main screen itself starts the chat.
        Activity chat = next(again);
        assertTrue(chat instanceof EChatActivity);
        assertEquals("1_40001_101", chat.getIntent().getStringExtra("chat_session_key"));
        assertTrue(waitFor(() -> texts(chat).contains("And can you send a sample?")));
    }

    /**
     * For inquiry_type 12, the receiver starts two activities together, so both are gathered by
     * class. The welcome intent must carry lable 2, and the detail must open enquiry 1014 with the
     * purchase-intent title.
     */
    @Test
    public void xiaomiEnquiryOfType12OpensAPurchaseIntent() {
        MainActivity main = loginToMain();
        Map<String, String> extra = new HashMap<>();
        extra.put("inquiry_id", "1014");
        extra.put("inquiry_type", "12");
        MiPushClient.deliverNotificationClicked(app, "New purchase intent", extra);
        // the receiver opens the app (WelcomeActivity) and the enquiry itself
        Map<String, Intent> opened = started(main, 2);
        assertEquals(2, opened.get(WelcomeActivity.class.getName()).getIntExtra("lable", 0));
        Activity detail = start(opened.get(EnquiryDetailActivity.class.getName()));
        assertTrue(waitFor(() -> texts(detail).contains("采购意向详情") && texts(detail).contains("Need 2000 pcs LED bulbs")));
    }

    @Test
    public void huaweiEnquiryPushOpensTheEnquiryTab() {
        MainActivity main = loginToMain();
        // The Huawei click arrives as a deep link whose query carries inquiry_type and inquiry_id.
        HmsMessageService.deliverNotificationClick(app,
                Uri.parse("maoytpush://com.obtania.maoyt/notify?inquiry_type=1&inquiry_id=1001"), null);
        Activity receiver = next(main);
        assertTrue(receiver instanceof ReceiverActivity);
        assertTrue(receiver.isFinishing());
        // Goes through ReceiverActivity to WelcomeActivity to the main screen.
        MainActivity again = (MainActivity) next(next(receiver));
        assertTrue(waitFor(() -> texts(again).contains("Inquiry about LED Panel Light 600x600")));
    }

    /**
     * The same pushes arrive while IM is logged in and a main screen is running. toRunningMain
     * decides whether that instance takes each intent or is replaced, and the test continues with
     * whichever screen results.
     */
    @Test
    public void pushesTappedWhileTheMainScreenRunsOpenTheEnquiryTabAndTheChat() throws Exception {
        startIm();
        MainActivity main = loginToMain();
        assertTrue(waitFor(IMLoginManager.instance()::isLogined));
        JPushInterface.deliverNotificationOpened(app, "{\"inquiry_id\":1001,\"inquiry_type\":\"1\"}");
        MainActivity enquiries = toRunningMain(main, next(main));
        // xunpan_unread can be absent before the enquiry tab inflates, hence the null check before
        // isShown.
        assertTrue(waitFor(() -> enquiries.findViewById(R.id.xunpan_unread) != null && enquiries.findViewById(R.id.xunpan_unread).isShown()));
        String msg = new JSONObject().put("app_id", 10003).put("event_id", 101).put("from_user_id", 40001)
                .put("from_user_name", "michael@buyer-one.example").toString();
        HmsMessageService.deliverNotificationClick(app, Uri.parse("maoytpush://com.obtania.maoyt/notify?inquiry_type=imnotify"), msg);
        // The Huawei chat push also passes through ReceiverActivity and WelcomeActivity before
        // reaching the main screen.
        MainActivity again = toRunningMain(enquiries, next(next(enquiries)));
        Activity chat = next(again);
        assertTrue(chat instanceof EChatActivity);
        assertEquals("1_40001_101", chat.getIntent().getStringExtra("chat_session_key"));
    }

    /** Hands what the welcome screen starts to the running singleTask main screen, as the system does. */
    private static MainActivity toRunningMain(MainActivity running, Activity welcome) {
        assertTrue(welcome instanceof WelcomeActivity);
        Intent[] to = new Intent[1];
        // Catches the intent the welcome screen starts instead of letting Robolectric launch a
        // second main screen.
        assertTrue(waitFor(() -> (to[0] = startedActivity(welcome)) != null));
        if ((to[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            running.onNewIntent(to[0]);  // the task stays: the running main screen gets the intent
            return running;
        }
        running.finish();  // the task is cleared and the main screen made anew
        return (MainActivity) start(to[0]);
    }

    @Test
    public void deviceTokenOfHuaweiAndXiaomiIsUploaded() throws Exception {
        MainActivity main = loginToMain();
        JSONObject account = backend.store.find("accounts", "account", "demo");
        ShadowBuild.setManufacturer("HUAWEI");
        assertTrue(HmsMessageService.deliverNewToken(main, "hw-token-1"));
        assertTrue(waitFor(() -> "hw-token-1".equals(account.optString("devicetoken"))));
        assertEquals("1", account.optString("devicebrand"));
        ShadowBuild.setManufacturer("Xiaomi");
        MiPushClient.deliverRegister(main, "mi-reg-2");
        assertTrue(waitFor(() -> "mi-reg-2".equals(account.optString("devicetoken"))));
        assertEquals("2", account.optString("devicebrand"));
    }

    /** The activities started since (waits until there are this many), by class name. */
    private static Map<String, Intent> started(Activity from, int count) {
        // Each poll drains every intent started so far, and a later intent of an already-seen
        // class replaces the earlier one. The waitFor result is ignored, so fewer than count
        // entries can come back, and the caller's lookup then gets null.
        Map<String, Intent> seen = new HashMap<>();
        waitFor(() -> {
            for (Intent i; (i = startedActivity(from)) != null; ) seen.put(i.getComponent().getClassName(), i);
            return seen.size() >= count;
        });
        return seen;
    }
}
