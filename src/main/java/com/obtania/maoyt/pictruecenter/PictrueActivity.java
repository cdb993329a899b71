/*
 * Shows a paged grid of pictures fetched from a server and lets the user filter them, open one in
 * a detail screen, and select several to delete or move to another group. Each list request goes
 * through Volley and carries the cached user token, the current group id and the status filter.
 * Pull-down, a group change and the two filter boxes start again from page 1 and replace the
 * grid's contents, while pull-up appends the next page. Five parallel lists hold each picture's
 * display URL, large URL, id, used flag and raw JSON, and the adapter reads them by grid position.
 * The checked positions are kept in one map that the row checkboxes fill and the delete and
 * regroup buttons read; group selections are ignored until the first response has built the group
 * spinner.
 */
package com.obtania.maoyt.pictruecenter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.logic.MyJsonObjectRequest;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.SimpleDialog;
import com.obtania.maoyt.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members inherited from ParentActivity that are not declared here: layoutid, cache,
 * USERTOKEN and createLoadingDialog, which every network path in this class uses.
 */
public class PictrueActivity extends ParentActivity {
    // 下拉刷新
    private PullToRefreshGridView mGridView;
    /**
     * Single adapter instance; every change to the picture lists or to the selection map is
     * followed by notifyDataSetChanged on it so the grid rebinds.
     */
    private GridViewAdapter gridViewAdapter;
    /**
     * Breadcrumb label above the grid, rewritten by the spinner handler to show the selected
     * group's name.
     */
    private TextView navigation;
    private Spinner spinner;
    /**
     * Buttons of the two selection bars: hidedelete and cancel sit in the delete bar, groupconfirm
     * and groupcancel in the regroup bar.
     */
    private Button hidedelete, cancel, groupcancel, groupconfirm;
    /**
     * originalbar is shown in normal mode; entering selection mode hides it and shows either
     * deletelayout or grouplayout in its place.
     */
    private LinearLayout originalbar, deletelayout, grouplayout;
    /**
     * Entry buttons into selection mode; each one recolours itself and greys out the other when
     * tapped.
     */
    private Button group, delete;
    /**
     * Selection state keyed by grid position, not by picture id, with the value always true
     * because unchecking removes the key; map.size() is therefore the number of selected pictures.
     * TreeMap keeps keys ascending, which the delete path relies on when it reverses them.
     * Positions refer to the current lists, so every reload clears the map.
     */
    private TreeMap<Integer, Boolean> map = new TreeMap<Integer, Boolean>();
    /**
     * Display URLs, one per picture that had picurl_d; its size is the adapter's row count, so the
     * other lists are read at the same index.
     */
    private ArrayList<Uri> listd = new ArrayList<Uri>();
    /**
     * Picture ids, joined with commas for the delete request and the regroup screen.
     */
    private ArrayList<String> listid = new ArrayList<String>();
    /**
     * Large image URLs, passed as the "url" extra when a picture is opened.
     */
    private ArrayList<Uri> listl = new ArrayList<Uri>();
    /**
     * Raw isused values; the row badge is hidden only for "0".
     */
    private ArrayList<String> listisused = new ArrayList<String>();
    /**
     * Group objects from the first response; only appended to, and read for spinner labels, the
     * breadcrumb and the group name shown in the detail screen.
     */
    private ArrayList<JSONObject> grouplist = new ArrayList<JSONObject>();
    /**
     * Raw picture objects, read by position to fill the detail screen's bundle.
     */
    private ArrayList<JSONObject> picturelist = new ArrayList<JSONObject>();
    /**
     * Group ids in spinner order shifted by one, because spinner position 0 is the fixed ungrouped
     * entry. It stays null until the first response, and the spinner handler does nothing while it
     * is null.
     */
    private ArrayList<String> idarraylist;
    /**
     * Visibility applied to every row checkbox on each bind; it also switches what tapping a photo
     * does, toggling the checkbox when VISIBLE and opening the detail screen otherwise.
     */
    private int checkboxOnOff = View.GONE;
    /**
     * Starts at 1 and is reset to 1 by pull-down, a group change and the filter boxes. Pull-up increments it
     * before sending, so the first pull-up after a fresh load asks for page 2.
     */
    private int page = 1;
    /**
     * Sent as the pcid parameter; "0" is used for the first spinner entry, any other value comes
     * from idarraylist.
     */
    private String groupid = "0";
    /**
     * Sent as the status parameter: "-1" when neither filter box is checked, "0" when
     * checkboxquote is checked and "1" when checkboxquoteyes is checked.
     */
    private String status = "-1";
    /**
     * Shared queue taken from the HelperVolley singleton in onCreate; every request in this class
     * is added to it.
     */
    private RequestQueue requestQueue;
    /**
     * Selected positions captured when delete is tapped. It is map's keySet, a live view, so it
     * reflects later changes to map until the response handler copies it into a list.
     */
    private Set<Integer> set;
    /**
     * Comma-joined ids for the delete request, kept in a field because the dialog callback that
     * builds the URL runs later.
     */
    private String idsarray;
    // 引用
    private CheckBox checkboxquote, checkboxquoteyes;

