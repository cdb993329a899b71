/*
 * Robolectric tests of the enquiry tab and the screens it opens, driven against the test backend's
 * store. Most tests start with openEnquiries, which logs in and waits for the list's count banner.
 * openEnquiry then opens one enquiry's detail by its topic, and next() takes each screen it
 * starts. A child screen's answer goes back to its parent through returnResult. Tests change the
 * rows in backend.store, through inquiry() and account(), before screens load, and check the same
 * rows afterwards. The static helpers find list rows through the adapter, tap them as item clicks,
 * and fire the refresh listener directly.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.detailcontent.AllotActivity;
import com.obtania.maoyt.detailcontent.ChatXunPanTailActivity;
import com.obtania.maoyt.detailcontent.EnquiryEditBuyerInfoActivity;
import com.obtania.maoyt.detailcontent.EnquiryTrashDetailActivity;
import com.obtania.maoyt.detailcontent.GoogleTranslateActivity;
import com.obtania.maoyt.detailcontent.LishiActivity;
import com.obtania.maoyt.detailcontent.LishiDiatelActivity;
import com.obtania.maoyt.detailcontent.RemindActivity;
import com.obtania.maoyt.detailcontent.SendReplyActivity;
import com.obtania.maoyt.detailcontent.TrashEnquiryActivity;
import com.obtania.maoyt.detailcontent.contry.CountryActivity;
import com.obtania.maoyt.detailcontent.CommonDialogActivity;
import com.obtania.maoyt.detailcontent.EmailDetailActivity;
import com.obtania.maoyt.detailcontent.EnquiryDetailActivity;
import com.obtania.maoyt.detailcontent.LackPointsActivity;
import com.obtania.maoyt.detailcontent.PurchaseManagerActivity;
import com.obtania.maoyt.detailcontent.RefuseMsgActivity;
import com.obtania.maoyt.detailcontent.SetTagActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the enquiry tab, an enquiry's detail and the screens it opens, reminders, trash, web-chat history. */
@RunWith(RobolectricTestRunner.class)
public class EnquiryTest extends AppTestBase {

    // ---------------- the enquiry tab ----------------

    @Test
    public void tabListsEnquiriesPagesAndSwitchesToPurchaseIntents() throws Exception {
        // The enquiry badge reads 7 unread and the purchase-intent badge 2.
        MainActivity main = openEnquiries();
        assertEquals("7", text(main, R.id.xunpan_unread).trim());
        TextView unread = main.findViewById(R.id.xunpan_unread);
        assertTrue(readable(unread.getCurrentTextColor(), (View) unread.getParent()));  // the badge's digits
        assertEquals("2", text(main, R.id.caigou_unread).trim());
        PullToRefreshListView ptr = main.findViewById(R.id.pullToRefresh);
        // The first page holds 10 of the 13 enquiries; a pull up loads the other 3, and a pull
        // down reloads only the first page.
        assertEquals(10, rows(ptr));
        TextView chips = row(ptr.getRefreshableView(), "Inquiry about Stainless Steel Water Bottle").findViewById(R.id.topic_tag);
        assertTrue(chips.isShown() && chips.getText().toString().contains("待跟进") && chips.getText().toString().contains("样品"));
        pull(ptr, false);
        assertTrue(waitFor(() -> rows(ptr) == 13));
        pull(ptr, true);
        assertTrue(waitFor(() -> rows(ptr) == 10));
        // Switching to purchase intents changes the banner to its own count of 4.
        tap(main.findViewById(R.id.caigou_layout));
        assertTrue(waitFor(() -> texts(main).contains("共有4条采购意向")));
        assertNotNull(row(ptr.getRefreshableView(), "Looking for kitchen towels supplier"));
    }

