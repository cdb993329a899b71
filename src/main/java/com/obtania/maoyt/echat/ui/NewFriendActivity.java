/*
 * Lets the user search for other users by keyword and open a result's detail screen. Pressing the
 * search key in the text field sends a search request over the IM socket. The response callback
 * stores the returned list in userInfoList and posts 0 (results) or 1 (nothing to show) to
 * mHandler, which either swaps the list into the adapter or shows the tail text. Tapping a row
 * copies that user's fields into extras for UserDetailActivity, and touches outside a focused text
 * field close the soft keyboard.
 */
package com.obtania.maoyt.echat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.protobuf.CodedInputStream;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.echat.widget.CharAvatarView;
import com.brivazo.tt.imservice.callback.Packetlistener;
import com.brivazo.tt.imservice.manager.IMLoginManager;
import com.brivazo.tt.imservice.manager.IMSocketManager;
import com.brivazo.tt.protobuf.IMBaseDefine;
import com.brivazo.tt.protobuf.IMBuddy;
import com.brivazo.tt.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewFriendActivity extends ParentActivity {

    private LinearLayout leftTitleLayout;
    private TextView titleTv;

    private ImageView backIv;

    private EditText searchEt;

    private ListView userListLv;
    private SearchUserAdapter searchUserAdapter;

    /**
     * Starts empty, is replaced wholesale by each successful response, and is read by mHandler
     * when it shows results.
     */
    private List<IMBaseDefine.UserInfo> userInfoList;

    private Logger logger = Logger.getLogger(NewFriendActivity.class);
    /**
     * Obtained once from the shared instance and used for every search request.
     */
    private IMSocketManager imSocketManager = IMSocketManager.instance();

    private TextView tailTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutid = R.layout.activity_new_friend;
        super.onCreate(savedInstanceState);

        findViews();
        initViews();

    }

    private void findViews() {
        leftTitleLayout = (LinearLayout) findViewById(R.id.title_left_layout);
        titleTv = (TextView) findViewById(R.id.title_center_tv);
        backIv = (ImageView) findViewById(R.id.back_iv);
        searchEt = (EditText) findViewById(R.id.search_et);
        userListLv = (ListView) findViewById(R.id.user_list);
        tailTv = (TextView) findViewById(R.id.tail);
    }

    private void initViews() {
        leftTitleLayout.setOnClickListener((View v) -> finish());
        titleTv.setText("New Friends");
        userInfoList = new ArrayList<>();

        // Only the search action is handled; returning true consumes it, while false leaves other
        // editor actions to the default handling.
        searchEt.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 判断是否是“搜索”键

                String polling = searchEt.getText().toString().trim();

                // Blank input, including spaces only since it was trimmed, shows a toast and sends
                // nothing.
                if (TextUtils.isEmpty(polling)) {

                    Toast toast = Toast.makeText(NewFriendActivity.this,
                            "Enter search content",
                            Toast.LENGTH_SHORT);
                    toast.setText("Enter search content");
                    toast.show();
                    return true;
                }

                // The keyboard is hidden before sending; the request runs asynchronously and its
                // outcome arrives through mHandler.
                hideSoftKeyboard(NewFriendActivity.this, searchEt);
                searchPoi(polling);

                return true;
            }
            return false;
        });

        userListLv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // getItemAtPosition goes through the adapter's getItem, so the item is the UserInfo
            // shown in that row.
            IMBaseDefine.UserInfo userInfo = (IMBaseDefine.UserInfo) parent.getItemAtPosition(position);
            Intent intent = new Intent(NewFriendActivity.this, UserDetailActivity.class);
            intent.putExtra("name", userInfo.getUserNickName());
            intent.putExtra("email", userInfo.getEmail());
            intent.putExtra("birthday", userInfo.getBirthday());
            intent.putExtra("avatar", userInfo.getAvatarUrl());
            intent.putExtra("phone", userInfo.getUserTel());
            intent.putExtra("userid", userInfo.getUserId());
            intent.putExtra("gender", userInfo.getUserGender());
            startActivity(intent);
        });

    }

    /**
     * 按关键字搜索用户,并将得到的数据更新到listview中
     */
    private void searchPoi(String polling) {

        // The trimmed text is the search key; the request asks for page 1 with a user count of 20
        // and names the searcher by the current login id.
        IMBuddy.IMSearchUserReq request = IMBuddy.IMSearchUserReq.newBuilder()
                .setUserId(IMLoginManager.instance().getLoginId())
                .setSearchKey(polling)
                .setUserNum(20)
                .setPageIndex(1).build();
        imSocketManager.sendRequest(request, 2, 534, new Packetlistener() {

            @Override
            public void onSuccess(Object response) {
                try {
                    // The response object must be a CodedInputStream; a parse failure is handled
                    // the same way as an empty result.
                    IMBuddy.IMSearchUserRsp rsp = IMBuddy.IMSearchUserRsp.parseFrom((CodedInputStream) response);
                    userInfoList = rsp.getUserListList();
                    // An empty list, a parse error, a failure and a timeout all post message 1, so
                    // earlier results are hidden behind the tail text.
                    if (userInfoList.size() != 0) {
                        mHandler.sendEmptyMessage(0);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (IOException e) {
                    mHandler.sendEmptyMessage(1);
                    logger.e("saerch failed,cause by " + e.getCause());
                }
            }

            @Override
            public void onFaild() {
                mHandler.sendEmptyMessage(1);
                logger.e("saerch onFaild");
            }

            @Override
            public void onTimeout() {
                mHandler.sendEmptyMessage(1);
                logger.e("saerch onTimeout");
            }
        });

    }

    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper; socket
     * callbacks post here instead of touching views directly.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The adapter is made on the first result and afterwards only receives the new
                    // list; setting it again and notifying redraws the rows.
                    if (searchUserAdapter == null) {
                        searchUserAdapter = new SearchUserAdapter(userInfoList,NewFriendActivity.this);
                    } else {
                        searchUserAdapter.userInfos = userInfoList;
                    }
                    userListLv.setAdapter(searchUserAdapter);
                    searchUserAdapter.notifyDataSetChanged();

                    tailTv.setVisibility(View.GONE);
                    userListLv.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    tailTv.setVisibility(View.VISIBLE);
                    userListLv.setVisibility(View.GONE);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // extra here.
            return false;
        }
    });


    /**
     * 隐藏软键盘
     */
    public static void hideSoftKeyboard(Context context, View view) {
        // With no view there is no window token to hide against. A NullPointerException from a
        // missing service or token is caught and ignored.
        if (view == null) {
            return;
        }
        try {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
            e.getMessage();
        }
    }

    /**
     * 点击其它区域 关闭软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only the down event is checked, and every event is still passed to super, so the touch
        // reaches its target after the keyboard closes.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Hides only when a text field has focus and the touch lands outside it, using strict
        // inequalities so the exact edge counts as outside. Example: a field at left 20, top 100,
        // 300 wide and 50 high spans x 20 to 320 and y 100 to 150; a touch at (50, 120) keeps the
        // keyboard, while one at (50, 200) hides it.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            //点击的是输入框区域，保留点击EditText的事件
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    // 定义方法隐藏键盘
    private void hideKeyboard(IBinder token) {
        // A null token, as for a view not attached to a window, skips the call.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //搜索结果listview的adapter
    private class SearchUserAdapter extends BaseAdapter {
        private List<IMBaseDefine.UserInfo> userInfos;
        private Context context;

        private SearchUserAdapter(List<IMBaseDefine.UserInfo> userInfos, Context context) {
            this.userInfos = userInfos;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list shows no rows; getItem and getView rely on the list being set.
            return userInfos == null ? 0 : userInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return userInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // New rows inflate user_item and cache their child views in a ViewHolder stored as the
            // tag; recycled rows reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.user_item,null);
                viewHolder.pic = (CharAvatarView) convertView.findViewById(R.id.user_pic);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name_tv);
                viewHolder.email = (TextView) convertView.findViewById(R.id.email_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            IMBaseDefine.UserInfo userInfo = userInfos.get(position);

            String avatarUrl = userInfo.getAvatarUrl();
            String email = userInfo.getEmail();
            String name = userInfo.getUserNickName();

            // An avatar URL takes priority: Glide loads a center-cropped bitmap and shows it as a
            // circle. Otherwise the nickname becomes the avatar text.
            if (!TextUtils.isEmpty(avatarUrl)) {
                Glide.with(context).asBitmap().load(avatarUrl)
                        .centerCrop().into(new BitmapImageViewTarget(viewHolder.pic) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        viewHolder.pic.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else if (!TextUtils.isEmpty(name)) {
                viewHolder.pic.setText(name);
            }
            // Name and email are cleared when empty so a recycled row does not keep the previous
            // user's text.
            if (!TextUtils.isEmpty(name)) {
                viewHolder.name.setText(name);
            } else {
                viewHolder.name.setText("");
            }
            if (!TextUtils.isEmpty(email)) {
                viewHolder.email.setText(email);
            } else {
                viewHolder.email.setText("");
            }

            return convertView;
        }


        class ViewHolder {
            CharAvatarView pic;
            TextView name;
            TextView email;
        }
    }

}