    /**
     * Caches the badge and checkbox lookups of a recycled row; the photo view is looked up again
     * on each bind.
     */
    private class ViewHolder {
        CheckBox checkBox;
        TextView isused;
    }

    /**
     * Only delegates; no list, page or selection state is written to the bundle, so the grid is
     * rebuilt from the network in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty and without a call to super, so nothing from the saved bundle is applied here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Grid adapter over listd. Rows are bound by position into listd, listl, listisused,
     * picturelist and map, so those lists must be in step for a given index to describe the same
     * picture; each list appends a key only when the picture object has it.
     */
    private class GridViewAdapter extends BaseAdapter {

        /**
         * Row count comes from listd alone, so a picture without picurl_d adds no row.
         */
        @Override
        public int getCount() {
            return listd.size();
        }

        /**
         * Returns the display Uri; getView turns it back into a string and parses it again for the
         * image request.
         */
        @Override
        public Object getItem(int position) {
            return listd.get(position);
        }

        /**
         * The position doubles as the id, so ids change whenever the lists are reloaded.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one grid cell: badge and checkbox state from the shared lists and map, a click
         * handler chosen by checkboxOnOff, and a Fresco request for the display URL.
         */
        @Override
        public View getView(final int i, View convertView, ViewGroup container) {
            ViewHolder holder;
            // Inflating with a null parent means the layout parameters on the item layout's root
            // are not applied by the inflater.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(PictrueActivity.this).inflate(
                        R.layout.item_gridview, null);
                holder.isused = (TextView) convertView.findViewById(R.id.isused);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Any value other than "0" shows the badge, for example "1" or "2".
            if (!"0".equals(listisused.get(i))) {
                holder.isused.setVisibility(View.VISIBLE);
            } else {
                holder.isused.setVisibility(View.GONE);
            }
            // Rows rebound after notifyDataSetChanged pick up the current mode, which is how
            // entering and leaving selection mode shows or hides every checkbox.
            holder.checkBox.setVisibility(checkboxOnOff);

            // The listener is detached before setting the checked state because a recycled view
            // still carries the listener of its previous position; without this, restoring the
            // state would write into map under the old index.
            holder.checkBox.setOnCheckedChangeListener(null);
            // A missing key means not selected, so the box is cleared for reused views that were
            // checked at another position.
            if (map.get(i) != null) {
                holder.checkBox.setChecked(map.get(i));
            } else {
                holder.checkBox.setChecked(false);
            }