    @Test
    public void statusFilterThenBackClosesTheFilterPanel() {
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.enquiry_selecter_status_layout));
        ListView status = main.findViewById(R.id.enquiry_status_list);
        // Choosing the unread status narrows the banner to the 7 unread enquiries.
        click(status, "未读");
        assertTrue(waitFor(() -> texts(main).contains("共有7条询盘")));
        tap(main.findViewById(R.id.enquiry_selecter_tag_layout));
        View panel = main.findViewById(R.id.enqury_select_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // At most two back presses are allowed. Each must be consumed, and the loop stops once the
        // panel is gone, so the activity must not finish.
        for (int i = 0; i < 2 && panel.getVisibility() == View.VISIBLE; i++) {
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(main.isFinishing());
    }

    // ---------------- an enquiry's detail ----------------

    @Test
    public void readAnEnquiryAndItsMailWithAttachment() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        assertTrue(text(detail, R.id.detail_buyer).contains("john.miller@buyer-us.example"));
        assertEquals("已确认", text(detail, R.id.detail_status));
        // The first child of the mail layout is the enquiry's first mail.
        tap(((ViewGroup) detail.findViewById(R.id.detail_mail_layout)).getChildAt(0));
        Activity mail = next(detail);
        assertTrue(mail instanceof EmailDetailActivity);
        assertTrue(texts(mail).contains("John Miller(john.miller@buyer-us.example)"));
        ListView files = mail.findViewById(R.id.fujian_lv);
        View file = row(files, "specification-1001.txt");
        tap(file.findViewById(R.id.fujian_download_tv));
        // The download is expected in the root of external storage under the attachment's own
        // name.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "specification-1001.txt");
        assertTrue(waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").startsWith("Specification for"));
        mail.finish();
        detail.finish();
        // Once both screens are finished, main gets the detail's result, and the unread badge
        // drops from 7 to 6 for the enquiry just read.
        returnResult(main, detail);
        assertTrue(waitFor(() -> "6".equals(text(main, R.id.xunpan_unread).trim())));
    }

    @Test
    public void aLongMailKeepsItsTextWhenItsScreenIsRecreated() throws Exception {
        StringBuilder body = new StringBuilder("<p>");
        // Each append adds 20 characters after the 3 of "<p>", so the loop stops after 5120
        // appends at 102403 characters, just over 100 KiB.
        while (body.length() <= 100 * 1024) {
            body.append("Specification line. ");
        }
        // The long body is stored before the list loads, so the mail screen receives it.
        inquiry("1001").getJSONArray("mails").getJSONObject(0).put("message", body.toString());
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(((ViewGroup) detail.findViewById(R.id.detail_mail_layout)).getChildAt(0));
        // the screen turns, and the system makes it anew
        ActivityController<EmailDetailActivity> mail = Robolectric.buildActivity(EmailDetailActivity.class, startedActivity(detail)).setup().recreate();
        WebView shown = mail.get().findViewById(R.id.message);
        assertEquals(body.toString(), shadowOf(shown).getLastLoadDataWithBaseURL().data);
        mail.destroy();  // closed for good, it drops the body, so no later test's mail shows it
        // The body is held in a static field while the screen lives, and destroying the screen
        // must clear it.
        assertNull(EmailDetailActivity.cacheLargeContent);
    }

    @Test
    public void setTagsOnAnEnquiry() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(detail.findViewById(R.id.detail_tag));
        Activity tags = next(detail);
        assertTrue(tags instanceof SetTagActivity);
        click(tags.findViewById(R.id.allotstaffeslistview), "待跟进");
        tap(tags.findViewById(R.id.submitbutton));
        returnResult(detail, tags);
        assertTrue(waitFor(() -> text(detail, R.id.topic_tag).contains("待跟进")));
        // The stored tag ids after adding the tag become [3,7].
        assertEquals("[3,7]", inquiry("1001").getJSONArray("tagids").toString());
    }

    @Test
    public void assignAnEnquiryFromTheListToATeamMember() throws Exception {
        MainActivity main = openEnquiries();
        PullToRefreshListView ptr = main.findViewById(R.id.pullToRefresh);
        View row = row(ptr.getRefreshableView(), "Inquiry about LED Panel Light 600x600");
        // Before assigning, the row shows the current owner's name.
        assertTrue(hasText(row, "演示用户"));
        ViewGroup assign = row.findViewById(R.id.distributionbutton);
        assertTrue(readable(((TextView) assign.getChildAt(0)).getCurrentTextColor(), assign));  // 分配 on its button
        tap(assign);
        Activity allot = next(main);
        assertTrue(allot instanceof AllotActivity);
        click(allot.findViewById(R.id.allotstaffeslistview), "赵业务");
        returnResult(main, allot);
        assertTrue(waitFor(() -> hasText(row(ptr.getRefreshableView(), "Inquiry about LED Panel Light 600x600"), "赵业务")));
        // Choosing the team member moves the enquiry's uid to 10005.
        assertEquals("10005", inquiry("1001").getString("uid"));
    }

    @Test
    public void refuseAnEnquiryMovesItToTheTrash() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about Solar Garden Lamp");
        tap(detail.findViewById(R.id.detail_refuse));
        Activity refuse = next(detail);
        assertTrue(refuse instanceof RefuseMsgActivity);
        click(refuse.findViewById(R.id.listView), "重复询盘");
        ((EditText) refuse.findViewById(R.id.edittext)).setText("已有供应商");
        tap(refuse.findViewById(R.id.ensure));
        assertTrue(waitFor(refuse::isFinishing));
        returnResult(detail, refuse);
        // The refuse result closes the detail screen as well.
        assertTrue(detail.isFinishing());
        JSONObject o = inquiry("1003");
        assertEquals(1, o.getInt("trash"));
        // The reason and the note are stored joined, each followed by ";".
        assertEquals("重复询盘;已有供应商;", o.getString("refuse_msg"));
    }

    @Test
    public void confirmingPaysTheEnquirysPointsOrAsksToBuyPoints() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about Solar Garden Lamp");
        tap(detail.findViewById(R.id.detail_confirm));
        assertTrue(waitFor(() -> "已确认".equals(text(detail, R.id.detail_status))));
        // The balance is checked both in the backend account and in the app's saved preference.
        assertEquals("1080", account().getString("leftpoints"));
        assertEquals(1080, main.getSharedPreferences("FULLQUIT", Context.MODE_PRIVATE).getInt(com.obtania.maoyt.util.StringUtil.SP_Point, -1));

        Activity costly = openEnquiry(main, "Inquiry about Stainless Steel Water Bottle");
        tap(costly.findViewById(R.id.detail_confirm));
        Activity lack = next(costly);
        assertTrue(lack instanceof LackPointsActivity);
        // A 1500-point enquiry against 1080 left opens the buy-points screen instead of
        // confirming, and its ischeck is stored as "3".
        assertTrue(text(lack, R.id.point_tail).contains("您当前的余额为1080积分，确认该条询盘需要消费1500积分"));
        assertEquals("3", inquiry("1002").getString("ischeck"));
        // the next day the home's points chart counts the 120 points (75 spent on the days before)
        JSONArray spends = backend.store.table("point_spends");
        JSONObject spend = spends.getJSONObject(spends.length() - 1);
        assertEquals(120, spend.getInt("points"));
        // Moving the latest 120-point spend to yesterday puts it in the home chart, which must
        // then total 195: the 120 plus the 75 of the days before.
        spend.put("time", java.time.LocalDate.now().minusDays(1) + " 10:00:00");
        // next(launch()) starts the app again and takes the screen it opens, whose sum field is
        // read.
        Activity again = next(launch());
        assertTrue(waitFor(() -> "195".equals(text(again, R.id.sum_tv))));
    }

    @Test
    public void purchaseIntentShowsThePurchaseAssistantCard() {
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.caigou_layout));
        assertTrue(waitFor(() -> texts(main).contains("共有4条采购意向")));
        Activity detail = openEnquiry(main, "Looking for kitchen towels supplier");
        tap(detail.findViewById(R.id.detail_purchase));
        Activity card = next(detail);
        assertTrue(card instanceof PurchaseManagerActivity);
        assertTrue(texts(card).containsAll(java.util.Arrays.asList("陈采购助理", "13900000088", "buyer-assistant@demo-trade.example")));
    }

    @Test
    public void replyByMailWithAPicture() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(detail.findViewById(R.id.detail_reply));
        Activity reply = next(detail);
        assertTrue(reply instanceof SendReplyActivity);
        tap(reply.findViewById(R.id.first));
        // Tapping the picture button starts a chooser for a result; its intent is needed to answer
        // it below.
        Intent chooser = shadowOf(reply).getNextStartedActivityForResult().intent;
        java.io.File png = java.io.File.createTempFile("pick", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            // A 40 by 30 PNG is written to a temp file, standing in for the picked image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int stored = backend.store.table("mail_attachments").length();
        shadowOf(reply).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload must add one row to the backend's attachment table.
        assertTrue(waitFor(() -> backend.store.table("mail_attachments").length() == stored + 1));
        // The screen keeps its uploads in a private list, read by reflection so the mail is sent
        // only after the upload's answer has arrived.
        java.lang.reflect.Field uploaded = SendReplyActivity.class.getDeclaredField("arrayList");
        uploaded.setAccessible(true);
        assertTrue(waitFor(() -> {  // the upload's answer has reached the screen
            try {
                return ((java.util.List<?>) uploaded.get(reply)).size() == 1;
            } catch (IllegalAccessException e) {
                return false;
            }
        }));
        ((EditText) reply.findViewById(R.id.replyedittext)).setText("Price: 2.5 USD\nLead time: 15 days");
        tap(reply.findViewById(R.id.title_right_layout));
        assertTrue(waitFor(reply::isFinishing));
        returnResult(detail, reply);
        ViewGroup mails = detail.findViewById(R.id.detail_mail_layout);
        assertTrue(waitFor(() -> mails.getChildCount() == 2));
        JSONObject sent = inquiry("1001").getJSONArray("mails").getJSONObject(1);
        // Line breaks become <br>, and a signature block follows the text.
        assertTrue(sent.getString("message").startsWith("Price: 2.5 USD<br>Lead time: 15 days<br><br>--<br>Best regards"));
        assertEquals(1, sent.getJSONArray("attachments").length());
    }

    @Test
    public void editTheBuyersContactInfo() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(detail.findViewById(R.id.detail_edit_buyer));
        Activity edit = next(detail);
        assertTrue(edit instanceof EnquiryEditBuyerInfoActivity);
        // The stored WhatsApp number is shown in its field, and it must still be stored unchanged
        // after only the WeChat field is edited.
        assertEquals("+1 202 555 0147", ((EditText) edit.findViewById(R.id.whatsapp_edt)).getText().toString());
        ((EditText) edit.findViewById(R.id.wechat_edt)).setText("john_wx");
        tap(edit.findViewById(R.id.save_ll));
        assertTrue(waitFor(edit::isFinishing));
        returnResult(detail, edit);
        assertTrue(waitFor(() -> text(detail, R.id.detail_buyer).contains("微信：john_wx")));
        assertEquals("john_wx", inquiry("1001").getString("wechat"));
        assertEquals("+1 202 555 0147", inquiry("1001").getString("whatsapp"));
    }

    @Test
    public void translateTheBuyersMail() {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(detail.findViewById(R.id.detail_translate));
        Activity translate = next(detail);
        assertTrue(translate instanceof GoogleTranslateActivity);
        String url = shadowOf((WebView) translate.findViewById(R.id.translate_webview)).getLastLoadedUrl();
        // The translate page is loaded from TRANSLATE_URL with the mail text in its text
        // parameter.
        assertTrue(url, url.startsWith(com.obtania.maoyt.util.StringUtil.TRANSLATE_URL + "&text=Hello"));
        assertTrue(url, Uri.parse(url).getQueryParameter("text").contains("Please quote your best price for 500 pcs"));
    }

    @Test
    public void explanationScreensOfPointsAndSocialEnquiries() {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about Cotton T-Shirt");
        tap(detail.findViewById(R.id.detail_points_help));
        Activity help = next(detail);
        assertTrue(help instanceof CommonDialogActivity);
        assertTrue(text(help, R.id.content_tv).startsWith("确认询盘时"));
        tap(detail.findViewById(R.id.detail_xunpan_tail));
        assertTrue(next(detail) instanceof ChatXunPanTailActivity);
    }

    // ---------------- reminders, trash, web-chat history, country codes ----------------

    @Test
    public void remindersListMailLogEnquiriesAndOpenOne() {
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.enquiry_remind_layout));
        Activity remind = next(main);
        assertTrue(remind instanceof RemindActivity);
        PullToRefreshListView ptr = remind.findViewById(R.id.pullToRefresh);
        // 4 enquiries have a mail-log reminder.
        assertTrue(waitFor(() -> rows(ptr) == 4));
        View row = row(ptr.getRefreshableView(), "Inquiry about Stainless Steel Water Bottle");
        assertTrue(hasText(row, "买家2天前查看了您的回复邮件，请及时跟进"));
        tap(row.findViewById(R.id.itemlinearlayout));
        Activity detail = next(remind);
        assertTrue(detail instanceof EnquiryDetailActivity);
        assertTrue(waitFor(() -> text(detail, R.id.detail_buyer).contains("anna.schmidt@handel-de.example")));
    }

    @Test
    public void trashRestoresADiscardedIntentAndReconfirmsARefusedEnquiry() throws Exception {
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.enquiry_trash_layout));
        Activity trash = next(main);
        assertTrue(trash instanceof TrashEnquiryActivity);
        PullToRefreshListView ptr = trash.findViewById(R.id.pullToRefresh);
        assertTrue(waitFor(() -> rows(ptr) == 2));
        tap(trash.findViewById(R.id.enquiry_selecter_more_layout));
        // Filtering by one country leaves 1 of the 2 trashed rows.
        click(trash.findViewById(R.id.enquiry_more_list), "巴西");
        tap(trash.findViewById(R.id.enquiry_more_confirmBtn));
        assertTrue(waitFor(() -> rows(ptr) == 1));
        View discarded = row(ptr.getRefreshableView(), "Free samples wanted");
        assertEquals("恢复", ((TextView) discarded.findViewById(R.id.confirm_btn)).getText().toString());
        // Restoring a discarded intent takes it out of the trash, so the filtered list empties and
        // trash becomes 0.
        tap(discarded.findViewById(R.id.quiry_item_reConfirm_layout));
        assertTrue(waitFor(() -> rows(ptr) == 0));
        assertEquals(0, inquiry("1019").getInt("trash"));
        pull(ptr, false);  // the next page is empty: the restored row does not come back
        // The toast's text is read through String.valueOf, so an absent toast gives "null" and
        // fails the check instead of throwing.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("亲，无更多")));
        assertEquals(0, rows(ptr));
        tap(trash.findViewById(R.id.enquiry_selecter_more_layout));
        tap(trash.findViewById(R.id.enquiry_more_clearText));
        tap(trash.findViewById(R.id.enquiry_more_confirmBtn));
        // Clearing the filter shows the one row still in the trash, the refused enquiry.
        assertTrue(waitFor(() -> rows(ptr) == 1));

        View refused = row(ptr.getRefreshableView(), "Inquiry about Steel Pipes");
        assertEquals("重新确认", ((TextView) refused.findViewById(R.id.confirm_btn)).getText().toString());
        tap(refused.findViewById(R.id.itemlinearlayout));
        Activity detail = next(trash);
        assertTrue(detail instanceof EnquiryTrashDetailActivity);
        assertTrue(waitFor(() -> "重新确认".equals(text(detail, R.id.detail_trash_action))));
        tap(detail.findViewById(R.id.detail_trash_action));
        assertTrue(waitFor(detail::isFinishing));
        returnResult(trash, detail);
        assertTrue(waitFor(() -> rows(ptr) == 0));
        assertEquals("1", inquiry("1018").getString("ischeck"));
        // Reconfirming sets ischeck to 1 and leaves 1140 points; its cost of 60 is the one shown
        // in the low-balance test.
        assertEquals("1140", account().getString("leftpoints"));
    }

    @Test
    public void webChatHistoryListAndDetail() {
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.chat_layout));
        Activity history = next(main);
        assertTrue(history instanceof LishiActivity);
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.my_list)).getRefreshableView();
        // waitFor holds until the entry's adapter position is above 0.
        assertTrue(waitFor(() -> position(list, "Raj Patel(raj.patel@imports-in.example)") > 0));
        click(list, "Raj Patel(raj.patel@imports-in.example)");
        Activity detail = next(history);
        assertTrue(detail instanceof LishiDiatelActivity);
        assertTrue(waitFor(() -> texts(detail).containsAll(java.util.Arrays.asList("raj.patel@imports-in.example", "Solar Garden Lamp"))));
        // The history detail lists 3 chat messages.
        assertEquals(3, ((ListView) detail.findViewById(R.id.chat_list)).getAdapter().getCount());
    }

    @Test
    public void countryPickerSetsTheDialCode() {
        MainActivity main = loginToMain();
        // Waits until the stored canipphone value reads "2" before opening the voip tab.
        assertTrue(waitFor(() -> "2".equals(com.obtania.maoyt.util.SharePreferencesUtil.getInstance().getStringValue(com.obtania.maoyt.util.StringUtil.canipphone))));
        tap(main.findViewById(R.id.discovery));
        assertTrue(waitFor(() -> main.findViewById(R.id.voip_tab).isShown()));
        tap(main.findViewById(R.id.voip_tab));
        assertTrue(waitFor(() -> main.findViewById(R.id.voip_contry) != null && main.findViewById(R.id.voip_contry).isShown()));
        tap(main.findViewById(R.id.voip_contry));
        Activity country = next(main);
        assertTrue(country instanceof CountryActivity);
        click(country.findViewById(R.id.country_list), "+44");
        returnResult(main, country);
        // The chosen dial code is shown in full-width brackets.
        assertEquals("（+44）", ((TextView) main.findViewById(R.id.contry_code)).getText().toString());
    }

    // ---------------- the rules these rest on ----------------

    @Test
    public void onlyTheMainAccountSeesItsTeamsEnquiriesAndAssigns() throws Exception {
        // The role is changed before login, so the list banner shows 4 enquiries and neither the
        // list row nor the detail offers assigning.
        account().getJSONObject("user").put("role", "业务员");
        MainActivity main = openEnquiries("共有4条询盘");
        PullToRefreshListView ptr = main.findViewById(R.id.pullToRefresh);
        View row = row(ptr.getRefreshableView(), "Inquiry about LED Panel Light 600x600");
        assertEquals(View.GONE, row.findViewById(R.id.distributionbutton).getVisibility());
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        assertEquals(View.GONE, detail.findViewById(R.id.detail_allot).getVisibility());
    }

    @Test
    public void assigningIsRefusedOnceTheAccountIsNoLongerMain() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about LED Panel Light 600x600");
        tap(detail.findViewById(R.id.detail_allot));
        Activity allot = next(detail);
        // The role changes only after the picker is open, so the refusal comes from the backend
        // when the choice is sent, and uid stays 10001.
        account().getJSONObject("user").put("role", "业务员");
        click(allot.findViewById(R.id.allotstaffeslistview), "李业务");
        returnResult(detail, allot);
        assertTrue(waitFor(() -> "只有主账号可以分配".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("10001", inquiry("1001").getString("uid"));
    }

    @Test
    public void tagsMatchByWholeIdInThePickerAndTheFilter() throws Exception {
        MainActivity main = openEnquiries();
        Activity detail = openEnquiry(main, "Inquiry about Stainless Steel Water Bottle");
        tap(detail.findViewById(R.id.detail_tag));
        Activity tags = next(detail);
        ListView list = tags.findViewById(R.id.allotstaffeslistview);
        // The picker marks only the tags the enquiry holds: 样品 is shown as chosen and 新客户 is not.
        assertEquals(View.GONE, row(list, "新客户").findViewById(R.id.select_status_status).getVisibility());
        assertEquals(View.VISIBLE, row(list, "样品").findViewById(R.id.select_status_status).getVisibility());
        click(list, "新客户");
        tap(tags.findViewById(R.id.submitbutton));
        returnResult(detail, tags);
        // Adding 新客户 brings the stored tag ids to 3.
        assertTrue(waitFor(() -> inquiry("1002").optJSONArray("tagids").length() == 3));
        detail.finish();

        tap(main.findViewById(R.id.enquiry_selecter_tag_layout));
        click(main.findViewById(R.id.enquiry_tag_list), "样品");
        tap(main.findViewById(R.id.enquiry_tag_confirmBtn));
        // Filtering the list by 样品 must find exactly 3 enquiries.
        assertTrue(waitFor(() -> texts(main).contains("共有3条询盘")));
    }

    @Test
    public void reconfirmingInTheTrashWithTooFewPointsShowsTheBalance() throws Exception {
        // With 10 points against a 60-point cost, reconfirming only shows the balance dialog, and
        // the enquiry stays in the trash.
        account().put("leftpoints", "10");
        MainActivity main = openEnquiries();
        tap(main.findViewById(R.id.enquiry_trash_layout));
        Activity trash = next(main);
        PullToRefreshListView ptr = trash.findViewById(R.id.pullToRefresh);
        assertTrue(waitFor(() -> rows(ptr) == 2));
        tap(row(ptr.getRefreshableView(), "Inquiry about Steel Pipes").findViewById(R.id.quiry_item_reConfirm_layout));
        Activity dialog = next(trash);
        assertTrue(dialog instanceof CommonDialogActivity);
        assertTrue(text(dialog, R.id.content_tv).startsWith("您当前余额为10积分,确认该条询盘需要消耗60积分"));
        assertEquals(1, inquiry("1018").getInt("trash"));
    }

    // ---------------- helpers ----------------

    /** Logs in, waits for the home page, taps the enquiry tab and waits for its first page. */
    private MainActivity openEnquiries() {
        // 13 is the enquiry count the banner shows to the main account.
        return openEnquiries("共有13条询盘");
    }

    private MainActivity openEnquiries(String banner) {
        MainActivity main = loginToMain();
        // Waits for the home page to show the site address before tapping the enquiry tab, then
        // waits for the given banner.
        assertTrue(waitFor(() -> texts(main).contains("www.demo-trade.example")));
        tap(main.findViewById(R.id.enquirycenter));
        assertTrue(waitFor(() -> texts(main).contains(banner)));
        return main;
    }

    /** Taps the list row showing the topic and waits for the detail it opens to load. */
    private Activity openEnquiry(MainActivity main, String topic) {
        PullToRefreshListView ptr = main.findViewById(R.id.pullToRefresh);
        // Fails with the topic as message when no row shows it.
        View row = row(ptr.getRefreshableView(), topic);
        assertNotNull(topic, row);
        tap(row.findViewById(R.id.itemlinearlayout));
        Activity detail = next(main);
        assertTrue(detail instanceof EnquiryDetailActivity);
        // A non-empty status is taken as the sign that the detail has loaded.
        assertTrue(waitFor(() -> text(detail, R.id.detail_status).length() > 0));
        return detail;
    }

    private JSONObject inquiry(String iid) {
        // Looks up the backend's inquiries row whose iid matches. Tests both read it and write
        // into it before screens load, as in the long-mail test.
        return backend.store.find("inquiries", "iid", iid);
    }

    private JSONObject account() {
        return backend.store.find("accounts", "account", "demo");
    }

    private static int rows(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // Counts data rows only: an adapter of 12 with one header and one footer gives 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row of the list showing the text, scrolled into view (null: no such row). */
    private static View row(AdapterView<?> list, String text) {
        // The row is found through the adapter, so off-screen rows count too. It is then scrolled
        // into view, and its child is picked by offset from the first visible position.
        int at = position(list, text);
        if (at < 0) return null;
        list.setSelection(at);
        assertTrue(text, waitFor(() -> at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition()));
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    private static int position(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Asks the adapter for a fresh view of each position with no recycled view, which lets
            // rows that are not laid out be searched.
            View v = adapter.getView(i, null, list);
            if (v != null && hasText(v, text)) return i;
        }
        // -1 means no position shows the text; row() turns that into null.
        return -1;
    }

    /** Taps the list item showing the text. */
    private static void click(View list, String text) {
        AdapterView<?> l = (AdapterView<?>) list;
        View v = row(l, text);
        assertTrue(text, v != null && v.isShown());
        // Goes through performItemClick with the adapter's position and id, the same path a finger
        // tap takes to the list's item listener.
        int at = l.getPositionForView(v);
        l.performItemClick(v, at, l.getAdapter().getItemId(at));
    }

    private static boolean hasText(View v, String text) {
        // Compares the whole text of each TextView, not a substring, and searches nested groups
        // recursively.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The pull-to-refresh gesture's end: pull down reloads, pull up loads the next page. */
    private static void pull(PullToRefreshListView ptr, boolean down) throws Exception {
        // Reads the private OnRefreshListener2 by reflection and calls it directly: no gesture is
        // made, so the list's scroll position plays no part.
        java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
        if (down) l.onPullDownToRefresh(ptr); else l.onPullUpToRefresh(ptr);
    }

    /** Hands the finished screen's result to the screen (or its fragment) that started it, as the system does. */
    private static void returnResult(Activity from, Activity started) {
        // The started screen must already be finishing. Its own intent, result code and result
        // data are handed to from's receiveResult, which routes them to that screen's result
        // handler.
        assertTrue(started.getClass().getSimpleName() + " still open", started.isFinishing());
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }
}
