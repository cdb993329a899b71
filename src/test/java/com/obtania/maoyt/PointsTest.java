/*
 * Drives the points screens end to end under Robolectric against the backend that AppTestBase
 * holds. Each test logs in and opens the balance screen or the lack-of-points screen, picks a
 * level and a pay way, and taps pay. It then checks the screens and toasts, and the backend's
 * accounts, point_orders, point_bills and inquiries tables. Payment SDK replies are queued
 * beforehand with PayTask.answerNext or WXAPIFactory.answerNext, and an order only counts as paid
 * on the backend after PointActions.markPaid. The tests expect a starting balance of 1200 unless
 * they set another one first.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.detailcontent.ActivityPersonalCenter;
import com.obtania.maoyt.detailcontent.BuyPointSucessActivity;
import com.obtania.maoyt.detailcontent.EnquiryDetailActivity;
import com.obtania.maoyt.detailcontent.LackPointsActivity;
import com.obtania.stub.backend.PointActions;
import com.obtania.maoyt.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 7: the balance, buying points (WeChat Pay, Alipay), buying points to confirm an enquiry, the bill. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest extends AppTestBase {

    /**
     * With no PayTask answer queued, the payment ends in the cancel toast and no screen follows.
     * The order written for it stays at paystatus 0 with paytype "1" after choosing zfbpay, and
     * the balance stays 1200.
     */
    @Test
    public void aCancelledAlipayPaymentLeavesTheOrderUnpaid() throws Exception {
        Activity balance = openBalance(loginToMain());
        // The level grid, the balance and the price load asynchronously, so each check polls. Five
        // levels are expected, and the default pick prices at ￥500.
        assertTrue(waitFor(() -> ((AdapterView<?>) balance.findViewById(R.id.gridview)).getCount() == 5));
        assertTrue(waitFor(() -> "1200.00".equals(text(balance, R.id.number))));
        assertTrue(waitFor(() -> "支付金额：￥500".equals(text(balance, R.id.payment_amount))));
        tap(balance.findViewById(R.id.zfbpay));
        pay(balance.findViewById(R.id.gotopay));
        assertTrue(waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(startedActivity(balance));
        JSONObject order = orders().getJSONObject(0);
        assertEquals(0, order.getInt("paystatus"));
        assertEquals("1", order.getString("paytype"));
        assertEquals("1200", account().getString("leftpoints"));
    }

    /**
     * The SDK reply opens the result screen, but the order was never marked paid on the backend.
     * The screen therefore shows the failure text in both its title and body, hides success_logo,
     * and leaves the balance at 1200.
     */
    @Test
    public void whenOnlyTheSdkSaysPaidTheServersStatusShowsTheFailure() throws Exception {
        Activity balance = openBalance(loginToMain());
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥500")));
        tap(balance.findViewById(R.id.zfbpay));
        // Queues the reply the next Alipay call returns; these tests use it as the SDK's paid
        // answer.
        PayTask.answerNext("9000");
        pay(balance.findViewById(R.id.gotopay));
        Activity result = next(balance);
        assertTrue(result instanceof BuyPointSucessActivity);
        assertTrue(waitFor(() -> "充值失败".equals(text(result, R.id.jifen))));
        assertEquals("充值失败", text(result, R.id.title_center_tv));
        assertFalse(result.findViewById(R.id.success_logo).isShown());
        assertEquals("1200", account().getString("leftpoints"));
    }

    /**
     * Position 1 costs ￥950 for 1,000 points. The result intent is caught before it runs so the
     * order can be marked paid first. The result screen then shows 1,000 points, the bill lists
     * one Alipay line, and the balance reads 1200 + 1000 = 2200.00.
     */
    @Test
    public void aPaidOrderAddsThePointsAndABill() throws Exception {
        MainActivity main = loginToMain();
        Activity balance = openBalance(main);
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥500")));
        pick(balance.findViewById(R.id.gridview), 1);
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥950")));
        tap(balance.findViewById(R.id.zfbpay));
        PayTask.answerNext("9000");
        pay(balance.findViewById(R.id.gotopay));
        // A one-element array lets the polling lambda hand the caught intent out. The intent is
        // started by hand only after markPaid, so the result screen reads an order that is already
        // paid.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = startedActivity(balance)) != null));
        assertTrue(PointActions.markPaid(backend, started[0].getStringExtra("payno")));
        Activity result = start(started[0]);
        assertTrue(waitFor(() -> "您已成功购买1,000 积分".equals(text(result, R.id.jifen))));
        tap(result.findViewById(R.id.history_bt));
        Activity bill = next(result);
        assertTrue(bill instanceof BillActivity);
        ListView bills = bill.findViewById(R.id.bill_list);
        assertTrue(waitFor(() -> bills.getChildCount() == 1));
        assertTrue(texts(bill).containsAll(java.util.Arrays.asList("充值积分（支付宝）", "+1,000 积分", "￥950")));
        // Reopening from the same main screen fetches the balance again, now including the
        // credited points.
        Activity again = openBalance(main);
        assertTrue(waitFor(() -> "2200.00".equals(text(again, R.id.number))));
    }

    /**
     * gotopay is tapped without choosing a pay way, so the default here produces a WeChat PayReq
     * and paytype "2". The PayReq's prepayId must be "wx" followed by the order's payno, which
     * ties the request to the server's order.
     */
    @Test
    public void wechatPayGetsTheServersPrepaidOrder() throws Exception {
        Activity balance = openBalance(loginToMain());
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥500")));
        // Counting the requests sent beforehand lets the wait below detect exactly one new one.
        int sent = WXAPIFactory.sentRequests().size();
        pay(balance.findViewById(R.id.gotopay));
        assertTrue(waitFor(() -> WXAPIFactory.sentRequests().size() == sent + 1));
        List<BaseReq> requests = WXAPIFactory.sentRequests();
        PayReq req = (PayReq) requests.get(requests.size() - 1);
        JSONObject order = orders().getJSONObject(0);
        assertEquals("wx" + order.getString("payno"), req.prepayId);
        assertEquals("2", order.getString("paytype"));
        assertEquals(0, order.getInt("paystatus"));
        // WeChat hands the cancel to the pay-result screen: 支付取消, nothing credited
        Activity cancelled = next(balance);
        assertTrue(cancelled instanceof WXPayEntryActivity);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
        assertNull(startedActivity(cancelled));
        assertEquals("1200", account().getString("leftpoints"));
        // a paid answer opens the recharge result with the points bought
        pick(balance.findViewById(R.id.gridview), 1);
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥950")));
        // ERR_OK is queued only for the second payment; the first, with nothing queued, ended as a
        // cancel.
        WXAPIFactory.answerNext(BaseResp.ErrCode.ERR_OK);
        pay(balance.findViewById(R.id.gotopay));
        // Two hops: first the pay-result screen, then the recharge result it opens.
        Activity paid = next(next(balance));
        assertTrue(paid instanceof BuyPointSucessActivity);
        assertEquals(1000, paid.getIntent().getIntExtra("point", 0));
        // The backend now holds two orders; index 1 is the one just paid, index 0 the cancelled
        // one.
        assertEquals(orders().getJSONObject(1).getString("payno"), paid.getIntent().getStringExtra("payno"));
        assertEquals("balance", paid.getIntent().getStringExtra("tag"));
    }

    /**
     * Position 3 gives 10,000 points at a 20% discount (8.0折), so 10,000 × 0.8 = ￥8,000. Position
     * 4 is refused with a toast. After settle, the price line still shows position 3's value, so
     * the refused pick changed nothing.
     */
    @Test
    public void aDiscountedLevelShowsItsPriceAndADisabledLevelIsRefused() {
        Activity balance = openBalance(loginToMain());
        assertTrue(waitFor(() -> text(balance, R.id.payment_amount).contains("￥500")));
        pick(balance.findViewById(R.id.gridview), 3);
        assertTrue(waitFor(() -> "支付金额（8.0折）：￥8,000".equals(text(balance, R.id.payment_amount))));
        assertEquals("充值积分：10,000积分", text(balance, R.id.buypoints));
        pick(balance.findViewById(R.id.gridview), 4);
        assertEquals("该选项不可选", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("支付金额（8.0折）：￥8,000", text(balance, R.id.payment_amount));
    }

    @Test
    public void aLowBalanceShowsTheCaution() throws Exception {
        // The balance is lowered on the backend before login so the screen loads 800.
        account().put("leftpoints", "800");
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        tap(shown(main, R.id.title_person_layout));
        // This route goes through the personal centre's balance entry instead of the home chip.
        ActivityPersonalCenter centre = (ActivityPersonalCenter) next(main);
        assertTrue(waitFor(() -> centre.findViewById(R.id.balance).isShown()));
        tap(centre.findViewById(R.id.balance));
        Activity balance = next(centre);
        assertTrue(waitFor(() -> "800.00".equals(text(balance, R.id.number))));
        assertTrue(balance.findViewById(R.id.caution).isShown());
    }

    /**
     * Enquiry 1002 needs 1500 points, but the balance is 1200. Level 2 buys 5,000 points at a 10%
     * discount (9.0折) for ￥4,500. After markPaid, the backend also marks the enquiry checked and
     * charges it: 1200 + 5000 − 1500 = 4700.
     */
    @Test
    public void buyPointsToConfirmAnEnquiry() throws Exception {
        Activity lack = lackPoints();
        assertTrue(text(lack, R.id.point_tail).contains("您当前的余额为1200积分，确认该条询盘需要消费1500积分"));
        assertTrue(waitFor(() -> "支付金额：￥500".equals(text(lack, R.id.money_tv))));
        pick(lack.findViewById(R.id.level), 2);
        assertTrue(waitFor(() -> "支付金额（9.0折）：￥4,500".equals(text(lack, R.id.money_tv))));
        tap(lack.findViewById(R.id.zhifubao_layout));
        PayTask.answerNext("9000");
        pay(lack.findViewById(R.id.buy_points_bt));
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = startedActivity(lack)) != null));
        // The order carries the enquiry's iid, which links the purchase to the confirmation.
        JSONObject order = orders().getJSONObject(0);
        assertEquals("1002", order.getString("iid"));
        assertTrue(PointActions.markPaid(backend, order.getString("payno")));
        Activity result = start(started[0]);
        assertTrue(waitFor(() -> "您已成功购买5,000 积分".equals(text(result, R.id.jifen))));
        assertFalse(result.findViewById(R.id.go_enquiry).isShown());
        assertEquals("1", backend.store.find("inquiries", "iid", "1002").getString("ischeck"));
        assertEquals("4700", account().getString("leftpoints"));
    }

    /**
     * Tapping the WeChat row here unticks it and leaves no pay way. The buy tap then only shows a
     * toast, and no order is written.
     */
    @Test
    public void untickingThePayWayAsksForOneBeforeOrdering() throws Exception {
        Activity lack = lackPoints();
        assertTrue(waitFor(() -> text(lack, R.id.money_tv).contains("￥500")));
        tap(lack.findViewById(R.id.weixin_layout));
        pay(lack.findViewById(R.id.buy_points_bt));
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        // settle gives any request the tap might have sent time to arrive before the test checks
        // that none was written.
        settle();
        assertEquals(0, orders().length());
    }

    /**
     * Twelve bills are seeded, and bill i has i × 100 points and price, with each paytime one day
     * after the previous bill's. The first page holds 10 and includes bill 12's +1,200 WeChat
     * line. Reaching row 9, the last one loaded, fetches the remaining 2.
     */
    @Test
    public void theBillFromThePersonalCentreLoadsTheNextPageAtTheBottom() throws Exception {
        JSONArray bills = backend.store.table("point_bills");
        for (int i = 1; i <= 12; i++) {
            bills.put(new JSONObject().put("id", i).put("account", "1").put("point", i * 100).put("price", i * 100)
                    .put("paytype", "2").put("paytime", "2024-06-" + (10 + i) + " 10:00:00"));
        }
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        tap(shown(main, R.id.title_person_layout));
        ActivityPersonalCenter centre = (ActivityPersonalCenter) next(main);
        assertTrue(waitFor(() -> centre.findViewById(R.id.bill).isShown()));
        tap(centre.findViewById(R.id.bill));
        Activity bill = next(centre);
        ListView list = bill.findViewById(R.id.bill_list);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 10));
        assertTrue(texts(bill).containsAll(java.util.Arrays.asList("充值积分（微信）", "+1,200 积分", "2024-06-22 10:00:00")));
        // Selecting the last loaded row brings the list to its bottom, which is what loads the
        // next page.
        list.setSelection(9);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 12));
    }

    // ---------------- helpers ----------------

    /** Lets half a second pass (looper and 127.0.0.1 requests), so what a tap would have sent has arrived. */
    private static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The wait itself is the point, so the result of waitFor is ignored.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private JSONObject account() {
        // The row is looked up on each call, so it shows whatever the app has written by then.
        return backend.store.find("accounts", "account", "demo");
    }

    private JSONArray orders() {
        // Tests read index 0 as the first order written and index 1 as the next.
        return backend.store.table("point_orders");
    }

    /** The home page's points chip opens the balance. */
    private static Activity openBalance(MainActivity main) {
        // Waits for the home tab's loaded content before tapping the chip.
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        tap(shown(main, R.id.jifen_layout));
        Activity balance = next(main);
        assertTrue(balance instanceof BalanceActivity);
        return balance;
    }

    /** Enquiries tab, the enquiry whose points exceed the balance, confirm: the screen to buy points. */
    private static Activity lackPoints() {
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        tap(main.findViewById(R.id.enquirycenter));
        // The list must hold all 13 enquiries before row() searches it for the target.
        assertTrue(waitFor(() -> texts(main).contains("共有13条询盘")));
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // row() scrolls the match into view first, since only laid-out rows have child views to
        // tap.
        tap(row(list, "Inquiry about Stainless Steel Water Bottle").findViewById(R.id.itemlinearlayout));
        Activity detail = next(main);
        assertTrue(detail instanceof EnquiryDetailActivity);
        // Waits for the status text to fill in so that confirm acts on a loaded enquiry.
        assertTrue(waitFor(() -> text(detail, R.id.detail_status).length() > 0));
        tap(detail.findViewById(R.id.detail_confirm));
        Activity lack = next(detail);
        assertTrue(lack instanceof LackPointsActivity);
        return lack;
    }

    /** The pay buttons ignore a second tap within a second (Utils.isFastClick): a user's tap comes later. */
    private static void pay(View button) {
        try {
            // Sleeping before the tap, not after, keeps two pay() calls, or a pick followed by
            // pay, at least a second apart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
        tap(button);
    }

    /** Taps a grid or list item as a user does. */
    private static void pick(View grid, int position) {
        AdapterView<?> g = (AdapterView<?>) grid;
        // Children are indexed from the first visible position, so position 3 with first visible 0
        // is child 3. The wait covers a row that has not been laid out yet.
        assertTrue(waitFor(() -> g.getChildAt(position - g.getFirstVisiblePosition()) != null));
        View v = g.getChildAt(position - g.getFirstVisiblePosition());
        // performItemClick runs the same item listener a real tap does, with the id the adapter
        // reports.
        g.performItemClick(v, position, g.getItemIdAtPosition(position));
    }

    /**
     * Builds each adapter row off-screen to read its texts, scrolls to the first match and returns
     * its laid-out child. It fails the test with the searched text when no row matches.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                int at = i;
                list.setSelection(at);
                // getChildAt only reaches rows between the first and last visible positions, so
                // the wait is needed.
                assertTrue(waitFor(() -> at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition()));
                return list.getChildAt(at - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The shown view with this id (several tabs' title bars share ids). */
    private static View shown(Activity a, int id) {
        View v = find(a.getWindow().getDecorView(), id);
        assertTrue("no shown view " + id, v != null);
        return v;
    }

    /**
     * Depth-first search that prunes any subtree not shown, so a same-id view in a hidden tab is
     * skipped. The first match in child order wins.
     */
    private static View find(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text depth-first, hidden ones included. Buttons count, since
     * Button extends TextView.
     */
    private static List<String> texts(View v) {
        List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