            // The listener captures this bind's position i, so toggling writes map entries for the
            // picture now shown in this cell.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                map.put(i, true);
                            } else {
                                map.remove(i);
                            }
                        }
                    });

            // Converting the Uri to a string and parsing it again yields an equal Uri for the
            // request below.
            Uri uriwebp = Uri.parse(getItem(i).toString());
            SimpleDraweeView photoView = (SimpleDraweeView) convertView
                    .findViewById(R.id.user_avator);

            // In selection mode a tap on the photo only flips the checkbox; the checkbox listener
            // set above then records or removes the position in map.
            if (checkboxOnOff == View.VISIBLE) {
                final ViewHolder finalHolder = holder;
                photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (finalHolder.checkBox.isChecked()) {
                            finalHolder.checkBox.setChecked(false);
                        } else {
                            finalHolder.checkBox.setChecked(true);
                        }
                    }
                });
            } else {
                // In normal mode a tap opens PhotoAndPictureActivity with the large URL and a
                // bundle of fields taken from the picture's JSON.
                photoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 图片详情
                        Intent intent = new Intent(PictrueActivity.this,
                                PhotoAndPictureActivity.class);
                        // Reads listl at the same index as the tapped row, relying on listl being
                        // in step with listd.
                        intent.putExtra("url", listl.get(i).toString());
                        Bundle bundle = new Bundle();
                        try {
                            bundle.putString("addtime", picturelist.get(i).get("addtime").toString());
                            String pcid = picturelist.get(i).get("pcid").toString();
                            String pcidname = "";
                            // Linear scan over all groups with no early exit, so if two groups
                            // share an id the last one wins; when none matches, for example pcid
                            // "0", the name stays empty.
                            for (int j = 0; j < grouplist.size(); j++) {
                                if (grouplist.get(j).get("id").toString().equals(pcid)) {
                                    pcidname = grouplist.get(j).get("name").toString();
                                }
                            }
                            // The "pcid" key carries the group's name, not its id.
                            bundle.putString("pcid", pcidname);
                            bundle.putString("isused", picturelist.get(i).get("isused").toString());
                            bundle.putString("picname", picturelist.get(i).get("picname").toString());
                            // "quote" is filled from the same isused field as "isused".
                            bundle.putString("quote", picturelist.get(i).get("isused").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The detail screen receives the bundle under PICTUREOBJ and a fixed
                        // WEBFLAG extra whose value equals its key.
                        intent.putExtra("PICTUREOBJ", bundle);
                        intent.putExtra("WEBFLAG", "WEBFLAG");
                        startActivity(intent);
                    }
                });
            }

            // Progressive rendering is off, so each cell shows the progress bar until the full
            // image decodes.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uriwebp)
                    .setProgressiveRenderingEnabled(false).build();
            // Passing the old controller lets Fresco reuse it for recycled cells instead of
            // building a fresh one each bind.
            PipelineDraweeController controller = (PipelineDraweeController) (Fresco
                    .newDraweeControllerBuilder().setOldController(photoView.getController()))
                    .setImageRequest(imageRequest).build();

            // A new hierarchy is built on every bind: 350 ms fade-in, focus crop scaling and a
            // progress bar drawable.
            GenericDraweeHierarchy photoHierar = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(350).setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setProgressBarImage(new ProgressBarDrawable()).build();

            photoView.setController(controller);
            photoView.setHierarchy(photoHierar);

            return convertView;
        }

    }

    /**
     * Wires the whole screen: title bar, back handling, filter boxes, pull-to-refresh, the first
     * list request, the group spinner and the selection-mode buttons. All handlers share the
     * fields above and only run after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the parent's onCreate
        // runs.
        layoutid = R.layout.activity_pictrue;
        super.onCreate(savedInstanceState);

        // Taken once and reused by every request on this screen.
        requestQueue = HelperVolley.getInstance().getRequestQueue();

        navigation = (TextView) findViewById(R.id.navigation);

        // The spinner is forced visible here; its entries are filled only when the first response
        // contains picture_centers.
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        // Starts in normal mode, so photo taps open the detail screen.
        checkboxOnOff = View.GONE;
        // 标题
        TextView titletext = (TextView) findViewById(R.id.title_center_tv);
        titletext.setText(getResources().getString(R.string.picture_center));
        // 右上
        LinearLayout title_right_layout = (LinearLayout) findViewById(R.id.title_right_layout);
        // The right-hand title area is shown but its commit button is hidden, leaving it without a
        // visible button from this method.
        title_right_layout.setVisibility(View.VISIBLE);
        Button commit = (Button) findViewById(R.id.commit_bt);
        commit.setVisibility(View.GONE);

        // 返回键
        LinearLayout title_left_layout = (LinearLayout) findViewById(R.id.title_left_layout);
        // Back in the title bar leaves selection mode first and only finishes the activity when
        // already in normal mode.
        title_left_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel, groupcancel and originalbar are assigned later in onCreate, but this
                // handler can only run after onCreate completes, so they are set by then.
                if (checkboxOnOff == View.VISIBLE) {
                    // Set before the performClick calls so the notifyDataSetChanged they trigger
                    // rebinds rows with the checkboxes hidden.
                    checkboxOnOff = View.GONE;
                    // Both cancel buttons are clicked so the selection is cleared whichever bar
                    // was open; each also resets its bar's button colours.
                    cancel.performClick();
                    groupcancel.performClick();
                    originalbar.setVisibility(View.VISIBLE);
                    deletelayout.setVisibility(View.GONE);
                    grouplayout.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });

        // 引用
        LinearLayout quoteyes = (LinearLayout) findViewById(R.id.quoteyes);
        LinearLayout quote = (LinearLayout) findViewById(R.id.quote);
        checkboxquote = (CheckBox) findViewById(R.id.checkboxquote);
        checkboxquoteyes = (CheckBox) findViewById(R.id.checkboxquoteyes);
        // Tapping the row toggles the box; the checkbox's own listener further down performs the
        // reload, so the row and the box itself behave the same.
        quoteyes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkboxquoteyes.isChecked()) {
                    checkboxquoteyes.setChecked(false);
                } else {
                    checkboxquoteyes.setChecked(true);
                }
            }
        });
        quote.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkboxquote.isChecked()) {
                    checkboxquote.setChecked(false);
                } else {
                    checkboxquote.setChecked(true);
                }
            }
        });

        // Mode.BOTH enables pull-down at the top and pull-up at the bottom, which map to the two
        // listener methods below.
        mGridView = (PullToRefreshGridView) findViewById(R.id.gridview);
        mGridView.setMode(Mode.BOTH);
        // Sets the pull, refreshing and release labels shown while pulling.
        initPullToRefresh();
        gridViewAdapter = new GridViewAdapter();
        mGridView.setAdapter(gridViewAdapter);

        // OnRefreshListener2 gives separate callbacks for the two directions: pull-down reloads
        // page 1, pull-up appends the next page.
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // The map is cleared because its keys are positions and the new list may hold
                // different pictures at those positions.
                page = 1;
                map.clear();
                gridViewAdapter.notifyDataSetChanged();
                // 开启进度条
                final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                // The loading dialogs here can be closed by touching outside. Some error listeners
                // below leave the dialog open, so this is the way out when such a request fails.
                loadingDialog.setCanceledOnTouchOutside(true);
                loadingDialog.show();

                // No page parameter is sent here, so the server's default page is loaded; the
                // other list requests on this screen send no page either, only pull-up does.
                MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                        StringUtil.PICTURE_LIST_URL + "&token="
                                + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                + status,
                        null, new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // 关闭
                        loadingDialog.dismiss();
                        // When the response has no data, the lists stay as they were, but the
                        // refresh indicator is still stopped below.
                        if (response.has("data")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // 下拉刷新
                                if (data.has("pictures")) {
                                    // getJSONArray runs before the lists are cleared, so if
                                    // pictures is not an array the exception skips the clearing
                                    // and the grid keeps its previous contents.
                                    JSONArray pictures = data.getJSONArray("pictures");
                                    listd.clear();
                                    listl.clear();
                                    listid.clear();
                                    listisused.clear();
                                    picturelist.clear();
                                    for (int i = 0; i < pictures.length(); i++) {
                                        JSONObject picture = pictures.getJSONObject(i);
                                        // Every picture object goes into picturelist, while the
                                        // other lists receive a value only when the matching key
                                        // exists.
                                        picturelist.add(picture);
                                        if (picture.has("picurl_d")) {
                                            listd.add(Uri.parse(picture.get("picurl_d").toString()));
                                        }
                                        if (picture.has("picurl_l")) {
                                            listl.add(Uri.parse(picture.get("picurl_l").toString()));
                                        }
                                        if (picture.has("id")) {
                                            listid.add(picture.get("id").toString());
                                        }
                                        if (picture.has("isused")) {
                                            listisused.add(picture.get("isused").toString());
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // 停止刷新
                        mGridView.onRefreshComplete();
                        gridViewAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the initial load, this error path also ends the pull gesture.
                        loadingDialog.dismiss();
                        mGridView.onRefreshComplete();
                        Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
                requestQueue.add(myJsonObjectRequest);
            }

            // 上拉加载
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                page++;
                // 开启进度条
                final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                loadingDialog.setCanceledOnTouchOutside(true);
                loadingDialog.show();

                // The URL adds the incremented page on top of the same token, pcid and status, so
                // paging continues within the current group and filter.
                MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                        StringUtil.PICTURE_LIST_URL + "&token="
                                + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                + status + "&page=" + page,
                        new Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // 关闭
                                loadingDialog.dismiss();
                                // The response is appended to the existing lists without clearing,
                                // so positions already in map still refer to the same pictures.
                                if (response.has("data")) {
                                    try {
                                        JSONObject data = response.getJSONObject("data");
                                        if (data.has("pictures")) {
                                            JSONArray pictures = data.getJSONArray("pictures");
                                            for (int i = 0; i < pictures.length(); i++) {
                                                JSONObject picture = pictures.getJSONObject(i);
                                                // An empty pictures array adds nothing; the grid
                                                // simply stays as it was and the footer closes.
                                                picturelist.add(picture);
                                                if (picture.has("picurl_d")) {
                                                    listd.add(Uri.parse(picture.get("picurl_d")
                                                            .toString()));
                                                }
                                                if (picture.has("picurl_l")) {
                                                    listl.add(Uri.parse(picture.get("picurl_l")
                                                            .toString()));
                                                }
                                                if (picture.has("id")) {
                                                    listid.add(picture.get("id").toString());
                                                }
                                                if (picture.has("isused")) {
                                                    listisused.add(picture.get("isused").toString());
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // 停止刷新
                                mGridView.onRefreshComplete();
                                gridViewAdapter.notifyDataSetChanged();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Undoes the increment so the next pull-up asks for the same page again:
                        // page 2 fails, page returns to 1, the next pull-up sends page 2.
                        page--;
                        loadingDialog.dismiss();
                        mGridView.onRefreshComplete();
                        Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
                requestQueue.add(myJsonObjectRequest);
            }
        });

        // 开启进度条
        final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
        // The lists are still empty at this point, so appending the first page is the same as
        // replacing.
        MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                StringUtil.PICTURE_LIST_URL + "&token="
                        + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status=" + status,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // 关闭
                        loadingDialog.dismiss();
                        if (response.has("data")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data.has("pictures")) {
                                    JSONArray pictures = data.getJSONArray("pictures");
                                    for (int i = 0; i < pictures.length(); i++) {
                                        JSONObject picture = pictures.getJSONObject(i);
                                        picturelist.add(picture);
                                        if (picture.has("picurl_d")) {
                                            listd.add(Uri.parse(picture.get("picurl_d").toString()));
                                        }
                                        if (picture.has("picurl_l")) {
                                            listl.add(Uri.parse(picture.get("picurl_l").toString()));
                                        }
                                        if (picture.has("id")) {
                                            listid.add(picture.get("id").toString());
                                        }
                                        if (picture.has("isused")) {
                                            listisused.add(picture.get("isused").toString());
                                        }
                                    }
                                    // Notified inside the pictures branch, so the grid only
                                    // redraws when pictures were present.
                                    gridViewAdapter.notifyDataSetChanged();
                                }
                                // Groups are read only from this first response; later reloads
                                // never refresh grouplist or the spinner.
                                if (data.has("picture_centers")) {
                                    JSONArray picture_centers = data.getJSONArray("picture_centers");
                                    for (int j = 0; j < picture_centers.length(); j++) {
                                        JSONObject picture_center = picture_centers.getJSONObject(j);
                                        grouplist.add(picture_center);
                                    }
                                    // Stores the raw group array in the cache under PICTRUECENTER.
                                    cache.put("PICTRUECENTER", picture_centers);

                                    // Spinner labels: position 0 is the fixed ungrouped entry,
                                    // then one entry per group. With groups {id "7", name "A"} and
                                    // {id "9", name "B"} the labels are ungrouped, A, B and
                                    // idarraylist becomes "7", "9".
                                    ArrayList<String> arraysu = new ArrayList<String>();
                                    arraysu.add(0, "未分组图片");
                                    // Assigning idarraylist here is what unlocks the spinner
                                    // handler, which ignores selections while it is null.
                                    idarraylist = new ArrayList<String>();
                                    for (int j = 0; j < grouplist.size(); j++) {
                                        // The name is added before the id is read, so a group is
                                        // skipped entirely only when its name is missing.
                                        try {
                                            arraysu.add(grouplist.get(j).get("name").toString());
                                            idarraylist.add(grouplist.get(j).get("id").toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // spinner_one_line is the closed view and spinner_item the
                                    // drop-down row.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                            PictrueActivity.this, R.layout.spinner_one_line,
                                            arraysu);
                                    adapter.setDropDownViewResource(R.layout.spinner_item);
                                    // The selection is set before the adapter, so it does not rely
                                    // on any position of the new adapter.
                                    spinner.setSelection(0);
                                    spinner.setAdapter(adapter);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(myJsonObjectRequest);

        // Reloads the grid for the chosen group, keeping the current status filter.
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against selections that arrive before the first response has built
                // idarraylist.
                if (idarraylist != null) {
                    String groupidtemp;
                    // Position 0 is the ungrouped entry and always sends pcid "0".
                    if (position == 0) {
                        navigation.setText("图片中心/未分组图片");
                        groupidtemp = "0";
                    } else {
                        // Positions are shifted by one against idarraylist: with ids "7", "9",
                        // position 2 selects "9".
                        groupidtemp = idarraylist.get(position - 1);
                        try {
                            String names = "图片中心/"
                                    + grouplist.get(position - 1).getString(
                                    "name");
                            navigation.setText(names);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    groupid = groupidtemp;
                    // Resetting page means the next pull-up asks for page 2 of the new group, and
                    // clearing map drops positions that referred to the old group's pictures.
                    page = 1;
                    map.clear();
                    gridViewAdapter.notifyDataSetChanged();
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();

                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                            StringUtil.PICTURE_LIST_URL + "&token="
                                    + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                    + status,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // 关闭
                                    loadingDialog.dismiss();
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            // The lists are cleared before checking the payload,
                                            // so a response with pictures present always empties
                                            // the grid first.
                                            if (data.has("pictures")) {
                                                listd.clear();
                                                listl.clear();
                                                listid.clear();
                                                listisused.clear();
                                                picturelist.clear();
                                                String pictures = data.getString("pictures");
                                                // A JSON null for pictures reads back as the string
                                                // "null" through getString, leaving the lists empty
                                                // and the grid blank.
                                                if (!"null".equals(pictures)) {
                                                    JSONArray pictures_json = data
                                                            .getJSONArray("pictures");
                                                    for (int i = 0; i < pictures_json.length(); i++) {
                                                        JSONObject picture = pictures_json
                                                                .getJSONObject(i);
                                                        picturelist.add(picture);
                                                        if (picture.has("picurl_d")) {
                                                            listd.add(Uri.parse(picture.get(
                                                                    "picurl_d").toString()));
                                                        }
                                                        if (picture.has("picurl_l")) {
                                                            listl.add(Uri.parse(picture.get(
                                                                    "picurl_l").toString()));
                                                        }
                                                        if (picture.has("id")) {
                                                            listid.add(picture.get("id").toString());
                                                        }
                                                        if (picture.has("isused")) {
                                                            listisused.add(picture.get("isused")
                                                                    .toString());
                                                        }
                                                    }
                                                }
                                                // Notified even when pictures was null, so the blank
                                                // grid is drawn.
                                                gridViewAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        originalbar = (LinearLayout) findViewById(R.id.originalbar);
        deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
        grouplayout = (LinearLayout) findViewById(R.id.grouplayout);

        // Status filter for checkboxquote; it reloads the grid whenever the resulting filter
        // changes.
        checkboxquote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking this box unchecks the other, which calls the other's listener with
                // false; that listener's else-if sees this box already checked and sends nothing,
                // so only this branch's request goes out.
                if (isChecked) {
                    checkboxquoteyes.setChecked(false);
                    // With "0" set, every later pull or group change in this activity also sends
                    // status 0 until a filter box changes it.
                    status = "0";
                    page = 1;
                    map.clear();
                    gridViewAdapter.notifyDataSetChanged();
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                            StringUtil.PICTURE_LIST_URL + "&token="
                                    + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                    + status,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // 关闭
                                    loadingDialog.dismiss();
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("pictures")) {
                                                listd.clear();
                                                listl.clear();
                                                listid.clear();
                                                listisused.clear();
                                                picturelist.clear();
                                                String pictures = data.getString("pictures");
                                                if (!"null".equals(pictures)) {
                                                    JSONArray pictures_json = data
                                                            .getJSONArray("pictures");
                                                    for (int i = 0; i < pictures_json.length(); i++) {
                                                        JSONObject picture = pictures_json
                                                                .getJSONObject(i);
                                                        picturelist.add(picture);
                                                        if (picture.has("picurl_d")) {
                                                            listd.add(Uri.parse(picture.get(
                                                                    "picurl_d").toString()));
                                                        }
                                                        if (picture.has("picurl_l")) {
                                                            listl.add(Uri.parse(picture.get(
                                                                    "picurl_l").toString()));
                                                        }
                                                        if (picture.has("id")) {
                                                            listid.add(picture.get("id").toString());
                                                        }
                                                        if (picture.has("isused")) {
                                                            listisused.add(picture.get("isused")
                                                                    .toString());
                                                        }
                                                    }
                                                }
                                                gridViewAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                } else if (!checkboxquoteyes.isChecked()) {
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                    // page and map are reset before the request, matching the other reload paths.
                    page = 1;
                    map.clear();
                    gridViewAdapter.notifyDataSetChanged();
                    status = "-1";
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                            StringUtil.PICTURE_LIST_URL + "&token="
                                    + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                    + status,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // 关闭
                                    loadingDialog.dismiss();
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("pictures")) {
                                                // getJSONArray is called before the lists are
                                                // cleared and before the "null" check, so a JSON
                                                // null for pictures throws here and the grid keeps
                                                // its previous contents.
                                                JSONArray pictures = data
                                                        .getJSONArray("pictures");
                                                listd.clear();
                                                listl.clear();
                                                listid.clear();
                                                listisused.clear();
                                                picturelist.clear();
                                                String pictures_str = data.getString("pictures");
                                                // With pictures already parsed above, this check
                                                // only matters when the array came back as a real
                                                // array.
                                                if (!"null".equals(pictures_str)) {
                                                    for (int i = 0; i < pictures.length(); i++) {
                                                        JSONObject picture = pictures
                                                                .getJSONObject(i);
                                                        picturelist.add(picture);
                                                        if (picture.has("picurl_d")) {
                                                            listd.add(Uri.parse(picture.get(
                                                                    "picurl_d").toString()));
                                                        }
                                                        if (picture.has("picurl_l")) {
                                                            listl.add(Uri.parse(picture.get(
                                                                    "picurl_l").toString()));
                                                        }
                                                        if (picture.has("id")) {
                                                            listid.add(picture.get("id").toString());
                                                        }
                                                        if (picture.has("isused")) {
                                                            listisused.add(picture.get("isused")
                                                                    .toString());
                                                        }
                                                    }
                                                }
                                                gridViewAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }
        });

        // Mirror of the checkboxquote listener for status "1".
        checkboxquoteyes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking checkboxquote first runs its listener with false; that listener's
                    // else-if finds this box already checked and sends nothing, so only the status
                    // "1" request below goes out.
                    checkboxquote.setChecked(false);
                    page = 1;
                    map.clear();
                    gridViewAdapter.notifyDataSetChanged();
                    // status is set before the URL is built so the request carries "1".
                    status = "1";
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                            StringUtil.PICTURE_LIST_URL + "&token="
                                    + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                    + status,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // 关闭
                                    loadingDialog.dismiss();
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("pictures")) {
                                                listd.clear();
                                                listl.clear();
                                                listid.clear();
                                                listisused.clear();
                                                picturelist.clear();
                                                String pictures = data.getString("pictures");
                                                if (!"null".equals(pictures)) {
                                                    JSONArray pictures_json = data
                                                            .getJSONArray("pictures");
                                                    for (int i = 0; i < pictures_json.length(); i++) {
                                                        JSONObject picture = pictures_json
                                                                .getJSONObject(i);
                                                        picturelist.add(picture);
                                                        if (picture.has("picurl_d")) {
                                                            listd.add(Uri.parse(picture.get(
                                                                    "picurl_d").toString()));
                                                        }
                                                        if (picture.has("picurl_l")) {
                                                            listl.add(Uri.parse(picture.get(
                                                                    "picurl_l").toString()));
                                                        }
                                                        if (picture.has("id")) {
                                                            listid.add(picture.get("id").toString());
                                                        }
                                                        if (picture.has("isused")) {
                                                            listisused.add(picture.get("isused")
                                                                    .toString());
                                                        }
                                                    }
                                                }
                                                gridViewAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                } else if (!checkboxquote.isChecked()) {
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                    page = 1;
                    map.clear();
                    gridViewAdapter.notifyDataSetChanged();
                    // Set before the URL is built below, after the loading dialog is already
                    // showing.
                    status = "-1";
                    MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                            StringUtil.PICTURE_LIST_URL + "&token="
                                    + cache.getAsString(USERTOKEN) + "&pcid=" + groupid + "&status="
                                    + status,
                            new Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // 关闭
                                    loadingDialog.dismiss();
                                    if (response.has("data")) {
                                        try {
                                            JSONObject data = response.getJSONObject("data");
                                            if (data.has("pictures")) {
                                                listd.clear();
                                                listl.clear();
                                                listid.clear();
                                                listisused.clear();
                                                picturelist.clear();
                                                String pictures = data.getString("pictures");
                                                if (!"null".equals(pictures)) {
                                                    JSONArray pictures_json = data
                                                            .getJSONArray("pictures");
                                                    for (int i = 0; i < pictures_json.length(); i++) {
                                                        JSONObject picture = pictures_json
                                                                .getJSONObject(i);
                                                        picturelist.add(picture);
                                                        if (picture.has("picurl_d")) {
                                                            listd.add(Uri.parse(picture.get(
                                                                    "picurl_d").toString()));
                                                        }
                                                        if (picture.has("picurl_l")) {
                                                            listl.add(Uri.parse(picture.get(
                                                                    "picurl_l").toString()));
                                                        }
                                                        if (picture.has("id")) {
                                                            listid.add(picture.get("id").toString());
                                                        }
                                                        if (picture.has("isused")) {
                                                            listisused.add(picture.get("isused")
                                                                    .toString());
                                                        }
                                                    }
                                                }
                                                gridViewAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingDialog.dismiss();
                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    requestQueue.add(myJsonObjectRequest);
                }
            }
        });

        // Enters selection mode with the regroup bar.
        group = (Button) findViewById(R.id.group);
        group.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing the mode and notifying rebinds every row with visible checkboxes and
                // photo taps that toggle them.
                checkboxOnOff = View.VISIBLE;
                gridViewAdapter.notifyDataSetChanged();
                originalbar.setVisibility(View.GONE);
                grouplayout.setVisibility(View.VISIBLE);
                group.setTextColor(getResources().getColor(R.color.mainlinecolor));
                delete.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        // Enters selection mode with the delete bar.
        delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                checkboxOnOff = View.VISIBLE;
                gridViewAdapter.notifyDataSetChanged();
                originalbar.setVisibility(View.GONE);
                deletelayout.setVisibility(View.VISIBLE);
                delete.setTextColor(getResources().getColor(R.color.mainlinecolor));
                group.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        // Clears the selection in the delete bar but leaves checkboxOnOff and the bars as they
        // are, so the grid stays in selection mode; only the back handler leaves it.
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                map.clear();
                gridViewAdapter.notifyDataSetChanged();
                // Sets the pull mode back to BOTH, the same mode onCreate starts with.
                mGridView.setMode(Mode.BOTH);
                cancel.setTextColor(getResources().getColor(R.color.mainlinecolor));
                hidedelete.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        // Deletes the selected pictures after a confirmation dialog, then removes them locally
        // without reloading.
        hidedelete = (Button) findViewById(R.id.hidedelete);
        hidedelete.setOnClickListener(new OnClickListener() {

            // 删除
            @Override
            public void onClick(View v) {
                hidedelete.setTextColor(getResources().getColor(R.color.mainlinecolor));
                cancel.setTextColor(getResources().getColor(R.color.textgray));
                // An empty selection shows a prompt instead of a request.
                if (map.size() != 0) {
                    // The set is kept in a field because the response handler later reads it to
                    // know which rows to remove.
                    set = map.keySet();
                    StringBuilder strarray = new StringBuilder();
                    // TreeMap iterates keys ascending: keys 1 and 4 with ids a, b, c, d, e give
                    // ",b,e".
                    for (int i : set) {
                        strarray.append(",");
                        strarray.append(listid.get(i));
                    }
                    // substring(1) drops the leading comma, so ",b,e" becomes "b,e"; map is
                    // non-empty here, so there is always at least one comma.
                    idsarray = strarray.toString().substring(1);
                    // 开启进度条
                    final Dialog loadingDialog = createLoadingDialog(PictrueActivity.this, "");
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                    // The count in the message is taken from map, one entry per checked picture.
                    String content = "您已选择" + map.size() + "张图片，确认删除这些图片吗？";
                    new SimpleDialog(PictrueActivity.this, "删除照片", content, "删除", "取消",
                            View.GONE, View.VISIBLE, 0, true) {
                        @Override
                        public void dialogsubmitclick() {
                            // The request is only built when the user confirms; idsarray is read
                            // at this point, not when the dialog was created.
                            MyJsonObjectRequest myJsonObjectRequest = new MyJsonObjectRequest(
                                    StringUtil.PICTURE_DELETE_URL + "&token="
                                            + cache.getAsString(USERTOKEN) + "&picids[]="
                                            + idsarray,
                                    new Listener<JSONObject>() {
                                        // Runs on any successful response; the rows are then
                                        // removed locally to match.
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // 关闭
                                            loadingDialog.dismiss();
                                            // The live key set is copied before anything else,
                                            // because cancel.performClick below clears map and
                                            // would empty the view.
                                            ArrayList<Integer> list = new ArrayList<Integer>();
                                            for (Integer i : set) {
                                                list.add(i);
                                            }
                                            // 从后往前删，避免下标错位
                                            Collections.reverse(list);
                                            // Unboxing to int makes each call
                                            // ArrayList.remove(int), removing by index; an Integer
                                            // would select remove(Object) and match by value
                                            // instead.
                                            for (int i : list) {
                                                // All five lists are trimmed at the same index to
                                                // keep them in step, which relies on them having
                                                // been in step before.
                                                listl.remove(i);
                                                listid.remove(i);
                                                listd.remove(i);
                                                listisused.remove(i);
                                                picturelist.remove(i);
                                            }
                                            // map still holds the selection here, so the message
                                            // shows the number deleted.
                                            final String content = "您已成功删除"
                                                    + map.size() + "张图片！";
                                            new SimpleDialog(PictrueActivity.this,
                                                    "删除成功", content, "", "关闭", View.GONE,
                                                    View.GONE, 0, true) {
                                                @Override
                                                public void dialogsubmitclick() {
                                                }

                                                @Override
                                                public void dialogcloseimageclick() {
                                                }

                                                @Override
                                                public void dialogignoreclick() {
                                                }

                                                @Override
                                                public void dialogcancelclick() {
                                                }
                                            };
                                            // Clears the selection and, through
                                            // notifyDataSetChanged, redraws the grid without the
                                            // removed rows; it must come after the count above is
                                            // read.
                                            cancel.performClick();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On failure nothing is removed and the selection
                                            // stays, so the user can retry.
                                            loadingDialog.dismiss();
                                            Toast.makeText(PictrueActivity.this, "网络错误", Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    });
                            requestQueue.add(myJsonObjectRequest);
                        }

                        @Override
                        public void dialogcloseimageclick() {
                            // Closing the confirmation this way also closes the loading dialog
                            // behind it.
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void dialogignoreclick() {
                        }

                        @Override
                        public void dialogcancelclick() {
                            // Cancelling the confirmation sends nothing and closes the loading
                            // dialog.
                            loadingDialog.dismiss();
                        }
                    };
                } else {
                    // Prompt shown when nothing is selected; no loading dialog was opened on this
                    // path, so its callbacks have nothing to dismiss.
                    new SimpleDialog(PictrueActivity.this, "提示",
                            "请选择图片后再删除图片", "", "关闭", View.GONE, View.GONE, 0, true) {
                        @Override
                        public void dialogsubmitclick() {
                        }

                        @Override
                        public void dialogcloseimageclick() {
                        }

                        @Override
                        public void dialogignoreclick() {
                        }

                        @Override
                        public void dialogcancelclick() {
                        }
                    };
                }
            }
        });

        // Clears the regroup selection but stays in selection mode, the same as cancel does for
        // the delete bar.
        groupcancel = (Button) findViewById(R.id.groupcancel);
        groupcancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                map.clear();
                gridViewAdapter.notifyDataSetChanged();
                mGridView.setMode(Mode.BOTH);
                groupcancel.setTextColor(getResources().getColor(R.color.mainlinecolor));
                groupconfirm.setTextColor(getResources().getColor(R.color.textgray));
            }
        });

        // Hands the selected ids to GroupActivity, which receives them already joined.
        groupconfirm = (Button) findViewById(R.id.groupconfirm);
        groupconfirm.setOnClickListener(new OnClickListener() {

            // 重新分组
            @Override
            public void onClick(View v) {
                groupconfirm.setTextColor(getResources().getColor(R.color.mainlinecolor));
                groupcancel.setTextColor(getResources().getColor(R.color.textgray));
                // Also requires listid to be non-empty, so a selection made on an empty id list
                // opens the prompt instead.
                if (map.size() != 0 && listid.size() != 0) {
                    // Local set and idsarray shadow the fields of the same name; the delete flow's
                    // values are not touched.
                    Set<Integer> set = map.keySet();
                    StringBuilder strarray = new StringBuilder();
                    // Ascending positions map to ids the same way as in delete: keys 0 and 2 with
                    // ids x, y, z give "x,z".
                    for (int i : set) {
                        strarray.append(",");
                        strarray.append(listid.get(i));
                    }
                    String idsarray = strarray.toString().substring(1);
                    Intent intent = new Intent(PictrueActivity.this, GroupActivity.class);
                    intent.putExtra("GROUPPICTURE", idsarray);
                    // The count travels as a string, built by concatenating map.size() with an
                    // empty string.
                    intent.putExtra("NUM", map.size() + "");
                    startActivity(intent);
                    // The selection is cleared right after starting GroupActivity, so coming back
                    // shows no boxes checked.
                    groupcancel.performClick();
                } else {
                    // Prompt shown when no picture is selected.
                    new SimpleDialog(PictrueActivity.this, "提示",
                            "请选择图片后再调整图片分组", "", "关闭", View.GONE, View.GONE, 0, true) {
                        @Override
                        public void dialogsubmitclick() {
                        }

                        @Override
                        public void dialogcloseimageclick() {
                        }

                        @Override
                        public void dialogignoreclick() {
                        }

                        @Override
                        public void dialogcancelclick() {
                        }
                    };
                }
            }
        });
    }

    /**
     * Sets the text of the pull-to-refresh header and footer; must run after mGridView is
     * assigned.
     */
    private void initPullToRefresh() {
        // The two flags select start and end layouts, so this call labels both the header and the
        // footer.
        ILoadingLayout startLabels = mGridView.getLoadingLayoutProxy(true, true);
        startLabels.setPullLabel("下拉刷新图片信息...");
        startLabels.setRefreshingLabel("正在载入中...");
        startLabels.setReleaseLabel("放开刷新图片信息...");

        // End layouts only, overwriting the footer labels set just above while leaving the
        // header's pull-down text in place.
        ILoadingLayout endLabels = mGridView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉加载图片信息...");
        endLabels.setRefreshingLabel("正在载入中...");
        endLabels.setReleaseLabel("放开刷新图片信息...");
    }
}
