/*
 * Shows the live broadcasts for one cid as a sectioned list with pull-to-refresh and load-more,
 * and launches watch, create, adjust, start-push and delete actions for each row. When the view is
 * created, cid comes from the arguments or, if it is missing or not positive, from a network call.
 * Once cid is known, a refresh calls getAllLiveListData, which replaces the adapter data and then
 * chains into getLiveHistoryData for history page one. Load-more appends later pages, advancing
 * pageNum after each success. Results from the launched screens patch rows in place or schedule a
 * full reload, and updateEmpty repairs placeholder rows after inserts and deletes.
 */
package com.bradanex.livepush;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bradanex.livepush.base.BaseRecyclerAdapter;
import com.bradanex.livepush.base.ViewHolder;
import com.bradanex.livepush.bean.CreateLiveBean;
import com.bradanex.livepush.bean.DataBean;
import com.bradanex.livepush.bean.LiveBean;
import com.bradanex.livepush.net.APIUtils;
import com.bradanex.livepush.net.NetCallback;
import com.bradanex.livepush.net.Request;
import com.bradanex.vpush.PushBean;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.ParentFragment;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.StringUtil;
import com.krt.refreshcontainerlib.IRefreshLoadMoreCallback;
import com.krt.refreshcontainerlib.RefreshContainer;
import com.krt.refreshcontainerlib.extra.OrdinaryRefreshStyle;
import com.krt.refreshcontainerlib.extra.view.OrdinaryLoadMoreView;
import com.krt.refreshcontainerlib.extra.view.OrdinaryRefreshView;

import java.io.Serializable;
import java.util.ArrayList;

public class LiveListFragment extends ParentFragment {

    /**
     * These request codes tell onActivityResult which screen returned, so each must stay distinct.
     */
    private static final int REQUEST_CODE_CREATE = 100;
    private static final int REQUEST_CODE_ADJUST = 101;
    private static final int REQUEST_CODE_START_PUSH = 102;
    /**
     * History pages are counted from 1, and convertLiveBeans is told when this page is being
     * parsed.
     */
    private static final int FIRST_PAGE_INDEX = 1;

    /**
     * Dialogs are kept in fields so a new one can replace an open one and onDestroyView can
     * dismiss them; each dismiss listener clears its field.
     */
    private Dialog tipEndByPCDialog;
    private Dialog confirmDeleteLiveDialog;
    private Dialog tipAlreadyLivePushingDialog;

    /**
     * Stays 0 until read from the arguments or fetched; any value <= 0 is treated as not yet known
     * and blocks the list load.
     */
    private long cid;

    private RefreshContainer refreshContainer;
    private Adapter mAdapter;
    private RecyclerView listView;
    /**
     * Next history page to request: reset to FIRST_PAGE_INDEX by every full reload and incremented
     * after every successful history response.
     */
    private int pageNum = FIRST_PAGE_INDEX;

