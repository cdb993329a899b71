/*
 * Shows a filterable list of history records fetched from the server and opens a detail screen for
 * a tapped row. onCreate binds views and listeners, attaches one adapter for the records and one
 * for a grid of country names, and then sends the first request. initData and initDatamore build
 * their query from three shared filter fields: the email text, a ready-made country-code fragment
 * and the attachment flag fujian. initData replaces the rows, while initDatamore appends a page to
 * them. The filter panels write those fields and then call initData. The url field records the
 * newest request so that replies arriving late for a load-more can be dropped.
 */
package com.obtania.maoyt.detailcontent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.customadapter.LishiAdapter;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.model.ContryModel;
import com.obtania.maoyt.model.LishiLogModle;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LishiActivity extends ParentActivity {
    RelativeLayout activitylishi;
    View back;
    TextView textView, nomessage, enquirymoreclearText, gengduo,
            textView1, textView2, textView3, caigouhinttv, onlinemarketingselecterattachmenttext;
    ImageView iamgeup, imageup2, imageview, imageView1, imageView2, imageView3;
    LinearLayout yixianghintlayout, onlinemarketingselecterattachmentlayout,
            onlinemarketingselectermorelayout, onlinemarketingtitleview, enquirymorelistlayout, enquryselectlayout;
    Button enquirymoreconfirmBtn;

    ListView enquirystatuslist, enquiryattachmentlist;
    EditText enquiryedittext;
    GridView enquirymorelist;
    View fujianview, youfujian, meifuji, quanbu;

    Grideadapter grideadapter;
    SwipeRefreshLayout idswipely;
    PullToRefreshListView listView;
    LishiAdapter adapter;
    /**
     * Counts the pages asked for by load-more. It is reset to 1 whenever a filter changes and is
     * sent only with initDatamore requests.
     */
    int page = 1;
    /**
     * Attachment filter: 1 means with attachments, 0 without, and -1 all. It starts at -1, so the
     * first load does not narrow by attachment.
     */
    int fujian = -1;
    /**
     * mail and countryarrya hold the filters that have been committed, in the form they are sent.
     * countryarrya is already a whole query fragment such as "&countrycode=[3,7]", or it is empty.
     */
    String mail = "";
    String countryarrya = "";

    /**
     * Each reply carrying country_infos replaces this list rather than clearing it. The grid
     * adapter is then pointed at the new list, so the grid and the confirm button see the same
     * names and ids.
     */
    ArrayList<ContryModel> coutrylist = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is set before super.onCreate, and views are looked up only after it,
        // because this class never sets its content view itself.
        layoutid = R.layout.activity_lishi;
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        // Both adapters are attached before the first request, so its callback always has an
        // adapter to fill.
        adapter = new LishiAdapter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        grideadapter = new Grideadapter(this, coutrylist);
        enquirymorelist.setAdapter(grideadapter);
        initData(page);
    }

    /**
     * Holds the URL of the newest request from either loader. initDatamore compares against it to
     * ignore replies that were overtaken by a later request.
     */
    String url;

    /**
     * Reloads the list with the current filters and no page parameter, replacing the rows shown.
     * It also refreshes the country grid when the reply includes country_infos. The page argument
     * is not used in the URL, so callers reset the page field themselves.
     */
    private void initData(int page) {
        String countryurl = "";
        // Uri.encode percent-encodes the email so characters such as @ or + survive in the query.
        // An empty email adds nothing.
        if (mail.length() > 0) {
            countryurl += "&email=" + Uri.encode(mail);
        }
        if (countryarrya.length() > 0) {
            countryurl += countryarrya;
        }
        // Each of the three known flag values adds the same hasattachment parameter; for example,
        // fujian = 0 gives "&hasattachment=0". Any other value leaves the parameter out.
        if (0 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        } else if (1 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        } else if (-1 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        }
        // The token is read from the shared cache under USERTOKEN, and the filter fragment is
        // appended after it.
        url = StringUtil.LISHI_URL + "&token=" + cache.getAsString(USERTOKEN) + countryurl;
        MyJsonObjectRequest stringRequest = new MyJsonObjectRequest(url, response -> {
            // The pull-to-refresh indicator is stopped on both success and error, so the list does
            // not stay in its loading state.
            if (listView.isRefreshing()) {
                listView.onRefreshComplete();
            }
            try {
                int result = response.getInt("result");
                // A result of 0 means success. Any other value shows the server's msg text as a
                // toast and leaves the rows unchanged.
                if (result == 0) {
                    JSONObject dataobject = response.getJSONObject("data");
                    if (dataobject.has("webimlist")) {
                        JSONArray webimlistarray = dataobject.getJSONArray("webimlist");
                        ArrayList<LishiLogModle> list = new ArrayList<>();
                        for (int i = 0; i < webimlistarray.length(); i++) {
                            JSONObject itemobject = webimlistarray.getJSONObject(i);
                            LishiLogModle message = new Gson().fromJson(itemobject.toString(), LishiLogModle.class);
                            list.add(message);
                        }
                        // The parsed rows replace the adapter content rather than being appended
                        // to it.
                        adapter.setLishiLogModles(list);
                        adapter.notifyDataSetChanged();
                    }

                    // country_infos is an object whose keys are display names and whose values are
                    // ids in string form. Integer.valueOf needs each value to be an integer
                    // string.
                    if (dataobject.has("country_infos")) {
                        JSONObject countryarray = dataobject.getJSONObject("country_infos");
                        Iterator<String> iterator = countryarray.keys();
                        coutrylist = new ArrayList<>();
                        while (iterator.hasNext()) {
                            ContryModel contryModel = new ContryModel();
                            String key = iterator.next();
                            String value = countryarray.getString(key);
                            contryModel.setContryName(key);
                            contryModel.setContryId(Integer.valueOf(value));
                            coutrylist.add(contryModel);
                        }
                        grideadapter.setList(coutrylist);
                        grideadapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(LishiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (listView.isRefreshing()) {
                listView.onRefreshComplete();
            }
            Toast.makeText(LishiActivity.this, R.string.WEBWARN, Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);

    }

    /**
     * Binds every view once. The list is set to PULL_FROM_END, so only pulling up at the bottom
     * starts a load.
     */
    private void initView() {
        imageup2 = (ImageView) findViewById(R.id.imageup2);
        iamgeup = (ImageView) findViewById(R.id.imageup);
        gengduo = (TextView) findViewById(R.id.gengduo);
        textView = (TextView) findViewById(R.id.title_center_tv);
        textView.setText("历史记录");
        fujianview = findViewById(R.id.fujianbuj);
        youfujian = findViewById(R.id.youfuj);
        meifuji = findViewById(R.id.meifuji);
        quanbu = findViewById(R.id.quanbufj);
        imageView1 = (ImageView) findViewById(R.id.image1);
        textView1 = (TextView) findViewById(R.id.text1);
        imageView2 = (ImageView) findViewById(R.id.image2);
        textView2 = (TextView) findViewById(R.id.text2);
        imageView3 = (ImageView) findViewById(R.id.image3);
        textView3 = (TextView) findViewById(R.id.text3);
        caigouhinttv = (TextView) findViewById(R.id.caigou_hint_tv);
        yixianghintlayout = (LinearLayout) findViewById(R.id.yixiang_hint_layout);
        onlinemarketingselecterattachmenttext = (TextView) findViewById(R.id.onlinemarketing_selecter_attachment_text);
        onlinemarketingselecterattachmentlayout = (LinearLayout) findViewById(R.id.onlinemarketing_selecter_attachment_layout);
        onlinemarketingselectermorelayout = (LinearLayout) findViewById(R.id.onlinemarketing_selecter_more_layout);
        onlinemarketingtitleview = (LinearLayout) findViewById(R.id.onlinemarketing_titleview);
        imageview = (ImageView) findViewById(R.id.imageview);
        nomessage = (TextView) findViewById(R.id.nomessage);

        enquirystatuslist = (ListView) findViewById(R.id.enquiry_status_list);
        enquiryattachmentlist = (ListView) findViewById(R.id.enquiry_attachment_list);
        enquiryedittext = (EditText) findViewById(R.id.enquiry_edittext);
        enquirymorelist = (GridView) findViewById(R.id.enquiry_more_list);
        enquirymoreclearText = (TextView) findViewById(R.id.enquiry_more_clearText);
        enquirymoreconfirmBtn = (Button) findViewById(R.id.enquiry_more_confirmBtn);
        enquirymorelistlayout = (LinearLayout) findViewById(R.id.enquiry_more_list_layout);
        enquryselectlayout = (LinearLayout) findViewById(R.id.enqury_select_layout);
        listView = (PullToRefreshListView) findViewById(R.id.my_list);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        activitylishi = (RelativeLayout) findViewById(R.id.activity_lishi);
        back = findViewById(R.id.back_iv);
    }

    /**
     * Names of the countries ticked in the grid. Grideadapter reads it to highlight cells, and it
     * is turned into ids only when confirm is pressed.
     */
    ArrayList<String> listforselect = new ArrayList<>();

    private void initListener() {
        back.setOnClickListener(v -> finish());
        // The more-filters panel and the attachment panel never stay open together. This handler
        // first closes the attachment panel, then opens or closes this one and sets the matching
        // background and arrow icon.
        onlinemarketingselectermorelayout.setOnClickListener(v -> {
            if (fujianview.getVisibility() == View.VISIBLE) {
                fujianview.setVisibility(View.GONE);
                onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_none);
                iamgeup.setImageResource(R.drawable.selecter_open);
            }
            if (enquryselectlayout.getVisibility() == View.GONE) {
                enquryselectlayout.setVisibility(View.VISIBLE);
                onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_pre);
                imageup2.setImageResource(R.drawable.selecter_close);
            } else {
                onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
                enquryselectlayout.setVisibility(View.GONE);
                imageup2.setImageResource(R.drawable.selecter_open);
            }
        });
        // A tap toggles the cell's name in listforselect. No request is sent until confirm; the
        // redraw only updates the highlight.
        enquirymorelist.setOnItemClickListener((parent, view, position, id) -> {
            if (listforselect.contains(grideadapter.getList().get(position).getContryName())) {
                listforselect.remove(grideadapter.getList().get(position).getContryName());
            } else {
                listforselect.add(grideadapter.getList().get(position).getContryName());
            }
            grideadapter.notifyDataSetChanged();
        });
        // Empties the stored filters, the text box and the selection but sends no request. The
        // cleared filters take effect on the next load.
        enquirymoreclearText.setOnClickListener(v -> {
            mail = "";
            countryarrya = "";
            enquiryedittext.setText("");
            listforselect.clear();
            grideadapter.notifyDataSetChanged();
        });
        // Commits the text box to mail and maps the selected names back to ids by scanning
        // coutrylist in list order. For example, names with ids 3 and 7 give "&countrycode=[3,7]".
        // With nothing selected, the country filter is removed.
        enquirymoreconfirmBtn.setOnClickListener(v -> {
            mail = enquiryedittext.getText().toString();
            if (listforselect.size() > 0) {
                JSONArray array = new JSONArray();
                for (ContryModel contryModel : coutrylist) {
                    if (listforselect.contains(contryModel.getContryName())) {
                        array.put(contryModel.getContryId());
                    }
                }
                countryarrya = "&countrycode=" + array.toString();
            } else {
                countryarrya = "";
            }
            // gengduo takes the main colour while an email or country filter is set, and the hint
            // colour otherwise.
            if (listforselect.size() > 0 || !mail.isEmpty()) {
                gengduo.setTextColor(getResources().getColor(R.color.mainlinecolor));
            } else {
                gengduo.setTextColor(getResources().getColor(R.color.hintcolor));

            }
            // Because the filters changed, paging restarts at 1 before the reload, and then the
            // panel closes.
            page = 1;
            initData(1);
            enquryselectlayout.setVisibility(View.GONE);
            onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
            imageup2.setImageResource(R.drawable.selecter_open);
        });
        // Pull-down does nothing. Pull-up advances page before the request, and initDatamore sets
        // it back if that request fails.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                page += 1;
                initDatamore(page);
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Subtracting one maps the list view's position to the adapter index. The record's id
            // is passed to LishiDiatelActivity under the key "id".
            String lishiId = adapter.getLishiLogModles().get(position - 1).getId();
            Intent intent = new Intent(LishiActivity.this, LishiDiatelActivity.class);
            intent.putExtra("id", lishiId);
            startActivity(intent);
        });

        // Works like the more-filters toggle: it first closes that panel, then opens or closes the
        // attachment choices.
        onlinemarketingselecterattachmentlayout.setOnClickListener(v -> {
            if (enquryselectlayout.getVisibility() == View.VISIBLE) {
                enquryselectlayout.setVisibility(View.GONE);
                onlinemarketingselectermorelayout.setBackgroundResource(R.drawable.selecter_none);
                imageup2.setImageResource(R.drawable.selecter_open);
            }
            if (fujianview.getVisibility() == View.VISIBLE) {
                fujianview.setVisibility(View.GONE);
                iamgeup.setImageResource(R.drawable.selecter_open);
                onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_none);
            } else {
                fujianview.setVisibility(View.VISIBLE);
                onlinemarketingselecterattachmentlayout.setBackgroundResource(R.drawable.selecter_pre);
                iamgeup.setImageResource(R.drawable.selecter_close);
            }
        });
        // Highlights the first option, dims the other two, labels the selector, and reloads page 1
        // with fujian = 1.
        youfujian.setOnClickListener(v -> {
            imageView1.setImageResource(R.drawable.have_annex_formal);
            textView1.setTextColor(getResources().getColor(R.color.mainlinecolor));
            imageView2.setImageResource(R.drawable.no_annex_normal);
            textView2.setTextColor(getResources().getColor(R.color.hintcolor));
            imageView3.setImageResource(R.drawable.status_all_nomal);
            textView3.setTextColor(getResources().getColor(R.color.hintcolor));
            fujianview.setVisibility(View.GONE);
            iamgeup.setImageResource(R.drawable.selecter_open);
            onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.mainlinecolor));
            onlinemarketingselecterattachmenttext.setText("有附件");
            page = 1;
            fujian = 1;
            initData(1);

        });
        // Highlights the second option and reloads page 1 with fujian = 0.
        meifuji.setOnClickListener(v -> {
            imageView1.setImageResource(R.drawable.have_annex_normal);
            textView1.setTextColor(getResources().getColor(R.color.hintcolor));
            imageView2.setImageResource(R.drawable.no_annex_formal);
            textView2.setTextColor(getResources().getColor(R.color.mainlinecolor));
            imageView3.setImageResource(R.drawable.status_all_nomal);
            textView3.setTextColor(getResources().getColor(R.color.hintcolor));
            onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.mainlinecolor));
            onlinemarketingselecterattachmenttext.setText("无附件");
            fujianview.setVisibility(View.GONE);
            iamgeup.setImageResource(R.drawable.selecter_open);
            page = 1;
            fujian = 0;
            initData(1);
        });
        // Choosing all sets fujian back to -1, which is still sent as "&hasattachment=-1". The
        // selector label returns to the hint colour and its neutral text.
        quanbu.setOnClickListener(v -> {
            imageView1.setImageResource(R.drawable.have_annex_normal);
            textView1.setTextColor(getResources().getColor(R.color.hintcolor));
            imageView2.setImageResource(R.drawable.no_annex_normal);
            textView2.setTextColor(getResources().getColor(R.color.hintcolor));
            imageView3.setImageResource(R.drawable.status_all_prel);
            textView3.setTextColor(getResources().getColor(R.color.mainlinecolor));
            fujianview.setVisibility(View.GONE);
            iamgeup.setImageResource(R.drawable.selecter_open);
            onlinemarketingselecterattachmenttext.setTextColor(getResources().getColor(R.color.hintcolor));
            onlinemarketingselecterattachmenttext.setText("附件");
            page = 1;
            fujian = -1;
            initData(1);
        });
    }

    /**
     * Fetches the page given by its argument with the same filters as initData. The new rows are
     * appended to the adapter's existing list instead of replacing it.
     */
    private void initDatamore(int page) {
        String countryurl = "";
        if (mail.length() > 0) {
            countryurl += "&email=" + Uri.encode(mail);
        }
        if (countryarrya.length() > 0) {
            countryurl += countryarrya;
        }
        if (0 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        } else if (1 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        } else if (-1 == fujian) {
            countryurl += "&hasattachment=" + fujian;
        }
        // Unlike initData, this URL ends with "&page=". It is stored in url so that any later
        // request supersedes it.
        url = StringUtil.LISHI_URL + "&token=" + cache.getAsString(USERTOKEN) + countryurl + "&page=" + page;
        // requestUrl is captured for each call. Every load overwrites url, so a reply whose URL no
        // longer matches belongs to an overtaken request and is dropped. An example is a load-more
        // still pending when the user applies a new filter.
        final String requestUrl = url;
        MyJsonObjectRequest stringRequest = new MyJsonObjectRequest(url, response -> {
            if (!requestUrl.equals(url)) {
                return;
            }
            if (listView.isRefreshing()) {
                listView.onRefreshComplete();
            }
            try {
                int result = response.getInt("result");
                if (result == 0) {
                    JSONObject dataobject = response.getJSONObject("data");
                    if (dataobject.has("webimlist")) {
                        JSONArray webimlistarray = dataobject.getJSONArray("webimlist");
                        ArrayList<LishiLogModle> list = new ArrayList<>();
                        for (int i = 0; i < webimlistarray.length(); i++) {
                            JSONObject itemobject = webimlistarray.getJSONObject(i);
                            LishiLogModle message = new Gson().fromJson(itemobject.toString(), LishiLogModle.class);
                            list.add(message);
                        }
                        // The adapter's own list is extended in place and set back, so earlier
                        // pages stay above the new rows.
                        ArrayList<LishiLogModle> messageList = adapter.getLishiLogModles();
                        messageList.addAll(list);
                        adapter.setLishiLogModles(messageList);
                        adapter.notifyDataSetChanged();
                    }
                    if (dataobject.has("country_infos")) {
                        JSONObject countryarray = dataobject.getJSONObject("country_infos");
                        Iterator<String> iterator = countryarray.keys();
                        coutrylist = new ArrayList<>();
                        while (iterator.hasNext()) {
                            ContryModel contryModel = new ContryModel();
                            String key = iterator.next();
                            String value = countryarray.getString(key);
                            contryModel.setContryName(key);
                            contryModel.setContryId(Integer.valueOf(value));
                            coutrylist.add(contryModel);
                        }
                        grideadapter.setList(coutrylist);
                        grideadapter.notifyDataSetChanged();

                    }
                } else {
                    Toast.makeText(LishiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (!requestUrl.equals(url)) {
                return;
            }
            if (listView.isRefreshing()) {
                listView.onRefreshComplete();
            }
            // On error the page field goes back to one less than the page asked for. For example,
            // a failed page 3 leaves page at 2, so the next pull-up asks for page 3 again.
            LishiActivity.this.page = page - 1;
            Toast.makeText(LishiActivity.this, R.string.WEBWARN, Toast.LENGTH_SHORT).show();
        });
        HelperVolley.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Adapter for the country grid. As a non-static inner class it reads the activity's
     * listforselect and resources to mark the selected cells.
     */
    class Grideadapter extends BaseAdapter {
        Context context;
        ArrayList<ContryModel> list;

        /**
         * Returns the list the grid draws, so a tapped grid position indexes it directly.
         */
        public ArrayList<ContryModel> getList() {
            return list;
        }

        /**
         * Only swaps the reference. Callers call notifyDataSetChanged afterwards, as both loaders
         * do.
         */
        public void setList(ArrayList<ContryModel> list) {
            this.list = list;
        }

        public Grideadapter(Context context, ArrayList<ContryModel> list) {
            this.context = context;
            this.list = list;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is inflated once and then recycled, with a ViewHolder kept in its tag so
            // findViewById is not repeated.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.select_onlinecontry_item, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            ContryModel model = list.get(position);
            viewHolder.selectstatusname.setText(model.getContryName());
            // Selection is keyed by name, so a selected country stays highlighted after the list
            // is replaced if the new data still has that name.
            if (listforselect.contains(model.getContryName())) {
                viewHolder.selectstatusname.setTextColor(getResources().getColor(R.color.chartgreencolor));
                viewHolder.selectstatusname.setBackgroundResource(R.drawable.buttomgreenborder);
            } else {
                viewHolder.selectstatusname.setTextColor(getResources().getColor(R.color.hintcolor));
                viewHolder.selectstatusname.setBackgroundResource(R.drawable.layoutborder_round);
            }
            return convertView;
        }

        public class ViewHolder {
            public final View root;
            public final TextView selectstatusname;

            public ViewHolder(View root) {
                selectstatusname = (TextView) root.findViewById(R.id.select_status_name);
                this.root = root;
            }
        }
    }
}
