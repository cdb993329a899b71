/*
 * Robolectric tests that log in through the shared base class, wait for the home tab of
 * MainActivity to load, then drive the screens with taps and Back presses. Each check compares
 * what the screens show with the stub backend's tables. Many tests first change a backend record
 * (an account's role, points or company type, a notice, the app_version entry, the inquiries)
 * before home() logs in, so that the screens load the changed data. The helpers at the end read
 * texts and chart values out of views, walk view trees, choose options in dialogs and hand
 * activity results back by hand. The main field is set only by home(), so tests that never call it
 * work through the application instead.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivazo.tt.imservice.service.IMService;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.obtania.maoyt.detailcontent.ActivityPersonalCenter;
import com.obtania.maoyt.detailcontent.NoticeInfoActivity;
import com.obtania.maoyt.detailcontent.NoticeListActivity;
import com.obtania.maoyt.detailcontent.NoticeTypeActivity;
import com.obtania.maoyt.detailcontent.WebActivity;
import com.obtania.maoyt.detailcontent.operationActivity;
import com.obtania.maoyt.mainpagefregment.FragmentEnquiry;
import com.obtania.maoyt.mainpagefregment.FragmentMain;
import com.obtania.maoyt.mainpagefregment.FragmentReport;
import com.obtania.maoyt.mainpagefregment.RecordDetailActivity;
import com.obtania.maoyt.mainpagefregment.RecordListActivity;
import com.obtania.stub.backend.ChatActions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: the home tab, notices, service visits, the reports tab, the company site, app update, badges, Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    /**
     * The logged-in MainActivity, assigned by home(); it stays null in tests that never call
     * home(), such as the download-notification test.
     */
    private MainActivity main;

    // ---------------- the home tab ----------------

    @Test
    public void homeTabShowsTheSummariesWeeklyChartsAndOperationRates() throws Exception {
        // home() also logs in and waits for the company domain, so every view read below belongs
        // to a loaded page.
        View home = home();
        // the company logo that the home shows is served: a picture
        java.net.URLConnection logo = new java.net.URL(ParentActivity.cache.getAsString("LOGOURL")).openConnection();
        // The logo address comes from the app's cache after login; opening it checks that the
        // backend really serves a readable PNG there.
        assertEquals("image/png", logo.getContentType());
        // ImageIO.read returns null when it cannot decode the stream, so a non-null result means
        // real image bytes.
        assertNotNull(javax.imageio.ImageIO.read(logo.getInputStream()));
        // 17 enquiries (9 unread, none today, 6 in the last seven days); site visitors from the traffic records
        assertEquals(Arrays.asList("9", "0", "17", "6", "66", "412", "2407"), texts(home, R.id.unread, R.id.today,
                R.id.total, R.id.enquiryweek, R.id.yesterday00, R.id.yesterday01, R.id.totalvisit));
        // Seven visit points, oldest first, labelled by lastWeek(); 48+61+55+70+52+60+66 = 412
        // matches yesterday01 above, and the last point, 66, matches yesterday00.
        Chart<?> visits = home.findViewById(R.id.spread_line_chart01);
        assertEquals(lastWeek(), visits.getData().getXVals());
        assertEquals(Arrays.asList(48f, 61f, 55f, 70f, 52f, 60f, 66f), values(visits, 0));

        // The enquiry radio swaps the charts: the enquiry chart is shown and the visit chart
        // hidden.
        tap(home.findViewById(R.id.radioenquiry));
        Chart<?> enquiries = home.findViewById(R.id.spread_line_chart);
        assertTrue(enquiries.isShown());
        assertFalse(visits.isShown());
        // These add up to 1+0+2+0+1+1+1 = 6, the same figure expected in enquiryweek.
        assertEquals(Arrays.asList(1f, 0f, 2f, 0f, 1f, 1f, 1f), values(enquiries, 0));
        // The start labels come from the day seven days back, so early in a month they show the
        // previous month, and in early January the previous year.
        LocalDate start = LocalDate.now().minusDays(7);
        assertEquals(Arrays.asList(String.valueOf(start.getYear()), start.format(DateTimeFormatter.ofPattern("MM"))),
                texts(home, R.id.startyearenquriy, R.id.startmonthenquriy));

        // of those 6 enquiries: 2 read, none replied, 2 purchase requests, 3 tagged
        assertTrue(waitFor(() -> "50%".equals(texts(home, R.id.shangji5_info).get(0))));
        assertEquals(Arrays.asList("33%", "0%", "33%", "0%", "50%"), texts(home, R.id.shangji_info, R.id.shangji2_info,
                R.id.shangji3_info, R.id.shangji4_info, R.id.shangji5_info));
        // The progress bar holds the same whole number as its text, 2 of 6 as 33.
        assertEquals(33, ((ProgressBar) home.findViewById(R.id.shangji3_progress)).getProgress());
    }

    @Test
    public void homeCardsOpenTheirTabsAndScreens() {
        View home = home();
        // The enquiry card switches to the enquiry tab rather than starting a new screen, so the
        // test checks the fragment's visibility.
        tap(home.findViewById(R.id.textclick));
        assertTrue(waitFor(() -> fragment(FragmentEnquiry.class).isVisible()));
        // Pause before the next tab tap, because the tabs ignore a second tap within 500 ms.
        userPause();
        tap(main.findViewById(R.id.mainpage));
        assertTrue(waitFor(home::isShown));
        userPause();
        tap(home.findViewById(R.id.visit));
        // The report fragment may not have been added yet, so a missing fragment counts as not
        // visible until it appears.
        assertTrue(waitFor(() -> fragment(FragmentReport.class) != null && fragment(FragmentReport.class).isVisible()));
        userPause();
        tap(main.findViewById(R.id.mainpage));
        assertTrue(waitFor(home::isShown));

        tap(home.findViewById(R.id.title_person_layout));
        // next() is expected to return the activity main started, here the personal centre.
        assertTrue(next(main) instanceof ActivityPersonalCenter);
        tap(home.findViewById(R.id.unifycustomtel));
        // ACTION_DIAL only opens the dialer with the number filled in, so no phone permission is
        // needed for it.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void aProducerMayNotOpenEnquiriesFromTheHomeCard() throws Exception {
        // The role is changed in the backend before home() logs in, so the login loads the
        // producer role.
        account().getJSONObject("user").put("role", "制作员");
        View home = home();
        tap(home.findViewById(R.id.textclick));
        // A producer gets a refusal toast instead of the enquiry tab.
        assertEquals("抱歉，您没有查看询盘的权限", ShadowToast.getTextOfLatestToast());
        // A fragment that was never added also passes, because null is treated as not shown.
        assertFalse(fragment(FragmentEnquiry.class) != null && fragment(FragmentEnquiry.class).isVisible());
    }

    @Test
    public void operationServicePageDialsCustomerService() {
        View home = home();
        // The im card starts the operation service page, which has its own customer-service number
        // button.
        tap(home.findViewById(R.id.im));
        Activity operation = next(main);
        assertTrue(operation instanceof operationActivity);
        tap(operation.findViewById(R.id.unifycustomtel));
        Intent dial = shadowOf(operation).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void theCompanyLogoOpensTheMobileSite() throws Exception {
        View home = home();
        // The logo area, not the logo image, takes the tap.
        tap(home.findViewById(R.id.LogoLinearLayout));
        Activity web = next(main);
        assertTrue(web instanceof WebActivity);
        // The web screen's title shows the site domain, and the page loads from the local stub
        // backend on its port.
        assertEquals("www.demo-trade.example", ((TextView) web.findViewById(R.id.title_center_tv)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + backend.port() + "/m/index.html", url);
        // htmlPage fetches the same URL, because the shadow WebView only records the URL and does
        // not render it.
        assertTrue(htmlPage(url).contains("<title>演示贸易有限公司</title>"));  // what the web view shows: the company's page
    }

    @Test
    public void pointsChipShowsTheBalanceAndALowBalanceInItsColour() throws Exception {
        View home = home();
        TextView chip = home.findViewById(R.id.jifen_text);
        // The chip fills in after login, so the test waits for the formatted balance text.
        assertTrue(waitFor(() -> "0.12万".contentEquals(chip.getText())));
        // For this company type the points-consumption block stays hidden; the buyer test below
        // shows it.
        assertFalse(home.findViewById(R.id.point_layout).isShown());
        tap(home.findViewById(R.id.jifen_layout));
        assertTrue(next(main) instanceof BalanceActivity);

        // Lowering the stored balance and then pausing and resuming main makes onResume run again,
        // so the chip is read afresh from the backend.
        account().put("leftpoints", "500");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(waitFor(() -> "500".contentEquals(chip.getText())));
        // A 500 balance is shown as the plain number and painted in the low_point colour.
        assertEquals(main.getResources().getColor(R.color.low_point), chip.getCurrentTextColor());
    }

    @Test
    public void aBuyerCompanySeesItsPointsConsumption() throws Exception {
        // With this company type, the home tab shows the points-consumption block.
        account().put("companytype", "买家易");
        View home = home();
        assertTrue(home.findViewById(R.id.point_layout).isShown());
        Chart<?> points = home.findViewById(R.id.point_line_chart);
        // Seven daily figures whose sum 10+0+25+5+0+15+20 = 75 is the total expected in sum_tv.
        assertEquals(Arrays.asList(10f, 0f, 25f, 5f, 0f, 15f, 20f), values(points, 0));
        DateTimeFormatter dots = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // The date range runs from seven days ago to yesterday, in yyyy.MM.dd, joined by a dash.
        assertEquals(Arrays.asList("75", LocalDate.now().minusDays(7).format(dots) + "-" + LocalDate.now().minusDays(1).format(dots)),
                texts(home, R.id.sum_tv, R.id.date_tv));
        tap(home.findViewById(R.id.buy_point_bt));
        assertTrue(next(main) instanceof BalanceActivity);
    }

    @Test
    public void serviceTeamCanBeMailedAndCalledAfterConfirming() {
        View home = home();
        ListView team = home.findViewById(R.id.teamlistview);
        // The team rows are filled after the page loads, so the test waits for all three.
        assertTrue(waitFor(() -> team.getChildCount() == 3));
        assertEquals(Arrays.asList("王经理", "李客服", "张商务"), Arrays.asList(texts(team.getChildAt(0), R.id.myteamername).get(0),
                texts(team.getChildAt(1), R.id.myteamername).get(0), texts(team.getChildAt(2), R.id.myteamername).get(0)));
        // Registers a mail app for the mailto intent, so the intent resolves to an app that can
        // take it.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service@demo-trade.example")), mailApp);
        tap(team.getChildAt(1).findViewById(R.id.myteamer_email_image));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:service@demo-trade.example", mail.getDataString());
        assertEquals(main.getString(R.string.EMAILTITLE), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // CALL_PHONE is granted first, so the call goes ahead after the confirmation dialog
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(team.getChildAt(2).findViewById(R.id.myteamer_phone_image));
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertTrue(viewTexts(confirm.getWindow().getDecorView()).containsAll(Arrays.asList("确认拨打该号码？", "021-00000003")));
        // Nothing is started while the confirmation dialog is open.
        assertNull(shadowOf(main).getNextStartedActivity());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // started() waits for the call intent, which comes after the dialog's click.
        Intent call = started(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:021-00000003", call.getDataString());
    }

    // ---------------- notices ----------------

    @Test
    public void aNoticeOnTheHomeTabOpensItsText() throws Exception {
        // Adds a type-2 notice dated today, so it becomes the newest of the three the home tab
        // lists.
        backend.store.table("notices").put(new JSONObject().put("id", 4).put("type", 2).put("subject", "今日新公告")
                .put("pubtime", LocalDate.now() + " 08:00:00").put("message", "<p>今天发布。</p>"));
        View home = home();
        ListView notices = home.findViewById(R.id.noticelistview);
        assertTrue(waitFor(() -> notices.getChildCount() == 3));
        assertEquals("今日新公告", texts(notices.getChildAt(0), R.id.noticelist_item_title).get(0));  // the newest three
        assertEquals("系统维护通知", texts(notices.getChildAt(1), R.id.noticelist_item_title).get(0));
        // The second row is the maintenance notice, of the system type, so the info screen's title
        // shows that type's name.
        tap(notices.getChildAt(1));
        Activity info = next(main);
        assertTrue(info instanceof NoticeInfoActivity);
        assertEquals("系统公告", ((TextView) info.findViewById(R.id.title_center_tv)).getText().toString());
        WebView body = info.findViewById(R.id.noticeinfo_webview);
        // The notice body is loaded into the WebView with loadDataWithBaseURL once fetched, so the
        // test waits for that call.
        assertTrue(waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("系统维护，期间暂停服务"));
    }

    @Test
    public void noticesByTypeListOnlyThatTypeAndOpenOne() {
        View home = home();
        // The "more" link opens the list of notice types.
        tap(home.findViewById(R.id.fragment_main_more));
        Activity types = next(main);
        assertTrue(types instanceof NoticeTypeActivity);
        ListView typeList = types.findViewById(R.id.noticelist_listview);
        assertTrue(waitFor(() -> typeList.getChildCount() == 2));
        assertEquals(Arrays.asList("系统公告", "活动通知"), Arrays.asList(texts(typeList.getChildAt(0), R.id.noticetypelist_item_name).get(0),
                texts(typeList.getChildAt(1), R.id.noticetypelist_item_name).get(0)));
        // tapRow clicks the second type by adapter position, as a user's tap would.
        tapRow(typeList, 1);
        Activity list = next(types);
        assertTrue(list instanceof NoticeListActivity);
        ListView rows = list.findViewById(R.id.noticelist_listview);
        // Only one notice has that type, so the list has exactly one row with its subject and
        // publish time.
        assertTrue(waitFor(() -> rows.getChildCount() == 1));
        assertEquals(Arrays.asList("积分充值优惠活动", "2024-05-01 09:00:00"),
                texts(rows.getChildAt(0), R.id.noticelist_item_name, R.id.noticelist_item_time));
        tapRow(rows, 0);
        Activity info = next(list);
        assertEquals("活动通知", ((TextView) info.findViewById(R.id.title_center_tv)).getText().toString());
        WebView body = info.findViewById(R.id.noticeinfo_webview);
        assertTrue(waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("九折"));
    }

    // ---------------- service visits ----------------

    @Test
    public void aServiceVisitIsConfirmedWithAScoreAndRemarkAndTheRedDotGoes() throws Exception {
        View home = home();
        ListView team = home.findViewById(R.id.teamlistview);
        assertTrue(waitFor(() -> team.getChildCount() == 3));
        // The first team member's record entry shows a red dot while one of its visits is still
        // unconfirmed.
        assertTrue(team.getChildAt(0).findViewById(R.id.record_entry_unread).isShown());
        tap(team.getChildAt(0).findViewById(R.id.record_entry_root));
        // The test keeps the Intent that started each screen, so back() can later hand results to
        // the screen that asked for them.
        Intent openList = startedActivity(main);
        RecordListActivity list = (RecordListActivity) start(openList);
        RecyclerView rows = list.findViewById(R.id.list);
        assertTrue(waitFor(() -> rows.getChildCount() == 3));
        // The first visit row is pending confirmation and names its project.
        assertEquals(Arrays.asList("待确认", "上门项目：网站优化"), texts(rows.getChildAt(0), R.id.record_state, R.id.record_type));

        tap(rows.getChildAt(0));
        Intent openDetail = startedActivity(list);
        RecordDetailActivity detail = (RecordDetailActivity) start(openDetail);
        // The visit detail loads asynchronously; its confirm button appears once the record and
        // its notes are shown.
        assertTrue(waitFor(() -> detail.findViewById(R.id.confirm).isShown()));
        assertTrue(texts(detail).contains("请在一周内补充产品详情图片。"));
        tap(detail.findViewById(R.id.confirm));
        // Tapping confirm reveals the score picker, which opens a dialog with the score options.
        assertTrue(waitFor(() -> detail.findViewById(R.id.score_picker).isShown()));
        tap(detail.findViewById(R.id.score_picker));
        // pick() chooses "4" and presses the dialog's confirm button, and the picker then reads "4
        // 分".
        pick(latestDialog(), "4");
        assertEquals("4 分", ((TextView) detail.findViewById(R.id.score_picker)).getText().toString());
        ((EditText) detail.findViewById(R.id.content)).setText("讲解清楚，很有帮助");
        tap(detail.findViewById(R.id.submit));
        assertTrue(waitFor(() -> "确认成功，感谢您的宝贵点评!".equals(ShadowToast.getTextOfLatestToast())));
        // The visit record vid 301 now has status 1, score 4 and the typed remark in the backend.
        JSONObject visit = backend.store.find("service_visits", "vid", "301");
        assertEquals(Arrays.asList(1, 4, "讲解清楚，很有帮助"),
                Arrays.asList(visit.getInt("status"), visit.getInt("score"), visit.getString("score_content")));
        assertEquals("已确认", ((TextView) detail.findViewById(R.id.confirm)).getText().toString());

        // Passing each result back lets the list refresh the row to confirmed, and then the home
        // tab drop the red dot.
        back(list, openDetail, detail);
        assertTrue(waitFor(() -> "已确认".equals(texts(rows.getChildAt(0), R.id.record_state).get(0))));
        back(main, openList, list);
        assertTrue(waitFor(() -> !team.getChildAt(0).findViewById(R.id.record_entry_unread).isShown()));
    }

    @Test
    public void onlyAnUnconfirmedVisitCanBeConfirmedAndTheRedDotStaysUntilThen() {
        View home = home();
        ListView team = home.findViewById(R.id.teamlistview);
        assertTrue(waitFor(() -> team.getChildCount() == 3));
        tap(team.getChildAt(0).findViewById(R.id.record_entry_root));
        Intent openList = startedActivity(main);
        RecordListActivity list = (RecordListActivity) start(openList);
        RecyclerView rows = list.findViewById(R.id.list);
        assertTrue(waitFor(() -> rows.getChildCount() == 3));
        // The second row is already confirmed, and its state text uses a different colour from the
        // pending first row.
        TextView confirmed = rows.getChildAt(1).findViewById(R.id.record_state);
        assertEquals("已确认", confirmed.getText().toString());
        assertEquals(0xFF333333, confirmed.getCurrentTextColor());
        assertEquals(0xFFFF6600, ((TextView) rows.getChildAt(0).findViewById(R.id.record_state)).getCurrentTextColor());

        tap(rows.getChildAt(1));
        Intent openDetail = startedActivity(list);
        RecordDetailActivity detail = (RecordDetailActivity) start(openDetail);
        assertTrue(waitFor(() -> detail.findViewById(R.id.confirm).isShown()));
        assertEquals("已确认", ((TextView) detail.findViewById(R.id.confirm)).getText().toString());
        // A confirmed visit's button shows its state and cannot be pressed again.
        assertFalse(detail.findViewById(R.id.confirm).isEnabled());
        back(list, openDetail, detail);
        back(main, openList, list);
        // The condition never holds, so this call only gives pending work time to run; the red dot
        // then stays, because the first visit is still pending.
        waitFor(() -> false);
        assertTrue(team.getChildAt(0).findViewById(R.id.record_entry_unread).isShown());
    }

    @Test
    public void aRemarkIsCutAt200AndLeavingWithAnEditAsksFirstAndSendsNothing() throws Exception {
        View home = home();
        ListView team = home.findViewById(R.id.teamlistview);
        assertTrue(waitFor(() -> team.getChildCount() == 3));
        tap(team.getChildAt(0).findViewById(R.id.record_entry_root));
        // Plain next() is enough here, because no result is passed back in this test.
        RecordListActivity list = (RecordListActivity) next(main);
        RecyclerView rows = list.findViewById(R.id.list);
        assertTrue(waitFor(() -> rows.getChildCount() == 3));
        tap(rows.getChildAt(0));
        RecordDetailActivity detail = (RecordDetailActivity) next(list);
        assertTrue(waitFor(() -> detail.findViewById(R.id.confirm).isShown()));
        tap(detail.findViewById(R.id.confirm));
        assertTrue(waitFor(() -> detail.findViewById(R.id.content).isShown()));
        // Submit stays disabled until something is entered.
        assertFalse(detail.findViewById(R.id.submit).isEnabled());
        EditText remark = detail.findViewById(R.id.content);
        // A 205-character remark, made by replacing 205 NUL chars with one character, is cut to
        // 200 with a toast, and the counter reads 200/200.
        remark.setText(new String(new char[205]).replace('\0', '好'));
        assertTrue(waitFor(() -> remark.length() == 200));
        assertEquals("输入字数超长，已截取。", ShadowToast.getTextOfLatestToast());
        assertEquals("200/200", ((TextView) detail.findViewById(R.id.tip_content_length)).getText().toString());
        // Back with an edit in progress asks before leaving instead of leaving at once.
        detail.onBackPressed();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(viewTexts(ask.getWindow().getDecorView()).contains("退出将放弃本次编辑内容，是否退出"));
        // Confirming discards the edit: the form closes, its text is cleared and the visit's
        // backend status stays 0.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !detail.findViewById(R.id.fragment_container).isShown()));
        assertEquals("", ((EditText) detail.findViewById(R.id.content)).getText().toString());
        assertEquals(0, backend.store.find("service_visits", "vid", "301").getInt("status"));
    }

    // ---------------- the reports tab ----------------

    @Test
    public void reportTabDrawsTheReportFromTheEnquiriesTrafficAndProducts() {
        home();
        // The report tab's fragment is created on demand, so the test waits for it to be added.
        tap(main.findViewById(R.id.spreadreport));
        assertTrue(waitFor(() -> fragment(FragmentReport.class) != null));
        View report = fragment(FragmentReport.class).getView();
        // The product-update text is waited for before the charts are read, so the report is
        // treated as loaded.
        assertTrue(waitFor(() -> texts(report, R.id.productupdateinstruction).get(0).length() > 0));
        Chart<?> week = report.findViewById(R.id.week_spread_line_chart01);
        assertEquals(lastWeek(), week.getData().getXVals());
        assertEquals(Arrays.asList(48f, 61f, 55f, 70f, 52f, 60f, 66f), values(week, 0));
        tap(report.findViewById(R.id.radioenquiry));
        assertEquals(Arrays.asList(1f, 0f, 2f, 0f, 1f, 1f, 1f), values(report.findViewById(R.id.week_spread_line_chart), 0));

        List<String> months = new ArrayList<>();
        // Six months, oldest first, in YearMonth's yyyy-MM form, ending with the current month.
        for (int i = 5; i >= 0; i--) months.add(YearMonth.now().minusMonths(i).toString());
        Chart<?> monthly = report.findViewById(R.id.month_inquiry_number_spread_line_chart);
        assertEquals(months, monthly.getData().getXVals());
        float sum = 0;
        for (float v : values(monthly, 0)) sum += v;
        // The monthly counts add up to 17, the total enquiry count on the home tab.
        assertEquals(17f, sum, 0f);
        // The range labels start at the second month, months[1], and end at months[5], with dots
        // instead of dashes.
        assertEquals(Arrays.asList(months.get(1).replace("-", "."), months.get(5).replace("-", ".")),
                texts(report, R.id.start08, R.id.end08));

        Chart<?> regions = report.findViewById(R.id.month_inquiry_region_spread_line_chart);
        assertEquals("德国", regions.getData().getXVals().get(5));
        // Shares of the 17 enquiries to one decimal: 3/17 = 17.6 and 2/17 = 11.8; the sixth bar is
        // labelled with a region name.
        assertEquals(Arrays.asList(17.6f, 17.6f, 17.6f, 17.6f, 17.6f, 11.8f), values(regions, 0));
        Chart<?> stars = report.findViewById(R.id.month_inquiry_star_chart);
        assertEquals("3星", stars.getData().getXVals().get(0));
        // 5/17 = 29.4, the first star bucket's share.
        assertEquals(29.4f, values(stars, 0).get(0), 0f);
        // The monthly traffic chart carries two data sets, read by count only.
        assertEquals(2, report.<Chart<?>>findViewById(R.id.month_traffic_spread_line_chart).getData().getDataSetCount());
        // The sixth, current, month counts 12 products, the figure in the site-content sentence
        // below.
        assertEquals(12f, values(report.findViewById(R.id.month_sitecontentnum_chart), 0).get(5), 0f);
        assertEquals(Arrays.asList("截至 " + months.get(5) + "，贸易通网站上包含12个有效产品（包括普通产品和卖点产品）。",
                "在 " + months.get(1) + " 至 " + months.get(5) + " 之间更新或新增的产品数量。"),
                texts(report, R.id.sitecontentinstruction, R.id.productupdateinstruction));
    }

    // ---------------- app update ----------------

    @Test
    public void aNewVersionIsAnnouncedAndCanBeClosed() throws Exception {
        // The backend announces version 1.0.1 before login, so the main screen shows the update
        // banner with its notes.
        backend.store.db.getJSONObject("app_version").put("version", "1.0.1");
        home();
        View banner = main.findViewById(R.id.main_version_layout);
        assertTrue(waitFor(banner::isShown));
        assertTrue(texts(main).contains("修复若干问题"));
        tap(main.findViewById(R.id.new_version_close_btn));
        assertFalse(banner.isShown());
    }

    @Test
    public void aForcedUpdateCannotBeClosedNorSentAwayWithBack() throws Exception {
        // mustupdate 1 marks the update as required: the close button is hidden and Back leaves
        // the banner up.
        backend.store.db.getJSONObject("app_version").put("version", "2.0.0").put("mustupdate", 1);
        home();
        View banner = main.findViewById(R.id.main_version_layout);
        assertTrue(waitFor(banner::isShown));
        assertFalse(main.findViewById(R.id.new_version_close_btn).isShown());
        pressBack();
        assertTrue(banner.isShown());
    }

    @Test
    public void anOptionalUpdateGoesAwayWithBack() throws Exception {
        // Without mustupdate, the banner has a close button and Back dismisses it.
        backend.store.db.getJSONObject("app_version").put("version", "1.1");
        home();
        View banner = main.findViewById(R.id.main_version_layout);
        assertTrue(waitFor(banner::isShown));
        assertTrue(main.findViewById(R.id.new_version_close_btn).isShown());
        pressBack();
        assertFalse(banner.isShown());
    }

    @Test
    public void theNewVersionIsDownloadedAndOneNotSignedLikeTheAppIsNotInstalled() throws Exception {
        // These bytes are not a signed package, so the download succeeds but installing it fails.
        byte[] apk = "not a package signed like this app".getBytes("UTF-8");
        // The file is written where the stub backend publishes files; the maoyt.stubfiles system
        // property can move that directory.
        File published = new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"), "app/maoyt.apk");
        published.getParentFile().mkdirs();
        Files.write(published.toPath(), apk);
        backend.store.db.getJSONObject("app_version").put("version", "1.0.1");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Binds the download library's separate-process service in-process, since Robolectric
        // cannot start another process for it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(new Intent()));
        home();
        assertTrue(waitFor(() -> main.findViewById(R.id.main_version_layout).isShown()));
        tap(main.findViewById(R.id.new_version_btn));
        // Starting the download shows a toast and swaps the download button for the progress bar.
        assertEquals("新版本开始下载", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.progress).isShown());
        assertFalse(main.findViewById(R.id.new_version_btn).isShown());
        assertTrue(waitFor(() -> "安装失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        File saved = new File(com.liulishuo.filedownloader.util.FileDownloadUtils.getDefaultSaveRootPath(), "maoyt_save/maoyt.apk");
        // The file saved under the library's default root matches the published bytes exactly.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        // A failed install leaves the main screen open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void tappingTheDownloadNotificationOpensTheDownloads() {
        // Sent through the application, since this test never logs in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        waitFor(() -> false);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the download notification opens the system's downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, open.getAction());
    }

    // ---------------- the main screen ----------------

    @Test
    public void unreadEnquiriesAndChatsShowDotsOnTheirTabs() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // IMService is bound in-process before login so the chat side can report unread messages.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class),
                Robolectric.setupService(IMService.class).onBind(null));
        // The chat stub is attached to the backend before login.
        ChatActions.chatServer(backend);
        home();
        assertTrue(waitFor(() -> main.findViewById(R.id.enquiryUnread).isShown()));
        assertTrue(waitFor(() -> main.findViewById(R.id.chatUnread).isShown()));
    }

    @Test
    public void withEveryEnquiryReadTheEnquiryTabHasNoDot() throws Exception {
        JSONArray all = backend.store.table("inquiries");
        // Marks every stored inquiry read, so the home tab's unread count is 0 and the enquiry tab
        // shows no dot.
        for (int i = 0; i < all.length(); i++) all.getJSONObject(i).put("isread", 1);
        home();
        assertTrue(waitFor(() -> "0".equals(texts(fragment(FragmentMain.class).getView(), R.id.unread).get(0))));
        assertFalse(main.findViewById(R.id.enquiryUnread).isShown());
    }

    @Test
    public void backOnTheMainScreenFirstWarnsBeforeLeaving() {
        home();
        // Up to three Backs, stopping at the first quit warning, since one more Back would end the
        // process.
        String warn = main.getString(R.string.quitwarn);
        // a Back may first close the keyboard; stop at the warning (the next Back would end the process)
        for (int i = 0; i < 3 && !warn.equals(ShadowToast.getTextOfLatestToast()); i++) pressBack();
        assertEquals(warn, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    // ---------------- helpers ----------------

    /** Logs in and returns the home tab once the home page has loaded. */
    private View home() {
        // Stores the logged-in activity in main for the other helpers and tests.
        main = loginToMain();
        View home = fragment(FragmentMain.class).getView();
        // The company domain is taken as the sign that the home page has loaded.
        assertTrue(waitFor(() -> "www.demo-trade.example".equals(texts(home, R.id.companydomain).get(0))));
        return home;
    }

    private JSONObject account() {
        // The demo account record in the backend store; tests edit it before logging in.
        return backend.store.find("accounts", "account", "demo");
    }

    private <T extends android.app.Fragment> T fragment(Class<T> c) {
        // Looks among the framework fragments of main, not the support library ones, and returns
        // the first of the class or null.
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (c.isInstance(f)) return c.cast(f);
        }
        return null;
    }

    /** The seven days before today as the charts label them (MM-dd). */
    private static List<String> lastWeek() {
        List<String> out = new ArrayList<>();
        // Counts d from 7 down to 1, so the list runs from seven days ago to yesterday, leaving
        // today out.
        for (int d = 7; d >= 1; d--) out.add(LocalDate.now().minusDays(d).format(DateTimeFormatter.ofPattern("MM-dd")));
        return out;
    }

    private static List<Float> values(Chart<?> chart, int set) {
        List<Float> out = new ArrayList<>();
        // Reads the y values of one data set in entry order; the charts' x labels are read
        // separately through getXVals.
        for (Object e : ((DataSet<?>) chart.getData().getDataSetByIndex(set)).getYVals()) out.add(((Entry) e).getVal());
        return out;
    }

    private static List<String> texts(View root, int... ids) {
        List<String> out = new ArrayList<>();
        // Each id must name a TextView under root, or the cast fails.
        for (int id : ids) out.add(((TextView) root.findViewById(id)).getText().toString());
        return out;
    }

    private static List<String> viewTexts(View v) {
        List<String> out = new ArrayList<>();
        // Collects every TextView's text in the tree, depth first, as the dialog assertions need.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(viewTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Chooses the option in the picker's list and confirms it. */
    private static void pick(Dialog picker, String option) {
        // The first ListView inside the dialog holds the options.
        ListView options = find(picker.getWindow().getDecorView(), ListView.class);
        assertNotNull(options);
        for (int i = 0; i < options.getCount(); i++) {
            // Options are compared by their String.valueOf form; the loop goes on after a match.
            if (option.equals(String.valueOf(options.getItemAtPosition(i)))) {
                options.performItemClick(options.getChildAt(i), i, i);
            }
        }
        for (View v : all(picker.getWindow().getDecorView())) {
            // Then presses every TextView reading 确定 in the dialog.
            if (v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    private static <T extends View> T find(View v, Class<T> c) {
        // Returns the first match in the depth-first order of all(), which includes v itself.
        for (View x : all(v)) if (c.isInstance(x)) return c.cast(x);
        return null;
    }

    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        // The root comes first, then each child's subtree in order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Back on a screen started for a result, which then goes to the screen that asked for it. */
    private static void back(Activity to, Intent request, Activity from) {
        // The screen must finish on Back, or the result below would be handed over from a screen
        // that is still open.
        from.onBackPressed();
        assertTrue(from.isFinishing());
        // Robolectric does not hand results back by itself, so the code and Intent the closing
        // screen set go to the screen that asked.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private void pressBack() {
        // A full key press, down then up, reaches the activity's Back handling the way a hardware
        // key does.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The condition holds at once; the call only lets queued work run.
        waitFor(() -> true);
    }

    /** The time a user takes between two taps on the tabs (the tabs ignore a second tap within 500 ms of the clock). */
    private static void userPause() {
        // 550 ms leaves a margin over the tabs' 500 ms window.
        long until = System.currentTimeMillis() + 550;
        waitFor(() -> System.currentTimeMillis() >= until);
    }

    /** The next activity the screen started (also one of another app), waiting for it. */
    private static Intent started(Activity a) {
        Intent[] got = new Intent[1];
        // A one-element array holds the Intent, because the lambda cannot assign a local variable.
        waitFor(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
        return got[0];
    }

    /** A user's tap on a list row. */
    private static void tapRow(ListView list, int position) {
        // ListView children exist only for visible rows, so the adapter position is shifted by the
        // first visible position to find the child.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.isShown());
        // Clicks through performItemClick with the row's adapter id, which is what the list's item
        // listener receives.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

}