    /**
     * Held as one instance so onDestroyView can remove exactly the Runnable that postDelayed
     * queued; a new lambda there would not match.
     */
    private final Runnable delayGetAllLiveListData = this::getAllLiveListData;
    private Dialog loading;
    /**
     * Visible while no valid cid is available; tapping it retries getCid.
     */
    private View errorForCidView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_live_list, container, false);
    }

    private void initRefreshView(View view) {
        refreshContainer = view.findViewById(R.id.refresh_container);
        OrdinaryRefreshView refreshView = new OrdinaryRefreshView(view.getContext());
        refreshView.setIcon(R.mipmap.icon_image_ph);

        OrdinaryLoadMoreView loadMoreView = new OrdinaryLoadMoreView(view.getContext());
        loadMoreView.setIcon(R.mipmap.icon_image_ph);
        // Pull-down runs a full reload and load-more fetches the next history page; both paths
        // must end with setWorkCompleted or the indicator stays on screen.
        refreshContainer
                .setDuration(320)
                .setRefreshLoadMoreCallback(new IRefreshLoadMoreCallback() {
                    @Override
                    public void onRefresh() {
                        getAllLiveListData();
                    }

                    @Override
                    public void onLoadMore() {
                        onLoadMoreData();
                    }
                })
                .setRefreshView(refreshView)
                .setLoadMoreView(loadMoreView)
                .setRefreshStyle(new OrdinaryRefreshStyle())
                .execute();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        errorForCidView = view.findViewById(R.id.error_for_cid);
        // Retry entry point for when the first cid lookup failed.
        errorForCidView.setOnClickListener(v -> getCid());

        mAdapter = new Adapter();
        listView = view.findViewById(R.id.live_list);

        //列表
        LinearLayoutManager manager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.setAdapter(mAdapter);

        //下拉刷新与加载更多
        initRefreshView(view);

        //监听滑动，停止图片加载
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Glide requests for this fragment are paused during drag or fling and resumed
                // only when scrolling stops, so fast flings do not start loads for rows that are
                // passing by.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    Glide.with(LiveListFragment.this).resumeRequests();
                } else {
                    Glide.with(LiveListFragment.this).pauseRequests();
                }
            }
        });

        view.findViewById(R.id.create_live).setOnClickListener(v -> onClickCreateLive());

        Bundle arg = getArguments();
        if (null != arg) {
            // A missing key gives -1 and missing arguments leave 0; both take the cid <= 0 branch
            // below.
            cid = arg.getLong("cid", -1);
        }

        if (cid <= 0) {
            errorForCidView.setVisibility(View.VISIBLE);
            getCid();
        } else {
            errorForCidView.setVisibility(View.GONE);
            // getCid makes the same call once a cid arrives; no direct list request is issued
            // here, so the first load comes from the container's refresh callback.
            refreshContainer.setRefreshingDelay(100);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a reload that is still pending from a start-push result, so it cannot run after
        // the view is gone.
        listView.removeCallbacks(delayGetAllLiveListData);
        if (null != tipEndByPCDialog) tipEndByPCDialog.dismiss();
        tipEndByPCDialog = null;
        if (null != confirmDeleteLiveDialog) confirmDeleteLiveDialog.dismiss();
        confirmDeleteLiveDialog = null;
        if (null != tipAlreadyLivePushingDialog) tipAlreadyLivePushingDialog.dismiss();
        tipAlreadyLivePushingDialog = null;
        dismissLoading();
        super.onDestroyView();
    }

    private void getCid() {
        // The token falls back to an empty string when the shared cache is null.
        String token = (null != ParentActivity.cache) ? ParentActivity.cache.getAsString(ParentActivity.USERTOKEN) : "";
        APIUtils.getCid(token, new NetCallback() {
            @Override
            public void onResponse(String result) {
                long localCid = APIUtils.extractCid(result);
                // The cid is stored in both the field and the shared cache under "cacheKeyCid".
                // The loading dialog from onStart is not dismissed on this path; the list response
                // that the refresh triggers dismisses it.
                if (localCid > 0) {
                    cid = localCid;
                    ParentActivity.cache.put("cacheKeyCid", cid);
                    errorForCidView.setVisibility(View.GONE);
                    refreshContainer.setRefreshingDelay(100);
                } else {
                    // A non-positive cid goes through the same error path, with the bad value in
                    // the message.
                    onError("CID 获取失败: " + localCid);
                }
            }

            @Override
            public void onError(String error) {
                if (!isRunning()) return;
                errorForCidView.setVisibility(View.VISIBLE);
                dismissLoading();
                toast(error);
            }

            @Override
            public void post(Runnable task) {
                // Every callback result is delivered through this post; if the activity is gone or
                // the list view is not yet set, the task is never run.
                if (isRunning() && null != listView) {
                    listView.post(task);
                }
            }

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onFinally() {
            }
        });
    }

    /**
     * Overrides onResponse so that an error reply also ends the refresh indicator. On success the
     * refresh is not ended here: the chained history request's onFinally ends it.
     */
    private void getAllLiveListData() {
        APIUtils.getLiveList(cid, new InnerCallback() {
            @Override
            public void onResponse(String result) {
                if (!isRunning()) return;
                dismissLoading();
                String errorMsg = APIUtils.checkOK(result);
                if (null != errorMsg) {
                    toast(errorMsg);
                    refreshContainer.setWorkCompleted();
                } else {
                    onResponseOK(result);
                }
            }

            @Override
            protected void onResponseOK(String result) {
                // The first flag is false for this list and true in the history load; the result
                // replaces all adapter data, history rows included.
                ArrayList<LiveBean> data = APIUtils.convertLiveBeans(false, result);
                mAdapter.setData(data);
                mAdapter.notifyDataSetChanged();
                // pageNum is reset before the chained request, so history restarts at page 1 and
                // that request parses it with the first-page flag set.
                pageNum = FIRST_PAGE_INDEX;
                getLiveHistoryData();
            }

            @Override
            public void onError(String error) {
                if (!isRunning()) return;
                super.onError(error);
                refreshContainer.setWorkCompleted();
            }
        });
    }

    private void onLoadMoreData() {
        getLiveHistoryData();
    }

    private void getLiveHistoryData() {
        APIUtils.getLiveHistoryList(cid, pageNum, new InnerCallback() {
            @Override
            protected void onResponseOK(String result) {
                // The second flag is true only while pageNum is 1: the first request passes true,
                // and after the increment the next passes false.
                ArrayList<LiveBean> data = APIUtils.convertLiveBeans(true, (FIRST_PAGE_INDEX == pageNum), result);
                // pageNum advances even when the page is empty. For example, an empty page 3
                // leaves pageNum at 4, so the next load-more asks for page 4.
                pageNum++;
                mAdapter.addData(data);
                mAdapter.notifyDataSetChanged();
                if (data.size() <= 0) {
                    toast("没有更多历史直播数据了");
                }
            }

            // Ends whichever refresh or load-more gesture led here, whether it came from a pull,
            // from load-more or from the chain after a full reload.
            @Override
            public void onFinally() {
                if (!isRunning()) return;
                refreshContainer.setWorkCompleted();
            }
        });
    }

    /**
     * Guard used by every async callback: false before attachment, once the activity is finishing
     * or destroyed, or once the fragment is detached.
     */
    private boolean isRunning() {
        Activity a = getActivity();
        return (null != a) && !a.isDestroyed() && !a.isFinishing() && !isDetached();
    }

    /**
     * The created live comes back in onActivityResult under REQUEST_CODE_CREATE as the
     * "createResult" extra.
     */
    private void onClickCreateLive() {
        Intent intent = new Intent(getActivity(), CreateLiveActivity.class);
        intent.putExtra("cid", cid);
        startActivityForResult(intent, REQUEST_CODE_CREATE);
    }

    /**
     * Sends the user token to a server endpoint after a live is created; the reply is only logged
     * and errors are ignored.
     */
    private void notifyPC() {
        String token = (null != ParentActivity.cache) ? ParentActivity.cache.getAsString(ParentActivity.USERTOKEN) : "";
        String url = StringUtil.BASE_URL + "AddWatchPage&token="+token;
        Request request = new Request(false, url);
        APIUtils.call(request, new NetCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponse(String result) {
                Log.e("test","---notify PC: " + result);
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onFinally() {

            }

            @Override
            public void post(Runnable task) {
                if (isRunning() && null!=listView) {
                    listView.post(task);
                }
            }
        });
    }

    /**
     * Inserts the new live just before the first row whose type is 5, or appends it if there is
     * none. For example, with types [2,3,3,5,1] the new row lands at index 3.
     */
    private void onAddCreateBean(LiveBean bean) {
        ArrayList<LiveBean> data = mAdapter.getData();
        boolean finded = false;
        for (int i =0; i < data.size(); i++) {
            LiveBean live = data.get(i);
            if (5 == live.type) {
                data.add(i, bean);
                finded = true;
                break;
            }
        }
        if (!finded) {
            mAdapter.addData(bean);
        }
        // updateEmpty runs before the notify so placeholder rows are fixed within the same redraw.
        updateEmpty();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by id and copies the edited fields into the existing object, so the row keeps its
     * position; only the first match is updated.
     */
    private void onUpdateLiveBean(LiveBean nBean) {
        ArrayList<LiveBean> data = mAdapter.getData();
        for (int i =0; i < data.size(); i++) {
            LiveBean live = data.get(i);
            if (nBean.id != live.id) continue;
            Log.e("test","-----------update ok: " + i);
            live.imageUrl = nBean.imageUrl;
            live.imageCoverUrl = nBean.imageCoverUrl;
            live.name = nBean.name;
            live.planTime = nBean.planTime;
            // The product lists are cleared and refilled rather than replaced, so the item keeps
            // its own list instances.
            live.productIds.clear();
            live.productIds.addAll(nBean.productIds);
            live.productDetails.clear();
            live.productDetails.addAll(nBean.productDetails);
            mAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code.
        if (Activity.RESULT_OK != resultCode) return;
        if (null == data) return;
        if (REQUEST_CODE_CREATE == requestCode) {
            Serializable se = data.getSerializableExtra("createResult");
            if (se instanceof LiveBean) {
                LiveBean bean = (LiveBean) se;
                onAddCreateBean(bean);
                // The server call runs only after a create result has been added to the list.
                notifyPC();
            }
        } else if (REQUEST_CODE_ADJUST == requestCode) {
            Serializable se = data.getSerializableExtra("adjustResult");
            if (se instanceof LiveBean) {
                onUpdateLiveBean((LiveBean) se);
            }
        } else if (REQUEST_CODE_START_PUSH == requestCode) {
            // After a push session returns, an explanatory dialog may be shown, then the list is
            // reloaded after 1200 ms with loading visible; the delay uses the stored Runnable so
            // onDestroyView can cancel it.
            tipEndByPC(data);
            showLoading();
            listView.postDelayed(delayGetAllLiveListData, 1200);
        }
    }

    /**
     * Only acts when the result carries isEndByPC=true; any open copy of the dialog is dismissed
     * first, and an outside touch does not close the new one.
     */
    private void tipEndByPC(@Nullable Intent data) {
        if (data.getBooleanExtra("isEndByPC", false)) {
            if (null != tipEndByPCDialog) tipEndByPCDialog.dismiss();
            tipEndByPCDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage(R.string.tip_error_stream_closed)
                    .setPositiveButton(com.bradanex.vpush.R.string.confirm, (dialog, which) -> {
                    })
                    .setOnDismissListener(dialog1 -> tipEndByPCDialog = null)
                    .create();
            tipEndByPCDialog
                    .setCanceledOnTouchOutside(false);
            tipEndByPCDialog.show();
        }
    }

    private void onClickWatchLive(LiveBean bean) {
        // Both null and empty URLs lead to a toast instead of an ACTION_VIEW intent.
        if (null != bean.watchLiveUrl && bean.watchLiveUrl.length() > 0) {
            Uri uri = Uri.parse(bean.watchLiveUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            toast("观看地址为空");
        }
    }

    /**
     * Skipped once the activity is gone, because building a dialog needs a live activity;
     * dismissing it clears the field.
     */
    private void tipAlreadyLivePushing() {
        if (!isRunning()) return;
        tipAlreadyLivePushingDialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("已有一场直播正在进行中。")
                .setPositiveButton("确定", (dialog, which) -> {
                })
                .setOnDismissListener(dialog12 -> tipAlreadyLivePushingDialog = null)
                .create();
        tipAlreadyLivePushingDialog.show();
    }

    private void onClickStartLive(LiveBean bean) {
        PushBean pushBean = new PushBean("placeHolder", "placeHolder", MaoytPushActivity.class);
        pushBean.title = bean.name;
        pushBean.imageUrl = bean.imageUrl;
        // The tag carries cid, the live id and the watch URL to the push screen as first, second
        // and third.
        DataBean tag = new DataBean<>();
        tag.first = this.cid;
        tag.second = bean.id;
        tag.third = bean.watchLiveUrl;
        pushBean.tag = tag;
        // The request code routes this session's result to the REQUEST_CODE_START_PUSH branch of
        // onActivityResult.
        pushBean.requestCode = REQUEST_CODE_START_PUSH;
        MaoytPushActivity.startPush(this, pushBean);
    }

    /**
     * Copies the row into a CreateLiveBean for the edit screen; the product lists are copied only
     * when productIds is non-null. The edited live comes back as "adjustResult" and goes to
     * onUpdateLiveBean.
     */
    private void onClickAdjustLive(LiveBean bean) {
        final Activity activity = getActivity();
        if (null != activity) {
            CreateLiveBean adjustBean = new CreateLiveBean();
            adjustBean.id = bean.id;
            adjustBean.cid = cid;
            adjustBean.image1 = bean.imageUrl;
            adjustBean.image2 = bean.imageCoverUrl;
            adjustBean.name = bean.name;
            adjustBean.setTime(bean.planTime);
            if (null != bean.productIds) {
                adjustBean.productIdList.addAll(bean.productIds);
                adjustBean.productDetails.addAll(bean.productDetails);
            }
            Intent intent = new Intent(activity, CreateLiveActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("adjustPush", adjustBean);
            startActivityForResult(intent, REQUEST_CODE_ADJUST);
        }
    }

    /**
     * The prompt text depends on type: 1 gets the history wording, any other type gets the pending
     * wording. Only the confirm button deletes.
     */
    private void onClickDeleteLive(LiveBean bean) {
        if (null != confirmDeleteLiveDialog) confirmDeleteLiveDialog.dismiss();
        confirmDeleteLiveDialog = null;
        confirmDeleteLiveDialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage(1 == bean.type ? "确定删除该条直播历史吗？" : "确定删除该条待开始直播吗？")
                .setPositiveButton("确定", (dialog, which) -> doDelete(bean))
                .setNegativeButton("取消", (dialog, which) -> {
                })
                .setOnDismissListener(dialog12 -> confirmDeleteLiveDialog = null)
                .create();
        confirmDeleteLiveDialog.show();
    }

    /**
     * After the server accepts, the local list drops the first row with the same id, followed by
     * updateEmpty and a redraw. If no row matches, nothing changes and no toast appears.
     */
    private void doDelete(LiveBean data) {
        APIUtils.deleteLive(cid, data, new InnerCallback() {
            @Override
            protected void onResponseOK(String result) {
                int size = mAdapter.getData().size();
                for (int i = 0; i < size; i++) {
                    LiveBean bean = mAdapter.getDataAt(i);
                    if (bean.id != data.id) continue;
                    toast("删除成功");
                    mAdapter.getData().remove(i);
                    updateEmpty();
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        });
    }

    /**
     * Finds the first type-5 row; if there is none (-1) or it is at index 0, nothing is done. All
     * later index checks use this position and the list size from before any change made here.
     */
    private void updateEmpty() {
        final int size = mAdapter.getData().size();
        int emptyPos = -1;
        for (int i = 0; i < size; i++) {
            LiveBean data = mAdapter.getDataAt(i);
            if (data.type == 5) {
                emptyPos = i;
                break;
            }
        }
        if (emptyPos <= 0) return;
        // Out-of-range reads on short lists throw, are caught and only printed, which skips the
        // rest of the step. Example: [2,5,1] has emptyPos 1; row 0 has type 2, so
        // getEmptyLiveBean(false) is inserted at index 1.
        try {
            if (4 == mAdapter.getDataAt(1).type
                    && 5 != mAdapter.getDataAt(2).type) {
                mAdapter.getData().remove(1);
            }
            if (2 == mAdapter.getDataAt(emptyPos - 1).type) {
                mAdapter.getData().add(1, APIUtils.getEmptyLiveBean(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Drops a type-4 row right after the type-5 row when more rows follow. Example:
            // [2,3,5,4,1] has emptyPos 2 and 3 < 4, so index 3 is removed, giving [2,3,5,1].
            if ((emptyPos + 1) < (size - 1)) {
                if (4 == mAdapter.getDataAt(emptyPos + 1).type) {
                    mAdapter.getData().remove(emptyPos + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果空被清除了，给添加上
        if (emptyPos == (size - 1)) {
            mAdapter.addData(APIUtils.getEmptyLiveBean(true));
        }
    }

    private void loadImage(ImageView iv, String url) {
        // Bound to this fragment's lifecycle, so the load stops with the fragment; the placeholder
        // shows while loading and the error icon on failure.
        Glide.with(LiveListFragment.this)
                .load(url)
                .centerCrop()
                .placeholder(R.mipmap.icon_image_ph)
                .error(R.mipmap.icon_image_error)
                .into(iv);
    }

    /**
     * The view type is LiveBean.type. Types 0, 1 and 3 are content rows whose buttons carry the
     * bound position in their tag; 2 and 5 share the title layout and 4 uses the empty layout.
     */
    private class Adapter extends BaseRecyclerAdapter<LiveBean, ArrayList<LiveBean>> {
        /**
         * Zero until the first onCreateViewHolder reads the display metrics; until then dp2px
         * returns its input unchanged.
         */
        private float density = 0f;

        /**
         * Truncates toward zero; for example, at density 2.75, 5 dp gives 13 px.
         */
        private int dp2px(int dps) {
            if (density <= 0f) return dps;
            return (int) (dps * density);
        }

        /**
         * One provider is shared by all rows; it reads each view's current size, giving a 5 dp
         * corner radius.
         */
        private ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(5));
            }
        };

        private void roundView(View targetView) {
            targetView.setOutlineProvider(viewOutlineProvider);
            targetView.setClipToOutline(true);
        }

        /**
         * Resolves the row from the position stored in the view's tag at bind time. A missing or
         * non-Integer tag, or a null item, is ignored; the view id then picks the action.
         */
        private final View.OnClickListener clickListener = v -> {
            Object tag = v.getTag();
            LiveBean data = null;
            if (tag instanceof Integer) {
                data = getDataAt((Integer) tag);
            }
            if (null == data) return;

            int id = v.getId();
            switch (id) {
                case R.id.watch_url:
                    onClickWatchLive(data);
                    break;
                case R.id.start_live:
                    onClickStartLive(data);
                    break;
                case R.id.adjust_live:
                    onClickAdjustLive(data);
                    break;
                case R.id.delete_live:
                    onClickDeleteLive(data);
                    break;
            }
        };

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Density is read once from the first parent and reused by every row.
            if (0f == density) {
                density = parent.getResources().getDisplayMetrics().density;
            }
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // Type 0 wires only watch, type 1 adds delete, type 3 wires all four actions; other
            // types get no listeners.
            switch (viewType) {
                case 0: {
                    roundView(holder.getImageView(R.id.image));
                    holder.getView(R.id.watch_url).setOnClickListener(clickListener);
                    break;
                }
                case 1: {
                    roundView(holder.getImageView(R.id.image));
                    holder.getView(R.id.watch_url).setOnClickListener(clickListener);
                    holder.getView(R.id.delete_live).setOnClickListener(clickListener);
                    break;
                }
                case 3: {
                    roundView(holder.getImageView(R.id.image));
                    holder.getView(R.id.watch_url).setOnClickListener(clickListener);
                    holder.getView(R.id.start_live).setOnClickListener(clickListener);
                    holder.getView(R.id.adjust_live).setOnClickListener(clickListener);
                    holder.getView(R.id.delete_live).setOnClickListener(clickListener);
                    break;
                }
            }
            return holder;
        }

        @Override
        protected ArrayList<LiveBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected int getViewType(int position, LiveBean data) {
            // A null item is drawn as a type-0 content row.
            if (null == data) return 0;
            return data.type;
        }

        @Override
        protected int getLayoutId(int viewType) {
            switch (viewType) {
                case 0:
                    return R.layout.layout_list_item_live_list_content;
                case 1:
                    return R.layout.layout_list_item_live_list_content_history;
                case 2:
                    return R.layout.layout_list_item_live_list_title;
                case 3:
                    return R.layout.layout_list_item_live_list_content_wait;
                case 4:
                    return R.layout.layout_list_item_live_list_empty;
                case 5:
                    return R.layout.layout_list_item_live_list_title;
            }
            // Unknown types fall back to the title layout, but onBindData binds nothing for them.
            return R.layout.layout_list_item_live_list_title;
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, LiveBean data) {
            if (null == data) return;
            switch (getViewType(position, data)) {
                case 0: {
                    bindContent(holder, position, data);
                    break;
                }
                case 1: {
                    //历史的
                    bindContentHistory(holder, position, data);
                    break;
                }
                case 2:
                case 5:
                {
                    bindTitle(holder, data);
                    break;
                }
                case 3: {
                    bindContentWait(holder, position, data);
                    break;
                }
                case 4: {
                    bindEmpty(holder, data);
                    break;
                }
            }
        }

        private void bindTitle(ViewHolder holder, LiveBean data) {
            View rootView = holder.getRootView();
            // Type 5 rows are 55 dp tall and type 2 rows 45 dp; at density 2 that is 110 px versus
            // 90 px. The height is written into the existing layout params.
            int dpHeight = (5 == data.type) ? 55 : 45;
            rootView.getLayoutParams().height = dp2px(dpHeight);
            holder.setText(R.id.name, data.name);
        }

        private void bindEmpty(ViewHolder holder, LiveBean data) {
            holder.setText(R.id.tip, data.name);
        }

        private void bindContent(ViewHolder holder, int position, LiveBean data) {
            optContentBackground(holder, data);
            bindGeneralContent(holder, position, data);
        }

        private void bindContentWait(ViewHolder holder, int position, LiveBean data) {
            optContentBackground(holder, data);
            bindGeneralContent(holder, position, data);
            // Tags are reset on every bind because recycled holders move between positions.
            holder.getView(R.id.start_live).setTag(position);
            holder.getView(R.id.adjust_live).setTag(position);
            holder.getView(R.id.delete_live).setTag(position);
        }

        private void bindContentHistory(ViewHolder holder, int position, LiveBean data) {
            optContentBackground(holder, data);
            bindGeneralContent(holder, position, data);
            holder.setText(R.id.duration, data.durationStr);
            holder.getView(R.id.delete_live).setTag(position);
            // The counts are concatenated with an empty string because setText receives text, not
            // a resource id.
            holder.setText(R.id.watch_count, "" + data.watchCount);
            holder.setText(R.id.like_count, "" + data.likeCount);
        }

        private void bindGeneralContent(ViewHolder holder, int position, LiveBean data) {
            holder.setText(R.id.name, data.name);
            holder.setText(R.id.plan_time, data.planTime);
            // Every content type needs this tag, since the watch button is wired for types 0, 1
            // and 3.
            holder.getView(R.id.watch_url).setTag(position);
            loadImage(holder.getImageView(R.id.image), data.imageUrl);
        }


        private void optContentBackground(ViewHolder holder, LiveBean data) {
            // isLastPositionInUI hides the divider and switches to the bottom background; it is
            // read here and never set by this class.
            holder.getView(R.id.divider_view).setVisibility(data.isLastPositionInUI ? View.GONE : View.VISIBLE);
            holder.getRootView().setBackgroundResource(data.isLastPositionInUI ?
                    R.drawable.drawable_for_live_list_item_bottom
                    : R.drawable.drawable_for_live_list_item_center);
        }
    }

    /**
     * Shared callback behaviour: loading is shown on start; a reply hides loading and is checked
     * by APIUtils.checkOK, where a non-null result is an error message that is toasted and null
     * sends the reply to onResponseOK. Transport errors are toasted. Every handler returns early
     * when the fragment is no longer running.
     */
    private abstract class InnerCallback implements NetCallback {
        @Override
        public void onStart() {
            showLoading();
        }

        @Override
        public void onResponse(String result) {
            if (!isRunning()) return;
            dismissLoading();
            String errorMsg = APIUtils.checkOK(result);
            if (null != errorMsg) {
                toast(errorMsg);
            } else {
                onResponseOK(result);
            }
        }

        @Override
        public void onError(String error) {
            if (!isRunning()) return;
            dismissLoading();
            toast(error);
        }

        @Override
        public void onFinally() {
        }

        @Override
        public void post(Runnable task) {
            if (isRunning() && null!=listView) {
                listView.post(task);
            }
        }

        protected abstract void onResponseOK(String result);
    }

    /**
     * The dialog is created once, on first use, and reused for every later request.
     */
    protected void showLoading() {
        if (null == loading && null != getActivity()) {
            loading = ParentActivity.createLoadingDialog(getActivity(), "");
        }
        loading.show();
    }

    /**
     * The dialog is only hidden, not cleared, so the next showLoading reuses it.
     */
    protected void dismissLoading() {
        if (null != loading) {
            loading.dismiss();
        }
    }

    /**
     * Short toasts report both server error messages and local notices.
     */
    private void toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
