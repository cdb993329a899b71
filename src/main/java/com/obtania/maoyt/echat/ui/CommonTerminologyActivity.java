/*
 * Lists the user's saved common phrases and lets them be added, edited or swipe-deleted. The list
 * lives in the SharedPreferences file "ECHAT-SET" under key "CommonTerminoloyList", as a JSON
 * object holding an array of content/id/type entries. getCommMsg reads it into
 * commonTerminoloyList, which the swipe adapter shares. Add and edit open AddTerminologyActivity
 * with request code 1000, and an OK result reloads the list from preferences. Delete removes the
 * row in memory, sends a delete request over the IM socket, and writes the remaining list back to
 * preferences only when the server reports success.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.protobuf.CodedInputStream;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.bean.CommonTerminoloy;
import com.obtania.maoyt.echat.ui.dialog.CustomDialog;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMLogin;
import com.brivazo.tt.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonTerminologyActivity extends ParentActivity {

    private LinearLayout leftTitleLayout;
    private TextView titleTv;
    private ImageView backIv;
    private PullToRefreshListView pullToRefresh;
    private LinearLayout addLayout;
    private CommonTerMinoloyAdapter commonTerMinoloyAdapter;
    /**
     * Single list instance shared with the adapter. update clears and refills it in place, so the
     * adapter always sees the current rows.
     */
    private List<CommonTerminoloy> commonTerminoloyList;
    private IMSocketManager imSocketManager = IMSocketManager.instance();
    private Logger logger = Logger.getLogger(CommonTerminologyActivity.class);
    /**
     * Assigned in getCommMsg, which runs from initViews, so it is set before any delete can reach
     * saveCommMsg.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_common_terminology;
        super.onCreate(savedInstanceState);
        findViews();
        initViews();
    }

    private void findViews() {
        leftTitleLayout = findViewById(R.id.title_left_layout);
        titleTv = findViewById(R.id.title_center_tv);
        backIv = findViewById(R.id.back_iv);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        addLayout = findViewById(R.id.add_layouts);
    }

    private void initViews() {
        leftTitleLayout.setOnClickListener(v -> finish());
        titleTv.setText(getResources().getString(R.string.im_common_terminology));
        backIv.setBackgroundResource(R.mipmap.icon_back);

        // Pull gestures are off; the list changes only through add/edit results and deletes.
        pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);//不用加载和刷新

        commonTerminoloyList = new ArrayList<>();

        // Loads before the adapter is made, so the first draw already has the saved rows.
        getCommMsg();

        if (commonTerMinoloyAdapter == null) {
            commonTerMinoloyAdapter = new CommonTerMinoloyAdapter(commonTerminoloyList, this);
        }
        commonTerMinoloyAdapter.setData(commonTerminoloyList);
        pullToRefresh.setAdapter(commonTerMinoloyAdapter);

        pullToRefresh.setOnItemClickListener((parent, view, position, id) -> {
            //点击进入修改 传id，传文字，传类型，传位置
            CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(position - 1);
            Intent intent = new Intent(this, AddTerminologyActivity.class);
            intent.putExtra("lable", "modify");
            intent.putExtra("id", commonTerminoloy.getId());
            intent.putExtra("content", commonTerminoloy.getContent());
            intent.putExtra("type", commonTerminoloy.getType());
            intent.putExtra("position",position-1);
            // The editor gets the row's id, content and type, and request code 1000 makes
            // onActivityResult reload the list on return.
            startActivityForResult(intent, 1000);
        });
        addLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddTerminologyActivity.class);
            intent.putExtra("lable", "add");
            // New phrases start with type 1.
            intent.putExtra("type", 1);
            startActivityForResult(intent, 1000);

        });
    }

    /**
     * Clears first because getCommMsg appends; without the clear, each reload would duplicate
     * every row.
     */
    private void update() {

        commonTerminoloyList.clear();
        getCommMsg();

    }

    private void getCommMsg() {
        sp = getSharedPreferences("ECHAT-SET", Context.MODE_PRIVATE);
        // With nothing saved, the default "" fails to parse, the JSONException is swallowed and
        // the list stays empty. A malformed entry stops the loop, keeping only the rows parsed
        // before it. Fields missing from an entry keep CommonTerminoloy's defaults.
        String commos = this.sp.getString("CommonTerminoloyList", "");
        try {
            JSONObject jsonObject = new JSONObject(commos);
            JSONArray jsonArray = jsonObject.getJSONArray("CommonTerminoloyList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                CommonTerminoloy c = new CommonTerminoloy();
                if (jsonObject1.has("content"))
                    c.setContent(jsonObject1.getString("content"));
                if (jsonObject1.has("id"))
                    c.setId(jsonObject1.getInt("id"));
                if (jsonObject1.has("type"))
                    c.setType(jsonObject1.getInt("type"));
                commonTerminoloyList.add(c);
            }

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, leaves the list as it is.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            update();
            commonTerMinoloyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swipe adapter over the shared list; swiping a row reveals its delete action.
     */
    private class CommonTerMinoloyAdapter extends BaseSwipeAdapter {
        private List<CommonTerminoloy> commonTerminoloyList;
        private Context context;

        private CommonTerMinoloyAdapter(List<CommonTerminoloy> commonTerminoloyList, Context context) {
            this.commonTerminoloyList = commonTerminoloyList;
            this.context = context;
        }

        /**
         * Here setData receives the same list the constructor got, so in effect it only triggers a
         * redraw.
         */
        public void setData(List<CommonTerminoloy> commonTerminoloyList) {
            this.commonTerminoloyList = commonTerminoloyList;
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipelayout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Each new row gets swiping enabled and a listener with empty callbacks. Its text and
            // delete handler are bound later in fillValues.
            View v = View.inflate(context, R.layout.item_common_terminoloy, null);
            SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setSwipeEnabled(true);
            swipeLayout
                    .addSwipeListener(new SwipeLayout.SwipeListener() {

                        @Override
                        public void onClose(SwipeLayout layout) {

                        }

                        @Override
                        public void onUpdate(SwipeLayout layout, int leftOffset,
                                             int topOffset) {

                        }

                        @Override
                        public void onStartOpen(SwipeLayout layout) {

                        }

                        @Override
                        public void onStartClose(SwipeLayout layout) {

                        }

                        @Override
                        public void onOpen(SwipeLayout layout) {

                        }

                        @Override
                        public void onHandRelease(SwipeLayout layout, float xvel,
                                                  float yvel) {

                        }
                    });

            return v;
        }

        @Override
        public int getCount() {

            return commonTerminoloyList.size();
        }

        @Override
        public Object getItem(int position) {
            return commonTerminoloyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when a row above is deleted.
            return position;
        }

        @Override
        public void fillValues(int position, View convertView) {
            // Runs for each shown row and rebinds the delete click to this row's entry and swipe
            // layout, so reused views never act on an older entry.
            CommonTerminoloy commonTerminoloy = commonTerminoloyList.get(position);
            TextView textView = convertView.findViewById(R.id.common_content);
            LinearLayout deleteLayout = convertView.findViewById(R.id.Delete);//删除布局
            SwipeLayout s = convertView.findViewById(getSwipeLayoutResourceId(position));//滑动行

            textView.setText(commonTerminoloy.getContent());
            deleteLayout.setOnClickListener(v -> {
                //弹出对话框
                String msg = context.getResources().getString(R.string.im_ask_delete_common_terminology);
                // Confirmation dialog with cancel and confirm labels.
                final CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme, msg,
                        context.getResources().getString(R.string.im_cancel), context.getResources().getString(R.string.im_confirm));

                // Cancel closes every open swipe row and leaves the data unchanged.
                dialog.setNoOnclickListener(() -> {
                    //关闭删除警告对话框
                    dialog.dismiss();
                    closeAllItems();
                    s.close();
                });
                dialog.setYesOnclickListener(() -> {
                    // The row leaves memory and the screen before the server answers; the stored
                    // copy in preferences changes only in the success callback.
                    commonTerminoloyList.remove(commonTerminoloy);
                    removeCommonMsg(commonTerminoloy.getType(), commonTerminoloy.getId());
                    dialog.dismiss();
                    closeAllItems();
                    notifyDataSetChanged();
                    s.close();
                });

                dialog.show();
            });

        }
    }

    /**
     * Sends a delete for one phrase, identified by its type and id (msg holds the id), on behalf
     * of the logged-in user. On success, the in-memory list, already without the row, is saved. On
     * failure or timeout, a toast is shown and the activity finishes with RESULT_CANCELED;
     * preferences still hold the row, so the next load shows it again.
     */
    private void removeCommonMsg(int type, int msg) {
        IMLogin.IMDeleteCommonMsgReq builder = IMLogin.IMDeleteCommonMsgReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setAppId(10003)
                .setType(IMBaseDefine.CommonMsgType.valueOf(type))
                .setMsgId(msg)
                .build();
        imSocketManager.sendRequest(builder, 1, 278, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    // The response stream is parsed as the delete response; a parse IOException is
                    // only logged, and nothing is saved.
                    IMLogin.IMDeleteCommonMsgRes imDeleteCommonMsgRes = IMLogin.IMDeleteCommonMsgRes.parseFrom((CodedInputStream) response);
                    // Any result other than REFUSE_REASON_NONE leaves preferences unchanged.
                    if (imDeleteCommonMsgRes.getResultCode() == IMBaseDefine.ResultType.REFUSE_REASON_NONE) {
                        saveCommMsg();
                    } else {
                        logger.e("imDeleteCommonMsgRes failed,cause by " + imDeleteCommonMsgRes.getResultCode());
                    }

                } catch (IOException e) {
                    logger.e("failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFaild() {
                //处理失败.错误
                logger.e("onFaild imDeleteCommonMsgRes");
                Toast.makeText(CommonTerminologyActivity.this, getResources().getString(R.string.im_failed), Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onTimeout() {
                logger.e("onTimeout  imDeleteCommonMsgRes");
                Toast.makeText(CommonTerminologyActivity.this, getResources().getString(R.string.im_timeout), Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Rewrites the whole stored value from the current list in the same object-with-array shape
     * that getCommMsg reads. For example, two rows give an array of two objects under
     * "CommonTerminoloyList".
     */
    private void saveCommMsg() {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < commonTerminoloyList.size(); i++) {
                CommonTerminoloy c = commonTerminoloyList.get(i);
                JSONObject jj = new JSONObject();
                jj.put("content", c.getContent());
                jj.put("id", c.getId());
                jj.put("type", c.getType());
                jsonArray.put(jj);
            }
            jsonObject.put("CommonTerminoloyList", jsonArray);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("CommonTerminoloyList", jsonObject.toString());
            // apply writes asynchronously, so the method returns before the file is updated.
            editor.apply();
        } catch (JSONException e) {
            e.getMessage();
        }

    }


}
