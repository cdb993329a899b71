/*
 * Shows one message's details taken from the launching Intent's string extras: subject, sender and
 * recipient lines, send time, an HTML body in a WebView, and an optional JSON array of
 * attachments. The body comes from the static cacheLargeContent when it holds more than ten
 * characters, and from the "message" extra otherwise. Parsed attachments go into attachmentFiles,
 * the same list object the inner adapter holds, and each row checks whether a file of that name
 * already sits under the external storage root to choose between opening it and fetching it.
 * downloadFile runs an OkHttp call off the main thread, writes through resolveInRoot, and reports
 * the outcome to mHandler as what 100 or 200, which shows a toast and, on success, rebinds the
 * rows.
 */
package com.obtania.maoyt.detailcontent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.model.AttachmentFile;
import com.obtania.maoyt.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailActivity extends ParentActivity {
    private RelativeLayout fujianLayout;
    /**
     * Static, so it is filled before this screen starts and read once in onCreate. It wins over
     * the "message" extra only when longer than ten characters.
     */
    public static String cacheLargeContent;
    private String respusername;
    private String attachments;
    private ListView fujianLv;
    private AttachmentAdapter attachmentAdapter;
    /**
     * The adapter keeps this exact list, so adding items here and calling notifyDataSetChanged is
     * enough to show them.
     */
    private List<AttachmentFile> attachmentFiles = new ArrayList<AttachmentFile>();

    /**
     * Loading dialog shown while a download runs; each download outcome dismisses it.
     */
    private Dialog pd;

    @Override
    protected void onDestroy() {
        // Cleared here so the next EmailDetailActivity only shows content set for it. A screen
        // that is only recreated (turned) keeps it, as its new instance shows it again.
        if (!isChangingConfigurations()) {
            cacheLargeContent = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because the findViewById calls below expect the content view
        // to be in place once super returns.
        layoutid = R.layout.activity_email_detail;
        super.onCreate(savedInstanceState);
        // 进度Dialog
        pd = ParentActivity.createLoadingDialog(this, "");
        // Touching outside only hides the dialog; nothing cancels the running call, so its result
        // still arrives at mHandler.
        pd.setCanceledOnTouchOutside(true);

        // 标题
        TextView topicTv = (TextView) findViewById(R.id.topic);
        // 发件人
        TextView senderMailTv = (TextView) findViewById(R.id.sendermail);
        // 发送时间
        TextView sendTimeTv = (TextView) findViewById(R.id.sendtime);
        // 收件人
        TextView senderPerpTv = (TextView) findViewById(R.id.sendperp);
        // 正文
        WebView messageWv = (WebView) findViewById(R.id.message);
        // 标题
        TextView title_center_tv = (TextView) findViewById(R.id.title_center_tv);
        title_center_tv.setText(getResources().getString(R.string.read_xunpan));

        // 附件
        fujianLayout = (RelativeLayout) findViewById(R.id.fujian_layout);
        fujianLv = (ListView) findViewById(R.id.fujian_lv);
        //附件adapter
        attachmentAdapter = new AttachmentAdapter(EmailDetailActivity.this, attachmentFiles);
        fujianLv.setAdapter(attachmentAdapter);

        Intent i = this.getIntent();
        // Each extra is checked for null and empty, so a missing field leaves the layout's own
        // text in place.
        if (i.getStringExtra("subject") != null && !"".equals(i.getStringExtra("subject"))) {
            topicTv.setText(i.getStringExtra("subject"));
        }
        if (i.getStringExtra("frommail") != null && !"".equals(i.getStringExtra("frommail"))) {

            if (i.getStringExtra("fromname") != null && !"".equals(i.getStringExtra("fromname"))) {
                // With fromname "N" and frommail "M" the line reads "N(M)"; without a name only
                // the mail is shown. The recipient line below follows the same rule.
                senderMailTv.setText(i.getStringExtra("fromname") + "(" + i.getStringExtra("frommail") + ")");
            } else {
                senderMailTv.setText(i.getStringExtra("frommail"));
            }

        }
        if (i.getStringExtra("tomail") != null && !"".equals(i.getStringExtra("tomail"))) {
            if (i.getStringExtra("toname") != null && !"".equals(i.getStringExtra("toname"))) {
                senderPerpTv.setText(i.getStringExtra("toname") + "(" + i.getStringExtra("tomail") + ")");
            } else {
                senderPerpTv.setText(i.getStringExtra("tomail"));
            }
        }
        // Runs after the sender and recipient lines, so any non-null type replaces one of them
        // with respusername: the sender line for "0", the recipient line for any other value.
        if (i.getStringExtra("type") != null) {
            if ("0".equals(i.getStringExtra("type"))) {
                senderMailTv.setText(i.getStringExtra("respusername"));
            } else {
                senderPerpTv.setText(i.getStringExtra("respusername"));
            }
        }

        if (i.getStringExtra("sendtime") != null) {
            sendTimeTv.setText(i.getStringExtra("sendtime"));
        }

        // For example, a five-character cached string fails the length test and the "message"
        // extra is loaded instead. The empty base URL means the HTML has no origin of its own for
        // relative links.
        if (cacheLargeContent != null && cacheLargeContent.length() > 10) {
            messageWv.loadDataWithBaseURL(
                    "", cacheLargeContent, "text/html", "UTF-8", null
            );
        } else {
            if (i.getStringExtra("message") != null) {
                messageWv.loadDataWithBaseURL(
                        "", i.getStringExtra("message"), "text/html", "UTF-8", null
                );
            }
        }


        // Replaces the resource title set above whenever a type is given.
        if (i.getStringExtra("type") != null) {
            if ("0".equals(i.getStringExtra("type"))) {
                title_center_tv.setText("查看询盘-卖家");

            } else {
                title_center_tv.setText("查看询盘-买家");
            }
        }
        if (i.getStringExtra("respusername") != null) {
            respusername = i.getStringExtra("respusername");
        }
        // 附件列表处理
        if (i.getStringExtra("attachments") != null) {
            attachments = i.getStringExtra("attachments");
            Log.e("wwwww  ", attachments.toString());
            try {
                // An empty value or the literal text "null" both count as no attachments and hide
                // the section.
                if (!TextUtils.isEmpty(attachments) && !attachments.equals("null")) {
                    fujianLayout.setVisibility(View.VISIBLE);

                    // 解析
                    JSONArray attachmentList = new JSONArray(attachments);
                    for (int j = 0; j < attachmentList.length(); j++) {
                        AttachmentFile attachmentFile = new AttachmentFile();
                        JSONObject attachmentObj = attachmentList.getJSONObject(j);
                        // Every key is optional; a key that is absent leaves that AttachmentFile
                        // field as it was after construction.
                        if (attachmentObj.has("file_name")) {
                            attachmentFile.setFileName(attachmentObj.getString("file_name"));
                        }
                        if (attachmentObj.has("file_size")) {
                            attachmentFile.setFimeSize(attachmentObj.getString("file_size"));
                        }
                        if (attachmentObj.has("file_path")) {
                            attachmentFile.setFilePath(attachmentObj.getString("file_path"));
                        }
                        if (attachmentObj.has("download_url")) {
                            attachmentFile.setDownloadUrl(attachmentObj.getString("download_url"));
                        }
                        if (attachmentObj.has("file_type")) {
                            attachmentFile.setFileType(attachmentObj.getString("file_type"));
                        }
                        attachmentFiles.add(attachmentFile);
                    }
                    // Sizing comes before the notify because setListViewHeight calls the adapter's
                    // getView directly, and the adapter already sees the new items through the
                    // shared list.
                    setListViewHeight(fujianLv);
                    attachmentAdapter.notifyDataSetChanged();
                } else {
                    fujianLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // A malformed array ends parsing at the bad element, and the section stays
                // visible.
                e.getMessage();
            }

        } else {
            fujianLayout.setVisibility(View.GONE);
        }

        LinearLayout title_left_layout = (LinearLayout) findViewById(R.id.title_left_layout);
        title_left_layout.setOnClickListener((view) -> finish());
    }

    /**
     * Gives the list a fixed height equal to all its rows plus dividers, so every row shows at
     * once. measure(0, 0) passes UNSPECIFIED specs, so each row takes its natural height. For
     * example, three rows of 60px with a 2px divider give 180 + 2 × 2 = 184px. An empty adapter
     * gives 0 because of Math.max.
     */
    public void setListViewHeight(ListView listView) {
        int totalHeight = 0;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;
        int size = listAdapter.getCount();
        //计算所有条目的高度和
        for (int i = 0; i < size; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            //测量条目的高度
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter
                .getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Request.Builder.url throws IllegalArgumentException at once for a malformed URL, which is
     * caught at the end with a toast. Every other failure arrives on OkHttp's worker thread and is
     * sent to mHandler as what 200.
     */
    private void downloadFile(String url, String fileName) {

        Log.e("wwwwwwww ", "url= " + url);
        pd.show();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            OkHttpClient client = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(200);
                    pd.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Stays null until the file is opened, so finally only closes a sink that
                    // exists.
                    BufferedSink sink = null;
                    try {
                        // 获取sd卡 根目录路径
                        final String root = Environment.getExternalStorageDirectory()
                                .getAbsolutePath();
                        // An error status is a failed download, so no error page is saved as the file.
                        if (!response.isSuccessful()) {
                            throw new IOException("download failed with code " + response.code());
                        }
                        // 创建可读写文件
                        sink = Okio.buffer(Okio.sink(resolveInRoot(root, fileName)));
                        sink.writeAll(response.body().source());
                        // 关闭文件流
                        sink.close();
                        new Thread(() -> {
                            mHandler.sendEmptyMessage(100);
                            pd.dismiss();
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(200);
                        pd.dismiss();
                    } finally {
                        // Releases the response body on success and on failure alike.
                        response.close();
                        if (sink != null) {
                            sink.close();
                        }
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            pd.dismiss();
            Toast.makeText(EmailDetailActivity.this, "附件地址异常,下载失败", Toast.LENGTH_SHORT)
                    .show();
            e.getMessage();
        }
    }

    /**
     * Canonical paths resolve "..", "." and links before the prefix test. The extra separator
     * makes the root itself fail, and so does a sibling whose name merely starts with the root's
     * name. For example, with root /sd, "a/../b.pdf" gives /sd/b.pdf and passes, while "../b.pdf"
     * gives /b.pdf and throws. A null fileName makes the File constructor throw
     * NullPointerException.
     */
    private static File resolveInRoot(String root, String fileName) throws IOException {
        File base = new File(root).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and may touch views and show toasts. Returning false lets the Handler's own
     * handleMessage run too.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 100) {
                //下载成功
                attachmentAdapter.notifyDataSetChanged();
                Toast toast = Toast.makeText(EmailDetailActivity.this, "下载完成", Toast.LENGTH_SHORT);
                toast.setText("下载完成");
                toast.show();

            } else if (msg.what == 200) {
                //下载失败
                Toast toast = Toast.makeText(EmailDetailActivity.this, "下载失败", Toast.LENGTH_SHORT);
                toast.setText("下载失败");
                toast.show();
            }
            return false;
        }
    });


    /**
     * Reads the activity's attachment list by reference and works out the file state afresh on
     * every bind instead of storing it.
     */
    public class AttachmentAdapter extends BaseAdapter {
        Context context;
        List<AttachmentFile> list;

        public AttachmentAdapter(Context context, List<AttachmentFile> list) {
            super();
            this.context = context;
            this.list = list;
        }

        /**
         * Refreshes only when a list was supplied.
         */
        public void nofiry() {
            if (list != null) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View converView, ViewGroup parent) {

            MyHodler hodler;
            // A recycled row reuses the TextViews found on its first inflation, which are stored
            // in the tag.
            if (converView == null) {
                hodler = new MyHodler();
                converView = LayoutInflater.from(context).inflate(R.layout.fujian_child_item, null);
                hodler.name = (TextView) converView.findViewById(R.id.fujian_name_tv);
                hodler.size = (TextView) converView.findViewById(R.id.fujian_size_tv);
                hodler.downloade = (TextView) converView.findViewById(R.id.fujian_download_tv);
                converView.setTag(hodler);
            } else {
                hodler = (MyHodler) converView.getTag();
            }

            AttachmentFile attachmentFile = list.get(position);
            hodler.name.setText(attachmentFile.getFileName());
            hodler.size.setText(attachmentFile.getFimeSize());

            // 判断文件存在
            final String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            try {
                File file = resolveInRoot(root, attachmentFile.getFileName());
                if (file.exists()) {
                    hodler.downloade.setText("打开");
                } else {
                    hodler.downloade.setText("下载");
                }

                // The click checks existence again, so a file deleted after binding is fetched
                // again. The file_path value, not download_url, is what is passed as the URL.
                hodler.downloade.setOnClickListener((v) -> {
                    if (!file.exists()) {
                        downloadFile(attachmentFile.getFilePath(), attachmentFile.getFileName());
                    } else if (file.exists()) {
                        StringUtil.openFile(attachmentFile.getFileName(), file.getAbsolutePath(),
                                context);
                    }
                });
            } catch (NullPointerException e) {
                e.getMessage();
            } catch (IOException e) {
                // A name that escapes the root gets the download label with no listener, so
                // tapping it does nothing.
                hodler.downloade.setText("下载");
                hodler.downloade.setOnClickListener(null);
                e.getMessage();
            }
            return converView;
        }

        /**
         * Holds the three child views of one row so getView avoids repeated lookups.
         */
        class MyHodler {
            TextView name;
            TextView size;
            TextView downloade;
        }
    }
}
